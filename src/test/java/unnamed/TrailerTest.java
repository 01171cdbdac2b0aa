/*
 * Starts the trailer at stage 0 on a cleared "cangbai" store and steps past its loading screen. It
 * then reads the screen's trailer field by reflection, so tests can poll that scene's fields while
 * it plays. One test waits for the talk, checks a soldier's end position and taps the talk closed.
 * It then watches for fade text and a nonzero fade alpha until a BattleScreen appears. The other
 * presses -7, which its name calls the right soft key, and checks that the script stopped before
 * its last row.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.InEmulator;

@RunWith(InEmulator.class)
public class TrailerTest {
    /** Shows the trailer as StageMapScreen does for stage 0 and presses on past its loading screen. */
    private static TrailerScene start() throws Exception {
        Emulator.waitFor(Scene.class, 20000);
        // Clears saved progress so stage 0 is the only one recorded.
        RecordStoreHelper.deleteRecordStore("cangbai");
        GameContext.saveStage(0);
        try {
            App.instance.setScene(new TrailerScreen(1));
        } catch (NullPointerException e) {
            // BattleScreen.onHide releases the battle world, which a battle that could not load
            // never built; the scene is swapped by then, so show the trailer once more.
            App.instance.setScene(new TrailerScreen(1));
        }
        TrailerScreen screen = (TrailerScreen) Emulator.waitFor(TrailerScreen.class, 2000);
        // Presses -5 at most 40 times; the assert after the loop fails if state 1 was never
        // reached.
        for (int i = 0; i < 40 && screen.state != 1; i++) {
            Emulator.key(-5);
        }
        assertEquals("playing after the loading screen", 1, screen.state);
        // setAccessible lifts the access check so the field can be read from the test.
        Field f = TrailerScreen.class.getDeclaredField("trailer");
        f.setAccessible(true);
        return (TrailerScene) f.get(screen);
    }

    /** Sees the battle open and presses on through its loading screen, as a player would. */
    private static void enterBattle(long millis) throws Exception {
        BattleScreen battle = (BattleScreen) Emulator.waitFor(BattleScreen.class, millis);
        // At most 20 presses while state is 0, with no assert, so a battle that is still loading
        // does not fail here.
        for (int i = 0; i < 20 && battle.state == 0; i++) {
            Emulator.key(-5);
        }
    }

    @Test
    public void playsTheScriptThenOpensTheBattle() throws Exception {
        TrailerScene trailer = start();
        long end = System.currentTimeMillis() + 15000;
        // Polls every 50 ms for up to 15 seconds.
        while (trailer.dialog == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertNotNull("the talk shows", trailer.dialog);
        TrailerSoldier guo = null;
        // Scans every actor and keeps the last one with the name; with no match, guo stays null
        // and the getX call throws.
        for (int i = 0; i < trailer.actors.size; i++) {
            if (((TrailerSoldier) trailer.actors.get(i)).name.equals("郭靖")) {
                guo = (TrailerSoldier) trailer.actors.get(i);
            }
        }
        assertEquals("walked to the road's end", 205, guo.getX());
        assertEquals(285, guo.getY());
        int taps = 0;
        // Taps at most 10 times at (120, 160), each one a chance to advance or close the talk.
        while (trailer.dialog != null && taps < 10) {
            Emulator.tap(120, 160);
            taps++;
        }
        assertNull("taps advance and close the talk", trailer.dialog);
        assertTrue("one tap per speaker at least", taps >= 2);
        boolean faded = false;
        end = System.currentTimeMillis() + 20000;
        while (!(Emulator.scene() instanceof BattleScreen) && System.currentTimeMillis() < end) {
            // Fade text may show only briefly, so it is sampled on every poll and kept once seen.
            faded |= trailer.fadeText != null;
            Thread.sleep(50);
        }
        assertTrue("the fade text shows", faded);
        assertTrue("the fade-out ran", trailer.fadeAlpha > 0);
        // The loop above already saw the battle, so a 100 ms wait is enough.
        enterBattle(100);
    }

    @Test
    public void rightSoftKeySkipsToTheBattle() throws Exception {
        TrailerScene trailer = start();
        Emulator.key(-7);
        enterBattle(1000);
        assertTrue("skipped before the script's end", trailer.nextRow < trailer.script.length);
    }
}

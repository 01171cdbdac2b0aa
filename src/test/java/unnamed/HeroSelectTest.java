/*
 * Drives HeroSelectScreen from fresh saves to check several things: a locked hero is refused, held
 * fire buys experience until a level is reached, a full hero cannot rise, and the soft keys lead
 * on to TowerUpScreen or back to StageMapScreen. Each case reads the screen's private level,
 * experience and gold fields and compares them with what GameContext saved. Tests wait past the
 * screen's delayed save so it cannot write into the next test's fresh save.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.InEmulator;

@RunWith(InEmulator.class)
public class HeroSelectTest {
    /** Waits out the save HeroSelectScreen makes 2 s after entering state 1, so it cannot land in the next test. */
    static void settled(HeroSelectScreen screen) throws Exception {
        Emulator.waitState(screen, 1, 5000);
        // The extra 300 ms beyond the 2 s save delay gives that save time to finish.
        Thread.sleep(2300);
    }

    /** A fresh save at stage 2 with the given gold and hero 0 at the given level. */
    private static HeroSelectScreen screen(int gold, int level) throws Exception {
        // Stage 2 is saved so the hero lineup matches that stage; only hero 0 gets a level.
        GameContext.initRecordStore();
        GameContext.saveStage(2);
        GameContext.setGold(gold);
        GameContext.saveHeroLevels(new byte[] {(byte) level, 0, 0, 0, 0});
        HeroSelectScreen screen = new HeroSelectScreen();
        Emulator.show(screen);
        Emulator.waitState(screen, 1, 5000);
        return screen;
    }

    private static int level(HeroSelectScreen screen, int hero) throws Exception {
        // Levels and experience are read from the screen's own arrays, so they show changes before
        // anything is saved.
        return ((byte[]) Emulator.field(screen, "heroLevels"))[hero];
    }

    private static int exp(HeroSelectScreen screen, int hero) throws Exception {
        return ((int[]) Emulator.field(screen, "heroExp"))[hero];
    }

    private static int gold(HeroSelectScreen screen) throws Exception {
        return ((Integer) Emulator.field(screen, "gold")).intValue();
    }

    /**
     * Waits until the carousel stops scrolling, so the next key acts on the newly selected hero.
     */
    private static void choose(HeroSelectScreen screen, int key) throws Exception {
        Emulator.key(key);
        while (((Boolean) Emulator.field(screen, "scrolling")).booleanValue()) {
            Thread.sleep(50);
        }
    }

    @Test
    public void lockedHeroRefusedHeldFireLevelsUpThenTheFirstHeroGoesToTowerTech() throws Exception {
        HeroSelectScreen screen = screen(60, 0);
        // Hero 1 is selected; confirming on it opens a popup whose message is checked, and fire
        // closes the popup before key -3 returns to hero 0.
        choose(screen, -4);
        assertEquals(1, ((Integer) Emulator.field(screen, "selectedIndex")).intValue());
        Emulator.key(-6);
        TipsPopup popup = (TipsPopup) Emulator.field(screen, "dialog");
        assertEquals("\u672c\u5173\u4e0d\u80fd\u9009\u62e9\u8be5\u82f1\u96c4", Emulator.field(popup, "message"));
        Emulator.key(-5);
        choose(screen, -3);
        // Holding the centre key: the phone repeats the press.
        long end = System.currentTimeMillis() + 8000;
        // Repeated presses keep buying experience until the screen leaves state 1 for its level-up
        // effect, or 8 s pass.
        while (screen.state == 1 && System.currentTimeMillis() < end) {
            App.instance.keyPressed(-5);
            Thread.sleep(80);
        }
        App.instance.keyReleased(-5);
        settled(screen);
        // The level-up left hero 0 at level 1, and 60 gold has dropped to 10, both already in the
        // save.
        assertEquals(1, level(screen, 0));
        assertEquals(10, gold(screen));
        assertEquals("level saved", 1, GameContext.loadHeroLevels()[0]);
        // Holding this key confirms hero 0 and opens TowerUpScreen without spending more gold.
        Emulator.hold(-6, 150);
        Emulator.waitFor(TowerUpScreen.class, 3000);
        assertEquals(0, GameContext.selectedHero);
        assertEquals(10, GameContext.getGold());
    }

    @Test
    public void levelRisesOnlyOnceTheCostIsReachedAndStopsAtTheFifth() throws Exception {
        HeroSelectScreen screen = screen(100, 0);
        // Each held fire adds 5 experience for 5 gold, so cost/5 holds bring experience exactly to
        // the cost without levelling; for a cost of 50 that is 10 holds and 50 gold left.
        int cost = GameConfig.upgradeCosts[0][1];
        for (int i = 0; i < cost / 5; i++) {
            Emulator.hold(-5, 150);
        }
        assertEquals(cost, exp(screen, 0));
        assertEquals("still the first level", 0, level(screen, 0));
        // This further press levels up: state 2 plays the effect, experience returns to 0 and no
        // more gold is spent.
        Emulator.hold(-5, 150);
        Emulator.waitState(screen, 2, 1000);
        Emulator.tap(165, 60);                      // the next hero's column, while the effect plays
        Emulator.waitState(screen, 1, 5000);
        assertEquals(1, level(screen, 0));
        assertEquals("the tap changed no hero", 0, level(screen, 1));
        assertEquals(0, exp(screen, 0));
        assertEquals("the levelling press costs nothing", 100 - cost, gold(screen));
        settled(screen);

        // A hero at level 4 is at the fifth level, the top, so fire neither spends gold nor starts
        // the effect.
        screen = screen(100, 4);
        Emulator.hold(-5, 150);
        assertEquals(100, gold(screen));
        assertEquals(1, screen.state);
        // Key -7 goes back to StageMapScreen with the saved gold untouched; the sleep outlasts the
        // pending save.
        Emulator.hold(-7, 150);
        Emulator.waitFor(StageMapScreen.class, 3000);
        assertEquals(100, GameContext.getGold());
        Thread.sleep(2300);
    }
}

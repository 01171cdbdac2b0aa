/*
 * Tests the stage map screen. map(stage) resets the save to a stage, shows a new map and waits for
 * state 2, after its opening animation. message() reads the open popup's text, or null. tapNear
 * taps 7 right of and 6 above a stage point and checks that the cursor snapped exactly onto the
 * point. The tests cover the first stage's hint leading to the trailer, the refusals for won and
 * locked stages, the walk to hero select, a held key moving the cursor, and showing the same map
 * twice.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.InEmulator;

@RunWith(InEmulator.class)
public class StageMapTest {
    /** The map of a fresh save at the given progress, after its opening animation. */
    private static StageMapScreen map(int stage) throws Exception {
        GameContext.initRecordStore();
        GameContext.saveStage(stage);
        StageMapScreen map = new StageMapScreen();
        Emulator.show(map);
        Emulator.waitState(map, 2, 5000);
        return map;
    }

    private static String message(StageMapScreen map) throws Exception {
        Object popup = Emulator.field(map, "popup");
        return popup == null ? null : (String) Emulator.field(popup, "message");
    }

    private static void tapNear(StageMapScreen map, int stage) throws Exception {
        int[] p = ((int[][]) Emulator.field(map, "stagePoints"))[stage];
        // The tap is offset from the point, and the asserts check that the cursor settled on the
        // point itself.
        Emulator.tap(p[0] + 7, p[1] - 6);
        assertEquals("cursor on the stage point", p[0], ((Integer) Emulator.field(map, "cursorX")).intValue());
        assertEquals(p[1], ((Integer) Emulator.field(map, "cursorY")).intValue());
    }

    @Test
    public void firstStageAfterTheHintOpensTheTrailer() throws Exception {
        StageMapScreen map = map(0);
        long end = System.currentTimeMillis() + 3000;
        // The hint appears a little after the map is ready, so it is polled every 50 ms for up to
        // 3 s.
        while (message(map) == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertNotNull("hint", message(map));
        // The first held Fire closes the hint, and the second opens the trailer.
        Emulator.hold(-5, 150);
        assertNull(message(map));
        Emulator.hold(-5, 150);
        Emulator.waitFor(TrailerScreen.class, 5000);
    }

    @Test
    public void lockedAndWonStagesRefuseAndTheOpenOneWalksToHeroSelect() throws Exception {
        StageMapScreen map = map(2);
        // keyPressed without a release holds the key. After 500 ms the cursor must be at least 20
        // pixels right of 84, where the stage-1 point lies here.
        App.instance.keyPressed(-4);
        Thread.sleep(500);
        assertTrue("a held arrow moves the cursor", ((Integer) Emulator.field(map, "cursorX")).intValue() >= 84 + 20);
        // After the release the cursor eases back onto the nearest stage point, which is 84.
        App.instance.keyReleased(-4);
        Thread.sleep(300);
        assertEquals("and after the release it eases back onto stage 1", 84, ((Integer) Emulator.field(map, "cursorX")).intValue());
        // At saved stage 2, stage 1 is already won and shows the completed message. Stage 3 is
        // still locked.
        Emulator.hold(-5, 150);
        assertEquals("\u60a8\u5df2\u5b8c\u6210\u6b64\u6218\u5f79\uff01", message(map));
        Emulator.hold(-5, 150);
        tapNear(map, 3);
        Emulator.hold(-5, 150);
        assertEquals("\u6b64\u5173\u5361\u5c1a\u672a\u5f00\u542f\uff01", message(map));
        Emulator.hold(-5, 150);
        // Stage 2 is the open one. Fire there starts the walk (state 3), which ends in hero
        // select.
        tapNear(map, 2);
        Emulator.hold(-5, 150);
        assertEquals("walking", 3, map.state);
        HeroSelectTest.settled((HeroSelectScreen) Emulator.waitFor(HeroSelectScreen.class, 10000));
    }

    @Test
    public void shownAgainKeepsItsPointsAndTheRightSoftKeyGoesBackToTheMenu() throws Exception {
        StageMapScreen map = map(3);
        // The point is cloned so that the later comparison is against its values before the second
        // show, not the same array.
        int[] first = (int[]) ((int[][]) Emulator.field(map, "stagePoints"))[2].clone();
        map.state = 0;                            // so the wait below sees this onShow's end
        Emulator.show(map);
        Emulator.waitState(map, 2, 5000);
        assertArrayEquals("the same stage point", first, ((int[][]) Emulator.field(map, "stagePoints"))[2]);
        // The right soft key, held, leaves the map for the main menu.
        Emulator.hold(-7, 150);
        Emulator.waitFor(MainMenu.class, 3000);
    }
}

/*
 * Drives the tower upgrade screen in the emulator. The screen helper seeds the record store with
 * stage 2, a gold total and a learned-cells array, then waits for the screen to reach state 1. The
 * learn helper presses -5 and reads any dialog's message by reflection. Tests check that learning
 * charges the cost in GameConfig.unlockCosts and is saved, that refusals come in a fixed order,
 * and that leaving reaches hero selection.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.InEmulator;

@RunWith(InEmulator.class)
public class TowerUpTest {
    /**
     * Resets the record store on each call, so a second screen in one test starts clean; learned
     * is stored with saveBestScores.
     */
    private static TowerUpScreen screen(int points, byte[] learned) throws Exception {
        GameContext.initRecordStore();
        GameContext.saveStage(2);
        GameContext.setGold(points);
        GameContext.saveBestScores(learned);
        TowerUpScreen screen = new TowerUpScreen();
        Emulator.show(screen);
        Emulator.waitState(screen, 1, 5000);
        return screen;
    }

    /** Learns the selected cell and returns the message it gives, closing it; null if none. */
    private static String learn(TowerUpScreen screen) throws Exception {
        Emulator.key(-5);
        Object popup = Emulator.field(screen, "dialog");
        if (popup == null) {
            return null;
        }
        String message = (String) Emulator.field(popup, "message");
        Emulator.key(-5);
        return message;
    }

    @Test
    public void learnTheFirstCellWithHonourThenConfirmTheBattle() throws Exception {
        TowerUpScreen screen = screen(120, new byte[12]);
        assertNull(learn(screen));
        // The screen must settle back to state 1 before the soft key is read.
        Emulator.waitState(screen, 1, 5000);
        assertEquals(1, screen.skillLearned[0]);
        assertEquals(120 - GameConfig.unlockCosts[0][0], GameContext.getGold());
        assertEquals("saved", 1, GameContext.loadBestScores()[0]);
        Emulator.key(-6);
        assertNotNull("asks first", Emulator.field(screen, "dialog"));
        // With the question open, -3 then -5 picks the choice that must open the battle within
        // 3000 ms.
        Emulator.key(-3);
        Emulator.key(-5);
        Emulator.waitFor(BattleScreen.class, 3000);
    }

    @Test
    public void checksRunInOrderLearnedFirstCellLeftCellThenHonour() throws Exception {
        TowerUpScreen screen = screen(0, new byte[12]);
        Emulator.key(-2);
        // Greater than 0 means the first cell's name sits inside the message, not at its start.
        assertTrue("row 1 needs the first cell before honour is counted", learn(screen).indexOf(GameConfig.techUpgrades[0][0][0]) > 0);
        Emulator.key(-1);
        Emulator.key(-4);
        Emulator.key(-4);
        assertTrue("the cell to the left before honour", learn(screen).indexOf(GameConfig.techUpgrades[0][1][0]) > 0);
        Emulator.key(-3);
        Emulator.key(-3);
        // With both earlier cells passed, zero points leaves only the honour refusal, matched by
        // its opening.
        assertTrue(learn(screen).startsWith("\u60a8\u7684\u8363\u8a89\u70b9\u6570\u4e0d\u8db3"));

        byte[] learned = new byte[12];
        learned[0] = 1;
        screen = screen(0, learned);
        assertEquals("learned before anything else", "\u60a8\u5df2\u5b66\u4f1a\u8fd9\u4e2a\u6280\u80fd\u3002", learn(screen));
        Emulator.key(-7);
        // Hands the hero screen to HeroSelectTest's settled helper.
        HeroSelectTest.settled((HeroSelectScreen) Emulator.waitFor(HeroSelectScreen.class, 3000));
    }
}

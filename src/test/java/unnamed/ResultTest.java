/*
 * Tests what follows a battle, building the game state directly instead of playing. save() resets
 * the records to a stage and gold. open() shows a BattleScreen at the saved stage and presses Fire
 * through its loading panel. talk() pages through the battle's conversation. kill() removes the
 * first enemy at full damage while the battle is in play. result() shows a ResultScreen for a rank
 * array and waits for its state 2. The tests check the gold counted from the rank rows, the saved
 * stage stars and stage read back by a fresh map, and zombie mode's notice, looping waves and
 * best-kill record.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.InEmulator;

/** After a battle: the result screen, the saved progress, and zombie mode. */
@RunWith(InEmulator.class)
public class ResultTest {
    /** A fresh save at the given stage holding the given gold. */
    private static void save(int stage, int gold) {
        GameContext.initRecordStore();
        GameContext.saveStage(stage);
        GameContext.setGold(gold);
    }

    /** The battle past its loading panel, which waits for a key once it is full. */
    private static BattleScreen loaded(BattleScreen battle) throws Exception {
        // A single 20 s deadline. Fire is pressed repeatedly while the state is still 0, since the
        // panel only moves on after a key once it is full.
        long end = System.currentTimeMillis() + 20000;
        while (battle.state == 0 && System.currentTimeMillis() < end) {
            Emulator.key(-5);
        }
        assertTrue("loaded", battle.state != 0);
        return battle;
    }

    /** A battle at the saved stage, as TowerUpScreen opens it. */
    private static BattleScreen open() throws Exception {
        // The shared loading screen is created only when still null, so one left by an earlier
        // scene is reused.
        if (Scene.loadingScreen == null) {
            Scene.loadingScreen = new LoadingScreen();
        }
        BattleScreen battle = new BattleScreen();
        Emulator.show(battle);
        return loaded(battle);
    }

    /** Talks through the battle's conversation (state 10), once it has shown its first page. */
    private static void talk(BattleScreen battle) throws Exception {
        Object talk = Emulator.field(battle, "dialogue");
        long end = System.currentTimeMillis() + 20000;
        // a key before the first paint would find no page (DialogBox.onKey)
        while (Emulator.field(talk, "lines") == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // Fire turns each page until the battle leaves state 10. This shares the 20 s deadline
        // with the wait above.
        while (battle.state == 10 && System.currentTimeMillis() < end) {
            Emulator.key(-5);
        }
    }

    /** Kills the soldiers one by one, while in play, until the kill count is reached. */
    private static void kill(BattleScreen battle, int count) throws Exception {
        GameContext game = GameContext.instance;
        long end = System.currentTimeMillis() + 30000;
        while (game.spawner.killCount < count && System.currentTimeMillis() < end) {
            // Only the first enemy is hit each round. Damage equal to its hp kills it, and it is
            // only dealt in play (state 1). The 100 ms pause lets the kill reach killCount before
            // the next check.
            Soldier s = game.enemies.count > 0 ? (Soldier) game.enemies.get(0) : null;
            if (battle.state == 1 && s != null) {
                s.takeDamage(s.hp);
            }
            Thread.sleep(100);
        }
    }

    /** The result screen as BattleScreen state 20 opens it, once its honour animation is over. */
    private static ResultScreen result(int[] rankData) throws Exception {
        ResultScreen result = new ResultScreen(rankData);
        Emulator.show(result);
        // The honour animation is over when the screen reaches state 2. It gets up to 10 s.
        Emulator.waitState(result, 2, 10000);
        return result;
    }

    private static int shownGold(ResultScreen result) throws Exception {
        return ((Integer) Emulator.field(result, "gold")).intValue();
    }

    private static String popupText(Object owner, String field) throws Exception {
        Object popup = Emulator.field(owner, field);
        return popup == null ? null : (String) Emulator.field(popup, "message");
    }

    @Test
    public void lastStageResultCountsTheHonourIntoTheGoldShowsTheEndingAndGoesToTheMenu() throws Exception {
        save(8, 250);
        ResultScreen result = result(new int[] {300, 5, 2, 1});
        // Each rank row counts with its own weight: 300*1 + 5*50 + 2*100 + 1*50 = 300 + 250 + 200
        // + 50 = 800. The shown gold should climb from 250 to 1050.
        int total = 300 * 1 + 5 * 50 + 2 * 100 + 1 * 50;
        long end = System.currentTimeMillis() + 10000;
        // The shown gold counts up over time, so it is polled every 50 ms for up to 10 s.
        while (shownGold(result) != 250 + total && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("the rows are counted into the shown gold", 250 + total, shownGold(result));
        // The right soft key saves the counted gold. At stage 8 it also moves to state 3, whose
        // text is endingStory[7]. A second press goes to the main menu.
        Emulator.key(-7);
        assertEquals("saved", 250 + total, GameContext.getGold());
        assertEquals("the chapter's ending story", 3, result.state);
        assertEquals(GameConfig.endingStory[7], Emulator.field(ResultScreen.class, "g_textPrev"));
        Emulator.key(-7);
        Emulator.waitFor(MainMenu.class, 3000);
    }

    @Test
    public void honourIsTheSumOfTheRowsWheneverTheRightKeyComes() throws Exception {
        save(3, 40);
        // With every row 0 there is nothing to add, and the saved gold stays 40.
        ResultScreen result = result(new int[] {0, 0, 0, 0});
        Emulator.key(-7);
        assertEquals("nothing to add", 40, GameContext.getGold());

        // The sum is 40 + 1234 + 150 + 100 + 200 = 1724. The key comes while the shown gold is
        // still lower, yet the whole sum is saved.
        result = result(new int[] {1234, 3, 1, 4});
        Emulator.key(-7);
        assertTrue("still counting", shownGold(result) < 40 + 1234 + 3 * 50 + 1 * 100 + 4 * 50);
        assertEquals("every row is saved", 40 + 1234 + 3 * 50 + 1 * 100 + 4 * 50, GameContext.getGold());
    }

    @Test
    public void wonStageIsMarkedTheNextOpensAndTheMapReadsItBackAfterARestart() throws Exception {
        save(2, 0);
        // Indices 6 to 8 are the three star entries this test checks for stage 2. Setting [7] to 1
        // beforehand shows that an objective already achieved is kept.
        byte[] stars = GameContext.loadStageStars();
        stars[7] = 1;
        GameContext.saveStageStars(stars);
        BattleScreen battle = open();
        // The battle opens in its conversation (state 10). After it, the left soft key leads to
        // play (state 1).
        Emulator.waitState(battle, 10, 15000);
        talk(battle);
        Emulator.key(-6);
        Emulator.waitState(battle, 1, 10000);
        // 1-3-7-9 ends the waves; once the field is empty the spawner ends the stage
        Emulator.key(49);
        Emulator.key(51);
        Emulator.key(55);
        Emulator.key(57);
        long end = System.currentTimeMillis() + 30000;
        // The stage is won once stars[6] becomes non-zero. It is polled every 100 ms for up to 30
        // s.
        while (GameContext.loadStageStars()[6] == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        stars = GameContext.loadStageStars();
        assertEquals("won", 1, stars[6]);
        assertEquals("achieved objective kept", 1, stars[7]);
        // 1 marks won or achieved and 2 marks failed, as the three assertions read them.
        assertEquals("open objective failed", 2, stars[8]);
        // State 20 opens the result screen, whose factorsA[2] counts the achieved objectives.
        battle.setState(20);
        ResultScreen result = (ResultScreen) Emulator.waitFor(ResultScreen.class, 3000);
        assertEquals("objectives achieved", 1, ((int[]) Emulator.field(result, "factorsA"))[2]);
        Emulator.waitState(result, 2, 10000);
        // The first right soft key saves, and the second leaves for the stage map.
        Emulator.key(-7);
        Emulator.key(-7);
        Emulator.waitFor(StageMapScreen.class, 3000);

        // a restarted game has no cached stage: the map reads the records
        Emulator.setField(GameContext.class, "stageIndex", new Integer(-1));
        StageMapScreen map = new StageMapScreen();
        Emulator.show(map);
        // The map has finished its opening animation in state 2. The stage it read back is 3, so
        // stage 3 is open and the cursor sits on the won stage's point.
        Emulator.waitState(map, 2, 5000);
        assertEquals(3, GameContext.getStage());
        assertEquals("the map with stage 3 open", 3, ((PopupPanel) Emulator.field(map, "mapView")).sequence);
        int[][] points = (int[][]) Emulator.field(map, "stagePoints");
        assertEquals("the cursor on the won stage", points[2][0], ((Integer) Emulator.field(map, "cursorX")).intValue());
        // A held Fire on the won stage shows the completed message, and a second one closes it.
        Emulator.hold(-5, 150);
        assertEquals("\u60a8\u5df2\u5b8c\u6210\u6b64\u6218\u5f79\uff01", popupText(map, "popup"));
        Emulator.hold(-5, 150);
        // The tap 7 right of and 6 above stage 3's point moves the cursor there. Fire then starts
        // the hero's walk (state 3).
        Emulator.tap(points[3][0] + 7, points[3][1] - 6);
        Emulator.hold(-5, 150);
        assertEquals("the next stage opens: the hero walks there", 3, map.state);
    }

    @Test
    public void zombieModeNoticeBestKillsLoopingWavesCountAndDefeatSavesTheBest() throws Exception {
        // Stage 8 has every campaign done, so zombie mode is open. Down then Fire starts it with a
        // previous best of 2 kills.
        MainMenuTest.menu(8);
        GameContext.setBestKills(2);
        Emulator.key(-2);
        Emulator.key(-5);
        BattleScreen battle = loaded((BattleScreen) Emulator.waitFor(BattleScreen.class, 3000));
        // State 21 shows the zombie-mode notice. Fire replaces it with the best-kills line, which
        // ends in the stored 2, and a second Fire starts play.
        Emulator.waitState(battle, 21, 15000);
        assertTrue("notice", popupText(battle, "dialog").startsWith("\u50f5\u5c38\u6a21\u5f0f"));
        Emulator.key(-5);
        assertEquals("best kills", "\u76ee\u524d\u6700\u597d\u6218\u7ee9\u4e3a\uff1a\u6b7c\u654c2\u4eba", popupText(battle, "dialog"));
        Emulator.key(-5);
        assertEquals("play", 1, battle.state);

        GameContext game = GameContext.instance;
        // Reaching the previous best of 2 kills starts a conversation (state 10). Its first
        // speaker name is checked.
        kill(battle, 2);
        Emulator.waitState(battle, 10, 15000);
        assertEquals("a taunt at the previous best", "\u90ed\u9756",
                ((ObjectList) Emulator.field(Emulator.field(battle, "dialogue"), "names")).get(0));
        talk(battle);
        kill(battle, 3);
        assertEquals("kills counted", 3, game.spawner.killCount);
        // 1-3-7-9 ends the current waves. In zombie mode they loop back to wave 0 with stronger
        // soldiers instead of ending the stage.
        Emulator.key(49);
        Emulator.key(51);
        Emulator.key(55);
        Emulator.key(57);
        // the first wave comes again with twice its hp (the first round's have at most their hp)
        Soldier next = null;
        long end = System.currentTimeMillis() + 15000;
        while (next == null && System.currentTimeMillis() < end) {
            // A looped soldier is found by wave 0 together with hp exactly twice the table's hp.
            // The first round's soldiers never exceed the table value, so they cannot match.
            for (int i = 0; i < game.enemies.count; i++) {
                Soldier s = (Soldier) game.enemies.get(i);
                if (s != null && s.waveIndex == 0 && s.hp == 2 * WaveSpawner.waveTable[0][3]) {
                    next = s;
                }
            }
            Thread.sleep(50);
        }
        assertNotNull("the first wave again, hp doubled", next);
        assertEquals("and a bigger reward", WaveSpawner.waveTable[0][6] + 10, next.reward);
        assertEquals("its bar full: maxHp doubled too", next.hp, next.maxHp);

        // No lives left ends the battle in defeat (state 4), which saves 3 kills because it beats
        // the best of 2.
        game.lives = 0;
        Emulator.waitState(battle, 4, 3000);
        assertEquals("best saved", 3, GameContext.getBestKills());
        // The left soft key leaves the defeat for the main menu.
        Emulator.key(-6);
        Emulator.waitFor(MainMenu.class, 3000);
    }

    @Test
    public void zombieDefeatSavesTheKillsOnlyWhenHigherThanTheBest() throws Exception {
        save(8, 0);
        GameContext.setBestKills(5);
        // The battle is opened directly at stage 8 and left at its notice (state 21). Each
        // setState(4) below applies the defeat to a set killCount.
        BattleScreen battle = open();
        Emulator.waitState(battle, 21, 15000);
        GameContext.instance.spawner.killCount = 4;
        battle.setState(4);
        assertEquals("lower: the best stays", 5, GameContext.getBestKills());
        GameContext.instance.spawner.killCount = 5;
        battle.setState(4);
        assertEquals("equal: the best stays", 5, GameContext.getBestKills());
        // Only 6, above the best of 5, replaces it. The lower 4 and the equal 5 leave it
        // unchanged.
        GameContext.instance.spawner.killCount = 6;
        battle.setState(4);
        assertEquals("higher: saved", 6, GameContext.getBestKills());
    }
}

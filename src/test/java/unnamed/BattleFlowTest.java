/*
 * Drives the running game inside the emulator with key codes and screen taps. It then checks
 * BattleScreen and TutorialScreen state numbers, private fields read by name, and the bytes saved
 * in the record store. Each test opens a battle through Emulator, talks past the opening dialogue
 * and works through one flow: skill casting and cooldown, the pause menu, victory with its seals
 * and unlocks, the stage-0 tutorial, or the cursor keys. InEmulator keeps one game for the whole
 * run, so statics carry over from test to test; the pause-menu and key-setting tests put keyMode
 * back, and the pause-menu test resets the volume too. Soft, arrow and select keys use negative
 * codes; digits, '*' and '#' use their character codes.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.InEmulator;

/** Skills, the pause menu, the stage-0 tutorial and victory, each through BattleScreen. */
@RunWith(InEmulator.class)
public class BattleFlowTest {
    /**
     * The popup texts the battle shows: the first when the chosen skill is not learned, the second
     * while it is cooling down.
     */
    private static final String NOT_LEARNED = "该技能尚未学习，您现在不能使用。";
    private static final String COOLING = "该技能尚未冷却完成，您现在不能使用。";

    /** The text of the popup the battle shows, or null. */
    private static String popup(BattleScreen battle) throws Exception {
        // dialog and message are private, so Emulator.field reads them by name; renaming either
        // field breaks every test that uses this helper.
        Object dialog = Emulator.field(battle, "dialog");
        return dialog == null ? null : (String) Emulator.field(dialog, "message");
    }

    /**
     * Marks one saved byte as learned; bytes 8 to 11 are the four skill icons, 8 the first and 11
     * the last. It is written back through the save call, so it stays in the emulator's record
     * store for later battles in the same run.
     */
    private static void learn(int techByte) {
        byte[] learned = GameContext.loadBestScores();
        learned[techByte] = 1;
        GameContext.saveBestScores(learned);
    }

    @Test
    public void skillKeysPickAnIconAndCastOnTheSoldiersOnceCooled() throws Exception {
        BattleScreen battle = Emulator.battle(5);
        learn(8);                                   // 地锁羁绊, the first icon
        Emulator.talkTo(battle, 1);
        Soldier soldier = Emulator.firstSoldier(GameContext.instance);
        Emulator.key(35);                           // '#': from the hero's icon to 万矢齐发
        // tipText starts with the selected skill's name, which shows where '#' moved the
        // selection.
        assertTrue(battle.tipText.startsWith(GameConfig.techUpgrades[2][2][0]));
        Emulator.key(48);
        assertEquals(NOT_LEARNED, popup(battle));
        // -5 closes the popup without casting.
        Emulator.key(-5);
        assertNull(popup(battle));
        Emulator.key(42);
        Emulator.key(42);
        Emulator.key(42);                           // '*' three times: 地锁羁绊
        Emulator.key(48);
        assertEquals("the cut-in", 11, battle.state);
        // Waits up to 10 s for the cast to reach the soldier, which shows as its hitType turning
        // 0.
        long end = System.currentTimeMillis() + 10000;
        while (soldier.hitType != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("slowed by half", 50, soldier.hitValues[0]);
        Emulator.waitState(battle, 1, 3000);
        Emulator.tap(65, 305);                      // a tap on the first icon casts it again
        // The tap comes right after the cut-in, inside the cooldown, so this second cast is
        // refused.
        assertEquals(COOLING, popup(battle));
        Emulator.key(-5);
        assertEquals(1, battle.state);
    }
    @Test
    public void eachTechIconReadsItsOwnLearnedMarkAndTheCooldownLeavesOutThePause() throws Exception {
        BattleScreen battle = Emulator.battle(5);
        learn(11);                                  // only 固若金汤, the last icon
        Emulator.talkTo(battle, 1);
        GameContext game = GameContext.instance;
        // Set before the cast; the timing below treats it as a 4 s cooldown.
        game.timeLimitMs = 4000;
        int[] keys = {42, 42, 35, 35, 35};          // icons 1, 0, then 1, 2, 3
        for (int i = 0; i < keys.length; i++) {
            Emulator.key(keys[i]);
            // Each icon the selection passes is cast and must be refused as not learned, except
            // icon 2, which the fourth key only moves across.
            if (i != 3) {
                Emulator.key(48);
                assertEquals("icon " + Emulator.field(battle, "skillSel"), NOT_LEARNED, popup(battle));
                Emulator.key(-5);
            }
        }
        // One more '#' reaches the learned icon; lives are first set to 2, so its effect shows as
        // 4.
        Emulator.key(35);
        game.lives = 2;
        Emulator.key(48);
        Emulator.waitState(battle, 1, 5000);
        // The cooldown clock is read once the cut-in has returned to state 1.
        long cast = System.currentTimeMillis();
        assertEquals("two lives back", 4, game.lives);
        while (System.currentTimeMillis() - cast < 2500) {
            Thread.sleep(50);
        }
        Emulator.key(-6);                           // past half the cooldown, paused for 2.5 s
        Thread.sleep(2500);
        Emulator.key(-7);
        // At 6 s after the cast, 2.5 s of pause leaves 3.5 s of running time, which is under the 4
        // s cooldown, so the cast is refused.
        while (System.currentTimeMillis() - cast < 6000) {
            Thread.sleep(50);
        }
        Emulator.key(48);
        assertEquals("4 s cooldown, 6 s since, 2.5 s of them paused", COOLING, popup(battle));
        Emulator.key(-5);
        // At 8 s, 8 - 2.5 = 5.5 s have run, which is past 4 s, so the cast goes through and the
        // cut-in state 11 follows.
        while (System.currentTimeMillis() - cast < 8000) {
            Thread.sleep(50);
        }
        Emulator.key(48);
        assertNull(popup(battle));
        assertEquals(11, battle.state);
    }

    @Test
    public void pauseMenuReportSettingsHelpMusicExit() throws Exception {
        BattleScreen battle = Emulator.battle(5);
        Emulator.talkTo(battle, 1);
        GameContext game = GameContext.instance;
        SoundPlayer sound = SoundPlayer.getInstance();
        // -6 opens the pause menu in state 8, with both the game loop and the spawner held.
        Emulator.key(-6);
        assertEquals(8, battle.state);
        assertTrue("the battle stands still", game.loop.suspended && game.spawner.paused);
        Emulator.key(-5);                           // 任务报告
        assertEquals(7, battle.state);
        // -6 leaves the report, and the battle is back in state 1 within 3 s.
        Emulator.key(-6);
        Emulator.waitState(battle, 1, 3000);
        // The menu keeps its focus between openings, so each later item is one -2 below the last
        // one chosen: settings, help, music, then exit.
        Emulator.key(-6);
        Emulator.key(-2);
        Emulator.key(-5);                           // 游戏设置
        assertEquals(14, battle.state);
        Emulator.key(-4);
        assertEquals("virtual keys", 2, KeySettingScene.keyMode);
        Emulator.key(-6);
        assertEquals(1, battle.state);
        int row = game.map.getCursorPosition()[0];
        Emulator.key(-4);
        assertEquals("with virtual keys right goes a row up", row - 1, game.map.getCursorPosition()[0]);
        Emulator.key(-6);
        Emulator.key(-2);
        Emulator.key(-5);                           // 游戏帮助
        assertEquals(15, battle.state);
        assertTrue(Emulator.field(battle, "infoScreen") instanceof TextPage);
        Emulator.key(-7);
        assertEquals(1, battle.state);
        Emulator.key(-6);
        Emulator.key(-2);
        Emulator.key(-5);                           // 开启音乐
        // Up to 100 polls of 100 ms each, 10 s in all, for the player to be created.
        for (int i = 0; i < 100 && sound.player == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull("music on", sound.player);
        assertEquals(1, battle.state);
        Emulator.key(-6);
        assertEquals("the menu offers to turn it off", Boolean.TRUE, Emulator.field(battle, "musicOn"));
        Emulator.key(-7);                           // the right soft key resumes, with the music
        assertEquals(1, battle.state);
        assertFalse(game.loop.suspended);
        assertNotNull(sound.player);
        // There is no move down this time: the focus is still on the music item, which now turns
        // the music off.
        Emulator.key(-6);
        Emulator.key(-5);                           // 关闭音乐
        assertNull("music off", sound.player);
        Emulator.key(-6);
        Emulator.key(-2);
        Emulator.key(-5);                           // 退出游戏 asks
        assertEquals("您确定要退出游戏吗？", popup(battle));
        Emulator.key(-5);                           // 否
        assertNull(popup(battle));
        // Refusing goes back to the pause menu, not to the battle.
        assertEquals(8, battle.state);
        // The exit item is chosen again, and left moves the popup's focus to 是.
        Emulator.key(-5);
        Emulator.key(-3);
        Emulator.key(-5);                           // 是
        Emulator.waitFor(MainMenu.class, 3000);
        // The shared emulator keeps statics from test to test, so the key mode and both volumes
        // are reset here.
        KeySettingScene.keyMode = 1;
        sound.volume = sound.currentVolume = 0;
    }
    /** 1-3-7-9 (the hidden key sequence) ends the waves; whoever is on the road falls. */
    private static void lastWaveCleared(GameContext game) throws Exception {
        Emulator.key(49);
        Emulator.key(51);
        Emulator.key(55);
        Emulator.key(57);
        for (int i = 0; i < game.enemies.count; i++) {
            Soldier s = (Soldier) game.enemies.get(i);
            s.takeDamage(s.hp);
        }
    }

    /** Waits for the seals (or the unlock animation) to finish, then presses the left soft key. */
    private static void sealsDone(BattleScreen battle) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Up to 10 s for the scoreboard to finish.
        while (!GameContext.instance.scoreboard.finished && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("all seals dropped", GameContext.instance.scoreboard.finished);
        Emulator.key(-6);
    }

    private static void unlockShown(BattleScreen battle, String anim) throws Exception {
        // The animation field is private and named by the caller: towerAnim or heroAnim.
        PopupPanel panel = (PopupPanel) Emulator.field(battle, anim);
        long end = System.currentTimeMillis() + 15000;
        // Waits up to 15 s for the last frame; the check only needs frame 26 or later.
        while (panel.frame < panel.frameCount - 1 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("the name shows from frame 26", panel.frame >= 26);
    }

    @Test
    public void lastWaveClearedTalkSealsTowerUnlockThenResult() throws Exception {
        BattleScreen battle = Emulator.battle(5);
        Emulator.talkTo(battle, 1);
        lastWaveCleared(GameContext.instance);
        // State 10 is reached within 10 s of the waves ending with the road clear.
        Emulator.waitState(battle, 10, 10000);
        assertEquals("the victory talk", 5, battle.nextState);
        Emulator.talkTo(battle, 5);
        Emulator.key(-6);
        assertEquals("the objective seals", 19, battle.state);
        sealsDone(battle);
        assertEquals("cleared, the other two failed", "[1, 2, 2]",
                java.util.Arrays.toString(MissionScreen.slotStates));
        Emulator.waitState(battle, 17, 3000);
        byte[] towers = GameContext.loadUnlockedTowers();
        assertEquals("the thunderfire cannon saved", 9, towers[6]);
        assertEquals(7, towers[towers.length - 1]);
        unlockShown(battle, "towerAnim");
        Emulator.key(-6);
        Emulator.waitFor(ResultScreen.class, 3000);
        // The result screen moves the saved stage on from 5 to 6.
        assertEquals("the next stage", 6, GameContext.getStage());
    }

    @Test
    public void victoryWaitsForTheLastSoldierAndSavesBothUnlocksOfTheStageOnce() throws Exception {
        // Both wins go through the same checks, so the bytes saved after the second win must equal
        // those after the first.
        wonWithBothUnlocks(Emulator.battle(1));
        // won again, as after leaving the game before the result: the stage has not advanced
        wonWithBothUnlocks(Emulator.battle());
    }

    private static void wonWithBothUnlocks(BattleScreen battle) throws Exception {
        Emulator.talkTo(battle, 1);
        GameContext game = GameContext.instance;
        Soldier soldier = Emulator.firstSoldier(game);
        Emulator.key(49);
        Emulator.key(51);
        Emulator.key(55);
        Emulator.key(57);
        // The one-second wait shows that ending the waves alone does not win while a soldier is
        // left on the road.
        Thread.sleep(1000);
        assertEquals("a soldier still on the road", 1, battle.state);
        soldier.takeDamage(soldier.hp);
        // Every soldier still counted takes 10000 damage.
        for (int i = 0; i < game.enemies.count; i++) {
            ((Soldier) game.enemies.get(i)).takeDamage(10000);
        }
        Emulator.waitState(battle, 10, 10000);
        byte[] stars = GameContext.loadStageStars();
        // Stage 1's three objective bytes are read from indices 3 to 5.
        assertEquals("cleared, flyers objective kept, Jalal failed", "[1, 1, 2]",
                "[" + stars[3] + ", " + stars[4] + ", " + stars[5] + "]");
        Emulator.talkTo(battle, 5);
        Emulator.key(-6);
        sealsDone(battle);
        // The hero unlock shows first, in state 16; its -6 moves on to the tower unlock in state
        // 17.
        Emulator.waitState(battle, 16, 3000);
        byte[] heroes = GameContext.loadUnlockedHeroes();
        assertEquals("华筝 saved after 郭靖", 1, heroes[1]);
        assertEquals(2, heroes[heroes.length - 1]);
        unlockShown(battle, "heroAnim");
        Emulator.key(-6);
        assertEquals(17, battle.state);
        byte[] towers = GameContext.loadUnlockedTowers();
        assertEquals("the phoenix totem saved", 8, towers[6]);
        assertEquals(7, towers[towers.length - 1]);
    }

    /** Fire through the tutorial's talk until it reaches the step. */
    private static void talkTo(TutorialScreen tutorial, int step) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // Polls every 150 ms for up to 30 s, then asserts that the step was reached.
        while (tutorial.state != step && System.currentTimeMillis() < end) {
            // as a player reads it: a talk takes keys once it is on the screen
            Object talk = Emulator.field(tutorial, "dialog");
            if (talk == null || Emulator.field(talk, "lines") != null) {
                App.instance.keyPressed(-5);
            }
            Thread.sleep(150);
        }
        assertEquals(step, tutorial.state);
    }

    private static void waitStep(TutorialScreen tutorial, int step, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (tutorial.state != step && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(step, tutorial.state);
    }

    private static String hint(TutorialScreen tutorial) throws Exception {
        Object prompt = Emulator.field(tutorial, "prompt");
        return prompt == null ? null : (String) Emulator.field(prompt, "message");
    }

    /** A tap on the map cell (the battle turns screen taps into cells through the camera). */
    private static void tapCell(int row, int col) throws Exception {
        // tileToPixel gives map pixels; subtracting the camera gives the screen point the tap
        // needs.
        int[] p = GameContext.instance.map.tileToPixel(row, col);
        Emulator.tap(p[0] - GameMap.cameraX, p[1] - GameMap.cameraY);
    }

    /** The soldier at that place of the wave's group, once spawned; the spawner's clock moves on to the wave. */
    private static Soldier soldier(int wave, int place) throws Exception {
        GameContext game = GameContext.instance;
        // elapsedTicks is private. It is moved forward to the wave's start tick,
        // (waveTable[wave][0] + 1) * 14, but never back: with waveTable[wave][0] = 2 and 10 ticks
        // gone, it becomes 42.
        int ticks = ((Integer) Emulator.field(game.spawner, "elapsedTicks")).intValue();
        int start = (WaveSpawner.waveTable[wave][0] + 1) * 14;
        Emulator.setField(game.spawner, "elapsedTicks", Integer.valueOf(Math.max(ticks, start)));
        long end = System.currentTimeMillis() + 20000;
        // Searches for up to 20 s, then fails with an error that names the place and the wave.
        while (System.currentTimeMillis() < end) {
            for (int i = 0; i < game.enemies.count; i++) {
                Soldier s = (Soldier) game.enemies.get(i);
                if (s.waveIndex == wave && s.groupIndex == place) {
                    return s;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no soldier " + place + " of wave " + wave);
    }

    @Test
    public void tutorialWalksThroughLivesFlagThunderTowerUpgradeTotemAndSkill() throws Exception {
        GameContext.selectedHero = 0;                      // stage 0 is 郭靖's, whom no hero select changed
        BattleScreen battle = Emulator.battle(0);
        Emulator.talkTo(battle, 13);
        GameContext game = GameContext.instance;
        TutorialScreen tutorial = game.tutorial;
        // The battle stays in state 13 while the tutorial talks; from here the test follows the
        // tutorial's own steps.
        talkTo(tutorial, 2);
        assertEquals("是否进入教学模式？", hint(tutorial));
        Emulator.key(-5);                           // 是 has the focus
        talkTo(tutorial, 8);
        assertEquals(4, game.map.highlightCells.length);
        Emulator.key(-5);
        assertEquals("the build menu", 2, battle.state);
        // Half a second for the build menu before the next key is pressed.
        Thread.sleep(500);
        // Choosing a tower other than type 3 is refused with a hint, which -5 closes.
        Emulator.key(-6);
        assertEquals("目前只能选择“落雷塔”", hint(tutorial));
        Emulator.key(-5);
        // Right moves the build menu's selection until it reaches tower type 3.
        while (game.buildScreen.getSelectedTower().type != 3) {
            Emulator.key(-4);
        }
        Emulator.key(-6);
        assertEquals("placing", 3, battle.state);
        // Placing the tower on the cursor's current cell, outside the blue cells, is refused.
        Emulator.key(-6);
        assertEquals("目前还不能随意建造，请选择蓝色地块。", hint(tutorial));
        Emulator.key(-5);
        tapCell(42, 15);                            // the lowest blue cell holds the tower's foot
        Emulator.key(-6);
        assertEquals(9, tutorial.state);
        assertEquals(1, battle.state);
        assertEquals(3, ((Tower) game.towers.get(0)).type);
        assertNull("the blue cells go", game.map.highlightCells);
        // Brings wave 0's first soldier out for the tower to kill.
        soldier(0, 0);
        waitStep(tutorial, 10, 30000);              // the tower's first kill
        talkTo(tutorial, 11);
        Emulator.key(-5);
        Emulator.key(-5);
        assertEquals("the tower's ring", 9, battle.state);
        Emulator.key(-3);
        assertEquals("请升级落雷塔。", hint(tutorial));
        Emulator.key(-5);
        // Two -6 presses pick the upgrade; the tower's level must read 1 once step 12 is reached.
        Emulator.key(-6);
        Emulator.key(-6);
        waitStep(tutorial, 12, 15000);
        assertEquals(1, ((Tower) game.towers.get(0)).level);
        talkTo(tutorial, 13);
        soldier(1, 2);
        waitStep(tutorial, 14, 30000);              // the stronger tower kills wave 1's third
        talkTo(tutorial, 15);
        Emulator.key(-5);
        // Tapping the cell at (34, 12) and pressing fire opens the build menu in state 2.
        tapCell(34, 12);
        Emulator.key(-5);
        assertEquals(2, battle.state);
        // Left moves the selection until it reaches type 1.
        while (game.buildScreen.getSelectedTower().type != 1) {
            Emulator.key(-3);
        }
        Emulator.key(-6);
        Emulator.key(-6);
        assertEquals(16, tutorial.state);
        assertEquals("the dragon totem", 1, ((Tower) game.towers.get(1)).type);
        soldier(2, 0);
        // Up to 60 s for wave 2's first soldier to walk into the totem's range.
        waitStep(tutorial, 17, 60000);              // the totem's shot slows it
        talkTo(tutorial, 18);
        Emulator.key(-5);
        assertEquals("请按0键使用技能。", hint(tutorial));
        Emulator.key(-5);
        // '0' casts the skill, which shows as the cut-in state 11.
        Emulator.key(48);
        assertEquals(11, battle.state);
        waitStep(tutorial, 19, 20000);
        // 99 is the tutorial's end step; after it the battle drops the tutorial and returns to
        // state 1.
        talkTo(tutorial, 99);
        Emulator.waitState(battle, 1, 10000);
        assertNull("the tutorial is over", game.tutorial);
    }
    @Test
    public void tutorialNoEndsItAndTheLeftSoftKeyAsksToQuitIt() throws Exception {
        BattleScreen battle = Emulator.battle(0);
        Emulator.talkTo(battle, 13);
        TutorialScreen tutorial = GameContext.instance.tutorial;
        talkTo(tutorial, 2);
        // -4 moves the focus from 是 to 否.
        Emulator.key(-4);
        Emulator.key(-5);                           // 否
        assertEquals(3, tutorial.state);
        talkTo(tutorial, 99);
        Emulator.waitState(battle, 1, 10000);
        assertNull(GameContext.instance.tutorial);

        // A fresh battle for the second half, in which the left soft key asks to quit.
        battle = Emulator.battle(0);
        Emulator.talkTo(battle, 13);
        GameContext game = GameContext.instance;
        tutorial = game.tutorial;
        talkTo(tutorial, 2);
        Emulator.key(-5);
        talkTo(tutorial, 8);
        Emulator.key(-6);
        assertEquals("您想结束游戏教学吗？", hint(tutorial));
        Emulator.key(-5);                           // 否: the tutorial goes on
        assertNull(hint(tutorial));
        assertEquals(8, tutorial.state);
        assertEquals(13, battle.state);
        // -6 asks again, and left moves the focus to 是.
        Emulator.key(-6);
        Emulator.key(-3);
        Emulator.key(-5);                           // 是
        assertEquals(99, tutorial.state);
        assertNull("the blue cells go", game.map.highlightCells);
        Emulator.waitState(battle, 1, 10000);
        assertNull(game.tutorial);
    }
    @Test
    public void keySettingsTurnTheArrowsAndTheirDigitsOntoTheMapDiagonals() throws Exception {
        BattleScreen battle = Emulator.battle(5);
        Emulator.talkTo(battle, 1);
        GameMap map = GameContext.instance.map;
        // right, left, down, up and the digits 6, 4, 8, 2; each moves the cursor one cell
        // diagonally, given as the signs of its pixel step
        int[][] keys = {{-4, 54}, {-3, 52}, {-2, 56}, {-1, 50}};
        // Signs of the (x, y) step for each direction, one row per key mode: in mode 1 right goes
        // down-right, in mode 2 it goes up-right.
        int[][][] steps = {{{1, 1}, {-1, -1}, {-1, 1}, {1, -1}},    // 键盘按键 (4 or left)
                           {{1, -1}, {-1, 1}, {1, 1}, {-1, -1}}};   // 虚拟按键 (6 or right)
        // '4' picks mode 1 and '6' picks mode 2 in the settings screen.
        int[] choose = {52, 54};
        for (int mode = 0; mode < 2; mode++) {
            Emulator.key(-6);
            // Only the first pass moves the menu focus down to settings; the second pass finds it
            // still there.
            if (mode == 0) {
                Emulator.key(-2);
            }
            Emulator.key(-5);                       // 游戏设置
            Emulator.key(choose[mode]);
            assertEquals(mode + 1, KeySettingScene.keyMode);
            Emulator.key(-5);
            assertEquals(1, battle.state);
            // k / 2 picks the direction and k % 2 the arrow or its digit, so each direction is
            // tried twice. A diagonal step is 14 pixels across and 7 up or down, so in mode 1 key
            // -4 moves the cursor by (+14, +7).
            for (int k = 0; k < 8; k++) {
                int[] at = map.getCursorPixel();
                Emulator.key(keys[k / 2][k % 2]);
                int[] to = map.getCursorPixel();
                String what = "mode " + (mode + 1) + " key " + keys[k / 2][k % 2];
                assertEquals(what, steps[mode][k / 2][0] * 14, to[0] - at[0]);
                assertEquals(what, steps[mode][k / 2][1] * 7, to[1] - at[1]);
            }
        }
        // off the map's edge the cursor stays put: right from the top row, left from column 0 of an odd row
        int[][] edges = {{0, 5, -4}, {1, 0, -3}};
        for (int i = 0; i < edges.length; i++) {
            // keyMode is still 2 from the loop, so right goes up a row and left goes down a row.
            map.moveCursor(edges[i][0], edges[i][1]);
            Emulator.key(edges[i][2]);
            // pendingKey 0 shows that the key was consumed even though the cursor did not move.
            assertEquals("the key is taken", 0, App.instance.pendingKey);
            assertEquals(edges[i][0], map.getCursorPosition()[0]);
            assertEquals(edges[i][1], map.getCursorPosition()[1]);
        }
        // Back to mode 1 for the tests that follow.
        KeySettingScene.keyMode = 1;
    }
}

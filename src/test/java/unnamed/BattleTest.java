/*
 * Drives live battles through Emulator to check several things: each stage's map and wave table
 * load in a usable shape, and stage 5 runs through its opening tour and talk, its first wave's
 * walk to the flag, defeat on the last life, and the pause forced when the host hides the app.
 * Progress is watched by polling BattleScreen.state and reading private fields by reflection, so
 * every wait has a timeout instead of stepping the game loop.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.InEmulator;

/** The battle world: opening, waves, defeat and host pause, each through BattleScreen. */
@RunWith(InEmulator.class)
public class BattleTest {
    /**
     * Emulator.battle presses fire until the state leaves 0 or 20 s pass, so this assert turns a
     * stuck loading panel into a plain "loaded" failure.
     */
    private static BattleScreen open(int stage) throws Exception {
        BattleScreen battle = Emulator.battle(stage);
        assertTrue("loaded", battle.state != 0);
        return battle;
    }

    @Test
    public void everyStageHasAMapAndWavesTheBattleCanUse() throws Exception {
        // Showing a splash first swaps out any battle a previous test left on screen; the sleep
        // lets that swap settle before contexts are built directly.
        Emulator.show(new SplashScreen());
        Thread.sleep(300);
        if (GameContext.instance != null) {
            // a context the last battle's loop made again while that battle was released
            GameContext.release();
        }
        // Stages 0 to 8 inclusive, nine in all: each is saved, its context is built by
        // getInstance, checked, then released so the next getInstance builds the next stage.
        for (int stage = 0; stage <= 8; stage++) {
            GameContext.saveStage(stage);
            GameMap map = GameContext.getInstance().map;
            // A stage needs one to four entrances, its first flag cell must carry tile type 15 and
            // its start cell tile type 16.
            assertTrue("entrances", map.entranceCount >= 1 && map.entranceCount <= 4);
            assertEquals("flag", 15, map.getTileType(map.flagCells[0][0], map.flagCells[0][1]));
            assertEquals("start", 16, map.getTileType(map.startCell[0], map.startCell[1]));
            // Column 1 of each wave row indexes Soldier.frameTable, so it must be below that
            // length; columns 4 and 5 must be non-zero.
            for (int i = 0; i < WaveSpawner.waveTable.length; i++) {
                int[] wave = WaveSpawner.waveTable[i];
                assertTrue("kind", wave[1] < Soldier.frameTable.length);
                assertTrue("interval and speed", wave[4] != 0 && wave[5] != 0);
            }
            if (stage == 0) {
                // TutorialScreen's blue cells for the thunder tower and the dragon totem
                int[][] blue = {{42, 15}, {41, 15}, {40, 15}, {41, 16}, {33, 12}, {32, 12}, {33, 13}, {34, 12}};
                for (int i = 0; i < blue.length; i++) {
                    assertEquals("buildable", 1, map.getTileType(blue[i][0], blue[i][1]));
                }
            }
            GameContext.release();
        }
    }

    @Test
    public void openingTourTalkReportBannerThenPlay() throws Exception {
        BattleScreen battle = open(5);
        // State 10 is the talk; the 15 s wait covers the camera tour that runs before it.
        Emulator.waitState(battle, 10, 15000);
        GameMap map = GameContext.instance.map;
        int[] start = map.tileToPixel(map.startCell[0], map.startCell[1]);
        // The tour leaves the camera's top-left 120 px left of and 160 px above the start cell's
        // pixel position.
        assertEquals("the tour ends on the start cell", start[0] - 120, GameMap.cameraX);
        assertEquals(start[1] - 160, GameMap.cameraY);
        Thread.sleep(200);
        DialogBox talk = (DialogBox) Emulator.field(battle, "dialogue");
        // The first fire completes the page and leaves currentIndex at 0; only the second fire
        // turns to page 1.
        Emulator.key(-5);
        assertEquals("fire reveals the page", 0, Emulator.field(talk, "currentIndex"));
        Emulator.key(-5);
        assertEquals("the next fire turns it", 1, Emulator.field(talk, "currentIndex"));
        ObjectList names = (ObjectList) Emulator.field(talk, "names");
        assertFalse("and the next speaker talks", names.get(0).equals(names.get(1)));
        // Each fire advances the talk until the battle leaves state 10.
        while (battle.state == 10) {
            Emulator.key(-5);
        }
        assertEquals("mission report", 7, battle.state);
        assertNotNull(GameContext.instance.scoreboard);
        // This key dismisses the report; the battle then passes through state 6 before play in
        // state 1, where neither loop nor spawner may be held.
        Emulator.key(-6);
        Emulator.waitState(battle, 6, 3000);
        Emulator.waitState(battle, 1, 6000);
        assertFalse(GameContext.instance.loop.suspended);
        assertFalse(GameContext.instance.spawner.paused);
    }

    @Test
    public void wavesSpawnAtTheEntranceWalkToTheFlagAndCostALife() throws Exception {
        BattleScreen battle = open(5);
        // talkTo answers the talk, report and banner until play (state 1) begins.
        Emulator.talkTo(battle, 1);
        GameContext game = GameContext.instance;
        assertEquals("nothing before the first wave's second", 0, game.enemies.count);
        Soldier first = Emulator.firstSoldier(game);
        // The first soldier must start at the first entrance's pixels with the kind in column 1 of
        // wave 0.
        int[] entrance = game.map.getEntrancePixels()[0];
        assertEquals(entrance[0], first.spawnPos[0]);
        assertEquals(entrance[1], first.spawnPos[1]);
        assertEquals(WaveSpawner.waveTable[0][1], first.kind);
        // Polls up to 20 s while lives is still 5; the first soldier reaching the flag should drop
        // it to 4.
        long end = System.currentTimeMillis() + 20000;
        while (game.lives == 5 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("one through costs a life", 4, game.lives);
        assertTrue(first.removed);
        // The soldier's last pixel position, turned into a tile, must be the first flag cell.
        int[] at = game.map.pixelToTile(first.position.x, first.position.y);
        assertEquals("it left at the flag", game.map.flagCells[0][0], at[0]);
        assertEquals(game.map.flagCells[0][1], at[1]);
    }

    @Test
    public void lastLifeLostShowsDefeatResetsMarksAndLeftKeyGoesToTheMap() throws Exception {
        BattleScreen battle = open(5);
        byte[] stars = GameContext.loadStageStars();
        // Marks 16 and 17 are set to 1 before the battle so the defeat's reset to 0 can be seen.
        stars[16] = 1;
        stars[17] = 1;
        GameContext.saveStageStars(stars);
        Emulator.talkTo(battle, 1);
        GameContext game = GameContext.instance;
        // Lives are cut only once a soldier is on the field, so the defeat comes from that
        // soldier.
        Emulator.firstSoldier(game);
        // the first soldier through takes the last life
        game.lives = 1;
        // State 4 is the defeat screen; the 30 s allows for the soldier's walk.
        Emulator.waitState(battle, 4, 30000);
        stars = GameContext.loadStageStars();
        assertEquals(0, stars[16]);
        assertEquals(0, stars[17]);
        Emulator.key(-6);
        Emulator.waitFor(StageMapScreen.class, 3000);
    }

    @Test
    public void hiddenBattleFallsToThePauseMenuAndStandsStill() throws Exception {
        BattleScreen battle = open(5);
        Emulator.talkTo(battle, 1);
        GameContext game = GameContext.instance;
        Soldier soldier = Emulator.firstSoldier(game);
        // hideNotify switches the battle to the pause menu at once, since the state is asserted
        // with no wait.
        App.instance.hideNotify();
        assertEquals("pause menu", 8, battle.state);
        // The sleep lets a tick already under way finish before the soldier's x and the loop's
        // tickCount are taken.
        Thread.sleep(150);
        int x = soldier.position.x;
        int ticks = ((Integer) Emulator.field(game.loop, "tickCount")).intValue();
        // Coming back and pressing fire clears App's pause but leaves the battle in its menu, so
        // over 500 ms neither the soldier nor tickCount may move.
        App.instance.showNotify();
        Thread.sleep(500);
        Emulator.key(-5);
        assertFalse(App.instance.paused);
        assertEquals("still the pause menu", 8, battle.state);
        Thread.sleep(500);
        assertEquals("the soldier stood still", x, soldier.position.x);
        assertEquals("so did the loop", ticks, ((Integer) Emulator.field(game.loop, "tickCount")).intValue());
        // This key resumes play; afterwards the soldier must have moved or left the field and the
        // loop must have ticked again.
        Emulator.key(-7);
        Emulator.waitState(battle, 1, 2000);
        Thread.sleep(500);
        assertTrue(soldier.position.x != x || soldier.removed);
        assertTrue(((Integer) Emulator.field(game.loop, "tickCount")).intValue() > ticks);
    }
}

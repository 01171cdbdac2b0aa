/*
 * Holds the one running stage. getInstance builds the map, entity lists, wave spawner and loop for
 * the stage number kept in storage. release stops the loop and spawner, drops the static sprite
 * caches and the object pool, and clears the instance so the next getInstance starts fresh. pause
 * and resume switch the loop and spawner together. The static methods keep progress in the cangbai
 * record store at fixed record ids, and every accessor first rebuilds the store with
 * initRecordStore when it is missing.
 */
package unnamed;

import java.util.Random;

import javax.microedition.rms.RecordStore;

public final class GameContext {
    public static GameContext instance;
    public BattleScreen screens;
    /**
     * Cached stage number. -1 means not yet read, so getStage loads it from record 1. release sets
     * it back to -1 so the next stage reads storage again.
     */
    private static int stageIndex = -1;
    public GameMap map;
    public TowerBuildScreen buildScreen;
    public TowerUpgradePanel upgradePanel;
    public TutorialScreen tutorial;
    public EntityList towers;
    public EntityList enemies;
    public EntityList bullets;
    public WaveSpawner spawner;
    public GameLoop loop;
    public StageEvents stageEvents;
    public MissionScreen scoreboard;
    public Random random;
    /**
     * Acts as the in-stage money. It starts at 800, Tower.build and Tower.startUpgrade subtract
     * prices from it, and Tower.remove refunds half the current level's price into it.
     */
    public int unlockThreshold;
    public int lives = 5;
    public int startingLives = 5;
    public static int selectedHero;
    public boolean active = true;
    public int timeLimitMs = 60000;

    private GameContext() {
        stageIndex = getStage();
        this.unlockThreshold = 800;
        // The map file name follows the stage number, so stage 2 loads stage2.map, and the enemy
        // paths use the same index.
        this.map = new GameMap("stage" + stageIndex + ".map", "/Map_background_snow.png", GameConfig.enemyPaths[stageIndex], true);
        this.towers = new EntityList();
        this.enemies = new EntityList();
        this.bullets = new EntityList();
        this.spawner = new WaveSpawner(stageIndex);
        this.loop = new GameLoop();
        this.random = new Random();
    }

    public static void release() {
        // Stops the loop and spawner first, then clears the static caches of Bullet, Soldier and
        // Tower and the object pool. An instance must exist when this is called.
        instance.loop.running = false;
        instance.spawner.running = false;
        Bullet.release();
        Soldier.animCache = null;
        Soldier.dieAnim = null;
        Soldier.shadowImages = null;
        Soldier.frameTable = null;
        Tower.release();
        instance.map.release();
        stageIndex = -1;
        ObjectPool.poolIndex = 0;
        ObjectPool.pool = null;
        System.gc();
        instance = null;
        System.gc();
    }

    public static GameContext getInstance() {
        if (instance == null) {
            instance = new GameContext();
        }

        return instance;
    }

    public final void pause() {
        this.loop.suspended = true;
        this.spawner.paused = true;
    }

    public final void resume() {
        this.loop.suspended = false;
        this.spawner.paused = false;
    }

    public final boolean canAfford(Tower tower) {
        // Checks the price of the tower's next level against the money. For an unbuilt tower
        // (level -1) this is costs[0], the build price.
        if (tower.costs[tower.level + 1] <= this.unlockThreshold) {
            return true;
        }

        return false;
    }

    public final void checkGameOver() {
        if (this.lives <= 0) {
            this.screens.setState(4);
        }

    }

    public final void completeStage() {
        // The loop and spawner are paused and the screen moves to state 10 with state 5 queued
        // next, all before the star bytes are written.
        this.pause();
        this.screens.nextState = 5;
        this.screens.setState(10);
        instance.spawner.running = false;
        // Stars use three bytes per stage: byte stage*3 marks the stage as won and the next two
        // hold its extra goals, so stage 2 uses bytes 6, 7 and 8. Most goals are set to 2 unless
        // already 1. The first goal of stages 1 and 6 and the second goal of stages 4 and 7
        // instead become 1 unless already 2.
        byte[] stars = loadStageStars();
        stars[getStage() * 3] = 1;
        switch (getStage()) {
            case 0:
            case 2:
            case 3:
            case 5:
                if (stars[getStage() * 3 + 1] != 1) {
                    stars[getStage() * 3 + 1] = 2;
                }

                if (stars[getStage() * 3 + 2] != 1) {
                    stars[getStage() * 3 + 2] = 2;
                }
                break;
            case 1:
            case 6:
                if (stars[getStage() * 3 + 1] != 2) {
                    stars[getStage() * 3 + 1] = 1;
                }

                if (stars[getStage() * 3 + 2] != 1) {
                    stars[getStage() * 3 + 2] = 2;
                }
                break;
            case 4:
            case 7:
                if (stars[getStage() * 3 + 1] != 1) {
                    stars[getStage() * 3 + 1] = 2;
                }

                if (stars[getStage() * 3 + 2] != 2) {
                    stars[getStage() * 3 + 2] = 1;
                }
                break;
            default:
                break;
        }

        saveStageStars(stars);
    }

    public static byte[] loadStageStars() {
        if (!RecordStoreHelper.recordStoreExists("cangbai")) {
            initRecordStore();
        }

        // Record 12 holds 30 bytes, three for each of ten stages.
        return RecordStoreHelper.readRecord("cangbai", 12);
    }

    public static void saveStage(int stage) {
        // The cache changes at once. Store errors are only printed, so after a failure the cache
        // can differ from record 1.
        stageIndex = stage;
        if (!RecordStoreHelper.recordStoreExists("cangbai")) {
            initRecordStore();
        }

        // The stage is stored as a single byte in record 1.
        byte value = (byte)stage;
        int recordId = 1;
        String name = "cangbai";

        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            byte[] data = new byte[1];
            data[0] = value;
            store.setRecord(recordId, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static int getStage() {
        if (stageIndex != -1) {
            return stageIndex;
        } else {
            if (!RecordStoreHelper.recordStoreExists("cangbai")) {
                initRecordStore();
            }

            int stage;
            stageIndex = stage = RecordStoreHelper.readByteRecord("cangbai", 1);
            return stage;
        }
    }

    public static byte[] loadUnlockedTowers() {
        if (!RecordStoreHelper.recordStoreExists("cangbai")) {
            initRecordStore();
        }

        return RecordStoreHelper.readRecord("cangbai", 2);
    }

    public static void saveUnlockedTowers(byte[] data) {
        if (!RecordStoreHelper.recordStoreExists("cangbai")) {
            initRecordStore();
        }

        RecordStoreHelper.writeRecord("cangbai", 2, data);
    }

    public static byte[] loadBestScores() {
        if (!RecordStoreHelper.recordStoreExists("cangbai")) {
            initRecordStore();
        }

        return RecordStoreHelper.readRecord("cangbai", 11);
    }

    public static void saveBestScores(byte[] data) {
        if (!RecordStoreHelper.recordStoreExists("cangbai")) {
            initRecordStore();
        }

        RecordStoreHelper.writeRecord("cangbai", 11, data);
    }

    public static void saveStageStars(byte[] data) {
        if (!RecordStoreHelper.recordStoreExists("cangbai")) {
            initRecordStore();
        }

        RecordStoreHelper.writeRecord("cangbai", 12, data);
    }

    public static byte[] loadHeroLevels() {
        if (!RecordStoreHelper.recordStoreExists("cangbai")) {
            initRecordStore();
        }

        return RecordStoreHelper.readRecord("cangbai", 4);
    }

    public static void saveHeroLevels(byte[] data) {
        if (!RecordStoreHelper.recordStoreExists("cangbai")) {
            initRecordStore();
        }

        RecordStoreHelper.writeRecord("cangbai", 4, data);
    }

    public static int getGold() {
        if (!RecordStoreHelper.recordStoreExists("cangbai")) {
            initRecordStore();
        }

        return RecordStoreHelper.readIntRecord("cangbai", 3);
    }

    /**
     * Reads five ints from records 5 to 9, in index order. saveHeroExp writes entry i back to
     * record i + 5 in the same layout.
     */
    public static int[] loadHeroExp() {
        if (!RecordStoreHelper.recordStoreExists("cangbai")) {
            initRecordStore();
        }

        int[] levels = new int[5];

        for (int i = 0; i < levels.length; ++i) {
            levels[i] = RecordStoreHelper.readIntRecord("cangbai", i + 5);
        }

        return levels;
    }

    public static void setGold(int gold) {
        if (!RecordStoreHelper.recordStoreExists("cangbai")) {
            initRecordStore();
        }

        RecordStoreHelper.writeIntRecord("cangbai", 3, gold);
    }

    public static void saveHeroExp(int[] levels) {
        if (!RecordStoreHelper.recordStoreExists("cangbai")) {
            initRecordStore();
        }

        for (int i = 0; i < levels.length; ++i) {
            RecordStoreHelper.writeIntRecord("cangbai", i + 5, levels[i]);
        }

    }

    public static byte[] loadUnlockedHeroes() {
        if (!RecordStoreHelper.recordStoreExists("cangbai")) {
            initRecordStore();
        }

        return RecordStoreHelper.readRecord("cangbai", 13);
    }

    public static void saveUnlockedHeroes(byte[] data) {
        if (!RecordStoreHelper.recordStoreExists("cangbai")) {
            initRecordStore();
        }

        RecordStoreHelper.writeRecord("cangbai", 13, data);
    }

    public static int getBestKills() {
        if (!RecordStoreHelper.recordStoreExists("cangbai")) {
            initRecordStore();
        }

        return RecordStoreHelper.readIntRecord("cangbai", 14);
    }

    public static void setBestKills(int kills) {
        if (!RecordStoreHelper.recordStoreExists("cangbai")) {
            initRecordStore();
        }

        RecordStoreHelper.writeIntRecord("cangbai", 14, kills);
    }

    /**
     * Rebuilds the store from empty, adding one record per call. The accessors depend on this
     * order, because ids start at 1 on a fresh store: stage 1, the 11-byte tower list 2, gold 3,
     * the 5-byte hero levels 4, six int records 5 to 10, the 12-byte best scores 11, the 30-byte
     * star table 12, the 6-byte hero list 13 and best kills 14. Adding or moving a record shifts
     * every later id.
     */
    public static void initRecordStore() {
        RecordStoreHelper.clearRecordStore("cangbai");
        String name = "cangbai";

        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = new byte[1];
            data[0] = 0;
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Also sets the cached stage to 0 and overwrites the placeholder byte just added as record
        // 1.
        saveStage(0);
        // Starting contents of the tower list, read back by loadUnlockedTowers.
        RecordStoreHelper.appendRecord("cangbai", new byte[] {0, 1, 2, 3, 4, 7, 0, 0, 0, 0, 6});
        RecordStoreHelper.initIntRecord("cangbai", 0);
        RecordStoreHelper.appendRecord("cangbai", new byte[5]);
        RecordStoreHelper.initIntRecord("cangbai", 0);
        RecordStoreHelper.initIntRecord("cangbai", 0);
        RecordStoreHelper.initIntRecord("cangbai", 0);
        RecordStoreHelper.initIntRecord("cangbai", 0);
        RecordStoreHelper.initIntRecord("cangbai", 0);
        RecordStoreHelper.initIntRecord("cangbai", 0);
        RecordStoreHelper.appendRecord("cangbai", new byte[12]);
        RecordStoreHelper.appendRecord("cangbai", new byte[30]);
        // Starting contents of the hero list, read back by loadUnlockedHeroes.
        RecordStoreHelper.appendRecord("cangbai", new byte[] {0, 0, 0, 0, 0, 1});
        RecordStoreHelper.initIntRecord("cangbai", 0);
    }

}

/*
 * Runs the enemy side of a stage on its own thread in ticks of about 70 ms. Each tick purges
 * removed enemies, frees cached animations of soldier kinds no longer present, spawns soldiers
 * from the stage's wave table, moves and poisons living soldiers, and checks for game over. Wave
 * rows come from "/<stage>.stage", and soldier kind data comes from "/0.soldier" into the static
 * Soldier.frameTable. It shares the enemy list, map, random source, screens and tutorial through
 * GameContext.instance. Ticks are skipped while this spawner, the App or the map scroll is paused.
 * Stage 8 loops its waves with stronger soldiers, while every other stage completes once the waves
 * run out and the list is empty.
 */
package unnamed;

public final class WaveSpawner implements Runnable {

    public int waveIndex; // 当前波次的索引
    /**
     * groupIndex counts the soldiers already spawned in the current wave, elapsedTicks counts
     * unpaused ticks, and nextSpawnTick is the earliest tick for the next spawn.
     */
    private int groupIndex, elapsedTicks, nextSpawnTick;
    private boolean started;
    /**
     * Both flags are volatile because other threads set them, and clearing running ends the loop
     * after the current sleep.
     */
    public volatile boolean paused, running = true;
    /**
     * Only read here, to pick the stage 8 prompt points, and bossSpawned turns those prompts off.
     */
    public int killCount;
    public boolean bossSpawned;
    /**
     * Number of times stage 8 has wrapped back to its first wave.
     */
    private int cycleCount;
    /**
     * Columns read from each row are 0 start second, 1 soldier kind, 2 soldiers in the wave, 3 hp,
     * 4 move interval, 5 speed and 6 reward.
     */
    public static int[][] waveTable;

    /**
     * 1000 / 70 = 14 ticks are counted as one second of wave time, which is 980 ms of sleep plus
     * the work done in each tick.
     */
    private static int tickMillis = 70;

    public WaveSpawner(int stage) {
        // Both tables are static, so building a new spawner replaces them for everyone.
        waveTable = GraphicsUtil.loadTable(this, "/" + stage + ".stage", 4);
        Soldier.frameTable = GraphicsUtil.loadTable(this, "/0.soldier", 4);
    }

    public final void start() {
        // The guard keeps a second start call from launching another thread.
        if (!started) {
            started = true;
            new Thread(this).start();
        }
    }

    public final void run() {
        try {
            while (running) {
                Thread.sleep(tickMillis);

                // Skipped ticks do not advance elapsedTicks, so wave timing freezes while paused
                // or scrolling.
                if (paused || App.instance.paused || GameMap.scrolling) {
                    continue;
                }

                EntityList enemies = GameContext.instance.enemies;
                // Removed soldiers are dropped first, so the kind scan and the movement loop below
                // only see live or dying ones.
                for (int i = 0; i < enemies.count; i++) {
                    Actor e = enemies.get(i);
                    if (e.removed) {
                        enemies.remove(e);
                        i--;
                    }
                }

                // animCache is indexed by soldier kind. When no enemy of a cached kind remains,
                // its entry is cleared and a collection is requested to free its memory. Every
                // enemy is cast to Soldier here.
                for (int i = 0; Soldier.animCache != null && i < Soldier.animCache.length; i++) {
                    boolean emptyType = true;
                    if (Soldier.animCache[i] != null) {
                        for (int j = 0; j < enemies.count; j++) {
                            Soldier e = (Soldier) enemies.get(j);
                            if (e.kind == i) {
                                emptyType = false;
                                break;
                            }
                        }
                        if (emptyType) {
                            Soldier.animCache[i] = null;
                            System.gc();
                        }
                    }
                }

                spawn: {
                    // When the waves are used up, stage 8 wraps to wave 0 and counts a cycle.
                    // Other stages call completeStage on each tick the list is empty, and
                    // otherwise just wait without spawning.
                    if (waveIndex >= waveTable.length) {
                        // 关卡8的波次无限循环
                        if (GameContext.getStage() == 8) {
                            waveIndex = 0;
                            cycleCount++;
                        } else {
                            if (enemies.count == 0) {
                                GameContext.instance.completeStage();
                            }
                            break spawn;
                        }
                    }

                    // A wave opens once the whole second strictly exceeds its start value. For
                    // example, start 3 opens at second 4, which is tick 56.
                    int second = elapsedTicks / (1000 / tickMillis);
                    if (waveTable[waveIndex][0] < second) {
                        if (elapsedTicks >= nextSpawnTick) {
                            int[][] entrances = GameContext.instance.map.getEntrancePixels();
                            // The modulo result can be negative because nextInt can be, so abs
                            // keeps the index in range of the entrances.
                            int entrance = Math.abs(GameContext.instance.random.nextInt() % GameContext.instance.map.entranceCount);
                            // 关卡1中类型2的敌人只从前两个入口进入
                            if (GameContext.getStage() == 1 && entrance >= 2 && waveTable[waveIndex][1] == 2) {
                                entrance -= 2;
                            }
                            TilePoint pixels = new TilePoint(entrances[entrance][0], entrances[entrance][1]);

                            Soldier soldier = new Soldier(pixels, waveTable[waveIndex][1]);

                            soldier.waveIndex = waveIndex;
                            soldier.groupIndex = groupIndex;
                            soldier.speed = waveTable[waveIndex][5];
                            soldier.moveInterval = waveTable[waveIndex][4];
                            // A soldier starts at full health, with hp and maxHp set from column
                            // 3.
                            soldier.hp = soldier.maxHp = waveTable[waveIndex][3];
                            soldier.reward = waveTable[waveIndex][6];
                            // 敌人属性随轮数加强
                            if (GameContext.getStage() == 8) {
                                // Each completed cycle doubles hp and adds 10 reward. For example,
                                // after 2 cycles, row hp 100 becomes 400 and the reward rises by
                                // 20.
                                for (int ci = 0; ci < cycleCount; ci++) {
                                    // 加强
                                    soldier.maxHp = soldier.hp <<= 1;
                                    // 加强
                                    soldier.reward += 10;
                                }
                            }
                            // State 2 makes the soldier follow advance and chooseDirection, and
                            // any other value uses the fixed diagonal steps below.
                            soldier.state = lookupValue(soldier.kind);
                            soldier.cloaked = Soldier.frameTable[soldier.kind][2] == 1;
                            // Spawning must happen before the group counter increases, since
                            // soldier.groupIndex records the group position.
                            nextSpawnTick = elapsedTicks + (((soldier.position.width / soldier.speed) * soldier.moveInterval));
                            // The spawn delay set just above lets a soldier cover its own width
                            // before the next appears. For example, width 24, speed 3 and interval
                            // 2 give 8 moves of 2 ticks, or 16 ticks.
                            enemies.add(soldier);
                            // 特定波次触发提示状态
                            if (GameContext.getStage() == 0) {
                                // 第4波出现时同时定位光标
                                if (waveIndex == 4 && groupIndex == 0) {
                                    // pendingTarget is set before the change to state 10, so it is
                                    // already in place when that state begins.
                                    GameContext.instance.screens.pendingTarget = GameContext.instance.map.getCursorPosition();
                                    GameContext.instance.screens.setState(10);
                                } else if ((waveIndex == 5 && groupIndex == 0) || waveIndex == waveTable.length - 1) {
                                    // The last wave has no group check, so every soldier of the
                                    // final stage 0 wave raises state 10.
                                    GameContext.instance.screens.setState(10);
                                }
                            } else if (GameContext.getStage() == 1) {
                                if ((waveIndex == 3 && groupIndex == 0)) {
                                    GameContext.instance.screens.pendingTarget = GameContext.instance.map.getCursorPosition();
                                    GameContext.instance.screens.setState(10);
                                }
                            } else if (GameContext.getStage() == 2) {
                                if ((waveIndex == 3 && groupIndex == 0)) {
                                    GameContext.instance.screens.pendingTarget = GameContext.instance.map.getCursorPosition();
                                    GameContext.instance.screens.setState(10);
                                }
                            } else if (GameContext.getStage() == 3) {
                                if ((waveIndex == 5 && groupIndex == 0)) {
                                    GameContext.instance.screens.setState(10);
                                }
                            } else if (GameContext.getStage() == 4) {
                                if ((waveIndex == 5 && groupIndex == 0)) {
                                    GameContext.instance.screens.pendingTarget = GameContext.instance.map.getCursorPosition();
                                    GameContext.instance.screens.setState(10);
                                }
                            } else if (GameContext.getStage() == 6) {
                                if ((waveIndex == 5 && groupIndex == 0) || (waveIndex == 7 && groupIndex == 0)) {
                                    GameContext.instance.screens.setState(10);
                                }
                            } else if (GameContext.getStage() == 7) {
                                if ((waveIndex == 3 && groupIndex == 0)) {
                                    GameContext.instance.screens.pendingTarget = GameContext.instance.map.getCursorPosition();
                                    GameContext.instance.screens.setState(10);
                                }
                            } else if (GameContext.getStage() == 8 && !bossSpawned) {
                                // Kill counts are only compared when a soldier spawns, so a
                                // threshold passed and left between two spawns raises no prompt.
                                if (killCount == 15 || killCount == 35 || killCount == 57 || killCount == 75 || killCount == 100 || killCount == 130
                                        || killCount == 171 || killCount == 210 || killCount == 228 || killCount == GameContext.getBestKills()) {
                                    GameContext.instance.screens.setState(10);
                                }
                            }
                            // groupIndex advances only when a soldier actually appears.
                            groupIndex++;
                        }
                        // Checked on every tick once the wave has opened, and the next wave begins
                        // when the row's soldier count has been reached.
                        if (groupIndex >= waveTable[waveIndex][2]) {
                            waveIndex++;
                            groupIndex = 0;
                        }
                    }
                }

                // 移动每个敌人并处理毒性
                for (int i = 0; i < enemies.count; i++) {
                    Soldier e = (Soldier) enemies.get(i);
                    // moveCounter drives the per-soldier timing below: poison and death animation
                    // act on every second tick, and movement on every moveInterval ticks.
                    e.moveCounter++;

                    // 恢复被控制的怪物
                    if ((e.hitType == 0 || e.hitType == 1)
                            && (System.currentTimeMillis() - e.hitTime) / 1000 >= e.hitDuration) {
                        e.hitValues[e.hitType] = 0;
                        e.hitType = -1;
                    }

                    // Soldiers with hit type 1 are skipped entirely, so they neither move nor take
                    // poison damage until the effect wears off.
                    if (e.sprite == null || e.removed || e.invincible || e.hitType == 1) {
                        continue;
                    }

                    // Every second tick deals 20% of poisonTotal. For example, a total of 50 deals
                    // 10 per hit and stops after 5 hits, or sooner if the soldier dies.
                    if (e.poisoned && e.moveCounter % 2 == 0) {
                        int d = e.poisonTotal * 20 / 100;
                        e.takeDamage(d);
                        e.poisonDealt += d;
                        if (e.poisonDealt >= e.poisonTotal || e.dead) {
                            e.poisoned = false;
                        }
                    }

                    // A dead soldier plays its death animation on every second tick. When it
                    // stops, the soldier is marked removed and purged on the next tick. In the
                    // tutorial, the first kill of wave 0 and the third of wave 1 move the screens
                    // to state 13 and the tutorial to stages 10 and 14.
                    if (e.dead) {
                        if (e.moveCounter % 2 == 0) {
                            e.deadSprite.update();
                        }
                        PopupPanel ds = e.deadSprite;
                        if (!ds.playing) {
                            if (!e.removed) {
                                e.removed = true;
                                if (GameContext.instance.tutorial != null) {
                                    if (e.waveIndex == 0 && e.groupIndex == 0) {
                                        GameContext.instance.screens.setState(13);
                                        GameContext.instance.tutorial.setStage(10);
                                    }
                                    if (e.waveIndex == 1 && e.groupIndex == 2) {
                                        GameContext.instance.screens.setState(13);
                                        GameContext.instance.tutorial.setStage(14);
                                    }
                                }
                            }
                        }
                    } else {
                        if (e.moveCounter % e.moveInterval == 0) {
                            e.sprite.update();

                            // hitValues[0] slows the soldier by that percentage with integer
                            // rounding. For example, speed 3 slowed by 80% gives 3 - 2 = 1, and
                            // speed 1 slowed by 100% becomes 0 and is raised to 1.
                            int speed = e.speed - (e.speed * e.hitValues[0]) / 100;
                            if (speed == 0 && e.hitType != 1) {
                                speed = 1;
                            }
                            if (e.state == 2) {
                                e.advance(speed);
                                e.chooseDirection();
                            } else {
                                // 按方向做斜向移动，x方向步长为y方向的两倍
                                switch (e.facing) {
                                    case 0: {
                                        e.setX(e.position.x + (speed << 1));
                                        e.setY(e.position.y - speed);
                                        break;
                                    }
                                    case 1: {
                                        e.setX(e.position.x + (speed << 1));
                                        e.setY(e.position.y + speed);
                                        break;
                                    }
                                    case 2: {
                                        e.setX(e.position.x - (speed << 1));
                                        e.setY(e.position.y + speed);
                                        break;
                                    }
                                    case 3: {
                                        e.setX(e.position.x - (speed << 1));
                                        e.setY(e.position.y - speed);
                                        break;
                                    }
                                }
                                e.updateMovement();
                            }
                        }
                    }
                }

                // The soldier that leaks the last life does not check it itself, so every tick checks.
                GameContext.instance.checkGameOver();
                // 移动计时器
                elapsedTicks++;
            }
        } catch (Exception e) {
            // Any exception ends the loop and with it this thread, and is only printed.
            e.printStackTrace();
        }
    }

    /**
     * Searches frameTable rows for the first whose column 0 equals the type and returns its column
     * 1. It returns 0 when none matches.
     */
    public static int lookupValue(int soldierType) {
        int value = 0;
        for (int i = 0; i < Soldier.frameTable.length; i++) {
            if (Soldier.frameTable[i][0] == soldierType) {
                value = Soldier.frameTable[i][1];
                break;
            }
        }
        return value;
    }

}

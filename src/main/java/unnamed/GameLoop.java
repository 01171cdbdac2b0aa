/*
 * Runs the game simulation on its own thread, one tick every 100 ms. Each tick is skipped while
 * the loop is suspended, the app is paused, the map is scrolling or no game context exists.
 * Otherwise every tower picks a target by its mode and runs, and every bullet runs. Removed
 * bullets then go back to the pool and leave the list, and removed towers leave theirs. The
 * constructor starts the thread at once, clearing running ends it after the current sleep, and an
 * exception in one tick is printed without stopping the loop.
 */
package unnamed;

public final class GameLoop implements Runnable {
    private int tickCount;

    private static int interval = 100;
    public volatile boolean running = true;
    public volatile boolean suspended;

    public GameLoop() {
        // The thread starts inside the constructor, so ticking can begin before the caller has
        // used the new object.
        Thread thread;
        (thread = new Thread(this)).start();
    }

    public final void run() {
        while (this.running) {
            try {
                Thread.sleep(interval);
                // A skipped tick also skips the tickCount increment, so tickCount counts only the
                // ticks that actually ran.
                if (this.suspended || App.instance.paused
                        || GameMap.scrolling || GameContext.instance == null) continue;
                int i;
                EntityList towers = GameContext.instance.towers;
                for (i = 0; i < towers.count; i++) {
                    Tower tower;
                    // targetMode picks the targeting rule: 0 nearest, 1 strongest, 2 weakest.
                    // Any other value leaves the current target unchanged.
                    if ((tower = (Tower) towers.get(i)).targetMode == 0) {
                        tower.acquireNearest();
                    } else if (tower.targetMode == 1) {
                        tower.acquireStrongest();
                    } else if (tower.targetMode == 2) {
                        tower.acquireWeakest();
                    }
                    tower.run();
                }
                EntityList bullets = GameContext.instance.bullets;
                for (i = 0; i < bullets.count; i++) {
                    ((Bullet) bullets.get(i)).run();
                }
                // Cleanup is a separate pass after every bullet has run, so removals never shift
                // the list while bullets are still being updated.
                bullets = GameContext.instance.bullets;
                for (i = 0; i < bullets.count; i++) {
                    Actor bullet;
                    if ((bullet = bullets.get(i)).removed) {
                        Bullet removedBullet = (Bullet) bullet;
                        // Return the bullet to the pool by swapping it past the active range
                        for (int j = 0; j < ObjectPool.poolIndex; j++) {
                            if (removedBullet == ObjectPool.pool[j]) {
                                Bullet b = ObjectPool.pool[j];
                                // Swapping the bullet into the last active slot and then shrinking
                                // poolIndex keeps the pool entries below poolIndex as the ones in
                                // use.
                                ObjectPool.pool[j] = ObjectPool.pool[ObjectPool.poolIndex - 1];
                                ObjectPool.pool[ObjectPool.poolIndex - 1] = b;
                                ObjectPool.poolIndex--;
                                // Clearing the references keeps a pooled bullet from holding onto
                                // its old target and tower.
                                b.target = null;
                                b.tower = null;
                                break;
                            }
                        }
                        bullets.remove(bullet);
                        // Stepping i back makes the loop check index i again after the removal.
                        i--;
                    }
                }
                towers = GameContext.instance.towers;
                for (i = 0; i < towers.count; i++) {
                    Actor tower;
                    if ((tower = towers.get(i)).removed) {
                        towers.remove(tower);
                        // Same re-check as for bullets, so two removed towers next to each other
                        // are both handled.
                        i--;
                    }
                }
                this.tickCount++;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}

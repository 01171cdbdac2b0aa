/*
 * Tests towers in a stage-5 battle. open() starts the battle, talks through it and raises lives to
 * 99, so passing waves cannot end it. press() sends a key straight to App and waits until
 * pendingKey is cleared, so each key is handled before the next. tapCell waits for the camera to
 * stand still and taps a cell's pixel minus the camera offset. commit() and standing() skip the
 * menus: they place a built tower and a motionless soldier straight into the game, so targeting
 * and damage can be measured. The tests cover the build carousel and its refusals, placement
 * rules, the upgrade and sell sheets and their money, and how each tower type picks and hurts
 * targets.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.InEmulator;

/** Building, upgrading, retargeting and selling towers, and towers firing, in stage 5. */
@RunWith(InEmulator.class)
public class TowerTest {
    /** A fresh save at stage 5, its battle opened and played into; stage 5 has no scripted events. */
    private static BattleScreen open() throws Exception {
        BattleScreen battle = Emulator.battle(5);
        Emulator.talkTo(battle, 1);
        // the first waves walk through while a test works; they must not end the battle
        GameContext.instance.lives = 99;
        return battle;
    }

    /** Presses a key and waits until the game has taken it, and a frame more. */
    private static void press(int key) throws Exception {
        // The key stays down until the game clears pendingKey, or for up to 2 s. After the
        // release, 100 ms leaves time for a frame to act on it.
        App.instance.keyPressed(key);
        long end = System.currentTimeMillis() + 2000;
        while (App.instance.pendingKey != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        App.instance.keyReleased(key);
        Thread.sleep(100);
    }

    /** Builds the carousel's first tower on the cell left of the cursor and returns it. */
    private static Tower buildFirstTower(GameContext game) throws Exception {
        // The right soft key opens the carousel on the cursor cell and Fire picks its first tower.
        // Left moves the placing cursor one cell, off the start cell, which is no building ground,
        // and Fire commits there. The tower returned is the first in the list, so this assumes
        // none was built before.
        press(-7);
        press(-5);
        press(-3);
        press(-5);
        return (Tower) game.towers.get(0);
    }

    /** The text of the popup the owner shows now, or null. */
    private static String message(Object owner) throws Exception {
        // Each owner keeps its popup in a different field: dialog on BattleScreen, alert on
        // TowerBuildScreen, popup otherwise, as on the upgrade panel.
        String name = owner instanceof BattleScreen ? "dialog" : owner instanceof TowerBuildScreen ? "alert" : "popup";
        Object popup = Emulator.field(owner, name);
        return popup == null ? null : (String) Emulator.field(popup, "message");
    }

    /** Turns the carousel with one key and waits for its slide to end. */
    private static void turn(TowerBuildScreen build, int key) throws Exception {
        int from = build.selectedIndex;
        press(key);
        long end = System.currentTimeMillis() + 3000;
        // The slide has ended once selectedIndex changes. It is polled for up to 3 s.
        while (build.selectedIndex == from && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    /** Taps a map cell where it is on screen, once the camera stands still. */
    private static void tapCell(int row, int col) throws Exception {
        int x;
        int y;
        // The camera is sampled every 200 ms until two samples match, so the tap is not aimed at a
        // moving view.
        do {
            x = GameMap.cameraX;
            y = GameMap.cameraY;
            Thread.sleep(200);
        } while (x != GameMap.cameraX || y != GameMap.cameraY);
        // tileToPixel gives the cell's map pixel. Subtracting the camera gives the screen point to
        // tap.
        int[] p = GameContext.instance.map.tileToPixel(row, col);
        Emulator.tap(p[0] - x, p[1] - y);
    }

    private static void waitFor(String what, Object owner, String field, Object value) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        // equals compares boxed values, so Integer and Boolean fields match by value. After 8 s
        // the test fails with the given text.
        while (!value.equals(Emulator.field(owner, field))) {
            if (System.currentTimeMillis() > end) {
                fail(what);
            }
            Thread.sleep(50);
        }
    }

    /** A tower committed as BattleScreen commits a placed one (it starts the sequence it showed). */
    private static Tower commit(int type, int row, int col) {
        Tower tower = new Tower(new TilePoint(0, 0), type);
        // The tower is built at (0,0) and moved with placeAt, then build() runs as for a tower
        // placed through the menus.
        tower.sprite.setSequence(tower.sprite.sequence);
        tower.placeAt(row, col);
        tower.build();
        return tower;
    }

    /**
     * A foot soldier of the first wave standing at a point: off the road it first turns to a cell
     * centre, then its move interval never comes round.
     */
    private static Soldier standing(int x, int y, int hp) {
        Soldier soldier = new Soldier(new TilePoint(x, y), 0);
        // The position is set both in the TilePoint and through setX and setY. hp and maxHp are
        // equal, so a full bar means unhurt.
        soldier.setX(x);
        soldier.setY(y);
        soldier.hp = soldier.maxHp = hp;
        soldier.speed = WaveSpawner.waveTable[0][5];
        // A move interval of 1000000 keeps the soldier in place for the whole test.
        soldier.moveInterval = 1000000;
        GameContext.instance.enemies.add(soldier);
        return soldier;
    }

    @Test
    public void buildTurnsTheCarouselRefusesLockedAndUnaffordableThenPlacesOnALegalCell() throws Exception {
        BattleScreen battle = open();
        GameContext game = GameContext.instance;
        // The start cell is empty, so the right soft key opens the carousel (state 2) at index 0.
        press(-7);
        assertEquals("the empty start cell opens the carousel", 2, battle.state);
        TowerBuildScreen build = game.buildScreen;
        assertEquals(0, build.selectedIndex);
        // Left from index 0 wraps to the last entry, 9. Fire there only shows the not-activated
        // notice, which Fire closes.
        turn(build, -3);
        assertEquals("it wraps to the thunder-fire cannon", 9, build.selectedIndex);
        press(-5);
        assertEquals("\u8be5\u5efa\u7b51\u5c1a\u672a\u6fc0\u6d3b\u3002", message(build));
        press(-5);
        assertNull(message(build));
        turn(build, -4);
        assertEquals("back to the arrow tower", 0, build.selectedIndex);
        // unlockThreshold is the money here. One below the arrow tower's cost is refused with a
        // message naming both numbers. Exactly the cost is accepted and starts placing (state 3).
        int cost = Tower.stats[0][Tower.COST_INDEX];
        game.unlockThreshold = cost - 1;
        press(-5);
        assertEquals("\u91d1\u94b1\u4e0d\u8db3\uff1a\u9700\u8981" + cost + "\uff0c\u60a8\u62e5\u6709" + (cost - 1), message(build));
        press(-5);
        game.unlockThreshold = cost;
        press(-5);
        assertEquals("placing", 3, battle.state);
        // Fire on the start cell is refused as an illegal plot. The state stays 3 until Left moves
        // to a buildable cell.
        press(-5);
        assertEquals("the start cell is no building ground", "\u8be5\u5730\u5757\u4e0d\u5408\u6cd5", message(battle));
        press(-5);
        assertEquals(3, battle.state);
        press(-3);
        int[] cell = game.map.getCursorPosition();
        press(-5);
        assertEquals(1, battle.state);
        assertEquals(1, game.towers.count);
        Tower tower = (Tower) game.towers.get(0);
        assertEquals(0, tower.level);
        // The tower takes the cursor cell as its first grid cell. The full cost leaves exactly 0
        // money.
        assertEquals(cell[0], tower.gridX[0]);
        assertEquals(cell[1], tower.gridY[0]);
        assertEquals("the cost is taken", 0, game.unlockThreshold);
    }

    @Test
    public void upgradeOverTimeChooseTheStrongestThenSellForHalfTheLevelCost() throws Exception {
        BattleScreen battle = open();
        GameContext game = GameContext.instance;
        Tower tower = buildFirstTower(game);
        // The money after building is kept, so the upgrade's price can be checked against it.
        int money = game.unlockThreshold;
        // Fire on the tower opens the ring (state 9). Fire opens the upgrade sheet (menuState 1),
        // and Fire again buys level 1 for its listed cost.
        press(-5);
        assertEquals("the ring opens on the tower", 9, battle.state);
        press(-5);
        assertEquals("the upgrade sheet", 1, game.upgradePanel.menuState);
        press(-5);
        assertEquals(1, battle.state);
        assertEquals("the next level's cost is taken", money - Tower.stats[0][Tower.COST_INDEX + 1], game.unlockThreshold);
        // The upgrade is not instant: the tower stays building (state 2) until level becomes 1,
        // then returns to 0.
        assertEquals("building", 2, tower.state);
        waitFor("the next level is built", tower, "level", new Integer(1));
        assertEquals(0, tower.state);

        // Fire opens the ring, Right moves to the strategy entry, and Fire opens its sheet
        // (menuState 2). Down and Fire pick mode 1, strongest first.
        press(-5);
        press(-4);
        press(-5);
        assertEquals("the strategy sheet", 2, game.upgradePanel.menuState);
        press(-2);
        press(-5);
        assertEquals(1, battle.state);
        assertEquals("strongest first", 1, tower.targetMode);

        money = game.unlockThreshold;
        // The refund is half the cost of the tower's current level 1. For example, a level cost of
        // 90 gives 45.
        int refund = Tower.stats[0][Tower.COST_INDEX + 1] / 2;
        // Fire opens the ring, Left moves to selling and Fire asks. Left then moves to the
        // confirming button before Fire.
        press(-5);
        press(-3);
        press(-5);
        assertEquals("\u60a8\u5c06\u83b7\u5f97" + refund + "\u4e2a\u91d1\u5e01\uff0c\u662f\u5426\u62c6\u9664\uff1f", message(game.upgradePanel));
        press(-3);
        press(-5);
        assertEquals(1, battle.state);
        assertEquals(0, game.towers.count);
        assertNull(GameMap.findEntityAtCursor());
        assertEquals(money + refund, game.unlockThreshold);
    }

    @Test
    public void aTowerShootsASoldierInRangeAndTheKillPaysItsReward() throws Exception {
        open();
        GameContext game = GameContext.instance;
        Tower tower = buildFirstTower(game);
        // One 20 s deadline covers every wait in this test. The first wait ends when the tower has
        // a target and a bullet is in flight.
        long end = System.currentTimeMillis() + 20000;
        while ((tower.target == null || game.bullets.count == 0) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Soldier target = tower.target;
        assertNotNull("a soldier came into range and was shot at", target);
        while (target.hp == target.maxHp && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // One arrow takes exactly the tower's damage from a full bar.
        assertEquals("the arrow hit for the tower's damage", target.maxHp - Tower.stats[0][Tower.DAMAGE_INDEX], target.hp);
        // the next arrow kills whoever it hits
        for (int i = 0; i < game.enemies.count; i++) {
            ((Soldier) game.enemies.get(i)).hp = 1;
        }
        // The kill is seen when the money changes, since a killed soldier's reward is added to it.
        int money = game.unlockThreshold;
        while (game.unlockThreshold == money && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Soldier dead = null;
        // The dead soldier is found by its dead flag and must account for the whole change in
        // money.
        for (int i = 0; i < game.enemies.count; i++) {
            if (((Soldier) game.enemies.get(i)).dead) {
                dead = (Soldier) game.enemies.get(i);
            }
        }
        assertNotNull("a soldier was killed", dead);
        assertEquals("its reward is paid", money + dead.reward, game.unlockThreshold);
    }

    @Test
    public void placementNeedsAFreeBuildableCellOnOneLayerAndKeepsTheHeightBonus() throws Exception {
        BattleScreen battle = open();
        GameContext game = GameContext.instance;
        press(-7);
        // Right turns the carousel to the four-cell dragon totem, and Fire starts placing it.
        turn(game.buildScreen, -4);
        press(-5);
        assertEquals("a dragon totem (four cells) to place", 3, battle.state);
        int[][] illegal = {{24, 4}, {29, 7}};    // the road; three cells on the plateau, one below it
        for (int i = 0; i < illegal.length; i++) {
            // The cursor column is checked after each tap, so the refusal is known to come from
            // the intended cell.
            tapCell(illegal[i][0], illegal[i][1]);
            assertEquals(illegal[i][1], game.map.getCursorPosition()[1]);
            press(-5);
            assertEquals("\u8be5\u5730\u5757\u4e0d\u5408\u6cd5", message(battle));
            press(-5);
        }
        // The 300 ms pause lets the placement preview settle on the new cell before Fire.
        tapCell(27, 7);
        Thread.sleep(300);
        press(-5);
        assertEquals("all four cells on the plateau", 1, battle.state);
        Tower totem = (Tower) game.towers.get(0);
        // The damage and range bonuses shown while placing on the plateau are kept by the built
        // totem.
        assertEquals("the height bonus shown is kept", 6, totem.damageBonus);
        assertEquals(7, totem.rangeBonus);

        // an arrow tower: the totem's cells are taken; a cell behind an arrow tower is not
        tapCell(22, 7);
        press(-7);
        turn(game.buildScreen, -3);
        press(-5);
        int[][] taken = {{27, 7}, {26, 6}};      // the totem's anchor and its up-left cell
        for (int i = 0; i < taken.length; i++) {
            tapCell(taken[i][0], taken[i][1]);
            press(-5);
            assertEquals("\u8be5\u5730\u5757\u4e0d\u5408\u6cd5", message(battle));
            press(-5);
        }
        // 22,7 is free and buildable, so the second tower is placed.
        tapCell(22, 7);
        press(-5);
        assertEquals(2, game.towers.count);
        // From 21,7, the right soft key and Fire open the carousel on the arrow tower and take it.
        // The next Fire places it there, making three towers.
        tapCell(21, 7);
        press(-7);
        press(-5);
        press(-5);
        assertEquals("up-left of an arrow tower", 3, game.towers.count);
    }

    @Test
    public void upgradeChecksTopLevelThenMoneyThenTechAndSellingAsksFirst() throws Exception {
        BattleScreen battle = open();
        GameContext game = GameContext.instance;
        // Both towers are committed directly: a catapult (type 2) and a dragon totem (type 1).
        Tower catapult = commit(2, 22, 7);
        Tower totem = commit(1, 21, 5);
        String[] expected = {"\u8fd9\u4e2a\u5efa\u7b51\u5df2\u7ecf\u5347\u5230\u6700\u9ad8\u7ea7\u4e86",
                "\u60a8\u7684\u8d44\u91d1\u4e0d\u8db3", "\u60a8\u8fd8\u672a\u5b66\u4e60\u5f3a\u5316\u6295\u77f3\u8f66\uff0c\u4e0d\u80fd\u7ee7\u7eed\u5347\u7ea7",
                "\u60a8\u8fd8\u672a\u5b66\u4e60\u5f3a\u5316\u56fe\u817e\uff0c\u4e0d\u80fd\u7ee7\u7eed\u5347\u7ea7"};
        // The refusals are checked in this order: level 4 with money is at the top level, level 2
        // with no money lacks funds, and level 2 with money lacks the learned upgrade for each
        // tower.
        Tower[] towers = {catapult, catapult, catapult, totem};
        int[] levels = {4, 2, 2, 2};
        int[] money = {800, 0, 800, 800};
        for (int i = 0; i < expected.length; i++) {
            towers[i].level = levels[i];
            game.unlockThreshold = money[i];
            tapCell(towers[i].gridX[0], towers[i].gridY[0]);
            assertEquals(9, battle.state);
            press(-5);
            // Only the top-level case answers on the first Fire. The others need a second Fire to
            // try the upgrade, and a second right soft key to leave the sheet.
            if (i > 0) {
                press(-5);
            }
            assertEquals(expected[i], message(game.upgradePanel));
            press(-5);
            press(-7);
            if (i > 0) {
                press(-7);
            }
            assertEquals(1, battle.state);
        }
        // Setting entry 4 of the stored scores to 1 unlocks the catapult's upgrade. The same
        // level-2 catapult with 800 then starts building.
        byte[] tech = GameContext.loadBestScores();
        tech[4] = 1;
        GameContext.saveBestScores(tech);
        tapCell(22, 7);
        press(-5);
        press(-5);
        assertEquals("learned: the catapult builds its fourth level", 2, catapult.state);
        // The price taken is the catapult's fourth-level cost, at index COST_INDEX + 3.
        assertEquals(800 - Tower.stats[2][Tower.COST_INDEX + 3], game.unlockThreshold);

        tapCell(21, 5);
        // Left and Fire open the sell question. Fire on the focused button answers no, keeping
        // both towers and closing the sheet (menuState 0).
        press(-3);
        press(-5);
        press(-5);
        assertEquals("no, which has the focus, keeps the totem", 2, game.towers.count);
        assertEquals(0, game.upgradePanel.menuState);
        // This time Left moves the focus to the confirming button before the last Fire, and the
        // totem is sold.
        press(-3);
        press(-5);
        press(-3);
        press(-5);
        assertEquals(1, game.towers.count);
        // The refund is half the level-2 totem's cost at COST_INDEX + 2, added to the money left
        // after the catapult's upgrade.
        assertEquals("half of its level's cost", 800 - Tower.stats[2][Tower.COST_INDEX + 3] + Tower.stats[1][Tower.COST_INDEX + 2] / 2,
                game.unlockThreshold);
    }

    @Test
    public void towersTargetByTheirRuleAndHitAsTheirTypeSays() throws Exception {
        open();
        Tower tower = commit(0, 40, 13);
        int x = tower.position.x;
        int y = tower.position.y;
        // Four soldiers stand around the arrow tower: near at 10, strong (900 hp) at 40, weak (200
        // hp) at about 32 and one at 20.
        Soldier near = standing(x + 10, y, 500);
        Soldier strong = standing(x + 40, y, 900);
        Soldier weak = standing(x - 30, y + 10, 200);
        standing(x, y - 20, 300);
        // the titan slams the ground 36,16 to its target's side; its splash radius is 20 there
        Tower titan = commit(4, 10, 13);
        Soldier hit = standing(titan.position.x + 30, titan.position.y - 10, 500);
        Soldier splashed = standing(titan.position.x + 40, titan.position.y - 20, 500);
        Soldier spared = standing(titan.position.x + 61, titan.position.y - 16, 500);
        Tower dragon = commit(1, 20, 13);
        Soldier slowed = standing(dragon.position.x + 20, dragon.position.y, 500);
        Tower trap = commit(7, 30, 13);
        trap.level = 2;
        Soldier poisoned = standing(trap.position.x + 20, trap.position.y, 500);

        // Waits up to 8 s for the titan's first slam to change hit's hp, then 50 ms for the splash
        // to land.
        long end = System.currentTimeMillis() + 8000;
        while (hit.hp == 500 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread.sleep(50);
        // The hit soldier is moved 300 to the right so that no later slam changes the numbers
        // being checked.
        hit.setX(hit.position.x + 300);
        int slam = Tower.stats[4][Tower.DAMAGE_INDEX];
        assertEquals("the titan's slam", 500 - slam, hit.hp);
        assertEquals("splashes the one beside", 500 - slam, splashed.hp);
        assertEquals("but not the one outside its radius", 500, spared.hp);
        // The dragon totem halves the first wave's table speed, which standing() gave the soldier.
        waitFor("the dragon totem halves the speed", slowed, "speed", new Integer(WaveSpawner.waveTable[0][5] / 2));
        waitFor("the trap from level 2 poisons", poisoned, "poisoned", Boolean.TRUE);
        // The poisoned soldier is moved away so that no further trap hit adds damage while the
        // poison runs.
        poisoned.setX(poisoned.position.x + 300);
        int damage = ((Integer) Emulator.field(trap, "damage")).intValue();
        assertEquals("for half its damage", damage / 2, poisoned.poisonTotal);
        waitFor("until the poison has run", poisoned, "poisoned", Boolean.FALSE);
        // Integer halves are used, so a damage of 15 would give 7 up front and 7 as poison,
        // leaving 486.
        assertEquals("half up front, half as poison", 500 - damage / 2 * 2, poisoned.hp);

        // the arrow tower's rule: 0 nearest, 1 strongest, 2 weakest; a target is kept while in range
        assertSame("nearest first", near, tower.target);
        // Mode 1 does not replace a target that is still alive and in range. Only moving near out
        // of range lets the strongest, 900 hp, be chosen.
        tower.targetMode = 1;
        Thread.sleep(300);
        assertSame("kept while alive and in range", near, tower.target);
        near.setX(x + 300);
        waitFor("then the strongest in range", tower, "target", strong);
        // Mode 2 with strong moved away picks the weakest left in range, the 200 hp soldier.
        tower.targetMode = 2;
        strong.setX(x + 300);
        waitFor("then the weakest in range", tower, "target", weak);

        // the wolf pavilion's bullet stays on its target and hits it once per hit animation
        Tower pavilion = commit(5, 20, 2);
        // The soldier's hp is so large that 20 hits never kill it.
        Soldier bitten = standing(pavilion.position.x + 20, pavilion.position.y, 1000000);
        int hp = bitten.hp;
        // hitTick starts at -10, so the first hit always passes the two-tick check.
        int hitTick = -10;
        int hits = 0;
        end = System.currentTimeMillis() + 15000;
        while (hits < 20 && System.currentTimeMillis() < end) {
            // Sampling every 5 ms reads the loop's tickCount with each hp change, so hits one tick
            // apart would be caught.
            int tick = ((Integer) Emulator.field(GameContext.instance.loop, "tickCount")).intValue();
            if (bitten.hp != hp) {
                assertTrue("hit " + hits + " a tick after the last", tick - hitTick >= 2);
                hp = bitten.hp;
                hitTick = tick;
                hits++;
            }
            Thread.sleep(5);
        }
        assertEquals(20, hits);
    }
}

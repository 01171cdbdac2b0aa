package unnamed;

import java.lang.reflect.Field;

/** Reads and drives the running game from a test loaded by host.InEmulator. */
final class Emulator {
    /** The scene App shows now. */
    static Scene scene() throws Exception {
        if (App.instance == null) {
            return null;
        }
        // currentScene is private, so it is read by reflection.
        Field f = App.class.getDeclaredField("currentScene");
        f.setAccessible(true);
        return (Scene) f.get(App.instance);
    }

    /** Waits until App shows a scene of the given class and returns it. */
    static Scene waitFor(Class type, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Scene s = scene();
            if (type.isInstance(s)) {
                return s;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getName() + " shown; showing " + scene());
    }

    /** Presses a key as the host does and waits a few frames for the loop to deliver it. */
    static void key(int code) throws Exception {
        // Press and release both go in; 300 ms lets the loop deliver them before the caller checks
        // state.
        App.instance.keyPressed(code);
        App.instance.keyReleased(code);
        Thread.sleep(300);
    }

    /**
     * Shows a scene as the game does, once the game has started. A battle that could not load
     * throws from its onHide after the swap, before the new scene's onShow starts, so then it is
     * shown once more.
     */
    static void show(Scene scene) throws Exception {
        // Waits up to 20 s for any scene, i.e. for the game to have started.
        waitFor(Scene.class, 20000);
        try {
            App.instance.setScene(scene);
        } catch (NullPointerException e) {
            App.instance.setScene(scene);
        }
    }

    /** Waits until the scene's state has the value. */
    static void waitState(Scene s, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Returns at once if the state already matches; the timeout is checked only while it does
        // not.
        while (s.state != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(s + " stays in state " + s.state + ", not " + value);
            }
            Thread.sleep(50);
        }
    }

    /** A field of a game object or, given a Class, a static field; private ones too. */
    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, not inherited ones.
        Field f = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        // A static field is read with a null receiver.
        return f.get(owner instanceof Class ? null : owner);
    }

    /**
     * Writes a field by the same rules as field: exact class, static when given a Class.
     */
    static void setField(Object owner, String name, Object value) throws Exception {
        Field f = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner instanceof Class ? null : owner, value);
    }

    /**
     * Holds a key down for a while, as a player does, then releases it. While a scene has set
     * App.keyRepeat, a release clears a key the loop has not delivered yet.
     */
    static void hold(int code, long millis) throws Exception {
        App.instance.keyPressed(code);
        Thread.sleep(millis);
        App.instance.keyReleased(code);
        // Gives the loop time to deliver the release.
        Thread.sleep(150);
    }

    /**
     * Presses the pointer without releasing it, then waits 300 ms for the loop.
     */
    static void tap(int x, int y) throws Exception {
        App.instance.pointerPressed(x, y);
        Thread.sleep(300);
    }

    /** The first soldier of the battle's field, once one has come. */
    static Soldier firstSoldier(GameContext game) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (game.enemies.count == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return (Soldier) game.enemies.get(0);
    }

    /** A fresh save at the given stage, then the battle as TowerUpScreen/TrailerScreen open it. */
    static BattleScreen battle(int stage) throws Exception {
        // Deleting the record store leaves no earlier save behind.
        RecordStoreHelper.deleteRecordStore("cangbai");
        GameContext.initRecordStore();
        GameContext.saveStage(stage);
        return battle();
    }

    /** The battle of the saved stage, as TowerUpScreen/TrailerScreen open it. */
    static BattleScreen battle() throws Exception {
        // The loading screen is shared through Scene and made only once.
        if (Scene.loadingScreen == null) {
            Scene.loadingScreen = new LoadingScreen();
        }
        BattleScreen battle = new BattleScreen();
        show(battle);
        // the loading panel waits for a key once it is full
        long end = System.currentTimeMillis() + 20000;
        while (battle.state == 0 && System.currentTimeMillis() < end) {
            // Only presses, no releases, every 150 ms until loading ends or 20 s pass.
            App.instance.keyPressed(-5);
            Thread.sleep(150);
        }
        return battle;
    }

    /** Talk through, report away, banner (or tutorial): until the battle's state is the given one. */
    static void talkTo(BattleScreen battle, int state) throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (battle.state != state && System.currentTimeMillis() < end) {
            Object talk = field(battle, "dialogue");
            boolean shown = talk != null && field(talk, "lines") != null;
            // && binds before ||, so in state 12 fire is pressed whether or not a talk is shown.
            if (battle.state == 10 && shown || battle.state == 12) {
                // a talk takes keys once it is on the screen
                App.instance.keyPressed(-5);
            } else if (battle.state == 7 || battle.state == 14) {
                // once: the report restarts its slide on every press
                App.instance.keyPressed(-6);
                // Waits up to 1 s (20 × 50 ms) for the report to leave state 7 before any further
                // press.
                for (int i = 0; i < 20 && battle.state == 7; i++) {
                    Thread.sleep(50);
                }
            }
            Thread.sleep(150);
        }
        if (battle.state != state) {
            throw new AssertionError(battle + " stays in state " + battle.state + ", not " + state);
        }
    }
}

package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for game screens.
 */
public abstract class Scene {
    /**
     * A single loading screen shared by all scenes through this static field.
     */
    public static LoadingScreen loadingScreen;
    /**
     * The scene's state, which subclasses switch on; it starts at 0.
     */
    public int state = 0;

    /**
     * Frame tick left for subclasses to advance, usually from update.
     */
    protected int tick;

    /**
     * Renders the scene to the graphics context
     * @param g The graphics object to draw with
     */
    abstract void paint(Graphics g);

    /**
     * Handles key press events for this scene
     * @param key The key code pressed
     */
    abstract boolean onKeyPressed(int key);

    /**
     * Handles pointer/touch press events for this scene
     * @param x Touch X coordinate
     * @param y Touch Y coordinate
     */
    abstract boolean onPointerPressed(int x, int y);

    /**
     * Updates scene state
     */
    abstract void update();

    /**
     * Lifecycle hook called when the scene is shown
     */
    abstract void onShow();

    /**
     * Lifecycle hook called when the scene is hidden
     */
    abstract void onHide();

}

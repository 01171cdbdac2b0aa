/*
 * Plays the startup sequence as a small state machine that then hands off to the main menu. In
 * state 0 the loading screen shows while onShow loads the intro movie and moves to state 1. State
 * 1 plays the movie at half rate and then fades to white; the end of the fade calls onShow again,
 * which loads the menu animation and moves to state 2, starting the music. State 2 plays to its
 * last frame and moves to state 3, which blinks a prompt until a key or touch opens MainMenu. The
 * class also acts as the image loader for both animation files, mapping each image index to a PNG
 * path.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroScreen extends Scene implements ImageLoader {

    private PopupPanel movie;
    private int fadeAlpha;

    /**
     * Draws by state: 0 shows the shared loading screen, 1 plays the intro movie and then fades
     * to white, 2 plays the menu animation, 3 holds its last frame and waits for input.
     */
    public final void paint(Graphics g) {
        switch (this.state) {
            case 0:
                Scene.loadingScreen.paint(g);
                break;

            case 1:
                if (this.movie.frameCount - 1 <= this.movie.frame) {
                    // Overlay white with increasing opacity
                    int[] pixels = new int[240 * 320];
                    for (int i = 0; i < pixels.length; i++) {
                        pixels[i] |= 0x00FFFFFF;  // set RGB to white
                        pixels[i] |= (this.fadeAlpha << 24);  // set alpha
                    }
                    // The alpha drawn rises 0, 3, 6 … 78; after the 27th paint fadeAlpha is 81,
                    // which ends the fade at about 30% white.
                    this.fadeAlpha += 3;
                    g.drawRGB(pixels, 0, 240, 0, 0, 240, 320, true);
                    if (this.fadeAlpha >= 80) {
                        // onShow is called from inside paint here; it loads the menu animation and
                        // sets state 2, so this branch is not reached again.
                        this.onShow();
                    }
                } else {
                    this.movie.paint(g);
                }
                g.setColor(0x00FFFFFF);
                // Draws the skip label, which matches the handling of key -7 in states 1 and 2.
                App.instance.font.drawAligned(g, "跳过",
                        240, 320, 40);
                break;

            case 2:
                this.movie.paint(g);
                if (this.movie.frameCount - 1 == this.movie.frame) {
                    this.setState(3);
                }
                g.setColor(0x00FFFFFF);
                break;

            case 3:
                this.movie.paint(g);
                g.setColor(0x00FFFFFF);
                // The prompt blinks six tick values on and six off: it is shown for tick 6–11,
                // 18–23 and so on.
                if (this.tick / 6 % 2 > 0) {
                    // The anchor is HCENTER | TOP, so x 120 centres the text on the 240-pixel-wide
                    // screen.
                    g.drawString("按中键继续", 120, 280, 1 | 16);
                }
                break;
        }
    }

    final boolean onKeyPressed(int key) {
        switch (this.state) {
            case 0:
                // Any key during loading restarts the loading screen; every key is reported as
                // handled because the method always returns true.
                Scene.loadingScreen.restart();
                break;
            case 1:
            case 2:
                if (key == -7) {
                    MainMenu mainMenu = new MainMenu();
                    App.instance.setScene(mainMenu);
                }
                break;
            case 3:
                if (key == -5 || key == Canvas.KEY_NUM5) {
                    MainMenu mainMenu = new MainMenu();
                    App.instance.setScene(mainMenu);
                }
                break;
        }
        return true;
    }

    public final void update() {
        switch (this.state) {
            case 1:
                // The movie advances only on even ticks, so it plays at half the tick rate.
                if (this.tick % 2 == 0) {
                    this.movie.update();
                }
                break;
            case 2:
                if (this.tick % 2 == 0) {
                    this.movie.update();
                }
                break;
        }
    }

    public final void onShow() {
        try {
            switch (this.state) {
                case 0: {
                    Scene.loadingScreen.setTarget(0);
                    Scene.loadingScreen.loading = false;
                    // Repainting and servicing repaints before the blocking load below makes the
                    // reset loading screen visible while the file loads.
                    App.instance.repaint();
                    App.instance.serviceRepaints();
                    FrameData frameData = SpriteLoader.loadSpriteData("/movie.anu", false, this);
                    this.movie = new PopupPanel(frameData, 120, 160);
                    this.movie.setSequence(0);
                    // loopFrame is set to -1, and paint compares frame with frameCount - 1 to
                    // detect the end of the movie.
                    this.movie.loopFrame = -1;
                    Scene.loadingScreen.setTarget(50);
                    break;
                }
                case 1: {
                    Scene.loadingScreen.loading = false;
                    FrameData frameData = SpriteLoader.loadSpriteData("/menu.anu", false, this);
                    this.movie = new PopupPanel(frameData, 120, 160);
                    this.movie.setSequence(0);
                    this.movie.setFrame(0);
                    this.movie.loopFrame = -1;
                    Scene.loadingScreen.setTarget(50);
                    break;
                }
            }
            // The state only advances if loading succeeded; an exception skips this and leaves the
            // state unchanged.
            Scene.loadingScreen.setTarget(100);
            if (this.state == 0) {
                this.setState(1);
            } else if (this.state == 1) {
                this.setState(2);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void onHide() {
    }

    private void setState(int newState) {
        // Only entering state 2 has a side effect, which is starting the menu music.
        switch (newState) {
            case 2:
                SoundPlayer.getInstance().play("splash.mid");
                break;
            default:
                break;
        }
        this.state = newState;
    }

    final boolean onPointerPressed(int x, int y) {
        switch (this.state) {
            case 3:
                // A touch anywhere on the 240 × 320 screen in state 3 acts like pressing key -5.
                if (GraphicsUtil.isInRect(x, y, 0, 0, 240, 320)) {
                    this.onKeyPressed(-5);
                }
                break;
        }
        return true;
    }

    /**
     * Maps an animation file and image index to a resource path; any other file, or a menu index
     * outside 0–6, gives null.
     */
    private static String imagePath(String file, int index) {
        String path = null;
        if (file.equals("/movie.anu")) {
            path = "/movie.png";
        } else if (file.equals("/menu.anu")) {
            switch (index) {
                case 0: path = "/menu_bg.png"; break;
                case 1: path = "/menu_man.png"; break;
                case 2: path = "/menu_moon.png"; break;
                case 3: path = "/menu_title.png"; break;
                case 4: path = "/menu_woman.png"; break;
                case 5: path = "/menu_copyright.png"; break;
                case 6: path = "/menu_star.png"; break;
            }
        }
        return path;
    }

    public final Image[] loadImages(String file, int index, int count) {
        String path = imagePath(file, index);
        return SpriteLoader.loadSingle(path);
    }

    public final Image[] loadImagesGrid(String file, int index, int indexY, int cols, int rows, int imageCount, int sequenceIndex) {
        String path = imagePath(file, index);
        // The grid arguments after index are forwarded unchanged, in order, to
        // SpriteLoader.loadFrames.
        return SpriteLoader.loadFrames(path, indexY, cols, rows, imageCount);
    }
}

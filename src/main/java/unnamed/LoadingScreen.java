/*
 * Draws a 240x320 loading screen with a tips popup, a tip text, a progress bar and a percentage,
 * or only a plain text line while loading is true. Callers raise the target with setTarget, and
 * each paint moves the shown progress toward that target. Once progress reaches 100, a key or
 * touch calls restart, which resets the screen and picks the next tip. It also acts as the image
 * loader for the popup's animation file, mapping its image indexes to resource paths.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen implements ImageLoader {
    /**
     * Whether only the plain loading text is drawn instead of the progress screen.
     */
    public boolean loading;
    /**
     * Whether a repaint has been requested.
     */
    public boolean redrawPending;
    private Image loadingBarImage;
    private int loadProgress;
    private int loadTarget;
    private int frameCounter;
    private PopupPanel tipsPopup;
    private int tipIndex;
    private Random random;
    BitmapFont loadingFont;

    /**
     * If any resource fails to load, the exception is swallowed, so the bar image, popup or font
     * that was not reached stays null.
     */
    public LoadingScreen() {
        this.loading = true;
        this.loadTarget = 0;
        this.loadProgress = 0;
        this.random = new Random();
        try {
            this.loadingBarImage = GraphicsUtil.loadImage("/LoadingBar.png");
            FrameData tipsData = SpriteLoader.loadSpriteData("/PopUp_Tips.anu", true, this);
            this.tipsPopup = new PopupPanel(tipsData, 120, 106);
            this.tipsPopup.setSequence(0);
            final Sprite animatedSprite = this.tipsPopup;
            final int n = 0;
            animatedSprite.loopFrame = n;
            this.loadingFont = new BitmapFont("/Loadingfont.dat");
        }
        catch (Exception ex) {}
    }

    public final void setTarget(final int target) {
        this.loadTarget = target;
        // A repaint is requested only for targets below 90.
        if (this.loadTarget < 90) {
            this.redrawPending = true;
        }
    }

    public final void paint(final Graphics graphics) {
        if (this.loading) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(16777215);
            // Anchor 17 centres the text horizontally at its top edge.
            graphics.drawString("装载中……", 120, 160, 17);
            this.redrawPending = false;
            return;
        }
        ++this.frameCounter;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        this.tipsPopup.paint(graphics);
        this.tipsPopup.update();
        graphics.setColor(16777215);
        final String s = GameConfig.tips[this.tipIndex];
        final BitmapFont loadingFont = this.loadingFont;
        final Graphics graphics2 = graphics;
        loadingFont.drawWrappedCached(graphics2, s, 45, 95, 151, 77, true);
        // The filled bar length scales with progress; for example, 40% of a 200-pixel bar gives 40
        // * 200 / 100 = 80 pixels.
        final int width = this.loadProgress * this.loadingBarImage.getWidth() / 100;
        // Row 1 of the bar image is the empty track, and row 8 is the fill cropped to the computed
        // width.
        GraphicsUtil.drawRegion(graphics, 0, 255, this.loadingBarImage, 0, 1, this.loadingBarImage.getWidth(), 6, 20);
        GraphicsUtil.drawRegion(graphics, 0, 256, this.loadingBarImage, 0, 8, width, 4, 20);
        String s2 = null;
        if (this.loadProgress == 100) {
            s2 = "按任意键继续";
        }
        else {
            s2 = "读取中……";
        }
        // The status text blinks, shown for three frames and hidden for the next three.
        if (this.frameCounter / 3 % 2 == 0) {
            GraphicsUtil.drawColoredText(graphics, s2, 120, 270, 17, 16777215, 7093304);
        }
        GraphicsUtil.drawColoredText(graphics, new StringBuffer().append(this.loadProgress).append("%").toString(), 120, 235, 17, 16777215, 7093304);
        // Progress advances 5 points per painted frame until it meets or passes the target.
        if (this.loadProgress < this.loadTarget) {
            this.loadProgress += 5;
        }
    }

    public final void restart() {
        // Restarting is ignored until the bar has reached exactly 100.
        if (this.loadProgress == 100) {
            this.redrawPending = false;
            this.loading = true;
            this.loadTarget = 0;
            this.loadProgress = 0;
            this.tipIndex = Math.abs(this.random.nextInt()) % GameConfig.tips.length;
            final BitmapFont loadingFont = this.loadingFont;
            // Empties the font's image cache before the newly chosen tip is drawn.
            loadingFont.imageCache.clear();
        }
    }

    public final boolean onPointerPressed(final int n, final int n2) {
        // The rectangle covers the whole screen, so any touch attempts a restart; the event is
        // always reported as handled.
        if (GraphicsUtil.isInRect(n, n2, 0, 0, 240, 320)) {
            this.restart();
        }
        return true;
    }

    // Maps an animation file and image index to the image resource it uses; null when unknown.
    private static String getImagePath(String s, final int n) {
        String s2 = null;
        if (s.equals("/PopUp_Tips.anu")) {
            switch (n) {
                case 0:
                    s2 = "/UI_Mission.png";
                    break;
                case 1:
                    s2 = "/Colorful_Icon.png";
                    break;
            }
        }
        return s2;
    }

    @Override
    public final Image[] loadImages(final String s, final int n, final int n2) {
        // Only the file name and first index choose the image, and the third argument is unused.
        return SpriteLoader.loadSingle(getImagePath(s, n));
    }

    @Override
    public final Image[] loadImagesGrid(final String s, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        return SpriteLoader.loadFrames(getImagePath(s, n), n2, n3, n4, n5);
    }
}

/*
 * Shows the outcome of a finished stage in phases driven by paint. onShow loads the gold total and
 * an honor animation, and paint advances that animation each frame. When it ends, setState(2)
 * freezes the last frame into an offscreen image that sits behind the score rows. Each of the four
 * rows is factorsA times a fixed weight from factorsB. The rows are counted up and then moved into
 * a displayed gold figure, while the key handler adds the full sum to the stored gold however far
 * the count has run. The ending text then scrolls inside a fading box.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Stage result screen: state 1 plays the honor animation, state 2 shows the score breakdown and moves the
// points into the gold total, state 3 scrolls the ending text. Key -7 leaves state 2 and state 3.
public final class ResultScreen extends Scene implements PopupListener, ImageLoader {
    private PopupPanel animator;

    private Image softkeyTextImage;
    private Image yellowDigits;
    private Image smallDigits;

    /**
     * Gold read from storage when shown. The key handler adds the full score to it and saves it.
     * gold is only the animated figure on screen.
     */
    private int startGold;
    private int gold;
    private int revealedRows;
    private int[] factorsA;
    /**
     * Weights for the four rows. A row is worth factorsA[row] * factorsB[row] points.
     */
    private int[] factorsB = {1, 50, 100, 50};

    /**
     * Points counted up but not yet moved into gold. paint uses it for both the row reveal and the
     * transfer.
     */
    private int pendingPoints;
    private boolean showingText = false;
    private static int g_textVOff;
    private static String g_textPrev = "";
    /**
     * Line cache for drawWrappedText. It holds up to 100 lines, is valid for lineNum entries, and
     * is rebuilt only when the text differs from g_textPrev.
     */
    private static String[] lines = new String[100];
    private static int lineNum;
    private Image softkeyBackgroundImage;
    private Image resultBuffer;

    public ResultScreen(int[] factors) {
        this.factorsA = factors;
    }

    final boolean onKeyPressed(int keyCode) {
        switch (keyCode) {
            case -7:
                if (this.state == 2) {
                    // Adds all four products at once, so pressing before the count-up ends still
                    // credits the full score.
                    for (int k = 0; k < 4; k++) {
                        this.startGold += (this.factorsA[k] * this.factorsB[k]);
                    }
                    GameContext.setGold(this.startGold);
                    setState(3);
                } else if (this.state == 3) {
                    if (GameContext.getStage() == 8) {
                        App.instance.setScene(new MainMenu());
                    } else {
                        App.instance.setScene(new StageMapScreen());
                    }
                }
            default:
        }
        return true;
    }

    public final void update() {
    }

    final boolean onPointerPressed(int x, int y) {
        return true;
    }

    public final void onPopupResult(int id, int button) {
    }

    public final void onShow() {
        // Push a frame to the screen before the resources below are loaded.
        App.instance.repaint();
        App.instance.serviceRepaints();
        try {
            this.gold = this.startGold = GameContext.getGold();
            this.animator = new PopupPanel(SpriteLoader.loadSpriteData("/UI_Honor.anu", false, this), 120, 160);
            this.animator.setSequence(0);
            this.animator.loopFrame = -1;
            this.softkeyTextImage = GraphicsUtil.loadImage("/g_softkey_txt.png");
            this.softkeyBackgroundImage = GraphicsUtil.loadImage("/g_softkey_bg.png");
            this.smallDigits = GraphicsUtil.loadImage("/g_num_small.png");
            this.yellowDigits = GraphicsUtil.loadImage("/g_num_yellow.png");
            GraphicsUtil.loadImage("/g_num_yellow_big.png");
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.setState(1);
    }

    public final void onHide() {
        this.yellowDigits = null;
        this.softkeyBackgroundImage = null;
        this.softkeyTextImage = null;
    }

    public final void paint(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        switch (this.state) {
            case 0:
                // State 0 shows only a centered line of text. onShow moves to state 1 after
                // loading.
                graphics.setColor(16777215);
                graphics.drawString("装载中……", 120, 160, 17);
                return;
            case 1:
                this.animator.paint(graphics);
                this.animator.update();
                // When the animation reaches its last frame, the result image is built from that
                // frame.
                if (this.animator.frame >= this.animator.frameCount - 1) {
                    this.setState(2);
                    return;
                }

                return;
            case 2:
                graphics.drawImage(this.resultBuffer, 0, 0, 0);
                int rowY = 115;
                int total = 0;

                for (int row = 0; row < this.revealedRows && row < 4; ++row) {
                    if (row == 3) {
                        this.drawEquation(graphics, 125, rowY, this.factorsA[row], this.factorsB[row], this.factorsA[row] * this.factorsB[row]);
                    } else {
                        this.drawEquation(graphics, 105, rowY, this.factorsA[row], this.factorsB[row], this.factorsA[row] * this.factorsB[row]);
                    }

                    rowY += 22;
                    total += this.factorsA[row] * this.factorsB[row];
                }

                // A row shows once the rows above it are counted; a fifth step counts the last row.
                if (this.revealedRows < 5) {
                    // Example with factorsA {3, 2, 0, 1} (row totals 3, 103, 103, 153):
                    // pendingPoints reads 0, then 3, then 53 and 103, then 103 again because row 2
                    // adds nothing, then 153, and revealedRows reaches 5. The transfer below then
                    // moves 50, 50, 50 and finally 3 into gold, one step per frame.
                    this.pendingPoints += 50;
                    if (this.pendingPoints >= total) {
                        this.pendingPoints = total;
                        ++this.revealedRows;
                    }
                }

                if (this.revealedRows == 5) {
                    if (this.pendingPoints > 50) {
                        this.gold += 50;
                        this.pendingPoints -= 50;
                    } else if (this.pendingPoints > 0) {
                        this.gold += this.pendingPoints;
                        this.pendingPoints = 0;
                    }
                }

                GraphicsUtil.drawNumber(graphics, this.yellowDigits, this.pendingPoints + "", 160, 210, 20);
                String goldText = this.gold + "";
                // Right-aligns the gold figure at x 230. Each digit is a tenth of the digit strip
                // wide, so a four-digit value starts four digit widths left of 230.
                int goldX = 230 - goldText.length() * (this.yellowDigits.getWidth() / 10);
                GraphicsUtil.drawNumber(graphics, this.yellowDigits, goldText, goldX, 232, 20);
                BattleScreen.drawSoftkeyBar(graphics, -1, 4, this.softkeyBackgroundImage, this.softkeyTextImage);
                return;
            case 3:
                // Indexed by the stage minus one, so stage 3 shows endingStory[2].
                String story = GameConfig.endingStory[GameContext.getStage() - 1];
                // showingText becomes true when the scroll finishes, and the scene changes on the
                // following paint.
                if (this.showingText) {
                    if (GameContext.getStage() == 8) {
                        App.instance.setScene(new MainMenu());
                    } else {
                        App.instance.setScene(new StageMapScreen());
                    }
                } else {
                    this.showingText = drawWrappedText(graphics, 20, 40, 200, 240, story, true);
                }

                graphics.setColor(16777215);
                // Anchor 40 (BOTTOM | RIGHT) pins the label to the lower right corner.
                App.instance.font.drawAligned(graphics, "跳过", 240, 320, 40);
            default:
        }
    }

    private void drawEquation(Graphics graphics, int x, int y, int factorA, int factorB, int result) {
        // Draws one row as "factorA * factorB = result", the numbers in digit images.
        String text = factorA + "";
        GraphicsUtil.drawNumber(graphics, this.smallDigits, text, x, y, 20);
        x += text.length() * (this.smallDigits.getWidth() / 10);
        GraphicsUtil.drawColoredText(graphics, " * ", x, y - 2, 20, 0, 16777215);
        x += UiFonts.font.stringWidth(" * ");
        text = factorB + "";
        GraphicsUtil.drawNumber(graphics, this.smallDigits, text, x, y, 20);
        x += text.length() * (this.smallDigits.getWidth() / 10);
        GraphicsUtil.drawColoredText(graphics, " = ", x, y - 6, 20, 0, 16777215);
        x += UiFonts.font.stringWidth(" = ");
        text = result + "";
        GraphicsUtil.drawNumber(graphics, this.smallDigits, text, x, y, 20);
    }

    /**
     * Returns true only on the call where the scrolled text has fully left the top of the box.
     * Text narrower than the box is drawn centered and always returns false, so only the key moves
     * on from it.
     */
    private static boolean drawWrappedText(Graphics g, int x, int y, int width, int height, String text, boolean scrolling) {
        Font font = UiFonts.font;
        int lineHeight = font.getHeight();
        int textWidth = font.stringWidth(text);
        if (textWidth < width) {
            g.drawString(text, x + width / 2, y + height / 2, 17);
            return false;
        } else {
            g.setFont(font);
            // Splitting runs only when the text changes, and that also restarts the scroll.
            if (!g_textPrev.equals(text)) {
                g_textVOff = 0;
                int segmentWidth = 0;
                int count = 0;
                int start = 0;
                int end = 0;
                boolean newline = false;

                // end moves forward while start..end is measured. When the run is too wide, end
                // steps back one character and the run up to it becomes a line. A newline
                // character also ends a line and is skipped by moving start past it.
                for (end = 0; end <= text.length(); ++end) {
                    segmentWidth = UiFonts.font.stringWidth(text.substring(start, end));
                    if (segmentWidth > width) {
                        --end;
                    }

                    if (end < text.length()) {
                        newline = text.substring(end, end + 1).equals("\n");
                    }

                    if (segmentWidth >= width || newline) {
                        lines[count] = text.substring(start, end);
                        start = end;
                        ++count;
                    }

                    if (newline) {
                        ++start;
                    }
                }

                // The loop leaves end at text.length() + 1, so end - 1 is the end of the text. The
                // leftover run becomes the last line if it is not empty.
                if (segmentWidth < width && end > start + 1) {
                    lines[count] = text.substring(start, end - 1);
                    ++count;
                }

                lineNum = count;
                g_textPrev = text;
            }

            g.setClip(x, y, width, height);
            // Lines start just below the box and rise one pixel per call as g_textVOff decreases.
            int offset = g_textVOff + height;

            for (int i = 0; i < lineNum; ++i) {
                if (y + i * (lineHeight + 1) + offset >= y - lineHeight && y + i * (lineHeight + 1) + offset <= y + height) {
                    // Lines fade towards the top and bottom edges of the box.
                    int distance = Math.abs(y + i * (lineHeight + 1) + offset - (y + height / 2));
                    int half = height / 2;
                    if (distance > half) {
                        distance = half;
                    }

                    int level = 512 - distance * 512 / half;
                    if (level >= 255) {
                        level = 255;
                    }

                    g.setColor((level << 16) + (level << 8) + level);
                    g.drawString(lines[i], x, y + i * (lineHeight + 1) + offset, 20);
                }
            }

            --g_textVOff;
            // The scroll is done once the bottom of the last line is above y. The offset then
            // resets for the next text.
            if (lineNum * (lineHeight + 1) + offset < 0) {
                g_textVOff = 0;
                return true;
            } else {
                g.setClip(0, 0, 240, 320);
                return false;
            }
        }
    }

    /**
     * Entering state 2 draws the animator's current frame once into resultBuffer, drops the
     * animator, and falls through to store the new state. From then on paint draws the buffer and
     * never touches the animator.
     */
    private void setState(int state) {
        switch (state) {
            case 2:
                this.resultBuffer = Image.createImage(240, 320);
                Graphics bufferGraphics = this.resultBuffer.getGraphics();
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, 240, 320);
                this.animator.paint(bufferGraphics);
                this.animator = null;
            default:
                this.state = state;
        }
    }

    /**
     * Maps an image index of the honor animation to its PNG. Any other path or index gives null.
     */
    private static String resolveAnimationPath(String path, int index) {
        String animPath = null;
        if (path.equals("/UI_Honor.anu")) {
            switch (index) {
                case 0:
                    animPath = "/Map_UI.png";
                    break;
                case 1:
                    animPath = "/UI_Honor.png";
                    break;
                case 2:
                    animPath = "/UI_HonorBG.png";
            }
        }

        return animPath;
    }

    public final Image[] loadImages(String path, int index, int option) {
        String imagePath = resolveAnimationPath(path, index);
        return SpriteLoader.loadSingle(imagePath);
    }

    public final Image[] loadImagesGrid(String path, int index, int frameWidth, int frameHeight, int columns, int rows, int option) {
        String imagePath = resolveAnimationPath(path, index);
        return SpriteLoader.loadFrames(imagePath, frameWidth, frameHeight, columns, rows);
    }
}

/*
 * Shows a message box over a 240x320 screen with a left and a right option button, driven by show
 * and then by paint and input calls each frame. show stores the message, the button flags and the
 * listener; paint draws the panel sprite, the message, the buttons and their labels, and advances
 * the panel animation. The labels are set from the flags only inside paint, so key handling before
 * the first paint sees no left label. Confirming calls the listener's onPopupResult with a flag
 * value and clears active only when a result was sent. The wrapped lines and the scroll position
 * are static, so every instance shares them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Modal text popup with up to two option buttons; it stays on screen while active is true and
 * reports the chosen option to the listener through onPopupResult.
 */
public final class TipsPopup implements ImageLoader {
    private int itemId;
    private String message;
    private int buttons;
    private PopupListener listener;
    private boolean active;
    private int boxWidth;
    private int boxHeight;
    private Image buttonImage;
    private PopupPanel panel;
    /**
     * 1 focuses the right option and 0 the left one; paint and onKeyPressed both read it.
     */
    private int selection = 1;
    private String leftLabel = null;
    private String rightLabel = null;
    private static BitmapFont tipsFont = null;
    private boolean useTipsFont;
    /**
     * Scroll position of the wrapped text in pixels, changed by paint each frame and kept across
     * popups.
     */
    private static int scrollOffset = 0;
    /**
     * Cache key: lines and lineCount are rebuilt only when the message differs from this text.
     */
    private static String lastText = "";
    private static String[] lines;
    private static int lineCount;

    /**
     * Subtracted from textAreaHeight, giving 67 - lineHeight pixels for the clipped system-font
     * text.
     */
    private static int bottomPadding = 10 + UiFonts.lineHeight;
    private static int textAreaWidth = 158;
    private static int textAreaHeight = 77;

    /**
     * Starts with the left option focused (selection 0) instead of the default 1.
     */
    public TipsPopup(int selection) {
        this.selection = 0;
        initPanel();
    }

    public TipsPopup() {
        initPanel();
    }

    /**
     * Loaded on first use and then shared by all popups.
     */
    public static BitmapFont getTipsFont() {
        if (tipsFont == null) {
            tipsFont = new BitmapFont("/Tipsfont.dat");
        }
        return tipsFont;
    }

    private void initPanel() {
        try {
            buttonImage = GraphicsUtil.loadImage("/popmsg_option.png");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The sprite loader fetches the panel's images back through loadImages or loadImagesGrid,
        // which map its image indices with getImagePath.
        FrameData original = SpriteLoader.loadSpriteData("/PopUp_Tips.anu", true, this);
        panel = new PopupPanel(original, 120, 106);
        panel.setSequence(0);
        panel.loopFrame = 0;
    }

    /**
     * Selection and scroll position are left as they were. The box is 158 wide and 55 high; paint
     * and onPointerPressed derive its edges from these.
     */
    public final void show(int itemId, String message, int buttons, PopupListener listener, boolean useTipsFont) {
        this.useTipsFont = useTipsFont;
        int areaWidth = textAreaWidth;
        this.itemId = itemId;
        this.message = message;
        this.buttons = buttons;
        this.listener = listener;
        this.boxWidth = areaWidth;
        this.boxHeight = 55;
        this.active = true;
        // paint sets the labels again from these buttons, so none is left from an earlier show.
        this.leftLabel = null;
        this.rightLabel = null;
    }

    public final void showMessage(String message, int itemId, PopupListener listener, boolean useTipsFont) {
        // Always uses item id -1, the tips font and flag 1, so only the right-hand label is shown.
        this.show(-1, message, 1, listener, true);
    }

    public final boolean paint(Graphics graphics) {
        if (!this.active) {
            // Returns false when nothing was drawn, so the caller can tell whether the popup is
            // up.
            return false;
        } else {
            this.panel.paint(graphics);
            // With the 158-pixel box: (240 - 158) / 2 = 41, so the text starts at x 44.
            int boxX = (240 - this.boxWidth) / 2;

            int areaWidth = textAreaWidth;
            int areaHeight_ = textAreaHeight - bottomPadding;
            int textX = boxX + 3;
            int textY = 75;
            graphics.setFont(UiFonts.font);
            if (useTipsFont) {
                getTipsFont().drawWrappedCached(graphics, message, boxX, 95, areaWidth, textAreaHeight, false);
            } else {
                Font font;
                int lineHeight = (font = UiFonts.font).getHeight();
                // A message narrower than the area goes to the centred single-line branch below;
                // only wider ones are wrapped.
                if (font.stringWidth(message) >= areaWidth) {
                    graphics.setFont(font);
                    if (!lastText.equals(message)) {
                        // Break the message into lines that fit the text area, honouring '\n'
                        Vector wrappedLines = new Vector();
                        int width = 0;
                        int end = 0;
                        int start = 0;
                        boolean newline = false;
                        // end runs up to the string length inclusive. When start..end grows too
                        // wide, end steps back so the line stops before the overflowing character;
                        // a line is emitted once the width reaches the area or the next character
                        // is a newline, and start++ skips that newline.
                        for (; end <= message.length(); end++) {
                            if ((width = UiFonts.font.stringWidth(message.substring(start, end))) > areaWidth) {
                                end--;
                            }
                            if (end < message.length()) {
                                newline = message.substring(end, end + 1).equals("\n");
                            }
                            if (width >= areaWidth || newline) {
                                wrappedLines.addElement(message.substring(start, end));
                                start = end;
                            }
                            if (newline) {
                                start++;
                            }
                        }
                        // The loop leaves end at length + 1, so end - 1 is the string length and
                        // this adds the tail, if at least one character of it is left.
                        if (width < areaWidth && end > start + 1) {
                            wrappedLines.addElement(message.substring(start, end - 1));
                        }
                        String[] wrapped = new String[wrappedLines.size()];
                        wrappedLines.copyInto(wrapped);
                        lines = wrapped;
                        lineCount = wrapped.length;
                        lastText = message;
                    }

                    // Clipping hides lines scrolled partly out of the area; the clip is reset to
                    // the full 240x320 screen afterwards.
                    graphics.setClip(textX, textY, areaWidth, areaHeight_);
                    // Lines start areaHeight_ below the top plus scrollOffset, so a falling offset
                    // moves the text upward.
                    int scrollY = scrollOffset + areaHeight_;

                    for(int i = 0; i < lineCount; ++i) {
                        int yPos = textY + i * (lineHeight + 1) + scrollY;
                        // Lines wholly above or below the area are skipped.
                        if (yPos >= textY - lineHeight && yPos <= textY + areaHeight_) {
                            graphics.drawString(lines[i], textX, yPos, 20);
                        }
                    }

                    // Text taller than the area scrolls up one pixel per paint; once the last line
                    // has passed above the top, the offset returns to 0 and the text comes in from
                    // below again.
                    if (lineCount * (lineHeight + 1) > areaHeight_) {
                        --scrollOffset;
                        if (lineCount * (lineHeight + 1) + scrollY < 0) {
                            scrollOffset = 0;
                        }
                    } else {
                        // Makes scrollY equal (areaHeight_ - text height) / 2, centring short text
                        // vertically.
                        scrollOffset = (areaHeight_ - lineCount * (lineHeight + 1)) / 2 - areaHeight_;
                    }

                    graphics.setClip(0, 0, 240, 320);
                } else {
                    graphics.drawString(message, textX + areaWidth / 2 - font.stringWidth(message) / 2, textY + areaHeight_ / 2 - lineHeight / 2, 20);
                }
            }
            // Both buttons sit at y 160, the left at x 60 and the right at x 160.
            int[] leftPos = {60, 160};
            int[] rightPos = {160, 160};

            // The focused button gets the full-width lower half of the image as a background. The
            // source x of the upper-half slice picks the style: width / 4 for the focused button,
            // twice that for the other; an image 120 wide gives 30 and 60.
            if (selection == 1) {
                // Right option focused
                GraphicsUtil.drawRegion(
                        graphics,
                        rightPos[0],
                        rightPos[1],
                        this.buttonImage,
                        0,
                        this.buttonImage.getHeight() / 2,
                        this.buttonImage.getWidth(),
                        this.buttonImage.getHeight() / 2,
                        Graphics.TOP | Graphics.LEFT
                );
                if (this.leftLabel != null) {
                    // Only draw left option if there's a left label
                    GraphicsUtil.drawRegion(
                            graphics,
                            leftPos[0],
                            leftPos[1],
                            this.buttonImage,
                            this.buttonImage.getWidth() / 4 << 1,
                            0,
                            this.buttonImage.getWidth() / 4,
                            this.buttonImage.getHeight() / 2,
                            Graphics.TOP | Graphics.RIGHT
                    );
                }
                GraphicsUtil.drawRegion(
                        graphics,
                        rightPos[0],
                        rightPos[1],
                        this.buttonImage,
                        this.buttonImage.getWidth() / 4,
                        0,
                        this.buttonImage.getWidth() / 4,
                        this.buttonImage.getHeight() / 2,
                        Graphics.TOP | Graphics.RIGHT
                );
            } else {
                // Left option focused
                GraphicsUtil.drawRegion(
                        graphics,
                        leftPos[0],
                        leftPos[1],
                        this.buttonImage,
                        0,
                        this.buttonImage.getHeight() / 2,
                        this.buttonImage.getWidth(),
                        this.buttonImage.getHeight() / 2,
                        Graphics.TOP | Graphics.LEFT
                );
                GraphicsUtil.drawRegion(
                        graphics,
                        leftPos[0],
                        leftPos[1],
                        this.buttonImage,
                        this.buttonImage.getWidth() / 4,
                        0,
                        this.buttonImage.getWidth() / 4,
                        this.buttonImage.getHeight() / 2,
                        Graphics.TOP | Graphics.RIGHT
                );
                GraphicsUtil.drawRegion(
                        graphics,
                        rightPos[0],
                        rightPos[1],
                        this.buttonImage,
                        this.buttonImage.getWidth() / 4 << 1,
                        0,
                        this.buttonImage.getWidth() / 4,
                        this.buttonImage.getHeight() / 2,
                        Graphics.TOP | Graphics.RIGHT
                );
            }

            // show clears the labels, so a popup reused with other buttons keeps no earlier label.
            // When several flags are set, the last check wins for the right label: 4 overrides 16,
            // which overrides 1.
            if ((buttons & 1) == 1) {
                rightLabel = "确定";
            }

            if ((buttons & 8) == 8) {
                leftLabel = "是";
            }

            if ((buttons & 16) == 16) {
                rightLabel = "否";
            }

            if ((buttons & 4) == 4) {
                rightLabel = "返回";
            }
            // 16777215 is 0xFFFFFF, white.
            graphics.setColor(16777215);
            if (leftLabel != null) {
                getTipsFont().drawOutlined(graphics, leftLabel, leftPos[0] + 5, leftPos[1], Graphics.TOP | Graphics.LEFT, 0, 16777215);
            }

            if (rightLabel != null) {
                getTipsFont().drawOutlined(graphics, rightLabel, rightPos[0] + 5, rightPos[1], Graphics.TOP | Graphics.LEFT, 0, 16777215);
            }

            // Steps the panel animation once per paint, so its speed follows the paint rate.
            this.panel.update();
            return true;
        }

    }

    /**
     * Returns true whenever active, so the popup takes every key while shown.
     */
    public final boolean onKeyPressed(int keyCode) {
        if (!this.active) {
            return false;
        } else {
            switch (keyCode) {
                case -5:
                case 53:
                    // A left focus, or a right focus with no left label, goes through
                    // handleConfirm.
                    if (this.selection == 0) {
                        this.active = !this.handleConfirm();
                    } else if (this.leftLabel == null) {
                        this.active = !this.handleConfirm();
                    } else {
                        // Right focus with a left label reports the first set flag among 16, 4 and
                        // 2; with none set the popup stays open.
                        boolean handled;
                        if ((buttons & 16) == 16) {
                            listener.onPopupResult(itemId, 16);
                            handled = true;
                        } else if ((buttons & 4) == 4) {
                            listener.onPopupResult(itemId, 4);
                            handled = true;
                        } else if ((buttons & 2) == 2) {
                            listener.onPopupResult(itemId, 2);
                            handled = true;
                        } else {
                            handled = false;
                        }

                        this.active = !handled;
                    }
                    break;
                // -4 focuses the right option; -3 focuses the left one only when it has a label.
                case -4:
                    this.selection = 1;
                    break;
                case -3:
                    if (this.leftLabel != null) {
                        this.selection = 0;
                    }
            }

            return true;
        }
    }

    public final boolean onPointerPressed(int x, int y) {
        // Left half of the box, in the button row: from 10 pixels above the buttons (drawn at y
        // 160) down to the box bottom, so a tap on the message presses no option.
        if (x > (240 - this.boxWidth) / 2 && x < 120 && y < 320 - (320 - this.boxHeight) / 2 && y > 160 - 10) {
            this.selection = 0;
            // Taps reuse the key path by setting the focus and sending -5.
            this.onKeyPressed(-5);
        } else if (x < 240 - (240 - this.boxWidth) / 2 && x > 120 && y < 320 - (320 - this.boxHeight) / 2 && y > 160 - 10) {
            this.selection = 1;
            this.onKeyPressed(-5);
        }

        return true;
    }

    /**
     * Flags 8 and 1 both report 8 to the listener; with neither set, false keeps the popup open.
     */
    private boolean handleConfirm() {
        if ((buttons & 8) == 8) {
            listener.onPopupResult(itemId, 8);
            return true;
        } else {
            if ((buttons & 1) == 1) {
                listener.onPopupResult(itemId, 8);
                return true;
            }
            return false;
        }
    }

    /**
     * Maps the panel sprite's image indices 0 and 1 to files; any other base or index gives null.
     */
    private static String getImagePath(final String base, int idx) {
        String path = null;
        if (base.equals("/PopUp_Tips.anu")) {
            switch (idx) {
                case 0:
                    path = "/UI_Mission.png";
                    break;
                case 1:
                    path = "/Colorful_Icon.png";
            }
        }
        return path;
    }

    public final Image[] loadImages(final String base, int idx, int unused) {
        String path;
        return SpriteLoader.loadSingle(path = getImagePath(base, idx));
    }

    /**
     * Same mapping as loadImages, but cuts the w by h region at x, y from the image.
     */
    public final Image[] loadImagesGrid(final String base, int idx, int x, int y, int w, int h, int unused) {
        String path;
        return SpriteLoader.loadFrames(path = getImagePath(base, idx), x, y, w, h);
    }
}

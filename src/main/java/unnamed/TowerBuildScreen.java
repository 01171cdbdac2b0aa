/*
 * Lets the player browse tower types in a sliding carousel, read the selected tower's stats and
 * start building it. The constructor fixes ten type ids and calls init. init loads the UI images
 * and renders a panel into the shared offscreenImage. It then rebuilds the static towers array
 * with lock flags from saved data and pre-renders a scaled preview for each tower. handleKey sends
 * keys first to an open dialog, then to an open alert, and only then to the carousel;
 * onPopupResult closes the alert. paintCarousel applies a pending slide when its frame count runs
 * out, and the two loader methods map sprite sheet indices to PNG paths.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TowerBuildScreen implements PopupListener, ImageLoader {
    /**
     * Tower type for each carousel slot. Indexes towers, towerPreviews and the
     * GameConfig.towerInfo rows.
     */
    private byte[] towerIds;
    /**
     * Static, so every instance shares one array and each init replaces it.
     */
    public static Tower[] towers;
    public int selectedIndex;
    private Image[] towerPreviews;
    public int animTick;
    /**
     * 1 while sliding toward the previous tower, -1 toward the next, 0 at rest.
     */
    private int slideDirection;
    /**
     * Counts down once per carousel paint. The pending slide is applied when it reaches exactly 0,
     * and a new slide is accepted only at 0 or below.
     */
    private int animFrames;
    public Image arrowImage;
    private Image blueNumberImage;
    public Image yellowNumberImage;
    private Image progressBarImage;
    private Image lockedImage;
    /**
     * While 0, handleKey ignores carousel keys; init sets it to 1.
     */
    public int state;
    public BattleScreen stateManager;
    public static Image offscreenImage;
    /**
     * While non-null, every key goes to it instead of the carousel.
     */
    public Dialog dialog;
    public TipsPopup alert;

    public TowerBuildScreen(BattleScreen battleState) {
        // init towers;
		towerIds = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
		stateManager = battleState;
		init();
		
    }

    public final Tower getSelectedTower() {
        // Returns null before towers is built; otherwise selectedIndex must lie in 0 to 9.
        return towers == null ? null : towers[selectedIndex];
    }
    
    public void paintCarousel(Graphics g) {
        // The clip limits the carousel to x 12 to 231 and the top 120 rows, cutting off far
        // neighbours.
        g.setClip(12, 0, 220, 120);
        int length = towers.length;
        // Example: a left key sets slideDirection to 1 and animFrames to 3. The next three paints
        // shift everything right by 18, 36 and 54 pixels. The fourth sees 0, moves selectedIndex
        // back one with wraparound and draws at rest.
        if (animFrames == 0) {
            if (slideDirection == 1) {
                // Adding the length before the modulo makes index 0 wrap to 9 instead of going
                // negative.
                selectedIndex = (selectedIndex - 1 + towerIds.length) % towerIds.length;
                slideDirection = 0;
            } else if (slideDirection == -1) {
                selectedIndex = (selectedIndex + 1) % towerIds.length;
                slideDirection = 0;
            }
        }
        int offset = 0;
        int animationOffset = slideDirection * 18 * (4 - animFrames);
        // Anchor 33 is HCENTER|BOTTOM, so the selected preview stands centred at x 120 with its
        // base at y 104.
        g.drawImage(towerPreviews[this.selectedIndex], animationOffset + 120, 104, 33);
        animFrames--;
        // Neighbour x centres, nearest first. The right side mirrors them as 240 minus each value,
        // giving 178, 216 and 260.
        int[] positions = {62, 24, -20};
        int i, neighborIndex;
        // towers to the left of the selection
        for (i = 1; i <= 3; i++) {
            // Adding length keeps the index non-negative; for example, selection 1 with i of 3
            // gives 8.
            neighborIndex = (selectedIndex + length - i) % length;
            offset = 0;
            // Type 5 towers are drawn 4 pixels higher.
            if (towers[neighborIndex].type == 5) {
                offset = -4;
            }
            if (towers[neighborIndex].locked) {
                g.drawImage(this.lockedImage, positions[i - 1] + animationOffset, 104, 33);
            } else {
                towers[neighborIndex].paint(g, positions[i - 1] + animationOffset, offset + 100);
            }
        }
        // towers to the right of the selection
        for (i = 1; i <= 3; i++) {
            neighborIndex = (selectedIndex + i) % length;
            offset = 0;
            if (towers[neighborIndex].type == 5) {
                offset = -4;
            }
            if (towers[neighborIndex].locked) {
                g.drawImage(lockedImage, 240 - positions[i - 1] + animationOffset, 104, 33);
            } else {
                towers[neighborIndex].paint(g, 240 - positions[i - 1] + animationOffset, offset + 100);
            }
        }
        // Restores the full-screen clip for whatever draws next.
        g.setClip(0, 0, 240, 320);
    }

    public final void init() {
        try {
            // A failed load is printed and skipped, so the tower list below is still built.
            blueNumberImage = GraphicsUtil.loadImage("/g_num_blue.png");
            yellowNumberImage = GraphicsUtil.loadImage("/g_num_yellow.png");
            progressBarImage = GraphicsUtil.loadImage("/g_progress_bar.png");
            arrowImage = GraphicsUtil.loadImage("/build_tower_arrow.png");
            lockedImage = GraphicsUtil.loadImage("/tower_locked.png");
            FrameData frameData = SpriteLoader.loadSpriteData("/UI_Build.anu", false, this);
            PopupPanel panel = new PopupPanel(frameData, 120, 160);
            panel.setSequence(0);
            panel.loopFrame = -1;
            // The panel is painted once into this static 240x320 image rather than on every frame.
            offscreenImage = Image.createImage(240, 320);
            panel.paint(offscreenImage.getGraphics());

        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] unlockedTypes = GameContext.loadUnlockedTowers();
        // we have max towers 10
        towers = new Tower[towerIds.length];
        // create lockable towers..
        for (int i = 0; i < towers.length; ++i) {
            // Each tower sits at tile 0,0 and is flagged as a preview, since it is only drawn
            // here.
            towers[i] = new Tower(new TilePoint(0, 0), towerIds[i]);
            towers[i].preview = true;
            // locked unless a level slot holds that tower type
            towers[i].locked = true;
            for (int slot = 0; slot < unlockedTypes.length - 1; ++slot) {
                if (towers[i].type == unlockedTypes[slot]) {
                    towers[i].locked = false;
                    break;
                }
            }
        }
        // Preview...
        towerPreviews = new Image[towers.length];
        for (int i = 0; i < towers.length; ++i) {
            towerPreviews[i] = Image.createImage(50, 80);
            Graphics graphics = towerPreviews[i].getGraphics();
            // makeTransparent keys out this magenta background, leaving only the tower or the lock
            // icon.
            graphics.setColor(0xFF00FF);
            graphics.fillRect(0, 0, towerPreviews[i].getWidth(), towerPreviews[i].getHeight());
            if (towers[i].locked) {
                graphics.drawImage(lockedImage, 25, 70, 33);
            } else {
                // Frame 0 is drawn at 25,70, the horizontal centre of the 50-pixel canvas.
                towers[i].drawFrame(graphics, 25, 70, 0);
            }
            towerPreviews[i] = GraphicsUtil.makeTransparent(towerPreviews[i], 0, 0xFF00FF);
            // Scales 50x80 up to 60x96, a factor of 1.2 in each direction.
            towerPreviews[i] = GraphicsUtil.scaleImage(towerPreviews[i], 60, 96);
        }
        state = 1;
    }

    public final void paintTowerInfo(Graphics g) {
        // Locked towers show no name, text or stats.
        if (towers[selectedIndex].locked) {
            return;
        }
        g.setColor(0xFFFFFF);
        String name = GameConfig.towerInfo[towerIds[selectedIndex]][0];
        // Anchor 17 is HCENTER|TOP.
        App.instance.font.drawAligned(g, name, 180, 43, 17);
        GraphicsUtil.drawTextBox(g, 20, 250, 205, 30, GameConfig.towerInfo[towerIds[selectedIndex]][1]);
        int type = towers[selectedIndex].type;
        String cost = "" + Tower.stats[type][Tower.COST_INDEX];
        // The number image is a strip of ten digit glyphs, so one glyph is a tenth of its width.
        int digitWidth = yellowNumberImage.getWidth() / 10;
        // Right-aligns the cost at x 116: a cost of "150" with 8-pixel digits starts at 116 - 24 =
        // 92.
        int costX = 116 - cost.length() * digitWidth;
        GraphicsUtil.drawNumber(g, yellowNumberImage, cost, costX, 231, 20);
        int y = 158;
        for (int stat = 0; stat < 4; ++stat) {
            int value = 0;
            switch (stat) {
                case 0:
                    value = Tower.stats[type][Tower.DAMAGE_INDEX];
                    break;
                case 1:
                    if ((value = Tower.stats[type][Tower.RATE_INDEX]) != 0) {
                        // Turns the rate into a per-time value: a rate of 500 shows 20, and 0
                        // stays 0 instead of dividing by zero.
                        value = 10000 / value;
                    }
                    break;
                case 2:
                    value = Tower.stats[type][Tower.RANGE_INDEX];
                    break;
                case 3:
                    value = Tower.stats[type][Tower.SPLASH_INDEX];
                    break;
            }
            int maxValue = GameConfig.statBarMaximums[stat];
            int barWidth = progressBarImage.getWidth();
            // The bar image holds two stacked halves, empty on top and filled below.
            int barHeight = progressBarImage.getHeight() / 2;
            // empty bar, then the filled half clipped to the stat's share
            GraphicsUtil.drawRegion(g, 61, y, progressBarImage, 0, 0, barWidth, barHeight, 20);
            // Example: a 100-pixel bar with value 20 and maximum 40 shows 50 filled pixels.
            g.setClip(61, y, barWidth * value / maxValue, barHeight);
            // Drawing the whole image barHeight higher puts its lower, filled half into the
            // clipped row.
            g.drawImage(progressBarImage, 61, y - barHeight, 20);
            g.setClip(0, 0, 240, 320);
            GraphicsUtil.drawNumber(g, blueNumberImage, String.valueOf(value), 61 + progressBarImage.getWidth(), y, 20);
            // Four rows 17 pixels apart, at y 158, 175, 192 and 209.
            y += 17;
        }
    }
    
    public final boolean handleKey(int keyCode) {
        // An open dialog, then an open alert, takes every key before the carousel sees it.
        if (dialog != null) {
            return dialog.onKey(keyCode);
        }
        if (alert != null) {
            return alert.onKeyPressed(keyCode);
        }
        if (this.state == 0) {
            return false;
        }
        // Any key reaching here is consumed, including keys with no case.
        switch (keyCode) {
            case -7:
                // -7 leaves the build screen by setting the battle screen to state 1.
                this.stateManager.setState(1);
                return true;
            case -6:
            case -5:
                Tower selected;
                // Locked, affordable and unaffordable are checked in that order. Only an
                // affordable, unlocked tower moves the battle screen to state 3.
                if ((selected = this.getSelectedTower()).locked) {
                    this.alert = new TipsPopup();
                    this.alert.showMessage("\u8be5\u5efa\u7b51\u5c1a\u672a\u6fc0\u6d3b\u3002", 1, this, true);
                } else if (GameContext.getInstance().canAfford(this.getSelectedTower())) {
                    this.stateManager.setState(3);
                } else {
                    // Shows the next level's cost, costs[level + 1], next to GameContext's
                    // unlockThreshold.
                    String message = "\u91d1\u94b1\u4e0d\u8db3\uff1a\u9700\u8981" + selected.costs[selected.level + 1] + "\uff0c\u60a8\u62e5\u6709" + GameContext.getInstance().unlockThreshold;
                    this.alert = new TipsPopup();
                    this.alert.showMessage(message, 1, this, true);
                }
                return true;
            case -3:
            // 52 and 54 are the MIDP codes for number keys 4 and 6, which double as left and
            // right.
            case 52:
                // Ignored until the previous slide has finished, so repeated keys cannot skip
                // slots mid-animation.
                if (animFrames <= 0) {
                    // Resets the shared text scroll to 0 for the tower about to be selected.
                    GraphicsUtil.textScroll = 0;
                    slideDirection = 1;
                    animFrames = 3;
                }
                return true;
            case -4:
            case 54:
                if (animFrames <= 0) {
                    GraphicsUtil.textScroll = 0;
                    slideDirection = -1;
                    animFrames = 3;
                }
                return true;
        }
        return true;
    }

    public final void onPopupResult(int id, int button) {
        // Both arguments are ignored. Any result clears the cached tips font images and closes the
        // alert, so keys reach the carousel again.
        TipsPopup.getTipsFont().imageCache.clear();
        this.alert = null;
    }

    /**
     * Only "/UI_Build.anu" has images. Indices 0, 1 and 2 map to PNG files; any other path or
     * index gives null.
     */
    private static String getUiImagePath(String path, int index) {
        String imagePath = null;
        if (path.equals("/UI_Build.anu")) {
            switch (index) {
                case 0:
                    imagePath = "/Map_UI.png";
                    break;
                case 1:
                    imagePath = "/Hero_UI.png";
                    break;
                case 2:
                    imagePath = "/UI_Build.png";
            }
        }
        return imagePath;
    }

    /**
     * init passes this screen as the ImageLoader to SpriteLoader.loadSpriteData; this callback
     * loads a single image for the mapped path and ignores its last argument.
     */
    public final Image[] loadImages(String path, int index, int unused) {
        return SpriteLoader.loadSingle(getUiImagePath(path, index));
    }

    /**
     * The grid variant cuts the mapped image into frames of the given size and step; the last
     * argument is ignored.
     */
    public final Image[] loadImagesGrid(String path, int index, int width, int height, int stepX, int stepY, int unused) {
        return SpriteLoader.loadFrames(getUiImagePath(path, index), width, height, stepX, stepY);
    }

}

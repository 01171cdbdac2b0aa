/*
 * Runs the hero selection screen, where the player picks one of five heroes, moves gold into a
 * hero's experience and levels the hero up. onShow reads gold, levels and experience from
 * GameContext and loads the sprites, with this class acting as the loader that maps each sprite
 * file to its PNG sheets. State 0 shows a loading text, state 1 is the selection screen, and in
 * state 2 update plays the level-up effect and then returns to state 1. Each entry into state 1
 * starts a thread that writes levels, experience and gold back to GameContext two seconds later.
 * Input goes to subScreen first, then to the tips dialog, then to handleKey.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Listens for popup dismissal, supplies sprite sheet images to SpriteLoader, and runs as the
 * delayed-save thread.
 */
public final class HeroSelectScreen extends Scene implements PopupListener, ImageLoader, Runnable {
    static {
        int[] keyCodes = new int[]{54, 56};
    }

    /**
     * Non-null while a tips popup is open; the popup is drawn last and takes all key and pointer
     * input until onPopupResult clears it.
     */
    private TipsPopup dialog;
    private Image softkeyTextImage;
    private Image softkeyBgImage;
    private Image backgroundImage;
    private Image cursorImage;
    private Image smallNumImage;
    private Image yellowNumImage;
    private Image bigNumImage;
    private Image levelBgImage;
    private Image barImage;
    /**
     * One sprite per hero; sequence 2 is drawn on the panel, and sequence 1 frame 0 is used only
     * to build the preview.
     */
    private PopupPanel[] heroSprites = new PopupPanel[5];
    private PopupPanel levelUpEffect;
    /**
     * Always 0 to 4, because each change wraps modulo 5 or comes from the five tap columns.
     */
    private int selectedIndex;
    /**
     * Indexed by hero; the checks against 4 treat level 4 as the highest.
     */
    private byte[] heroLevels;
    private int gold;
    private int[] heroExp;
    /**
     * When set, it replaces this screen's painting and key handling.
     */
    public Dialog subScreen;
    /**
     * Set once in onShow from the first selected hero; rebuilt previews of other heroes reuse the
     * same size.
     */
    private int previewWidth;
    private int previewHeight;
    private Image previewImage;
    /**
     * scrollX slides left by scrollSpeed each paint until the preview is off screen, then slides
     * back to 0.
     */
    private int scrollX = 0;
    private int scrollY;
    private boolean scrolling;
    private int scrollSpeed;

    /**
     * The subScreen replaces all drawing, and the dialog is painted over whichever state was
     * drawn.
     */
    public final void paint(Graphics g) {
        if(this.subScreen!=null){
            this.subScreen.paint(g);return;
        }

        switch(state){
            case 0:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(0xffffff);
                // Anchor 17 centres the loading text horizontally on x=120.
                g.drawString("装载中……", 120, 160, 17);
                break;
            case 1:
                this.drawHeroPanel(g);
                this.drawLevels(g);

                // Rebuild the scaled, transparent preview of the selected hero once it has slid out
                if(this.previewImage==null) {
                    this.previewImage = Image.createImage(this.previewWidth, this.previewHeight);
                    Graphics graphics = this.previewImage.getGraphics();
                    graphics.setColor(0xff00ff);
                    graphics.fillRect(0, 0, this.previewImage.getWidth(), this.previewImage.getHeight());
                    this.heroSprites[this.selectedIndex].setSequence(1);
                    this.heroSprites[this.selectedIndex].setFrame(0);
                    // The hero stands centred with its feet 10 px above the bottom, on a magenta
                    // fill that makeTransparent then removes.
                    this.heroSprites[this.selectedIndex].paintAt(graphics, this.previewWidth / 2, this.previewHeight - 10);
                    this.heroSprites[this.selectedIndex].setSequence(2);
                    this.previewImage = GraphicsUtil.makeTransparent(this.previewImage, 0, 0xff00ff);
                    // Scales by 4/3, so a 60x90 preview becomes 80x120.
                    this.previewImage = GraphicsUtil.scaleImage(this.previewImage, (this.previewWidth << 2) / 3, (this.previewHeight << 2) / 3);
                }
                // Anchor 36 places the preview's bottom-left corner at (scrollX, 95).
                g.drawImage(this.previewImage, this.scrollX, this.scrollY, 36);
                // With speed 14 and a width of 60, x goes 0, -14, … -70; at -70 the image is
                // dropped so the next paint rebuilds it for the new hero, and the speed flips to
                // -14; x then climbs -56 … 0, where it stops and the speed returns to 14.
                if(this.scrolling) {
                    this.scrollX-= this.scrollSpeed;
                    if(this.scrollX<=-this.previewWidth) {
                        this.previewImage = null;
                        this.scrollSpeed = -this.scrollSpeed;
                    }

                    if(this.scrollX>=0) {
                        this.scrollX = 0;
                        this.scrolling = false;
                        this.scrollSpeed = -this.scrollSpeed;
                    }
                }
                break;
            case 2:
                this.drawHeroPanel(g);
                this.drawLevels(g);
                this.levelUpEffect.paint(g);
                // Drawn again after the effect, so the softkey bar stays above it.
                BattleScreen.drawSoftkeyBar(g, 0, 1, this.softkeyBgImage, this.softkeyTextImage);
        }

        if(this.dialog!=null){
            this.dialog.paint(g);
        }
    }

    private void drawLevels(Graphics g) {
        // Shows the stored level on the left and that value plus one on the right.
        GraphicsUtil.drawNumber(g, this.bigNumImage, this.heroLevels[this.selectedIndex] + "", 35, 160, 20);
        GraphicsUtil.drawNumber(g, this.bigNumImage, this.heroLevels[this.selectedIndex]+1 + "", 210, 160, 20);
    }

    /**
     * Heroes sit on a diagonal starting at (147,52), with each step 18 px right and 10 px down.
     */
    private void drawHeroPanel(Graphics g) {
        g.drawImage(this.backgroundImage, 0, 0, 20);
        int x = 147;
        int y = 52;
        int i = 0;

        while(i < 5) {
            if(i == this.selectedIndex) {
                // Cursor bobs above the selected hero
                int bob = 40 + (5 - Math.abs(this.tick % 20 - 5));
                g.drawImage(this.cursorImage, x, y - bob, 3);
                // Only the selected hero animates, one frame every third tick; the others are
                // reset to frame 0.
                if(this.tick % 3 == 0) {
                    this.heroSprites[i].update();
                }

                // The level-up effect follows the selected hero, so in state 2 it plays over that
                // hero.
                this.levelUpEffect.posX = x;
                this.levelUpEffect.posY = y;
            } else {
                this.heroSprites[i].setFrame(0);
            }

            this.heroSprites[i].paintAt(g, x, y);
            x+= 18;
            y+= 10;
            ++i;
        }

        GraphicsUtil.drawNumber(g, this.yellowNumImage, this.heroLevels[this.selectedIndex] + 1 + "", 78, 76, 20);
        // The marker moves 17 px per level; level 2 gives x=129.
        x = 95 + 17 * this.heroLevels[this.selectedIndex];
        // The number image is a strip of ten digits, so width/10 is one glyph, and the background
        // is centred behind a single digit.
        g.drawImage(this.levelBgImage, x - (this.levelBgImage.getWidth() - this.yellowNumImage.getWidth() / 10) / 2, 140 - (this.levelBgImage.getHeight() - this.yellowNumImage.getHeight()) / 2, 20);
        GraphicsUtil.drawNumber(g, this.yellowNumImage, this.heroLevels[this.selectedIndex] + 1 + "", x, 140, 20);
        GraphicsUtil.drawNumber(g, this.yellowNumImage, this.gold + "", 175, 108, 20);
        App.instance.font.drawOutlined(g, GameConfig.heroNames[this.selectedIndex], 58, 70, 36, 0, 0xffffff);
        if(this.heroLevels[this.selectedIndex] >= 4) {
            // At level 4 or above, experience is pinned to the next cost, so both the number and
            // the bar show full.
            this.heroExp[this.selectedIndex] = GameConfig.upgradeCosts[this.selectedIndex][this.heroLevels[this.selectedIndex] + 1];
        }

        // Right-aligns the experience number to end at x=208; with three digits 7 px wide it
        // starts at 187.
        x = 208 - (this.heroExp[this.selectedIndex] + "").length() * (this.smallNumImage.getWidth() / 10);
        GraphicsUtil.drawNumber(g, this.smallNumImage, this.heroExp[this.selectedIndex] + "", x, 142, 20);
        // The cost of the next level is shown only while the cost table has an entry beyond the
        // current level.
        if(this.heroLevels[this.selectedIndex] < GameConfig.upgradeCosts[this.selectedIndex].length - 1) {
            GraphicsUtil.drawNumber(g, this.smallNumImage, GameConfig.upgradeCosts[this.selectedIndex][this.heroLevels[this.selectedIndex] + 1] + "", 218, 142, 20);
        }

        // Experience bar, clipped to the progress towards the next level
        g.setClip(70, 167, this.barImage.getWidth() * this.heroExp[this.selectedIndex] / GameConfig.upgradeCosts[this.selectedIndex][this.heroLevels[this.selectedIndex] + 1] + (8 - Math.abs(this.tick % 8 - 4)), this.barImage.getHeight());
        // For a 100 px bar, with experience 30 and a cost of 120, the clip is 25 px plus a 4 to 8
        // px pulse from tick, so some of the bar shows even at zero experience.
        g.drawImage(this.barImage, 70, 167, 20);
        // Restores the full-screen clip, so later text is not cut to the bar area.
        g.setClip(0, 0, 240, 320);
        // Skill entries are indexed by hero and then by level; element 0 is the name and element 1
        // is the description.
        String text = GameConfig.heroSkills[this.selectedIndex][this.heroLevels[this.selectedIndex]][0];
        App.instance.font.drawOutlined(g, text, 31, 219, 36, 0, 0xfa8f27);
        g.setColor(0xffffff);
        GraphicsUtil.drawTextBox(g, 26, 220, 215, 66, GameConfig.heroSkills[this.selectedIndex][this.heroLevels[this.selectedIndex]][1]);
        text = "按住中键升级";
        // The hold-to-upgrade hint blinks, showing in two of every three 5-tick periods, and is
        // hidden at level 4.
        if(this.heroLevels[this.selectedIndex] < 4 && this.tick / 5 % 3 != 0) {
            App.instance.font.drawAligned(g, text, 120, 181, 17);
        }

        BattleScreen.drawSoftkeyBar(g, 0, 1, this.softkeyBgImage, this.softkeyTextImage);
    }

    /**
     * Only state 1 handles keys itself, so nothing responds during loading or the level-up effect.
     */
    final boolean onKeyPressed(int keyCode) {
        if(this.subScreen!=null){
            return this.subScreen.onKey(keyCode);
        } else if(this.dialog!=null){
            return this.dialog.onKeyPressed(keyCode);
        } else {
            switch(state){
                case 1:
                    return this.handleKey(keyCode);
                default:
                    return false;
            }
        }
    }

    private boolean handleKey(int keyCode) {
        // Cleared on every key press; only the upgrade key turns it back on, so holding that key
        // repeats.
        App.instance.keyRepeat = false;
        switch(keyCode) {
            case -7:
                // Experience and gold are saved before leaving; levels are written by the state-1
                // save thread.
                GameContext.saveHeroExp(this.heroExp);
                GameContext.setGold(this.gold);
                StageMapScreen stageMapScreen = new StageMapScreen();
                App.instance.setScene(stageMapScreen);
                break;
            case -6:
                byte[] allowedHeroes = GameContext.loadUnlockedHeroes();
                int index = 0;
                boolean allowed;

                // Only heroes listed for the current stage may be chosen
                while(true) {
                    if(index >= allowedHeroes.length - 1) {
                        allowed = false;
                        break;
                    }

                    if(this.selectedIndex == allowedHeroes[index]) {
                        allowed = true;
                        break;
                    }

                    ++index;
                }

                if(allowed) {
                    // The chosen hero index goes to GameContext.selectedHero for the next screen.
                    GameContext.selectedHero = this.selectedIndex;
                    GameContext.saveHeroExp(this.heroExp);
                    GameContext.setGold(this.gold);
                    // State 0 has no save thread and ends state-1 input before the switch.
                    this.setState(0);
                    TowerUpScreen towerUpScreen = new TowerUpScreen();
                    App.instance.setScene(towerUpScreen);
                } else {
                    this.dialog = new TipsPopup();
                    this.dialog.showMessage("本关不能选择该英雄", 1, this, true);
                }
                break;
            case -5:
            case 53:
                // At the highest level the key is reported as not handled.
                if(this.heroLevels[this.selectedIndex] >= 4) {
                    return false;
                }

                App.instance.keyRepeat = true;
                int cost;
                // For example, with a cost of 100, experience 95 and gold 20, one press gives
                // experience 100 and gold 15, and the next repeat meets the cost and starts the
                // effect.
                if(this.heroExp[this.selectedIndex] >= (cost = GameConfig.upgradeCosts[this.selectedIndex][this.heroLevels[this.selectedIndex] + 1])) {
                    this.setState(2);
                    return true;
                }

                // Five is moved from gold into experience per repeat, while five are left, so the
                // gold never drops below zero.
                if(this.gold >= 5) {
                    this.heroExp[this.selectedIndex]+=5;
                    this.gold-=5;
                }
                break;
            case -4:
                if(this.scrolling) {
                    return true;
                }

                // Moving right from hero 4 wraps to 0; textScroll is reset so the skill text
                // restarts, and scrolling blocks another change until the preview slides back.
                this.selectedIndex = (this.selectedIndex + 1) % 5;
                GraphicsUtil.textScroll = 0;
                this.scrolling = true;
                break;
            case -3:
                if (this.scrolling) {
                    return true;
                }

                // Adding 5 before the modulo keeps the value non-negative: 0 moves to 4.
                this.selectedIndex = (this.selectedIndex + 5 - 1) % 5;
                GraphicsUtil.textScroll = 0;
                this.scrolling = true;
        }
        return true;
    }

    /**
     * update and paint share state; the state-2 branch is where a level-up is actually applied.
     */
    public final void update() {
        switch(state){
            case 1:
                // The tutorial popup appears only on stage 1, when tick reaches 10.
                if (GameContext.getStage() == 1 && this.tick==10) {
                    this.dialog = new TipsPopup();
                    this.dialog.showMessage("请选择一位英雄作为本场战役的指挥官，他们都拥有各自的绝技，级别越高威力越强大！", 1, this, true);
                }
                break;
            case 2:
                // Checking before advancing lets the last frame be shown before the level rises,
                // experience resets to 0 and state 1 starts another save thread.
                if(this.levelUpEffect.frame==this.levelUpEffect.frameCount-1) {
                    this.levelUpEffect.setFrame(0);
                    ++this.heroLevels[this.selectedIndex];
                    this.heroExp[this.selectedIndex] = 0;
                    this.setState(1);
                }

                // The effect advances every second tick, at half speed.
                if(this.tick % 2 == 0) {
                    this.levelUpEffect.update();
                }
        }
    }

    public final void onShow() {
        // Paints and flushes at once so the current screen shows before the slow loading below.
        App.instance.repaint();
        App.instance.serviceRepaints();

        try {
            if(loadingScreen ==null) {
                loadingScreen = new LoadingScreen();
            }

            this.gold = GameContext.getGold();
            this.heroLevels = GameContext.loadHeroLevels();
            this.heroExp = GameContext.loadHeroExp();
            FrameData frameData = SpriteLoader.loadSpriteData("/UI_Hero.anu", false, this);
            Sprite background;
            (background = new PopupPanel(frameData, 120, 160)).setSequence(0);
            background.loopFrame = -1;
            this.backgroundImage = Image.createImage(240, 320);
            // The background sprite is rendered once into an off-screen image, so each frame draws
            // it with a single drawImage.
            background.paint(this.backgroundImage.getGraphics());

            for(int i = 0; i < 5; ++i) {
                // Each load calls back into loadImages or loadImagesGrid with this path, and
                // resolveImagePath turns it into a PNG.
                frameData = SpriteLoader.loadSpriteData("/hero_" + i + ".anu", false, this);
                this.heroSprites[i] = new PopupPanel(frameData, 120, 160);
                this.heroSprites[i].setSequence(2);
                this.heroSprites[i].loopFrame = 0;
            }

            frameData = SpriteLoader.loadSpriteData("/Effect_levelup.anu", false, this);
            this.levelUpEffect = new PopupPanel(frameData, 120, 160);
            this.levelUpEffect.setSequence(0);
            this.levelUpEffect.loopFrame = -1;
            this.softkeyTextImage = GraphicsUtil.loadImage("/g_softkey_txt.png");
            this.softkeyBgImage = GraphicsUtil.loadImage("/g_softkey_bg.png");
            this.cursorImage = GraphicsUtil.loadImage("/g_cursor_sword.png");
            GraphicsUtil.loadImage("/g_num_blue.png");
            this.smallNumImage = GraphicsUtil.loadImage("/g_num_small.png");
            this.yellowNumImage = GraphicsUtil.loadImage("/g_num_yellow.png");
            this.bigNumImage = GraphicsUtil.loadImage("/g_num_yellow_big.png");
            this.levelBgImage = GraphicsUtil.loadImage("/hero_lv_bg.png");
            this.barImage = GraphicsUtil.loadImage("/hero_bar.png");
            this.scrollSpeed = 14;
            this.scrollY = 95;
            // The preview size comes from the frame-0 bounds of the hero selected at load time,
            // with 15 px added to the height below the feet.
            int[] bounds = this.heroSprites[this.selectedIndex].getBounds(0);
            this.previewWidth = bounds[2];
            this.previewHeight = bounds[3] + 15;
            this.previewImage = Image.createImage(this.previewWidth, this.previewHeight);
            Graphics graphics = this.previewImage.getGraphics();
            graphics.setColor(0xff00ff);
            graphics.fillRect(0, 0, this.previewImage.getWidth(), this.previewImage.getHeight());
            this.heroSprites[this.selectedIndex].setSequence(1);
            this.heroSprites[this.selectedIndex].setFrame(0);
            this.heroSprites[this.selectedIndex].paintAt(graphics, this.previewWidth / 2, this.previewHeight - 10);
            this.heroSprites[this.selectedIndex].setSequence(2);
            this.previewImage = GraphicsUtil.makeTransparent(this.previewImage, 0, 0xff00ff);
            this.previewImage = GraphicsUtil.scaleImage(this.previewImage, (this.previewWidth << 2) / 3, (this.previewHeight << 2) / 3);
        } catch (Exception e) {
            // Even if loading fails, the screen still moves to state 1.
            e.printStackTrace();
        }

        this.setState(1);
    }

    /**
     * Frees the UI images; the background, the sprites and the preview stay referenced.
     */
    public final void onHide() {
        this.cursorImage = null;
        this.softkeyBgImage = null;
        this.softkeyTextImage = null;
        this.bigNumImage = null;
        this.yellowNumImage = null;
        this.smallNumImage = null;
        this.barImage = null;
        this.levelBgImage = null;
    }

    /**
     * Each entry into state 1 starts a new save thread: once from onShow and once after each
     * level-up.
     */
    private void setState(int state) {
        switch(state){
            case 1:
                (new Thread(this)).start();
        }

        this.state = state;
    }

    /**
     * Waits two seconds and then writes the current levels, experience and gold; an interrupted
     * sleep is ignored and the save still runs.
     */
    public final void run() {
        try {
            Thread.sleep(2000L);
        } catch (Exception e) {
        }

        GameContext.saveHeroLevels(this.heroLevels);
        GameContext.saveHeroExp(this.heroExp);
        GameContext.setGold(this.gold);
    }

    /**
     * Taps in the 128x40 area at (70,155) act as the upgrade key; hero columns are 18 px wide from
     * x=140 and cover y 22 to 122.
     */
    final boolean onPointerPressed(int x, int y) {
        if(this.dialog!=null){
            return this.dialog.onPointerPressed(x, y);
        }

        // As with the keys, taps act only in state 1, so none changes the hero while the level-up
        // effect of state 2 plays.
        if(this.state != 1) {
            return true;
        }

        if(GraphicsUtil.isInRect(x, y, 70, 155, 128, 40)) {
            this.handleKey(-5);
        }

        for(int i = 0; i < 5; ++i) {
            // A tap during the preview slide is ignored, as the arrow keys are.
            if(GraphicsUtil.isInRect(x, y, 140 + i * 18, 22, 18, 100) && !this.scrolling) {
                this.selectedIndex = i;
                GraphicsUtil.textScroll = 0;
                this.scrolling = true;
            }
        }

        return true;
    }

    public final void onPopupResult(int pointerType, int pointerIndex) {
        // Clears the tips font cache and removes the dialog, so input returns to the screen.
        TipsPopup.getTipsFont().imageCache.clear();this.dialog = null;
    }

    /**
     * Maps each sprite file to its PNG; /UI_Hero.anu uses three sheets by index, and an unknown
     * path or index gives null.
     */
    private static String resolveImagePath(String spritePath, int sheetIndex) {
        String imagePath = null;
        if(spritePath.equals("/UI_Hero.anu")) {
            switch(sheetIndex) {
            case 0:
                imagePath = "/Map_UI.png";
                break;
            case 1:
                imagePath = "/Hero_UI.png";
                break;
            case 2:
                imagePath = "/UI_Build.png";
                break;
            default:
            }
        } else if(spritePath.equals("/hero_0.anu")) {
            imagePath = "/hero_0.png";
        } else if(spritePath.equals("/hero_1.anu")) {
            imagePath = "/hero_1.png";
        } else if(spritePath.equals("/hero_2.anu")) {
            imagePath = "/hero_2.png";
        } else if(spritePath.equals("/hero_3.anu")) {
            imagePath = "/hero_3.png";
        } else if(spritePath.equals("/hero_4.anu")) {
            imagePath = "/hero_4.png";
        } else if(spritePath.equals("/Effect_levelup.anu")) {
            imagePath = "/Effect_levelup2.png";
        }
        return imagePath;
    }

    /**
     * Called by SpriteLoader during loadSpriteData; the extra argument is not used.
     */
    public final Image[] loadImages(String path, int sheetIndex, int extra) {
        path = resolveImagePath(path, sheetIndex);
        return SpriteLoader.loadSingle(path);
    }

    /**
     * Loads a grid of frames from the resolved sheet using the given cell position and size.
     */
    public final Image[] loadImagesGrid(String path, int sheetIndex, int x, int y, int width, int height, int extra) {
        path = resolveImagePath(path, sheetIndex);
        return SpriteLoader.loadFrames(path, x, y, width, height);
    }
}

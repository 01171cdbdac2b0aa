/*
 * Runs the title screen as a small state machine. onShow loads the menu art while state 0 paints
 * the shared loading screen, then switches to state 1, where paint layers the background, a
 * three-row scrolling menu and drifting petals. Touch input is mapped onto onKeyPressed, which
 * moves selectedIndex around a six-entry main list or a three-entry campaign submenu and hands off
 * to other scenes through App.instance.setScene. While dialog is set it takes over painting and
 * input until onPopupResult clears it. The selection and submenu flags are static, so a new
 * MainMenu opens on the entry last left.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Scene: MainMenu - The title/main menu screen
 *
 * Menu states:
 *   state 0: loading resources
 *   state 1: main menu display + input
 *   state 2: exit confirmation dialog
 *   state 3: nothing drawn, keys ignored
 *   state 4: main menu with a "press left soft key to return" prompt
 */
public final class MainMenu extends Scene implements PopupListener {
    /**
     * While set, paint and both input handlers go to this popup and the menu underneath is neither
     * drawn nor driven; onPopupResult clears it again.
     */
    private TipsPopup dialog;

    // UI images
    private Image optionImage;      // menu option buttons sprite
    private Image bgImage;          // background
    private Image titleImage;       // title logo
    private Image moonImage;        // moon/background element
    private Image womanImage;       // decorative character art
    private Image iconImage;        // selection indicator icons
    private Image starImage;        // stars
    private Image featherImage1;
    private Image featherImage2;

    // Menu selection state
    private static int selectedIndex = 0;
    /**
     * When true, input wraps selectedIndex within 6..8 and drawMenuItems draws sprite rows 6..8
     * instead of 0..5.
     */
    private static boolean campaignSubmenu = false;

    // Feather/petal particles
    private Petal currentPetal;
    /**
     * Live petals; each Petal constructor appends itself here, and drawPetals removes those that
     * drift past the left or top edge.
     */
    private ObjectList petals = new ObjectList();
    private Random random = new Random();

    /**
     * The loading screen is shared and created only once; a later MainMenu reuses whatever
     * loadingScreen already holds.
     */
    public MainMenu() {
        if (loadingScreen == null)
            loadingScreen = new LoadingScreen();
    }

    /**
     * Layout uses fixed coordinates for a 240x320 screen; anchors such as 3 (HCENTER|VCENTER), 17
     * (HCENTER|TOP), 36 (LEFT|BOTTOM) and 40 (RIGHT|BOTTOM) are the standard MIDP Graphics anchor
     * bits.
     */
    final void paint(Graphics g) {
        if (dialog != null) {
            dialog.paint(g);
            return;
        }

        // Any exception while drawing, such as a null image after a failed load, is printed and
        // the frame is left partly drawn rather than ending the paint call with an error.
        try {
            switch (state) {
                case 0: // Loading
                    loadingScreen.paint(g);
                    break;

                case 1: // Main menu
                    drawBackground(g);
                    drawMenuItems(g);
                    drawPetals(g);
                    break;

                case 2: // Exit confirmation
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    g.setColor(0xFFFFFF);
                    g.drawString("\u60a8\u786e\u5b9a\u8981\u9000\u51fa\u6e38\u620f\u5417\uff1f", 120, 160, 17);
                    // The left-aligned word sits above the left soft key, which onKeyPressed
                    // treats as leaving, and the right-aligned one above the right soft key, which
                    // returns to the menu.
                    g.drawString("\u662f", 0, 320, 36);
                    g.drawString("\u5426", 240, 320, 40);
                    break;

                case 3:
                    break;

                case 4: // Return-to-game prompt over the menu
                    drawBackground(g);
                    drawMenuItems(g);
                    drawPetals(g);
                    g.setColor(-1);
                    g.fillRoundRect(20, 120, 200, 80, 10, 10);
                    g.setColor(0);
                    GraphicsUtil.drawTextBox(g, 20, 120, 200, 80, "\u8bf7\u6309\u5de6\u8f6f\u4ef6\u952e\u8fd4\u56de\u6e38\u620f", 20);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void drawBackground(Graphics g) {
        int petalIdx = 0;
        int[] stars1 = {18, 30, 40, 190, 220};
        int[] stars2 = {18, 39, 10, 24, 34};
        int moonY = 0;
        int moonOff = 0;
        // (tick / 6) % 6 walks 0..5 and 3 - |v - 3| turns it into 0, 1, 2, 3, 2, 1, a 36-tick bob
        // of up to 3 pixels.
        int moonAnim = 3 - Math.abs((tick / 6) % 6 - 3);
        // Likewise 4 - |v - 4| over (tick / 20) % 8 gives 0..4..1, always a valid index into the
        // five-entry star tables; both indices are equal, so each step pairs stars1[k] with
        // stars2[k], for example k = 3 gives the point (190, 24).
        int starAnim1 = 4 - Math.abs((tick / 20) % 8 - 4);
        int starAnim2 = 4 - Math.abs((tick / 20) % 8 - 4);

        // Background image
        g.drawImage(bgImage, 120, 160, 3);
        // Moon
        int moonCenter = 160;
        // Centring at moonImage.getHeight() / 2 + moonAnim puts the image's top edge at y =
        // moonAnim, so the moon hangs from the top of the screen and dips 0 to 3 pixels.
        g.drawImage(moonImage, 120, moonCenter + moonImage.getHeight() / 2 - 160 + moonAnim, 3);

        // Stars
        for (int i = 0; i < 3; i++) {
            int rx = stars1[starAnim1] + 0;
            int ry = stars2[starAnim2] + 0;
            // starImage is a strip of three equal frames; sx selects frame i, and all three are
            // centred on the same animated point.
            int sx = 0 + i * (starImage.getWidth() / 3);
            GraphicsUtil.drawRegion(g, rx, ry, starImage, sx, 0, starImage.getWidth() / 3,
                    starImage.getHeight(), 3);
        }

        // Title
        g.drawImage(titleImage, 120, 110, 3);

        // Woman image (bottom right)
        g.drawImage(womanImage, 240, 320, 40);

    }

    /**
     * The option sprite holds nine rows (height / 9) in two columns: the left half is the plain
     * item, the right half the highlighted one.
     */
    private void drawMenuItems(Graphics g) {
        int lineSpacing = 0;
        // Over a 20-tick period this rises from 0 to 5 and falls to -9, as the cursor bob on the
        // stage map does; it nudges the arrow icons up and down.
        int animOffset = 5 - Math.abs(tick % 20 - 5);

        // Selection frame behind the middle item
        GraphicsUtil.drawRegion(g, 240 - womanImage.getWidth() - optionImage.getWidth() / 4, 242,
                iconImage, 0, iconImage.getHeight() / 2, iconImage.getWidth(), iconImage.getHeight() / 2, 3);

        // 3 visible menu items, the selected one in the middle
        int itemHeight = optionImage.getHeight() / 9;
        int startX = 240 - womanImage.getWidth();
        // Rows are anchored RIGHT|VCENTER (10) and stepped down by itemHeight, so starting one row
        // above 240 places the middle, selected row at y = 240, on the selection frame.
        int startY = 240 - itemHeight;

        if (campaignSubmenu) {
            // Submenu: items 6..8
            for (int y = selectedIndex - 1; y <= selectedIndex + 1; y++) {
                int col = 0;
                // Adding 3 before the modulo keeps the wrap positive: with selectedIndex 6, y runs
                // 5, 6, 7 and draws rows 8, 6, 7; with 8 it draws 7, 8, 6.
                int idx = (y + 3) % 3 + 6;
                int hl = 0;
                if (y == selectedIndex) {
                    col = optionImage.getWidth() / 2; // highlighted column
                }
                GraphicsUtil.drawRegion(g, startX, startY, optionImage,
                        col, idx * itemHeight, optionImage.getWidth() / 2, itemHeight, 10);
                startY += itemHeight;
            }
        } else {
            // Main list: items 0..5
            for (int i = selectedIndex - 1; i <= selectedIndex + 1; i++) {
                // Same wrap over six rows: selectedIndex 0 shows rows 5, 0, 1, and 5 shows 4, 5,
                // 0.
                int idx = (i + 6) % 6;
                int col = 0;
                if (i == selectedIndex) {
                    col = optionImage.getWidth() / 2;
                }
                GraphicsUtil.drawRegion(g, startX, startY, optionImage,
                        col, idx * itemHeight, optionImage.getWidth() / 2, itemHeight, 10);
                startY += itemHeight;
            }
        }

        // Animated indicator pair
        GraphicsUtil.drawRegion(g, 240 - womanImage.getWidth() - optionImage.getWidth() / 2 - 7,
                animOffset + 240, iconImage, iconImage.getWidth() / 3 << 1, 0,
                iconImage.getWidth() / 3, iconImage.getHeight() / 2, 3);
        // Both arrows use the icon strip's third column, since / binds tighter than << and width /
        // 3 << 1 is where that column starts; this copy is rotated 180 degrees and both move by
        // animOffset.
        GraphicsUtil.drawRegion(g, iconImage, iconImage.getWidth() / 3 << 1, 0,
                iconImage.getWidth() / 3, iconImage.getHeight() / 2,
                GraphicsUtil.TRANS_ROT180, 240 - womanImage.getWidth() - 5, 240 - iconImage.getHeight() / 4 + animOffset);

        // Top and bottom indicators
        int bottomItemY = 240 - iconImage.getHeight() / 4 + optionImage.getHeight() / 9 + 15;
        GraphicsUtil.drawRegion(g, 240 - womanImage.getWidth() - optionImage.getWidth() / 4,
                240 - optionImage.getHeight() / 9, iconImage, iconImage.getWidth() / 3, 0,
                iconImage.getWidth() / 3, iconImage.getHeight() / 2, 33);
        GraphicsUtil.drawRegion(g, iconImage, iconImage.getWidth() / 3, 0,
                iconImage.getWidth() / 3, iconImage.getHeight() / 2,
                GraphicsUtil.TRANS_ROT180,
                240 - womanImage.getWidth() - optionImage.getWidth() / 4 - 11, bottomItemY);

        // Extra icon over item 1 while stage 8 has not been reached
        if (selectedIndex == 1) {
            // Drawn from the icon strip's first column over the centre row only while item 1 is
            // selected and the stage is anything but 8.
            if (GameContext.getStage() != 8) {
                GraphicsUtil.drawRegion(g, 240 - womanImage.getWidth() - optionImage.getWidth() / 4,
                        240, iconImage, 0, 0, iconImage.getWidth() / 3,
                        iconImage.getHeight() / 2, 3);
            }
        }
    }

    private void drawPetals(Graphics g) {
        // A petal spawns on every third tick; an even nextInt picks the first image, while odd and
        // negative results pick the second.
        if (tick % 3 == 0) {
            // the new petal adds itself to the list
            if (random.nextInt() % 2 == 0)
                new Petal(petals, featherImage1);
            else
                new Petal(petals, featherImage2);
        }

        // Petals move only when painted, by subtracting dx and dy each frame, so they drift up and
        // left; update does nothing.
        for (int i = 0; i < petals.size; i++) {
            currentPetal = (Petal) petals.get(i);
            g.drawImage(currentPetal.image, currentPetal.x, currentPetal.y, 0);
            currentPetal.x -= currentPetal.dx;
            currentPetal.y -= currentPetal.dy;
            // Once either coordinate goes below zero the petal is unlinked by shifting every later
            // entry down one slot and shrinking size, which keeps the list's order.
            if (currentPetal.x < 0 || currentPetal.y < 0) {
                currentPetal = null;
                ObjectList list = petals;
                int idx = i;
                if (idx >= 0 && idx < list.size) {
                    list.items[idx] = null;
                    for (int j = idx + 1; j < list.size; ++j)
                        list.items[j - 1] = list.items[j];
                    list.size--;
                    System.gc();
                } else {
                    throw new IndexOutOfBoundsException(
                            new StringBuffer().append("the index [").append(idx)
                                    .append("] is not valid for this list with the size [")
                                    .append(list.size).append("].").toString());
                }
            }
        }
    }

    /**
     * Returns true for every key in every state unless an open dialog answers otherwise. Key codes
     * -1, -2, -5, -6 and -7 are handled as up, down, select, left soft key and right soft key.
     */
    final boolean onKeyPressed(int key) {
        if (dialog != null) {
            return dialog.onKeyPressed(key);
        }

        switch (state) {
            case 0: // loading
                // Any key during loading calls restart on the shared loading screen.
                loadingScreen.restart();
                break;

            case 2: // exit confirm
                if (key == -6) { // left soft (yes)
                    App.instance.midlet.notifyDestroyed();
                } else if (key == -7) { // right soft (no)
                    state = 1;
                }
                break;

            case 3:
                break;

            case 4: // return-to-game prompt
                if (key == -6) { // left soft (back)
                    state = 1;
                }
                break;

            // Reached in state 1, since there is no case 1, and in any other unlisted state.
            default:
                int itemCount = 6;
                switch (key) {
                    case -5: // select
                        Object dialog_ref = null;
                        switch (selectedIndex) {
                            case 0: // 挥军西征
                                System.out.println("\u6325\u519b\u897f\u5f81");
                                // Open the submenu (new game / continue / back)
                                campaignSubmenu = true;
                                // Jumping to 6 both enters the submenu range and puts its first
                                // entry in the middle row.
                                selectedIndex = 6;
                                break;

                            case 1: // 僵尸模式 (zombie mode)
                                System.out.println("\u50f5\u5c38\u6a21\u5f0f");
                                // Check if stage 8 has been reached
                                if (GameContext.getStage() >= 8) {
                                    BattleScreen zombieBattle = new BattleScreen();
                                    App.instance.setScene(zombieBattle);
                                } else {
                                    // Load tips popup
                                    dialog = new TipsPopup();
                                    dialog.showMessage("\u60a8\u5fc5\u987b\u5b8c\u6210\u201c\u6325\u519b\u897f\u5f81\u201d\u6a21\u5f0f\u540e\u624d\u80fd\u8fdb\u5165\u201c\u50f5\u5c38\u6a21\u5f0f\u201d", 1, this, true);
                                }
                                break;

                            case 2: // Help
                                // The page text comes from a bundled resource read by
                                // readTextResource; an unreadable file gives an empty page.
                                TextPage helpPage = new TextPage("\u5e2e\u52a9",
                                        readTextResource("/text/help.txt"), true);
                                App.instance.setScene(helpPage);
                                break;

                            case 3: // Settings
                                SoundSettingsScreen settings = new SoundSettingsScreen(this);
                                App.instance.setScene(settings);
                                break;

                            case 4: // 关于 (About)
                                TextPage aboutPage = new TextPage("\u5173\u4e8e",
                                        readTextResource("/text/about.txt"), true);
                                App.instance.setScene(aboutPage);
                                break;

                            case 5: // Quit (ask for confirmation)
                                state = 2;
                                break;

                            case 6: // 新游戏 (New Game)
                                int stageIdx = GameContext.getStage();
                                System.out.println("nStageIdx=" + stageIdx);
                                // Stage 0 or any stage of 8 or more starts at once; stages 1 to 7
                                // first open a confirmation popup.
                                if (stageIdx >= 8 || stageIdx == 0) {
                                    startNewGame();
                                } else {
                                    dialog = new TipsPopup();
                                    // The answer comes back through onPopupResult, which starts
                                    // the new game unless data is 16.
                                    dialog.show(1,
                                            "\u5f00\u59cb\u65b0\u6e38\u620f\u4f1a\u8986\u76d6\u5f53\u524d\u7684\u6e38\u620f\u5b58\u6863\uff0c\u662f\u5426\u7ee7\u7eed\uff1f",
                                            24, this, true);
                                }
                                break;

                            case 7: // 继续 (Continue)
                                System.out.println("\u7ee7\u7eed");
                                // From stage 8 on a popup is shown and the scene stays; otherwise
                                // stopAndRelease is called on the sound player before the stage
                                // map opens.
                                if (GameContext.getStage() >= 8) {
                                    dialog = new TipsPopup();
                                    dialog.showMessage("\u60a8\u5df2\u7ecf\u5b8c\u6210\u6240\u6709\u6218\u5f79\uff0c\u8bf7\u6309\u201c\u65b0\u6e38\u620f\u201d\u91cd\u65b0\u5f00\u59cb\u6216\u8005\u6311\u6218\u201c\u50f5\u5c38\u6a21\u5f0f\u201d", 1, this, true);
                                } else {
                                    // Continue from current stage
                                    SoundPlayer.getInstance().stopAndRelease();
                                    StageMapScreen mapMgr = new StageMapScreen();
                                    App.instance.setScene(mapMgr);
                                }
                                break;

                            case 8: // Back to the main list
                                campaignSubmenu = false;
                                // Leaving the submenu returns to entry 0, the item that opened it.
                                selectedIndex = 0;
                                break;
                        }
                        break;

                    case -2: // down
                        if (!campaignSubmenu) {
                            // Down wraps forward: 5 goes to 0, and in the submenu 8 goes to 6.
                            selectedIndex = (selectedIndex + 1) % itemCount;
                        } else {
                            int offset = selectedIndex - 6;
                            selectedIndex = (offset + 1) % 3 + 6;
                        }
                        break;

                    case -1: // up
                        if (!campaignSubmenu) {
                            // Adding itemCount before subtracting keeps the value non-negative, so
                            // 0 goes to 5; in the submenu adding 2 modulo 3 steps back one, so 6
                            // goes to 8.
                            selectedIndex = (selectedIndex + itemCount - 1) % itemCount;
                        } else {
                            int offset = selectedIndex - 6;
                            selectedIndex = (offset + 2) % 3 + 6;
                        }
                        break;
                }
                break;
        }
        return true;
    }

    /**
     * Taps are turned into key codes and run through onKeyPressed, so touch follows every rule of
     * the key path; the event is reported as handled even when no rectangle is hit.
     */
    final boolean onPointerPressed(int x, int y) {
        if (dialog != null) {
            return dialog.onPointerPressed(x, y);
        }

        // Up button
        if (GraphicsUtil.isInRect(x, y, 55, 185, 53, 34)) {
            onKeyPressed(-1); // up
            return true;
        }
        // Down button
        if (GraphicsUtil.isInRect(x, y, 55, 275, 53, 34)) {
            onKeyPressed(-2); // down
            return true;
        }
        // Select button
        if (GraphicsUtil.isInRect(x, y, 45, 234, 75, 22)) {
            onKeyPressed(-5); // select
            return true;
        }
        return true;
    }

    final void update() {
    }

    // Loading progress helper
    private static void reportProgress(int percent) {
        // Static and tolerant of a missing loading screen: progress reports are then dropped.
        if (loadingScreen == null)
            return;
        loadingScreen.setTarget(percent);
    }

    /**
     * Loads synchronously while state stays 0, reporting 0, 20, 40, 60, 80, 90 and 100 percent to
     * the loading screen between groups of images; the splash music starts just before the last
     * report.
     */
    final void onShow() {
        try {
            reportProgress(0);
            optionImage = GraphicsUtil.loadImage("/menu_option.png");
            bgImage = GraphicsUtil.loadImage("/menu_bg.png");
            reportProgress(20);
            titleImage = GraphicsUtil.loadImage("/menu_title.png");
            moonImage = GraphicsUtil.loadImage("/menu_moon.png");
            reportProgress(40);
            Image manImage = GraphicsUtil.loadImage("/menu_man.png");
            womanImage = GraphicsUtil.loadImage("/menu_woman.png");
            reportProgress(60);
            iconImage = GraphicsUtil.loadImage("/menu_someicon.png");
            Image copyrightImage = GraphicsUtil.loadImage("/menu_copyright.png");
            reportProgress(80);
            starImage = GraphicsUtil.loadImage("/menu_star.png");
            featherImage1 = GraphicsUtil.loadImage("/menu_feihua1.png");
            featherImage2 = GraphicsUtil.loadImage("/menu_feihua2.png");
            reportProgress(90);
            SoundPlayer.getInstance().play("splash.mid");
            reportProgress(100);
            // Busy-waits until the loading screen has finished its last redraw, then switches to
            // the menu; a load failure still lands on state 1.
            while (loadingScreen.redrawPending) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        state = 1; // show menu
    }

    final void onHide() {
    }

    /**
     * Every result, whatever eventType, ends by clearing the tips font's image cache and dropping
     * dialog, so the next paint and key press reach the menu again; only eventType 1 with data
     * other than 16 starts a new game first.
     */
    public final void onPopupResult(int eventType, int data) {
        switch (eventType) {
            case 1:
                if (data != 16) {
                    startNewGame();
                }
                break;
        }

        BitmapFont bitmapFont = TipsPopup.getTipsFont();
        bitmapFont.imageCache.clear();
        dialog = null;
    }

    /**
     * Stops the music, deletes the save store and then calls initRecordStore, so initialisation
     * runs after the old store is gone, before the history scene opens.
     */
    private static void startNewGame() {
        SoundPlayer.getInstance().stopAndRelease();
        RecordStoreHelper.deleteRecordStore("cangbai");
        GameContext.initRecordStore();
        HistoryScene historyScene = new HistoryScene();
        App.instance.setScene(historyScene);
    }

    // Read a UTF-8 text resource
    private String readTextResource(String resourcePath) {
        InputStream is = null;
        try {
            is = getClass().getResourceAsStream(resourcePath);
            DataInputStream dis = new DataInputStream(is);
            int available = dis.available();
            if (available <= 0)
                available = 1024;

            byte[] buffer = new byte[available];
            int b;
            int i = 0;
            while ((b = dis.read()) != -1) {
                buffer[i++] = (byte) b;
            }

            // Always skip the first 3 bytes (UTF-8 BOM)
            byte[] noBom = new byte[buffer.length - 3];
            System.arraycopy(buffer, 3, noBom, 0, noBom.length);

            String result = new String(noBom, "UTF-8");
            // Unfilled buffer bytes decode as U+0000 characters, which trim removes: a 600-byte
            // file read into the 1024-byte fallback gives 597 bytes of text plus 424 zero bytes,
            // and trim drops the NULs.
            return result.trim();
        } catch (Exception e) {
            e.printStackTrace();
            // Failures yield an empty string, so callers always get a String back.
            return "";
        } finally {
            // The stream is closed on success and on an exception alike.
            try {
                is.close();
            } catch (Exception e) {
            }
        }
    }
}

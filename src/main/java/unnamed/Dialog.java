/*
 * Shows a three-step SMS purchase prompt over whichever scene owns it: confirmation, then sending,
 * then result. Construction reads the prompt text from the SmsBilling config row for the dialog
 * id, and loads the config first if it is not yet loaded. Confirming in state 0 starts an
 * SmsBilling request that is handed this dialog. The public state and success fields then choose
 * the result screen. On the cancel, failure and success paths, the dialog id picks the
 * owner-specific step, and the owner is cast to the screen type that id group belongs to.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Dialog {
    /**
     * Public phase: 0 asks for confirmation, 1 shows sending, 2 shows the result. Any other value
     * paints nothing, and onKey does not consume keys in that case.
     */
    public int state;
    /**
     * Passed to SmsBilling.start and compared with 3 before a follow-up purchase is offered.
     * Nothing in this class changes it from 0.
     */
    public int attempts;
    private Scene owner;
    /**
     * Read only in state 2, to choose between the success and failure screens.
     */
    public boolean success;
    private SmsBilling smsSender;
    public int dialogId;
    private String message;

    public Dialog(Scene scene, int id) {
        owner = scene;
        // the id of dialog
        this.dialogId = id;
        this.attempts = 0;
        // Ids start at 1, so id n reads config row n-1. An id of 0, or one past the table, throws
        // ArrayIndexOutOfBoundsException.
        if (SmsBilling.config == null) {
            SmsBilling.loadConfig();
        }
        // tip message to show with sms confirmation billing
        this.message = SmsBilling.config[this.dialogId - 1][SmsBilling.messageIndex];
    }
    
    public final void paint(Graphics g) {
        switch (this.state) {
            case 0:
                // The left label sits bottom-left and confirms; the right label sits bottom-right
                // and cancels, matching onKey's -6/-5 and -7 handling.
                drawDialogFrame(g, message, "\u786e\u5b9a", "\u53d6\u6d88");
                break;

            case 1:
                // Overwrites the tip text with fixed sending text. Both labels are empty because
                // onKey does not handle state 1.
                this.message = "\u6b63\u5728\u53d1\u9001\u77ed\u4fe1\uff0c\u8bf7\u7a0d\u5019\u2026\u2026";
                drawDialogFrame(g, message, "", "");
                break;
            case 2:
                // Success shows only a left label and failure only a right label, yet onKey in
                // state 2 acts on any key.
                if (success) { //have success
                    drawDialogFrame(g, "\u8ba2\u8d2d\u6210\u529f", "\u786e\u5b9a", "");
                    break;
                }
                drawDialogFrame(g, "\u8ba2\u8d2d\u5931\u8d25", "", "\u8fd4\u56de");
                break;

        }
    }

    /**
     * Cancel or failure path: undoes the purchase screen for the owner chosen by dialog id. The
     * owner must be that id group's screen type or the cast throws ClassCastException. Ids outside
     * 1 to 20 fall to the default and assume a BattleScreen.
     */
    private void goBack() {
        switch (this.dialogId) {
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                ((ShopMenu) null).setState(0);
                return;
            // Id 10 returns the battle screen to state 4, while the default ids go to state 1;
            // both drop the tutorial.
            case 10:
                ((BattleScreen) owner).setState(4);
                ((BattleScreen) owner).tutorial = null;
                return;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                TowerUpScreen towerUp;
                (towerUp = (TowerUpScreen) this.owner).subScreen = null;
                // Refreshes skillLearned from stored data so the upgrade screen matches what was
                // saved.
                towerUp.skillLearned = GameContext.loadBestScores();
                return;
            case 19:
            case 20:
                ((HeroSelectScreen) this.owner).subScreen = null;
                return;
            case 2:
            case 3:
                // Ids 2 and 3 belong to the build screen, so closing the dialog reinitialises
                // the build screen and detaches it.
                GameContext.instance.buildScreen.init();
                GameContext.instance.buildScreen.dialog = null;
                return;
            case 1:
                // Id 1 leaves the owner behind and replaces the scene with a fresh main menu.
                MainMenu menu = new MainMenu();
                App.instance.setScene(menu);
                return;
            default:
                ((BattleScreen) this.owner).setState(1);
                ((BattleScreen) this.owner).tutorial = null;
        }
    }

    private static void drawDialogFrame(Graphics g, String message, String leftText, String rightText) {
        // Clears the full 240x320 screen to black, then draws the message in white; setColor(-1)
        // keeps the low 24 bits, 0xFFFFFF.
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(-1);
        GraphicsUtil.drawTextBox(g, 0, 0, 240, 300, message);
        g.setColor(0xFF9966);
        // Anchor 36 is LEFT|BOTTOM and 40 is RIGHT|BOTTOM, which pins the two labels to the bottom
        // corners.
        g.drawString(leftText, 0, 320, 36);
        g.drawString(rightText, 240, 320, 40);
    }

    /**
     * The dialog is driven by keys; App already turns taps on the bottom corners into the soft
     * keys, so a tap is only consumed while the dialog is open.
     */
    public final boolean onPointerPressed(int x, int y) {
        return true;
    }

    /**
     * Returns true when the key is consumed. State 1 and unknown states return false so the caller
     * can handle the key.
     */
    public final boolean onKey(int keyCode) {
        switch (this.state) {
            case 0:
                if (keyCode == -6 || keyCode == -5) {
                    this.state = 1;
                    (this.smsSender = new SmsBilling()).start(this, this.dialogId, this.attempts);
                } else if (keyCode == -7) {
                    goBack();
                }
                return true;
            // In the result state any key closes or advances the dialog, not only the labelled
            // one.
            case 2:
                if (success) {
                    switch (this.dialogId) {
                        case 1:
                            if (this.owner instanceof StageMapScreen) {
                                ((StageMapScreen) this.owner).setState(1);
                                return true;
                            }
                            if (this.owner instanceof BattleScreen) {
                                ((BattleScreen) this.owner).setState(1);
                            }
                            return true;
                        case 2:
                            // Id 2 selects slots 0 and 1 for its purchase, then rebuilds the build
                            // screen the same way as id 3.
                            for (int slot = 0; slot < 2; ++slot) {
                                SmsBilling.selectSlot(this.dialogId, slot);
                            }
                            GameContext.instance.buildScreen.init();
                            GameContext.instance.buildScreen.dialog = null;
                            return true;
                        case 3:
                            GameContext.instance.buildScreen.init();
                            GameContext.instance.buildScreen.dialog = null;
                            return true;
                        case 4:
                        case 6:
                        case 8:
                            // offer the follow-up purchase while attempts remain
                            if (this.attempts < 3) {
                                ((TowerUpScreen) this.owner).subScreen = new Dialog(this.owner, this.dialogId + 1);
                                return true;
                            }
                            break;
                        case 5:
                        case 7:
                        case 9:
                            break;
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                            ((ShopMenu) null).setState(0);
                            return true;
                        case 19:
                            // Id 19 selects five slots, 0 to 4; id 20 only closes the sub-screen.
                            for (int slot = 0; slot < 5; ++slot) {
                                SmsBilling.selectSlot(this.dialogId, slot);
                            }
                            ((HeroSelectScreen) this.owner).subScreen = null;
                            return true;
                        case 20:
                            ((HeroSelectScreen) this.owner).subScreen = null;
                            return true;
                        // Id 10 and any unlisted id clear the battle tutorial and return to battle
                        // state 1.
                        default:
                            BattleScreen battle;
                            (battle = (BattleScreen) this.owner).tutorial = null;
                            battle.setState(1);
                            return true;
                    }
                    // Reached only by break from ids 4 to 9: closes the upgrade sub-screen and
                    // refreshes skillLearned, as goBack does.
                    TowerUpScreen towerUp;
                    (towerUp = (TowerUpScreen) this.owner).subScreen = null;
                    towerUp.skillLearned = GameContext.loadBestScores();
                } else {
                    // A failed purchase takes the same path as cancelling.
                    this.goBack();
                }
                return true;
            default:
                return false;
        }
    }
}

/*
 * Runs one battle stage as a numbered state machine. setState runs the entry work for a state and
 * then stores it. paint draws the field and the overlay for the current state. onKeyPressed,
 * onPointerPressed and update move between states in response to input and to the camera position.
 * The shared GameContext in session supplies the map, the unit lists, the spawner and the
 * sub-screens that states create and drop. onShow must run first: it loads every asset, binds this
 * screen to the context and enters the camera tour, state 12, which leads into the stage dialogue
 * or, on stage 8, the endless-mode popup.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements PopupListener through onPopupResult, which gets the answer of each TipsPopup created
 * here with this screen as listener. Implements ImageLoader through loadImages and loadImagesGrid;
 * SpriteLoader calls these back when this screen is passed in while loading .anu sprite data, so
 * each image index of a sprite file can be turned into a .png path.
 */
final public class BattleScreen extends Scene implements PopupListener, ImageLoader {
   /**
    * Shared game state, taken from GameContext.getInstance in onShow and set back to null in
    * onHide. Almost every method reads it, so those methods may only run between those two calls.
    */
   private GameContext session;
   /**
    * Modal popup. While it is non-null, onKeyPressed and onPointerPressed hand every event to it,
    * and paint draws it last over any state. onPopupResult sets it back to null, except when it
    * opens a follow-up popup.
    */
   private TipsPopup dialog;
   /**
    * Story dialogue shown in state 10. A buildStageDialog method builds it, and it is dropped,
    * with its portraits, once it reports finished.
    */
   private DialogBox dialogue;
   /**
    * Whether music was playing when the pause menu opened. Leaving the menu reads it to decide
    * whether to resume playback, and row 3 uses it to pick its label.
    */
   private boolean musicOn;
   /**
    * Skill effect created on entering state 11. After the screen returns to state 1 it is still
    * drawn there, and it is set to null once isEffectActive turns false.
    */
   private SkillScene spell;
   /**
    * Intro animation for states 4 to 6. It is loaded on the first drawCombatIntro call and set to
    * null again when state 6 hands over to combat.
    */
   private PopupPanel combatAnim;
   /**
    * HUD frame sprite, loaded in onShow and drawn first by drawHud.
    */
   private PopupPanel fieldAnim;
   /**
    * Unlock banner and the unlocked hero's sprite for state 16, created in setState(16). towerAnim
    * and towerSprite play the same part for the tower unlock in state 17.
    */
   private PopupPanel heroAnim;
   private PopupPanel heroSprite;
   private PopupPanel towerAnim;
   private PopupPanel towerSprite;
   /**
    * Strip of seven softkey labels stacked vertically. drawSoftkeyBarImpl picks one row per label
    * number.
    */
   private Image softkeyTxt;
   /**
    * Softkey background. Its left half sits under the left label and its right half under the
    * right label.
    */
   private Image softkeyBg;
   /**
    * Bubble drawn beside the cursor in state 3, behind the two placement bonus values.
    */
   private Image addvalueBg;
   /**
    * Name and level plate that slides out above the tower under the cursor in states 1 and 13. Its
    * size is cached in infoBarW and infoBarH at load time.
    */
   private Image infoBar;
   private int infoBarW;
   private int infoBarH;
   /**
    * Level label drawn on the plate. towerLvW is its width, used to place the level number just
    * after it.
    */
   private Image towerLv;
   private int towerLvW;
   /**
    * Icon strip read as three equal parts. Part 0 is drawn before each bonus number and part 2
    * after it.
    */
   private Image addvalueIco;
   /**
    * Digit strip for drawNumber. The code treats its width as ten glyphs, so one digit is
    * getWidth() / 10 wide. numYellow is used the same way.
    */
   private Image numSmall;
   private Image numYellow;
   /**
    * Pause panel, loaded lazily by drawPauseMenu. It is set to null when the menu closes with key
    * -7, so the next pause reloads it and replays the slide-in.
    */
   private PopupPanel pauseMenu;
   private Image popmsgOption;
   /**
    * Tick at which the pause panel was loaded. The panel slides in over the three ticks after it.
    */
   private int pauseStartTick;
   /**
    * Selected pause row, from 0 to menuItems.length - 1. It is kept between pauses, except on
    * stage 8, where setState(8) resets it to 1 because row 0 is hidden there.
    */
   private int menuSel;
   /**
    * Translucent tile used to dim the whole screen behind overlays, and as the background of the
    * scrolling tip strip.
    */
   private Image alphaBlock;
   /**
    * Tint laid over the map on stage 4 only; onShow loads it only for that stage.
    */
   private Image alphaBlue;
   /**
    * Cooldown mask drawn over each skill icon and cut to the current bar height.
    */
   private Image maskBlue;
   /**
    * Five skill icons side by side, each getWidth() / 5 wide. The same size is used for drawing
    * and for the pointer hit tests at x = 60 + i * 25, y = 298.
    */
   private Image skillIcons;
   /**
    * Blinking prompt shown at the bottom while the skill is ready.
    */
   private Image pressImg;
   /**
    * Five wave type icons side by side, picked by the waveType value worked out in drawField.
    */
   private Image queueImg;
   /**
    * Nine portrait slots, indexed by head number. loadDialogHeads fills only the slots a dialogue
    * uses, and a finished dialogue clears them all.
    */
   private Image[] dialogHeads;
   /**
    * Source image for the kill counter strip drawn on stage 8.
    */
   private Image heroUi;
   /**
    * Selected skill slot, 0 to 4. Slot 2 is the hero skill. Slots 0, 1, 3 and 4 map to indices 0
    * to 3 by subtracting one from the slots above 2. It starts on 2.
    */
   private int skillSel;
   /**
    * Time in milliseconds at which the running cooldown began, or 0 when the skill is ready. It is
    * set when a cast's effect becomes active, pushed forward by setState(1) after each pause, and
    * reset to 0 by drawHud once the cooldown has passed.
    */
   private long skillStart;
   /**
    * Text scrolled across the bottom strip by drawHud; null hides the strip.
    */
   public String tipText;
   /**
    * Current x of the scrolling tip. It moves 3 pixels left per HUD draw and is reset to 120.
    */
   private int tipX;
   /**
    * When true, the tip starts again at x = 120 after scrolling off; when false, it is cleared
    * instead. It starts true and updateTip sets it false.
    */
   private boolean tipFlag;
   /**
    * State entered when the story dialogue ends. Each buildStageDialog branch sets it, except the
    * first branch, which only runs when it already holds 5 and keeps that value.
    */
   public int nextState;
   /**
    * Key settings page for state 14. setState(14) creates it, and it is released when that state
    * is left.
    */
   private KeySettingScene keySettings;
   /**
    * Text page for state 15. setState(15) creates it from menuSel, and it is dropped on key -7.
    */
   private Scene infoScreen;
   public Dialog tutorial;
   /**
    * Set by the dialogue branches that lead to state 18. When it is set, the scoreboard's
    * nextScreen becomes 1 after the dialogue.
    */
   private boolean retreatFlag;
   /**
    * Public flag cleared on entering state 4.
    */
   public boolean stateDirty;
   /**
    * Tile column and row to move the cursor and camera to once the current dialogue finishes; null
    * when none is queued.
    */
   public int[] pendingTarget;
   /**
    * Time a pause began while a skill was cooling, or 0. While it is non-zero, the cooldown checks
    * measure up to this moment instead of now.
    */
   private long pauseStart;
   /**
    * Time that pause ended, stored by setState(1). It is reset with pauseStart when a skill is
    * cast.
    */
   private long pauseEnd;
   /**
    * True from a cast until drawHud sees that the cooldown has passed. Pause times are recorded
    * only while it is true.
    */
   private boolean skillCooling;
   /**
    * Badge image built in onShow. On stage 8 it frames the kill count; on other stages it is a
    * one-character mark drawn where the wave queue ends.
    */
   private Image killedBadge;
   /**
    * How far the tower info plate has slid into view, in pixels. It is reset to 0 whenever no
    * usable tower is under the cursor.
    */
   private int globalTimer;
   /**
    * Tick at which the combat intro was loaded. State 6 waits 40 ticks from it before entering
    * combat.
    */
   private int introStart;
   /**
    * Last cooldown bar height worked out in state 1. It is reused while other states show the HUD,
    * so the bar stays still there.
    */
   private long skillBarLen;
   /** Reusable buffer for sorting game objects by Y position (size 500). */
   private Actor[] units;
   /**
    * Set after the first hero skill cast on stage 4 writes its record byte, so that write happens
    * once per visit to this screen.
    */
   private boolean skillLearned;
   /**
    * Pause menu labels. Entry 3 is only a prefix; at draw time it is replaced by a label that
    * depends on musicOn.
    */
   private static String[] menuItems;
   /**
    * Position reached in the hidden key sequences. Both sequences share it.
    */
   private int cheatIndex;
   private static int[] cheatKeysA;
   private static int[] cheatKeysB;

   /**
    * Sets the fields that need non-default values before onShow: the hero skill slot is selected,
    * tips loop, and the info plate starts hidden.
    */
   public BattleScreen() {
      this.skillSel = 2;
      this.tipFlag = true;
      this.globalTimer = 0;
   }

   /**
    * Draws the current state. Most states first call drawField, which also draws the HUD, and then
    * add their overlay; states 0 and 15 draw only their own screen. Some branches also change
    * state while drawing, such as the tutorial hand-off and the end of a skill cast, so paint is
    * part of the state flow and not only output.
    */
   final void paint(Graphics g) {
      switch(this.state) {
      case 0:
         Scene.loadingScreen.paint(g);
         break;
      case 1:
         this.drawField(g);
         this.drawSoftkeys(g, 2, 3);
         // A stage event, when present, draws its effect over the field. While it is set,
         // onKeyPressed swallows every key in state 1.
         if(this.session.stageEvents != null) {
            this.session.stageEvents.drawEffect(g);
         }

         // Tutorial hand-off: once the tutorial at step 16 reports finished, the screen enters
         // guide state 13 and the tutorial moves on to step 17.
         if(this.session.tutorial != null && this.session.tutorial.finished && this.session.tutorial.state == 16) {
            this.setState(13);
            this.session.tutorial.setStage(17);
         }

         // After state 11 returns to combat the spell is still held here, so its effect keeps
         // drawing over the field until it reports inactive.
         if(this.spell != null) {
            this.spell.paint(g);
            if(!this.spell.isEffectActive()) {
               this.spell = null;
            }
         }

         this.drawTowerInfo(g);
         break;
      case 2:
         this.drawField(g);
         if(this.session.buildScreen != null) {
            // build menu drawing
            TowerBuildScreen build = this.session.buildScreen;
            // Build screen state 0 means it is still loading. The screen is blacked out, with a
            // one-pixel margin past each edge, and a wait message is drawn with anchor 17 (TOP |
            // HCENTER) at the screen centre.
            if(build.state == 0) {
               g.setColor(0);
               g.fillRect(-1, -1, 242, 322);
               g.setColor(16777215);
               g.drawString("请稍候……", 120, 160, 17);
            } else if(build.alert != null) {
               build.alert.paint(g);
            } else {
               // animTick goes up by one per paint. It drives the tower preview, which shows one
               // frame per three ticks, and the arrow bob.
               ++build.animTick;
               g.drawImage(TowerBuildScreen.offscreenImage, 120, 160, 3);
               GraphicsUtil.drawNumber(g, build.yellowNumberImage, "" + GameContext.instance.unlockThreshold, 166, 10, 20);
               build.paintCarousel(g);
               build.paintTowerInfo(g);
               // A locked tower gets no animated preview.
               if(!TowerBuildScreen.towers[build.selectedIndex].locked) {
                  TowerBuildScreen.towers[build.selectedIndex].drawFrame(g, 190, 220, build.animTick / 3);
               }

               int bannerW = build.arrowImage.getWidth();
               int bannerH = build.arrowImage.getHeight();
               // bob runs 0, 1, 2, 1 as animTick % 4 runs 0 to 3. The left arrow moves right by
               // bob and the mirrored right arrow moves left by the same amount, so the pair
               // pulses in and out together.
               int bob = 2 - Math.abs(build.animTick % 4 - 2);
               g.drawImage(build.arrowImage, bob + 94, 100, 17);
               int mirrorX = 146 - bannerW / 2;
               GraphicsUtil.drawRegion(g, build.arrowImage, 0, 0, bannerW, bannerH, GraphicsUtil.TRANS_MIRROR, mirrorX - bob, 100);
               // Uses the build screen's own softkey images and no indent, so the bar sits flush
               // with the screen edges.
               drawSoftkeyBarImpl(g, 0, 1, build.stateManager.softkeyBg, build.stateManager.softkeyTxt, false);
               if(build.dialog != null) {
                  build.dialog.paint(g);
               }
            }
         }

         if(this.session.tutorial != null) {
            this.session.tutorial.paint(g);
         }
         break;
      case 3:
         this.drawField(g);
         this.drawSoftkeys(g, -1, 1);
         if(this.session.buildScreen != null) {
            // The preview tower is the build screen's selected tower, which setState(3) put on the
            // map at the cursor.
            Tower tower = this.session.buildScreen.getSelectedTower();
            // bonusBase is the layer under the cursor. The two bonuses are 6 and 7 times it; for
            // example layer 2 gives 12 and 14.
            int bonusBase = this.session.map.getCursorLayer();
            int[] cursorPixel = this.session.map.getCursorPixel();
            tower.paint(g);
            // The bonuses are stored on the tower while painting, and placement copies them into
            // the new tower, so the values placed are the ones from the last frame drawn. An
            // illegal spot resets both to 0.
            if(!tower.canPlace()) {
               tower.damageBonus = 0;
               tower.rangeBonus = 0;
            } else {
               // The bubble sits 20 pixels right of and 50 pixels above the cursor cell, in screen
               // space. Each row's text starts 30 pixels into the bubble, and the second row is 17
               // pixels below the first.
               int bubbleX = cursorPixel[0] - GameMap.cameraX + 20;
               int rowY = cursorPixel[1] - GameMap.cameraY - 50;
               g.drawImage(this.addvalueBg, bubbleX, rowY, 20);
               int textX = bubbleX + 30;
               rowY += 5;
               int iconW = this.addvalueIco.getWidth() / 3;
               int iconH = this.addvalueIco.getHeight();
               GraphicsUtil.drawRegion(g, textX, rowY, this.addvalueIco, 0, 0, iconW, iconH, 20);
               textX += iconW;
               String upperText = "" + bonusBase * 6;
               tower.damageBonus = bonusBase * 6;
               GraphicsUtil.drawNumber(g, this.numSmall, upperText, textX, rowY, 20);
               // The closing icon goes after the digits. One digit is numSmall.getWidth() / 10
               // wide, so a two-digit value shifts the icon by twice that.
               GraphicsUtil.drawRegion(g, textX + upperText.length() * this.numSmall.getWidth() / 10, rowY, this.addvalueIco, iconW << 1, 0, iconW, iconH, 20);
               rowY += 17;
               textX = bubbleX + 30;
               GraphicsUtil.drawRegion(g, textX, rowY, this.addvalueIco, 0, 0, iconW, iconH, 20);
               textX += iconW;
               String lowerText = "" + bonusBase * 7;
               tower.rangeBonus = bonusBase * 7;
               GraphicsUtil.drawNumber(g, this.numSmall, lowerText, textX, rowY, 20);
               GraphicsUtil.drawRegion(g, textX + lowerText.length() * this.numSmall.getWidth() / 10, rowY, this.addvalueIco, iconW << 1, 0, iconW, iconH, 20);
            }
         }

         if(this.session.tutorial != null) {
            this.session.tutorial.paint(g);
         }
         break;
      case 4:
         this.drawField(g);
         // States 4 to 6 dim the field and play one sequence of the intro sprite: 2 for state 4, 1
         // for state 5 and 0 for state 6. Only states 4 and 5 show a softkey, and only state 6
         // leaves by itself.
         GraphicsUtil.fillImage(g, 0, 0, 240, 320, this.alphaBlock);
         this.drawCombatIntro(g, 2);
         this.drawSoftkeys(g, 0, -1);
         break;
      case 5:
         this.drawField(g);
         GraphicsUtil.fillImage(g, 0, 0, 240, 320, this.alphaBlock);
         this.drawCombatIntro(g, 1);
         this.drawSoftkeys(g, 0, -1);
         break;
      case 6:
         this.drawField(g);
         GraphicsUtil.fillImage(g, 0, 0, 240, 320, this.alphaBlock);
         this.drawCombatIntro(g, 0);
         break;
      case 7:
      case 18:
      case 19:
         this.drawField(g);
         // States 7, 18 and 19 all draw the mission scoreboard, which setState creates for each of
         // them.
         this.session.scoreboard.paint(g);
         break;
      case 8:
         this.drawField(g);
         this.drawPauseMenu(g);
         this.drawSoftkeys(g, 0, 1);
         break;
      case 9:
         this.drawField(g);
         if(this.session.upgradePanel != null) {
            this.session.upgradePanel.paint(g);
         }

         if(this.session.tutorial != null) {
            this.session.tutorial.paint(g);
         }
         break;
      case 10:
         this.drawField(g);
         // The dimming is only added when no enemies are on the field, the case in which the stage
         // dialogue builders play the opening scene.
         if(this.session.enemies.count == 0) {
            GraphicsUtil.fillImage(g, 0, 0, 240, 320, this.alphaBlock);
         }

         // Any exception from the dialogue's paint is swallowed, so the frame still finishes and
         // the modal popup is still drawn over it.
         try {
            this.dialogue.paint(g);
         } catch (Exception e) {
            ;
         }
         break;
      case 11:
         this.drawField(g);
         // State 11 relies on the spell that setState(11) created.
         this.spell.paint(g);
         // As soon as the effect is active, combat resumes and the cooldown clock starts. The
         // spell stays set and state 1 draws it from then on.
         if(this.spell.isEffectActive()) {
            this.setState(1);
            this.skillStart = System.currentTimeMillis();
         } else if(this.spell.isFinished()) {
            // state was just set to 1 above when active, so this check only matters if the spell
            // changed state during paint.
            if(this.state != 18 && this.state != 10) {
               this.setState(1);
            }

            this.skillStart = System.currentTimeMillis();
            this.spell = null;
            GameContext context = GameContext.instance;
            // Tutorial step 18 waits for a skill cast. Once the cast is over, the screen returns
            // to the guide state and the tutorial moves on to step 19.
            if(context.tutorial != null && context.tutorial.state == 18) {
               context.screens.setState(13);
               context.tutorial.setStage(19);
            }
         }

         // drawField has already drawn the HUD; drawing it again here puts the HUD on top of the
         // spell's output.
         this.drawHud(g);
         break;
      case 12:
         this.drawField(g);
         this.drawSoftkeys(g, 2, 3);
         break;
      case 13:
         this.drawField(g);
         this.drawSoftkeys(g, 2, 3);
         this.drawTowerInfo(g);
         if(this.session.tutorial != null) {
            this.session.tutorial.paint(g);
         }
         break;
      case 14:
         // Key settings replace any scoreboard; paint clears it here as well as in setState(14).
         if(this.session.scoreboard != null) {
            this.session.scoreboard = null;
         }

         this.drawField(g);
         GraphicsUtil.fillImage(g, 0, 0, 240, 320, this.alphaBlock);
         this.keySettings.paint(g);
         this.drawSoftkeys(g, 0, -1);
         break;
      case 15:
         this.infoScreen.paint(g);
         break;
      case 16:
         this.drawField(g);
         GraphicsUtil.fillImage(g, 0, 0, 240, 320, this.alphaBlock);
         this.drawSoftkeys(g, 4, -1);
         this.heroAnim.paint(g);
         // The hero sprite appears from frame 18 of the banner and the hero's name from frame 26.
         // Once the banner reaches its last frame, it is held there until a key moves on.
         if(this.heroAnim.frame >= 18) {
            this.heroSprite.paint(g);
            if(this.heroAnim.frame >= 26) {
               g.setColor(-1);
               // GameConfig.heroUnlocks gives the hero unlocked by the current stage, and that
               // index picks the name.
               App.instance.font.drawAligned(g, GameConfig.heroNames[GameConfig.heroUnlocks[GameContext.getStage()]], 135, 130, 33);
            }

            if(this.heroAnim.frame >= this.heroAnim.getFrameCount() - 1) {
               this.heroAnim.setFrame(this.heroAnim.getFrameCount() - 1);
            }
         }

         // The banner and the sprite advance on every second paint only, which halves their speed.
         if(this.tick % 2 == 0) {
            this.heroAnim.update();
            this.heroSprite.update();
         }
         break;
      case 17:
         this.drawField(g);
         GraphicsUtil.fillImage(g, 0, 0, 240, 320, this.alphaBlock);
         this.drawSoftkeys(g, 4, -1);
         this.towerAnim.paint(g);
         // Same timing as state 16, showing the tower's name from entry 0 of its towerInfo row.
         if(this.towerAnim.getFrame() >= 18) {
            this.towerSprite.paint(g);
            if(this.towerAnim.getFrame() >= 26) {
               g.setColor(-1);
               App.getInstance().font.drawAligned(g, GameConfig.towerInfo[Tower.towerUnlocks[GameContext.getStage()]][0], 158, 130, 33);
            }

            if(this.towerAnim.getFrame() >= this.towerAnim.getFrameCount() - 1) {
               this.towerAnim.setFrame(this.towerAnim.getFrameCount() - 1);
            }
         }

         if(this.tick % 2 == 0) {
            this.towerAnim.update();
            this.towerSprite.update();
         }
      }

      // The modal popup is drawn last, so it covers whatever the state drew.
      if(this.dialog != null) {
         this.dialog.paint(g);
      }

   }

   /**
    * Draws the dimmed pause panel and its rows. The panel and the row marker image are loaded on
    * first use and kept until the menu closes.
    */
   private void drawPauseMenu(Graphics g) {
      GraphicsUtil.fillImage(g, 0, 0, 240, 320, this.alphaBlock);
      if(this.pauseMenu == null) {
         this.popmsgOption = GraphicsUtil.loadImage("/popmsg_option.png");
         FrameData panel = SpriteLoader.loadSpriteData("/UI_PauseMenu.anu", false, this);
         this.pauseMenu = new PopupPanel(panel, 120, 160);
         this.pauseMenu.setSequence(0);
         this.pauseMenu.loopFrame = -1;
         this.pauseStartTick = tick;
      }

      // Slide-in: the panel starts 90 pixels to the left and moves 30 pixels per tick, so it
      // reaches its place 3 ticks after loading. For example, 1 tick after loading, offsetX is -60
      // and the panel is centred at x = 60.
      int offsetX = 0;
      if(tick - this.pauseStartTick <= 3) {
         offsetX = -90 + (tick - this.pauseStartTick) * 30;
      }

      int baseX = offsetX + 120;
      this.pauseMenu.paintAt(g, baseX, 160);
      int lineH = UiFonts.lineHeight;
      // Row text starts 107 pixels left of the panel centre, and each row marker sits 5 pixels
      // left of that.
      baseX -= 107;

      for(int i = 0; i < menuItems.length; ++i) {
         // Row 0 is not drawn on stage 8; the up and down keys skip it there too.
         if(GameContext.getStage() != 8 || i != 0) {
            int textColor = 0;
            int cursorY = 170 + lineH * i;
            int arrowX = baseX - 5;
            int cursorSize = 20;
            // The selected row gets a highlight colour, and its marker is read from x = 10 in
            // popmsgOption instead of x = 20.
            if(this.menuSel == i) {
               textColor = 16219396;
               cursorSize = 10;
            }

            GraphicsUtil.drawRegion(g, arrowX, cursorY + UiFonts.lineHeight / 2, this.popmsgOption, cursorSize, 0, 10, 10, 10);
            String itemText = menuItems[i];
            // Row 3 shows the action the music toggle would take, chosen by musicOn.
            if(i == 3) {
               itemText = this.musicOn ? "关闭音乐" : "开启音乐";
            }

            GraphicsUtil.drawColoredText(g, itemText, baseX, cursorY, 20, textColor, 16777215);
         }
      }

   }

   /**
    * Draws the name and level plate of the tower under the cursor. The plate slides out to the
    * right from the tower's centre over several frames.
    */
   private void drawTowerInfo(Graphics g) {
      Tower entity = GameMap.findEntityAtCursor();
      // An empty cell or a tower in state 2 gets no plate, and the slide starts over the next time
      // a tower is shown.
      if(entity == null || entity.state == 2) {
         if(this.globalTimer != 0) {
            this.globalTimer = 0;
         }

         return;
      }

      // The slide grows 5 pixels per paint until it reaches the plate width. For example, a 100
      // pixel plate takes 20 paints, and after 4 paints only its 20 rightmost pixels show.
      if(this.globalTimer < this.infoBar.getWidth()) {
         this.globalTimer += 5;
      }

      int[] bounds = entity.sprite.getBounds(0);
      int[] tile = this.session.map.pixelToTile(entity.position.x, entity.position.y);
      int layerIndex = this.session.map.topLayerIndex(tile[0], tile[1]);
      // The plate is anchored at the tower's horizontal centre. It rises by 9/10 of the sprite
      // height, with the integer division done first, so a 45 pixel sprite gives 36. It rises
      // further by one layer step per map layer under the tower.
      int drawX = entity.position.x - GameMap.cameraX + bounds[2] / 2;
      int drawY = entity.position.y - GameMap.cameraY - bounds[3] / 10 * 9 - layerIndex * this.session.map.getLayerStep();
      // barX starts a full plate width left of drawX, and the clip begins at drawX, so only the
      // part that has slid past drawX is visible.
      int barX = drawX - this.infoBarW + this.globalTimer;
      int clipW = this.infoBarW + bounds[2] / 4;
      int clipH = this.infoBarH + BitmapFont.lineHeight;
      g.setClip(drawX, drawY - BitmapFont.lineHeight, clipW, clipH);
      g.drawImage(this.infoBar, barX, drawY, 20);
      App.instance.font.drawOutlined(g, GameConfig.towerInfo[entity.type][0], barX + bounds[2] / 4, drawY + 5, 36, 0, -1);
      g.drawImage(this.towerLv, barX + bounds[2] / 4, drawY + 10 + this.infoBarH / 2, 36);
      int lvX = barX + bounds[2] / 4 + this.towerLvW;
      // The level number is drawn only once its position has moved inside the clip. level is shown
      // one-based.
      if(lvX > g.getClipX()) {
         GraphicsUtil.drawNumber(g, this.numYellow, "" + (entity.level + 1), lvX, drawY + this.infoBarH / 2, 20);
      }

      // Restores the full-screen clip for everything drawn after this.
      g.setClip(0, 0, 240, 320);
   }

   /**
    * Plays the combat intro sprite two frames per paint until its last frame. The anim argument
    * only counts when the sprite is loaded; later calls keep the sequence that was loaded.
    */
   private void drawCombatIntro(Graphics g, int anim) {
      if(this.combatAnim == null) {
         FrameData panel = SpriteLoader.loadSpriteData("/UI_combat.anu", false, this);
         this.combatAnim = new PopupPanel(panel, 120, 160);
         this.combatAnim.setSequence(anim);
         this.combatAnim.loopFrame = -1;
         this.introStart = tick;
      }

      this.combatAnim.paint(g);
      if(this.combatAnim.frame < this.combatAnim.frameCount - 1) {
         this.combatAnim.update();
         this.combatAnim.update();
      } else if(anim == 0 && tick - this.introStart >= 40) {
         this.setState(1);
         this.combatAnim = null;
      }

   }

   /**
    * Draws the HUD: the frame sprite, the stage 8 kill counter, the top numbers, the five skill
    * icons with the cooldown mask, the scrolling tip and the ready prompt. It also ends the
    * cooldown once its time has passed, so the skill only becomes ready while the HUD is being
    * drawn.
    */
   private void drawHud(Graphics g) {
      this.fieldAnim.paint(g);
      if(GameContext.getStage() == 8) {
         // Stage 8 kill strip: three pieces of heroUi across the bottom, the badge, and the kill
         // count right-aligned to end at x = 155. For example, if a digit is 8 pixels wide, 123
         // kills start at 155 - 24 = 131.
         GraphicsUtil.drawRegion(g, 0, 296, this.heroUi, 0, 45, 159, 24, 20);
         GraphicsUtil.drawRegion(g, 159, 296, this.heroUi, 120, 45, 38, 24, 20);
         GraphicsUtil.drawRegion(g, 190, 296, this.heroUi, 120, 45, 38, 24, 20);
         g.drawImage(this.killedBadge, 68, 298, 20);
         String kills = "" + this.session.spawner.killCount;
         int killsX = 155 - kills.length() * (this.numYellow.getWidth() / 10);
         GraphicsUtil.drawNumber(g, this.numYellow, kills, killsX, 301, 20);
      }

      // Top row: unlockThreshold at the left, then lives right-aligned to end at x = 217, then
      // startingLives at x = 227.
      GraphicsUtil.drawNumber(g, this.numYellow, this.session.unlockThreshold + "", 23, 8, 20);
      String life = "" + this.session.lives;
      int lifeX = 217 - life.length() * (this.numYellow.getWidth() / 10);
      GraphicsUtil.drawNumber(g, this.numYellow, this.session.lives + "", lifeX, 8, 20);
      GraphicsUtil.drawNumber(g, this.numYellow, this.session.startingLives + "", 227, 8, 20);
      // Stage 8 has no skill bar, tip or ready prompt.
      if(GameContext.getStage() == 8) {
         return;
      }

      // fullBarW is the x of the next skill icon. It starts at 60 and steps 25 per icon.
      int fullBarW = 60;
      int barW = this.skillIcons.getWidth() / 5;
      int barH = this.skillIcons.getHeight();
      long barLen = 0L;
      if(this.skillStart != 0L) {
         long pausedMs = 0L;
         if(this.pauseStart != 0L) {
            pausedMs = System.currentTimeMillis() - this.pauseStart;
         }

         // Time spent in the pause still open, since pauseStart, is taken off the elapsed time,
         // and setState(1) moves skillStart on by each pause that has ended, so the cooldown does
         // not run while the game is paused. Once the full time has passed, skillStart returns to
         // 0, which means ready.
         if(System.currentTimeMillis() - pausedMs - this.skillStart >= this.session.timeLimitMs) {
            this.skillStart = 0L;
            this.skillCooling = false;
         } else if(this.state == 1) {
            // The mask height is barH times the fraction of the cooldown still left. For example,
            // barH 20, timeLimitMs 10000 and 2500 ms elapsed give 20 * 7500 / 10000 = 15.
            barLen = barH * (this.session.timeLimitMs - (System.currentTimeMillis() - pausedMs - this.skillStart)) / this.session.timeLimitMs;
            this.skillBarLen = barLen;
         } else {
            // Outside state 1 the last height is reused, so the bar does not move while other
            // states show the HUD.
            barLen = this.skillBarLen;
         }
      }

      // All five icons share one cooldown and get the same mask height. The selected slot gets a
      // rounded highlight behind its icon.
      for(int iconY = 0; iconY < 5; ++iconY) {
         if(this.skillSel == iconY) {
            g.setColor(8847108);
            g.fillRoundRect(fullBarW - 2, 296, barW + 4, barH + 4, 8, 8);
         }

         GraphicsUtil.drawRegion(g, fullBarW, 298, this.skillIcons, iconY * barW, 0, barW, barH, 20);
         GraphicsUtil.drawRegion(g, fullBarW, 298, this.maskBlue, 0, 0, barW, (int)barLen, 20);
         fullBarW += 25;
      }

      if(this.tipText != null) {
         GraphicsUtil.fillImage(g, 0, 294 - UiFonts.lineHeight, 240, UiFonts.lineHeight, this.alphaBlock);
         GraphicsUtil.drawColoredText(g, this.tipText, this.tipX, 294, 36, 0, 16777215);
         // The tip moves 3 pixels left per HUD draw. Once its right end passes the left edge it
         // either starts again at x = 120 or, when tipFlag is false, is cleared.
         this.tipX -= 3;
         int textW = UiFonts.font.stringWidth(this.tipText);
         if(this.tipX < -textW) {
            if(!this.tipFlag) {
               this.tipText = null;
            } else {
               this.tipX = 120;
            }
         }
      }

      // The prompt shows only when the skill is ready, the game loop is not suspended and no
      // tutorial runs. It blinks four ticks on and four ticks off.
      if(this.skillStart == 0L && !this.session.loop.suspended && this.session.tutorial == null && this.tick / 4 % 2 == 0) {
         g.drawImage(this.pressImg, 120, 320, 33);
      }

   }

   /**
    * Draws the map, the stage 4 tint, every bullet, tower and enemy in y order, the HUD and the
    * wave queue.
    */
   private void drawField(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      this.session.map.paint(g);
      if(GameContext.getStage() == 4) {
         GraphicsUtil.fillImage(g, 0, 0, 240, 320, this.alphaBlue);
      }

      // The three lists are copied into one buffer in turn. Each call takes the count so far and
      // returns the new count.
      int count = 0;
      count = this.session.bullets.copyTo(this.units, count);
      count = this.session.towers.copyTo(this.units, count);
      count = this.session.enemies.copyTo(this.units, count);

      // Clears the slots past count, so the buffer keeps no references from an earlier frame.
      for(int i = count; i < this.units.length; ++i) {
         this.units[i] = null;
      }

      // Sorting by y means units lower on the screen are painted later and cover the ones above
      // them. With count 0 the range 0 to -1 is empty and nothing is sorted.
      sortUnitsByY(this.units, 0, count - 1, count);

      for(int entityIndex = 0; entityIndex < count; ++entityIndex) {
         Actor currentEntity = this.units[entityIndex];
         // Only units strictly inside the 240 by 320 view, in camera space, are painted; a unit
         // exactly on an edge is skipped.
         if(currentEntity.position.x - GameMap.cameraX > 0 && currentEntity.position.x - GameMap.cameraX < 240 && currentEntity.position.y - GameMap.cameraY > 0 && currentEntity.position.y - GameMap.cameraY < 320) {
            currentEntity.paint(g);
         }
      }

      this.drawHud(g);
      // Wave queue, drawn only while the session is active: the current wave's icon centred at
      // (81, 11) and up to three following waves from x = 92.
      if(this.session.active) {
         if(GameContext.getStage() == 8) {
            // On stage 8 the queue wraps: an index past the end of waveTable starts again from 0.
            // For example, with 10 waves and waveIndex 8, the three following entries are 9, 0 and
            // 1.
            if(this.session.spawner.waveIndex < WaveSpawner.waveTable.length) {
               int iconW = this.queueImg.getWidth() / 5;
               int iconH = this.queueImg.getHeight();
               int enemyType = WaveSpawner.waveTable[this.session.spawner.waveIndex][1];
               // waveType picks the queue icon. A lookup result of 0 is refined by enemy type:
               // types 10, 11 and 12 give icon 3, types 1 and 3 give icon 4, and any other type
               // keeps icon 0.
               int waveType = WaveSpawner.lookupValue(enemyType);
               if(waveType == 0) {
                  if(enemyType != 10 && enemyType != 11 && enemyType != 12) {
                     if(enemyType == 1 || enemyType == 3) {
                        waveType = 4;
                     }
                  } else {
                     waveType = 3;
                  }
               }

               GraphicsUtil.drawRegion(g, 81, 11, this.queueImg, waveType * iconW, 0, iconW, iconH, 3);
               int currentX = 92;

               for(int i = 0; i < 3; ++i) {
                  int nextIndex;
                  if(this.session.spawner.waveIndex + i + 1 >= WaveSpawner.waveTable.length) {
                     nextIndex = this.session.spawner.waveIndex + i + 1 - WaveSpawner.waveTable.length;
                  } else {
                     nextIndex = this.session.spawner.waveIndex + i + 1;
                  }

                  enemyType = WaveSpawner.waveTable[nextIndex][1];
                  waveType = WaveSpawner.lookupValue(enemyType);
                  if(waveType == 0) {
                     if(enemyType != 10 && enemyType != 11 && enemyType != 12) {
                        if(enemyType == 1 || enemyType == 3) {
                           waveType = 4;
                        }
                     } else {
                        waveType = 3;
                     }
                  }

                  GraphicsUtil.drawRegion(g, currentX, 5, this.queueImg, waveType * iconW, 0, iconW, iconH, 20);
                  currentX += iconW;
               }
            }
         } else {
            // Once every wave has been used, the badge replaces the current wave icon.
            if(this.session.spawner.waveIndex >= WaveSpawner.waveTable.length) {
               g.drawImage(this.killedBadge, 81, 11, 3);
            } else {
               int iconW = this.queueImg.getWidth() / 5;
               int iconH = this.queueImg.getHeight();
               int enemyType = WaveSpawner.waveTable[this.session.spawner.waveIndex][1];
               int waveType = WaveSpawner.lookupValue(enemyType);
               if(waveType == 0) {
                  if(enemyType != 10 && enemyType != 11 && enemyType != 12) {
                     if(enemyType == 1 || enemyType == 3) {
                        waveType = 4;
                     }
                  } else {
                     waveType = 3;
                  }
               }

               GraphicsUtil.drawRegion(g, 81, 11, this.queueImg, waveType * iconW, 0, iconW, iconH, 3);
               int queueX = 92;

               for(int cx = 0; cx < 3; ++cx) {
                  // When the following waves run past the end of the table, the badge is drawn
                  // after the last real icon and the method returns, so the remaining wave count
                  // is not drawn. For example, with 10 waves and waveIndex 8, wave 9 is drawn and
                  // then the badge at x = 88 + 2 * iconW.
                  if(this.session.spawner.waveIndex + cx + 1 >= WaveSpawner.waveTable.length) {
                     int remaining = WaveSpawner.waveTable.length - this.session.spawner.waveIndex;
                     g.drawImage(this.killedBadge, 88 + remaining * iconW, 11, 3);
                     return;
                  }

                  enemyType = WaveSpawner.waveTable[this.session.spawner.waveIndex + cx + 1][1];
                  waveType = WaveSpawner.lookupValue(enemyType);
                  if(waveType == 0) {
                     if(enemyType != 10 && enemyType != 11 && enemyType != 12) {
                        if(enemyType == 1 || enemyType == 3) {
                           waveType = 4;
                        }
                     } else {
                        waveType = 3;
                     }
                  }

                  GraphicsUtil.drawRegion(g, queueX, 5, this.queueImg, waveType * iconW, 0, iconW, iconH, 20);
                  queueX += iconW;
               }

               // Remaining waves, counting the current one: 10 waves with waveIndex 3 shows 7.
               String remainingText = "" + (WaveSpawner.waveTable.length - this.session.spawner.waveIndex);
               GraphicsUtil.drawNumber(g, this.numSmall, remainingText, 135, 15, 20);
            }

         }
      }
   }

   /**
    * Quicksort on position.y in ascending order over units[lo..hi], with units[lo] as the pivot;
    * count bounds the first scan so it stops at the last filled slot. Example with y values 5, 3,
    * 8: i stops at index 2 and j at index 1, so no swap is made; the pivot moves to index 1,
    * giving 3, 5, 8, and both sides are single items.
    */
   private static void sortUnitsByY(Actor[] units, int lo, int hi, int count) {
      if(lo < hi) {
         int i;
         for(i = lo + 1; units[i].position.y < units[lo].position.y && i + 1 <= count - 1; ++i) {
            ;
         }

         int j;
         for(j = hi; units[j].position.y > units[lo].position.y && j - 1 >= lo; --j) {
            ;
         }

         // Swaps an item on the left whose y is not below the pivot's with an item on the right
         // whose y is not above it, then moves both scans on.
         while(i < j) {
            Actor temp = units[i];
            units[i] = units[j];
            units[j] = temp;

            do {
               ++i;
            } while(units[i].position.y < units[lo].position.y);

            do {
               --j;
            } while(units[j].position.y > units[lo].position.y);
         }

         // Moves the pivot to index j and sorts the two sides around it.
         Actor tmp = units[lo];
         units[lo] = units[j];
         units[j] = tmp;
         sortUnitsByY(units, lo, j - 1, count);
         sortUnitsByY(units, j + 1, hi, count);
      }

   }

   /**
    * Routes a key by state, with the modal popup taking keys first. The result is true, except
    * that the popup's own result is passed back while it is open.
    */
   final boolean onKeyPressed(int keyCode) {
      if(this.dialog != null) {
         return this.dialog.onKeyPressed(keyCode);
      } else {
         Tower tower;
         Tower clone;
         switch(this.state) {
         case 0:
            // During loading, a key only calls restart on the loading screen.
            Scene.loadingScreen.restart();
            break;
         case 1:
            // The tutorial sees the key first and may consume it.
            if(this.session.tutorial != null && this.session.tutorial.handleKey(keyCode)) {
               return true;
            }

            // While a stage event runs, every key is swallowed.
            if(this.session.stageEvents != null) {
               return true;
            }

            this.handleCombatKey(keyCode);
            break;
         case 2:
            if(this.session.tutorial != null && this.session.tutorial.handleKey(keyCode)) {
               return true;
            }

            // Build menu keys go to the build screen. The case then falls into the empty cases
            // below and breaks.
            this.session.buildScreen.handleKey(keyCode);
         case 6:
         case 11:
         case 12:
         default:
            break;
         case 3:
            // State 3 moves the preview tower. Key -7 cancels; -6, -5 and 53 (the Canvas code for
            // 5) try to place it; any other key moves it with the cursor.
            tower = this.session.buildScreen.getSelectedTower();
            switch(keyCode) {
            case -7:
               if(this.session.tutorial != null && this.session.tutorial.handleKey(keyCode)) {
                  return true;
               }

               // Cancel takes the preview off the map at the cursor and returns to the build menu.
               int[] cursor = this.session.map.getCursorPosition();
               this.session.map.removeObject(cursor[0], cursor[1], tower);
               this.setState(2);
               break;
            case -6:
            case -5:
            case 53:
               if(this.session.tutorial != null && this.session.tutorial.handleKey(keyCode)) {
                  return true;
               }

               // Placement makes a new Tower with the preview's position, type, animation
               // sequence, bonuses and grid cells, takes the preview off the map, calls build on
               // the copy and resumes combat. The preview object stays with the build screen.
               if(tower.canPlace()) {
                  clone = new Tower(new TilePoint(tower.position.x, tower.position.y, tower.position.width, tower.position.height), tower.type);
                  clone.sprite.setSequence(tower.sprite.sequence);
                  clone.damageBonus = tower.damageBonus;
                  clone.rangeBonus = tower.rangeBonus;
                  System.arraycopy(tower.gridX, 0, clone.gridX, 0, tower.gridX.length);
                  System.arraycopy(tower.gridY, 0, clone.gridY, 0, tower.gridY.length);
                  this.session.map.removeObject(tower.gridX[0], tower.gridY[0], tower);
                  clone.build();
                  this.setState(1);
               } else {
                  // An illegal cell shows a popup and the state stays 3.
                  this.dialog = new TipsPopup();
                  this.dialog.showMessage("\u8be5\u5730\u5757\u4e0d\u5408\u6cd5", 1, this, true);
               }
               break;
            default:
               // Moving removes the preview from its old cell, lets the map move the cursor by the
               // key, then places the preview at the new cell and adds it there, so the map never
               // holds it in two cells.
               int[] old = this.session.map.getCursorPosition();
               this.session.map.removeObject(old[0], old[1], tower);
               this.session.map.handleKey(keyCode);
               int[] newPos = this.session.map.getCursorPosition();
               tower.placeAt(newPos[0], newPos[1]);
               this.session.map.addObject(newPos[0], newPos[1], tower);
            }
            break;
         case 4:
            // Key -6 pauses and leaves this scene: to the main menu on stage 8, to the stage map
            // otherwise. The music is stopped and released.
            if(keyCode == -6) {
               this.session.pause();
               if(GameContext.getStage() == 8) {
                  MainMenu menu = new MainMenu();
                  App.instance.setScene(menu);
               } else {
                  StageMapScreen stageMap = new StageMapScreen();
                  App.instance.setScene(stageMap);
               }

               SoundPlayer.getInstance().stopAndRelease();
            }
            break;
         case 5:
            if(keyCode == -6) {
               // Key -6 moves on to state 19, whose scoreboard leads to the unlock screens and
               // then to the result screen.
               this.setState(19);
               SoundPlayer.getInstance().stopAndRelease();
            }
            break;
         case 7:
            if(keyCode == -6) {
               // Key -6 tells the mission scoreboard to go to phase 2.
               this.session.scoreboard.setPhase(2);
            }
            break;
         case 8:
            switch(keyCode) {
            case -7:
               // Key -7 closes the pause menu. Music resumes only if it was playing when the menu
               // opened, and the panel images are dropped so the next pause loads them again.
               if(this.musicOn) {
                  SoundPlayer.getInstance().resume();
               }

               this.setState(1);
               this.popmsgOption = null;
               this.pauseMenu = null;
               break;
            case -6:
            case -5:
               // Confirm acts on the selected row. Music is resumed first for every row, so row 3
               // finds playback already restored when it toggles.
               int selected = this.menuSel;
               if(this.musicOn) {
                  SoundPlayer.getInstance().resume();
               }

               switch(selected) {
               case 0:
                  // setState(7) comes first because it creates the scoreboard whose nextScreen is
                  // written next. Stage 8 has no mission report.
                  if(GameContext.getStage() != 8) {
                     this.setState(7);
                     this.session.scoreboard.nextScreen = 1;
                  }
                  break;
               case 1:
                  // setState(14) creates the key settings page before returnState is written; a
                  // returnState of 1 sends the player back to combat.
                  this.setState(14);
                  this.keySettings.returnState = 1;
                  break;
               case 2:
                  // setState(15) builds its page from menuSel, which is 2 here.
                  this.setState(15);
                  break;
               case 3:
                  // Row 3 toggles music: stop and release it if it was on; otherwise start the
                  // battle music, first raising a volume of 0 to 1 so playback does not start
                  // silent.
                  if(this.musicOn) {
                     SoundPlayer.getInstance().stopAndRelease();
                  } else {
                     if(SoundPlayer.getInstance().volume == 0) {
                        SoundPlayer.getInstance().volume = 1;
                     }

                     SoundPlayer.getInstance().playAt("warfield.mid", SoundPlayer.getInstance().volume);
                  }

                  this.setState(1);
                  break;
               case 4:
                  // Row 4 asks for confirmation through popup id 1. onPopupResult returns to the
                  // main menu when the answer is 8.
                  this.dialog = new TipsPopup();
                  this.dialog.show(1, "您确定要退出游戏吗？", 24, this, true);
               }
               break;
            case -2:
               // Down moves to the next row, wrapping around. On stage 8, landing on row 0 moves
               // on to row 1.
               this.menuSel = (this.menuSel + 1) % menuItems.length;
               if(GameContext.getStage() == 8 && this.menuSel == 0) {
                  ++this.menuSel;
               }
               break;
            case -1:
               // Up moves to the previous row, wrapping around. On stage 8, landing on row 0 jumps
               // to the last row. For example, with 5 rows, up from row 1 gives row 0, which
               // becomes row 4.
               this.menuSel = (this.menuSel + menuItems.length - 1) % menuItems.length;
               if(GameContext.getStage() == 8 && this.menuSel == 0) {
                  this.menuSel = menuItems.length - 1;
               }
            }
            break;
         case 9:
            if(this.session.tutorial != null && this.session.tutorial.handleKey(keyCode)) {
               return true;
            }

            // Upgrade panel keys, after the tutorial has had the chance to consume them.
            this.session.upgradePanel.handleKey(keyCode);
            break;
         case 10:
            if(this.dialogue != null) {
               // Keys advance the dialogue until it reports finished; the next key then closes it.
               if(this.dialogue.isFinished()) {
                  // When the dialogue finishes, the portrait images are released before changing
                  // to nextState, and the queued cursor or camera target is applied after the
                  // change.
                  for(int i = 0; i < this.dialogHeads.length; ++i) {
                     this.dialogHeads[i] = null;
                  }

                  this.dialogue.releaseImages();
                  this.dialogue = null;
                  this.setState(this.nextState);
                  if(this.pendingTarget != null) {
                     this.session.map.moveCursor(this.pendingTarget[0], this.pendingTarget[1]);
                     int[] targetPixel = this.session.map.tileToPixel(this.pendingTarget[0], this.pendingTarget[1]);
                     this.session.map.setCamera(targetPixel[0] - 60, targetPixel[1] - 80, true);
                     this.pendingTarget = null;
                  }

                  // A scoreboard exists here only when nextState created one. Its next screen is 1
                  // after a retreat; otherwise it is 14 on stage 0 and 6 on other stages.
                  if(this.session.scoreboard != null) {
                     if(GameContext.getStage() == 0) {
                        if(this.retreatFlag) {
                           this.session.scoreboard.nextScreen = 1;
                        } else {
                           this.session.scoreboard.nextScreen = 14;
                        }
                     } else if(this.retreatFlag) {
                        this.session.scoreboard.nextScreen = 1;
                     } else {
                        this.session.scoreboard.nextScreen = 6;
                     }
                  }
               } else {
                  this.dialogue.onKey(keyCode);
               }
            }
            break;
         case 13:
            // State 13 relies on the tutorial that setState(13) created. Keys the tutorial does
            // not consume are handled as combat keys.
            if(this.session.tutorial.handleKey(keyCode)) {
               return true;
            }

            this.handleCombatKey(keyCode);
            break;
         case 14:
            // The key settings page consumes keys first. Only a -6 or -5 that it passes on leaves
            // the page.
            if(this.keySettings.handleKey(keyCode)) {
               return true;
            }

            if(keyCode != -6 && keyCode != -5) {
               break;
            }

            // A returnState of 0 returns to the guide state 13.
            if(this.keySettings.returnState == 0) {
               this.setState(13);
            } else {
               this.setState(this.keySettings.returnState);
            }

            // The page is released and dropped after the state change, so setState(14) builds a
            // new one next time.
            this.keySettings.release();
            this.keySettings = null;
            break;
         case 15:
            // Key -7 leaves the text page for combat; other keys are passed to the page.
            if(keyCode == -7) {
               this.setState(1);
               this.infoScreen.onHide();
               this.infoScreen = null;
            } else {
               this.infoScreen.onKeyPressed(keyCode);
            }
            break;
         case 16:
            // Key -6 moves from the hero unlock to the tower unlock when this stage also unlocks a
            // tower, otherwise straight to the result state.
            if(keyCode == -6) {
               if(Tower.towerUnlocks[GameContext.getStage()] == -1) {
                  this.setState(20);
               } else {
                  this.setState(17);
               }
            }
            break;
         case 17:
            if(keyCode == -6) {
               this.setState(20);
            }
            break;
         case 18:
         case 19:
            // Key -6 only acts once the scoreboard has finished. Clearing finished makes a single
            // press act only once.
            if(this.session.scoreboard.finished && keyCode == -6) {
               this.session.scoreboard.setPhase(2);
               this.session.scoreboard.finished = false;
            }
            break;
         case 20:
         }

         return true;
      }
   }

   /**
    * Handles keys in the combat and guide states: it tracks the hidden sequences, then acts on the
    * key. It always returns true.
    */
   private boolean handleCombatKey(int keyCode) {
      // hidden key sequences: 1,3,7,9 jumps to the last wave, 2,4 adds 1000 to unlockThreshold
      if(cheatKeysA[this.cheatIndex] == keyCode) {
         ++this.cheatIndex;
         if(this.cheatIndex >= cheatKeysA.length) {
            // Setting waveIndex to the table length marks every wave as used.
            this.session.spawner.waveIndex = WaveSpawner.waveTable.length;
            this.cheatIndex = 0;
         }
      } else if(this.cheatIndex < cheatKeysB.length && cheatKeysB[this.cheatIndex] == keyCode) {
         ++this.cheatIndex;
         if(this.cheatIndex >= cheatKeysB.length) {
            this.session.unlockThreshold += 1000;
            this.cheatIndex = 0;
         }
      } else {
         this.cheatIndex = 0;
      }

      byte[] stars;
      switch(keyCode) {
      case -7:
      case -5:
      case 53:
         // Action key: nothing happens on a tower in state 2. An empty cell opens the build menu
         // and a tower opens its upgrade panel.
         Tower entity = GameMap.findEntityAtCursor();
         if(entity != null && entity.state == 2) {
            break;
         }

         if(entity == null) {
            this.setState(2);
         } else {
            this.setState(9);
         }

         // The pause start is recorded only while a skill is cooling. setState(1) records pauseEnd
         // under the same condition and moves skillStart on by the gap between them.
         if(this.skillCooling) {
            this.pauseStart = System.currentTimeMillis();
         }
         break;
      case -6:
         // Key -6 opens the pause menu. As with the action key, the pause start is recorded only
         // while a skill is cooling.
         this.setState(8);
         if(this.skillCooling) {
            this.pauseStart = System.currentTimeMillis();
         }
         break;
      case 35:
         // 35 and 42 (the Canvas codes for # and *) step the selected slot forward and back,
         // wrapping around; for example, * on slot 0 gives (0 + 4) % 5 = 4. The tip then shows the
         // new slot's text.
         this.skillSel = (this.skillSel + 1) % 5;
         this.updateTip();
         break;
      case 42:
         this.skillSel = (this.skillSel + 5 - 1) % 5;
         this.updateTip();
         break;
      case 48:
         // 48 (the Canvas code for 0) casts the selected skill. Stage 8 has no skills.
         if(GameContext.getStage() != 8) {
            stars = GameContext.loadBestScores();
            if(this.skillSel != 2) {
               // Slots 0, 1, 3 and 4 need their byte at 8 + index in the best-score record to be
               // non-zero; slot 3, for example, checks byte 10.
               int idx = this.skillSel >= 2 ? this.skillSel - 1 : this.skillSel;
               if(stars[8 + idx] == 0) {
                  this.dialog = new TipsPopup();
                  this.dialog.showMessage("该技能尚未学习，您现在不能使用。", 1, this, true);
                  break;
               }
            } else if(!this.skillLearned && GameContext.getStage() == 4) {
               // The first hero skill cast on stage 4 writes 2 into byte 14 of the stage record
               // and saves it, once per visit.
               byte[] stageStars;
               (stageStars = GameContext.loadStageStars())[14] = 2;
               GameContext.saveStageStars(stageStars);
               this.skillLearned = true;
            }

            // Same cooldown test as drawHud: a pause that is still open freezes the elapsed time
            // at its start. With skillStart at 0, any current time passes, so a skill that has
            // never been cast is allowed.
            long pausedMs = 0L;
            if(this.pauseStart != 0L) {
               pausedMs = System.currentTimeMillis() - this.pauseStart;
            }

            if(System.currentTimeMillis() - pausedMs - this.skillStart < this.session.timeLimitMs) {
               this.dialog = new TipsPopup();
               this.dialog.showMessage("该技能尚未冷却完成，您现在不能使用。", 1, this, true);
               break;
            }

            // Entering state 11 creates the spell. The cooldown itself starts when paint sees the
            // effect go active. The old pause markers are cleared so they cannot shift the new
            // cooldown.
            this.setState(11);
            this.pauseStart = 0L;
            this.pauseEnd = 0L;
            this.skillCooling = true;
         }
         break;
      default:
         // Any other key moves the map cursor.
         this.session.map.handleKey(keyCode);
      }

      return true;
   }

   /**
    * Sets the tip to the selected slot's name and description and scrolls it once from x = 120.
    * The hero slot reads the selected hero's first skill; the other slots read row 2 of
    * techUpgrades at the remapped index.
    */
   private void updateTip() {
      if(this.skillSel == 2) {
         this.tipText = GameConfig.heroSkills[GameContext.selectedHero][0][0] + GameConfig.heroSkills[GameContext.selectedHero][0][1];
      } else {
         int i = this.skillSel > 2 ? this.skillSel - 1 : this.skillSel;
         this.tipText = GameConfig.techUpgrades[2][i][0] + GameConfig.techUpgrades[2][i][1];
      }

      this.tipX = 120;
      this.tipFlag = false;
   }

   /**
    * Handles taps by state, mostly by mapping them onto the same actions as keys. The modal popup
    * takes them first.
    */
   final boolean onPointerPressed(int eventX, int eventY) {
      if(this.dialog != null) {
         return this.dialog.onPointerPressed(eventX, eventY);
      } else {
         int iconW;
         int iconH;
         int[] tile;
         switch(this.state) {
         case 0:
            Scene.loadingScreen.onPointerPressed(eventX, eventY);
            break;
         case 1:
            if(this.session.tutorial != null && this.session.tutorial.handlePointer(eventX, eventY)) {
               return true;
            }

            // Tapping a skill icon selects that slot and casts it through the same path as key 48,
            // including the learned and cooldown checks.
            iconW = this.skillIcons.getWidth() / 5;
            iconH = this.skillIcons.getHeight();

            for(int i = 0; i < 5; ++i) {
               if(GraphicsUtil.isInRect(eventX, eventY, 60 + i * 25, 298, iconW, iconH)) {
                  this.skillSel = i;
                  this.handleCombatKey(48);
                  return true;
               }
            }

            // Otherwise the tapped point, plus the camera offset, gives the tile that becomes the
            // cursor. A tower there that is not in state 2 opens its upgrade panel; an empty cell
            // only moves the cursor.
            tile = this.session.map.pixelToTile(eventX + GameMap.cameraX, eventY + GameMap.cameraY);
            this.session.map.moveCursor(tile[0], tile[1]);
            this.session.map.scrollToCursor();
            Tower entity = GameMap.findEntityAtCursor();
            if(entity != null && entity.state == 2 || entity == null) {
               break;
            }

            this.setState(9);
            break;
         case 2:
            if(this.session.tutorial != null && this.session.tutorial.handlePointer(eventX, eventY)) {
               return true;
            }

            TowerBuildScreen build = this.session.buildScreen;
            if(build.dialog != null) {
               return build.dialog.onPointerPressed(eventX, eventY);
            }

            // Two hot spots stand in for the left and right keys, -3 and -4, of the build
            // carousel.
            if(GraphicsUtil.isInRect(eventX, eventY, 74, 87, 40, 30)) {
               build.handleKey(-3);
            } else if(GraphicsUtil.isInRect(eventX, eventY, 130, 87, 40, 30)) {
               build.handleKey(-4);
            }

            return true;
         case 3:
            if(this.session.tutorial != null && this.session.tutorial.handlePointer(eventX, eventY)) {
               return true;
            }

            // A tap moves the preview tower to the tapped tile, taking it off its old cell first.
            // It is not placed; placing still needs a key.
            Tower selectedTower = this.session.buildScreen.getSelectedTower();
            int[] cursor = this.session.map.getCursorPosition();
            this.session.map.removeObject(cursor[0], cursor[1], selectedTower);
            tile = this.session.map.pixelToTile(eventX + GameMap.cameraX, eventY + GameMap.cameraY);
            this.session.map.moveCursor(tile[0], tile[1]);
            this.session.map.scrollToCursor();
            this.session.map.getCursorPosition();
            selectedTower.placeAt(tile[0], tile[1]);
            this.session.map.addObject(tile[0], tile[1], selectedTower);
            break;
         case 8:
            int lineH = UiFonts.lineHeight;

            // A tap on a row only selects it; confirming still needs a key. The hit rows start at
            // y = 160 and are 90 pixels wide from the left edge.
            for(int i = 0; i < menuItems.length; ++i) {
               if(GraphicsUtil.isInRect(eventX, eventY, 0, 160 + i * lineH, 90, lineH)) {
                  this.menuSel = i;
               }
            }
            break;
         case 9:
            if(this.session.tutorial != null && this.session.tutorial.handlePointer(eventX, eventY)) {
               return true;
            }

            TowerUpgradePanel panel = this.session.upgradePanel;
            // An open popup of the upgrade panel takes the tap first.
            if(panel.popup != null) {
               panel.popup.onPointerPressed(eventX, eventY);
               break;
            }

            switch(panel.menuState) {
            case 0:
               for(int i = 0; i < 3; ++i) {
                  if(GraphicsUtil.isInRect(eventX, eventY, 84 + i * 28, 135, 16, 35)) {
                     // In menu state 0, three hot spots 28 pixels apart set the sprite sequence to
                     // (i + 2) % 3: spot 0 gives 2, spot 1 gives 0 and spot 2 gives 1.
                     panel.sprite.setSequence((i + 3 - 1) % 3);
                  }
               }

               return true;
            case 2:
               // In menu state 2, a tap on one of three rows spaced one line height plus 5 apart,
               // starting at y = 70, sets strategyIndex.
               int rowH = UiFonts.lineHeight + 5;

               for(int i = 0; i < 3; ++i) {
                  if(GraphicsUtil.isInRect(eventX, eventY, 75, 70 + i * rowH, 100, UiFonts.lineHeight)) {
                     panel.strategyIndex = i;
                  }
               }

               return true;
            default:
               return true;
            }
         case 10:
            // Any tap on the screen acts like key -5, advancing or closing the dialogue.
            if(GraphicsUtil.isInRect(eventX, eventY, 0, 0, 240, 320)) {
               this.onKeyPressed(-5);
            }
            break;
         case 11:
         case 12:
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
         case 19:
         default:
            break;
         case 13:
            // Same as state 1, except that a tower under the tap does not open the upgrade panel.
            if(this.session.tutorial.handlePointer(eventX, eventY)) {
               return true;
            }

            iconW = this.skillIcons.getWidth() / 5;
            iconH = this.skillIcons.getHeight();

            for(int i = 0; i < 5; ++i) {
               if(GraphicsUtil.isInRect(eventX, eventY, 60 + i * 25, 298, iconW, iconH)) {
                  this.skillSel = i;
                  this.handleCombatKey(48);
                  return true;
               }
            }

            tile = this.session.map.pixelToTile(eventX + GameMap.cameraX, eventY + GameMap.cameraY);
            this.session.map.moveCursor(tile[0], tile[1]);
            this.session.map.scrollToCursor();
         }

         return true;
      }
   }

   /**
    * Per-frame logic; only state 12 does anything. It pans the camera from the map origin to the
    * entrance, then to the flag cell, then to the start cell. On arrival it opens the stage
    * dialogue, or the endless-mode popup on stage 8.
    */
   final void update() {
      switch(this.state) {
      case 12:
         // Waypoints in world pixels: the first entrance, the first flag cell and the start cell.
         int[] entry = this.session.map.tileToPixel(this.session.map.entrances[0][0], this.session.map.entrances[0][1]);
         int[] flag = this.session.map.tileToPixel(this.session.map.flagCells[0][0], this.session.map.flagCells[0][1]);
         int[] target = this.session.map.tileToPixel(this.session.map.startCell[0], this.session.map.startCell[1]);
         // curX and curY are the world point at the view centre. Each leg starts only when the
         // centre equals the previous waypoint exactly. A camera at (0, 0) gives (120, 160) and
         // starts the first leg.
         int curX = GameMap.cameraX + 120;
         int curY = GameMap.cameraY + 160;
         if(curX == 120 && curY == 160) {
            this.session.map.setCamera(entry[0] - 120, entry[1] - 160, false);
         } else if(curX == entry[0] && curY == entry[1]) {
            this.session.map.setCamera(flag[0] - 120, flag[1] - 160, false);
         } else if(curX == flag[0] && curY == flag[1]) {
            this.session.map.setCamera(target[0] - 120, target[1] - 160, false);
         } else if(curX == target[0] && curY == target[1]) {
            if(GameContext.getStage() == 8) {
               this.setState(21);
            } else {
               this.setState(10);
            }
         }
      default:
      }
   }

   /**
    * Draws this screen's softkey bar, with the indent; pass -1 to hide a side. The labels are rows
    * of softkeyTxt, such as 2 and 3 in combat.
    */
   public final void drawSoftkeys(Graphics g, int left, int right) {
      drawSoftkeyBarImpl(g, left, right, this.softkeyBg, this.softkeyTxt, true);
   }

   /**
    * Static form for other screens that pass their own images; it draws without the indent.
    */
   public static void drawSoftkeyBar(Graphics g, int left, int right, Image bg, Image txt) {
      drawSoftkeyBarImpl(g, left, right, bg, txt, false);
   }

   /**
    * Draws the left and right softkey backgrounds and labels at the bottom of a 240 by 320 screen.
    * Nothing is drawn when either image is null.
    */
   private static void drawSoftkeyBarImpl(Graphics g, int left, int right, Image bg, Image txt, boolean hasShadow) {
      if(bg != null && txt != null) {
         int bgW = bg.getWidth() / 2;
         int bgH = bg.getHeight();
         // The label image holds seven rows, so label n is read from y = n * txtH.
         int txtH = txt.getHeight() / 7;
         int txtW = txt.getWidth();
         int indent = 0;
         // With hasShadow, the backgrounds and labels shift 24 pixels outward, so part of each
         // background lies off screen.
         if(hasShadow) {
            indent = 24;
         }

         if(left != -1) {
            GraphicsUtil.drawRegion(g, 0 - indent, 320, bg, 0, 0, bgW, bgH, 36);
            GraphicsUtil.drawRegion(g, 24 - indent, 320 - 6, txt, 0, left * txtH, txtW, txtH, 36);
         }

         if(right != -1) {
            GraphicsUtil.drawRegion(g, 240 + indent, 320, bg, bgW, 0, bgW, bgH, 40);
            GraphicsUtil.drawRegion(g, 240 - 24 + indent, 320 - 6, txt, 0, right * txtH, txtW, txtH, 40);
         }
      }
   }

   /**
    * Loads the battle while the loading screen steps through its progress targets. It loads music,
    * images and sprites, binds this screen to the shared GameContext, builds the badge, starts the
    * spawner and releases the loading screen, then enters camera tour state 12. setState(12) runs
    * even if loading throws.
    */
   final void onShow() {
      Scene.loadingScreen.loading = false;
      Scene.loadingScreen.setTarget(10);
      // repaint followed by serviceRepaints requests an immediate draw of the loading screen
      // before the blocking work below, and the sleep keeps it on screen for a second.
      App.instance.repaint();
      App.instance.serviceRepaints();

      try {
         Thread.yield();
         Thread.sleep(1000L);
         Thread.yield();
         SoundPlayer.getInstance().stopAndRelease();
         SoundPlayer.getInstance().play("warfield.mid");
         Scene.loadingScreen.setTarget(20);
         FrameData panel = SpriteLoader.loadSpriteData("/UI_Field.anu", true, this);
         this.fieldAnim = new PopupPanel(panel, 120, 160);
         this.fieldAnim.setSequence(0);
         this.fieldAnim.loopFrame = -1;
         Scene.loadingScreen.setTarget(30);
         this.softkeyTxt = GraphicsUtil.loadImage("/g_softkey_txt.png");
         this.softkeyBg = GraphicsUtil.loadImage("/g_softkey_bg.png");
         this.addvalueBg = GraphicsUtil.loadImage("/g_addvalue_bg.png");
         this.addvalueIco = GraphicsUtil.loadImage("/g_addvalue_ico.png");
         this.numSmall = GraphicsUtil.loadImage("/g_num_small.png");
         this.numYellow = GraphicsUtil.loadImage("/g_num_yellow.png");
         this.alphaBlock = GraphicsUtil.loadImage("/alpha_block.png");
         this.maskBlue = GraphicsUtil.loadImage("/mask_blue.png");
         Scene.loadingScreen.setTarget(50);
         this.skillIcons = GraphicsUtil.loadImage("/icon_UI_skill.png");
         this.pressImg = GraphicsUtil.loadImage("/g_press_0.png");
         this.queueImg = GraphicsUtil.loadImage("/g_queue.png");
         this.infoBar = GraphicsUtil.loadImage("/InfoBar_bg.png");
         // The plate size is cached here for drawTowerInfo.
         this.infoBarW = this.infoBar.getWidth();
         this.infoBarH = this.infoBar.getHeight();
         this.towerLv = GraphicsUtil.loadImage("/Tower_Lv.png");
         this.heroUi = GraphicsUtil.loadImage("/Hero_UI.png");
         this.towerLvW = this.towerLv.getWidth();
         // Only stage 4 uses the blue tint.
         if(GameContext.getStage() == 4) {
            this.alphaBlue = GraphicsUtil.loadImage("/alpha_blue.png");
         }

         Scene.loadingScreen.setTarget(60);
         this.dialogHeads = new Image[9];
         // Buffer that drawField copies units into. Bullets, towers and enemies together must fit
         // in its 500 slots.
         this.units = new Actor[500];
         this.session = GameContext.getInstance();
         // Registers this screen on the context; the shown code also reaches it through
         // GameContext.instance.screens.
         this.session.screens = this;
         Scene.loadingScreen.setTarget(70);
         this.session.buildScreen = new TowerBuildScreen(this);
         MissionScreen.slotStates = new int[3];
         MissionScreen.slotDone = new int[3];
         Scene.loadingScreen.setTarget(90);
         if(GameContext.getStage() == 8) {
            // Stage 8 badge: the text is drawn in black at four one-pixel offsets and then in
            // white on top, which gives an outlined label. The magenta fill 16711935 (0xFF00FF) is
            // then passed to makeTransparent as the key colour.
            this.killedBadge = Image.createImage(110, 26);
            Graphics badge;
            (badge = this.killedBadge.getGraphics()).setColor(16711935);
            badge.fillRect(0, 0, this.killedBadge.getWidth(), this.killedBadge.getHeight());
            badge.setColor(0);
            App.instance.font.drawText(badge, "已歼敌", 4, 5);
            App.instance.font.drawText(badge, "已歼敌", 5, 4);
            App.instance.font.drawText(badge, "已歼敌", 6, 5);
            App.instance.font.drawText(badge, "已歼敌", 5, 6);
            App.instance.font.drawText(badge, "人", 89, 5);
            App.instance.font.drawText(badge, "人", 90, 4);
            App.instance.font.drawText(badge, "人", 91, 5);
            App.instance.font.drawText(badge, "人", 90, 6);
            badge.setColor(-1);
            App.instance.font.drawText(badge, "已歼敌", 5, 5);
            App.instance.font.drawText(badge, "人", 90, 5);
            this.killedBadge = GraphicsUtil.makeTransparent(this.killedBadge, 0, 16711935);
         } else {
            // Other stages: a single character on an image two pixels larger than the text,
            // outlined in white with a face colour of (167, 1, 0), on the same magenta key colour.
            this.killedBadge = Image.createImage(BitmapFont.stringWidth("完") + 2, BitmapFont.lineHeight + 2);
            Graphics badge;
            (badge = this.killedBadge.getGraphics()).setColor(16711935);
            badge.fillRect(0, 0, this.killedBadge.getWidth(), this.killedBadge.getHeight());
            badge.setColor(16777215);
            App.instance.font.drawText(badge, "完", 0, 1);
            App.instance.font.drawText(badge, "完", 1, 0);
            App.instance.font.drawText(badge, "完", 2, 1);
            App.instance.font.drawText(badge, "完", 1, 2);
            badge.setColor(167, 1, 0);
            App.instance.font.drawText(badge, "完", 1, 1);
            this.killedBadge = GraphicsUtil.makeTransparent(this.killedBadge, 0, 16711935);
         }

         Scene.loadingScreen.setTarget(100);

         // Waits until the loading screen has drawn its last frame, because loadingScreen is
         // released right after and paint state 0 would then dereference null.
         while(Scene.loadingScreen.redrawPending) {
            try {
               Thread.sleep(100L);
            } catch (Exception e) {
               ;
            }
         }

         // Waves start only after loading has finished.
         this.session.spawner.start();
         // The loading font's image cache is emptied and the loading screen dropped, so the
         // garbage collector can reclaim them.
         Scene.loadingScreen.loadingFont.imageCache.clear();
         Scene.loadingScreen.loadingFont = null;
         Scene.loadingScreen = null;
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Entered even when loading failed.
      this.setState(12);
   }

   /**
    * Drops most of the images and sprites, the unit buffer and the shared context. No method that
    * reads session may run after this.
    */
   final void onHide() {
      this.alphaBlue = null;
      this.towerLv = null;
      this.infoBar = null;
      this.queueImg = null;
      this.pressImg = null;
      this.skillIcons = null;
      this.maskBlue = null;
      this.alphaBlock = null;
      this.numSmall = null;
      this.addvalueIco = null;
      this.addvalueBg = null;
      this.softkeyBg = null;
      this.softkeyTxt = null;
      this.fieldAnim = null;
      this.units = null;
      GameContext.release();
      this.session = null;
   }

   /**
    * Lists entry in a record whose last byte holds the number of entries used and is also the
    * index of the next free slot. Example: if it reads 3, slot 3 is written and the count becomes
    * 4. An entry listed already, by a win of this stage left before the stage advanced, is not
    * listed again.
    */
   private static void listOnce(byte[] record, byte entry) {
      byte count = record[record.length - 1];
      int listed = 0;
      while(listed < count && record[listed] != entry) {
         ++listed;
      }

      if(listed == count) {
         record[count] = entry;
         ++record[record.length - 1];
      }
   }

   /**
    * Runs the enter actions for stateId, then stores it in state. The actions therefore still
    * see the previous state, and any nested setState call inside them is overwritten by this
    * one.
    */
   public final void setState(int stateId) {
      switch(stateId) {
      case 1:
         // Back to combat: the cursor is shown, the game runs, the scoreboard and upgrade panel
         // are dropped, and a tutorial that has reached state 99 is dropped too.
         this.session.map.setCursorVisible(true);
         this.session.resume();
         this.session.scoreboard = null;
         this.session.upgradePanel = null;
         if(this.session.tutorial != null && this.session.tutorial.state == 99) {
            this.session.tutorial = null;
         }

         // For example, skillStart 10000, pauseStart 12000 and a resume at 15000 move skillStart
         // to 13000. The cooldown then shows the same 2000 ms elapsed as when the pause began.
         if(this.skillCooling && this.pauseStart != 0L) {
            this.pauseEnd = System.currentTimeMillis();
            this.skillStart += this.pauseEnd - this.pauseStart;
            this.pauseStart = 0L;
         }
         break;
      case 2:
         // Build menu: the cursor is hidden and the game paused.
         this.session.map.setCursorVisible(false);
         this.session.pause();
         break;
      case 3:
         // Placement preview: the build screen's tower has its tint cleared and is put on the map
         // at the cursor, where the state 3 keys and taps move it.
         Tower t;
         (t = this.session.buildScreen.getSelectedTower()).clearTint(0);
         int[] cursor = this.session.map.getCursorPosition();
         t.placeAt(cursor[0], cursor[1]);
         this.session.map.addObject(cursor[0], cursor[1], t);
         break;
      case 4:
         this.session.pause();
         // Stage 8 keeps the best kill count. Other stages clear this stage's two condition bytes
         // at stage * 3 + 1 and stage * 3 + 2, for example bytes 7 and 8 on stage 2. These are the
         // same bytes the dialogue builders and the result count test.
         if(GameContext.getStage() == 8) {
            int bestKills = GameContext.getBestKills();
            if(this.session.spawner.killCount > bestKills) {
               GameContext.setBestKills(this.session.spawner.killCount);
            }
         } else {
            byte[] stageStars;
            (stageStars = GameContext.loadStageStars())[GameContext.getStage() * 3 + 1] = 0;
            stageStars[GameContext.getStage() * 3 + 2] = 0;
            GameContext.saveStageStars(stageStars);
         }

         // The stage 3 and stage 7 win flags are cleared so a replay starts without them.
         if(GameContext.getStage() == 3) {
            Soldier.levelWon = false;
         } else if(GameContext.getStage() == 7) {
            Tower.bonusAwarded = false;
         }

         this.stateDirty = false;
         break;
      case 5:
         // State 5 clears the same flags, without touching the saved record.
         if(GameContext.getStage() == 3) {
            Soldier.levelWon = false;
         } else if(GameContext.getStage() == 7) {
            Tower.bonusAwarded = false;
         }
         break;
      case 6:
         // State 6 starts with no scoreboard.
         this.session.scoreboard = null;
         break;
      case 7:
         this.session.pause();
         // The mission scoreboard is created once and kept while set, so callers can write its
         // nextScreen after this call.
         if(this.session.scoreboard == null) {
            this.session.scoreboard = new MissionScreen(GameContext.getStage());
            this.session.scoreboard.initScreen();
         }
         break;
      case 8:
         SoundPlayer player = SoundPlayer.getInstance();
         // musicOn records whether a player exists with a non-zero volume, read before the player
         // is closed, so leaving the menu knows whether to resume.
         this.musicOn = (player.player == null ? false : player.currentVolume != 0);
         SoundPlayer.getInstance().close();
         this.session.pause();
         // Row 0 is hidden on stage 8, so the selection starts on row 1.
         if(GameContext.getStage() == 8) {
            this.menuSel = 1;
         }
         break;
      case 9:
         // Upgrade panel: the cursor is hidden, the game paused, and the panel created once.
         this.session.map.setCursorVisible(false);
         this.session.pause();
         if(this.session.upgradePanel == null) {
            this.session.upgradePanel = new TowerUpgradePanel(this);
         }
         break;
      case 10:
         this.session.pause();
         // The stage number picks the dialogue builder, and each builder sets nextState for when
         // the dialogue ends.
         switch(GameContext.getStage()) {
         case 0:
            this.buildStageDialog0();
            break;
         case 1:
            this.buildStageDialog1();
            break;
         case 2:
            this.buildStageDialog2();
            break;
         case 3:
            this.buildStageDialog3();
            break;
         case 4:
            this.buildStageDialog4();
            break;
         case 5:
            this.buildStageDialog5();
            break;
         case 6:
            this.buildStageDialog6();
            break;
         case 7:
            this.buildStageDialog7();
            break;
         case 8:
            this.buildStageDialog8();
         }
         break;
      case 11:
         this.session.pause();
         byte skillLevel = 0;
         int skillId;
         // The hero slot uses the selected hero's skill and saved level; the other slots use level
         // 0.
         if(this.skillSel == 2) {
            skillId = GameConfig.slotIndices[GameContext.selectedHero];
            skillLevel = GameContext.loadHeroLevels()[GameContext.selectedHero];
         } else {
            // Skill slots 0, 1, 3 and 4 map to slotIndices 5 to 8. Slot 2 uses the hero entry
            // indexed by GameContext.selectedHero.
            int slot = this.skillSel > 2 ? this.skillSel - 1 : this.skillSel;
            skillId = GameConfig.slotIndices[slot + 5];
         }

         // Tutorial step 18 casts at level 4.
         if(this.session.tutorial != null && this.session.tutorial.state == 18) {
            skillLevel = 4;
         }

         this.spell = new SkillScene(this, skillId, skillLevel);
         break;
      case 12:
      default:
         break;
      case 13:
         // Created only when absent, so entering again keeps the tutorial's progress.
         if(this.session.tutorial == null) {
            this.session.tutorial = new TutorialScreen();
         }
         break;
      case 14:
         this.session.scoreboard = null;
         if(this.keySettings == null) {
            // Created only when absent, so a page still held is reused.
            this.keySettings = new KeySettingScene();
         }
         break;
      case 15:
         // The page follows menuSel: 2 gives the help text and 3 the about text.
         if(this.menuSel == 2) {
            this.infoScreen = new TextPage("帮助", "游戏描述：\r\n您将扮演成吉思汗、郭靖、华筝、丘处机等传奇人物，领略如何率领20万蒙古铁骑踏平5000万平方公里欧洲大陆的奇迹！本作将经典塔防元素与传奇历史故事创新结合，是感人的剧情与壮阔战略游戏的完美交织。\r\n\r\n操作方法：\r\n\r\n菜单中：\r\n方向键：控制光标在菜单上移动\r\n左软键：对应界面左下方标示功能\r\n右软键：对应界面右下方标示功能\r\n\r\n游戏中：\r\n方向键：控制光标在战场上移动\r\n左软键：呼叫出暂停菜单\r\n右软键：呼叫出建造菜单", false);
         } else if(this.menuSel == 3) {
            this.infoScreen = new TextPage("关于", "铁骑！征战！邪魔兽血\r\n版本号:V1.0.0\r\n示例工作室版权所有\r\n客服电话：000-00000000\r\n邮箱：service@studio.example\r\n", false);
         }

         this.infoScreen.onShow();
         break;
      case 16:
         // Hero unlock: the game runs again, this stage's hero is added once to the saved list,
         // and the banner plays once (loopFrame -1) while the hero sprite loops from frame 0.
         this.session.resume();
         this.session.scoreboard = null;
         byte[] heroes = GameContext.loadUnlockedHeroes();
         listOnce(heroes, GameConfig.heroUnlocks[GameContext.getStage()]);
         GameContext.saveUnlockedHeroes(heroes);
         FrameData heroPanel = SpriteLoader.loadSpriteData("/Unlock_Hero.anu", false, this);
         this.heroAnim = new PopupPanel(heroPanel, 120, 160);
         this.heroAnim.setSequence(0);
         this.heroAnim.setFrame(0);
         this.heroAnim.loopFrame = -1;
         // The hero sprite's .anu path carries the hero number, and resolveImagePath maps that
         // path to the matching .png.
         FrameData heroFrames = SpriteLoader.loadSpriteData("/hero_" + GameConfig.heroUnlocks[GameContext.getStage()] + ".anu", false, this);
         this.heroSprite = new PopupPanel(heroFrames, 120, 180);
         this.heroSprite.setSequence(2);
         this.heroSprite.setFrame(0);
         this.heroSprite.loopFrame = 0;
         break;
      case 17:
         this.session.resume();
         this.session.scoreboard = null;
         // Uses the same count-in-last-byte layout as the unlocked-hero record above.
         byte[] towers = GameContext.loadUnlockedTowers();
         // The tower unlocked by this stage is added once to the saved tower list.
         listOnce(towers, Tower.towerUnlocks[GameContext.getStage()]);
         GameContext.saveUnlockedTowers(towers);
         FrameData towerPanel = SpriteLoader.loadSpriteData("/Unlock_Tower.anu", false, this);
         this.towerAnim = new PopupPanel(towerPanel, 120, 160);
         this.towerAnim.setSequence(0);
         this.towerAnim.setFrame(0);
         this.towerAnim.loopFrame = -1;
         FrameData towerFrames = SpriteLoader.loadSpriteData("/tower_" + Tower.towerUnlocks[GameContext.getStage()] + ".anu", false, this);
         this.towerSprite = new PopupPanel(towerFrames, 120, 180);
         this.towerSprite.setSequence(0);
         this.towerSprite.setFrame(0);
         this.towerSprite.loopFrame = 0;
         break;
      case 18:
         this.session.pause();
         if(this.session.scoreboard == null) {
            // Scoreboard type 2 for the retreat path, returning to combat (nextScreen 1).
            this.session.scoreboard = new MissionScreen(GameContext.getStage(), 2, true);
            this.session.scoreboard.initScreen();
            this.session.scoreboard.nextScreen = 1;
         }
         break;
      case 19:
         if(this.session.scoreboard == null) {
            this.session.scoreboard = new MissionScreen(GameContext.getStage(), 3, true);
            this.session.scoreboard.initScreen();
            // nextScreen goes to the hero unlock when this stage unlocks a hero, to the tower
            // unlock when it unlocks only a tower, and otherwise to the result state; -1 marks no
            // unlock.
            if(GameConfig.heroUnlocks[GameContext.getStage()] != -1) {
               this.session.scoreboard.nextScreen = 16;
            } else if(Tower.towerUnlocks[GameContext.getStage()] != -1) {
               this.session.scoreboard.nextScreen = 17;
            } else {
               this.session.scoreboard.nextScreen = 20;
            }
         }
         break;
      case 20:
         // rankData holds unlockThreshold, lives, the number of this stage's two condition bytes
         // equal to 1, and the number of towers at level 4. For example, on stage 1 bytes 4 and 5
         // are counted.
         int[] rankData = new int[4];
         int starCount = 0;
         rankData[0] = this.session.unlockThreshold;
         rankData[1] = this.session.lives;
         if(GameContext.loadStageStars()[GameContext.getStage() * 3 + 1] == 1) {
            ++starCount;
         }

         if(GameContext.loadStageStars()[GameContext.getStage() * 3 + 2] == 1) {
            ++starCount;
         }

         rankData[2] = starCount;

         for(int ti = 0; ti < this.session.towers.count; ++ti) {
            Tower tower = (Tower)this.session.towers.get(ti);
            if(tower.level == 4) {
               ++rankData[3];
            }
         }

         // The next stage is saved before the result screen replaces this scene.
         GameContext.saveStage(GameContext.getStage() + 1);
         ResultScreen result = new ResultScreen(rankData);
         App.instance.setScene(result);
         break;
      case 21:
         this.session.pause();
         // Endless-mode intro popup with id 3. Its answer opens the best-record popup, id 4, whose
         // answer returns to combat.
         this.dialog = new TipsPopup();
         this.dialog.show(3, "僵尸模式下会有无数波的僵尸士兵向你发动进攻，你的目的就是坚持，坚持，再坚持。", 1, this, true);
      }

      this.state = stateId;
   }

   /**
    * Stage 0 story; the first matching branch wins. nextState 5 on entry plays the closing scene
    * and keeps 5. No enemies plays the opening and leads to the mission report, state 7. Waves 5,
    * the last wave and 4 play mid-battle scenes and return to combat. Condition byte 1 set to 1
    * leads to the retreat scoreboard, state 18. If nothing matches, the dialogue stays empty and
    * nextState is unchanged.
    */
   private void buildStageDialog0() {
      this.dialogue = new DialogBox();
      if(this.nextState == 5) {
         this.loadDialogHeads(new int[]{0, 2, 4});
         this.dialogue.addMessage("\u6469\u8bc3\u672b", "\u53ef\u6076\u592a\u8f7b\u654c\u4e86\uff0c\u624e\u5170\u4e01\u8fd9\u5c0f\u5b50\u78e8\u78e8\u8e6d\u8e6d\u4e0d\u77e5\u9053\u641e\u4ec0\u4e48\u9b3c\uff0c\u7b49\u4ed6\u56de\u6765\u4e00\u5b9a\u8981\u8ba9\u4ed6\u7ed9\u6211\u4e2a\u4ea4\u4ee3\uff01", this.dialogHeads[4]);
         this.dialogue.addMessage("\u90ed\u9756", "\u5927\u6c57\uff0c\u654c\u4eba\u64a4\u9000\u4e86\uff01", this.dialogHeads[0]);
         this.dialogue.addMessage("\u6210\u5409\u601d\u6c57", "\u597d\u7684\uff01\u9756\u513f\uff0c\u4f60\u51c6\u5907\u4e00\u4e0b\uff0c\u5feb\u53bb\u8425\u6551\u534e\u7b5d\uff01", this.dialogHeads[2]);
         this.dialogue.addMessage("\u90ed\u9756", "\u662f\uff01\u5927\u6c57\uff01\u534e\u7b5d\uff0c\u4f60\u7b49\u6211\uff01", this.dialogHeads[0]);
      } else if(this.session.enemies.count == 0) {
         this.loadDialogHeads(new int[]{0, 2, 4, 5});
         this.dialogue.addMessage("\u6210\u5409\u601d\u6c57", "\u90ed\u9756\uff0c\u4f60\u679c\u7136\u5389\u5bb3\u3002\u4e00\u5343\u8f7b\u9a91\u5c31\u80fd\u653b\u9677\u8bb9\u7b54\u524c\u57ce\uff0c\u4e0d\u6127\u4e3a\u6211\u7684\u5fc3\u8179\u5927\u5c06\uff01\u3002", this.dialogHeads[2]);
         this.dialogue.addMessage("\u90ed\u9756", "\u5927\u6c57\u8fc7\u5956\u4e86\u3002\u6211\u53ea\u662f\u8bb0\u5f97\u6b66\u7a46\u9057\u4e66\u91cc\u5199\u7684\uff0c\u8981\u5175\u8d35\u795e\u901f\u800c\u5df2\u3002", this.dialogHeads[0]);
         this.dialogue.addMessage("\u6210\u5409\u601d\u6c57", "\u6469\u8bc3\u672b\u8fd9\u6df7\u86cb\uff0c\u8d81\u7740\u6211\u4eec\u4ea4\u6218\u4e4b\u9645\uff0c\u5c45\u7136\u6d3e\u4eba\u63b3\u8d70\u4e86\u534e\u7b5d\uff01", this.dialogHeads[2]);
         this.dialogue.addMessage("\u90ed\u9756", "\u4ec0\u4e48\uff1f\u534e\u7b5d\u5979\uff1f", this.dialogHeads[0]);
         this.dialogue.addMessage("\u58eb\u5175", "\u62a5\uff01\u654c\u4eba\u7387\u9886\u4e09\u5343\u94c1\u9a91\u6740\u6765\uff01\u9a6c\u4e0a\u5c31\u8981\u51b2\u8fc7\u6765\u4e86\uff01", this.dialogHeads[5]);
         this.dialogue.addMessage("\u6210\u5409\u601d\u6c57", "\u6069\uff0c\u6765\u4e0d\u53ca\u6551\u5979\u4e86\u3002\u9756\u513f\uff0c\u6211\u4eec\u773c\u4e0b\u6700\u91cd\u8981\u7684\u5c31\u662f\u5b88\u4f4f\u8fd9\u4e2a\u57ce\u6c60\uff01", this.dialogHeads[2]);
         this.dialogue.addMessage("\u90ed\u9756", "\u5927\u6c57\u653e\u5fc3\uff0c\u6211\u4e00\u5b9a\u5168\u529b\u5b88\u4f4f\u8fd9\u5ea7\u57ce\uff01\u534e\u7b5d\uff0c\u5bf9\u4e0d\u8d77\u4e86\u3002", this.dialogHeads[0]);
         this.dialogue.addMessage("\u6469\u8bc3\u672b", "\u53ef\u6076\u7684\u94c1\u6728\u771f\uff0c\u6211\u4e00\u5b9a\u8981\u593a\u56de\u57ce\u6c60\uff01", this.dialogHeads[4]);
         this.nextState = 7;
      } else if(this.session.spawner.waveIndex == 5) {
         this.loadDialogHeads(new int[]{0, 5});
         this.dialogue.addMessage("\u58eb\u5175", "\u90ed\u5c06\u519b\uff0c\u5feb\u770b\uff01\u5929\u4e0a\u90a3\u602a\u7269\u662f\u4ec0\u4e48\uff1f\u4e00\u822c\u7684\u5f13\u7bad\u5854\u6839\u672c\u6253\u4e0d\u5230\u5b83\u3002", this.dialogHeads[5]);
         this.dialogue.addMessage("\u90ed\u9756", "\u5927\u5bb6\u522b\u614c\uff0c\u5feb\u53bb\u51c6\u5907\u597d\u2018\u6295\u77f3\u8f66\u2019\uff0c\u8ba9\u5b83\u5c1d\u5c1d\u5de8\u77f3\u96e8\u7684\u6ecb\u5473\uff01", this.dialogHeads[0]);
         this.dialogue.addMessage("\u90ed\u9756", "\uff08\u8fd9\u4e2a\u53ef\u6015\u7684\u6469\u8bc3\u672b\uff0c\u5c45\u7136\u53ec\u5524\u6765\u8fd9\u4e9b\u897f\u65b9\u5f02\u517d\u6765\u5bf9\u4ed8\u6211\u4eec\uff0c\u592a\u53ef\u6068\u4e86\uff09", this.dialogHeads[0]);
         this.nextState = 1;
      } else if(this.session.spawner.waveIndex == WaveSpawner.waveTable.length - 1) {
         this.loadDialogHeads(new int[]{0, 4});
         this.dialogue.addMessage("\u6469\u8bc3\u672b", "\u53ef\u6068\u7684\u90ed\u9756\uff0c\u6ca1\u60f3\u5230\u8fd9\u5c0f\u5b50\u8fd9\u4e48\u5389\u5bb3\uff0c\u5148\u5934\u90e8\u961f\u5168\u519b\u8986\u6ca1\u4e86\uff0c\u8001\u592b\u53ea\u80fd\u4eb2\u81ea\u51fa\u9a6c\u4e86\uff01", this.dialogHeads[4]);
         this.dialogue.addMessage("\u90ed\u9756", "\u5168\u4f53\u5c06\u58eb\uff01\u96c6\u4e2d\u5168\u90e8\u706b\u529b\uff0c\u5bf9\u51c6\u654c\u65b9\u5c06\u9886\uff0c\u5f00\u706b\uff01", this.dialogHeads[0]);
         this.nextState = 1;
      } else if(this.session.spawner.waveIndex == 4) {
         this.loadDialogHeads(new int[]{0, 2});
         // The cursor and camera move to the first light tile before the lines play. The -60, -80
         // offset differs from the -120, -160 that update uses to centre the view.
         int[] tile = this.session.map.pixelToTile(StageEvents.lightTiles[0][0], StageEvents.lightTiles[0][1]);
         this.session.map.moveCursor(tile[0], tile[1]);
         this.session.map.setCamera(StageEvents.lightTiles[0][0] - 60, StageEvents.lightTiles[0][1] - 80, true);
         this.dialogue.addMessage("\u90ed\u9756", "\u6ca1\u60f3\u5230\u654c\u4eba\u5df2\u7ecf\u903c\u5f97\u8fd9\u4e48\u8fd1\u7684\u8ddd\u79bb\u4e86\uff0c\u4e0d\u597d\u529e\u554a\uff01", this.dialogHeads[0]);
         this.dialogue.addMessage("\u6210\u5409\u601d\u6c57", "\u9756\u513f\uff0c\u4f60\u770b\u8d77\u6765\u6101\u7709\u4e0d\u5c55\uff0c\u600e\u4e48\u4e86\uff1f", this.dialogHeads[2]);
         this.dialogue.addMessage("\u90ed\u9756", "\u5927\u6c57\uff01\u8fd9\u6865\uff0c\u8981\u662f\u80fd\u62c6\u6389\u7684\u8bdd\uff0c\u654c\u4eba\u5c31\u4e0d\u5f97\u4e0d\u7ed5\u9053\u800c\u884c\uff0c\u8fd9\u6837\u4f1a\u5bf9\u6211\u4eec\u66f4\u6709\u5229\uff01\u4e0d\u8fc7\u8fd9\u4e2a\u6865\u8981\u600e\u4e48\u62c6\u5462\uff1f", this.dialogHeads[0]);
         this.dialogue.addMessage("\u6210\u5409\u601d\u6c57", "\u54c8\u54c8\uff0c\u9756\u513f\uff0c\u8fd9\u597d\u529e\uff01\u54b1\u4eec\u6709\u5929\u9f99\u56fe\u817e\u3002", this.dialogHeads[2]);
         this.dialogue.addMessage("\u90ed\u9756", "\u5929\u9f99\u56fe\u817e\uff1f", this.dialogHeads[0]);
         this.dialogue.addMessage("\u6210\u5409\u601d\u6c57", "\u5bf9\uff0c\u8fd9\u662f\u6211\u4eec\u53c2\u62dc\u96f7\u795e\u7528\u7684\uff0c\u53ea\u8981\u628a\u5b83\u5347\u5230\u4e09\u7ea7\u540e\uff0c\u5c31\u4e00\u5b9a\u53ef\u4ee5\u53ec\u51fa\u4e00\u9053\u795e\u96f7\uff0c\u628a\u6865\u6bc1\u574f\u7684\uff01", this.dialogHeads[2]);
         this.dialogue.addMessage("\u90ed\u9756", "\u592a\u597d\u4e86\uff0c\u5927\u6c57\uff01\u6211\u4eec\u5feb\u70b9\u4fee\u597d\u3002", this.dialogHeads[0]);
         this.nextState = 1;
      } else if(GameContext.loadStageStars()[1] == 1) {
         this.loadDialogHeads(new int[]{0, 2, 4, 5});
         this.dialogue.addMessage("\u6210\u5409\u601d\u6c57", "\u54c8\u54c8\uff0c\u6211\u4eec\u6210\u529f\u4e86\u9756\u513f\u3002", this.dialogHeads[2]);
         this.dialogue.addMessage("\u90ed\u9756", "\u662f\u554a\uff01\u5927\u6c57\uff01", this.dialogHeads[0]);
         this.dialogue.addMessage("\u58eb\u5175\uff08\u654c\u4eba\uff09", "\u62a5\u544a\u5c06\u519b\uff0c\u4ece\u5929\u4e0a\u51fa\u73b0\u4e00\u9053\u795e\u96f7\uff0c\u628a\u6865\u5288\u574f\u4e86\uff01", this.dialogHeads[5]);
         this.dialogue.addMessage("\u6469\u8bc3\u672b", "\u53ef\u3001\u53ef\u6076\uff0c\u4e0b\u4ee4\u5168\u519b\u7ed5\u9053\u800c\u884c\uff01", this.dialogHeads[4]);
         this.nextState = 18;
         // Makes the scoreboard return to combat once the dialogue ends.
         this.retreatFlag = true;
      }

   }

   /**
    * Stage 1 story, with the same pattern: closing, opening (state 7), then the last wave and wave
    * 3, both returning to combat. No branch leads to state 18.
    */
   private void buildStageDialog1() {
      this.dialogue = new DialogBox();
      if(this.nextState == 5) {
         this.loadDialogHeads(new int[]{0, 1});
         this.dialogue.addMessage("\u534e\u7b5d", "\u90ed\u9756\uff01\u6211\u5c31\u77e5\u9053\u4f60\u4f1a\u6765\u6551\u6211\u7684\uff01", this.dialogHeads[1]);
         this.dialogue.addMessage("\u90ed\u9756", "\u5bf9\u4e0d\u8d77\uff0c\u534e\u7b5d\uff0c\u6211\u6765\u665a\u4e86\u3002", this.dialogHeads[0]);
         this.dialogue.addMessage("\u534e\u7b5d", "\u662f\u6211\u4e0d\u597d\uff0c\u8ba9\u4f60\u5192\u8fd9\u4e48\u5927\u7684\u5371\u9669\u6765\u6551\u6211\uff0c\u8c22\u8c22\u4f60\uff0c\u6211\u3002\u3002", this.dialogHeads[1]);
         this.dialogue.addMessage("\u90ed\u9756", "\u6069\uff0c\u597d\u9669\uff01\u5dee\u4e00\u70b9\u5c31\u3002\u3002\u5475\u5475\uff0c\u6211\u4eec\u8d70\u5427\uff01\u5927\u6c57\u8fd8\u7b49\u7740\u6211\u4eec\u5462\uff0c\u8d76\u5feb\u56de\u5927\u8425\u5427\u3002", this.dialogHeads[0]);
         this.dialogue.addMessage("\u534e\u7b5d", "\u3002\u3002\uff08\u5509\uff0c\u8fd9\u4e2a\u5446\u5b50\uff09", this.dialogHeads[1]);
      } else if(this.session.enemies.count == 0) {
         this.loadDialogHeads(new int[]{0, 5});
         this.dialogue.addMessage("\u90ed\u9756", "\u597d\uff01\u8fd9\u91cc\u5730\u52bf\u5f88\u9669\u8981\uff0c\u5c31\u5728\u8fd9\u91cc\u8bbe\u4f0f\u5427\u3002\uff08\u534e\u7b5d\uff0c\u7b49\u6211\u554a\uff0c\u6211\u9a6c\u4e0a\u5c31\u6765\u6551\u4f60\u4e86\u3002\uff09", this.dialogHeads[0]);
         this.dialogue.addMessage("\u58eb\u5175", "\u62a5\u544a\uff01\u524d\u9762\u53d1\u73b0\u4e00\u961f\u58eb\u5175\uff01", this.dialogHeads[5]);
         this.dialogue.addMessage("\u90ed\u9756", "\u6765\u4e86\uff01\u5927\u5bb6\u51c6\u5907\uff0c\u4e00\u5b9a\u8981\u6551\u51fa\u534e\u7b5d\u516c\u4e3b\uff01", this.dialogHeads[0]);
         this.nextState = 7;
      } else if(this.session.spawner.waveIndex == WaveSpawner.waveTable.length - 1) {
         this.loadDialogHeads(new int[]{1, 3});
         this.dialogue.addMessage("\u624e\u5170\u4e01", "\u60f3\u4e0d\u5230\u4ed6\u94c1\u6728\u771f\u8fd8\u6709\u8fd9\u4e48\u6f02\u4eae\u7684\u5973\u513f\u3002\u56de\u53bb\u6211\u4e00\u5b9a\u8ba9\u7236\u738b\u6210\u5168\u54b1\u4fe9\u7684\u5a5a\u4e8b\u3002", this.dialogHeads[3]);
         this.dialogue.addMessage("\u534e\u7b5d", "\u4f60\u3002\u3002\u65e0\u803b\uff01\u6211\u7236\u4eb2\u4e00\u5b9a\u4f1a\u6765\u6551\u6211\u7684\uff01\uff08\u90ed\u9756\uff0c\u6211\u77e5\u9053\u4f60\u4f1a\u6765\u6551\u6211\u7684\u3002\uff09", this.dialogHeads[1]);
         this.dialogue.addMessage("\u624e\u5170\u4e01", "\u54fc\uff01\u94c1\u6728\u771f\u7b97\u4ec0\u4e48\uff0c\u90a3\u4e9b\u611a\u7b28\u7684\u8499\u53e4\u9a91\u5175\u600e\u80fd\u62e6\u5f97\u4f4f\u6211\u624e\u5170\u4e01\uff1f\u54c8\u54c8\u54c8\uff01", this.dialogHeads[3]);
         this.nextState = 1;
      } else if(this.session.spawner.waveIndex == 3) {
         this.loadDialogHeads(new int[]{0, 1, 3, 5});
         // Wave 3 also calls setupGates and points the cursor and camera at the first gate tile.
         int[] tile = this.session.map.pixelToTile(StageEvents.gateTiles[0][0], StageEvents.gateTiles[0][1]);
         this.session.map.moveCursor(tile[0], tile[1]);
         StageEvents.setupGates();
         this.session.map.setCamera(StageEvents.gateTiles[0][0] - 60, StageEvents.gateTiles[0][1] - 80, true);
         this.dialogue.addMessage("\u58eb\u5175\uff08\u654c\u4eba\uff09", "\u62a5\u544a\uff0c\u965b\u4e0b\u6d3e\u58eb\u5175\u63a5\u5e94\u6211\u4eec\u4e86\uff01", this.dialogHeads[5]);
         this.dialogue.addMessage("\u624e\u5170\u4e01", "\u54c8\u54c8\uff0c\u592a\u597d\u4e86\uff0c\u8fd9\u6837\u5b50\u6211\u4eec\u80af\u5b9a\u80fd\u987a\u5229\u7684\u56de\u53bb\u3002\u6211\u7684\u5c0f\u516c\u4e3b", this.dialogHeads[3]);
         this.dialogue.addMessage("\u534e\u7b5d", "\u4f60\u7684\u5978\u8ba1\u4e00\u5b9a\u4e0d\u4f1a\u5f97\u901e\u7684\uff01", this.dialogHeads[1]);
         this.dialogue.addMessage("\u90ed\u9756", "\u6469\u8bc3\u672b\u5c45\u7136\u6d3e\u4e86\u63f4\u5175\uff0c\u5c31\u7b97\u518d\u6765\u4e00\u4e07\u4eba\u6211\u4e5f\u8981\u6551\u51fa\u4f60\uff01\u534e\u7b5d\u3002", this.dialogHeads[0]);
         this.nextState = 1;
      }

   }

   /**
    * Stage 2 story: closing, opening (state 7), wave 3 with the camera on the first skill tile,
    * and byte 7 (2 * 3 + 1) leading to the retreat scoreboard.
    */
   private void buildStageDialog2() {
      this.dialogue = new DialogBox();
      if(this.nextState == 5) {
         this.loadDialogHeads(new int[]{4, 8});
         this.dialogue.addMessage("\u6469\u8bc3\u672b", "\u6ca1\u60f3\u5230\u4ed6\u94c1\u6728\u771f\u7136\u8bf7\u6765\u4e86\u8fd9\u4e48\u5389\u5bb3\u7684\u725b\u9f3b\u5b50\u8001\u9053\uff0c\u770b\u6765\u8fd9\u573a\u4ed7\u662f\u8d25\u4e86\u2026\u2026\u53ef\u6076\uff01\u5168\u519b\u64a4\u9000\u81f3\u65e7\u90fd\u5140\u7b3c\u683c\u8d64\u3002\u5f85\u6211\u91cd\u6574\u7cbe\u5175\u5f3a\u5c06\uff0c\u518d\u6740\u4ed6\u4e2a\u56de\u9a6c\u67aa\uff01\uff01", this.dialogHeads[4]);
         this.dialogue.addMessage("\u79c3\u5b69\u6c57", "\u96be\u9053\u6211\u5c31\u8fd9\u6837\u88ab\u4ed6\u4eec\u4e00\u5200\u4e24\u65ad\u4e86\u4e48\uff1f\u54c7\uff01", this.dialogHeads[8]);
      } else if(this.session.enemies.count == 0) {
         this.loadDialogHeads(new int[]{0, 2, 3, 4, 5, 6, 8});
         this.dialogue.addMessage("\u6210\u5409\u601d\u6c57", "\u8fd9\u4e2a\u90fd\u57ce\u53ef\u8c13\u6613\u5b88\u96be\u653b\uff0c\u5404\u4f4d\u53ef\u6709\u4ec0\u4e48\u597d\u7684\u529e\u6cd5\u3002\u90ed\u9756\u3002\u4f60\u8bf4\u5462\uff1f", this.dialogHeads[2]);
         this.dialogue.addMessage("\u90ed\u9756", "\u9756\u513f\u4e0d\u624d\uff0c\u5b9e\u5728\u60f3\u4e0d\u51fa\u9000\u654c\u826f\u7b56\u2026\u2026\u4e0d\u8fc7\uff0c\u6211\u7279\u610f\u8bf7\u6765\u4e86\u5168\u771f\u6559\u7684\u4e18\u5904\u673a\uff0c\u4e18\u9053\u957f\uff0c\u76f8\u4fe1\u4ed6\u4e00\u5b9a\u6709\u529e\u6cd5\u7684\uff01", this.dialogHeads[0]);
         this.dialogue.addMessage("\u6210\u5409\u601d\u6c57", "\u54e6\uff1f\u5c31\u662f\u90a3\u4e2a\u4eba\u79f0\u795e\u673a\u5999\u7b97\u7684\u957f\u6625\u771f\u4eba\u4e18\u5904\u673a\uff1f\u5feb\u5feb\u8bf7\u8fdb\u6765\u3002", this.dialogHeads[2]);
         this.dialogue.addMessage("\u4e18\u5904\u673a", "\u5927\u6c57\uff0c\u8d2b\u9053\u6709\u793c\u4e86", this.dialogHeads[6]);
         this.dialogue.addMessage("\u6210\u5409\u601d\u6c57", "\u9053\u957f\u4e0d\u5fc5\u5ba2\u6c14\uff01\u542c\u8bf4\u60a8\u795e\u673a\u5999\u7b97\uff0c\u8fd0\u7b79\u5e37\u5e44\u4e8e\u5343\u91cc\u4e4b\u5916\uff0c\u4e3a\u4e86\u51cf\u5c11\u66f4\u591a\u7684\u6740\u622e\uff0c\u8bf7\u60a8\u8d50\u6559\u4e00\u4e2a\u9000\u654c\u826f\u7b56\u5427\u3002", this.dialogHeads[2]);
         this.dialogue.addMessage("\u4e18\u5904\u673a", "\u5927\u6c57\u4e0d\u5fc5\u62c5\u5fc3\uff0c\u6469\u8bc3\u672b\u5fc3\u6d6e\u6c14\u8e81\uff0c\u5fc5\u5b9a\u4eb2\u81ea\u7387\u5175\u653b\u51fb\u6211\u519b\u3002\u5927\u6c57\u53ea\u8981\u4ee5\u9038\u5f85\u52b3\u5fc5\u53ef\u53d6\u80dc\uff01", this.dialogHeads[6]);
         this.dialogue.addMessage("\u58eb\u5175", "\u62a5\uff01\u6469\u8bc3\u672b\u4eb2\u7edf\u5927\u519b\u4e00\u4e07\uff0c\u79bb\u6211\u519b\u5927\u8425\u4e0d\u5230\u4e09\u5341\u91cc\u4e86\u3002", this.dialogHeads[5]);
         this.dialogue.addMessage("\u6210\u5409\u601d\u6c57", "\u9053\u957f\u679c\u7136\u795e\u7b97\uff0c\u547d\u6211\u519b\u5c06\u58eb\u5e03\u597d\u9632\u5b88\u9635\u5f0f\uff0c\u8fd9\u6b21\u4ed6\u6469\u8bc3\u672b\u662f\u81ea\u627e\u6b7b\u8def\uff01", this.dialogHeads[2]);
         this.dialogue.addMessage("\u6469\u8bc3\u672b", "\u8fd9\u6b21\u6218\u6597\u975e\u540c\u5c0f\u53ef\uff01\u8001\u592b\u5b9a\u8981\u597d\u597d\u4f1a\u4ed6\u4e00\u4f1a\uff01", this.dialogHeads[4]);
         this.dialogue.addMessage("\u79c3\u5b69\u6c57", "\u54fc\uff01\u6211\u542c\u8bf4\u5b8b\u56fd\u4eba\u6740\u9e21\u4e0d\u7528\u725b\u5200\uff01\u6211\u738b\u53ea\u8981\u7ed9\u6211\u4e00\u4e9b\u5175\u5c06\uff0c\u6211\u79c3\u5b69\u6c57\u4e00\u5b9a\u5c06\u8499\u53e4\u519b\u6253\u4e2a\u4f60\u6b7b\u6211\u6d3b\uff01", this.dialogHeads[8]);
         this.dialogue.addMessage("\u6469\u8bc3\u672b", "\u597d\u554a\uff01\u4e0d\u6127\u662f\u6211\u7684\u731b\u5c06\u554a\uff01\u8fd9\u6b21\u5927\u519b\u5c31\u4ea4\u7ed9\u4f60\u4e86\uff01", this.dialogHeads[4]);
         this.dialogue.addMessage("\u79c3\u5b69\u6c57", "\u5927\u738b\u653e\u5fc3\uff01", this.dialogHeads[8]);
         this.nextState = 7;
      } else if(this.session.spawner.waveIndex == 3) {
         this.loadDialogHeads(new int[]{0, 2, 3, 6});
         int[] tile = this.session.map.pixelToTile(StageEvents.skillTiles[0][0], StageEvents.skillTiles[0][1]);
         this.session.map.moveCursor(tile[0], tile[1]);
         this.session.map.setCamera(StageEvents.skillTiles[0][0] - 60, StageEvents.skillTiles[0][1] - 80, true);
         this.dialogue.addMessage("\u90ed\u9756", "\u8fd9\u6b21\u7684\u654c\u4eba\u592a\u591a\u4e86\uff0c\u8fd9\u53ef\u5982\u4f55\u662f\u597d\uff1f", this.dialogHeads[0]);
         this.dialogue.addMessage("\u4e18\u5904\u673a", "\u9756\u513f\uff0c\u5feb\u770b\uff01\u90a3\u91cc\u6709\u654c\u4eba\u7684\u519b\u706b\u5e93\uff0c\u91cc\u9762\u5fc5\u6709\u8bb8\u591a\u706b\u836f\uff0c\u82e5\u80fd\u70b9\u71c3\u7684\u8bdd\uff0c\u5b9a\u80fd\u6d88\u706d\u8fd9\u9644\u8fd1\u7684\u654c\u4eba\uff01\u4e0d\u8fc7\uff0c\u8d2b\u9053\u8fd9\u5728\u60f3\u5982\u4f55\u70b9\u71c3\u8fd9\u4e2a\u519b\u706b\u5e93\u5462\uff1f", this.dialogHeads[6]);
         this.dialogue.addMessage("\u6210\u5409\u601d\u6c57", "\u54c8\u54c8\uff0c\u9053\u957f\u4e0d\u5fc5\u4e3a\u6b64\u4e8b\u53d1\u6101\u4e86\uff01\u9664\u4e86\u4ee3\u8868\u5929\u96f7\u7684\u5929\u9f99\u56fe\u817e\uff0c\u6211\u4eec\u8fd8\u6709\u5723\u706b\u7684\u51e4\u51f0\u56fe\u817e\uff01\u53ea\u8981\u5c06\u8fd9\u51e4\u51f0\u56fe\u817e\u5347\u5230\u4e09\u7ea7\uff0c\u70b9\u71c3\u8fd9\u5c0f\u5c0f\u7684\u519b\u706b\u5e93\uff01", this.dialogHeads[2]);
         this.dialogue.addMessage("\u90ed\u9756", "\u597d\uff01\u6211\u8fd9\u5c31\u53bb\u4fee\u5efa\u51e4\u51f0\u56fe\u817e", this.dialogHeads[0]);
         this.dialogue.addMessage("\u4e18\u5904\u673a", "\u6069\uff0c\u9756\u513f\u5207\u8bb0\uff0c\u4e00\u5b9a\u8981\u7b49\u9760\u8fd1\u90a3\u91cc\u7684\u654c\u4eba\u6700\u591a\u7684\u65f6\u5019\u518d\u53bb\u5f15\u7206\u8fd9\u519b\u706b\u5e93\uff01", this.dialogHeads[6]);
         this.dialogue.addMessage("\u90ed\u9756", "\u662f\uff01\u9053\u957f\uff01", this.dialogHeads[0]);
         this.nextState = 1;
      } else if(GameContext.loadStageStars()[7] == 1) {
         this.loadDialogHeads(new int[]{0, 2, 3, 5, 6, 8});
         this.dialogue.addMessage("\u6210\u5409\u601d\u6c57", "\u54c8\u54c8\u54c8\u54c8\uff0c\u5e72\u5f97\u597d\u554a\uff01\u9756\u513f\u3002", this.dialogHeads[2]);
         this.dialogue.addMessage("\u90ed\u9756", "\u8fd9\u591a\u4e8f\u9053\u957f\u795e\u673a\u5999\u7b97\u554a\uff01\u54c8\u54c8\uff01", this.dialogHeads[0]);
         this.dialogue.addMessage("\u4e18\u5904\u673a", "\u5475\u5475\uff0c\u6b63\u6240\u8c13\uff1a\u8c08\u7b11\u95f4\uff0c\u5f3a\u864f\u98de\u7070\u6e6e\u706d\uff01", this.dialogHeads[6]);
         this.dialogue.addMessage("\u654c\u4eba", "\u54c7\uff01\u5927\u738b\uff01\u6211\uff0c\u6211\u4eec\u4e2d\u8ba1\u4e86\uff01", this.dialogHeads[5]);
         this.dialogue.addMessage("\u79c3\u5b69\u6c57", "\u554a\uff01\u53ef\u6076\uff01\u4f60\u8fd9\u4e2a\u72e1\u733e\u7684\u5bb6\u4f19\uff0c\u6211\u8981\u8ba9\u4f60\u4eec\u52a0\u500d\u507f\u8fd8\uff01\u52a0\u500d\u507f\u8fd8\uff01\uff01\uff01", this.dialogHeads[8]);
         this.nextState = 18;
         this.retreatFlag = true;
      }

   }

   /**
    * Stage 3 story: closing, opening (state 7), wave 5, and a last branch taken when byte 10 (3 *
    * 3 + 1) is 1 or Soldier.levelWon is set.
    */
   private void buildStageDialog3() {
      this.dialogue = new DialogBox();
      if(this.nextState == 5) {
         this.loadDialogHeads(new int[]{2, 4});
         this.dialogue.addMessage("\u6469\u8bc3\u672b", "\u554a\uff01\u6211\uff0c\u6211\u600e\u4e48\u4f1a\u88ab\u4e00\u4e2a\u6c49\u4eba\u548c\u4e00\u4e2a\u5973\u4eba\u7edf\u5e05\u7684\u611a\u7b28\u519b\u961f\u6253\u8d25\uff1f\u6211\u4e00\u5b9a\u8981\u62a5\u4ec7\uff01", this.dialogHeads[4]);
         this.dialogue.addMessage("\u6210\u5409\u601d\u6c57", "\u6469\u8bc3\u672b\uff0c\u8fd9\u5c31\u662f\u4f60\u521a\u610e\u81ea\u7528\u7684\u4e0b\u573a\uff01", this.dialogHeads[2]);
         this.dialogue.addMessage("\u6469\u8bc3\u672b", "\u4e0d\uff01\u6211\u4e0d\u662f\u2026\u2026\u554a\uff01", this.dialogHeads[4]);
      } else if(this.session.enemies.count == 0) {
         this.loadDialogHeads(new int[]{0, 1, 2, 3, 5, 6});
         this.dialogue.addMessage("\u58eb\u5175", "\u62a5\uff01\u6469\u8bc3\u672b\u4eb2\u7edf\u5927\u519b\u4e24\u4e07\uff0c\u79bb\u6211\u519b\u5df2\u7ecf\u4e0d\u5230\u4e8c\u5341\u91cc\u4e86", this.dialogHeads[5]);
         this.dialogue.addMessage("\u6210\u5409\u601d\u6c57", "\u6469\u8bc3\u672b\u5df2\u7ecf\u7a77\u9014\u672b\u8def\u4e86\uff0c\u8fd9\u6b21\u4e00\u5b9a\u8981\u628a\u4ed6\u6d88\u706d\uff01", this.dialogHeads[2]);
         this.dialogue.addMessage("\u90ed\u9756", "\u662f\uff01\u5927\u6c57\u3002\u73b0\u5728\u6211\u519b\u8282\u8282\u53d6\u80dc\uff0c\u58eb\u6c14\u6b63\u9ad8\u6da8\uff01\u6211\u5012\u662f\u62c5\u5fc3\u4ed6\u7684\u513f\u5b50\u624e\u5170\u4e01\u2026\u2026", this.dialogHeads[0]);
         this.dialogue.addMessage("\u4e18\u5904\u673a", "\u6069\uff0c\u90ed\u9756\u8bf4\u5f97\u5bf9\uff0c\u4ed6\u5f88\u53ef\u80fd\u662f\u53bb\u5411\u7f57\u5239\u56fd\u6c42\u52a9\u7684\u3002\u5728\u62b5\u6297\u6469\u8bc3\u672b\u653b\u51fb\u7684\u540c\u65f6\uff0c\u8d2b\u9053\u5efa\u8bae\u5927\u6c57\u963b\u51fb\u624e\u5170\u4e01\u3002", this.dialogHeads[6]);
         this.dialogue.addMessage("\u6210\u5409\u601d\u6c57", "\u597d\u7684\uff01\u90ed\u9756\uff0c\u6211\u628a\u8fd9\u6b21\u5175\u6743\u5168\u90e8\u7ed9\u4f60\uff0c\u7531\u4f60\u6765\u5168\u6743\u6307\u6325\uff01", this.dialogHeads[2]);
         this.dialogue.addMessage("\u534e\u7b5d", "\u7236\u4eb2\uff0c\u534e\u7b5d\u4e5f\u8981\u53bb\u561b\u2026\u2026", this.dialogHeads[1]);
         this.dialogue.addMessage("\u6210\u5409\u601d\u6c57", "\u4e0d\u884c\uff01\u6218\u573a\u4e0d\u662f\u5973\u5b69\u5b50\u53bb\u7684\u5730\u65b9\u3002", this.dialogHeads[2]);
         this.dialogue.addMessage("\u534e\u7b5d", "\u7236\u4eb2\u653e\u5fc3\uff0c\u5973\u513f\u4e0d\u4f1a\u6709\u4e8b\u7684\uff0c\u6211\u53ea\u662f\u60f3\u5e2e\u90ed\u9756\uff0c\u8bf7\u7236\u4eb2\u6210\u5168\u3002", this.dialogHeads[1]);
         this.dialogue.addMessage("\u90ed\u9756", "\u5927\u6c57\uff0c\u5c31\u8ba9\u534e\u7b5d\u53bb\u5427\uff0c\u6211\u6765\u4fdd\u8bc1\u5979\u7684\u5b89\u5168\uff0c\u534e\u7b5d\u59b9\u59b9\u4ece\u5c0f\u51b0\u96ea\u806a\u660e\uff0c\u4e00\u5b9a\u4f1a\u8d21\u732e\u9000\u654c\u826f\u7b56\u7684\uff01", this.dialogHeads[0]);
         this.dialogue.addMessage("\u6210\u5409\u601d\u6c57", "\u6210\u5409\u601d\u6c57\uff1a\u597d\u5427\uff0c\u65e2\u7136\u5982\u6b64\uff0c\u90ed\u9756\uff0c\u6210\u5409\u601d\u6c57\u4ece\u6765\u8a00\u51fa\u5fc5\u8df5\uff0c\u65e2\u7136\u6b64\u6b21\u7531\u4f60\u6307\u6325\uff0c\u5c31\u7b97\u662f\u6211\u6210\u5409\u601d\u6c57\u8981\u670d\u4ece\u519b\u4ee4\u3002\u90ed\u9756\uff0c\u4f60\u4e0d\u8981\u8ba9\u6211\u5931\u671b\u554a\uff01", this.dialogHeads[2]);
         this.nextState = 7;
      } else if(this.session.spawner.waveIndex == 5) {
         this.loadDialogHeads(new int[]{0, 1, 5});
         this.dialogue.addMessage("\u58eb\u5175", "\u5c06\u519b\uff01\u5730\u65b9\u6d3e\u51fa\u4e86\u523a\u5ba2\uff0c\u6211\u4eec\u65e0\u6cd5\u4fa6\u6d4b\u5230\u4ed6\u4eec\uff01", this.dialogHeads[5]);
         this.dialogue.addMessage("\u90ed\u9756", "\u4ec0\u4e48\uff1f", this.dialogHeads[0]);
         this.dialogue.addMessage("\u534e\u7b5d", "\u90ed\u9756\u54e5\u54e5\u4e0d\u8981\u62c5\u5fc3\uff0c\u6211\u4eec\u6709\u4ee3\u8868\u9510\u773c\u7684\u795e\u9e70\u56fe\u817e\uff0c\u53ea\u8981\u5728\u4ed6\u7684\u8303\u56f4\u5185\uff0c\u65e0\u8bba\u662f\u4ec0\u4e48\u6837\u7684\u9690\u5f62\u5355\u4f4d\u53ef\u4ee5\u770b\u5230\uff01", this.dialogHeads[1]);
         this.dialogue.addMessage("\u90ed\u9756", "\u597d\uff01\u4f20\u4ee4\u4e09\u519b\uff0c\u7acb\u5373\u4fee\u7b51\u795e\u9e70\u56fe\u817e\uff01\u534e\u7b5d\u8fd9\u6b21\u591a\u4e8f\u6709\u4f60\u3002", this.dialogHeads[0]);
         this.dialogue.addMessage("\u534e\u7b5d", "\u563b\u563b\uff0c\u8fd9\u6ca1\u4ec0\u4e48\u3002", this.dialogHeads[1]);
         this.nextState = 1;
      } else if(GameContext.loadStageStars()[10] == 1 || Soldier.levelWon) {
         this.loadDialogHeads(new int[]{0, 1, 3, 4});
         int[] tile = this.session.map.pixelToTile(StageEvents.ambushTiles[1][0], StageEvents.ambushTiles[1][1]);
         this.session.map.moveCursor(tile[0], tile[1]);
         // This move uses -120, -160, which centres the second ambush tile, unlike the -60, -80
         // used by the other builders.
         this.session.map.setCamera(StageEvents.ambushTiles[1][0] - 120, StageEvents.ambushTiles[1][1] - 160, true);
         this.dialogue.addMessage("\u624e\u5170\u4e01", "\u6ca1\u60f3\u5230\u5982\u6b64\u8c8c\u7f8e\u7684\u516c\u4e3b\u8fd8\u61c2\u5f97\u5175\u6cd5\u2026\u2026\u6211\u624e\u5170\u4e01\u603b\u6709\u4e00\u5929\u8ba9\u4f60\u6210\u4e3a\u6211\u7684\u5973\u4eba\uff01", this.dialogHeads[3]);
         this.dialogue.addMessage("\u534e\u7b5d", "\u54fc\u2026\u2026\u522b\u53d1\u4f60\u7684\u6625\u79cb\u5927\u68a6\u4e86\uff01\uff08\u2026\u2026\u6211\u7684\u5fc3\u91cc\u65e9\u6709\u610f\u4e2d\u4eba\u4e86\uff09", this.dialogHeads[1]);
         this.dialogue.addMessage("\u6469\u8bc3\u672b", "\u54c8\u54c8\u2026\u2026\u6211\u513f\u7275\u5236\u5f97\u771f\u597d\uff0c\u4e3a\u7236\u5df2\u7ecf\u73b0\u5728\u4fee\u597d\u4e86\u4e00\u5ea7\u91d1\u521a\u6865\uff0c\u65e0\u8bba\u5982\u4f55\u4f60\u4eec\u4e5f\u65e0\u6cd5\u628a\u5b83\u5f04\u574f\uff01", this.dialogHeads[4]);
         this.dialogue.addMessage("\u534e\u7b5d", "\u7cdf\u7cd5\uff0c\u6ca1\u60f3\u5230\u4ed6\u8fd8\u6709\u8fd9\u62db\u3002", this.dialogHeads[1]);
         this.dialogue.addMessage("\u90ed\u9756", "\u534e\u7b5d\uff0c\u6ca1\u5173\u7cfb\uff0c\u4ed6\u4eec\u518d\u600e\u4e48\u800d\u82b1\u62db\u4e5f\u4e00\u5b9a\u6253\u4e0d\u8fc7\u6211\u4eec\u7684\u3002", this.dialogHeads[0]);
         this.dialogue.addMessage("\u534e\u7b5d", "\u6069\uff0c\u90ed\u9756\u2026\u2026", this.dialogHeads[1]);
         // levelWon returns to combat; otherwise the scene leads to the retreat scoreboard.
         if(Soldier.levelWon) {
            this.nextState = 1;
         } else {
            this.nextState = 18;
            this.retreatFlag = true;
         }
      }

   }

   /**
    * Stage 4 story: closing, opening (state 7), the last wave, and wave 5, which calls setupSpawns
    * after moving the cursor and camera to the first spawn tile. The last-wave test comes first,
    * so it wins if the last wave is wave 5.
    */
   private void buildStageDialog4() {
      this.dialogue = new DialogBox();
      if(this.nextState == 5) {
         this.loadDialogHeads(new int[]{0, 3});
         this.dialogue.addMessage("\u90ed\u9756", "\u534e\u7b5d\uff0c\u6ca1\u5173\u7cfb\uff0c\u4ed6\u4eec\u518d\u600e\u4e48\u800d\u82b1\u62db\u4e5f\u4e00\u5b9a\u6253\u4e0d\u8fc7\u6211\u4eec\u7684\u3002", this.dialogHeads[0]);
         this.dialogue.addMessage("\u624e\u5170\u4e01", "\u53ef\u6076\u7684\u90ed\u9756\uff0c\u4f60\u7ed9\u6211\u7b49\u7740\u6211\uff01\uff08\u534e\u7b5d\u516c\u4e3b\uff0c\u54fc\u54fc\uff0c\u6211\u4e00\u5b9a\u4f1a\u56de\u6765\u627e\u4f60\u7684\u2026\u2026\uff09", this.dialogHeads[3]);
      } else if(this.session.enemies.count == 0) {
         this.loadDialogHeads(new int[]{0, 1, 2, 5, 6});
         this.dialogue.addMessage("\u6210\u5409\u601d\u6c57", "\u591a\u4e8f\u5404\u4f4d\u4e00\u8d77\u8f85\u4f50\u6211\uff0c\u624d\u6709\u4eca\u5929\u7684\u6210\u5409\u601d\u6c57\u3002\u90ed\u9756\uff0c\u8fd9\u91cc\u9762\u4f60\u662f\u7b2c\u4e00\u529f\u81e3\uff01", this.dialogHeads[2]);
         this.dialogue.addMessage("\u90ed\u9756", "\u54ea\u91cc\uff0c\u5168\u662f\u5927\u6c57\u7edf\u5e05\u6709\u65b9\uff0c\u4e18\u9053\u957f\u795e\u673a\u5999\u7b97\u548c\u5c06\u58eb\u4eec\u594b\u52c7\u6740\u654c\u2026\u2026", this.dialogHeads[0]);
         this.dialogue.addMessage("\u4e18\u5904\u673a", "\u8d2b\u9053\u4e0d\u8fc7\u987a\u6c34\u63a8\u821f\u800c\u5df2\uff0c\u9756\u513f\u4e0d\u5fc5\u8fc7\u8c26\uff0c\u4f60\u6551\u5f97\u534e\u7b5d\u516c\u4e3b\uff0c\u7a33\u5b9a\u4e86\u519b\u5fc3\uff0c\u53c8\u8fde\u7eed\u653b\u514b\u6469\u8bc3\u672b\u7684\u51e0\u5ea7\u5927\u57ce\uff0c\u8fd9\u4e2a\u529f\u52b3\u786e\u5b9e\u4e0d\u5c0f\u3002", this.dialogHeads[6]);
         this.dialogue.addMessage("\u6210\u5409\u601d\u6c57", "\u54c8\u54c8\uff0c\u5bf9\u5bf9\uff0c\u90ed\u9756\u554a\uff01\u6211\u60f3\u628a\u534e\u7b5d\u6307\u5a5a\u7ed9\u4f60\uff0c\u600e\u6837\uff1f", this.dialogHeads[2]);
         this.dialogue.addMessage("\u90ed\u9756", "\u8fd9\u2026\u2026", this.dialogHeads[0]);
         this.dialogue.addMessage("\u4e18\u5904\u673a", "\u54c8\u54c8\uff0c\u90a3\u8d2b\u9053\u5012\u8981\u8ba8\u676f\u559c\u9152\u4e86\u3002", this.dialogHeads[6]);
         this.dialogue.addMessage("\u90ed\u9756", "\u8fd9\u2026\u2026\u5a5a\u59fb\u5927\u4e8b\u987b\u62a5\u4e4b\u7236\u6bcd\uff0c\u8fd8\u662f\u7b49\u6253\u5b8c\u4e86\u4ed7\uff0c\u548c\u6211\u6bcd\u4eb2\u5546\u91cf\u4e00\u4e0b\u5427\u3002", this.dialogHeads[0]);
         this.dialogue.addMessage("\u534e\u7b5d", "\u2026\u2026\uff08\u8fd9\u4e2a\u5446\u5b50\uff0c\u5509\uff09", this.dialogHeads[1]);
         this.dialogue.addMessage("\u58eb\u5175", "\u62a5\uff01\u542f\u7980\u5927\u6c57\uff0c\u624e\u5170\u4e01\u7387\u9886\u4e03\u4e07\u5927\u519b\uff0c\u79bb\u6211\u519b\u5927\u8425\u5df2\u4e0d\u5230\u5341\u91cc\u4e86\u3002", this.dialogHeads[5]);
         this.dialogue.addMessage("\u90ed\u9756", "\u4ec0\u4e48\uff1f\u5927\u6c57\uff0c\u9053\u957f\uff0c\u8fd9\u624e\u5170\u4e01\u6765\u8005\u4e0d\u5584\uff0c\u8ba9\u6211\u53bb\u963b\u51fb\u4ed6\u5427\uff01", this.dialogHeads[0]);
         this.dialogue.addMessage("\u6210\u5409\u601d\u6c57", "\u597d\uff01\u90ed\u9756\uff0c\u8fd9\u6b21\u5e05\u5370\u518d\u6b21\u7531\u4f60\u4fdd\u7ba1\uff0c\u8fd8\u6709\u8fd9\u4e94\u4e07\u7cbe\u608d\u94c1\u9a91\uff0c\u5168\u90e8\u7ed9\u4f60\uff0c\u52a1\u5fc5\u62e6\u622a\u624e\u5170\u4e01\u7684\u5947\u88ad\u3002", this.dialogHeads[2]);
         this.dialogue.addMessage("\u90ed\u9756", "\u662f\uff0c\u5927\u6c57\u653e\u5fc3\uff01\u9756\u513f\u4f1a\u62fc\u6b7b\u4fdd\u62a4\u5927\u6c57\u548c\u534e\u7b5d\u7684\u3002", this.dialogHeads[0]);
         this.nextState = 7;
      } else if(this.session.spawner.waveIndex == WaveSpawner.waveTable.length - 1) {
         this.loadDialogHeads(new int[]{3, 5});
         this.dialogue.addMessage("\u624e\u5170\u4e01", "\u8fd9\u6b21\u8ba1\u5212\u4e07\u65e0\u4e00\u5931\uff0c\u4eca\u5929\u65e2\u8981\u66ff\u6211\u7236\u738b\u62a5\u4ec7\uff0c\u8fd8\u8981\u8ba8\u95e8\u4eb2\u4e8b\uff01\u90fd\u7ed9\u6211\u542c\u7740\uff0c\u5982\u679c\u770b\u89c1\u90ed\u9756\u8eab\u8fb9\u7684\u4e00\u4e2a\u5e74\u8f7b\u8c8c\u7f8e\u5973\u5b50\uff0c\u4e00\u5b9a\u8981\u7ed9\u6211\u6d3b\u6349\u56de\u6765\uff01", this.dialogHeads[3]);
         this.dialogue.addMessage("\u4f17\u5c06\u58eb", "\u662f!", this.dialogHeads[5]);
         this.nextState = 1;
      } else if(this.session.spawner.waveIndex == 5) {
         this.loadDialogHeads(new int[]{0, 3, 6});
         int[] tile = this.session.map.pixelToTile(StageEvents.spawnTiles[0][0], StageEvents.spawnTiles[0][1]);
         this.session.map.moveCursor(tile[0], tile[1]);
         this.session.map.setCamera(StageEvents.spawnTiles[0][0] - 60, StageEvents.spawnTiles[0][1] - 80, true);
         StageEvents.setupSpawns();
         this.dialogue.addMessage("\u90ed\u9756", "\u6069\uff0c\u7a81\u7136\u53c8\u591a\u51fa\u4e86\u4e00\u6761\u8def\uff1f", this.dialogHeads[0]);
         this.dialogue.addMessage("\u624e\u5170\u4e01", "\u54fc\u54fc\uff0c\u4f60\u4eec\u8fd8\u633a\u5389\u5bb3\uff0c\u542c\u6ca1\u542c\u8bf4\u8fc7\u72e1\u5154\u4e09\u7a9f\uff1f\u8c01\u80fd\u6740\u6b7b\u94c1\u6728\u771f\uff0c\u6211\u5c31\u628a\u8349\u539f\u5206\u4ed6\u4e00\u534a\uff01", this.dialogHeads[3]);
         this.dialogue.addMessage("\u4e18\u5904\u673a", "\u5c0f\u72d0\u72f8\u4e5f\u662f\u5f88\u72e1\u733e\u7684\uff0c\u9756\u513f\u5c0f\u5fc3\u4e86\uff01", this.dialogHeads[6]);
         this.nextState = 1;
      }

   }

   /**
    * Stage 5 story has only the closing and opening scenes.
    */
   private void buildStageDialog5() {
      this.dialogue = new DialogBox();
      if(this.nextState == 5) {
         this.loadDialogHeads(new int[]{0, 2, 5, 7, 8});
         this.dialogue.addMessage("\u963f\u62c9\u535c", "\u5927\u738b\uff0c\u5c5e\u4e0b\u65e0\u80fd\uff0c\u4e0d\u80fd\u4e3a\u4f60\u62a5\u4ec7\u96ea\u6068\u4e86\uff01\u963f\u62c9\u535c\u8fd9\u5c31\u53bb\u5929\u56fd\u966a\u4f34\u60a8\u2026\u2026", this.dialogHeads[8]);
         this.dialogue.addMessage("\u54f2\u522b", "\u5509\u2026\u2026\u53ef\u60dc\uff0c\u4e5f\u662f\u4e2a\u5fe0\u52c7\u4e4b\u58eb\u554a\uff0c\u9756\u513f\u8ba9\u58eb\u5175\u539a\u846c\u4e86\u8fd9\u4f4d\u52c7\u58eb\u5427\u3002", this.dialogHeads[7]);
         this.dialogue.addMessage("\u90ed\u9756", "\u662f\uff0c\u54f2\u522b\u5e08\u5085\u3002", this.dialogHeads[0]);
         this.dialogue.addMessage("\u90ed\u9756", "\u5927\u6c57\uff01\u6211\u56de\u6765\u4e86\u3002", this.dialogHeads[0]);
         this.dialogue.addMessage("\u6210\u5409\u601d\u6c57", "\u9756\u513f\uff0c\u4f60\u679c\u7136\u6ca1\u6709\u8ba9\u6211\u5931\u671b\uff01\u73b0\u5728\uff0c\u6211\u5c06\u8ddf\u968f\u6211\u591a\u5e74\u7684\u96f7\u9706\u5b9d\u5200\u8d50\u4e88\u4f60\uff01\u540c\u65f6\uff0c\u8d50\u4f60\u201c\u91d1\u5200\u9a78\u9a6c\u201d\u7684\u79f0\u53f7\uff01\u54c8\u54c8\uff01\u81f3\u4e8e\u5a5a\u4e8b\uff0c\u7b49\u6253\u5b8c\u4ed7\uff0c\u6211\u4eb2\u81ea\u548c\u4f60\u6bcd\u4eb2\u53bb\u8bf4\uff01", this.dialogHeads[2]);
         this.dialogue.addMessage("\u90ed\u9756", "\u8fd9\u2026\u2026", this.dialogHeads[0]);
         this.dialogue.addMessage("\u54f2\u522b", "\u8fd8\u8fd9\u4ec0\u4e48\u8fd9\uff1f\u8fd8\u4e0d\u8c22\u8c22\u5927\u6c57\uff0c\u96be\u9053\u4f60\u8fd8\u8981\u6297\u547d\u4e0d\u6210\uff1f", this.dialogHeads[7]);
         this.dialogue.addMessage("\u90ed\u9756", "\u8c22\u8fc7\u5927\u6c57\uff01\uff08\u534e\u7b5d\uff0c\u8fd9\u6837\u771f\u7684\u597d\u5417\uff1f\uff09", this.dialogHeads[0]);
      } else if(this.session.enemies.count == 0) {
         this.loadDialogHeads(new int[]{0, 2, 5, 7, 8});
         this.dialogue.addMessage("\u90ed\u9756", "\u5927\u6c57\uff01\u82b1\u524c\u5b50\u6a21\u7684\u7b2c\u4e00\u52c7\u58eb\u2014\u963f\u62c9\u535c\uff0c\u7387\u9886\u516b\u4e07\u94c1\u9a91\u5411\u6211\u8fd9\u8fb9\u653b\u6765\uff0c\u54f2\u522b\u5e08\u5085\u6b63\u7387\u9886\u4f17\u4eba\u62b5\u6297\uff0c\u5e0c\u671b\u5927\u6c57\u589e\u63f4\u3002", this.dialogHeads[0]);
         this.dialogue.addMessage("\u6210\u5409\u601d\u6c57", "\u90ed\u9756\uff0c\u4f60\u5feb\u53bb\u4e0e\u54f2\u522b\u6c47\u5408\uff0c\u6211\u5012\u662f\u8981\u770b\u770b\u662f\u4ed6\u7684\u82b1\u524c\u5b50\u6a21\u7684\u7b2c\u4e00\u52c7\u58eb\u5389\u5bb3\u8fd8\u662f\u6211\u7684\u8499\u53e4\u7b2c\u4e00\u795e\u7bad\u624b\u5389\u5bb3\uff01\u5e0c\u671b\u4f60\u4eec\u9a6c\u5230\u6210\u529f\uff01\u56de\u6765\u540e\u6211\u81ea\u6709\u5956\u8d4f\u3002", this.dialogHeads[2]);
         this.dialogue.addMessage("\u90ed\u9756", "\u662f\uff0c\u5927\u6c57\uff01\u9756\u513f\u53ea\u4e3a\u4fdd\u62a4\u5927\u6c57\u548c\u767e\u59d3\uff0c\u4e0d\u6c42\u5609\u5956\u3002", this.dialogHeads[0]);
         this.dialogue.addMessage("\u6210\u5409\u601d\u6c57", "\u6069\uff01\u4e00\u5207\u7b49\u56de\u6765\u518d\u8bf4\u3002", this.dialogHeads[2]);
         this.dialogue.addMessage("\u90ed\u9756", "\u662f\uff0c\u5927\u6c57\u653e\u5fc3\uff01\u9756\u513f\u4f1a\u62fc\u6b7b\u4fdd\u62a4\u5927\u6c57\u548c\u534e\u7b5d\u7684\u3002", this.dialogHeads[0]);
         this.dialogue.addMessage("\u54f2\u522b", "\u90ed\u9756\uff0c\u4f60\u6765\u4e86\uff0c\u592a\u597d\u4e86\uff0c\u8fd9\u4e2a\u5bb6\u4f19\u4e0d\u6127\u662f\u7b2c\u4e00\u52c7\u58eb\uff0c\u771f\u6709\u4e24\u4e0b\u5b50\uff01", this.dialogHeads[7]);
         this.dialogue.addMessage("\u90ed\u9756", "\u6069\uff0c\u54f2\u522b\u5e08\u5085\uff01\u6211\u4eec\u8054\u624b\u4e00\u8d77\u6253\u5230\u4ed6\uff01", this.dialogHeads[0]);
         this.dialogue.addMessage("\u54f2\u522b", "\u4e0d\uff01\u90ed\u9756\u5728\u65c1\u8fb9\u6307\u6325\u519b\u961f\u5c31\u53ef\u4ee5\u4e86\uff0c\u8fd9\u5bb6\u4f19\u6211\u6765\u5bf9\u4ed8\uff01\u5802\u5802\u8499\u53e4\u7b2c\u4e00\u795e\u7bad\u624b\u600e\u4e48\u53ef\u80fd\u8f93\u7ed9\u522b\u4eba\uff01", this.dialogHeads[7]);
         this.dialogue.addMessage("\u963f\u62c9\u535c", "\u5c0f\u9b3c\u4eec\uff0c\u8ba9\u4f60\u4eec\u770b\u770b\u82b1\u524c\u5b50\u6a21\u7b2c\u4e00\u52c7\u58eb\u7684\u5389\u5bb3\uff01", this.dialogHeads[8]);
         this.nextState = 7;
      }

   }

   /**
    * Stage 6 story: closing, opening (state 7), waves 5 and 7, and byte 20 (6 * 3 + 2), which
    * moves the camera to the first blocked tile and leads to the retreat scoreboard.
    */
   private void buildStageDialog6() {
      this.dialogue = new DialogBox();
      if(this.nextState == 5) {
         this.loadDialogHeads(new int[]{0, 1, 5});
         this.dialogue.addMessage("\u90ed\u9756", "\u7ec8\u4e8e\u80dc\u5229\u4e86\uff01\u534e\u7b5d\uff0c\u5168\u90fd\u9760\u4f60\u3002", this.dialogHeads[0]);
         this.dialogue.addMessage("\u534e\u7b5d", "\u9664\u4e86\u8fd9\u4e9b\u5462\uff0c\u4f60\u8fd8\u60f3\u4e0d\u60f3\u8bf4\u70b9\u522b\u7684\uff1f", this.dialogHeads[1]);
         this.dialogue.addMessage("\u90ed\u9756", "\u6211\u2026\u2026\u90a3\u4e2a\u2026\u2026", this.dialogHeads[0]);
         this.dialogue.addMessage("\u58eb\u5175", "\u62a5\u544a\u636e\u6089\u5927\u6c57\u88ab\u4e00\u53ea\u795e\u79d8\u519b\u961f\u56f0\u5728\u4e86\u5df4\u8fbe\u54c8\u4f24\uff0c\u5982\u4eca\u5371\u5728\u65e6\u5915\u3002\u5927\u6c57\u547d\u91d1\u5200\u9a78\u9a6c\u706b\u901f\u589e\u63f4\u3002", this.dialogHeads[5]);
         this.dialogue.addMessage("\u90ed\u9756", "\u4ec0\u4e48\uff1f\u534e\u7b5d\uff0c\u6211\u4eec\u5feb\u8d70\uff01\u6551\u5927\u6c57\uff01", this.dialogHeads[0]);
         this.dialogue.addMessage("\u534e\u7b5d", "\u6069\uff01\uff08\u600e\u4e48\u504f\u504f\u8fd9\u4e2a\u65f6\u5019\u2026\uff09", this.dialogHeads[1]);
      } else if(this.session.enemies.count == 0) {
         this.loadDialogHeads(new int[]{0, 1, 2, 6});
         this.dialogue.addMessage("\u6210\u5409\u601d\u6c57", "\u624e\u5170\u4e01\u8fd9\u5c0f\u5b50\u80c6\u5b50\u4e0d\u5c0f\uff0c\u7adf\u6562\u8054\u5408\u7f57\u5239\u56fd\u3002\u4e18\u9053\u957f\uff0c\u9756\u513f\uff0c\u4f60\u6709\u4ec0\u4e48\u770b\u6cd5\u3002", this.dialogHeads[2]);
         this.dialogue.addMessage("\u4e18\u5904\u673a", "\u624e\u5170\u4e01\u8fd9\u5c0f\u72d0\u72f8\uff0c\u597d\u9634\u9669\uff0c\u8981\u662f\u4ed6\u548c\u7f57\u5239\u56fd\u7684\u90e8\u961f\u771f\u7684\u6c47\u5408\u4e86\u5c31\u9ebb\u70e6\u5927\u4e86\u3002", this.dialogHeads[6]);
         this.dialogue.addMessage("\u6210\u5409\u601d\u6c57", "\u9053\u957f\u7684\u610f\u601d\u5728\u8981\u5728\u4ed6\u4eec\u6c47\u5408\u524d\u51fb\u7834\u4ed6\u4eec\uff1f", this.dialogHeads[2]);
         this.dialogue.addMessage("\u4e18\u5904\u673a", "\u6069,\u5927\u6c57\u679c\u7136\u662f\u4e2a\u82f1\u96c4\u3002\u4e0d\u8fc7\u82e5\u5728\u521d\u671f\u5c31\u51fb\u7834\u4e24\u519b\uff0c\u52bf\u5fc5\u9020\u6210\u6218\u7ebf\u8fc7\u957f\uff01\u4e0d\u77e5\u5927\u6c57\u80fd\u5426\u627e\u5230\u4e00\u4e2a\u6700\u5408\u9002\u51fb\u7834\u8d3c\u4eba\u7684\u7684\u5730\u65b9\uff1f", this.dialogHeads[6]);
         this.dialogue.addMessage("\u6210\u5409\u601d\u6c57", "\u8fd9\u4e2a\u2026\u2026", this.dialogHeads[2]);
         this.dialogue.addMessage("\u534e\u7b5d", "\u4f9d\u5c0f\u5973\u5b50\u770b\uff0c\u552f\u6709\u5728\u62c9\u514b\u4e1d\u96ea\u539f\u2026", this.dialogHeads[1]);
         this.dialogue.addMessage("\u4e18\u5904\u673a", "\u54c8\u54c8\u54c8\u54c8\u2026\u516c\u4e3b\u53ef\u8c13\u6df1\u85cf\u4e0d\u9732\u3002", this.dialogHeads[6]);
         this.dialogue.addMessage("\u6210\u5409\u601d\u6c57", "\u6069\uff01\u8fd9\u62c9\u514b\u4e1d\u96ea\u539f\u6b63\u6240\u8c13\u8981\u5730\uff0c\u4e8c\u519b\u82e5\u8981\u6c47\u5408\u5fc5\u901a\u8fc7\u6b64\u8def\u554a\uff0c\u90ed\u9756\u4f60\u4e0e\u6211\u513f\u5171\u5b88\u6b64\u9669\uff0c\u5982\u4f55\uff1f\u4e18\u9053\u957f\u4e0e\u6211\u90fd\u5df2\u8001\u8fc8\uff0c\u4eca\u540e\u8fd8\u8981\u9760\u4f60\u4eec\u5e74\u8f7b\u4eba\u554a\uff01", this.dialogHeads[2]);
         this.dialogue.addMessage("\u90ed\u9756", "\u662f\uff0c\u5927\u6c57\uff01\u90ed\u9756\u4e00\u5b9a\u4e0d\u8f9c\u8d1f\u5927\u6c57\u7684\u671f\u671b\u3002", this.dialogHeads[0]);
         this.dialogue.addMessage("\u534e\u7b5d", "\u5973\u513f\u867d\u7136\u4e0d\u624d\uff0c\u4f46\u4e5f\u613f\u610f\u4e3a\u56fd\u5bb6\u9664\u53bb\u624e\u5170\u4e01\u8fd9\u4e2a\u6bd2\u7624\uff01\uff08\u800c\u4e14\u80fd\u548c\u90ed\u9756\u5728\u4e00\u8d77\u2026\u2026\uff09", this.dialogHeads[1]);
         this.dialogue.addMessage("\u6210\u5409\u601d\u6c57", "\u597d\uff01\u54c8\u54c8\u54c8\u54c8\u2026\u5feb\u5feb\u53bb\u5427\uff0c\u5e0c\u671b\u4f60\u4eec\u65e9\u594f\u51ef\u6b4c\uff01", this.dialogHeads[2]);
         this.nextState = 7;
      } else if(this.session.spawner.waveIndex == 5) {
         this.loadDialogHeads(new int[]{0, 1});
         this.dialogue.addMessage("\u90ed\u9756", "\u53ef\u6076\u7684\u624e\u5170\u4e01\uff0c\u53ea\u8ba9\u58eb\u5175\u51fa\u51fb\uff0c\u81ea\u5df1\u4e00\u76f4\u4e0d\u51fa\u6765\u3002", this.dialogHeads[0]);
         this.dialogue.addMessage("\u534e\u7b5d", "\u90ed\u9756\uff0c\u6211\u6709\u4e00\u8ba1\uff0c\u53ef\u64d2\u624e\u5170\u4e01\u3002", this.dialogHeads[1]);
         this.dialogue.addMessage("\u90ed\u9756", "\u54e6\uff1f\u8bf4\u6765\u542c\u542c\uff01", this.dialogHeads[0]);
         this.dialogue.addMessage("\u534e\u7b5d", "\u90a3\u8d3c\u5b50\u4e00\u76f4\u5bf9\u6211\u5fc3\u6000\u4e0d\u8f68\uff0c\u6211\u8d81\u6b64\u673a\u4f1a\u6765\u4e2a\u8bf7\u541b\u5165\u74ee\u5982\u4f55\uff1f", this.dialogHeads[1]);
         this.dialogue.addMessage("\u90ed\u9756", "\u554a\uff1f\u4f60\u8981\u62ff\u81ea\u5df1\u5f53\u8bf1\u9975\uff1f\u4e0d\u6210\u4e0d\u6210\uff01", this.dialogHeads[0]);
         this.dialogue.addMessage("\u534e\u7b5d", "\u6765\u4e0d\u53ca\u4e86\uff01\u5c31\u8fd9\u6837\u5427\uff01\u90ed\u9756\uff0c\u6211\u76f8\u4fe1\u4f60\u2026", this.dialogHeads[1]);
         this.dialogue.addMessage("\u90ed\u9756", "\u4f60\u2026", this.dialogHeads[0]);
         this.nextState = 1;
      } else if(this.session.spawner.waveIndex == 7) {
         this.loadDialogHeads(new int[]{1, 3});
         this.dialogue.addMessage("\u534e\u7b5d", "\u624e\u5170\u4e01\uff0c\u4f60\u4e0d\u662f\u4e00\u76f4\u8981\u5f97\u5230\u6211\u5417\uff1f\u53ea\u8981\u4f60\u80fd\u51b2\u5230\u8fd9\u91cc\uff0c\u8bc1\u660e\u4f60\u662f\u771f\u6b63\u7684\u52c7\u58eb\u6211\u5c31\u548c\u7239\u7239\u8bf4\uff0c\u628a\u6211\u9001\u8fc7\u53bb\u3002\uff08\u90ed\u9756\uff0c\u6211\u8fd9\u53ef\u90fd\u662f\u4e3a\u4e86\u4f60\u554a\uff01\uff09", this.dialogHeads[1]);
         this.dialogue.addMessage("\u624e\u5170\u4e01", "\u516c\u4e3b\uff01\u4f60\u603b\u7b97\u60f3\u901a\u4e86\uff0c\u54c8\u54c8\uff0c\u7b49\u7740\uff0c\u592b\u541b\u6211\u8fd9\u5c31\u6765\u4e86\u2026", this.dialogHeads[3]);
         this.nextState = 1;
      } else if(GameContext.loadStageStars()[20] == 1) {
         this.loadDialogHeads(new int[]{0, 3, 5});
         int[] tile = this.session.map.pixelToTile(StageEvents.blockedTiles[0][0], StageEvents.blockedTiles[0][1]);
         this.session.map.moveCursor(tile[0], tile[1]);
         this.session.map.setCamera(StageEvents.blockedTiles[0][0] - 60, StageEvents.blockedTiles[0][1] - 80, true);
         this.dialogue.addMessage("\u624e\u5170\u4e01", "\u53ef\u6076\uff0c\u4e2d\u8ba1\u4e86\u2026\u7236\u738b\u6211\u2026\u4e0d\u80fd\u2026\u6b7b\u3002", this.dialogHeads[3]);
         this.dialogue.addMessage("\u654c\u4eba", "\u554a\uff0c\u4ed6\u4eec\u592a\u5389\u5bb3\u4e86\uff0c\u6211\u4eec\u8d76\u7d27\u9003\u5427\uff01\u6551\u547d\u554a\u2026", this.dialogHeads[5]);
         this.dialogue.addMessage("\u90ed\u9756", "\u597d\uff01\u8fd9\u4e0b\u5b50\u5c11\u4e86\u4e00\u4e2a\u51fa\u5175\u70b9\u5c31\u8f7b\u677e\u591a\u4e86\u3002", this.dialogHeads[0]);
         this.nextState = 18;
         this.retreatFlag = true;
      }

   }

   /**
    * Stage 7 story: closing, opening (state 7), wave 3, which calls setupEvent and centres the
    * first event tile, and Tower.bonusAwarded, which returns to combat.
    */
   private void buildStageDialog7() {
      this.dialogue = new DialogBox();
      if(this.nextState == 5) {
         this.loadDialogHeads(new int[]{0, 1, 2, 4, 6, 7});
         this.dialogue.addMessage("\u6469\u8bc3\u672b", "\u53ef\u6076\u2026\u4e3a\u4ec0\u4e48\uff0c\u4e3a\u4ec0\u4e48\u4e0a\u5929\u9009\u62e9\u4f60\u800c\u4e0d\u662f\u6211\uff1f", this.dialogHeads[4]);
         this.dialogue.addMessage("\u6210\u5409\u601d\u6c57", "\u4f60\u505a\u4e8b\u592a\u8fc7\u8ffd\u6c42\u7ed3\u679c\uff0c\u4e0d\u60dc\u4e0b\u5c5e\u751f\u547d\uff0c\u6545\u800c\u4e0d\u53ef\u80fd\u80dc\u5229\uff01", this.dialogHeads[2]);
         this.dialogue.addMessage("\u6469\u8bc3\u672b", "\u771f\u2026\u2026\u4e0d\u2026\u7518\u2026\u5fc3\u2026\u554a\uff01\u6c11\u5fc3\u8005\u7684\u5929\u4e0b\u5417\uff1f\u94c1\u6728\u771f\uff0c\u770b\u6765\u4f60\u624d\u662f\u771f\u6b63\u7684\u6210\u5409\u601d\u6c57\u2026\u6c38\u522b\u4e86\uff01\u6211\u7684\u5bbf\u654c\uff01\u6211\u4f1a\u5728\u5730\u72f1\u7b49\u7740\u4f60\u4eec\u7684\uff01", this.dialogHeads[4]);
         this.dialogue.addMessage("\u534e\u7b5d", "\u7236\u4eb2\uff0c\u90ed\u9756\u54e5\u54e5\uff0c\u6211\u4eec\u8fd9\u6b21\u7ec8\u4e8e\u8d62\u4e86\uff01", this.dialogHeads[1]);
         this.dialogue.addMessage("\u90ed\u9756", "\u662f\u554a\uff01\u5927\u6c57\u6211\u4eec\u7ec8\u4e8e\u80dc\u5229\u4e86\uff01", this.dialogHeads[0]);
         this.dialogue.addMessage("\u6210\u5409\u601d\u6c57", "\u6069\uff0c\u5386\u7ecf\u6570\u8f7d\u7684\u897f\u5f81\u7ec8\u4e8e\u5b8c\u6210\u4e86\uff01", this.dialogHeads[2]);
         this.dialogue.addMessage("\u54f2\u522b", "\u54f2\u522b\u606d\u559c\u5927\u6c57\uff0c\u5b8c\u6210\u4e86\u7edf\u4e00\u5927\u4e1a\uff01\u54b3\uff0c\u54b3\uff0c", this.dialogHeads[7]);
         this.dialogue.addMessage("\u6210\u5409\u601d\u6c57", "\u4e0d\uff01\u8fd9\u897f\u5f81\u4e4b\u8def\u4e0d\u8fc7\u662f\u4e2a\u5f00\u59cb\uff0c\u90ed\u9756\uff0c\u54f2\u522b\uff0c\u8fd8\u6709\u4e18\u9053\u957f\u8f9b\u82e6\u4f60\u4eec\u4e86\uff01\u56de\u53bb\u4e4b\u540e\u6211\u5b9a\u6709\u91cd\u8d4f\uff01", this.dialogHeads[2]);
         this.dialogue.addMessage("\u4e18\u5904\u673a", "\u8d2b\u9053\u4e0d\u8fc7\u662f\u4e0d\u5fcd\u770b\u767e\u59d3\u751f\u7075\u6d82\u70ad\u624d\u5e2e\u52a9\u5927\u6c57\u8fdb\u4e00\u70b9\u7ef5\u8584\u4e4b\u529b\uff0c\u65e2\u7136\u6218\u4e89\u5df2\u7ecf\u7ed3\u675f\uff0c\u8d2b\u9053\u81ea\u5f53\u5f52\u9690\uff0c\u54f2\u522b\u5c06\u519b\uff0c\u6211\u770b\u4f60\u9762\u8272\u4e0d\u597d\uff0c\u5b9a\u662f\u52b3\u7d2f\u8fc7\u5ea6\uff0c\u8981\u591a\u6ce8\u610f\uff0c\u4e0d\u7136\uff0c\u7978\u4e0d\u8fdc\u77e3\u3002", this.dialogHeads[6]);
         this.dialogue.addMessage("\u54f2\u522b", "\u591a\u8c22\u9053\u957f\uff0c\u54f2\u522b\u4e3a\u4e86\u5927\u6c57\uff0c\u6b7b\u53c8\u4f55\u60e7\uff1f\uff01", this.dialogHeads[7]);
         this.dialogue.addMessage("\u6210\u5409\u601d\u6c57", "\u597d\uff01\u597d\u4e00\u4e2a\u8499\u53e4\u7b2c\u4e00\u795e\u7bad\u54f2\u522b\uff01\u5bf9\u4e86\uff01\u7b5d\u513f\uff0c\u9756\u513f\u56de\u53bb\u8be5\u7ed9\u4f60\u4eec\u51c6\u5907\u529e\u559c\u4e8b\u4e86\u2026\u2026", this.dialogHeads[2]);
         this.dialogue.addMessage("\u534e\u7b5d", "\uff01\uff08\u563b\u563b\uff0c\u7ecf\u8fc7\u8fd9\u4e48\u7ec8\u4e8e\u53ef\u4ee5\u548c\u90ed\u9756\u54e5\u54e5\u5728\u4e00\u8d77\u4e86\uff09", this.dialogHeads[1]);
         this.dialogue.addMessage("\u90ed\u9756", "\u5927\u6c57\uff0c\u8fd9\uff0c\u8fd9\u4e2a\u4e07\u4e07\u4f7f\u4e0d\u5f97\uff01", this.dialogHeads[0]);
         this.dialogue.addMessage("\u6210\u5409\u601d\u6c57", "\u4e3a\u4f55\uff1f\u96be\u9053\u534e\u7b5d\u914d\u4e0d\u4e0a\u4f60\u4e48\uff1f", this.dialogHeads[2]);
         this.dialogue.addMessage("\u90ed\u9756", "\u4e0d\uff01\u4e0d\u8fc7\u90ed\u9756\u4e00\u76f4\u628a\u534e\u7b5d\u5f53\u505a\u81ea\u5df1\u7684\u4eb2\u59b9\u5b50\uff0c\u800c\u4e14\u6211\u662f\u6c49\u4eba\uff0c\u5e94\u8be5\u56de\u5230\u6211\u51fa\u751f\u7684\u5730\u65b9\u3002\u90ed\u9756\u8bf7\u5927\u6c57\u5141\u8bb8\u90ed\u9756\u56de\u5230\u4e2d\u539f\uff01", this.dialogHeads[0]);
         this.dialogue.addMessage("\u54f2\u522b", "\u9756\u513f\uff0c\u4f60\uff01\u4f60\u75af\u4e86\u4e48\uff1f\u6562\u5bf9\u5927\u6c57\u5982\u6b64\u4e0d\u656c\uff01", this.dialogHeads[7]);
         this.dialogue.addMessage("\u90ed\u9756", "\u54f2\u522b\u5e08\u5085\uff0c\u534e\u7b5d\u59b9\u5b50\uff0c\u5927\u6c57\u2026\u2026\u90ed\u9756\u8fd8\u6709\u56fd\u6068\u5bb6\u4ec7\u672a\u62a5\uff0c\u4e00\u5b9a\u8981\u56de\u5230\u4e2d\u539f\uff0c\u8bf7\u4f60\u4eec\u8c05\u89e3\uff01", this.dialogHeads[0]);
         this.dialogue.addMessage("\u6210\u5409\u601d\u6c57", "\u4e0d\u6210\uff01\u6b64\u4e8b\u6211\u8bf4\u4e86\u7b97\u3002\u9756\u513f\uff0c\u4f60\u548c\u534e\u7b5d\u5b8c\u5a5a\u4e4b\u540e\uff0c\u672c\u6c57\u81ea\u5f53\u4eb2\u81ea\u7edf\u5e05\u5175\u9a6c\uff0c\u4e3a\u4f60\u62a5\u4ec7\u5c31\u662f\uff01\u4f55\u5fc5\u6025\u4e8e\u4e00\u65f6\uff1f\u800c\u4e14\u6211\u6b63\u6253\u7b97\u5f81\u5b8b\uff0c\u7b49\u6211\u6210\u529f\u4e4b\u540e\u5c31\u4e0d\u5206\u4ec0\u4e48\u8499\u53e4\u548c\u5927\u5b8b\u4e86\uff0c\u4f60\u5728\u54ea\u91cc\u4e0d\u4e00\u6837\uff1f", this.dialogHeads[2]);
         this.dialogue.addMessage("\u90ed\u9756", "\u5927\u6c57\uff01\u4e07\u4e07\u4e0d\u53ef\u5f81\u5b8b\u554a\uff01", this.dialogHeads[0]);
         this.dialogue.addMessage("\u534e\u7b5d", "\u54ce\uff0c\u597d\u7537\u513f\u5fd7\u5728\u56db\u65b9\uff0c\u90ed\u9756\u54e5\u54e5\u4f60\u65e2\u7136\u6267\u610f\u8981\u8d70\uff0c\u534e\u7b5d\u53c8\u600e\u80fd\u62e6\u4f60\uff1f\u7236\u4eb2\uff0c\u5973\u513f\u6073\u6c42\u7236\u4eb2\u53d6\u6d88\u8fd9\u6869\u5a5a\u4e8b\uff0c\u800c\u4e14\u5f81\u5b8b\u4e4b\u4e8b\u4e8b\u5173\u91cd\u5927\uff0c\u5973\u513f\u4e0d\u5f97\u4e0d\u8bf4\uff0c\u4ee5\u73b0\u5728\u8499\u53e4\u7684\u5b9e\u529b\u96be\u4ee5\u5f81\u670d\u5357\u5b8b\uff01", this.dialogHeads[1]);
         this.dialogue.addMessage("\u6210\u5409\u601d\u6c57", "\u4f60!", this.dialogHeads[2]);
         this.dialogue.addMessage("\u4e18\u5904\u673a", "\u4ee5\u8d2b\u9053\u6765\u770b\uff0c\u5927\u6c57\u4e5f\u4e0d\u5fc5\u8fc7\u6025\uff0c\u8fd9\u51e0\u5929\u5927\u5bb6\u90fd\u6bd4\u8f83\u75b2\u52b3\uff0c\u8fd9\u4e2a\u4e8b\u60c5\u4e0d\u5982\u7b49\u56de\u53bb\u4f11\u606f\u4f11\u606f\u518d\u8bf4\u3002", this.dialogHeads[6]);
         this.dialogue.addMessage("\u6210\u5409\u601d\u6c57", "\u6210\u5409\u601d\u6c57\uff1a\u597d\uff01\u5c31\u4f9d\u9053\u957f\uff0c\u56de\u53bb\u518d\u8bf4\u2026\u2026", this.dialogHeads[2]);
      } else if(this.session.enemies.count == 0) {
         this.loadDialogHeads(new int[]{0, 1, 2, 4, 6});
         this.dialogue.addMessage("\u6210\u5409\u601d\u6c57", "\u53ef\u6076\uff01\u5230\u5e95\u8fd8\u6709\u8c01\u6562\u5bf9\u6211\u57cb\u4f0f\uff1f", this.dialogHeads[2]);
         this.dialogue.addMessage("\u4e18\u5904\u673a", "\u654c\u4eba\u6765\u52bf\u5f88\u731b\uff0c\u8fdb\u653b\u65b9\u5f0f\u611f\u89c9\u5f88\u50cf\u2026\u4e00\u4e2a\u4eba\u3002", this.dialogHeads[6]);
         this.dialogue.addMessage("\u6210\u5409\u601d\u6c57", "\u6069\uff01\u6211\u4e5f\u9690\u7ea6\u611f\u5230\u4e86\uff01\u96be\u9053\u771f\u7684\u662f\u4ed6\u2014\u2014\u6469\u8bc3\u672b\uff1f", this.dialogHeads[2]);
         this.dialogue.addMessage("\u6469\u8bc3\u672b", "\u54c8\u54c8\u54c8\u54c8\u2026\u8001\u4e1c\u897f\uff0c\u7b97\u4f60\u8fd8\u8ba4\u8bc6\u6211\uff01\u6ca1\u60f3\u5230\u5427\uff01", this.dialogHeads[4]);
         this.dialogue.addMessage("\u6210\u5409\u601d\u6c57", "\u6469\u8bc3\u672b\uff0c\u4f60\u5c45\u7136\u8fd8\u6ca1\u6b7b\uff01", this.dialogHeads[2]);
         this.dialogue.addMessage("\u6469\u8bc3\u672b", "\u54fc\uff01\u6211\u6469\u8bc3\u672b\u624d\u662f\u8349\u539f\u771f\u6b63\u7684\u9738\u4e3b\uff0c\u600e\u4e48\u53ef\u80fd\u8fd9\u4e48\u8f7b\u6613\u6b7b\u53bb\uff0c\u4e0a\u6b21\u4e0d\u8fc7\u662f\u4e00\u4e2a\u66ff\u6b7b\u9b3c\u7f62\u4e86\uff0c\u94c1\u6728\u771f\uff0c\u4eca\u5929\u6211\u5c31\u8981\u7ed3\u675f\u4f60\u7684\u72d7\u547d\uff01", this.dialogHeads[4]);
         this.dialogue.addMessage("\u6210\u5409\u601d\u6c57", "\u6211\u6210\u5409\u601d\u6c57\u600e\u4e48\u80fd\u6015\u4f60\uff1f", this.dialogHeads[2]);
         this.dialogue.addMessage("\u90ed\u9756", "\u5bf9\uff01\u4e00\u4ee3\u5929\u9a84\u6210\u5409\u601d\u6c57\u600e\u4f1a\u6015\u4f60\uff1f", this.dialogHeads[0]);
         this.dialogue.addMessage("\u6210\u5409\u601d\u6c57", "\u9756\u513f\uff0c\u7b5d\u513f\uff0c\u4f60\u4eec\u6765\u4e86\uff01", this.dialogHeads[2]);
         this.dialogue.addMessage("\u6469\u8bc3\u672b", "\u597d\uff01\u597d\uff01\u8fd9\u4e0d\u8981\u8138\u7684\u5c0f\u59ae\u5b50\u4e5f\u6765\u4e86\uff0c\u6211\u6b63\u8981\u4e3a\u6211\u513f\u62a5\u4ec7\uff01", this.dialogHeads[4]);
         this.dialogue.addMessage("\u534e\u7b5d", "\u90a3\u662f\u4f60\u513f\u5b50\u81ea\u4f5c\u81ea\u53d7\u2026", this.dialogHeads[1]);
         this.dialogue.addMessage("\u6210\u5409\u601d\u6c57", "\u6469\u8bc3\u672b\uff0c\u4f60\u65e2\u7136\u5982\u6b64\u60f3\u4f60\u513f\u5b50\uff0c\u5c31\u53bb\u627e\u4ed6\u53bb\u5427\uff01", this.dialogHeads[2]);
         this.nextState = 7;
      } else if(this.session.spawner.waveIndex == 3) {
         this.loadDialogHeads(new int[]{0, 1, 4, 6});
         int[] tile = this.session.map.pixelToTile(StageEvents.eventTiles[0][0], StageEvents.eventTiles[0][1]);
         this.session.map.moveCursor(tile[0], tile[1]);
         StageEvents.setupEvent();
         this.session.map.setCamera(StageEvents.eventTiles[0][0] - 120, StageEvents.eventTiles[0][1] - 160, true);
         this.dialogue.addMessage("\u6469\u8bc3\u672b", "\u597d\u4e86\uff0c\u672c\u738b\u8981\u8ba4\u771f\u8d77\u6765\uff0c\u6865\u8d77\uff01\uff01\uff01", this.dialogHeads[4]);
         this.dialogue.addMessage("\u4e18\u5904\u673a", "\u554a\uff01\u8fd9\u5bb6\u4f19\u5c45\u7136\u7528\u5deb\u672f\u3002", this.dialogHeads[6]);
         this.dialogue.addMessage("\u90ed\u9756", "\u8fd9\u8be5\u5982\u4f55\u662f\u597d\u5462\uff1f", this.dialogHeads[0]);
         this.dialogue.addMessage("\u534e\u7b5d", "\u6211\u542c\u8bf4\u53ea\u8981\u5929\u9f99\u662f\u5deb\u672f\u7684\u514b\u661f\uff0c\u53ea\u8981\u80fd\u6709\u6700\u9ad8\u7ea7\u7684\u5929\u9f99\u56fe\u817e\u548c\u51e4\u51f0\u56fe\u817e\u5c31\u53ef\u4ee5\u53ec\u5524\u771f\u96f7\u5723\u706b\uff0c\u4e00\u5b9a\u53ef\u4ee5\u51fb\u788e\u90a3\u5ea7\u8ba8\u538c\u7684\u6d6e\u6865\u3002", this.dialogHeads[1]);
         this.dialogue.addMessage("\u4e18\u5904\u673a", "\u516c\u4e3b\u8fd8\u61c2\u5f97\u661f\u672f\uff1f", this.dialogHeads[6]);
         this.dialogue.addMessage("\u534e\u7b5d", "\u7565\u61c2\u800c\u5df2\uff0c\u5176\u5b9e\u6211\u53ea\u662f\u5076\u5c14\u7ffb\u7ffb\u8fd9\u4e2a\u3002", this.dialogHeads[1]);
         this.dialogue.addMessage("\u90ed\u9756", "\u534e\u7b5d\uff0c\u4f60\u771f\u5389\u5bb3\uff01", this.dialogHeads[0]);
         this.dialogue.addMessage("\u534e\u7b5d", "\u6ca1\uff0c\u6ca1\u6709\u4ec0\u4e48\u3002\uff08\u563b\u563b\uff0c\u4ee5\u540e\u8fd8\u5f97\u591a\u770b\u770b\u8fd9\u65b9\u9762\u7684\u4e66\u7c4d\uff09", this.dialogHeads[1]);
         this.nextState = 1;
      } else if(Tower.bonusAwarded) {
         this.loadDialogHeads(new int[]{4, 6});
         this.dialogue.addMessage("\u4e18\u5904\u673a", "\u597d\uff01\u54c8\u54c8\u54c8\u54c8\uff0c\u6469\u8bc3\u672b\u770b\u4f60\u8fd8\u80fd\u800d\u4ec0\u4e48\u82b1\u62db\uff1f", this.dialogHeads[6]);
         this.dialogue.addMessage("\u6469\u8bc3\u672b", "\u53ef\u6076\uff01\u771f\u662f\u6c14\u715e\u8001\u592b\u4e5f\uff01", this.dialogHeads[4]);
         this.nextState = 1;
      }

   }

   /**
    * Endless-mode lines keyed to the exact kill counts 15, 35, 57, 75, 100, 130, 171, 210 and 228,
    * and then to a count equal to the saved best. Each match sets bossSpawned and returns to
    * combat. The fixed counts are tested first, so a best equal to one of them plays that count's
    * line.
    */
   private void buildStageDialog8() {
      this.dialogue = new DialogBox();
      if(this.session.spawner.killCount == 15) {
         this.loadDialogHeads(new int[]{3});
         this.dialogue.addMessage("\u624e\u5170\u4e01", "\u54fc\uff01\u624d\u8fc7\u4e86\u8fd9\u4e48\u51e0\u8f6e\u5c31\u6c14\u5598\u5401\u5401\u4e86\uff1f\u592a\u5ae9\u4e86\u554a\uff01", this.dialogHeads[3]);
         this.session.spawner.bossSpawned = true;
         this.nextState = 1;
      } else if(this.session.spawner.killCount == 35) {
         this.loadDialogHeads(new int[]{4});
         this.dialogue.addMessage("\u6469\u8bc3\u672b", "\u54fc\u54fc\uff01\u5c31\u8fd9\u79cd\u7a0b\u5ea6\u800c\u5df2\u5417\uff1f\u5c0f\u9b3c\u6bd5\u7adf\u662f\u4e2a\u5c0f\u9b3c\u554a\uff01", this.dialogHeads[4]);
         this.session.spawner.bossSpawned = true;
         this.nextState = 1;
      } else if(this.session.spawner.killCount == 57) {
         this.loadDialogHeads(new int[]{0});
         this.dialogue.addMessage("\u90ed\u9756", "\u8fd9\u4e48\u7b80\u5355\u6839\u672c\u96be\u4e0d\u5012\u6211\u554a\uff01\u6709\u4ec0\u4e48\u672c\u4e8b\u5c31\u90fd\u4f7f\u51fa\u6765\u5427\uff01", this.dialogHeads[0]);
         this.session.spawner.bossSpawned = true;
         this.nextState = 1;
      } else if(this.session.spawner.killCount == 75) {
         this.loadDialogHeads(new int[]{1});
         this.dialogue.addMessage("\u534e\u7b5d", "\u90ed\u9756\u54e5\u54e5\u679c\u7136\u5389\u5bb3\u554a\uff01\u8fd8\u80fd\u66f4\u8fdb\u4e00\u6b65\u4e48\uff1f", this.dialogHeads[1]);
         this.session.spawner.bossSpawned = true;
         this.nextState = 1;
      } else if(this.session.spawner.killCount == 100) {
         this.loadDialogHeads(new int[]{6});
         this.dialogue.addMessage("\u4e18\u5904\u673a", "\u9756\u513f\uff01\u770b\u6765\u4f60\u5df2\u7ecf\u5f97\u5230\u8d2b\u9053\u7684\u771f\u4f20\u3002\u4e00\u9f13\u4f5c\u6c14\uff01\u628a\u4ed6\u4eec\u6253\u56de\u8001\u5bb6\u5427\uff01", this.dialogHeads[6]);
         this.session.spawner.bossSpawned = true;
         this.nextState = 1;
      } else if(this.session.spawner.killCount == 130) {
         this.loadDialogHeads(new int[]{7});
         this.dialogue.addMessage("\u54f2\u522b", "\u90ed\u9756\uff01\u4f60\u679c\u7136\u662f\u6211\u4eec\u8499\u53e4\u7684\u597d\u513f\u90ce\uff01\u4e0b\u9762\u7684\u654c\u4eba\u53ef\u4e0d\u597d\u5bf9\u4ed8\u4e86\uff0c\u8981\u5c0f\u5fc3\uff01", this.dialogHeads[7]);
         this.session.spawner.bossSpawned = true;
         this.nextState = 1;
      } else if(this.session.spawner.killCount == 171) {
         this.loadDialogHeads(new int[]{2});
         this.dialogue.addMessage("\u6210\u5409\u601d\u6c57", "\u9756\u513f\uff0c\u4e0d\u6127\u6211\u7684\u91d1\u5200\u9a78\u9a6c\uff01\u7528\u4f60\u7684\u5fc3\u4e0e\u8840\u7ee7\u7eed\u6325\u5199\u7740\u4e0d\u673d\u7684\u4f20\u8bf4\u5427\uff01", this.dialogHeads[2]);
         this.session.spawner.bossSpawned = true;
         this.nextState = 1;
      } else if(this.session.spawner.killCount == 210) {
         this.loadDialogHeads(new int[]{0, 3});
         this.dialogue.addMessage("\u90ed\u9756", "\u54c8\u54c8\u54c8\uff01\u6839\u672c\u4e0d\u662f\u6211\u7684\u5bf9\u624b\uff01", this.dialogHeads[0]);
         this.dialogue.addMessage("\u624e\u5170\u4e01", "\u522b\u4ee5\u4e3a\u4f60\u80fd\u603b\u5f97\u610f\uff01\u6709\u672c\u4e8b\u575a\u6301100\u8f6e\uff01", this.dialogHeads[3]);
         this.session.spawner.bossSpawned = true;
         this.nextState = 1;
      } else if(this.session.spawner.killCount == 228) {
         this.loadDialogHeads(new int[]{0, 2, 4});
         this.dialogue.addMessage("\u6469\u8bc3\u672b", "\u4f60\u2026\u2026\u4f60\u5230\u5e95\u7528\u4e86\u4ec0\u4e48\u65b9\u6cd5\uff1f", this.dialogHeads[4]);
         this.dialogue.addMessage("\u90ed\u9756", "\u54fc\u54fc\uff01\u8fd9\u5c31\u53eb\u5f3a\u4e2d\u81ea\u6709\u5f3a\u4e2d\u624b\uff01", this.dialogHeads[0]);
         this.dialogue.addMessage("\u6210\u5409\u601d\u6c57", "\u597d\u4e2a\u9756\u513f\uff01\u8fde\u6211\u6210\u5409\u601d\u6c57\u4e5f\u81ea\u6127\u4e0d\u5982\uff01", this.dialogHeads[2]);
         this.session.spawner.bossSpawned = true;
         this.nextState = 1;
      } else if(this.session.spawner.killCount == GameContext.getBestKills()) {
         this.loadDialogHeads(new int[]{0});
         this.dialogue.addMessage("\u90ed\u9756", "\u54c8\u54c8\uff0c\u770b\u6765\u6211\u5df2\u7ecf\u9886\u609f\u5230\u66f4\u6df1\u4e00\u5c42\u7684\u7cbe\u9ad3\u4e86\uff0c\u6469\u8bc3\u672b\uff0c\u624e\u5170\u4e01\uff0c\u4f60\u4eec\u5c3d\u7ba1\u653e\u9a6c\u8fc7\u6765\uff01", this.dialogHeads[0]);
         this.session.spawner.bossSpawned = true;
         this.nextState = 1;
      }

   }

   /**
    * Receives a popup's answer by id; answer 8 confirms. Id 1 returns to the main menu, id 2 ends
    * the MIDlet, id 3 opens the best-record popup and id 4 resumes combat. Afterwards the popup
    * font's cache is emptied and the popup dropped.
    */
   public final void onPopupResult(int dialogId, int key) {
      switch(dialogId) {
      case 1:
         if(key == 8) {
            this.session.pause();
            // The stage's two condition bytes and the stage 3 and stage 7 flags are cleared before
            // leaving, as on entering state 4.
            GameContext.loadStageStars()[GameContext.getStage() * 3 + 1] = 0;
            GameContext.loadStageStars()[GameContext.getStage() * 3 + 2] = 0;
            if(GameContext.getStage() == 3) {
               Soldier.levelWon = false;
            } else if(GameContext.getStage() == 7) {
               Tower.bonusAwarded = false;
            }

            MainMenu menu = new MainMenu();
            App.instance.setScene(menu);
         }
         break;
      case 2:
         if(key == 8) {
            App.instance.midlet.notifyDestroyed();
         }
         break;
      case 3:
         if(key == 8) {
            this.dialog = new TipsPopup();
            int best = GameContext.getBestKills();
            String message = "目前最好战绩为：歼敌" + best + "人";
            this.dialog.show(4, message, 1, this, true);
            // Returning here keeps the new popup; falling through would set dialog to null.
            return;
         }
         break;
      case 4:
         if(key == 8) {
            this.setState(1);
         }
      }

      TipsPopup.getTipsFont().imageCache.clear();
      this.dialog = null;
   }

   /**
    * Loads each listed portrait from /Head<n>_Dialog.png into the slot with the same number. Slots
    * that are not listed keep whatever they held.
    */
   private void loadDialogHeads(int[] heads) {
      for(int i = 0; i < heads.length; ++i) {
         this.dialogHeads[heads[i]] = GraphicsUtil.loadImage("/Head" + heads[i] + "_Dialog.png");
      }

   }

   /**
    * Maps a sprite data path and an image index to the .png to load, or to null for any other path
    * or index. The two unlock .anu files list their images in different orders, so the same index
    * gives different files.
    */
   private static String resolveImagePath(String path, int index) {
      String resolvedPath = null;
      if(path.equals("/UI_combat.anu")) {
         resolvedPath = "/UI_combat.png";
      } else if(path.equals("/UI_PauseMenu.anu")) {
         resolvedPath = "/UI_PauseMenu.png";
      } else if(path.equals("/UI_Field.anu")) {
         switch(index) {
         case 0:
            resolvedPath = "/Hero_UI.png";
            break;
         case 1:
            resolvedPath = "/UI_Build.png";
            break;
         case 2:
            resolvedPath = "/UI_Field.png";
         }
      } else if(path.equals("/Unlock_Hero.anu")) {
         switch(index) {
         case 0:
            resolvedPath = "/UI_Build.png";
            break;
         case 1:
            resolvedPath = "/Map_UI.png";
            break;
         case 2:
            resolvedPath = "/hero_locked.png";
            break;
         case 3:
            resolvedPath = "/Shadow_Small.png";
            break;
         case 4:
            resolvedPath = "/Hero_UI.png";
            break;
         case 5:
            resolvedPath = "/UI_title.png";
            break;
         case 6:
            resolvedPath = "/Effect_newskill1.png";
         }
      } else if(path.equals("/Unlock_Tower.anu")) {
         switch(index) {
         case 0:
            resolvedPath = "/UI_Build.png";
            break;
         case 1:
            resolvedPath = "/Map_UI.png";
            break;
         case 2:
            resolvedPath = "/Shadow_Small.png";
            break;
         case 3:
            resolvedPath = "/Hero_UI.png";
            break;
         case 4:
            resolvedPath = "/UI_title.png";
            break;
         case 5:
            resolvedPath = "/Effect_newskill1.png";
            break;
         case 6:
            resolvedPath = "/tower_locked.png";
         }
      } else if(path.equals("/tower_" + Tower.towerUnlocks[GameContext.getStage()] + ".anu")) {
         resolvedPath = "/tower_" + Tower.towerUnlocks[GameContext.getStage()] + ".png";
      } else if(path.equals("/hero_" + GameConfig.heroUnlocks[GameContext.getStage()] + ".anu")) {
         resolvedPath = "/hero_" + GameConfig.heroUnlocks[GameContext.getStage()] + ".png";
      }

      return resolvedPath;
   }

   /**
    * ImageLoader callback; its second argument serves as the image index for resolveImagePath.
    */
   public final Image[] loadImages(String resourcePath, int canvasWidth, int canvasHeight) {
      String resolved = resolveImagePath(resourcePath, canvasWidth);
      return SpriteLoader.loadSingle(resolved);
   }

   /**
    * Grid form: it resolves the path the same way and cuts the image into frames with the given
    * columns, rows and clip size.
    */
   public final Image[] loadImagesGrid(String resourcePath, int frameIndex, int cols, int rows, int clipW, int clipH, int flip) {
      String resolved = resolveImagePath(resourcePath, frameIndex);
      return SpriteLoader.loadFrames(resolved, cols, rows, clipW, clipH);
   }

   static {
      // Labels for the five pause rows in order; the row indices 0 to 4 match the cases handled on
      // confirm.
      menuItems = new String[]{"任务报告", "游戏设置", "游戏帮助", "音乐：", "退出游戏"};
      cheatKeysA = new int[]{49, 51, 55, 57};
      cheatKeysB = new int[]{50, 52};
   }
}

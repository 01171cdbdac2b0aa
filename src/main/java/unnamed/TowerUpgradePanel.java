/*
 * Runs the modal menu for the tower under the map cursor inside the battle screen; paint and
 * handleKey both act on menuState. In state 0 the player picks among three sprite sequences
 * (upgrade, strategy, demolish). State 1 shows the upgrade comparison and cost, state 2 chooses a
 * targeting strategy, and state 3 is a demolish confirmation. While popup is non-null it receives
 * all keys, and onPopupResult clears it. stateManager.setState(1) leaves the menu, and the panel
 * also acts as the image loader for its sprite resource.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TowerUpgradePanel implements PopupListener, ImageLoader {
   private Tower tower;
   private BattleScreen stateManager;
   public PopupPanel sprite;
   public TipsPopup popup;
   private int frameCount;
   /**
    * 0 main choice, 1 upgrade details, 2 strategy list, 3 demolish prompt; setMenuState also
    * switches the sprite sequence to match.
    */
   public int menuState;
   public int strategyIndex;
   private Image numberImageBlue;
   private Image numberImageYellowBig;
   private Image numberImageYellow;
   private Image alphaBlockImage;
   private Image optionImage;
   /**
    * Horizontal shift of the scrolling description, decreased by one on each state-2 frame.
    */
   private int scrollOffset;

   public TowerUpgradePanel(BattleScreen stateManager) {
      this.stateManager = stateManager;

      try {
         this.numberImageBlue = GraphicsUtil.loadImage("/g_num_blue.png");
         this.numberImageYellow = GraphicsUtil.loadImage("/g_num_yellow.png");
         this.numberImageYellowBig = GraphicsUtil.loadImage("/g_num_yellow_big.png");
         this.alphaBlockImage = GraphicsUtil.loadImage("/alpha_block.png");
         this.optionImage = GraphicsUtil.loadImage("/popmsg_option.png");
         // The panel passes itself as the loader, so its getImagePath maps the sprite's image
         // indices while the data loads.
         FrameData frameData = SpriteLoader.loadSpriteData("/UI_TowerUpgrade.anu", false, this);
         // Centered at 120, 160 on the 240x320 screen.
         this.sprite = new PopupPanel(frameData, 120, 160);
         this.sprite.setSequence(0);
         this.sprite.setFrame(0);
         this.sprite.loopFrame = 0;
      } catch (Exception e) {
         e.printStackTrace();
      }

      // A tower must be under the cursor, since this and every method dereference it; the camera
      // origin is set 120 pixels left of and 200 pixels above the tower.
      this.tower = GameMap.findEntityAtCursor();
      GameContext.instance.map.setCamera(this.tower.position.x - 120, this.tower.position.y - 160 - 40, true);
   }

   public final void paint(Graphics g) {
      ++this.frameCount;
      // Tiles the translucent block over the whole screen, then repaints the tower so it shows
      // above the dimming.
      GraphicsUtil.fillImage(g, 0, 0, 240, 320, this.alphaBlockImage);
      this.tower.paint(g);
      int value;
      int y;
      int row;
      int nextValue;
      switch(this.menuState) {
         case 0:
            this.sprite.paint(g);
            break;
         case 1:
            this.sprite.paint(g);
            g.setColor(16777215);
            GraphicsUtil.drawNumber(g, this.numberImageYellowBig, "" + this.tower.level, 48, 32, 20);
            GraphicsUtil.drawNumber(g, this.numberImageYellowBig, "" + (this.tower.level + 1), 93, 32, 20);
            App.instance.font.drawText(g, "级", 62, 36);
            App.instance.font.drawText(g, "级", 107, 36);
            App.instance.font.drawAligned(g, GameConfig.towerInfo[this.tower.type][0], 192, 35, 24);
            // The cost shown is for the next level: for a level-2 tower it reads the column at
            // COST_INDEX + 3.
            value = Tower.stats[this.tower.type][Tower.COST_INDEX + this.tower.level + 1];
            GraphicsUtil.drawNumber(g, this.numberImageYellow, (new StringBuffer()).append("").append(value).toString(), 142, 165, 20);
            y = 64;

            // Four rows 24 pixels apart from y 64 (damage, rate, range, splash), each showing the
            // current and next-level value.
            for(row = 0; row < 4; ++row) {
               value = 0;
               nextValue = 0;
               int level = this.tower.level;
               switch(row) {
                  case 0:
                     value = Tower.stats[this.tower.type][Tower.DAMAGE_INDEX + level];
                     nextValue = Tower.stats[this.tower.type][Tower.DAMAGE_INDEX + level + 1];
                     break;
                  case 1:
                     value = Tower.stats[this.tower.type][Tower.RATE_INDEX + level];
                     nextValue = Tower.stats[this.tower.type][Tower.RATE_INDEX + level + 1];
                     if (value != 0) {
                        // Rate is shown as 10000 divided by the stored value, so a stored 500
                        // shows as 20; a zero current value is shown as 0 without dividing.
                        value = 10000 / value;
                        nextValue = 10000 / nextValue;
                     }
                     break;
                  case 2:
                     value = Tower.stats[this.tower.type][Tower.RANGE_INDEX + level];
                     nextValue = Tower.stats[this.tower.type][Tower.RANGE_INDEX + level + 1];
                     break;
                  case 3:
                     value = Tower.stats[this.tower.type][Tower.SPLASH_INDEX + level];
                     nextValue = Tower.stats[this.tower.type][Tower.SPLASH_INDEX + level + 1];
               }

               GraphicsUtil.drawNumber(g, this.numberImageBlue, (new StringBuffer()).append("").append(value).toString(), 98, y, 20);
               GraphicsUtil.drawNumber(g, this.numberImageBlue, (new StringBuffer()).append("").append(nextValue).toString(), 146, y, 20);
               y += 24;
            }
            break;
         case 2:
            this.sprite.paint(g);
            this.drawStrategyMenu(g);
      }

      // The sprite advances one animation frame on every fourth paint.
      if (this.frameCount % 4 == 0) {
         this.sprite.update();
      }

      this.stateManager.drawSoftkeys(g, 0, 1);
      if (this.popup != null) {
         this.popup.paint(g);
      }

   }

   /**
    * Draws the title and the three strategy names, with the highlighted one in the selection color
    * and a marker beside the applied one. It then scrolls the highlighted strategy's description
    * right to left inside a 142x26 clip at (50, 164).
    */
   private void drawStrategyMenu(Graphics g) {
      GraphicsUtil.drawColoredText(g, "攻击策略", 120, 42, 17, 0, 16777215);
      String[] strategyNames = new String[]{"平均", "强攻", "智取"};
      int y = 70;
      int lineStep = UiFonts.lineHeight + 5;

      int index;
      int color;
      for(index = 0; index < 3; ++index) {
         color = 0;
         if (index == this.strategyIndex) {
            color = 16676864;
         }

         // targetMode holds the tower's applied strategy; the highlighted choice,
         // strategyIndex, is separate until confirmed.
         if (index == this.tower.targetMode) {
            GraphicsUtil.drawColoredText(g, "（当前策略）", 105, y, 20, 0, 16777215);
         }

         GraphicsUtil.drawColoredText(g, strategyNames[index], 75, y, 20, color, 16777215);
         GraphicsUtil.drawRegion(g, 70, y + UiFonts.lineHeight / 2, this.optionImage, 10, 0, 10, 10, 10);
         y += lineStep;
      }

      String[] descriptions = new String[]{"平均将攻击最先进入范围的敌人", "强攻将优先攻击范围内最强的敌人", "智取将优先攻击范围内最弱的敌人"};
      g.setClip(50, 164, 142, 26);
      // index and color are reused here: the first centers the line vertically in the 26-pixel
      // band, and the second is the text's x, 50 plus the scroll.
      index = (26 - UiFonts.lineHeight) / 2;
      color = 50 + this.scrollOffset;
      GraphicsUtil.drawColoredText(g, descriptions[this.strategyIndex], color, 164 + index, 20, 0, 16777215);
      --this.scrollOffset;
      int textWidth = UiFonts.font.stringWidth(descriptions[this.strategyIndex]);
      // restart the scrolling description once it has left the clip area
      if (this.scrollOffset < -textWidth) {
         this.scrollOffset = 142;
      }

      // Restores a full-screen clip so later drawing in this frame isn't cut off.
      g.setClip(0, 0, 240, 320);
   }

   /**
    * An open popup takes every key; otherwise the key is routed by menuState, and the method
    * always returns true.
    */
   public final boolean handleKey(int key) {
      if (this.popup != null) {
         return this.popup.onKeyPressed(key);
      } else {
         switch(this.menuState) {
            case 0:
               switch(key) {
                  case -7:
                     this.stateManager.setState(1);
                     break;
                  case -6:
                  case -5:
                  case 53:
                     // The three checks run one after another: setMenuState(1) switches the sprite
                     // to sequence 3 and setMenuState(2) to sequence 4, so once one branch fires
                     // the later ones no longer match and a press moves only one step.
                     if (this.sprite.sequence == 0) {
                        // Level 4 is the cap; at that level the upgrade choice only shows a tip.
                        if (this.tower.level >= 4) {
                           this.popup = new TipsPopup();
                           this.popup.showMessage("这个建筑已经升到最高级了", 1, this, true);
                        } else {
                           this.setMenuState(1);
                        }
                     }

                     if (this.sprite.sequence == 1) {
                        this.setMenuState(2);
                     }

                     if (this.sprite.sequence == 2) {
                        this.setMenuState(3);
                     }
                     break;
                  case -4:
                     // These two keys cycle the three choices; adding 3 before subtracting keeps
                     // the modulo non-negative, so 0 steps back to 2.
                     this.sprite.setSequence((this.sprite.sequence + 1) % 3);
                     break;
                  case -3:
                     this.sprite.setSequence((this.sprite.sequence + 3 - 1) % 3);
               }
               break;
            case 1:
               if (key == -7) {
                  this.setMenuState(0);
                  break;
               }

               if (key != -6 && key != -5 && key != 53) {
                  break;
               }

               // Funds are compared with the next level's cost, the same figure paint shows.
               if (GameContext.instance.unlockThreshold < Tower.stats[this.tower.type][Tower.COST_INDEX + this.tower.level + 1]) {
                  this.popup = new TipsPopup();
                  this.popup.showMessage("您的资金不足", 1, this, true);
               } else if (this.tower.type == 2 && GameContext.loadBestScores()[4] == 0 && this.tower.level + 1 >= 3) {
                  this.popup = new TipsPopup();
                  this.popup.showMessage("您还未学习强化投石车，不能继续升级", 1, this, true);
               } else if (this.tower.type == 7 && GameContext.loadBestScores()[5] == 0 && this.tower.level + 1 >= 3) {
                  this.popup = new TipsPopup();
                  this.popup.showMessage("您还未学习强化陷阱塔，不能继续升级", 1, this, true);
               } else if (this.tower.type == 9 && GameContext.loadBestScores()[6] == 0 && this.tower.level + 1 >= 3) {
                  this.popup = new TipsPopup();
                  this.popup.showMessage("您还未学习强化雷火炮，不能继续升级", 1, this, true);
               } else if ((this.tower.type == 1 || this.tower.type == 6 || this.tower.type == 8) && GameContext.loadBestScores()[7] == 0 && this.tower.level + 1 >= 3) {
                  this.popup = new TipsPopup();
                  this.popup.showMessage("您还未学习强化图腾，不能继续升级", 1, this, true);
               } else {
                  // All checks passed: start the upgrade and return to the battle.
                  this.tower.startUpgrade();
                  this.stateManager.setState(1);
               }
               break;
            case 2:
               switch(key) {
                  case -7:
                     this.setMenuState(0);
                     break;
                  case -6:
                  case -5:
                     // Only here is the highlighted strategy applied to the tower; key 53 is not a
                     // confirm key in this state.
                     this.tower.targetMode = this.strategyIndex;
                     this.stateManager.setState(1);
                     break;
                  case -2:
                     // -2 and -1 move the highlight forward and back, wrapping modulo 3.
                     this.strategyIndex = (this.strategyIndex + 1) % 3;
                     break;
                  case -1:
                     this.strategyIndex = (this.strategyIndex + 3 - 1) % 3;
               }
         }

         return true;
      }
   }

   /**
    * States 0, 1 and 2 map to sprite sequences 0, 3 and 4; state 3 keeps the current sequence and
    * opens the confirmation popup instead.
    */
   private void setMenuState(int state) {
      switch(state) {
         case 0:
            this.sprite.setSequence(0);
            break;
         case 1:
            this.sprite.setSequence(3);
            break;
         case 2:
            this.sprite.setSequence(4);
            break;
         case 3:
            this.popup = new TipsPopup();
            // The refund is half the cost stored for the current level, rounded down: a cost of
            // 151 refunds 75.
            int refund = Tower.stats[this.tower.type][
                    Tower.COST_INDEX + this.tower.level] /2;
            String message = (new StringBuffer()).append("您将获得").append(refund).append("个金币，是否拆除？").toString();
            this.popup.show(1, message, 24, this, true);
      }

      this.menuState = state;
   }

   /**
    * On a type-1 popup, result id 8 removes the tower and leaves the menu, and any other id
    * returns to menu state 0. Type 1 falls through into default, so every result clears the tips
    * font's image cache and closes the popup.
    */
   public final void onPopupResult(int type, int id) {
      switch(type) {
         case 1:
            if (id == 8) {
               this.tower.remove();
               this.stateManager.setState(1);
            } else {
               this.setMenuState(0);
            }
         default:
            TipsPopup.getTipsFont().imageCache.clear();
            this.popup = null;
      }
   }

   /**
    * Only the three indices of the upgrade sprite's resource have paths; anything else yields
    * null.
    */
   private static String getImagePath(String resource, int index) {
      String path = null;
      if (resource.equals("/UI_TowerUpgrade.anu")) {
         switch(index) {
            case 0:
               path = "/UI_Build.png";
               break;
            case 1:
               path = "/UI_Honor.png";
               break;
            case 2:
               path = "/UI_TowerUpgrade.png";
         }
      }

      return path;
   }

   /**
    * The third argument is not used; the image comes from the mapped path.
    */
   public final Image[] loadImages(String resource, int index, int unused) {
      String path = getImagePath(resource, index);
      return SpriteLoader.loadSingle(path);
   }

   /**
    * Cuts frames from the mapped image using the given rectangle; extra is not used.
    */
   public final Image[] loadImagesGrid(String resource, int index, int x, int y, int width, int height, int extra) {
      String path = getImagePath(resource, index);
      return SpriteLoader.loadFrames(path, x, y, width, height);
   }
}

/*
 * Represents one enemy unit: the constructor stores its spawn coordinates, loads its animations
 * into static caches shared by all soldiers, sizes it by kind and records its starting tile. It
 * moves either by updateMovement, which follows path tiles and turns where blocked, or by advance,
 * which walks a straight line from the spawn point to the first flag cell. When state is 2,
 * updateMovement hands over to chooseDirection. paint draws the shadow, the sprite or the death
 * animation, and a health bar. takeDamage, and a soldier leaving the map or reaching the flag, can
 * write stage star records, switch screens or start stage events.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements ImageLoader so that SpriteLoader can call back loadImages and loadImagesGrid to turn
 * each .anu path into its .png image.
 */
public final class Soldier extends Actor implements ImageLoader {
   /**
    * Start coordinates copied from the constructor's tile. advance uses them as the origin of its
    * line to the flag.
    */
   int[] spawnPos = new int[2];
   public int waveIndex;
   public int groupIndex;
   public int armor;
   public int speed;
   public int baseSpeed;
   public int kind;
   public int reward;
   /**
    * A default of 1 keeps the health-bar divisions in paint from dividing by zero when maxHp is
    * never assigned.
    */
   public int maxHp = 1;
   public int hp;
   /**
    * A value of 2 switches updateMovement to flag-seeking through chooseDirection.
    */
   public int state;
   public boolean cloaked;
   /**
    * Indexed by kind and filled lazily, so each kind's animation data is loaded once and shared by
    * every soldier of that kind.
    */
   public static FrameData[] animCache;
   PopupPanel sprite;
   static FrameData dieAnim;
   PopupPanel deadSprite;
   /**
    * The tile where the last turn decision was made. The initial {0,0} counts as "no tile yet", so
    * the first decision skips the wait for the tile centre.
    */
   private int[] lastTile = new int[2];
   private int[] targetTile = new int[2];
   static Image[] shadowImages;
   public boolean targeted;
   long hitTime;
   int hitDuration;
   /**
    * -1 means no timed hit effect is active. paint resets it to -1 when a type-2 effect expires.
    */
   int hitType = -1;
   /**
    * Indexed by hit type, so onHit can store types 0 to 2.
    */
   int[] hitValues;
   public boolean slowed;
   public int slowAmount;
   int moveCounter;
   public int moveInterval;
   public boolean invincible;
   public boolean poisoned;
   public int poisonTotal;
   public int poisonDealt;
   public static boolean levelWon;
   /**
    * Only its length is read here, to size animCache, so it must be assigned before the first
    * Soldier is built.
    */
   public static int[][] frameTable;

   public Soldier(TilePoint tile, int kind) {
      super(tile);
      this.spawnPos[0] = tile.x;
      this.spawnPos[1] = tile.y;
      this.kind = kind;
      // Sets sprite and facing. This must run before updateMovement, because a turn calls
      // sprite.setSequence.
      this.loadSprites(kind);
      this.updateMovement();
      int width;
      // Kind 2 gets a 50x74 box and every other kind 20x30. These sizes drive screen culling, the
      // health bar width and its height offset.
      switch(this.kind) {
      case 0:
         width = 20;
         break;
      case 2:
         width = 50;
         break;
      default:
         width = 20;
      }

      this.position.width = width;
      int height;
      switch(this.kind) {
      case 0:
         height = 30;
         break;
      case 2:
         height = 74;
         break;
      default:
         height = 30;
      }

      this.position.height = height;
      GameMap map = GameContext.getInstance().map;
      this.targetTile = map.pixelToTile(this.position.x, this.position.y);
      this.hitValues = new int[3];
   }

   /**
    * Runs one tile decision per tile. It returns early while the soldier is still in lastTile or
    * has not yet crossed the new tile's centre. Otherwise it either removes the soldier at a map
    * exit, keeps the current facing, or turns.
    */
   void updateMovement() {
      if (this.state == 2) {
         this.chooseDirection();
      } else {
         GameContext game = GameContext.getInstance();
         GameMap map = game.map;
         int[] tile = map.pixelToTile(this.position.x, this.position.y);
         if (tile[0] == this.lastTile[0] && tile[1] == this.lastTile[1]) {
            return;
         }

         if (this.lastTile[0] != 0 || this.lastTile[1] != 0) {
            if (tile[0] != this.targetTile[0] || tile[1] != this.targetTile[1]) {
               this.targetTile = tile;
            }

            // keep walking until the tile's centre has been reached in the current direction
            int[] center = map.tileToPixel(tile[0], tile[1]);
            // Taken together, these four checks mean facing 0 moves toward +x and -y, 1 toward +x
            // and +y, 2 toward -x and +y, and 3 toward -x and -y. These are the same quadrants
            // chooseDirection uses.
            if ((this.facing == 1 || this.facing == 0) && this.position.x < center[0]) {
               return;
            }

            if ((this.facing == 1 || this.facing == 2) && this.position.y < center[1]) {
               return;
            }

            if ((this.facing == 2 || this.facing == 3) && this.position.x > center[0]) {
               return;
            }

            if ((this.facing == 3 || this.facing == 0) && this.position.y > center[1]) {
               return;
            }
         }

         // Recording the tile here makes every later call in the same tile return at the first
         // check, so the exit test and turns happen once per tile.
         this.lastTile = tile;
         // A neighbour type of -1 in the facing direction is the map exit. The soldier costs one
         // life and is removed. Stage 3 starts the ambush when wave 3 group 0 escapes. Stage 6
         // writes 2 to star slot 19 when a kind 7 escapes. Stage 7 writes 2 to slot 23 for any
         // escape. The stateDirty flag limits each star write to once.
         if (map.getNeighborType(tile[0], tile[1], this.facing) == -1) {
            --game.lives;
            this.removed = true;
            if (GameContext.getStage() == 3) {
               if (this.waveIndex == 3 && this.groupIndex == 0) {
                  levelWon = true;
                  GameContext.instance.screens.pendingTarget = GameContext.instance.map.getCursorPosition();
                  GameContext.instance.stageEvents = new StageEvents();
                  StageEvents.setupAmbush();
                  return;
               }
            } else if (GameContext.getStage() == 6 && !GameContext.instance.screens.stateDirty) {
               if (this.kind == 7) {
                  byte[] stars = GameContext.loadStageStars();
                  stars[19] = 2;
                  GameContext.saveStageStars(stars);
                  GameContext.instance.screens.stateDirty = true;
                  return;
               }
            } else if (GameContext.getStage() == 7 && !GameContext.instance.screens.stateDirty) {
               byte[] stars = GameContext.loadStageStars();
               stars[23] = 2;
               GameContext.saveStageStars(stars);
               GameContext.instance.screens.stateDirty = true;
            }

            return;
         }

         game.checkGameOver();
         if (map.canMove(tile[0], tile[1], this.facing)) {
            return;
         }

         // When the current direction is blocked, try a right-hand turn first ((facing+1)%4),
         // then the left-hand turn ((facing+3)%4), and reverse ((facing+2)%4) only when both are
         // blocked. Example: facing 3 tries 0, then 2, then 1.
         int direction = (this.facing + 1) % 4;
         if (map.canMove(tile[0], tile[1], direction)) {
            // lastTile equals tile at this point, so the turn snaps the soldier to the current
            // tile's centre before it heads the new way.
            this.moveAndFace(direction, this.lastTile[0], this.lastTile[1]);
            return;
         }

         direction = (this.facing + 3) % 4;
         if (map.canMove(tile[0], tile[1], direction)) {
            this.moveAndFace(direction, this.lastTile[0], this.lastTile[1]);
            return;
         }

         this.moveAndFace((this.facing + 2) % 4, this.lastTile[0], this.lastTile[1]);
      }
   }

   /**
    * Re-aims at the flag whenever the soldier stands outside lastTile. lastTile is never updated
    * here, so once the soldier has left it, the facing is recomputed on every call.
    */
   void chooseDirection() {
      if (!this.removed) {
         GameContext game = GameContext.instance;
         GameMap map = game.map;
         int[] tile = map.pixelToTile(this.position.x, this.position.y);
         if (tile[0] != this.lastTile[0] || tile[1] != this.lastTile[1]) {
            if ((this.lastTile[0] != 0 || this.lastTile[1] != 0) && (tile[0] != this.targetTile[0] || tile[1] != this.targetTile[1])) {
               this.targetTile = tile;
            }

            int[][] flagCells = game.map.flagCells;
            // Only the first flag cell is used as the destination.
            int[] flagPixel = game.map.tileToPixel(flagCells[0][0], flagCells[0][1]);
            // In state 2 the facing is picked from the quadrant the flag lies in relative to the
            // soldier. If the flag shares an axis with the soldier in a case not listed here,
            // facing is left unchanged.
            if (flagPixel[0] > this.position.x && flagPixel[1] < this.position.y) {
               this.facing = 0;
            } else if (flagPixel[0] > this.position.x && flagPixel[1] >= this.position.y) {
               this.facing = 1;
            } else if (flagPixel[0] < this.position.x && flagPixel[1] > this.position.y) {
               this.facing = 2;
            } else {
               if (flagPixel[0] < this.position.x && flagPixel[1] < this.position.y) {
                  this.facing = 3;
                  return;
               }

            }
         }
      }
   }

   /**
    * Snaps position to the given tile's pixel centre and changes the sprite sequence, whose index
    * equals the direction number.
    */
   private void moveAndFace(int direction, int tileX, int tileY) {
      int[] pixel = GameContext.getInstance().map.tileToPixel(tileX, tileY);
      this.setX(pixel[0]);
      this.setY(pixel[1]);
      this.facing = direction;
      this.sprite.setSequence(this.facing);
   }

   public final void paint(Graphics graphics) {
      if (this.visible && this.sprite != null) {
         GameContext game = GameContext.getInstance();
         GameMap map = game.map;
         int[] tile = map.pixelToTile(this.position.x, this.position.y);
         // The sprite is raised by one layer step for each level of the top layer stacked on its
         // tile.
         int level = map.topLayerIndex(tile[0], tile[1]);
         int screenX = this.position.x - GameMap.cameraX;
         int screenY = this.position.y - GameMap.cameraY - level * map.getLayerStep();
         // Culls against the 240x320 screen, allowing the sprite's width and height past the left
         // and top edges.
         if (screenX >= 0 - this.position.width && screenX <= 240 && screenY >= 0 - this.position.height && screenY <= 320) {
            if (this.kind == 4) {
               screenY -= 7;
               screenX -= 7;
            }

            if (this.dead) {
               // The death animation is shifted up by the soldier's height minus 25, so taller
               // kinds draw it higher.
               this.deadSprite.paintAt(graphics, screenX, screenY - this.position.height + 25);
            } else {
               // Anchor 3 is HCENTER|VCENTER, so the shadow is centred on the soldier's point.
               graphics.drawImage(shadowImages[0], screenX, screenY, 3);
               if (this.hitType == 2) {
                  // A type-2 hit expires after hitDuration whole seconds, and cloaked is set when
                  // it ends. While it is active, cloaked stays cleared and no tint is drawn.
                  if ((System.currentTimeMillis() - this.hitTime) / 1000L >= this.hitDuration) {
                     this.hitType = -1;
                     this.cloaked = true;
                  } else if (this.cloaked) {
                     this.cloaked = false;
                  }
               }

               if (this.cloaked) {
                  this.sprite.paintAtWithFlag(graphics, screenX, screenY, 50);
               } else {
                  this.sprite.paintAt(graphics, screenX, screenY);
               }
            }

            if (!this.dead) {
               // health bar: red below a third, yellow below two thirds, green otherwise
               if (this.hp < this.maxHp / 3) {
                  graphics.setColor(16711680);
               } else if (this.hp < (this.maxHp << 1) / 3) {
                  graphics.setColor(16776960);
               } else {
                  graphics.setColor(65280);
               }

               // The bar is centred on screenX. Example: width 20, hp 15 and maxHp 40 give a
               // yellow bar (15 is not below 13 but is below 26) filled 20*15/40 = 7 px.
               int barX = screenX - this.position.width / 2;
               int barY = screenY - 4 - this.position.height;
               graphics.drawRect(barX, barY, this.position.width, 2);
               barX = screenX - this.position.width / 2;
               barY = screenY - 4 - this.position.height;
               graphics.fillRect(barX, barY, this.position.width * this.hp / this.maxHp, 2);
            }
         }

      }
   }

   /**
    * Straight-line mover toward the first flag cell. Within 15 px on both axes the soldier snaps
    * onto the flag, costs one life and is removed. On stage 1 this writes 2 to star slot 4, and on
    * stage 7 to slot 23, each once per stateDirty.
    */
   void advance(int step) {
      GameContext game = GameContext.instance;
      int[][] flagCells = game.map.flagCells;
      int[] target = game.map.tileToPixel(flagCells[0][0], flagCells[0][1]);
      if (Math.abs(target[1] - this.position.y) < 15 && Math.abs(target[0] - this.position.x) < 15) {
         this.setX(target[0]);
         this.setY(target[1]);
         --game.lives;
         this.removed = true;
         byte[] stars;
         if (GameContext.getStage() == 1 && !GameContext.instance.screens.stateDirty) {
            stars = GameContext.loadStageStars();
            stars[4] = 2;
            GameContext.saveStageStars(stars);
            GameContext.instance.screens.stateDirty = true;
            return;
         }

         if (GameContext.getStage() == 7 && !GameContext.instance.screens.stateDirty) {
            stars = GameContext.loadStageStars();
            stars[23] = 2;
            GameContext.saveStageStars(stars);
            GameContext.instance.screens.stateDirty = true;
         }

      } else {
         game.checkGameOver();
         // move along the straight line from the spawn point to the flag
         int nextX = this.position.x + step;
         // x moves by step and y is read off the line from spawnPos to the flag, with integer
         // division. Example: spawn (0,100), flag (200,0), x=40 and step 4 give nextX 44 and nextY
         // 100 + 44*(-100)/200 = 78.
         int nextY = this.spawnPos[1] + (nextX - this.spawnPos[0]) * (target[1] - this.spawnPos[1]) / (target[0] - this.spawnPos[0]);
         this.setX(nextX);
         this.setY(nextY);
      }
   }

   private boolean loadSprites(int kind) {
      // Gives other threads a chance to run before the possibly slow loading that follows.
      Thread.yield();
      if (animCache == null) {
         animCache = new FrameData[frameTable.length];
      }

      if (animCache[kind] == null) {
         // Kinds 10 to 12 use the boss files. Every other kind loads /soldier_<kind>.anu.
         String path = new StringBuffer().append("/soldier_").append(kind).append(".anu").toString();
         switch(kind) {
         case 10:
            path = "/boss_0.anu";
            break;
         case 11:
            path = "/boss_1.anu";
            break;
         case 12:
            path = "/boss_2.anu";
         }

         try {
            // Passing this as the loader routes image requests through toPngPath.
            animCache[kind] = SpriteLoader.loadSpriteData(path, true, this);
         } catch (Exception e) {
            e.printStackTrace();
            // On failure sprite stays null, and paint then draws nothing for this soldier.
            return false;
         }
      }

      this.sprite = new PopupPanel(animCache[kind], 0, 0);
      this.updateFacing();
      this.sprite.loopFrame = 0;
      if (dieAnim == null) {
         dieAnim = SpriteLoader.loadSpriteData("/soldier_die.anu", true, this);
      }

      this.deadSprite = new PopupPanel(dieAnim, 0, 0);
      this.deadSprite.setSequence(0);
      this.deadSprite.loopFrame = -1;
      // Both shadows are loaded once and shared. Only the small one is drawn in paint.
      if (shadowImages == null) {
         shadowImages = new Image[2];
      }

      if (shadowImages[0] == null) {
         shadowImages[0] = GraphicsUtil.loadImage("/Shadow_Small.png");
      }

      if (shadowImages[1] == null) {
         shadowImages[1] = GraphicsUtil.loadImage("/Shadow_Big.png");
      }

      return true;
   }

   /**
    * Faces the first direction, checked from 0 to 3, whose neighbour tile has type 2 to 6. If no
    * direction qualifies, it defaults to direction 1.
    */
   private void updateFacing() {
      GameMap map = GameContext.instance.map;
      int facing = 1;
      int[] tile = map.pixelToTile(this.position.x, this.position.y);

      for(int direction = 0; direction < 4; ++direction) {
         byte type = map.getNeighborType(tile[0], tile[1], direction);
         if (type == 2 || type == 3 || type == 4 || type == 5 || type == 6) {
            facing = direction;
            break;
         }
      }

      this.facing = facing;
      this.sprite.setSequence(facing);
   }

   /**
    * The hp > 0 guard makes damage to a dead soldier do nothing, so reward and stage events fire
    * once per kill.
    */
   public final void takeDamage(int damage) {
      if (this.hp > 0) {
         this.hp -= damage;
         if (this.hp <= 0) {
            this.hp = 0;
            this.dead = true;
            GameContext.instance.unlockThreshold += this.reward;
            switch(GameContext.getStage()) {
            case 0:
            case 1:
            case 2:
            case 5:
               // Killing group 0 of the last wave wins the stage: a 1 goes into star slot
               // stage*3+2 (slot 8 on stage 2) and the screen switches to state 18.
               if (this.waveIndex == WaveSpawner.waveTable.length - 1 && this.groupIndex == 0) {
                  byte[] stars = GameContext.loadStageStars();
                  stars[GameContext.getStage() * 3 + 2] = 1;
                  GameContext.saveStageStars(stars);
                  GameContext.instance.screens.setState(18);
               }
               break;
            case 3:
               // On stage 3, wave 3 group 0 starts the ambush and returns before the win check.
               // The last wave writes slot 11, which is 3*3+2.
               if (this.waveIndex == 3 && this.groupIndex == 0) {
                  GameContext.instance.screens.pendingTarget = GameContext.instance.map.getCursorPosition();
                  GameContext.instance.stageEvents = new StageEvents();
                  StageEvents.setupAmbush();
                  return;
               }

               if (this.waveIndex == WaveSpawner.waveTable.length - 1 && this.groupIndex == 0) {
                  byte[] stars = GameContext.loadStageStars();
                  stars[11] = 1;
                  GameContext.saveStageStars(stars);
                  GameContext.instance.screens.setState(18);
               }
               break;
            case 4:
            case 7:
               // Stages 4 and 7 record the win in slot stage*3+1, so stage 7 uses slot 22.
               if (this.waveIndex == WaveSpawner.waveTable.length - 1 && this.groupIndex == 0) {
                  byte[] stars = GameContext.loadStageStars();
                  stars[GameContext.getStage() * 3 + 1] = 1;
                  GameContext.saveStageStars(stars);
                  GameContext.instance.screens.setState(18);
               }
               break;
            case 6:
               // On stage 6, killing wave 7 group 0 starts new stage events that compact the
               // spawns, and no star is written.
               if (this.waveIndex == 7 && this.groupIndex == 0) {
                  GameContext.instance.screens.pendingTarget = GameContext.instance.map.getCursorPosition();
                  GameContext.instance.stageEvents = new StageEvents();
                  StageEvents.compactSpawns();
               }
               break;
            case 8:
               // Stage 8 has no ending. Each kill adds to killCount and allows another
               // boss.
               GameContext.instance.spawner.killCount++;
               GameContext.instance.spawner.bossSpawned = false;
            }
         }

      }
   }

   /**
    * Starts a timed effect. duration is counted in whole seconds by paint. A type-2 hit clears
    * cloaked at once, and paint sets it again when the effect expires.
    */
   public final void onHit(int duration, int value, int type) {
      this.hitTime = System.currentTimeMillis();
      this.hitDuration = duration;
      this.hitType = type;
      if (type == 2) {
         this.cloaked = false;
      }

      this.hitValues[type] = value;
   }

   /**
    * Maps an animation path to its image. The die and first two boss files are listed by name, and
    * any other path has everything from its first dot replaced, for example /soldier_3.anu becomes
    * /soldier_3.png. A path with no dot throws.
    */
   private static String toPngPath(String path) {
      String pngPath = null;
      if (path.equals("/soldier_die.anu")) {
         pngPath = "/soldier_die.png";
      } else if (path.equals("/boss_0.anu")) {
         pngPath = "/boss_0.png";
      } else if (path.equals("/boss_1.anu")) {
         pngPath = "/boss_1.png";
      } else {
         pngPath = path.substring(0, path.indexOf(".")) + ".png";
      }

      return pngPath;
   }

   /**
    * index and mode are not used. Every request resolves to one image through toPngPath.
    */
   public final Image[] loadImages(String path, int index, int mode) {
      return SpriteLoader.loadSingle(toPngPath(path));
   }

   /**
    * Passes the grid region through unchanged. Only the path is mapped.
    */
   public final Image[] loadImagesGrid(String path, int index, int x, int y, int width, int height, int mode) {
      return SpriteLoader.loadFrames(toPngPath(path), x, y, width, height);
   }
}

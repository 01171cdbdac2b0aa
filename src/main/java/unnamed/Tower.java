/*
 * Towers on the isometric map. A preview tower follows the cursor, and paint marks its footprint
 * using canPlace. build makes it real and charges the stage money in GameContext.unlockThreshold.
 * startUpgrade charges the next level, and paint applies that level once the build time has
 * passed. run is called each tick: it spreads support boosts, cycles attack animations and calls
 * fire, which takes bullets from ObjectPool for the target chosen by the acquire methods. All
 * towers share one stats table and per-kind sprite data, and release clears both.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Tower extends Actor
  implements ImageLoader
{
  public PopupPanel sprite;
  private PopupPanel buildEffect;
  private int tint = 0;
  /**
   * Footprint tiles, up to four. Slot 0 is the anchor tile, and canPlace fills the other slots.
   */
  public int[] gridX = new int[4];
  public int[] gridY = new int[4];
  public int type;

  public Soldier target;
  private ObjectList targets;
  private int damage;
  public int damageBonus;
  private int fireInterval;
  private int range;
  public int rangeBonus;
  private int buildSeconds;
  public int targetMode;
  private long lastFireTime;
  /**
   * 0 is idle, 1 attacking, 2 upgrading. run skips all logic in state 2 until paint finishes the
   * upgrade.
   */
  public int state;
  /**
   * Price of each level, from the stats table. costs[0] is the build price.
   */
  public int[] costs = new int[5];

  private int tick;
  public boolean preview;
  /**
   * -1 until build. Each upgrade raises it by one, and selectAnimation groups levels in pairs.
   */
  public int level = -1;
  private long buildStart;
  public boolean locked;
  private long buffStart;
  private int buffDuration;
  private int buffType = -1;
  /**
   * Timed buff percentages by type: 0 shortens the fire interval, 1 raises damage and 2 widens
   * range.
   */
  private int[] buffPercents;
  /**
   * Boost from a nearby type-8 tower. It applies after the timed buffs to interval, damage and
   * range.
   */
  private int buffPercent;
  /**
   * Shared by all towers, so the stage 7 event effect starts at most once while this stays true.
   */
  public static boolean bonusAwarded;
  /**
   * Shots fired so far in the current burst of a type-5 tower.
   */
  public int shotCount;
  private long lastShot;
  private int maxShots;

  /**
   * Sprite data for each kind, shared by all towers and cleared by release.
   */
  private static FrameData[] imageCache;
  private static FrameData effectSheet;
  /**
   * One row per tower type, loaded from /0.tower. Each stat takes consecutive columns indexed by
   * level, so level 2 damage is column DAMAGE_INDEX + 2 = 8 and level 1 cost is column 27.
   */
  public static int[][] stats;
  public static final byte[] towerUnlocks = { 5, 8, 6, -1, -1, 9, -1, -1 };

  public static int RATE_INDEX = 1;
  public static int DAMAGE_INDEX = 6;
  public static int RANGE_INDEX = 11;
  public static int SPEED_INDEX = 16;
  public static int SPLASH_INDEX = 21;
  public static int COST_INDEX = 26;
  private static int TIME_INDEX = 31;
  /**
   * Column TARGET_INDEX plus a soldier's state says whether acquireNearest may pick a soldier in
   * that state. Zero means it may not.
   */
  public static int TARGET_INDEX = 35;

  public Tower(TilePoint pos, int kind)
  {
    super(pos);
    if (imageCache == null) {
      imageCache = new FrameData[10];
    }
    if (stats == null) {
      stats = GraphicsUtil.loadTable(GameContext.getInstance(), "/0.tower", 4);
    }
    if (imageCache == null) {
      imageCache = new FrameData[stats.length];
    }
    loadSprites(kind);
    type = kind;

    if (kind < stats.length) {
      // Each of the first three bytes of record 11, when 1, adds 10% to its base stat using
      // integer division, so damage 35 becomes 38. The fourth byte cuts three seconds from the
      // build time of types 1, 6 and 8.
      int baseDamage = stats[kind][DAMAGE_INDEX];
      if (GameContext.loadBestScores()[0] == 1)
        damage = (baseDamage + baseDamage * 10 / 100);
      else
        damage = baseDamage;
      int baseRate = stats[kind][RATE_INDEX];
      if (GameContext.loadBestScores()[1] == 1)
        fireInterval = (baseRate + baseRate * 10 / 100);
      else
        fireInterval = baseRate;
      int baseRange = stats[kind][RANGE_INDEX];
      if (GameContext.loadBestScores()[2] == 1)
        range = (baseRange + baseRange * 10 / 100);
      else
        range = baseRange;
      int baseCooldown = stats[type][TIME_INDEX];
      if (((type == 1) || (type == 6) || (type == 8)) && (GameContext.loadBestScores()[3] == 1))
        buildSeconds = (baseCooldown - 3);
      else
        buildSeconds = baseCooldown;

      for (int i = 0; i < costs.length; i++) {
        costs[i] = stats[kind][(COST_INDEX + i)];
      }
    }

    // The cooldown starts at creation, so a new tower waits one full interval before its first
    // shot.
    lastFireTime = System.currentTimeMillis();

    // Anchor tile taken from the pixel position given to the constructor. placeAt later moves
    // both.
    int[] gridPos = GameContext.getInstance().map.pixelToTile(position.x, position.y);
    gridX[0] = gridPos[0];
    gridY[0] = gridPos[1];
    buffPercents = new int[3];
  }

  public final void placeAt(int gx, int gy) {
    // Four-tile towers are raised half a tile so the sprite sits over the middle of the footprint
    // rather than over the anchor tile.
    gridX[0] = gx;
    gridY[0] = gy;
    GameContext ctx = GameContext.instance;
    int[] screenPos = ctx.map.tileToPixel(gx, gy);
    setX(screenPos[0]);
    int yOffset = 0;
    if (GameConfig.unitCounts[type] == 4) {
      yOffset = -ctx.map.halfTileHeight;
    }
    setY(screenPos[1] + yOffset);
  }

  public final void clearTint(int unused) {
    tint = 0;
  }

  public final void drawFrame(Graphics g, int x, int y, int frameIndex) {
    // Borrows the live sprite to draw one frame of a fixed sequence: 0 for types 3 and 6, 1 for
    // six-sequence sheets, otherwise 5. It then restores the sequence and frame, so the tower's
    // own animation is not disturbed. frameIndex wraps around the sequence's frame count.
    int savedFrame = sprite.frame;
    int savedSequence = sprite.sequence;

    if ((type == 3) || (type == 6)) {
      sprite.setSequence(0);
    }
    else {
      int seqCount = sprite.getSequenceCount();
      if (seqCount == 6)
        sprite.setSequence(1);
      else {
        sprite.setSequence(5);
      }
    }
    sprite.setFrame(frameIndex % sprite.frameCount);
    sprite.paintAt(g, x, y);

    sprite.setSequence(savedSequence);
    sprite.setFrame(savedFrame);
  }

  public final void paint(Graphics g, int screenX, int screenY) {
    // Draws at the given screen point and advances the animation one step per call.
    sprite.paintAt(g, screenX, screenY);
    sprite.update();
  }

  public final void paint(Graphics g) {
    if (preview)
    {
      boolean placeable = canPlace();
      GameContext ctx = GameContext.getInstance();
      int[] validColors = { 2325229, 8102655, 13294335, 16777215 };

      int[] invalidColors = { 15873100, 16746888, 16764108, 16777215 };

      // Footprint layout: tile 1 is half a tile up and left, tile 2 half a tile up and right, and
      // tile 3 a full tile up. canPlace uses the same layout.
      for (int m = 0; m < GameConfig.unitCounts[type]; ++m)
      {
        int[] markPos = ctx.map.tileToPixel(gridX[0], gridY[0]);
        if (m == 1)
        {
          markPos[1] -= ctx.map.halfTileHeight;
          markPos[0] -= ctx.map.halfTileWidth;
        }
        else if (m == 2) {
          markPos[1] -= ctx.map.halfTileHeight;
          markPos[0] += ctx.map.halfTileWidth;
        }
        else if (m == 3) {
          markPos[1] -= (ctx.map.halfTileHeight << 1);
        }

        markPos[0] -= GameMap.cameraX;
        markPos[1] -= GameMap.cameraY;
        int cursorLayer = ctx.map.getCursorLayer();
        // Lifted by the layer height under the cursor so the marker sits on raised ground.
        markPos[1] -= cursorLayer * ctx.map.getLayerStep();

        if (!placeable)
        {
          // red cross on tiles where the tower cannot stand
          g.setColor(16711680);

          for (int k = 0; k < 3; ++k) {
            g.drawLine(markPos[0] - 7, 
              markPos[1] + 3 + k, 
              markPos[0] + 7, 
              markPos[1] - 3 + k);

            g.drawLine(markPos[0] - 7, 
              markPos[1] - 3 + k, 
              markPos[0] + 7, 
              markPos[1] + 3 + k);
          }

        }
        else
        {
          // One fixed horizontal line, then eight pairs of lines on each side form a diamond. Its
          // colors shift every four ticks, so the pattern shimmers.
          g.setColor(validColors[(validColors.length / 2)]);
          g.drawLine(markPos[0] - 14, 
            markPos[1], 
            markPos[0] + 14, 
            markPos[1]);

          for (int n = 0; n < validColors.length << 1; ++n) {
            g.setColor(validColors[(((tick / 4 + n / 2) % validColors.length))]);
            g.drawLine(markPos[0] - 14 + (n << 1), 
              markPos[1], 
              markPos[0], 
              markPos[1] - 7 + n);

            g.drawLine(markPos[0] - 14 + (n << 1), 
              markPos[1], 
              markPos[0], 
              markPos[1] + 7 - n);

            g.drawLine(markPos[0] + 14 - (n << 1), 
              markPos[1], 
              markPos[0], 
              markPos[1] - 7 + n);

            g.drawLine(markPos[0] + 14 - (n << 1), 
              markPos[1], 
              markPos[0], 
              markPos[1] + 7 - n);
          }

        }

      }

    }

    if (removed) {
      return;
    }
    GameContext context = GameContext.getInstance();
    int[] tilePos = context.map.pixelToTile(position.x, position.y);
    int layerIndex = context.map.topLayerIndex(tilePos[0], tilePos[1]);
    int drawX = position.x - 
      GameMap.cameraX;
    int drawY = position.y - 
      GameMap.cameraY - layerIndex * context.map.getLayerStep();

    // The tower is drawn before the screen check. The check below only skips the build effect.
    sprite.paintAtWithFlag(g, drawX, drawY, tint);

    if ((drawX + position.width <= 0) || 
      (drawX > 240))
      return;
    if ((drawY + position.height <= 0) || 
      (drawY > 320))
      return;
    // buildStart is set by startUpgrade and times the upgrade; it is cleared once the
    // next level is applied.
    if (buildStart > 0L)
    {
      GameContext effectCtx = GameContext.getInstance();
      int[] effectTile = effectCtx.map.pixelToTile(position.x, position.y);
      int effectLayer = effectCtx.map.topLayerIndex(effectTile[0], effectTile[1]);
      int effectX = position.x - 
        GameMap.cameraX;
      int effectY = position.y - 
        GameMap.cameraY - effectLayer * effectCtx.map.getLayerStep();

      buildEffect.paintAt(g, effectX, effectY);

      if (tick % 3 == 0) {
        buildEffect.update();
      }

      // build time elapsed: advance to the next level's stats
      if (System.currentTimeMillis() - buildStart >= 1000 * buildSeconds)
      {
        // The new level's stats replace the old ones, with the same 10% bonuses as the
        // constructor. buildSeconds becomes the time for the next upgrade.
        ++level;
        buildSeconds = stats[type][(TIME_INDEX + level)];
        int value = stats[type][(DAMAGE_INDEX + level)];
        if (GameContext.loadBestScores()[0] == 1)
          damage = (value + value * 10 / 100);
        else {
          damage = value;
        }
        value = stats[type][(RATE_INDEX + level)];
        if (GameContext.loadBestScores()[1] == 1)
          fireInterval = (value + value * 10 / 100);
        else {
          fireInterval = value;
        }
        value = stats[type][(RANGE_INDEX + level)];
        if (GameContext.loadBestScores()[2] == 1)
          range = (value + value * 10 / 100);
        else {
          range = value;
        }
        int cooldown = stats[type][(TIME_INDEX + level)];
        if (((type == 1) || (type == 6) || (type == 8)) && (GameContext.loadBestScores()[3] == 1))
          buildSeconds = (cooldown - 3);
        else {
          buildSeconds = cooldown;
        }

        // Back to idle so run resumes targeting and firing.
        state = 0;
        selectAnimation(state, facing);

        GameContext ctx = GameContext.instance;
        GameContext.loadStageStars();
        // Stage events read the star bytes in completeStage's layout. Byte 1 is stage 0's first
        // extra goal, byte 7 stage 2's and byte 16 stage 5's. Each event runs only while its byte
        // is not 1.
        if ((GameContext.getStage() == 0) && (type == 1) && (level == 2) && (GameContext.loadStageStars()[1] != 1)) {
          GameContext.instance.screens.pendingTarget = GameContext.instance.map.getCursorPosition();
          GameContext.instance.stageEvents = new StageEvents();
          GameContext.instance.stageEvents.startLightEffect();
        }

        // A tutorial waiting in state 11 moves on when an upgrade finishes.
        if ((ctx.tutorial != null) && (ctx.tutorial.state == 11)) {
          ctx.screens.setState(13);
          ctx.tutorial.setStage(12);
        }

        if ((GameContext.getStage() == 2) && (type == 8) && (level == 2) && (GameContext.loadStageStars()[7] != 1)) {
          GameContext.instance.screens.pendingTarget = GameContext.instance.map.getCursorPosition();
          GameContext.instance.stageEvents = new StageEvents();
          GameContext.instance.stageEvents.startSkillEffect();
        }
        else if ((GameContext.getStage() == 5) && (type == 5) && (level == 4) && (GameContext.loadStageStars()[16] != 1)) {
          // Stage 5 records its goal byte at once and switches the screen to state 18 instead of
          // starting an effect.
          byte[] stageStars = GameContext.loadStageStars();
          stageStars[16] = 1;
          GameContext.saveStageStars(stageStars);
          GameContext.instance.screens.setState(18);
        }
        else if (GameContext.getStage() == 7) {
          // Stage 7 starts the event when a type-8 and a type-1 tower are both at level 4. The
          // check runs from whichever of the two reached level 4 last.
          if ((type == 8) && (level == 4)) {
            for (int t = 0; t < ctx.towers.count; ++t) {
              Tower other = (Tower)ctx.towers.get(t);
              if ((bonusAwarded) || 
                (other.type != 1) || 
                (other.level != 4))
                continue;
              GameContext.instance.screens.pendingTarget = GameContext.instance.map.getCursorPosition();
              GameContext.instance.stageEvents = new StageEvents();
              GameContext.instance.stageEvents.startEventEffect();
              bonusAwarded = true;
              break;
            }

          }
          if ((type == 1) && (level == 4)) {
            for (int t = 0; t < ctx.towers.count; ++t) {
              Tower other = (Tower)ctx.towers.get(t);
              if ((bonusAwarded) || 
                (other.type != 8) || 
                (other.level != 4))
                continue;
              GameContext.instance.screens.pendingTarget = GameContext.instance.map.getCursorPosition();
              GameContext.instance.stageEvents = new StageEvents();
              GameContext.instance.stageEvents.startEventEffect();
              bonusAwarded = true;
            }

          }

        }

        // Clearing buildStart stops the effect and ends the timed upgrade.
        buildStart = 0L;
      }
    }
  }

  public final boolean canPlace()
  {
    // Checks every footprint tile and records it into gridX and gridY. Each tile must be type 1
    // and hold no built tower. None of its three front neighbours may hold a built tower of a type
    // other than 0. Its top layer must match the anchor's. The method returns false at the first
    // failing tile, so later slots keep older values.
    GameContext ctx = GameContext.instance;
    int planned = ctx.map.topLayerIndex(gridX[0], gridY[0]);
    for (int n = 0; n < GameConfig.unitCounts[type]; ++n)
    {
      int[] pixelPos = ctx.map.tileToPixel(gridX[0], gridY[0]);
      if (n == 1)
      {
        pixelPos[1] -= ctx.map.halfTileHeight;
        pixelPos[0] -= ctx.map.halfTileWidth;
      }
      else if (n == 2)
      {
        pixelPos[1] -= ctx.map.halfTileHeight;
        pixelPos[0] += ctx.map.halfTileWidth;
      }
      else if (n == 3)
      {
        pixelPos[1] -= (ctx.map.halfTileHeight << 1);
      }
      int[] tilePos = ctx.map.pixelToTile(pixelPos[0], pixelPos[1]);

      gridX[n] = tilePos[0];
      gridY[n] = tilePos[1];

      GameMap map = GameContext.getInstance().map;
      boolean free = (map.getTileType(tilePos[0], tilePos[1]) == 1);

      if (free) {
        // a placed tower already stands on this tile
        boolean occupied = false;
        int count = 0;
        for (int i = 0; i < map.tileObjectCounts[tilePos[0]][tilePos[1]]; i++) {
          if ((map.tileObjects[tilePos[0]][tilePos[1]][i] instanceof Tower) && 
            (!((Tower)map.tileObjects[tilePos[0]][tilePos[1]][i]).preview))
          {
            count++;
          }
          if (count >= 1) {
            occupied = true;
            break;
          }
        }

        // the three tiles in front of this one
        int[] center = map.tileToPixel(tilePos[0], tilePos[1]);
        boolean blocked;
        // Front neighbours are half a tile down and left, half a tile down and right, and a full
        // tile straight down.
        int[] leftTile = map.pixelToTile(center[0] - map.halfTileWidth, center[1] + map.halfTileHeight);
        if (isOccupied(map, leftTile[0], leftTile[1])) {
          blocked = true;
        } else {
          int[] rightTile = map.pixelToTile(center[0] + map.halfTileWidth, center[1] + map.halfTileHeight);
          if (isOccupied(map, rightTile[0], rightTile[1])) {
            blocked = true;
          } else {
            int[] frontTile = map.pixelToTile(center[0], center[1] + (map.halfTileHeight << 1));
            blocked = isOccupied(map, frontTile[0], frontTile[1]);
          }
        }

        free = (!occupied) && (!blocked);
      }
      if (!free) {
        return false;
      }
      int tileLayer = ctx.map.topLayerIndex(tilePos[0], tilePos[1]);
      if (planned != tileLayer) {
        return false;
      }
    }
    return true;
  }

  private static boolean isOccupied(GameMap map, int gx, int gy) {
    // True as soon as one built tower of a type other than 0 is found. Preview towers never count.
    int count = 0;
    for (int i = 0; i < map.tileObjectCounts[gx][gy]; i++) {
      if (((map.tileObjects[gx][gy][i] instanceof Tower)) && 
        (!((Tower)map.tileObjects[gx][gy][i]).preview) && (((Tower)map.tileObjects[gx][gy][i]).type != 0))
      {
        count++;
      }
      if (count >= 1) {
        return true;
      }
    }
    return false;
  }

  public final void drawRange(Graphics g) {
    // Draws the current range as a blinking ellipse, visible for 4 of every 12 ticks. The
    // percentages compound: range 60 with rangeBonus 10 gives 66, a 20% buff then gives 79, and a
    // support boost applies last.
    if ((buffType == 2) && 
      ((System.currentTimeMillis() - buffStart) / 1000L >= buffDuration))
    {
      buffPercents[2] = 0;
      buffType = -1;
    }

    int i = range + range * rangeBonus / 100;
    i += i * buffPercents[2] / 100;
    i += i * buffPercent / 100;

    // Top of the ellipse: half its height above the tower, lifted by the layer height of the
    // anchor tile.
    int j = position.y - 
      GameMap.cameraY - 
      i / 2 - 
      GameContext.getInstance().map.topLayerIndex(gridX[0], gridY[0]) * GameContext.getInstance().map.getLayerStep();

    g.setColor(16711680);
    if (tick / 4 % 3 == 0)
      g.drawArc(position.x - 
        GameMap.cameraX - i, j, 
        i << 1, i, 0, 360);
  }

  private boolean loadSprites(int kind)
  {
    // Loads the kind's sheet into imageCache and the build effect into effectSheet only once each,
    // then gives this tower its own PopupPanel over the shared data. A failed load is printed and
    // returns false.
    Thread.yield();
    try {
      if (imageCache[kind] == null) {
        String resName = new StringBuffer().append("/tower_").append(kind).append(".anu").toString();
        imageCache[kind] = SpriteLoader.loadSpriteData(resName, true, this);
      }
      sprite = new PopupPanel(imageCache[kind], 100, 100);
      facing = 2;
      selectAnimation(state, facing);
      sprite.loopFrame = 0;

      if (effectSheet == null) {
        effectSheet = 
          SpriteLoader.loadSpriteData("/effect_build.anu", true, this);
      }
      buildEffect = new PopupPanel(effectSheet, 100, 100);
      buildEffect.setSequence(0);
      buildEffect.loopFrame = 0;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  public final void build()
  {
    // Turns a preview into a real tower: level 0, added to the anchor tile and to the tower list,
    // with costs[0] taken from the stage money.
    GameContext cmp = GameContext.getInstance();
    preview = false;
    tint = 0;
    level = 0;
    cmp.map.addObject(gridX[0], gridY[0], this);
    cmp.towers.add(this);
    cmp.unlockThreshold -= costs[0];
  }

  public final void remove() {
    // A support tower clears the boost of towers in its range when its own value is at least
    // theirs. Then the tower leaves the map and the list, and half its current level's price is
    // refunded, so a price of 120 returns 60.
    if (type == 8) {
      GameContext ctx = GameContext.instance;
      for (int i = 0; i < ctx.towers.count; i++) {
        Tower other = (Tower)ctx.towers.get(i);
        if ((other.type != 8) && 
          (distanceSquared(other) > -1) && 
          (damage >= other.buffPercent)) {
          other.buffPercent = 0;
        }
      }
    }
    GameContext.instance.map.removeObject(gridX[0], gridY[0], this);
    GameContext.instance.towers.remove(this);
    GameContext.instance.unlockThreshold += stats[type][(COST_INDEX + level)] / 2;
    removed = true;
  }

  public final void startUpgrade()
  {
    // The next level's price is paid when the upgrade starts, and calls made while already
    // upgrading do nothing.
    if (state == 2) {
      return;
    }
    buildStart = System.currentTimeMillis();
    state = 2;
    GameContext.instance.unlockThreshold -= stats[type][(COST_INDEX + level + 1)];
  }

  public static void release()
  {
    imageCache = null;
    effectSheet = null;
    stats = null;
  }

  public final void run()
  {
    // The tick count keeps rising during upgrades because paint uses it to time the build effect.
    ++tick;
    if (state == 2) {
      return;
    }
    sprite.update();

    // For type 8, damage holds the boost percent. Each other tower in range takes that boost if it
    // is at least its current one, so where supports overlap the largest boost stays.
    if (type == 8) {
      // support tower: boost nearby towers
      GameContext ctx = GameContext.instance;
      for (int i = 0; i < ctx.towers.count; i++) {
        Tower other = (Tower)ctx.towers.get(i);
        if ((other.type != 8) && 
          (distanceSquared(other) > -1) && 
          (damage >= other.buffPercent)) {
          other.buffPercent = damage;
        }
      }
      return;
    }

    // A single-target tower with no live target goes idle, while type 5 keeps its current
    // animation.
    if (((target == null) || (target.dead)) && (targets == null))
    {
      if (type == 5) {
        return;
      }
      state = 0;
      selectAnimation(state, facing);
      return;
    }

    if ((buffType == 0) && 
      ((System.currentTimeMillis() - buffStart) / 1000L >= buffDuration))
    {
      buffPercents[0] = 0;
      buffType = -1;
    }

    // Type 5 fires in bursts: 1 shot at levels 0 and 1, 2 at levels 2 and 3, and 3 at level 4.
    // Shots are more than 300 ms apart, and the cooldown restarts from the last shot of the burst.
    if (type == 5)
    {
      if (level < 2)
        maxShots = 1;
      else if ((level >= 2) && (level < 4))
        maxShots = 2;
      else if (level == 4) {
        maxShots = 3;
      }

      // The interval shrinks by both percentages in turn: 1000 ms with a 20% buff becomes 800, and
      // a 10% support boost makes it 720.
      int i = fireInterval - fireInterval * buffPercents[0] / 100;
      i -= i * buffPercent / 100;
      if ((lastFireTime + i <= System.currentTimeMillis()) && 
        (shotCount < maxShots))
      {
        if (System.currentTimeMillis() - lastShot <= 300L) {
          return;
        }

        fire();
        lastShot = System.currentTimeMillis();
        ++shotCount;

        if (shotCount == maxShots)
          lastFireTime = lastShot;
      }

    }
    else
    {
      int i = fireInterval - fireInterval * buffPercents[0] / 100;
      i -= i * buffPercent / 100;
      // An attack starts only when the tower is idle and its animation is on the last frame. The
      // bullet leaves when the attack animation reaches its own last frame.
      if (
        (lastFireTime + i <= System.currentTimeMillis()) && 
        (state == 0) && 
        (sprite.frame == sprite.frameCount - 1))
      {
        lastFireTime = System.currentTimeMillis();
        state = 1;
        faceTarget();
        sprite.setFrame(0);
      }

      if (state != 1) {
        return;
      }
      if (sprite.frame != sprite.frameCount - 1) {
        return;
      }
      fire();
    }
  }

  private void fire()
  {
    // Returns to idle and sends one pooled bullet to the target, or one to each soldier collected
    // by collectTargets. Damage compounds: 40 with damageBonus 25 is 50, a 10% buff makes it 55,
    // and a 20% support boost makes it 66.
    GameContext cmp = GameContext.instance;
    state = 0;
    faceTarget();
    if (targets == null) {
      if ((buffType == 1) && 
        ((System.currentTimeMillis() - buffStart) / 1000L >= buffDuration))
      {
        buffPercents[1] = 0;
        buffType = -1;
      }
      int dmg = damage + damage * damageBonus / 100;
      dmg += dmg * buffPercents[1] / 100;
      dmg += dmg * buffPercent / 100;
      Bullet bullet = ObjectPool.obtain(
        this, 
        target, 
        dmg);

      cmp.bullets.add(bullet);
    } else {
      for (int i = 0; i < targets.size; i++) {
        if ((buffType == 1) && 
          ((System.currentTimeMillis() - buffStart) / 1000L >= buffDuration))
        {
          buffPercents[1] = 0;
          buffType = -1;
        }
        int dmg = damage + damage * damageBonus / 100;
        dmg += dmg * buffPercents[1] / 100;
        dmg += dmg * buffPercent / 100;
        Bullet bullet = ObjectPool.obtain(
          this, 
          (Soldier)targets.get(i), 
          dmg);

        cmp.bullets.add(bullet);
      }
    }
  }

  public final int distanceSquared(Actor target) {
    // Returns -1 outside the range ellipse, otherwise dx squared plus (2 * dy) squared, which
    // acquireNearest compares. The test matches the ellipse drawRange draws, half-width i and
    // half-height i/2. With i 50, dx 30 and dy 10 give 900 + 400 = 1300, inside because 1300 <=
    // 2500. The call also expires a range buff.
    int dx = Math.abs(position.x - target.position.x);
    int dy = Math.abs(position.y - target.position.y);

    if ((buffType == 2) && 
      ((System.currentTimeMillis() - buffStart) / 1000L >= buffDuration))
    {
      buffPercents[2] = 0;
      buffType = -1;
    }

    int i = range + range * rangeBonus / 100;
    i += i * buffPercents[2] / 100;
    i += i * buffPercent / 100;
    // elliptical range: vertical distance counts double
    if (dx > i << 1)
      return -1;
    if (dy > i)
      return -1;
    // The two checks above only throw out far points early. This squared comparison makes the
    // final decision.
    dy <<= 1;
    i *= i;
    if (i < (dx *= dx) + (dy *= dy)) {
      return -1;
    }
    return (dx + dy);
  }

  /**
   * Rebuilds the in-range list each call. Type 1 skips cloaked soldiers, type 6 takes
   * only those, type 7 skips cloaked ones and kind 2; other types take all in range.
   */
  private void collectTargets() {
    if (targets == null)
      targets = new ObjectList();
    targets.clear();

    GameContext ctx = GameContext.instance;
    for (int y = 0; y < ctx.enemies.count; y++) {
      Soldier m = (Soldier)ctx.enemies.get(y);
      int dist = -1;

      if (type == 1)
      {
        if (m.cloaked)
          continue;
        dist = distanceSquared(m);
      }
      else if (type == 6)
      {
        if (!m.cloaked)
          continue;
        dist = distanceSquared(m);
      }
      else
      {
        if ((type == 7) && ((m.cloaked) || (m.kind == 2)))
          continue;
        dist = distanceSquared(m);
      }

      if (dist > -1)
        targets.add(m);
    }
  }

  public final void acquireNearest()
  {
    // Types 1, 6 and 7 refresh their target list instead. Other types drop a target that has left
    // range and keep a living one. Failing that, they pick the closest visible soldier whose state
    // the TARGET_INDEX columns allow, and target becomes null when there is none.
    if (type == 8)
      return;
    if ((type == 1) || (type == 6) || (type == 7))
    {
      collectTargets();
      return;
    }

    GameContext m = GameContext.getInstance();
    if ((target != null) && 
      (distanceSquared(target) == -1))
    {
      target = null;
    }
    if ((target != null) && 
      (!target.dead)) {
      return;
    }

    int bestDist = 2147483647;
    Soldier best = null;

    for (int y = 0; y < m.enemies.count; y++) {
      Soldier tmp = (Soldier)m.enemies.get(y);
      int canHit = stats[type][(TARGET_INDEX + tmp.state)];
      if (canHit == 0)
        continue;
      if (tmp.cloaked)
        continue;
      int dist = distanceSquared(tmp);
      if ((dist <= -1) || 
        (dist >= bestDist)) {
        continue;
      }
      best = tmp;
      bestDist = dist;
    }

    target = best;

    faceTarget();
  }

  public final void acquireStrongest()
  {
    // Same flow as acquireNearest, but picks the visible soldier in range with the highest hp,
    // without the per-state check. A soldier with hp of 0 or less is never chosen, and ties keep
    // the first one found.
    if (type == 8)
      return;
    if ((type == 1) || (type == 6) || (type == 7))
    {
      collectTargets();
      return;
    }

    GameContext m = GameContext.getInstance();
    if ((target != null) && 
      (distanceSquared(target) == -1))
    {
      target = null;
    }
    if ((target != null) && 
      (!target.dead)) {
      return;
    }

    int bestHP = 0;
    Soldier best = null;

    for (int y = 0; y < m.enemies.count; y++) {
      Soldier tmp = (Soldier)m.enemies.get(y);
      if (tmp.cloaked)
        continue;
      int dist = distanceSquared(tmp);
      if ((dist <= -1) || 
        (tmp.hp <= bestHP)) {
        continue;
      }
      best = tmp;
      bestHP = tmp.hp;
    }

    target = best;

    faceTarget();
  }

  public final void acquireWeakest()
  {
    // Picks the visible soldier in range with the lowest hp. Ties keep the first one found.
    if (type == 8)
      return;
    if ((type == 1) || (type == 6) || (type == 7))
    {
      collectTargets();
      return;
    }

    GameContext m = GameContext.getInstance();
    if ((target != null) && 
      (distanceSquared(target) == -1))
    {
      target = null;
    }
    if ((target != null) && 
      (!target.dead)) {
      return;
    }

    int bestHP = 2147483647;
    Soldier best = null;

    for (int y = 0; y < m.enemies.count; y++) {
      Soldier tmp = (Soldier)m.enemies.get(y);
      if (tmp.cloaked)
        continue;
      int dist = distanceSquared(tmp);
      if ((dist <= -1) || 
        (tmp.hp >= bestHP)) {
        continue;
      }
      best = tmp;
      bestHP = tmp.hp;
    }

    target = best;

    faceTarget();
  }

  public final int getCenterX()
  {
    return position.x;
  }

  public final int getTopY()
  {
    int y;
    // Types 2 and 0 report a point 30 and 20 px above their position. Other types report the
    // position itself.
    switch (type) {
    case 2:
      y = position.y - 30;
      break;
    case 0:
      y = position.y - 20;
      break;
    default:
      y = position.y;
    }

    return y;
  }

  public final int getSideX()
  {
    int x = 0;
    // Moves 36 px toward the side the tower faces: facings 0 and 1 face right, 2 and 3 face left,
    // as faceTarget sets them.
    switch (facing) {
    case 0:
    case 1:
      x = position.x + 36;
      break;
    case 2:
    case 3:
      x = position.x - 36;
    }

    return x;
  }

  public final int getSideY() {
    int y = 0;
    // Facings 0 and 3 face up the screen and 1 and 2 face down, so facing 0 gives a point up and
    // to the right.
    switch (facing) {
    case 0:
    case 3:
      y = position.y - 16;
      break;
    case 1:
    case 2:
      y = position.y + 16;
    }

    return y;
  }
  public final void setBuff(int duration, int percent, int type) {
    // duration is in seconds, because expiry compares elapsed milliseconds / 1000 with it. type
    // picks the buffPercents slot.
    buffStart = System.currentTimeMillis();
    buffDuration = duration;
    buffType = type;
    buffPercents[type] = percent;
  }

  private static String resolveImagePath(String sheetName, int variant) {
    // Sheets with special images are listed by name. Any other sheet maps variant 0 to its own
    // name with .png, so /tower_2.anu becomes /tower_2.png.
    String localName = null;
    if (sheetName.equals("/effect_build.anu")) {
      localName = "/effect_build.png";
    } else if (sheetName.equals("/tower_3.anu")) {
      switch (variant) { case 0:
        localName = "/tower_3.png"; break;
      case 1:
        localName = "/Effect_Skill.png";
      }
    } else if (sheetName.equals("/tower_4.anu")) {
      localName = "/tower_4.png";
    } else if (sheetName.equals("/tower_5.anu")) {
      localName = "/tower_5.png";
    } else if (sheetName.equals("/tower_0.anu")) {
      switch (variant) { case 0:
        localName = "/tower_0.png"; break;
      case 1:
        localName = "/Effect_newskill1.png";
      }
    } else {
      localName = sheetName.substring(0, sheetName.indexOf("."));
      switch (variant) { case 0:
        localName = new StringBuffer().append(localName).append(".png").toString(); break;
      }
    }

    return localName;
  }

  public final Image[] loadImages(String sheetName, int variant, int unused) {
    String resolvedName = resolveImagePath(sheetName, variant);
    return SpriteLoader.loadSingle(resolvedName);
  }

  public final Image[] loadImagesGrid(String sheetName, int variant, int columns, int rows, int startRow, int startCol, int count) {
    String resolvedName = resolveImagePath(sheetName, variant);
    return SpriteLoader.loadFrames(resolvedName, columns, rows, startRow, startCol);
  }

  private void faceTarget() {
    // Sheets with 6 to 11 sequences have no directions, so facing is left alone. Otherwise facing
    // follows the target's quadrant: 0 up-right, 1 down-right, 2 down-left, 3 up-left. A target
    // level with the tower on either axis leaves facing unchanged.
    if (target == null) {
      return;
    }
    int seqGroup = sprite.getSequenceCount() / 6;

    if (seqGroup == 1) {
      selectAnimation(state, facing);
      return;
    }

    if ((position.x < target.position.x) && (position.y > target.position.y))
      facing = 0;
    else if ((position.x < target.position.x) && (position.y < target.position.y))
      facing = 1;
    else if ((position.x > target.position.x) && (position.y < target.position.y))
      facing = 2;
    else if ((position.x > target.position.x) && (position.y > target.position.y)) {
      facing = 3;
    }
    selectAnimation(state, facing);
  }

  private void selectAnimation(int st, int lay) {
    // Upgrading uses the idle animation. Sheets with 3 or 6 sequences pick (level / 2) * 2 +
    // state. Directional sheets use (level / 2) * 8 + facing * 2 + state, so level 3, facing 2 and
    // attacking gives 8 + 4 + 1 = 13. The sequence is set only when it changes, so a running
    // animation is not restarted.
    if (st == 2) {
      st = 0;
    }
    int safeLevel = level;
    if (level < 0) {
      safeLevel = 0;
    }
    int anim = 0;

    if ((sprite.getSequenceCount() == 6) || (sprite.getSequenceCount() == 3))
      anim = (safeLevel / 2 << 1) + st;
    else {
      anim = (safeLevel / 2 << 3) + (lay << 1) + st;
    }
    if (anim != sprite.sequence)
      sprite.setSequence(anim);
  }
}

/*
 * Plays a scripted scene on a map loaded by id. loadTrailer reads the map, a table of script rows
 * and four effect sprite templates, and hands this object to SpriteLoader.loadSpriteData as the
 * ImageLoader, whose two methods map each sprite file to its image paths. runCommand carries out
 * one script row: the first word of its third column picks an action, such as adding soldiers or
 * towers, moving the camera or actors, queuing dialog, starting an effect or setting fade and
 * loading flags. Most actions then call markStartTime, which resets startTime only when its
 * argument is 0. drawEffects draws the effects started by runCommand each frame, clears each one
 * after its repeats run out and resets the clock the same way.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TrailerScene
  implements ImageLoader
{
  public int frameCount;
  private int mapId;
  public String[][] script;
  /**
   * Holds one row per script row, with columns 0 and 1 of that row parsed to ints, or 0 where they
   * do not parse.
   */
  public int[][] timings;
  public GameMap map;
  public DialogBox dialog;
  public ObjectList actors = new ObjectList();
  public long startTime;
  public int continuedRows;
  public int nextRow;
  private Image[] headImages = new Image[10];
  /**
   * Slots 0 to 3 are filled by loadTrailer, one per effect sprite file, and command 7 picks among
   * them by name.
   */
  private FrameData[] effectTemplates = new FrameData[10];
  private PopupPanel[] effects = new PopupPanel[10];
  private int[][] effectPositions = new int[10][2];
  public int effectLayer;
  /**
   * Counts the plays left for each effect slot; -1 marks a slot that has finished.
   */
  private int[] effectRepeats = new int[10];
  public boolean showLoading;
  public String fadeText;
  public int fadeSpeed;
  public int fadeColor;
  public int fadeDirection = 1;
  public int fadeAlpha;
  public int[] screenBuffer;

  public TrailerScene(int paramInt)
  {
    this.mapId = paramInt;
    loadTrailer(this.mapId);
  }

  public void drawEffects(Graphics paramGraphics)
  {
    for (int i = 0; i < this.effects.length; i++)
    {
      // A slot cleared to -1 below is skipped, as an empty one is, and the scan goes on, so the
      // effects in higher slots are still drawn and advanced.
      if (this.effectRepeats[i] == -1)
        continue;
      if (this.effects[i] == null)
        continue;
      // Effect positions are map coordinates, so the camera offset is subtracted to place them on
      // screen.
      this.effects[i].paintAt(paramGraphics, this.effectPositions[i][0] - GameMap.cameraX, this.effectPositions[i][1] - GameMap.cameraY);
      // The last frame is drawn once without update. With 2 repeats, the first end drops the count
      // to 1 and restarts at frame 0, and the second end drops it to 0 and clears the slot. A
      // starting count of 0 drops to -1 instead, and from then on the slot is skipped without
      // being cleared.
      if (this.effects[i].frame == this.effects[i].frameCount - 1)
      {
        this.effectRepeats[i] -= 1;
        if (this.effectRepeats[i] == 0)
        {
          this.effectRepeats[i] = -1;
          this.effects[i] = null;
          // Only slot 0 resets startTime here, because markStartTime acts only on 0.
          markStartTime(i);
        }
        else
        {
          this.effects[i].setFrame(0);
        }
      }
      else
      {
        this.effects[i].update();
      }
    }
  }

  /**
   * Bad or null text is printed and read as 0, so a malformed number column acts like 0.
   */
  private static int parseInt(String paramString) {
    try {
      return Integer.parseInt(paramString);
    } catch (Exception localException) {
      localException.printStackTrace();
    }
    return 0;
  }

  // The command code is the first word of the third column.
  public void runCommand(String[] paramArrayOfString, int paramInt)
  {
    // Column 2 must hold a space after the code, since a missing space makes indexOf return -1 and
    // substring throw. An unparsable or unknown code runs no case.
    String str = paramArrayOfString[2].substring(0, paramArrayOfString[2].indexOf(" "));
    TrailerSoldier localSoldier1 = null;
    TrailerTower localTower = null;
    switch (parseInt(str)) {
    case 0:
      String str1 = paramArrayOfString[3];
      String str2 = paramArrayOfString[4];
      int i = parseInt(paramArrayOfString[5]);
      int j = parseInt(paramArrayOfString[6]);
      int k = parseInt(paramArrayOfString[7]);
      int m = parseInt(paramArrayOfString[8]);
      localSoldier1 = new TrailerSoldier(this, str1, str2, i, j, k, m);
      this.actors.add(localSoldier1);
      // The list is kept in y order after every addition.
      sortByY();
      markStartTime(paramInt);
      break;
    case 2:
      String str3 = paramArrayOfString[3];
      int i1 = parseInt(paramArrayOfString[4]);
      localSoldier1 = findActor(str3);
      localSoldier1.setEmoticon(i1);
      markStartTime(paramInt);
      break;
    case 1:
      int i2 = parseInt(paramArrayOfString[3]);
      int i3 = parseInt(paramArrayOfString[4]);
      // Subtracting half of the 240 by 320 screen centres the camera on the point, so (500, 400)
      // gives a camera at (380, 240).
      this.map.setCamera(i2 - 120, i3 - 160, false);
      markStartTime(paramInt);
      break;
    case 3:
      String str4 = paramArrayOfString[3];
      String str5 = paramArrayOfString[4];
      if (this.dialog == null) {
        this.dialog = new DialogBox();
      }
      TrailerSoldier localSoldier2 = findActor(str4);
      // The portrait is loaded once for each soldier level and then reused, so the level must be
      // below 10. Level 2, for example, reads "/Head2_Dialog.png".
      if (this.headImages[localSoldier2.level] == null)
      {
        this.headImages[localSoldier2.level] = GraphicsUtil.loadImage(new StringBuffer().append("/Head").append(localSoldier2.level).append("_Dialog.png").toString());
      }
      this.dialog.addMessage(str4, str5, this.headImages[localSoldier2.level]);
      break;
    case 4:
      String str6 = paramArrayOfString[3];
      int i4 = parseInt(paramArrayOfString[4]);
      int i5 = parseInt(paramArrayOfString[5]);
      // Column 6 is optional: a null cell counts as 0, so the soldier is not flagged as moving.
      int i6 = paramArrayOfString[6] == null ? 0 : parseInt(paramArrayOfString[6]);
      localSoldier1 = findActor(str6);
      localSoldier1.moving = (i6 == 1);
      localSoldier1.moveTo(i4, i5, paramInt);
      break;
    case 5:
      String str7 = paramArrayOfString[3];
      String str8 = paramArrayOfString[5];
      int i7 = parseInt(str8);
      int i8 = parseInt(paramArrayOfString[6]);
      // The tile comes from columns 5 and 6. Column 4 is not read, and column 3 names the tower so
      // command 6 can find it.
      TilePoint localTilePoint = new TilePoint(i7, i8);
      localTower = new TrailerTower(localTilePoint, 0);
      localTower.towerCapture = str7;
      this.actors.add(localTower);
      sortByY();
      markStartTime(paramInt);
      break;
    case 6:
      String str9 = paramArrayOfString[3];
      String str10 = paramArrayOfString[4];
      // Only towers are tested, and the loop stops at the first name match, leaving that tower in
      // localTower. A tower that does not match sets localTower back to null.
      for (i = 0; i < this.actors.size; i++) {
        if (!(this.actors.get(i) instanceof TrailerTower))
          continue;
        localTower = (TrailerTower)this.actors.get(i);
        if (localTower.towerCapture.equals(str9))
          break;
        localTower = null;
      }
      localTower.setTarget(findActor(str10));
      markStartTime(paramInt);
      break;
    case 7:
      String str11 = paramArrayOfString[3];
      int i9 = parseInt(paramArrayOfString[4]);
      int i10 = parseInt(paramArrayOfString[5]);
      int i11 = parseInt(paramArrayOfString[6]);
      int i12 = parseInt(paramArrayOfString[7]);
      int i13 = parseInt(paramArrayOfString[8]);
      int i14 = 0;
      // A name that matches none of the four files leaves index 0.
      if (str11.equals("Effect_Magic.anu"))
        i14 = 0;
      else if (str11.equals("Effect_Dragon.anu"))
        i14 = 1;
      else if (str11.equals("Skill_Guo.anu"))
        i14 = 2;
      else if (str11.equals("BianShen.anu")) {
        i14 = 3;
      }
      // paramInt is the effect slot and must be below 10. Column 7 is how many full plays run
      // before the slot clears, and column 8 goes to effectLayer.
      this.effectPositions[paramInt][0] = i9;
      this.effectPositions[paramInt][1] = i10;
      this.effects[paramInt] = new PopupPanel(this.effectTemplates[i14], 0, 0);
      this.effects[paramInt].loopFrame = -1;
      this.effects[paramInt].setSequence(i11);
      this.effectRepeats[paramInt] = i12;
      this.effectLayer = i13;
      break;
    case 8:
      String str12 = paramArrayOfString[3];
      int i16 = parseInt(paramArrayOfString[4]);
      int i17 = parseInt(paramArrayOfString[5]);
      localSoldier1 = findActor(str12);
      localSoldier1.setX(i16);
      localSoldier1.setY(i17);
      markStartTime(paramInt);
      break;
    case 9:
      String str13 = paramArrayOfString[3];
      int i18 = parseInt(paramArrayOfString[4]);
      localSoldier1 = findActor(str13);
      localSoldier1.setWalkSequence(i18);
      markStartTime(paramInt);
      break;
    case 10:
      String str14 = paramArrayOfString[3];
      localSoldier1 = findActor(str14);
      // Integer.MAX_VALUE is passed as the damage.
      localSoldier1.takeDamage(2147483647);
      markStartTime(paramInt);
      break;
    case 11:
      parseInt(paramArrayOfString[3]);
      // The buffer holds one int per pixel of the 240 by 320 screen, 76800 in all. Column 3 is
      // parsed, but its value is not kept.
      this.screenBuffer = new int[240 * 320];
      this.fadeAlpha = 1;
      markStartTime(paramInt);
      break;
    case 12:
      // Only a value of exactly 1 turns the flag on; any other value, or text that is not a
      // number, turns it off.
      this.showLoading = (parseInt(paramArrayOfString[3]) == 1);
      if (!this.showLoading)
        System.out.println(new StringBuffer().append("false=").append(paramArrayOfString[3]).toString());
      else {
        System.out.println(new StringBuffer().append("true=").append(paramArrayOfString[3]).toString());
      }
      markStartTime(paramInt);
      break;
    case 13:
      String str15 = paramArrayOfString[3];
      localSoldier1 = findActor(str15);
      localSoldier1.stop();
      markStartTime(paramInt);
      break;
    case 14:
      String str16 = paramArrayOfString[3];
      int i20 = parseInt(paramArrayOfString[4]);
      if (str16.trim().length() == 0) {
        markStartTime(paramInt);
        return;
      }
      this.fadeText = str16;
      // The fade speed is twice column 4, so 5 gives 10. A blank text only resets the clock.
      this.fadeSpeed = (i20 << 1);
      break;
    }
  }

  /**
   * runCommand passes its own second argument, so only actions run with 0 restart the clock.
   */
  public final void markStartTime(int paramInt)
  {
    if (paramInt == 0)
      this.startTime = System.currentTimeMillis();
  }

  private void sortByY()
  {
    // The list is copied out, sorted and rebuilt in order. An empty list gives quickSort the range
    // 0 to -1, which does nothing.
    Actor[] sorted = new Actor[this.actors.size];
    this.actors.toArray(sorted);
    quickSort(sorted, 0, sorted.length - 1, sorted.length);
    this.actors.clear();
    for (int i = 0; i < sorted.length; i++)
      this.actors.add(sorted[i]);
  }

  /**
   * Returns the first TrailerSoldier with that name, or null. Towers are never matched.
   */
  private TrailerSoldier findActor(String name)
  {
    for (int i = 0; i < this.actors.size; i++) {
      if (!(this.actors.get(i) instanceof TrailerSoldier))
        continue;
      TrailerSoldier soldier = (TrailerSoldier)this.actors.get(i);
      if (soldier.name.equals(name))
      {
        return soldier;
      }
    }
    return null;
  }

  private void loadTrailer(int paramInt)
  {
    try
    {
      // A trailer id of 3, for example, reads "/trailor3.map" and then the script "/3.trailor".
      this.map = new GameMap(new StringBuffer().append("/trailor").append(paramInt).append(".map").toString(), "/Map_background_green.png", GameConfig.initialPlacement, false);
      this.map.setCursorVisible(false);
      this.script = loadTable(new StringBuffer().append("/").append(paramInt).append(".trailor").toString());
      this.timings = new int[this.script.length][2];
      for (int i = 0; i < this.script.length; i++)
      {
        this.timings[i][0] = parseInt(this.script[i][0]);
        this.timings[i][1] = parseInt(this.script[i][1]);
      }
      this.effectTemplates[0] = SpriteLoader.loadSpriteData("/Effect_Magic.anu", true, this);
      this.effectTemplates[1] = SpriteLoader.loadSpriteData("/Effect_Dragon.anu", true, this);
      this.effectTemplates[2] = SpriteLoader.loadSpriteData("/Skill_Guo.anu", true, this);
      this.effectTemplates[3] = SpriteLoader.loadSpriteData("/BianShen.anu", true, this);
    }
    catch (Exception localException) {
      // A failure at any step stops the steps after it, and the fields they would have set keep
      // their previous values.
      localException.printStackTrace();
    }
  }

  private String[][] loadTable(String paramString)
  {
    byte[] arrayOfByte = GraphicsUtil.readResource(this, paramString);
    ByteReader localByteReader = new ByteReader(arrayOfByte);
    // The header gives the row count and then the column count, each read with readUnsigned(2).
    // The cells follow row by row, so 3 rows of 9 columns means 27 strings.
    int i = localByteReader.readUnsigned(2);
    int j = localByteReader.readUnsigned(2);
    String[][] arrayOfString = new String[i][j];
    for (int k = 0; k < i; k++) {
      for (int l = 0; l < j; l++)
        arrayOfString[k][l] = localByteReader.getText();
    }
    return arrayOfString;
  }

  /**
   * Maps a sprite file and an image index to the picture to load. Any other file or index gives
   * null.
   */
  private static String effectImagePath(String paramString, int paramInt) {
    String str = null;
    if (paramString.equals("/Effect_Magic.anu")) {
      str = "/Effect_Skill.png";
    }
    else if (paramString.equals("/Effect_Dragon.anu")) {
      switch (paramInt) {
      case 0:
        str = "/Effect_Dragon.png";
        break;
      case 1:
        str = "/Effect_Skill.png";
      }
    }
    else if (paramString.equals("/Skill_Guo.anu")) {
      switch (paramInt) {
      case 0:
        str = "/Hero_UI.png";
        break;
      case 1:
        str = "/Head0_Dialog.png";
        break;
      case 2:
        str = "/name_linshi.png";
      }
    }
    else if (paramString.equals("/BianShen.anu")) {
      str = "/Effect_ThunderBall.png";
    }

    return str;
  }

  public final Image[] loadImages(String paramString, int paramInt1, int paramInt2)
  {
    String str = effectImagePath(paramString, paramInt1);
    // The third argument is not used.
    return SpriteLoader.loadSingle(str);
  }

  public final Image[] loadImagesGrid(String paramString, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
  {
    String str = effectImagePath(paramString, paramInt1);
    // Arguments two to five go to loadFrames, and the last argument is not used.
    return SpriteLoader.loadFrames(str, paramInt2, paramInt3, paramInt4, paramInt5);
  }

  // Sorts the actors by their y position so they are drawn back to front.
  private static void quickSort(Actor[] actors, int low, int high, int length)
  {
    // The first element is the pivot. j never moves past the array's last index (length - 1),
    // and k never drops below low.
    if (low < high) {
      // For y values [5, 2, 8, 1], j scans to index 2 (y 8) and k stays at 3 (y 1). The swap gives
      // [5, 2, 1, 8], and the scans then stop with j at 3 and k at 2. The pivot swap gives [1, 2,
      // 5, 8], and the recursion covers 0 to 1 and 3 to 3.
      int j = low + 1;
      while ((actors[j].position.y < actors[low].position.y) && 
        (j + 1 <= length - 1))
      {
        j++;
      }
      int k = high;
      while ((actors[k].position.y > actors[low].position.y) && 
        (k - 1 >= low))
      {
        k--;
      }

      while (j < k) {
        Actor swap = actors[j];
        actors[j] = actors[k];
        actors[k] = swap;
        // Equal y values stop both scans, so actors with the same y can change order.
        do j++; while (actors[j].position.y < actors[low].position.y);
        do k--; while (actors[k].position.y > actors[low].position.y);
      }
      Actor pivot = actors[low];
      actors[low] = actors[k]; actors[k] = pivot;
      quickSort(actors, low, k - 1, length);
      quickSort(actors, k + 1, high, length);
    }
  }
}

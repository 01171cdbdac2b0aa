/*
 * Shows the campaign map, lets the player move a cursor between stage markers, and walks a hero
 * sprite along a traced road to the chosen stage. onShow loads the images and the road trace. From
 * the trace it takes the stage markers, which are the road points flagged 1, and sets up the map
 * animation and the hero. paint draws the current state and, in state 1, advances the intro until
 * it ends. Keys and touches move the cursor. update then eases the cursor onto the nearest marker,
 * or steps the hero from waypoint to waypoint until it reaches the chosen stage and another scene
 * is set. An open popup or dialog takes paint and input before the scene does.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stage map scene. Its states: 0 shows the loading screen or a black
 * screen, 1 plays the map intro, 2 lets the player pick a stage with the cursor, and 3 walks the
 * hero along the road to the chosen stage.
 */
public final class StageMapScreen extends Scene implements PopupListener, ImageLoader {
    /**
     * Holds the gold total from GameContext and is drawn as the number in state 2.
     */
    private int score;//分数
    private TipsPopup popup;
    private PopupPanel mapView;
    private PopupPanel heroSprite;
    private Image softkeyTextImage;

    private Image softkeyBgImage;
    private Image numberImage;

    private Image cursorImage;
    /**
     * Index into pathPoints of the waypoint the hero is heading for.
     */
    private int pathIndex;
    /**
     * Rows of x, y and a flag, where flag 1 marks a stage stop. The offsets added in onShow are
     * already included.
     */
    private int[][] pathPoints;
    private int cursorX;
    private int cursorY;
    private int cursorStep=5;
    private int maxCursorX=240;
    private int maxCursorY=320;
    /**
     * Coordinates of the flagged road points in road order, so the row index is the stage number.
     */
    private int[][] stagePoints;
    /**
     * Stays -1 until the hero arrives at a stage. Comparing it with currentStage sets the walking
     * direction along the road.
     */
    private int lastStage=-1;
    private int currentStage;
    /**
     * Each is -1, 0 or 1 and is multiplied by 5 pixels on every move tick.
     */
    private int stepX, stepY;
    /**
     * While set, it takes all painting and keys. setState clears it.
     */
    private Dialog subScreen;
    private Image shadowImage;


    public final void paint(Graphics g) {
        if (subScreen != null) {
            subScreen.paint(g);
            return;
        }

        switch (state) {
            case 0:
                if (loadingScreen != null) {
                    loadingScreen.paint(g);
                } else {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                }
                break;
            case 1:
                mapView.paint(g);
                if (mapView.playing) {
                    mapView.update();
                } else {
                    this.setState(2);
                    this.tick = 0;
                }
                break;
            case 2:
                mapView.paint(g);
                BattleScreen.drawSoftkeyBar(g, 0, 1, softkeyBgImage, softkeyTextImage);
                // Bob offset for the cursor: tick%20 of 0 gives 0, 5 gives 5 and 19 gives 5-14 =
                // -9, so the sword rises and falls in a 20-tick cycle.
                final int off = 5 - Math.abs(tick % 20 - 5);
                g.drawImage(cursorImage, cursorX, cursorY - 30 + off, 3);
                heroSprite.paint(g);
                g.drawImage(shadowImage, heroSprite.posX, heroSprite.posY, 3);
                drawHud(g);
                final String scoreText = score + "";
                // right-aligned at x=220; the digit strip holds 10 glyphs
                GraphicsUtil.drawNumber(g, numberImage, scoreText, 220 - scoreText.length() * (numberImage.getWidth() / 10), 235, 20);
                break;
            case 3:
                mapView.paint(g);
                heroSprite.paint(g);
                g.drawImage(shadowImage, heroSprite.posX, heroSprite.posY, 3);
                drawHud(g);
                break;
        }

        if (popup != null) {
            popup.paint(g);
        }
    }

    private void drawHud(Graphics g) {
        // currentStage is -1 only if set so elsewhere; onShow clamps it to at least 0.
        if (currentStage==-1) {
            return;
        }
        // Row 0 of a chapter story is the outlined title; row 1 is the body wrapped in the box
        // below it.
        App.instance.font.drawOutlined(g,GameConfig.chapterStories[currentStage][0], 10, 252,36, 0, 16777215);
        g.setColor(0);
        GraphicsUtil.drawTextBox(g, 40, 257, 194, 42,GameConfig.chapterStories[currentStage][1]);
    }


    final boolean onKeyPressed(int kc) {
        if (subScreen != null) {
            subScreen.onKey(kc);
            return true;
        }

        if (popup != null) {
            return this.popup.onKeyPressed(kc);
        }
        // Any key during loading restarts the loading screen and is consumed.
        if (state ==0) {
            if (loadingScreen != null) {
               loadingScreen.restart();
            }
            return true;
        }
        if (state == 2) {
            // Key repeat on, as HeroSelectScreen does for its held key: a held arrow stays pending,
            // so update eases the cursor only after the release.
            App.instance.keyRepeat = true;
            switch (kc) {
                case -7:
                    MainMenu mainMenuScreen=new MainMenu();
                    App.instance.setScene(mainMenuScreen);
                    break;
                case -6:
                case -5:
                    // Only a cursor that sits exactly on a marker selects it, which is why update
                    // snaps the cursor onto markers. A stage above GameContext's stage is locked,
                    // one below it is finished, and only the equal one starts a walk.
                    for (int i=0; i<stagePoints.length; i++) {
                        if (cursorX==stagePoints[i][0]&&cursorY==stagePoints[i][1]) {
                            System.out.println("i= "+i);
                            if (i>GameContext.getStage()) {
                                popup = new TipsPopup();
                                popup.showMessage("此关卡尚未开启！", 1, this,true);
                            }else if (i<GameContext.getStage()) {
                                popup = new TipsPopup();
                                popup.showMessage("您已完成此战役！", 1, this,true);
                            }else {
                                currentStage=i;
                                // Moves pathIndex one waypoint forward or back in the direction of
                                // the new target before the walk starts; with lastStage -1 it is
                                // left where onShow put it.
                                if (lastStage == -1) {
                                } else if (lastStage < currentStage) {
                                    pathIndex++;
                                } else if (lastStage > currentStage) {
                                    pathIndex--;
                                }
                                moveHeroAlongPath();
                                setState(3);
                            }

                        }
                    }
                    break;
                case -4:
                    // The cursor is kept within x 0..240 and y 50..330.
                    cursorX+=cursorStep;
                    if (cursorX>maxCursorX) {
                        cursorX=maxCursorX;
                    }
                    break;
                case -3:
                    cursorX-=cursorStep;
                    if (cursorX<0) {
                        cursorX=0;
                    }
                    break;
                case -2:
                    cursorY+=cursorStep;
                    if (cursorY>maxCursorY+10) {
                        cursorY=maxCursorY+10;
                    }
                    break;
                case -1:
                    cursorY-=cursorStep;
                    if (cursorY<50) {
                        cursorY=50;
                    }
                    break;
            }
        }
        return true;
    }

    public final void update() {
        switch (state) {
            case 2:
                // Eases the cursor only while no key is pending, so a held arrow moves it freely.
                if (App.instance.pendingKey==0) {
                    final int stage = this.findNearestStage(cursorX, cursorY);
                    if (stage != -1) {
                        int deltaX;
                        // X moves a quarter of the gap and snaps once the quarter is under 5.
                        // Cursor at 100 and marker at 160 gives 115, 126, 134, 140, 145, and then
                        // 15/4 = 3 snaps it to 160. The stage is selected and the story scroll
                        // reset only on a snap that moved the cursor, so a cursor already on a
                        // marker does not reset it each frame.
                        if(Math.abs(deltaX = (stagePoints[stage][0] - cursorX)/4) < 5) {
                            this.cursorX = stagePoints[stage][0];
                            if(deltaX != 0) {
                                this.currentStage = stage;
                                GraphicsUtil.textScroll = 0;
                            }
                        } else {
                            this.cursorX += deltaX;
                        }

                        int deltaY;
                        // Y uses half the gap, so it snaps once the gap is under 10 pixels.
                        if(Math.abs(deltaY = (stagePoints[stage][1] - cursorY)/2) < 5) {
                            this.cursorY = stagePoints[stage][1];
                            if(deltaY != 0) {
                                this.currentStage = stage;
                                GraphicsUtil.textScroll = 0;
                            }
                        } else {
                            this.cursorY += deltaY;
                        }
                    }
                }

                if (tick % 4 == 0) {
                    this.heroSprite.update();
                }

                // The map hint pops up once, at tick 10, only before any stage has been passed.
                if (GameContext.getStage() == 0 && this.tick == 10) {
                    this.popup = new TipsPopup();
                    this.popup.showMessage("在这个作战地图上只有点亮的区域是可以进入战斗的！加油吧！", 1,this, true);
                }
                break;
            case 3:
                if (tick % 2 == 0) {
                    // Everything in state 3 runs on every second tick. When the hero stands on its
                    // waypoint, it either arrives or turns toward the next waypoint.
                    if (heroSprite.posX == pathPoints[pathIndex][0] && heroSprite.posY == pathPoints[pathIndex][1]) {
                        if (pathPoints[pathIndex][2] == 1) {
                            final int nearestStage = findNearestStage(heroSprite.posX, heroSprite.posY);
                            // A flagged point counts as arrival only if it is the chosen stage;
                            // other stops on the way are passed through.
                            if (currentStage == nearestStage) {
                                lastStage = nearestStage;
                                // Stage 0 goes to the trailer and every other stage goes to hero
                                // selection.
                                if (lastStage==0) {
                                    TrailerScreen trailerScreen=new TrailerScreen(1);
                                    App.instance.setScene(trailerScreen);
                                }else {
                                    HeroSelectScreen heroSelectScreen = new HeroSelectScreen();
                                    App.instance.setScene(heroSelectScreen);
                                }

                                return;
                            }
                        }

                        // Forward along the road when heading to a later stage, otherwise
                        // backward.
                        if (lastStage < currentStage) {
                            pathIndex++;
                        } else {
                            pathIndex--;
                        }

                        moveHeroAlongPath();
                    }

                    heroSprite.update();
                    int nextX = heroSprite.posX+stepX*5;
                    // The snap check uses the position before this step, so from 100 toward 112
                    // the hero goes to 105, then 110, and since 110 is within 5 of 112 it lands on
                    // 112. The waypoint is then matched exactly on the next move tick.
                    if(Math.abs(heroSprite.posX - this.pathPoints[this.pathIndex][0]) < 5) {
                        nextX = this.pathPoints[this.pathIndex][0];
                    }
                    this.heroSprite.posX = nextX;

                    int nextY = heroSprite.posY+stepY*5;
                    if(Math.abs(this.heroSprite.posY - this.pathPoints[this.pathIndex][1]) < 5) {
                        nextY = this.pathPoints[this.pathIndex][1];
                    }
                    this.heroSprite.posY = nextY;
                }
                break;
        }
    }

    private void moveHeroAlongPath() {
        // A negative index leaves the step and sequence as they were.
        if (pathIndex < 0) {
            return;
        }
        if (pathPoints[pathIndex][0] > heroSprite.posX) {
            stepX=1;
        } else if (pathPoints[pathIndex][0] < heroSprite.posX) {
            stepX= -1;
        } else {
            stepX=0;
        }
        if (pathPoints[pathIndex][1] > heroSprite.posY) {
            stepY=1;
        } else if (pathPoints[pathIndex][1] < heroSprite.posY) {
            stepY=-1;
        } else {
            stepY=0;
        }
        // Only diagonal moves change the animation: 0 is right-up, 1 right-down, 2 left-down and 3
        // left-up. Straight moves keep the last sequence.
        if (stepX==1&&stepY==-1) {
            heroSprite.setSequence(0);
        } else if (stepX==1&&stepY==1) {
            heroSprite.setSequence(1);
        } else if (stepX== -1&&stepY==1) {
            heroSprite.setSequence(2);
        } else if (stepX== -1&&stepY== -1) {
            heroSprite.setSequence(3);
        }
    }

    /**
     * Uses Manhattan distance. On a tie the lower index wins because the comparison is strict. It
     * returns -1 when the closest marker is 40 or more away; for example (100,100) against a
     * marker at (120,110) is 30, which counts as a hit.
     */
    private int findNearestStage(final int x, final int y) {
        int dist = Integer.MAX_VALUE;
        int nearestIndex = -1;
        for (int i=0; i<stagePoints.length; i++) {
            int dx=Math.abs(x - stagePoints[i][0]);
            int dy=Math.abs(y - stagePoints[i][1]);
            if (dx + dy < dist) {
                nearestIndex = i;
                dist=dx+dy;
            }
        }
        return dist < 40 ? nearestIndex : -1;
    }

    public final void onShow() {
        // Shows the loading screen right away, before the slower loading below runs.
        if (loadingScreen != null) loadingScreen.loading = true;
        App.instance.repaint();
        App.instance.serviceRepaints();
        try {
            score = GameContext.getGold();
            softkeyTextImage = GraphicsUtil.loadImage("/g_softkey_txt.png");
            softkeyBgImage = GraphicsUtil.loadImage("/g_softkey_bg.png");
            numberImage = GraphicsUtil.loadImage("/g_num_yellow.png");
            cursorImage = GraphicsUtil.loadImage("/g_cursor_sword.png");
            shadowImage = GraphicsUtil.loadImage("/Shadow_Small.png");

            // The offsets below are added only to a freshly loaded trace; a second onShow keeps
            // the points as they are.
            boolean loaded = pathPoints == null;
            if (loaded) {
                pathPoints = GraphicsUtil.loadTable(this, "/stagemaproad.trace", 2);
                // Forces the first road point to be a stage stop.
                pathPoints[0][2]=1;
            }
            int j=0;
            // Room for eight stage markers.
            stagePoints=new int[8][2];
            for (int i = 0; i<pathPoints.length; i++) {
                if (loaded) {
                    pathPoints[i][0]+=11;
                    pathPoints[i][1]+=25;
                }
                if (pathPoints[i][2] == 1) {
                    stagePoints[j][0]=pathPoints[i][0];
                    stagePoints[j][1]=pathPoints[i][1];
                    // Starts the hero's road position at the marker of the stage before
                    // GameContext's current stage. For stage 0, j never equals -1, so pathIndex
                    // keeps its current value.
                    if(j==GameContext.getStage()-1){
                        pathIndex=i;
                    }
                    j++;
                }
            }
            // The cursor starts on the same marker, clamped to marker 0 for stage 0.
            int k=GameContext.getStage()-1;
            if (k<0) {
                k=0;
            }
            cursorX=stagePoints[k][0];
            cursorY=stagePoints[k][1];

            FrameData spriteData;
            // Stages 0-3 and 4-6 share one animation file each, and the stage number picks the
            // sequence within it.
            if (GameContext.getStage() < 4) {
                spriteData = SpriteLoader.loadSpriteData("/StageMap0-3.anu", false, this);
                mapView = new PopupPanel(spriteData, 120, 160);
                mapView.setSequence(GameContext.getStage());
                mapView.loopFrame = -1;
            }else if (GameContext.getStage() >=4 && GameContext.getStage() < 7) {
                spriteData = SpriteLoader.loadSpriteData("/StageMap4-6.anu", false, this);
                mapView = new PopupPanel(spriteData, 120, 160);
                mapView.setSequence(GameContext.getStage()-4);
                mapView.loopFrame = -1;
            } else if (GameContext.getStage() ==7) {
                spriteData = SpriteLoader.loadSpriteData("/StageMap7.anu", false, this);
                mapView = new PopupPanel(spriteData, 120, 160);
                mapView.setSequence(0);
                mapView.loopFrame = -1;
            }

            FrameData beanSpriteData = SpriteLoader.loadSpriteData("/hero_0.anu", true, this);
            // The hero starts on the cursor's marker, facing sequence 2.
            heroSprite = new PopupPanel(beanSpriteData, cursorX, cursorY);
            heroSprite.setSequence(2);
            heroSprite.loopFrame=0;
            // Blocks until the loading screen has finished its pending redraw.
            while (loadingScreen!=null&&loadingScreen.redrawPending) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {}
            }

            // At stage 1 an unconfirmed billing send opens a dialog before the intro; otherwise
            // the intro starts at once.
            if(GameContext.getStage() == 1 && !SmsBilling.sendSuccess(1)) {
                this.subScreen = new Dialog(this, 1);
            } else {
                this.setState(1);
            }

            // The HUD starts on the story of the stage before the current one, never below 0.
            currentStage=GameContext.getStage()-1;
            if (currentStage<0) {
                currentStage=0;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void onHide() {
        this.cursorImage = null;
    }

    public final void setState(int f) {
       this.subScreen=null;
       this.state=f;
    }

    /**
     * A touch outside a popup puts the cursor at that point; update then pulls it onto a marker
     * within 40.
     */
    final boolean onPointerPressed(final int x, final int y) {
        if (this.popup != null) {
            return this.popup.onPointerPressed(x, y);
        } else {
            this.cursorX=x;
            this.cursorY=y;
            return true;
        }
    }

    /**
     * The three map animation files share one image list, indexed 0 to 6; any other index gives
     * null. Other sprites swap everything from the first dot for ".png", so "/hero_0.anu" gives
     * "/hero_0.png".
     */
    private static String mapImageName(final String s,final int imageIndex) {
        String t=null;

        if (s.equals("/StageMap0-3.anu") || s.equals("/StageMap4-6.anu")||s.equals("/StageMap7.anu")) {
            switch (imageIndex) {
                case 0:
                    t="/Map_bg.png";
                    break;
                case 1:
                    t= "/Map_UI.png";
                    break;
                case 2:
                    t="/UI_mapbuilding.png";
                    break;
                case 3:
                    t="/Map_Land_Locked.png";
                    break;
                case 4:
                    t="/Effect_newskill2.png";
                    break;
                case 5:
                    t="/Effect_newskill1.png";
                    break;
                case 6:
                    t="/Unlocked_Map.png";
                    break;
            }

        }else {
            String namePrefix = s.substring(0, s.indexOf("."));
            t = namePrefix + ".png";
        }
        return t;
    }

    /**
     * The sequence number is not used; every sequence shares the one image.
     */
    public final Image[] loadImages(final String spriteName,final int imageIndex,final int sequenceNumber) {
        return SpriteLoader.loadSingle(mapImageName(spriteName, imageIndex));
    }

    /**
     * The palette index is not used.
     */
    public final Image[] loadImagesGrid(final String spriteName, final int imageIndex, final int frameWidth, final int frameHeight, final int columns, final int rows, final int paletteIndex) {
        return SpriteLoader.loadFrames(mapImageName(spriteName, imageIndex), frameWidth, frameHeight, columns, rows);
    }

    /**
     * Clears the popup font's image cache and drops the popup, so keys and touches reach the map
     * again.
     */
    public final void onPopupResult(int eventType, int eventData) {
        TipsPopup.getTipsFont().imageCache.clear();
        this.popup=null;
    }
}

/*
 * Shows a mission's objectives panel that slides in from the right, stamps a seal onto each earned
 * objective slot with a falling drop and a screen shake, then slides out to another screen.
 * initScreen must run before paint: it loads the two-frame seal sheet and the looping sprite, and
 * pre-renders the panel, objective text and reward text into an off-screen buffer. paint is called
 * once per tick and runs a three-phase state machine timed by phaseTicks, which setPhase resets.
 * The static slotStates and slotDone arrays carry each slot's seal frame and stamp state between
 * instances, and must be allocated before construction because this class never creates them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Mission objectives screen with animated seal stamps.
 *
 */
public final class MissionScreen implements ImageLoader {

    /** Off-screen buffer for mission UI */
    private Image buffer;
    /** Loop animation sprite */
    private PopupPanel animation;
    /** Phase timer */
    private int phaseTicks;
    /** Current mission (stage) index */
    private int missionIndex;
    /** Animation phase: 0=slide in, 1=shake+loop, 2=slide out */
    private int phase;
    /** Next screen to transition to */
    public int nextScreen;
    /** Show animated objective slots */
    private boolean slotsActive;
    /** Seal sprite sheet, two frames side by side */
    private Image sealImage;
    /** Width of a single sprite in the sheet */
    private int frameWidth;
    /** Height of sprite */
    private int frameHeight;
    /** Screen shake X offset */
    private int shakeX;
    /** Screen shake Y offset */
    private int shakeY;
    /** Slot currently being animated */
    private int slotIndex;
    /** Objective result per slot: 0 = none, otherwise seal frame + 1 */
    public static int[] slotStates;
    /** Objective stamp flags: index=slot, 1 = seal shown */
    public static int[] slotDone;
    /** Mission complete flag */
    public boolean finished;
    /** Slot positions: [slot] = {x, y} */
    private int[][] slotPositions = new int[3][2];
    /** Shake animation counter */
    private int shakeCount;
    /** Currently shaking */
    private boolean shaking;

    /**
     * Fills slotStates for slots 1 and 2 only, from the star table's three entries per mission;
     * slotsActive stays false, so paint shows the panel without the stamping sequence.
     */
    public MissionScreen(int missionIndex) {
        this.missionIndex = missionIndex;
        slotStates[1] = GameContext.loadStageStars()[(this.missionIndex * 3) + 1];
        slotStates[2] = GameContext.loadStageStars()[(this.missionIndex * 3) + 2];
    }

    /**
     * Animates only the trailing slots: with remaining = 1, done is 2, so slotIndex starts at 2
     * and only slotStates[2] is reloaded, while earlier slots keep whatever slotStates and
     * slotDone already hold.
     */
    public MissionScreen(int missionIndex, int remaining, boolean isRetry) {
        this.missionIndex = missionIndex;

        int done = 3 - remaining;
        slotIndex = done;
        slotsActive = true;

        for (int i = slotIndex; i < 3; i++) {
            slotStates[i] = GameContext.loadStageStars()[(this.missionIndex * 3) + i];
        }
    }

    /**
     * The tick counter is bumped before the switch, so the first paint of any phase sees
     * phaseTicks = 1.
     */
    public final void paint(Graphics g) {
        ++phaseTicks;
        switch (phase) {
            case 0:   // Slide in
            {
                int x = 120;
                // Ticks 1 to 3 place the panel centre at 280, 200 and 120, ticks 4 and 5 hold it
                // at 126 for a small overshoot, and tick 6 switches to phase 1 while drawing at
                // the resting x of 120.
                if (phaseTicks <= 3) {
                    x = 360 - 80 * phaseTicks;
                } else if (phaseTicks <= 5) {
                    x = 126;
                } else {
                    this.setPhase(1);
                }
                this.drawBuffer(g, x);
            }
            break;
            case 1:   // Show + shake + animate
            {
                int cx = 0;
                // The shake offset moves everything drawn after it: the buffer, the loop sprite
                // and the seals alike.
                g.translate(shakeX, shakeY);
                this.drawBuffer(g, 120);
                animation.paint(g);
                if (slotsActive) {
                    Graphics g2 = g;
                    MissionScreen tempThis = this;

                    for (int i = 0; i < 3; i++) {
                        // Stamped seals are redrawn every frame from sheet column slotStates - 1,
                        // so a state of 2 selects the right-hand frame.
                        if (MissionScreen.slotDone[i] == 1) {
                            GraphicsUtil.drawRegion(g2, tempThis.slotPositions[i][0], tempThis.slotPositions[i][1], tempThis.sealImage,
                                    (MissionScreen.slotStates[i] - 1) * tempThis.frameWidth, cx, tempThis.frameWidth, tempThis.frameHeight,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    // Past the last slot, the softkeys are drawn each frame and finished is set.
                    if (tempThis.slotIndex >= 3) {
                        /// All slots done
                        GameContext.instance.screens.drawSoftkeys(g2, 0, -1);
                        tempThis.finished = true;
                    } 
					/// Current slot was earned and is not stamped yet
                    else if (MissionScreen.slotStates[tempThis.slotIndex] != 0 && MissionScreen.slotDone[tempThis.slotIndex] != 1) {
                        /// Fall animation: starts off-screen above, drops with shake on landing
                        int[] animData = {-1000, -140, -80, 5, 0};
                        // The first ten ticks after phaseTicks is reset form a pause before the
                        // drop, since step is clamped to 0 until then.
                        int step = tempThis.phaseTicks - 10;
                        if (step < 0) {
                            step = cx;
                        }

                        int offsetY;
                        if (step >= animData.length) {
                            offsetY = animData[animData.length - 1];
                        } else {
                            offsetY = animData[step];
                        }

                        /// Shake on impact (last 2 frames of fall)
                        if (step >= animData.length - 2) {
                            tempThis.shakeCount++;
                        }
                        // Halving the offset for x makes the seal arrive diagonally, 2 pixels
                        // right of the slot at step 3 (offset 5).
                        int drawX = tempThis.slotPositions[tempThis.slotIndex][0] + (offsetY / 2);
                        int drawY = tempThis.slotPositions[tempThis.slotIndex][1] + offsetY;
                        if (offsetY >= 0) {
                            GraphicsUtil.drawRegion(g2, drawX, drawY, tempThis.sealImage,
                                    (MissionScreen.slotStates[tempThis.slotIndex] - 1) * tempThis.frameWidth, cx, tempThis.frameWidth, tempThis.frameHeight,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                        // The shake is on one tick and off the next: from a reset, tick 13 (step
                        // 3) raises shakeCount to 1 and shakes, tick 14 clears at 2, tick 15
                        // shakes at 3, and tick 16 clears at 4, stamps the slot, resets phaseTicks
                        // and moves on, so each earned seal takes 16 ticks.
                        if (tempThis.shaking) {
                            tempThis.shaking = false;
                            tempThis.shakeX = cx;
                            tempThis.shakeY = cx;
                            if (tempThis.shakeCount >= 4) {
                                tempThis.shakeCount = 0;
                                tempThis.phaseTicks = cx;
                                MissionScreen.slotDone[tempThis.slotIndex] = 1;
                                ++tempThis.slotIndex;
                            }
                        }
                        if (tempThis.shakeCount > 0 && tempThis.shakeCount < 5 && tempThis.shakeCount % 2 == 1) {
                            tempThis.shaking = true;
                            tempThis.shakeY = 5;
                            tempThis.shakeX = 5;
                        }
                    } else {
                        // A slot with no earned seal, or one already stamped, is skipped at once;
                        // phaseTicks is not reset here, so the next earned slot's ten-tick pause
                        // counts from the last reset and may already be over.
                        ++tempThis.slotIndex;
                    }
                } else {
                    GameContext.instance.screens.drawSoftkeys(g, 0, -1);
                }
                // The loop sprite advances after it is painted, so each paint shows the frame set
                // on the previous tick.
                animation.update();
            }
            break;
            case 2:   // Slide out
            {
                int cx = 0;
                // Ticks 1 to 3 slide the panel centre to 200, 280 and 360; tick 4 switches to
                // nextScreen and drops the buffer, after which drawBuffer draws nothing.
                if (phaseTicks <= 3) {
                    this.drawBuffer(g, 120 + 80 * phaseTicks);
                } else {
                    GameContext.instance.screens.setState(nextScreen);
                    buffer = null;
                    System.gc();
                }
            }
        }
    }

    /**
     * Centres the buffer on (x, 160); with the 223 by 271 buffer and x = 120, its top-left lands
     * at (9, 25) on screen.
     */
    private void drawBuffer(Graphics g, int x) {
        if (buffer != null) {
            g.drawImage(buffer, x, 160, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    public final void initScreen() {
        Graphics g;
        sealImage = GraphicsUtil.loadImage("/Mission_seal.png");
        // The sheet holds two seal frames side by side, so each frame is half the image width, and
        // seal states 1 and 2 pick the left and right halves.
        frameWidth = sealImage.getWidth() / 2;
        frameHeight = sealImage.getHeight();
        // Passing this as the loader sends the sprite's image requests through loadImages and
        // getImagePath below.
        FrameData animData = SpriteLoader.loadSpriteData("/UI_Mission.anu", false, this);
        PopupPanel sprite;
        (sprite = new PopupPanel(animData, 120, 160)).setSequence(0);
        sprite.setLoopFrame(-1);
        MissionScreen tempThis = this;
        // Panel contents are composed once here, so paint only has to blit a single image.
        tempThis.buffer = Image.createImage(223, 271);
        (g = tempThis.buffer.getGraphics()).setColor(0);
        g.fillRect(0, 0, 223, 271);
        sprite.setPosition(111, 138);
        sprite.paint(g);
        int[] txtRect = {16, 85, 150, 30};
        int[] array = txtRect;
        // Each text box is shifted by (-9, -22) into buffer coordinates, so the first objective
        // box becomes (7, 63, 150, 30) and the next two start at y 136 and 209.
        txtRect[0] -= 9;
        array[1] -= 22;

        g.setColor(0);
        App.instance.font.drawWrapped(g, GameConfig.missionObjectives[tempThis.missionIndex][0], array[0], array[1],
                array[2], array[3], true);

        g.setColor(0);
        txtRect = new int[]{16, 158, 150, 30};
        array = txtRect;
        txtRect[0] -= 9;
        array[1] -= 22;
        App.instance.font.drawWrapped(g, GameConfig.missionObjectives[tempThis.missionIndex][1], array[0], array[1],
                array[2], array[3], true);
        txtRect = new int[]{16, 231, 150, 30};
        array = txtRect;
        txtRect[0] -= 9;
        array[1] -= 22;
        App.instance.font.drawWrapped(g, GameConfig.missionObjectives[tempThis.missionIndex][2], array[0], array[1],
                array[2], array[3], true);
        int shadowColor = 8947848;

        int[] pos = new int[]{43, 121};
        array = pos;
        pos[0] -= 9;
        array[1] -= 22;
        App.instance.font.drawOutlined(g, GameConfig.unlockRewards[tempThis.missionIndex][0], array[0], array[1],
                Graphics.TOP | Graphics.LEFT, shadowColor, 0);
        pos = new int[]{43, 192};
        array = pos;
        pos[0] -= 9;
        array[1] -= 22;

        App.instance.font.drawOutlined(g, GameConfig.unlockRewards[tempThis.missionIndex][1], array[0], array[1],
                Graphics.TOP | Graphics.LEFT, shadowColor, 0);
        // The second part of this reward line starts where the first part ends and is drawn with a
        // different fill colour; the third reward line repeats this.
        array[0] += BitmapFont.stringWidth(GameConfig.unlockRewards[tempThis.missionIndex][1]);

        App.instance.font.drawOutlined(g, GameConfig.unlockRewards[tempThis.missionIndex][2], array[0], array[1],
                Graphics.TOP | Graphics.LEFT, shadowColor, 16355628);
        pos = new int[]{43, 269};
        array = pos;
        pos[0] -= 9;
        array[1] -= 22;


        App.instance.font.drawOutlined(g, GameConfig.unlockRewards[tempThis.missionIndex][3], array[0], array[1],
                Graphics.TOP | Graphics.LEFT, shadowColor, 0);
        array[0] += BitmapFont.stringWidth(GameConfig.unlockRewards[tempThis.missionIndex][3]);

        App.instance.font.drawOutlined(g, GameConfig.unlockRewards[tempThis.missionIndex][4], array[0], array[1],
                Graphics.TOP | Graphics.LEFT, shadowColor, 16355628);
        // Seals of state 1 already stamped are baked into the buffer at the buffer positions of
        // slots 1 and 2: (171, 145) plus the (9, 25) blit offset gives slot 1's screen position
        // (180, 170), and (171, 195) gives slot 2's (180, 220).
        if (MissionScreen.slotStates[1] == 1 && MissionScreen.slotDone[1] == 1) {
            GraphicsUtil.drawRegion(g, 171, 145, tempThis.sealImage, 0, 0,
                    tempThis.frameWidth, tempThis.frameHeight, Graphics.TOP | Graphics.LEFT);
        }
        if (MissionScreen.slotStates[2] == 1 && MissionScreen.slotDone[2] == 1) {
            GraphicsUtil.drawRegion(g, 171, 195, tempThis.sealImage, 0, 0,
                    tempThis.frameWidth, tempThis.frameHeight, Graphics.TOP | Graphics.LEFT);
        }
        tempThis.animation = new PopupPanel(
                SpriteLoader.loadSpriteData("/UI_Loop.anu", false, this),
                25, 43);
        tempThis.animation.setSequence(0);
        tempThis.animation.setLoopFrame(0);
        MissionScreen tempThis2 = tempThis;
        // Slot positions are screen coordinates used directly by paint, all in one column at x =
        // 180.
        tempThis2.slotPositions[0][0] = (tempThis2.slotPositions[1][0] = (tempThis2.slotPositions[2][0] = 180));
        tempThis.slotPositions[0][1] = 100;
        tempThis.slotPositions[1][1] = 170;
        tempThis.slotPositions[2][1] = 220;
    }

    /**
     * Maps each sprite data file and frame to its image path; any other file or frame yields null.
     */
    private static String getImagePath(String animFile, int frame) {
        String path = null;
        if (animFile.equals("/UI_Mission.anu")) {
            switch (frame) {
                case 0:
                path = "/UI_Mission.png";
                break;
                default:
                break;
            }
        } else if (animFile.equals("/UI_Loop.anu")) {
            switch (frame) {
                case 0:
                path = "/Colorful_Icon.png";
                break;
                default:
                break;
            }
        }
        return path;
    }

    /**
     * Loads the single image at the path getImagePath resolves for this file and frame.
     */
    public final Image[] loadImages(String animFile, int frame, int imageW) {
        return SpriteLoader.loadSingle(getImagePath(animFile, frame));
    }

    /**
     * Cuts the resolved image into a cols by rows grid of frames of the given size.
     */
    public final Image[] loadImagesGrid(String animFile, int frame, int cols, int rows, int imageW, int imageH, int imageCount) {
        return SpriteLoader.loadFrames(getImagePath(animFile, frame), cols, rows, imageW, imageH);
    }

    /**
     * Resetting phaseTicks makes the new phase start at tick 1 on the next paint; phase 2 reads
     * nextScreen when its slide-out ends, so nextScreen must be set by then.
     */
    public final void setPhase(int phase) {
        phaseTicks = 0;
        this.phase = phase;
    }
}

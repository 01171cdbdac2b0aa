/*
 * Runs scripted map changes for particular stages on the shared GameContext map. All coordinates
 * are map pixels, and pixelToTile turns them into tile row and column before any tile array is
 * touched. The static setup methods rewrite tile types, animation frames, layers or the entrance
 * list at once. The start methods pause play, move the cursor and camera, and create an effect
 * sprite. drawEffect, called with a Graphics, then plays the sprite for stage 0, 2 or 7. On the
 * final frame it rewrites tiles, deals 10000 damage to every enemy inside a fixed rectangle,
 * resumes play, sets screen state 10 and clears gc.stageEvents. Because the sprites are loaded
 * with this object as their ImageLoader, effectPath supplies their image files.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StageEvents implements ImageLoader
{
    /**
     * Shared by all three stage sequences and created only when null, so whichever start method
     * runs first decides which resource it plays.
     */
    private PopupPanel effectSprite;
    /**
     * Used only by stage 7; loaded once the first sprite has finished its second play.
     */
    private PopupPanel secondSprite;
    /**
     * Counts how many times the current sprite has been replayed; stage 2 goes up to 4, and stage
     * 7 goes up to 1 for the first sprite and up to 3 for the second.
     */
    private int stepIndex;

    /**
     * Entry 0 places the stage 0 effect, cursor and camera; all six tiles lose their animation
     * when the effect ends.
     */
    public static final int[][] lightTiles = { {507, 398}, {520, 390}, {520, 404}, {534, 398}, {532, 411}, {549, 404} };
    public static final int[][] gateTiles = { {97, 350}, {113, 343} };
    public static final int[][] skillTiles = { {378, 180} };
    /**
     * Positions for stage 2 steps 1 to 4, indexed by stepIndex-1; step 0 uses skillTiles[0].
     */
    private static int[][] skillFrames = { {308, 161}, {391, 202}, {420, 147}, {405, 195} };
    /**
     * setupAmbush treats the first row of three differently from the second row of three.
     */
    public static final int[][] ambushTiles = 
    {
        {296, 221}, {311, 228}, {326, 235},
        {310, 214}, {324, 222}, {338, 229}
    };
    public static final int[][] spawnTiles = 
    {
        {42, 110}, {29, 116}, {42, 124}, {57, 117}, {58, 132}, {70, 124}, {71, 139}, {85, 131}
    };
    public static final int[][] blockedTiles = { {475, 328}, {490, 322} };
    
    /**
     * Entry 4 anchors the stage 7 sprite, and entries 1, 4 and 9 are where the second sprite is
     * drawn.
     */
    public static final int[][] eventTiles = 
    {
        {549, 264},
        {563, 271}, {563, 256},
        {578, 264}, {577, 249},
        {591, 256}, {591, 243},
        {605, 250}, {604, 236},
        {619, 242},
    };
        
    /**
     * Drawn only on the second sprite's last replay, when stepIndex is 3.
     */
    private static int[][] finalTiles = { {474, 291}, {520, 306}, {634, 293} };
    
    public final void drawEffect(Graphics g)
    {
        // Nothing is drawn until a start method has created the sprite.
        if (effectSprite == null)
        {
            return;
        }
        
        if (GameContext.getStage() == 0)
        {
            // Subtracting the camera offset turns the map pixel into a screen position.
            effectSprite.paintAt(g, lightTiles[0][0] - GameMap.cameraX, lightTiles[0][1] - GameMap.cameraY);
            
            if (effectSprite.playing)
            {
                effectSprite.update();
            }
            
            // Runs when the sprite reaches its last frame: it clears the light tiles' animation,
            // changes tile types and damages enemies.
            if (effectSprite.frame == effectSprite.frameCount - 1)
            {
                GameContext gc = GameContext.instance;
                final GameMap map = gc.map;
                
                for (int i = 0; i < lightTiles.length; i++)
                {
                    int tx = lightTiles[i][0];
                    int ty = lightTiles[i][1];
                    int[] c = map.pixelToTile(tx, ty);
                    map.animFrames[c[0]][c[1]] = null;
                }

                // These two tiles become type 0, and the tile at (492, 334) becomes type 4.
                int[][] lt = { {490, 350}, {500, 340} };
                for (int i = 0; i < lt.length; i++)
                {
                    int ppp = lt[i][0];
                    int qq = lt[i][1];
                    int[] c = map.pixelToTile(ppp, qq);
                    gc.map.tileTypes[c[0]][c[1]] = 0;
                }
                
                int[] c = map.pixelToTile(492, 334);
                gc.map.tileTypes[c[0]][c[1]] = 4;
                
                // Every enemy standing inside the blast area is killed
                int[][] area = { {422, 340}, {560, 410} };
                for (int i = 0; i < gc.enemies.count; i++)
                {
                    // The area is 138 wide and 70 tall, starting at (422, 340).
                    int width = area[1][0] - area[0][0];
                    int height = area[1][1] - area[0][1];
                    Soldier e = (Soldier) gc.enemies.get(i);
                    if (GraphicsUtil.isInRect(e.position.x, e.position.y, area[0][0], area[0][1], width, height))
                    {
                        e.takeDamage(10000);
                    }
                }
                
                // The pause from startLightEffect is lifted here, together with the screen state
                // change and clearing stageEvents.
                gc.resume();
                gc.screens.setState(10);
                gc.stageEvents = null;
            }
        }
        else if (GameContext.getStage() == 2)
        {
            // Stage 2 plays the sprite five times: step 0 at skillTiles[0], then steps 1 to 4 at
            // skillFrames. For example, stepIndex 3 draws at (420, 147) minus the camera.
            if (stepIndex == 0)
            {
                effectSprite.paintAt(g, skillTiles[0][0] - GameMap.cameraX, skillTiles[0][1] - GameMap.cameraY);
            }
            else
            {
                int ax = skillFrames[stepIndex - 1][0];
                int bx = skillFrames[stepIndex - 1][1];
                int cx = ax - GameMap.cameraX;
                int dx = bx - GameMap.cameraY;
                effectSprite.paintAt(g, cx, dx);
            }
            
            if (effectSprite.playing)
            {
                effectSprite.update();
            }
            
            if (effectSprite.frame == effectSprite.frameCount - 1)
            {
                // Each replay restarts from frame 0; once step 4 ends, the map is changed and play
                // resumes.
                if (stepIndex < 4)
                {
                    stepIndex++;
                    effectSprite.setFrame(0);
                }
                else
                {
                    GameContext gc = GameContext.instance;
                    final GameMap map = gc.map;
                    for (int i = 0; i < skillTiles.length; i++)
                    {
                        int tx = skillTiles[i][0];
                        int ty = skillTiles[i][1];
                        int[] c = map.pixelToTile(tx, ty);
                        map.animFrames[c[0]][c[1]] = null;
                    }
                    
                    // This rectangle is 223 wide and 100 tall.
                    int[][] area = { {238, 110}, {461, 210} };
                    for (int i = 0; i < gc.enemies.count; i++)
                    {
                        int width = area[1][0] - area[0][0];
                        int height = area[1][1] - area[0][1];
                        Soldier e = (Soldier) gc.enemies.get(i);
                        if (GraphicsUtil.isInRect(e.position.x, e.position.y, area[0][0], area[0][1], width, height))
                        {
                            e.takeDamage(10000);
                        }
                    }

                    gc.resume();
                    gc.screens.setState(10);
                    gc.stageEvents = null;
                    // Reset so that a later run of stage 2 starts again from step 0.
                    stepIndex = 0;
                }
            }
        }
        else if (GameContext.getStage() == 7)
        {
            PopupPanel branchA;
            // Stage 7 plays the first sprite twice at eventTiles[4], with stepIndex going 0 and
            // then 1. It then switches to the second sprite, which plays four times as stepIndex
            // goes from 0 to 3.
            if (secondSprite == null)
            {
                effectSprite.paintAt(g, eventTiles[4][0] - GameMap.cameraX, eventTiles[4][1] - GameMap.cameraY);
                if (effectSprite.playing)
                {
                    effectSprite.update();
                }

                if (effectSprite.frame == effectSprite.frameCount - 1)
                {
                    if (stepIndex == 0)
                    {
                        effectSprite.setFrame(0);
                        stepIndex++;
                    }
                    else if (stepIndex == 1)
                    {
                        // Passing this as the loader makes effectPath pick the images for the
                        // sprite.
                        FrameData fd = SpriteLoader.loadSpriteData("/Skill_Cheng_Part3.anu", false, this);
                        secondSprite = new PopupPanel(fd, 0, 0);
                        secondSprite.setSequence(0);
                        secondSprite.loopFrame = -1;
                        stepIndex = 0;
                    }
                }
            }
            else
            {
                // One sprite is drawn at several places, so all copies show the same frame.
                branchA = secondSprite;
                branchA.paintAt(g, eventTiles[4][0] - GameMap.cameraX, eventTiles[4][1] - GameMap.cameraY);
                branchA = secondSprite;
                branchA.paintAt(g, eventTiles[1][0] - GameMap.cameraX, eventTiles[1][1] - GameMap.cameraY);
                branchA = secondSprite;
                branchA.paintAt(g, eventTiles[9][0] - GameMap.cameraX, eventTiles[9][1] - GameMap.cameraY);
                
                // On the last replay, the sprite is also drawn at the three finalTiles.
                if (stepIndex == 3)
                {
                    for (int k = 0; k < finalTiles.length; k++)
                    {
                        int xx = finalTiles[k][0];
                        int yy = finalTiles[k][1];
                        branchA = secondSprite;
                        branchA.paintAt(g, xx - GameMap.cameraX, yy - GameMap.cameraY);
                    }
                }
                
                // The sprite is advanced once per call, however many copies were drawn.
                if (secondSprite.playing)
                {
                    secondSprite.update();
                }
                
                if (secondSprite.frame == secondSprite.frameCount - 1)
                {
                    if (stepIndex < 3)
                    {
                        secondSprite.setFrame(0);
                        stepIndex++;
                    }
                    else
                    {
                        GameContext gc = GameContext.instance;
                        GameMap map = gc.map;
                        
                        // All ten event tiles become type 0 and lose the one-frame animation that
                        // setupEvent gave them.
                        for (int i = 0; i < eventTiles.length; i++)
                        {
                            int rx = eventTiles[i][0];
                            int ry = eventTiles[i][1];
                            int[] c = map.pixelToTile(rx, ry);
                            map.tileTypes[c[0]][c[1]] = 0;
                            map.animFrames[c[0]][c[1]] = null;
                        }
                        
                        // Five tiles become type 3, including several that setupEvent had set to
                        // other types.
                        int[][] uu = { {548, 277}, {632, 235}, {647, 243}, {563, 285}, {660, 249} };
                        for (int i = 0; i < uu.length; i++)
                        {
                            int rx = uu[i][0];
                            int ry = uu[i][1];
                            int[] c = map.pixelToTile(rx, ry);
                            map.tileTypes[c[0]][c[1]] = 3;
                        }
                        
                        // Three tiles become type 4.
                        int[][] pp = { {535, 298}, {661, 236}, {548, 292} };
                        for (int i = 0; i < pp.length; i++)
                        {
                            int tx = pp[i][0];
                            int ty = pp[i][1];
                            int[] c = map.pixelToTile(tx, ty);
                            map.tileTypes[c[0]][c[1]] = 4;
                        }
                        
                        // This rectangle is 100 wide and 77 tall.
                        int[][] area = { {533, 215}, {633, 292} };
                        for (int k = 0; k < gc.enemies.count; k++)
                        {
                            int w = area[1][0] - area[0][0];
                            int h = area[1][1] - area[0][1];
                            Soldier e = (Soldier) gc.enemies.get(k);
                            if (GraphicsUtil.isInRect(e.position.x, e.position.y, area[0][0], area[0][1], w, h))
                            {
                                e.takeDamage(10000);
                            }
                        }
                        
                        gc.resume();
                        gc.screens.setState(10);
                        gc.stageEvents = null;
                    }
                }
            }
        }
    }

    /**
     * Gives each gate tile type 4, clears its animation, and appends it to map.entrances at
     * entranceCount; the entrance table must have room for two more rows.
     */
    public static void setupGates()
    {
        GameContext gc = GameContext.instance;
        
        int[][] pos = gateTiles;
        for (int i = 0; i < pos.length; i++)
        {
            int tx = pos[i][0];
            int ty = pos[i][1];
            int[] c = gc.map.pixelToTile(tx, ty);
            gc.map.animFrames[c[0]][c[1]] = null;
            gc.map.tileTypes[c[0]][c[1]] = 4;
            gc.map.entrances[gc.map.entranceCount][0] = c[0];
            gc.map.entrances[gc.map.entranceCount][1] = c[1];
            gc.map.entranceCount++;
        }
    }

    public final void startLightEffect()
    {
        // Sets flag 1 in the saved stage stars and writes it back before the effect starts.
        byte[] stars = GameContext.loadStageStars();
        stars[1] = 1;
        GameContext.saveStageStars(stars);
        
        GameContext gc = GameContext.instance;
        // Play stays paused until drawEffect finishes the sequence and calls resume.
        gc.pause();
        
        int[] tp = gc.map.pixelToTile(lightTiles[0][0], lightTiles[0][1]);
        gc.map.moveCursor(tp[0], tp[1]);
        // The offsets of 120 and 160 are half of a 240 by 320 screen.
        gc.map.setCamera(lightTiles[0][0] - 120, lightTiles[0][1] - 160, false);
        
        // An existing sprite is reused without loading "/Effect_Light.anu".
        if (effectSprite == null)
        {
            FrameData fd = SpriteLoader.loadSpriteData("/Effect_Light.anu", false, this);
            effectSprite = new PopupPanel(fd, 0, 0);
            effectSprite.setSequence(0);
            effectSprite.loopFrame = -1;
        }
    }

    public final void startSkillEffect()
    {
        byte[] stars = GameContext.loadStageStars();
        // This method saves flag 7.
        stars[7] = 1;
        GameContext.saveStageStars(stars);
        
        GameContext gc = GameContext.instance;
        gc.pause();
        
        int[] tp = gc.map.pixelToTile(skillTiles[0][0], skillTiles[0][1]);
        gc.map.moveCursor(tp[0], tp[1]);
        gc.map.setCamera(skillTiles[0][0] - 120, skillTiles[0][1] - 160, false);
        
        if (effectSprite == null)
        {
            FrameData fd = SpriteLoader.loadSpriteData("/Skill_Cheng_Part3.anu", false, this);
            effectSprite = new PopupPanel(fd, 0, 0);
            effectSprite.setSequence(0);
            effectSprite.loopFrame = -1;
        }
    }

    public static void setupAmbush()
    {
        // Flag 10 is saved only when Soldier.levelWon is false; the map changes happen either way.
        if (!Soldier.levelWon)
        {
            byte[] st = GameContext.loadStageStars();
            st[10] = 1;
            GameContext.saveStageStars(st);
        }
        
        GameContext gc = GameContext.instance;
        
        for (int i = 0; i < ambushTiles.length; i++)
        {
            int tx = ambushTiles[i][0];
            int ty = ambushTiles[i][1];
            int[] c = gc.map.pixelToTile(tx, ty);
            gc.map.animFrames[c[0]][c[1]] = null;
        }
        
        for (int i = 0; i < ambushTiles.length; i++)
        {
            int tx = ambushTiles[i][0];
            int ty = ambushTiles[i][1];
            int[] c = gc.map.pixelToTile(tx, ty);
            
            // Entries 2 and 5 get 41 in layer 2, and the other four entries get it in layer 3.
            if (i % 3 == 2)
            {
                gc.map.tileLayers[c[0]][c[1]][2] = 41;
            }
            else
            {
                gc.map.tileLayers[c[0]][c[1]][3] = 41;
            }
        }
        
        for (int i = 0; i < ambushTiles.length; i++)
        {
            int tx = ambushTiles[i][0];
            int ty = ambushTiles[i][1];
            int[] c = gc.map.pixelToTile(tx, ty);
            
            // The first three entries become type 4 and the last three become type 3.
            if (i < 3)
            {
                gc.map.tileTypes[c[0]][c[1]] = 4;
            }
            else
            {
                gc.map.tileTypes[c[0]][c[1]] = 3;
            }
        }
        
        // Two more tiles change: (297, 207) becomes type 3 and (353, 235) becomes type 2.
        int[] z = gc.map.pixelToTile(297, 207);
        gc.map.tileTypes[z[0]][z[1]] = 3;
        
        z = gc.map.pixelToTile(353, 235);
        gc.map.tileTypes[z[0]][z[1]] = 2;
        
        // resume is called even though this method paused nothing.
        gc.resume();
        gc.screens.setState(10);
        gc.stageEvents = null;
    }

    public static void setupSpawns()
    {
        GameContext gc = GameContext.instance;
        
        for (int i = 0; i < spawnTiles.length; i++)
        {
            int tx = spawnTiles[i][0];
            int ty = spawnTiles[i][1];
            int[] c = gc.map.pixelToTile(tx, ty);
            gc.map.animFrames[c[0]][c[1]] = null;
            
            // The first four tiles lose layer 0 and the last four lose layer 2; all eight become
            // type 4.
            if (i < 4)
            {
                gc.map.tileLayers[c[0]][c[1]][0] = 0;
            }
            else
            {
                gc.map.tileLayers[c[0]][c[1]][2] = 0;
            }
            
            gc.map.tileTypes[c[0]][c[1]] = 4;
            
            // Only the first two spawn tiles are added to the entrance list.
            if (i < 2)
            {
                gc.map.entrances[gc.map.entranceCount][0] = c[0];
                gc.map.entrances[gc.map.entranceCount][1] = c[1];
                gc.map.entranceCount++;
            }
        }
    }

    public static void compactSpawns()
    {
        GameContext gc = GameContext.instance;
        GameMap map = gc.map;
        
        // Saves flag 20.
        byte[] stars = GameContext.loadStageStars();
        stars[20] = 1;
        GameContext.saveStageStars(stars);
        
        // Both copy loops run over map.entrances.length rows into this 4-row buffer, so more than
        // four entrance rows would throw ArrayIndexOutOfBoundsException.
        int[][] temp = new int[4][2];
        
        // Clear entrances lying on blocked tiles
        for (int e = 0; e < map.entrances.length; e++)
        {
            // An entrance whose tile matches a blocked tile is zeroed and entranceCount is lowered
            // by one per match.
            for (int b = 0; b < blockedTiles.length; b++)
            {
                int sx = blockedTiles[b][0];
                int sy = blockedTiles[b][1];
                int[] c = map.pixelToTile(sx, sy);
                
                if (c[0] == map.entrances[e][0] && c[1] == map.entrances[e][1])
                {
                    map.entrances[e][0] = 0;
                    map.entrances[e][1] = 0;
                    map.entranceCount--;
                }
            }
        }
        
        // The entrances are copied out and zeroed so the ones still in use can be written back
        // from index 0.
        for (int i = 0; i < map.entrances.length; i++)
        {
            temp[i][0] = map.entrances[i][0];
            temp[i][1] = map.entrances[i][1];
        }
        
        for (int i = 0; i < map.entrances.length; i++)
        {
            map.entrances[i][0] = 0;
            map.entrances[i][1] = 0;
        }
        
        // Move the remaining entrances to the front
        int idx = 0;
        for (int i = 0; i < temp.length; i++)
        {
            // A zero in either coordinate marks an entry as empty, so an entrance in row 0 or
            // column 0 is dropped as well.
            if (temp[i][0] != 0 && temp[i][1] != 0)
            {
                map.entrances[idx][0] = temp[i][0];
                map.entrances[idx][1] = temp[i][1];
                idx++;
            }
        }
        
        // Unlike the start methods, this one neither pauses nor resumes play.
        gc.screens.setState(10);
        gc.stageEvents = null;
    }

    public static void setupEvent()
    {
        GameContext gc = GameContext.instance;
        
        for (int i = 0; i < eventTiles.length; i++)
        {
            int tx = eventTiles[i][0];
            int ty = eventTiles[i][1];
            int[] c = gc.map.pixelToTile(tx, ty);
            
            // Even indices become type 3 and odd ones type 4; the else-if branch catches every odd
            // index.
            if (i % 2 == 0)
            {
                gc.map.tileTypes[c[0]][c[1]] = 3;
            }
            else if (i % 2 == 1)
            {
                gc.map.tileTypes[c[0]][c[1]] = 4;
            }
            
            // Each event tile gets a one-element animation array holding 10, which the stage 7
            // ending clears again.
            gc.map.animFrames[c[0]][c[1]] = new byte[1];
            gc.map.animFrames[c[0]][c[1]][0] = 10;
        }
        
        // Three tiles become type 4.
        int[][] pp = { {548, 277}, {632, 235}, {647, 243} };
        for (int i = 0; i < pp.length; i++)
        {
            int rx = pp[i][0];
            int ry = pp[i][1];
            int[] c = gc.map.pixelToTile(rx, ry);
            gc.map.tileTypes[c[0]][c[1]] = 4;
        }
        
        // Four tiles become type 0, and (660, 249) becomes type 2; the stage 7 ending sets several
        // of these tiles to other types.
        int[][] uu = { {535, 298}, {563, 285}, {661, 236}, {548, 292} };
        for (int i = 0; i < uu.length; i++)
        {
            int rx = uu[i][0];
            int ry = uu[i][1];
            int[] c = gc.map.pixelToTile(rx, ry);
            gc.map.tileTypes[c[0]][c[1]] = 0;
        }
        
        int[] y = gc.map.pixelToTile(660, 249);
        gc.map.tileTypes[y[0]][y[1]] = 2;
    }

    public final void startEventEffect()
    {
        GameContext gc = GameContext.instance;
        gc.pause();
        
        // The cursor goes to eventTiles[4] while the camera is positioned from eventTiles[0], and
        // no star flag is saved here.
        int[] ty = gc.map.pixelToTile(eventTiles[4][0], eventTiles[4][1]);
        gc.map.moveCursor(ty[0], ty[1]);
        gc.map.setCamera(eventTiles[0][0] - 120, eventTiles[0][1] - 160, false);
        
        if (effectSprite == null)
        {
            FrameData fd = SpriteLoader.loadSpriteData("/Effect_Light.anu", false, this);
            effectSprite = new PopupPanel(fd, 0, 0);
            effectSprite.setSequence(0);
            effectSprite.loopFrame = -1;
        }
    }
    
    // --- ImageLoader impl ---

    private static String effectPath(String resource, int index)
    {
        String p = null;
        
        // "/Effect_Light.anu" maps to the same image for any index. An unknown resource, or an
        // index other than 0 or 1 for the skill sprite, gives null.
        if (resource.equals("/Effect_Light.anu"))
        {
            p = "/Effect_Skill.png";
        }
        else if (resource.equals("/Skill_Cheng_Part3.anu"))
        {
            // For the skill sprite, index 0 gives "/Effect_Skill.png" and index 1 gives
            // "/Effect_FireBall.png".
            switch (index)
            {
                case 0:
                    p = "/Effect_Skill.png";
                    break;
                case 1:
                    p = "/Effect_FireBall.png";
                    break;
            }
        }
        
        return p;
    }

    public final Image[] loadImages(String resource, int fileVersion, int rawSize)
    {
        // fileVersion serves as the index that picks the image.
        String p = effectPath(resource, fileVersion);
        return SpriteLoader.loadSingle(p);
    }

    public final Image[] loadImagesGrid(String resource, int fileVersion, int blockWidth, int blockHeight, int flags, int permuIndex, int format)
    {
        // The grid parameters are forwarded unchanged, and format is ignored.
        String p = effectPath(resource, fileVersion);
        return SpriteLoader.loadFrames(p, blockWidth, blockHeight, flags, permuIndex);
    }
}

/*
 * Draws one tower on the battle map and runs its shot as a small state machine held in shootState:
 * 0 is idle, 1 plays the tower's firing sequence, and 2 plays the bullet over the target. A caller
 * hands in a soldier through setTarget. Each paint runs setTarget again on that soldier, which
 * starts a shot once the cooldown has passed and turns the tower toward it. updateFrame maps level
 * group, facing and state onto a sprite sequence. Tower animation data is cached per type in a
 * static array, and the class is also the ImageLoader that SpriteLoader calls back to find each
 * sprite's PNG.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TrailerTower extends Actor implements ImageLoader {
    private int baseFrame;
    /**
     * Shared by every tower, one slot per type 0 to 9, each filled on first use; the constructor
     * creates the array only once.
     */
    private static FrameData[] towerSpriteData;
    private PopupPanel towerSprite;
    private PopupPanel bulletSprite;
    private TrailerSoldier target;
    /**
     * paint moves 1 to 2 and then 2 to 0 as each sequence reaches its last frame; setTarget moves
     * 0 or 1 to 1 once the cooldown has run out.
     */
    private int shootState;
    private long lastShootTime;
    /**
     * Milliseconds between the starts of two shots, checked against lastShootTime in setTarget.
     */
    private int shootCoolDown = 500;
    /**
     * updateFrame uses only volume / 2 as the level group, so 5 selects group 2; a negative value
     * counts as 0.
     */
    private int baseFrameVolume = 5;
    public String towerCapture;

    public TrailerTower(TilePoint pos, int type) {
        super(pos);
        if (towerSpriteData == null) {
            towerSpriteData = new FrameData[10];
        }

        this.loadSprites(type);
    }

    public final void paint(Graphics g) {
        ++this.baseFrame;
        if (!this.removed) {
            // A missing or dead target puts the tower back on its idle sequence on every frame.
            if (this.target == null || this.target.dead) {
                this.target = null;
                this.shootState = 0;
                this.updateFrame(this.shootState, this.facing);
            } else {
                // Running setTarget here on every frame is what starts the next shot after each
                // cooldown and keeps the facing current as the soldier walks.
                this.setTarget(this.target);
                if (this.shootState == 1) {
                    // State 1 ends on the tower sequence's last frame, which is rewound so the
                    // next shot starts from frame 0.
                    if (this.towerSprite.frame == this.towerSprite.frameCount - 1) {
                        this.towerSprite.setFrame(0);
                        this.shootState = 2;
                    } else {
                        this.towerSprite.update();
                    }
                } else if (this.shootState == 2) {
                    if (this.bulletSprite.frame == this.bulletSprite.frameCount - 1) {
                        this.bulletSprite.setFrame(0);
                        this.shootState = 0;
                    } else {
                        this.bulletSprite.update();
                    }

                    // The bullet is placed at the target's screen position on each frame, so it
                    // follows a moving soldier.
                    this.bulletSprite.posX = this.target.position.x - GameMap.cameraX;
                    this.bulletSprite.posY = this.target.position.y - GameMap.cameraY;
                }
            }

            GameContext context = GameContext.getInstance();
            GameMap map = context.map;
            int[] tile = map.pixelToTile(this.position.x, this.position.y);
            int layerIndex = map.topLayerIndex(tile[0], tile[1]);
            int screenX = this.position.x - GameMap.cameraX;
            // Each map layer under the tower lifts it by one layer step, so on a tile whose top
            // layer is 2 it is drawn 2 * getLayerStep() pixels higher.
            int screenY = this.position.y - GameMap.cameraY - layerIndex * map.getLayerStep();
            // Culled against a 240 by 320 screen: the tower is drawn only when part of its width
            // and part of its height overlap it.
            if (screenX + this.position.width > 0 && screenX <= 240) {
                if (screenY + this.position.height > 0 && screenY <= 320) {
                    this.towerSprite.paintAt(g, screenX, screenY);
                    if (this.shootState == 2) {
                        this.bulletSprite.paint(g);
                    }

                }
            }
        }
    }

    /**
     * A type outside 0 to 9 throws inside the try, so the method prints the trace, returns false
     * and leaves both sprites unset.
     */
    private boolean loadSprites(int type) {
        Thread.yield();

        try {
            if (towerSpriteData[type] == null) {
                towerSpriteData[type] = SpriteLoader.loadSpriteData("/tower_" + type + ".anu", true, this);
            }

            this.towerSprite = new PopupPanel(towerSpriteData[type], 100, 100);
            // A sprite with fewer than six sequences starts on sequence 2, any other on 8;
            // updateFrame replaces this on the first paint.
            int groups = this.towerSprite.getSequenceCount() / 3;
            if (groups == 1) {
                this.towerSprite.setSequence(2);
            } else {
                this.towerSprite.setSequence(8);
            }

            this.towerSprite.loopFrame = 0;
            // Bullet data is loaded again for each tower instead of being cached like the tower
            // data.
            FrameData bulletData = SpriteLoader.loadSpriteData("/bullet_" + type + ".anu", true, this);
            this.bulletSprite = new PopupPanel(bulletData, 0, 0);
            this.bulletSprite.setSequence(1);
            this.bulletSprite.setFrame(0);
            this.bulletSprite.loopFrame = -1;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public final void setTarget(TrailerSoldier enemy) {
        this.target = enemy;
        // Nothing changes while the bullet plays, not even the facing.
        if (this.shootState != 2) {
            // The cooldown counts from the start of the last shot: a shot started at t = 1000 ms
            // lets the next one start from t = 1500 ms.
            if (this.lastShootTime + this.shootCoolDown <= System.currentTimeMillis()) {
                this.lastShootTime = System.currentTimeMillis();
                this.shootState = 1;
            }

            if (this.target != null) {
                int directionGroups = this.towerSprite.getSequenceCount() / 6;
                // Screen y grows downward, so a smaller target y means the soldier is above: 0 is
                // up-right, 1 down-right, 2 down-left, 3 up-left. Equal x counts as left and equal
                // y as down. Sprites with 6 to 11 sequences skip this and keep their facing.
                if (directionGroups != 1) {
                    // Face the target: one of four diagonal directions.
                    if (this.position.x < this.target.position.x && this.position.y > this.target.position.y) {
                        this.facing = 0;
                    } else if (this.position.x < this.target.position.x && this.position.y <= this.target.position.y) {
                        this.facing = 1;
                    } else if (this.position.x >= this.target.position.x && this.position.y <= this.target.position.y) {
                        this.facing = 2;
                    } else if (this.position.x >= this.target.position.x && this.position.y > this.target.position.y) {
                        this.facing = 3;
                    }
                }

                // state is 0 or 1 here, because this branch is skipped in state 2.
                this.updateFrame(this.shootState, this.facing);
            }
        }

    }

    /**
     * Tower types 3, 4 and 5 share one locked image. Any other path keeps what comes before its
     * first dot, so "/bullet_2.anu" becomes "/bullet_2.png"; a path with no dot throws from
     * substring.
     */
    private static String resolveFilePath(String path, int index) {
        String imagePath = null;
        if (path.equals("/effect_build.anu")) {
            imagePath = "/effect_build.png";
        } else if (path.equals("/tower_3.anu")) {
            imagePath = "/tower_locked.png";
        } else if (path.equals("/tower_4.anu")) {
            imagePath = "/tower_locked.png";
        } else if (path.equals("/tower_5.anu")) {
            imagePath = "/tower_locked.png";
        } else {
            String baseName = path.substring(0, path.indexOf("."));
            switch (index) {
                case 0:
                    imagePath = baseName + ".png";
                    break;
                default:
                    imagePath = baseName + ".png";
            }
        }

        return imagePath;
    }

    /**
     * ImageLoader callbacks for SpriteLoader: one whole image, or a grid cut into frames of the
     * given size.
     */
    public final Image[] loadImages(String path, int index, int option) {
        String imagePath = resolveFilePath(path, index);
        return SpriteLoader.loadSingle(imagePath);
    }

    public final Image[] loadImagesGrid(String path, int index, int frameWidth, int frameHeight, int columns, int rows, int option) {
        String imagePath = resolveFilePath(path, index);
        return SpriteLoader.loadFrames(imagePath, frameWidth, frameHeight, columns, rows);
    }

    private void updateFrame(int state, int direction) {
        int volume = this.baseFrameVolume;
        if (this.baseFrameVolume < 0) {
            volume = 0;
        }

        // Sequence index is built from the level group, the facing direction and the shoot state.
        int sequence = 0;
        // With the default volume of 5 and exactly 6 sequences the result is 2 * 2 + state, so 4
        // or 5. Otherwise it is 16 + 2 * direction + state, so facing 3 while firing gives 23, and
        // the sprite needs at least 24 sequences.
        if (this.towerSprite.getSequenceCount() == 6) {
            sequence = 2 * (volume / 2) + state;
        } else {
            sequence = 8 * (volume / 2) + 2 * direction + state;
        }

        // The sequence is set only when it changes, so a running sequence is not restarted every
        // frame; paint needs this to reach the last frame.
        if (sequence != this.towerSprite.sequence) {
            this.towerSprite.setSequence(sequence);
        }

    }
}

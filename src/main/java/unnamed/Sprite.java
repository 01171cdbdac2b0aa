package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base Sprite Class, animation frame system
 *
 */
public abstract class Sprite {

    /** FrameData holds all animation data */
    private FrameData data;
    /** Current sequence index */
    public int sequence;
    /** Current frame in sequence */
    public int frame;
    /** Total frames in current sequence */
    public int frameCount;
    /** Frame to loop back to at sequence end, negative = no loop */
    public int loopFrame;
    /** Ticks elapsed in current frame */
    private int frameTicks;
    /** Resolved frame table index */
    private int frameIndex;
    /** Tint value, >0 enables tinting */
    int tint;
    /** Cached bounding box (only slot 0 is used) */
    private int[][] boundsCache;
    /** Last tinted image */
    private Image cachedTintedImage = null;

    public Sprite(FrameData data) {
        this.data = data;
    }

    /**
     * Set active animation sequence and jump to its first frame.
     */
    public final void setSequence(int seq) {
        sequence = seq;
        // sequenceFrames holds two entries per sequence, first and last frame-table index, so
        // the count is inclusive: a pair {4, 7} gives 4 frames.
        int i = sequence << 1;
        frameCount = data.sequenceFrames[i + 1] - data.sequenceFrames[i] + 1;
        setFrame(0);
        onSequenceStart();
    }

    public final int getFrameCount() {
        return frameCount;
    }

    public final int getFrame() {
        return frame;
    }

    /**
     * Set current frame. Does NOT call moveBy.
     */
    public final void setFrame(int f) {
        frame = f;
        frameTicks = 0;
        // frames holds four ints per frame: frame table index, duration in ticks, then dx and dy
        // applied on entering the frame.
        int index = data.sequenceFrames[sequence << 1];
        frameIndex = data.frames[(index + frame) << 2];
    }

    /**
     * Set loop frame index. Sequence will loop from frameCount-1 back to this frame.
     */
    public final void setLoopFrame(int frame) {
        this.loopFrame = frame;
    }

    /** Total number of sequences */
    public final int getSequenceCount() {
        return data.sequenceFrames.length >>> 1;
    }

    /** Advance the animation by one tick */
    public final void update() {
        int index = data.sequenceFrames[sequence << 1];
        // A frame stays on screen for its duration plus one tick, since the tick that reaches the
        // duration still counts before advancing.
        if (frameTicks < data.frames[((index + frame) << 2) + 1]) {
            ++frameTicks;
            return;
        }
        if (frame >= frameCount - 1) {
            if (loopFrame < 0) {
                // With no loop the frame stays on the last one and frameTicks is not reset, so
                // onSequenceEnd fires again on every later update.
                onSequenceEnd();
                return;
            }
            // Set one below loopFrame so the setFrame(frame + 1) below lands exactly on loopFrame.
            frame = loopFrame - 1;
        }
        setFrame(frame + 1);
        // Re-read after setFrame so the dx and dy come from the newly entered frame, not the one
        // just left.
        index = data.sequenceFrames[sequence << 1];
        int dx = data.frames[((index + frame) << 2) + 2];
        int dy = data.frames[((index + frame) << 2) + 3];
        // Movement is mirrored on the flipped axis so a flipped sprite walks the other way.
        moveBy(getFlip() == 1 ? (-dx) : dx, getFlip() == 2 ? (-dy) : dy);
        ++frameTicks;
    }

    /**
     * Get bounding box of the first frame of the current sequence. Uses cache, calculates on first access.
     *
     * @param param ignored
     * @return int[4]: {minX, minY, width, height} including this offset
     */
    public final int[] getBounds(int param) {
        if (boundsCache == null) {
            // Only slot 0 is ever filled, so the cache reflects whichever sequence was current on
            // first call; later setSequence calls do not clear it.
            boundsCache = new int[frameCount][];
        }
        if (boundsCache[0] != null) {
            return boundsCache[0];
        }
        int[] bounds = (boundsCache[0] = new int[4]);
        int currentFrame = frame;
        // Bounds are measured on frame 0 and the caller's frame restored afterwards; setFrame also
        // resets frameTicks, so calling this mid-frame restarts the frame's timing.
        setFrame(0);
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        // max starts at 0, so the box always reaches at least the origin even if every tile lies
        // at negative offsets.
        int maxX = 0;
        int maxY = 0;
        // partRanges holds a start and end index into parts per frame entry; each tile record
        // there is four ints: id, x, y, type.
        int i = data.partRanges[frameIndex << 1];
        int i2 = data.partRanges[(frameIndex << 1) + 1];
        while (i < i2) {
            int tile_id = data.parts[i++];
            int x = data.parts[i++];
            int y = data.parts[i++];
            i++;
            // tileRects holds four ints per tile id: source x, y, width, height; only width and
            // height matter for bounds.
            int tile = tile_id << 2;
            tile++;
            tile++;
            int w = data.tileRects[tile++];
            int h = data.tileRects[tile];
            if (x < minX) {
                minX = x;
            }
            if (y < minY) {
                minY = y;
            }
            if (x + w > maxX) {
                maxX = x + w;
            }
            if (y + h > maxY) {
                maxY = y + h;
            }
        }
        setFrame(currentFrame);
        bounds = new int[4];
        bounds[2] = maxX - minX;
        bounds[3] = maxY - minY;
        bounds[0] = minX + getOffsetX();
        bounds[1] = minY + getOffsetY();
        boundsCache[0] = bounds;
        return bounds;
    }

    /**
     * Draw current frame. Iterates through tiles, applies transform (FLIP_H/V) and tint.
     */
    public final void paint(Graphics g) {
        int i = data.partRanges[frameIndex << 1];
        int i2 = data.partRanges[(frameIndex << 1) + 1];

        // The clip is saved and restored after every part so drawRegion's changes
        // to it do not leak into later parts or the caller.
        int[] clip = new int[4];
        clip[0] = g.getClipX();
        clip[1] = g.getClipY();
        clip[2] = g.getClipWidth();
        clip[3] = g.getClipHeight();
        while (i < i2) {
            int id = data.parts[i++];
            int dx = data.parts[i++];
            int dy = data.parts[i++];
            byte type = (byte) data.parts[i++];
            // An even type marks an image tile: bits 3 to 7 pick the image set, bits 1 and 2 the
            // tile's own transform (0 none, 1 horizontal, 2 vertical).
            if ((type & 1) == 0) {
                byte index = (byte) ((type & 248) >> 3);
                byte temp = (byte) (type & 7);
                byte trans = (byte) (temp >> 1);
                int tile = id << 2;
                int x = data.tileRects[tile++];
                int y = data.tileRects[tile++];
                int w = data.tileRects[tile++];
                int h = data.tileRects[tile];
                byte flip = getFlip();
                // The tile transform and the sprite flip are combined: equal ones cancel, one of
                // them zero adds, two different non-zero flips are rejected.
                if (trans == flip) {
                    trans = 0;
                } else if (trans == 0 || flip == 0) {
                    trans = (byte) (trans + flip);
                } else {
                    System.out.println("FLIP H and FLIP V, cannot be used at a same time, use your own implementation");
                    // Combined flips are not supported; skip this tile
                    g.setClip(clip[0], clip[1], clip[2], clip[3]);
                    continue;
                }
                if (flip == 1) {
                    // A flipped tile's offset is mirrored around the origin and shifted by its
                    // size, so its far edge lands where its near edge was.
                    dx = -dx - w;
                } else if (flip == 2) {
                    dy = -dy - h;
                }
                // When loaded, each tile has its own image indexed by id minus the set's first id;
                // otherwise a whole sheet is cut by the x, y, w, h region.
                if (data.loaded) {
                    Image[][] arrImages = (Image[][]) data.children.elementAt(index);
                    Image img = arrImages[id - data.firstTileIds[index]][0];
                    int drawX = dx + getOffsetX();
                    int drawY = dy + getOffsetY();

                    if (tint > 0) {
                        // Only the last source image is remembered, and its tinted copy replaces
                        // that reference, so alternating tiles are re-tinted on each paint.
                        if (cachedTintedImage != img) {
                            img = GraphicsUtil.tintImage(img, tint);
                            cachedTintedImage = img;
                        }
                        switch (trans) {
                            default:
                                break;
                            case 0:
                                g.drawImage(img, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                                break;
                            case 1:
                                GraphicsUtil.drawRegion(g, img,
                                        0, 0, img.getWidth(), img.getHeight(),
                                        GraphicsUtil.TRANS_MIRROR, drawX, drawY);
                                break;
                            case 2:
                                GraphicsUtil.drawRegion(g, img,
                                        0, 0, img.getWidth(), img.getHeight(),
                                        GraphicsUtil.TRANS_MIRROR_ROT180, drawX, drawY);
                                break;
                        }
                    } else {
                        switch (trans) {
                            default:
                                break;
                            case 0:
                                g.drawImage(img, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                                break;
                            case 1:
                                GraphicsUtil.drawRegion(g, img,
                                        0, 0, img.getWidth(), img.getHeight(),
                                        GraphicsUtil.TRANS_MIRROR, drawX, drawY);
                                break;
                            case 2:
                                GraphicsUtil.drawRegion(g, img,
                                        0, 0, img.getWidth(), img.getHeight(),
                                        GraphicsUtil.TRANS_MIRROR_ROT180, drawX, drawY);
                                break;
                        }
                    }
                } else {
                    Image[] img = (Image[]) data.children.elementAt(index);
                    if (trans == 1) {
                        // The source region is mirrored inside the sheet for the tinted path,
                        // which draws the whole pre-transformed sheet at an offset.
                        x = img[0].getWidth() - w - x;
                    } else if (trans == 2) {
                        y = img[0].getHeight() - h - y;
                    }
                    int drawX = dx + getOffsetX();
                    int drawY = dy + getOffsetY();
                    if (tint > 0) {
                        g.clipRect(drawX, drawY, w, h);
                        GraphicsUtil.drawTinted(g, drawX - x, drawY - y,
                                img[trans], tint, Graphics.TOP | Graphics.LEFT);
                    } else {
                        Image tile_img = img[0];
                        switch (trans) {
                            default:
                                break;
                            case 0:
                                GraphicsUtil.drawRegion(g, drawX, drawY,
                                        tile_img, x, y, w, h, 0);
                                break;
                            case 1:
                                GraphicsUtil.drawRegion(g, tile_img, tile_img.getWidth() - x - w, y, w, h,
                                        GraphicsUtil.TRANS_MIRROR, drawX, drawY);
                                break;
                            case 2:
                                GraphicsUtil.drawRegion(g, tile_img, x, tile_img.getHeight() - y - h, w, h,
                                        GraphicsUtil.TRANS_MIRROR_ROT180, drawX, drawY);
                                break;
                        }
                    }
                }
            } else if (type == 3 || type == 1) {
                // arcs holds five ints per arc: width, height, start angle, arc angle,
                // color.
                int index = 5 * id;
                int w = data.arcs[index];
                int h = data.arcs[index + 1];
                int a = data.arcs[index + 2];
                int b = data.arcs[index + 3];
                int c = data.arcs[index + 4];
                int fill = type == 3 ? 1 : 0;
                int tempC = c;
                int tempB = b;
                int tempA = a;
                int tempH = h;
                int tempW = w;
                int tempDx = dx;
                int tempDy = dy;
                Graphics tempG = g;
                Sprite tempThis = this;
                byte flip = getFlip();
                if (flip == 1) {
                    tempDx = -tempDx - tempW;
                } else if (flip == 2) {
                    tempDy = -tempDy - tempH;
                }
                int drawX = tempDx + tempThis.getOffsetX();
                int drawY = tempDy + tempThis.getOffsetY();
                tempG.setColor(tempC);
                if (fill != 0) {
                    tempG.fillArc(drawX, drawY, tempW, tempH, tempA, tempB);
                } else {
                    tempG.drawArc(drawX, drawY, tempW, tempH, tempA, tempB);
                }
            } else if (type == 5) {
                int tile = id * 3;
                int x1 = data.lines[tile];
                int y1 = data.lines[tile + 1];
                int color = data.lines[tile + 2];
                // The line runs from the tile offset to the stored point; both ends are mirrored
                // on the flipped axis.
                int x2 = x1;
                int y2 = y1;
                int sx = dx;
                int sy = dy;
                Graphics temp = g;
                Sprite tempThis = this;
                byte flip;
                if ((flip = getFlip()) == 1) {
                    sx = -sx;
                    x2 = -x2;
                } else if (flip == 2) {
                    sy = -sy;
                    y2 = -y2;
                }
                int drawX = sx + tempThis.getOffsetX();
                int drawX2 = x2 + tempThis.getOffsetX();
                int drawY = sy + tempThis.getOffsetY();
                int drawY2 = y2 + tempThis.getOffsetY();
                temp.setColor(color);
                temp.drawLine(drawX, drawY, drawX2, drawY2);
            } else if (type == 9 || type == 7) {
                // rects holds three ints per rectangle: width, height, color.
                int index = 3 * id;
                int w = data.rects[index];
                int h = data.rects[index + 1];
                int c = data.rects[index + 2];
                int fill = type == 9 ? 1 : 0;
                int tempC = c;
                int tempH = h;
                int tempW = w;
                int tempDx = dx;
                int tempDy = dy;
                Graphics tempG = g;
                Sprite tempThis = this;
                tempG.setColor(tempC);
                byte flip = tempThis.getFlip();
                if (flip == 1) {
                    tempDx = -tempDx - tempW;
                } else if (flip == 2) {
                    tempDy = -tempDy - tempH;
                }
                int drawX = tempDx + tempThis.getOffsetX();
                int drawY = tempDy + tempThis.getOffsetY();
                if (fill != 0) {
                    tempG.fillRect(drawX, drawY, tempW, tempH);
                } else {
                    tempG.drawRect(drawX, drawY, tempW, tempH);
                }
            } else if (type == 13 || type == 11) {
                // roundRects holds five ints per rounded rectangle: width, height, arc width, arc
                // height, color.
                int base = id * 5;
                int width = data.roundRects[base];
                int height = data.roundRects[base + 1];
                int arcWidth = data.roundRects[base + 2];
                int arcHeight = data.roundRects[base + 3];
                int color = data.roundRects[base + 4];
                int fill = type == 13 ? 1 : 0;
                int lw = width;
                int lh = height;
                int aw = arcWidth;
                int ah = arcHeight;
                int lc = color;
                int tw = lw;
                int th = lh;
                int dxTmp = dx;
                int dyTmp = dy;
                Graphics gTmp = g;
                Sprite spTmp = this;
                byte flip;
                if ((flip = spTmp.getFlip()) == 1) {
                    dxTmp = -dxTmp - tw;
                } else if (flip == 2) {
                    dyTmp = -dyTmp - th;
                }
                int drawX = dxTmp + spTmp.getOffsetX();
                int drawY = dyTmp + spTmp.getOffsetY();
                gTmp.setColor(lc);
                if (fill != 0) {
                    gTmp.fillRoundRect(drawX, drawY, tw, th, aw, ah);
                } else {
                    gTmp.drawRoundRect(drawX, drawY, tw, th, aw, ah);
                }
            }
            g.setClip(clip[0], clip[1], clip[2], clip[3]);
        }
    }

    /** Get X offset for rendering */
    protected abstract int getOffsetX();

    /** Get Y offset for rendering */
    protected abstract int getOffsetY();

    /** Move entity by delta (called after each frame advance) */
    protected abstract void moveBy(int dx, int dy);

    /** Get current flip state */
    protected abstract byte getFlip();

    /** Called when sequence starts */
    protected abstract void onSequenceStart();

    /** Called when sequence ends (if loopFrame < 0) */
    protected abstract void onSequenceEnd();
}

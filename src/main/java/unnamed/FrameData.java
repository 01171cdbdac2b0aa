package unnamed;

import java.util.Vector;

/**
 * Holds per-frame arrays filled by the sprite loader, and the child entries collected during
 * loading.
 */
public final class FrameData {

    protected FrameData(boolean loaded) {
        this.children = new Vector();
        this.loaded = loaded;
    }

    /** The first tile id of each image set. */
    public short[] firstTileIds;
    /** Two per sequence: its first and last index into frames. */
    public short[] sequenceFrames;
    /** Four per frame: its index into partRanges, the duration in ticks, dx and dy. */
    public short[] frames;
    /** Four per part: tile id, x, y and type. */
    public short[] parts;
    /** Five per arc: width, height, start angle, arc angle and colour. */
    public int[] arcs;
    /** Five per round rectangle: width, height, arc width, arc height and colour. */
    public int[] roundRects;
    /** Three per rectangle: width, height and colour. */
    public int[] rects;
    /** Three per line: end x, end y and colour. */
    public int[] lines;
    /** Four per tile id: source x, y, width and height. */
    public short[] tileRects;
    /** Two per frame-table entry: a start and an end index into parts. */
    short[] partRanges;
    boolean loaded;
    Vector children;
}

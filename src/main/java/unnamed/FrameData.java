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

    public short[] frameIds;
    public short[] frameX;
    public short[] frameY;
    public short[] frameWidth;
    public int[] frameOffset;
    public int[] frameFlags;
    public int[] frameTime;
    public int[] frameSize;
    public short[] frameHeight;
    short[] tileIds;
    boolean loaded;
    Vector children;
}

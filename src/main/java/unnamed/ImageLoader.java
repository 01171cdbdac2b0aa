package unnamed;

import javax.microedition.lcdui.Image;

public interface ImageLoader {
    /**
     * Returns the images for the given index of an animation file; flips holds the flip bits of
     * its parts. loadImagesGrid returns the images of one tile, cut at x, y, width and height.
     */
    Image[] loadImages(String file, int index, int flips);
    Image[] loadImagesGrid(String file, int index, int x, int y, int width, int height, int flips);
}

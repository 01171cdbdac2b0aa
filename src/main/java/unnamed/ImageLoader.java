package unnamed;

import javax.microedition.lcdui.Image;

public interface ImageLoader {
    /**
     * Returns the images for the given index of an animation file.
     */
    Image[] loadImages(String file, int index, int sequenceIndex);
    Image[] loadImagesGrid(String file, int index, int indexY, int cols, int rows, int imageCount, int sequenceIndex);
}

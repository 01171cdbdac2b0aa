/*
 * Loads sprite images and binary sprite descriptions from bundled resources. loadFrames crops a
 * region from a full image and keeps each full image in a path-keyed cache of two parallel
 * Vectors, loadSingle returns whole images, and the Effect_Skill image alone is kept for both in
 * skillEffectImage. loadSpriteData parses a description file into a FrameData, fetching images
 * through the supplied ImageLoader, and empties the crop cache once a parse succeeds, so later
 * loadFrames calls reload their images.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class SpriteLoader {
    // 已缓存的图片和对应的路径
    private static Vector cachedImages = new Vector();
    /**
     * Parallel to cachedImages: the image at index i was loaded from the path at index i, and
     * indexOfCached relies on that pairing.
     */
    private static Vector cachedNames = new Vector();

    // 技能特效图片
    private static Image skillEffectImage;

    // 从图片中裁剪一帧并将白色设为透明（数组只填充第0项）
    public static Image[] loadFrames(String spritePath, int x, int y, int width, int height) {
        Object frameData = null; // 暂不使用

        // 确保路径以斜杠开头
        if (!spritePath.startsWith("/")) {
            spritePath = "/" + spritePath;
        }

        // 查找缓存
        int cachePos = indexOfCached(spritePath);
        Image cachedImage;
        if (cachePos != -1) {
            cachedImage = (Image) cachedImages.elementAt(cachePos);
        } else {
            // 技能特效图片另外保存一份
            if (spritePath.equals("/Effect_Skill.png") && skillEffectImage == null) {
                skillEffectImage = GraphicsUtil.loadImage("/Effect_Skill.png");
            }
            cachedImage = GraphicsUtil.loadImage(spritePath);
            // 加入缓存
            cachedNames.addElement(spritePath);
            cachedImages.addElement(cachedImage);
        }

        // img[0] = 裁剪的帧图像, 应用透明色
        Image[] frames = new Image[3];
        // The crop is a new Image built from the cached one, which stays intact for later crops.
        frames[0] = Image.createImage(cachedImage, x, y, width, height, 0);
        frames[0] = GraphicsUtil.makeTransparent(frames[0], 0, 0xFFFFFF);
        return frames;
    }

    /**
     * Linear search by string equality; returns -1 when the path has not been loaded.
     */
    private static int indexOfCached(String spritePath) {
        for (int i = 0; i < cachedNames.size(); i++) {
            if (spritePath.equals(cachedNames.elementAt(i))) {
                return i;
            }
        }
        return -1;
    }

    // 加载单帧图片（无裁剪，直接使用完整图片）
    public static Image[] loadSingle(String spritePath) {
        Object frameData = null; // 暂不使用

        if (!spritePath.startsWith("/")) {
            spritePath = "/" + spritePath;
        }

        Image spriteImage;
        if (spritePath.equals("/Effect_Skill.png")) {
            if (skillEffectImage == null) {
                skillEffectImage = GraphicsUtil.loadImage("/Effect_Skill.png");
            }
            spriteImage = skillEffectImage;
        } else {
            // Other paths are loaded fresh on every call; this method neither reads nor fills the
            // crop cache.
            spriteImage = GraphicsUtil.loadImage(spritePath);
        }

        Image[] frames = new Image[3];
        frames[0] = spriteImage;
        return frames;
    }

    /**
     * The reads below define the file layout, so their order must match the data file exactly; any
     * mismatch ends in an exception, which is printed and makes the method return null.
     */
    public static FrameData loadSpriteData(String dataPath, boolean loadImages, ImageLoader imgLoader) {
        if (imgLoader == null) {
            throw new IllegalArgumentException("Image Loader cannot be null");
        }

        FrameData result = new FrameData(loadImages);
        // The stream is opened through String's class, so a dataPath without a leading slash would
        // resolve relative to that class's package, not the resource root.
        DataInputStream dis = new DataInputStream(new String().getClass().getResourceAsStream(dataPath));
        short[] coordData;
        short[] frameImageData;
        short[] byImageSplitTmp;
        short[] splitRange;
        short[] frameAnimData;
        short[] frameStartIndex;
        int[] s16AnimAreaTmp;
        int[] s16CollisionAreaTmp;
        int[] s16ActAreaTmp;
        int[] s16MoveAreaTmp;
        try {
            // A short and a UTF string head the file and are skipped.
            dis.readShort();
            dis.readUTF();
            byte animCount = dis.readByte();
            // One pair of shorts per entry: an entry count of 3 gives a six-element array.
            coordData = new short[animCount << 1];
            for (int i = 0; i < animCount; ++i) {
                coordData[i << 1] = dis.readShort();
                coordData[(i << 1) + 1] = dis.readShort();
            }
            int frameCount = (int) dis.readShort();
            // Four values per frame, the second stored from a single byte.
            frameImageData = new short[frameCount << 2];
            int imageIdx = 0;
            for (int i = 0; i < frameCount; ++i) {
                frameImageData[imageIdx++] = dis.readShort();
                frameImageData[imageIdx++] = (short) dis.readByte();
                frameImageData[imageIdx++] = dis.readShort();
                frameImageData[imageIdx++] = dis.readShort();
            }
            short imageCount = dis.readShort();
            // imageCount is the total number of shorts in the parts table, four per part, so
            // i16TmpCount is the number of parts.
            int i16TmpCount = imageCount >> 2;
            byImageSplitTmp = new short[imageCount];
            short splitGroupCount = dis.readShort();
            short imageSplitIdx = 0;
            splitRange = new short[splitGroupCount << 1];
            // 每组记录在byImageSplitTmp中的起始和结束下标
            for (int i = 0; i < splitGroupCount; ++i) {
                splitRange[i << 1] = imageSplitIdx;
                short splitCount = dis.readShort();
                for (int j = 0; j < splitCount; ++j) {
                    byImageSplitTmp[imageSplitIdx++] = dis.readShort();
                    byImageSplitTmp[imageSplitIdx++] = dis.readShort();
                    byImageSplitTmp[imageSplitIdx++] = dis.readShort();
                    byImageSplitTmp[imageSplitIdx++] = (short) dis.readByte();
                }
                // Each group's range holds the first and last index of its parts in
                // byImageSplitTmp: groups of 2 and 1 parts give ranges 0..7 and 8..11.
                splitRange[(i << 1) + 1] = (short) (imageSplitIdx - 1);
            }
            short frameAnimCount = dis.readShort();
            byte nFrameAnimCount = dis.readByte();
            frameAnimData = new short[frameAnimCount << 2];
            short frameAnimDataIdx = 0;
            // frameStartIndex[i] is the number of rects in all earlier groups, so a global rect
            // index minus it gives the position within group i.
            frameStartIndex = new short[nFrameAnimCount];
            short aniFrameIdx = 0;
            for (int i = 0; i < nFrameAnimCount; ++i) {
                frameStartIndex[i] = aniFrameIdx;
                short nAnimData = dis.readShort();
                Image[][] frames = new Image[nAnimData][];
                for (int j = 0; j < nAnimData; ++j) {
                    short clipX = frameAnimData[frameAnimDataIdx++] = dis.readShort();
                    short clipY = frameAnimData[frameAnimDataIdx++] = dis.readShort();
                    short clipW = frameAnimData[frameAnimDataIdx++] = dis.readShort();
                    short clipH = frameAnimData[frameAnimDataIdx++] = dis.readShort();
                    if (loadImages) {
                        byte nFilpType = 0;
                        for (int k = 0; k < i16TmpCount; ++k) {
                            int nFrameIdx = k << 2;
                            short s16TempIdx = byImageSplitTmp[nFrameIdx];
                            short s16TempTran = byImageSplitTmp[nFrameIdx + 3];
                            // Bits 3..7 of the part's fourth value name a group and a set bit 0
                            // excludes the part; for example 0x1A gives group 3 and low bits 2,
                            // which adds 2 to nFilpType.
                            byte byAnimIdx = (byte) ((s16TempTran & 0x000000F8) >> 3);
                            if (s16TempIdx - frameStartIndex[byAnimIdx] == j
                                    && (s16TempTran & 0x00000001) == 0 && byAnimIdx == i) {
                                nFilpType |= (byte) (s16TempTran & 0x00000007);
                            }
                        }
                        // Shifting right drops bit 0, always clear here since only parts with bit
                        // 0 clear contribute, leaving bits 1 and 2 as the flip value for this
                        // rect's image.
                        frames[j] = imgLoader.loadImagesGrid(dataPath, i, clipX, clipY, clipW, clipH,
                                (byte) (nFilpType >> 1));
                    }
                }
                aniFrameIdx += nAnimData;
                // Without per-rect images, the flip bits of every qualifying part in group i are
                // combined regardless of rect, and the loader returns one result for the whole
                // group; either way children gets one entry per group, in group order.
                if (loadImages == false) {
                    byte nFilpType = 0;
                    for (int j = 0; j < i16TmpCount; ++j) {
                        short s16TempTran = byImageSplitTmp[(j << 2) + 3];
                        byte byAnimIdx = (byte) ((s16TempTran & 0x000000F8) >> 3);
                        if ((s16TempTran & 0x00000001) == 0 && byAnimIdx == i) {
                            nFilpType |= (byte) (s16TempTran & 0x00000007);
                        }
                    }
                    result.children.addElement(imgLoader.loadImages(dataPath, i, (byte) (nFilpType >> 1)));
                } else {
                    result.children.addElement(frames);
                }
            }
            int s16AnimFrameCount = (int) dis.readShort();
            // Five ints per entry: four values read as shorts and one full int.
            s16AnimAreaTmp = new int[s16AnimFrameCount * 5];
            for (int i = 0; i < s16AnimFrameCount; ++i) {
                s16AnimAreaTmp[i * 5 + 0] = dis.readShort();
                s16AnimAreaTmp[i * 5 + 1] = dis.readShort();
                s16AnimAreaTmp[i * 5 + 2] = dis.readShort();
                s16AnimAreaTmp[i * 5 + 3] = dis.readShort();
                s16AnimAreaTmp[i * 5 + 4] = dis.readInt();
            }
            int s16Frame2CollisionCount = (int) dis.readShort();
            // The collision and act tables take three ints per entry, two shorts and an int; the
            // move table below again takes five.
            s16CollisionAreaTmp = new int[s16Frame2CollisionCount * 3];
            for (int i = 0; i < s16Frame2CollisionCount; ++i) {
                s16CollisionAreaTmp[i * 3 + 0] = dis.readShort();
                s16CollisionAreaTmp[i * 3 + 1] = dis.readShort();
                s16CollisionAreaTmp[i * 3 + 2] = dis.readInt();
            }
            int s16ActAreaCount = (int) dis.readShort();
            s16ActAreaTmp = new int[s16ActAreaCount * 3];
            for (int i = 0; i < s16ActAreaCount; ++i) {
                s16ActAreaTmp[i * 3 + 0] = dis.readShort();
                s16ActAreaTmp[i * 3 + 1] = dis.readShort();
                s16ActAreaTmp[i * 3 + 2] = dis.readInt();
            }
            int nMoveAreaCount = (int) dis.readShort();
            s16MoveAreaTmp = new int[nMoveAreaCount * 5];
            for (int i = 0; i < nMoveAreaCount; ++i) {
                s16MoveAreaTmp[i * 5 + 0] = dis.readShort();
                s16MoveAreaTmp[i * 5 + 1] = dis.readShort();
                s16MoveAreaTmp[i * 5 + 2] = dis.readShort();
                s16MoveAreaTmp[i * 5 + 3] = dis.readShort();
                s16MoveAreaTmp[i * 5 + 4] = dis.readInt();
            }
            int nFrameActCount = (int) dis.readShort();
            short[] nFrameActTmp = new short[(nFrameActCount << 1)];
            for (int i = 0; i < nFrameActCount; ++i) {
                nFrameActTmp[i << 1] = dis.readShort();
                nFrameActTmp[(i << 1) + 1] = dis.readShort();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Returning here skips the assignments and the cache clearing below, so a failed parse
            // leaves the cache as it was; the finally block still closes the stream.
            return null;
        } finally {
            try {
                dis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Results are attached only once the whole stream has parsed.
        result.sequenceFrames = coordData;
        result.frames = frameImageData;
        result.partRanges = splitRange;
        result.parts = byImageSplitTmp;
        result.tileRects = frameAnimData;
        result.arcs = s16AnimAreaTmp;
        result.lines = s16CollisionAreaTmp;
        result.rects = s16ActAreaTmp;
        result.roundRects = s16MoveAreaTmp;
        result.firstTileIds = frameStartIndex;
        // Clearing both Vectors together keeps names and images paired.
        cachedNames.removeAllElements();
        cachedImages.removeAllElements();
        return result;
    }
}

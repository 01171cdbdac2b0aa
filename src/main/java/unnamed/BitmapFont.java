/*
 * Loads a 1-bit bitmap font from a binary resource into a map from character to packed glyph
 * bytes. Text is drawn with it pixel by pixel, and UiFonts.font is used for any character without
 * a glyph. The widths, line height and glyph sizes are static, so the font loaded last sets them
 * for every instance and for the static stringWidth. The wrapped-text helpers split a string into
 * lines of a fixed character count and draw black offset copies under white text. The cached
 * variant renders onto a magenta-keyed image, which is made transparent and kept in imageCache.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    /**
     * Cell widths in pixels: asciiWidth for characters below 128 and wideWidth for all others.
     */
    private static int asciiWidth, wideWidth;
    public static int lineHeight;

    /**
     * Byte length of each glyph bitmap in the file, taken from the header.
     */
    private static int wideGlyphBytes, asciiGlyphBytes;

    private Hashtable glyphs = new Hashtable();
    /**
     * drawWrappedCached adds entries here and reads them back.
     */
    public Hashtable imageCache = new Hashtable();

    /**
     * 从二进制文件儿加载字库
     */
    public BitmapFont(String path) {
        load(path);
    }

    /**
     * Reads two bytes little-endian and lifts each signed byte into 0..255 before combining. For
     * example, bytes 0x34 then 0x12 give 0x1234 = 4660. The cast to short turns results above
     * 32767 negative.
     */
    private static short readShort(DataInputStream din) throws IOException {
        int c0 = din.readByte();
        if (c0 < 0) {
            c0 += 0x100;
        }
        int c1 = din.readByte();
        if (c1 < 0) {
            c1 += 0x100;
        }
        c1 = (c1 << 8) + c0;
        return (short) c1;
    }

    /**
     * Header layout is a 2-byte count, a wide width byte, a line height byte, 2-byte wide glyph
     * size, an ascii width byte, a skipped byte, 2-byte ascii glyph size and four more bytes. Each
     * character then follows as 2 encoded bytes plus its glyph. The glyph size depends on whether
     * the decoded character is below 128, so the record length follows from the character.
     */
    private void load(String path) {
        InputStream fin = null;
        try {
            fin = getClass().getResourceAsStream(path);
            DataInputStream din = new DataInputStream(fin);
            short charCount = readShort(din);
            System.out.println("字库中共：" + charCount + "个字");
            wideWidth = din.readByte();
            lineHeight = din.readByte();
            wideGlyphBytes = readShort(din);
            asciiWidth = din.readByte();
            din.readByte();
            asciiGlyphBytes = readShort(din);
            int v = din.readByte();
            v += din.readByte() << 8;
            v += din.readByte() << 16;
            v += din.readByte() << 24;
            for (int c = 0; c < charCount; c++) {
                byte[] encoded = new byte[2];
                encoded[0] = din.readByte();
                encoded[1] = din.readByte();
                // Only the first decoded character is used as the map key.
                String chars = GraphicsUtil.decodeChars(encoded);
                char unicode = chars.charAt(0);
                int size = wideGlyphBytes;
                if (unicode < 128) {
                    size = asciiGlyphBytes;
                }
                byte[] glyph = new byte[size];
                din.readFully(glyph);
                glyphs.put(new Character(unicode), glyph);
            }
        } catch (Exception e) {
            // On any failure, such as a missing or short resource, both widths fall back to
            // measurements from UiFonts.font. Glyphs read so far stay in the map, and lineHeight
            // and the glyph sizes keep their earlier values.
            wideWidth = UiFonts.font.stringWidth("中");
            asciiWidth = UiFonts.font.stringWidth("w");
            e.printStackTrace();
        } finally {
            try {
                // If the resource was not found, fin is null and the exception raised here is
                // swallowed.
                fin.close();
            } catch (Exception e) {
            }
        }
    }

    private static int charWidth(char c) {
        int width = wideWidth;
        // Characters below 128 count as narrow, as loading chose their glyph size.
        if (c < 128) {
            width = asciiWidth;
        }
        return width;
    }

    /**
     * Width in pixels of str. For example, "中a" with wideWidth 12 and asciiWidth 6 measures 13 + 6
     * = 19.
     */
    public static int stringWidth(String str) {
        int width = 0;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            int cw = charWidth(c);
            // One pixel of spacing is added after every wide character; a narrow one advances by
            // asciiWidth in total as drawText draws it, so "ab" with asciiWidth 6 measures 12.
            width += c < 128 ? cw : cw + 1;
        }
        return width;
    }

    /**
     * 在指定的图像上跟默认颜色位置绘制指定内容
     */
    public final void drawText(Graphics g, String str, int x, int y) {
        // A null string draws nothing.
        if (str == null) {
            return;
        }
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // Characters without a loaded glyph are drawn with UiFonts.font at (x, y) top-left,
            // and that font stays set on g.
            byte[] glyph = (byte[]) glyphs.get(new Character(c));
            if (glyph != null) {
                int width = charWidth(c);
                int index = 0;
                int pos = 0;
                int px = 0, py = 0;
                // Bits are read as one continuous row-major stream in which each row holds exactly
                // width pixels and is not padded to a byte. With width 6, the first byte fills row
                // 0 and the first two pixels of row 1. Every bit of every byte is visited, and
                // each set bit is drawn as a one-pixel line in g's current colour.
                byte bt = glyph[0];
                // 逐位读取点阵，每字节8个像素，高位在前
                while (true) {
                    int b = (1 << (7 - (index % 8)));
                    if ((bt & b) != 0) {
                        g.drawLine(x + px, y + py, x + px, y + py);
                    }
                    px++;
                    index++;
                    if (px == width) {
                        px = 0;
                        py++;
                    }
                    if (index == 8) {
                        index = 0;
                        pos++;
                    }
                    if (pos >= glyph.length) {
                        break;
                    }
                    bt = glyph[pos];
                }
            } else {
                g.setFont(UiFonts.font);
                g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
            }
            // A wide character advances wideWidth plus 1 pixel of spacing, matching stringWidth.
            int advance = wideWidth;
            if (c < 128) {
                // Narrow characters advance by asciiWidth in total (width minus 1 plus 1 spacing),
                // as stringWidth counts.
                advance = asciiWidth - 1;
            }
            x += advance + 1;
        }
    }

    /**
     * length and top serve as the x and y where the finished image is drawn. The text is rendered
     * into an offscreen image maxWidth + 2 wide and maxHeight tall, centred vertically in it, and
     * kept so that later calls with the same text, box and style only blit it.
     */
    public final void drawWrappedCached(Graphics g, String str, int length, int top, int maxWidth, int maxHeight, boolean shadow) {
        if (str == null) {
            return;
        }
        // Cache key is the text plus the width, height and style, so the same text in another box
        // is rendered again.
        Image image = (Image) imageCache.get(str + "_" + maxWidth + "_" + maxHeight + shadow);
        if (image != null) {
            // Cached images are drawn at the x given by length and the y given by top.
            g.drawImage(image, length, top, 0);
            return;
        }

        // The extra 2 pixels of width leave room for copies drawn up to 2 pixels right of the text
        // origin.
        image = Image.createImage(maxWidth + 2, maxHeight);
        int oldColor = g.getColor();
        Graphics gi = image.getGraphics();
        // Magenta fills the background as a colour key that makeTransparent later clears.
        gi.setColor(0xFF00FF);
        gi.fillRect(0, 0, image.getWidth(), image.getHeight());
        gi.setColor(oldColor);

        // The line length is counted in characters, not pixels, and is derived from the wide cell
        // width. For example, maxWidth 120 with wideWidth 12 gives 9 characters per line, even
        // when they are narrow. Each line is a slice of that many characters, and the last line
        // takes the rest.
        int columns = maxWidth / wideWidth - 1;
        int lineCount = GraphicsUtil.lineCount(str.length(), columns);
        // Each line takes lineHeight + 4 pixels, and the block is centred. With maxHeight 60,
        // lineHeight 12 and 2 lines, y = (60 - 32) / 2 = 14, and then 15.
        int height = lineHeight + 4;
        int y = (maxHeight - (height * lineCount)) / 2;
        // The extra pixel keeps the y - 1 copy inside the image when the block fills the full
        // height.
        y++;
        for (int i = 0; i < lineCount; i++) {
            String line = null;
            if (i < lineCount - 1) {
                line = str.substring(i * columns, (i + 1) * columns);
            } else {
                line = str.substring(i * columns);
            }
            // With shadow true, four black copies around (1, y) form an outline under the white
            // text. Otherwise a single black copy at (+1, +1) forms a drop shadow.
            if (shadow) {
                gi.setColor(0x000000);
                drawText(gi, line, 2, y);
                drawText(gi, line, 1, y + 1);
                drawText(gi, line, 0, y);
                drawText(gi, line, 1, y - 1);
                gi.setColor(0xFFFFFF);
                drawText(gi, line, 1, y);
            } else {
                gi.setColor(0x000000);
                drawText(gi, line, 2, y + 1);
                gi.setColor(0xFFFFFF);
                drawText(gi, line, 1, y);
            }
            y += height;
        }

        image = GraphicsUtil.makeTransparent(image, 0, 0xFF00FF);
        g.drawImage(image, length, top, 0);

        // The cached image keeps the colours it was rendered with, so later calls with the same
        // key draw it unchanged.
        imageCache.put(str + "_" + maxWidth + "_" + maxHeight + shadow, image);
    }

    /**
     * 绘制垂直居中的多行文字，黑色描边、白色填充
     */
    public final void drawWrapped(Graphics g, String str, int length, int top, int maxWidth, int maxHeight, boolean shadow) {
        if (str == null) {
            return;
        }
        int columns = maxWidth / wideWidth - 1;
        int lineCount = GraphicsUtil.lineCount(str.length(), columns);
        int height = lineHeight + 4;
        // Same line layout as the cached variant, but drawn straight onto g and centred from top
        // without the extra pixel. Every line gets the four-copy black outline, and g is left set
        // to white.
        int y = top + ((maxHeight - (height * lineCount)) / 2);
        for (int i = 0; i < lineCount; i++) {
            String line = null;
            if (i < lineCount - 1) {
                line = str.substring(i * columns, (i + 1) * columns);
            } else {
                line = str.substring(i * columns);
            }
            g.setColor(0x000000);
            drawText(g, line, length + 1, y);
            drawText(g, line, length, y + 1);
            drawText(g, line, length - 1, y);
            drawText(g, line, length, y - 1);
            g.setColor(0xFFFFFF);
            drawText(g, line, length, y);
            y += height;
        }
    }

    /**
     * 先用阴影色偏移一像素绘制，再用前景色绘制
     */
    public final void drawOutlined(Graphics g, String str, int x, int y, int anchor, int fc, int bc) {
        // fc is drawn 1 pixel right and down underneath, and bc is drawn at (x, y) on top, so g is
        // left in colour bc.
        g.setColor(fc);
        drawAligned(g, str, x + 1, y + 1, anchor);
        g.setColor(bc);
        drawAligned(g, str, x, y, anchor);
    }

    /**
     * 按锚点对齐后绘制指定内容
     */
    public final void drawAligned(Graphics g, String str, int x, int y, int anchor) {
        // Only RIGHT, BOTTOM and HCENTER move the origin, and any other anchor bits act as
        // top-left. For example, "abc" with asciiWidth 6 and HCENTER at x = 100 measures 18, so
        // drawing starts at x = 91.
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            x -= stringWidth(str);
        }
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            y -= lineHeight;
        }
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            x -= stringWidth(str) / 2;
        }
        drawText(g, str, x, y);
    }

}

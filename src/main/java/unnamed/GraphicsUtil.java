package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared static helpers: resource and table loading, image regions, digit strips, translucent
 * fills, two-colour and boxed text, and small string utilities.
 */
public final class GraphicsUtil {
    /** Transform values of javax.microedition.lcdui.game.Sprite. */
    public static final int TRANS_MIRROR = 2;
    /**
     * These are passed unchanged as the transform of Graphics.drawRegion, so they must keep
     * Sprite's values.
     */
    public static final int TRANS_MIRROR_ROT180 = 1;
    public static final int TRANS_ROT180 = 3;

    /**
     * Pixel offset of text that is taller than its box. Callers reset it to 0 when the shown text
     * changes, and each drawTextBox call of such a text moves it on by one.
     */
    public static int textScroll;

    /** Returns null, after printing the stack trace, when the image cannot be loaded. */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println("image " + path);
            e.printStackTrace();
            return null;
        }
    }

    /** The whole resource as bytes, or null when it is missing. */
    public static byte[] readResource(Object owner, String path) {
        try {
            // getResourceAsStream returns null for a missing resource. The read below then throws,
            // and the catch turns that into the null result.
            InputStream in = owner.getClass().getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // read returns -1 at the end of the stream. The copy goes through a 1024-byte buffer,
            // so a resource of any length is read whole.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            System.out.println("resource " + path);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Table layout, little-endian as ByteReader reads it: a 2-byte row count, a 2-byte column
     * count, then rows times columns values of n bytes each, row by row.
     */
    public static int[][] loadTable(Object owner, String path, int n) {
        ByteReader reader = new ByteReader(readResource(owner, path));
        int rows = reader.readUnsigned(2);
        int cols = reader.readUnsigned(2);
        // Example: rows 3, cols 4 and n 2 consume 2 + 2 + 3 * 4 * 2 = 28 bytes. Nothing after that
        // is read.
        int[][] table = new int[rows][cols];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                table[i][j] = reader.readUnsigned(n);
            }
        }
        return table;
    }

    /**
     * Pixels whose RGB equals colorMask become fully transparent; threshold is not used.
     */
    public static Image makeTransparent(Image source, int threshold, int colorMask) {
        int totalPixels = source.getWidth() * source.getHeight();
        int[] pixels = new int[totalPixels];
        source.getRGB(pixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());

        for (int i = 0; i < pixels.length; i++) {
            // Only the RGB part is compared, so white with any alpha becomes fully transparent
            // while its colour is kept.
            if ((pixels[i] & 0x00FFFFFF) == colorMask) {
                pixels[i] = (0 << 24) | (pixels[i] & 0x00FFFFFF);
            }
        }

        // processAlpha must be true, or the zeroed alpha bytes would be drawn opaque.
        return Image.createRGBImage(pixels, source.getWidth(), source.getHeight(), true);
    }

    /** Nearest-neighbour copy of w by h pixels, alpha kept. */
    public static Image scaleImage(Image img, int w, int h) {
        int sw = img.getWidth();
        int sh = img.getHeight();
        int[] src = new int[sw * sh];
        img.getRGB(src, 0, sw, 0, 0, sw, sh);
        int[] dst = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Each destination pixel takes the source pixel at the scaled position, rounded
                // down. Example: scaling 100 wide to 50 wide, x 49 reads source column 49 * 100 /
                // 50 = 98. The row index is divided first, so it stays a whole row.
                dst[y * w + x] = src[(y * sh / h) * sw + x * sw / w];
            }
        }
        return Image.createRGBImage(dst, w, h, true);
    }

    /** Copy whose opacity is lowered by tint percent, as cloaked enemies are drawn. */
    public static Image tintImage(Image img, int tint) {
        int w = img.getWidth();
        int h = img.getHeight();
        int[] pixels = new int[w * h];
        img.getRGB(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            // The unsigned shift keeps alpha in 0 to 255 for opaque pixels, whose int value is
            // negative. Example: tint 30 turns alpha 255 into 255 * 70 / 100 = 178, and tint 100
            // gives 0. tint is a percent from 0 to 100.
            int alpha = (pixels[i] >>> 24) * (100 - tint) / 100;
            pixels[i] = (alpha << 24) | (pixels[i] & 0x00FFFFFF);
        }
        return Image.createRGBImage(pixels, w, h, true);
    }

    public static void drawTinted(Graphics g, int x, int y, Image img, int tint, int anchor) {
        // A fresh tinted copy is built on every call.
        g.drawImage(tintImage(img, tint), x, y, anchor);
    }

    /** Draws the (sx, sy, w, h) part of img at x, y with an anchor, untransformed. */
    public static void drawRegion(Graphics g, int x, int y, Image img, int sx, int sy, int w, int h, int anchor) {
        g.drawRegion(img, sx, sy, w, h, 0, x, y, anchor);
    }

    /** Draws the (sx, sy, w, h) part of img transformed, its top left at x, y. */
    public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y) {
        g.drawRegion(img, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a decimal string from a strip of ten equal digit cells, one cell per character; other
     * characters leave their cell empty.
     */
    public static void drawNumber(Graphics g, Image digits, String num, int x, int y, int anchor) {
        int w = digits.getWidth() / 10;
        int h = digits.getHeight();
        if ((anchor & Graphics.HCENTER) != 0) {
            // Example: three digits in 8-pixel cells start 12 px left of x when centred, and 24 px
            // left when right-anchored.
            x -= num.length() * w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= num.length() * w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        for (int i = 0; i < num.length(); i++) {
            int d = num.charAt(i) - '0';
            if (d >= 0 && d <= 9) {
                drawRegion(g, x + i * w, y, digits, d * w, 0, w, h, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public static boolean isInRect(int px, int py, int x, int y, int w, int h) {
        // The rectangle is half-open: a point on the right or bottom edge is outside, and a zero
        // width or height contains nothing.
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    /** Tiles the image over the rectangle, clipped to it. */
    public static void fillImage(Graphics g, int x, int y, int w, int h, Image tile) {
        // The clip is saved because clipRect only narrows it. The restore at the end leaves the
        // caller's clip as it was.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        for (int ty = y; ty < y + h; ty += tile.getHeight()) {
            for (int tx = x; tx < x + w; tx += tile.getWidth()) {
                g.drawImage(tile, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Black at alpha 0 to 255 over the rectangle, cut to the clip as MIDP's drawRGB does
     * (MicroEmulator's throws for pixels off its screen, e.g. DialogBox sliding in from the left).
     * Drawn as an RGB image, because MicroEmulator's drawRGB paints it opaque.
     */
    public static void fillRectAlpha(Graphics g, int x, int y, int w, int h, int alpha) {
        // Example: with the clip at 0 to 240, x -30 and w 100 become x 0 and w 70.
        int right = Math.min(x + w, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y + h, g.getClipY() + g.getClipHeight());
        x = Math.max(x, g.getClipX());
        y = Math.max(y, g.getClipY());
        w = right - x;
        h = bottom - y;
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = alpha << 24;
        }
        g.drawImage(Image.createRGBImage(pixels, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * System-font twin of BitmapFont.drawOutlined: c1 one pixel down and right, c2 on top.
     */
    public static void drawColoredText(Graphics g, String s, int x, int y, int anchor, int c1, int c2) {
        g.setFont(UiFonts.font);
        g.setColor(c1);
        // c1 is drawn first, so c2 covers it and c1 shows only as the offset edge.
        g.drawString(s, x + 1, y + 1, anchor);
        g.setColor(c2);
        g.drawString(s, x, y, anchor);
    }

    public static void drawTextBox(Graphics g, int x, int y, int w, int h, String s) {
        drawTextBox(g, x, y, w, h, s, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Wraps s to width w in the current colour, clipped to the box. A text taller than h scrolls
     * up by textScroll and starts again from below the box once it has passed.
     */
    public static void drawTextBox(Graphics g, int x, int y, int w, int h, String s, int anchor) {
        Font font = UiFonts.font;
        g.setFont(font);
        String[] lines = wrap(s, w, font);
        int lineHeight = font.getHeight();
        int offset = 0;
        if (lines.length * lineHeight > h) {
            // Example: five 12-px lines (60 px) in a 40-px box. The offset counts up by one each
            // call to 60, then jumps to -40, and a negative offset pushes the text down so it
            // comes back in from below.
            if (++textScroll > lines.length * lineHeight) {
                textScroll = -h;
            }
            offset = textScroll;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        int lineX = x;
        if ((anchor & Graphics.HCENTER) != 0) {
            lineX = x + w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            lineX = x + w;
        }
        for (int i = 0; i < lines.length; i++) {
            // Only the horizontal anchor bits are kept. Each line is placed by its top, since the
            // lines stack down from y.
            g.drawString(lines[i], lineX, y + i * lineHeight - offset, Graphics.TOP | (anchor & (Graphics.HCENTER | Graphics.RIGHT | Graphics.LEFT)));
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** Breaks before a character that would pass width w, and at each newline. */
    private static String[] wrap(String s, int w, Font font) {
        java.util.Vector lines = new java.util.Vector();
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\n') {
                lines.addElement(s.substring(start, i));
                start = i + 1;
            } else if (i > start && font.substringWidth(s, start, i - start + 1) > w) {
                lines.addElement(s.substring(start, i));
                start = i;
            }
        }
        // The rest is always added, so an empty string gives one empty line and a trailing newline
        // gives an empty last line.
        lines.addElement(s.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Splits on sep; empty fields are kept. */
    public static String[] split(String s, char sep) {
        java.util.Vector parts = new java.util.Vector();
        int start = 0;
        int end;
        // Example: "a,,b" gives "a", "", "b", and an empty string gives one empty field.
        while ((end = s.indexOf(sep, start)) != -1) {
            parts.addElement(s.substring(start, end));
            start = end + 1;
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static String replaceAll(String s, String from, String to) {
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int end;
        // Matches do not overlap, because the search goes on after each replaced match. Example:
        // "aaa" with "aa" replaced by "b" gives "ba".
        while ((end = s.indexOf(from, start)) != -1) {
            sb.append(s.substring(start, end)).append(to);
            start = end + from.length();
        }
        return sb.append(s.substring(start)).toString();
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    /** A font file's 2-byte character code, UTF-16LE as ByteReader reads text. */
    public static String decodeChars(byte[] code) {
        // Example: bytes 0x41, 0x00 give "A". code must hold at least two bytes.
        return String.valueOf((char) ((code[0] & 0xFF) | (code[1] & 0xFF) << 8));
    }

    /** Number of fixed-width lines of perLine characters that hold length characters. */
    public static int lineCount(int length, int perLine) {
        // This rounds up. Example: 25 characters at 10 per line need 3 lines, and length 0 needs
        // 0.
        return (length + perLine - 1) / perLine;
    }

    /**
     * Thumb height for a track one page high: the page's share of the content, the whole track
     * when everything fits.
     */
    public static int calcScrollerHeight(int contentHeight, int pageStep) {
        if (contentHeight <= pageStep) {
            return pageStep;
        }
        // Example: content 400 and page 100 give a thumb of 100 * 100 / 400 = 25.
        return pageStep * pageStep / contentHeight;
    }

    /** Track (x, y, w, h) with the thumb moved down by position thumbs of step each. */
    public static void drawScrollBar(Graphics g, int x, int y, int w, int h, int thumbH, int position, int step) {
        g.setColor(0x444444);
        g.fillRect(x, y, w, h);
        g.setColor(0xFFFFFF);
        // Example: thumbH 25, step 1 and position 2 put the thumb top at y + 50.
        g.fillRect(x, y + position * thumbH * step, w, thumbH);
    }
}

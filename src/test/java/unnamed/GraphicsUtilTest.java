/*
 * Exercises GraphicsUtil inside the emulator: reading a binary table resource into int rows,
 * rectangle hit tests, string split and replace, and text-box wrapping, the last judged from
 * pixels drawn on an offscreen image.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.InEmulator;

@RunWith(InEmulator.class)
public class GraphicsUtilTest {
    @Test
    public void tableReadsBackRowsOfLittleEndianValues() {
        // The resource holds two rows of three 4-byte little-endian values; -2 and 70000 show that
        // sign and bytes above 16 bits are read back.
        int[][] t = GraphicsUtil.loadTable(this, "/table.bin", 4);
        assertEquals(2, t.length);
        assertArrayEquals(new int[] {1, -2, 70000}, t[0]);
        assertArrayEquals(new int[] {0, 5, 6}, t[1]);
    }

    @Test
    public void rectangleHitIncludesTheTopLeftEdgeOnly() {
        // The rectangle at (0, 295) sized 58 by 25 covers x 0 to 57 and y 295 to 319, so (57, 319)
        // hits while x 58 or y 294 misses.
        assertTrue(GraphicsUtil.isInRect(0, 295, 0, 295, 58, 25));
        assertTrue(GraphicsUtil.isInRect(57, 319, 0, 295, 58, 25));
        assertFalse(GraphicsUtil.isInRect(58, 300, 0, 295, 58, 25));
        assertFalse(GraphicsUtil.isInRect(10, 294, 0, 295, 58, 25));
    }

    @Test
    public void splitKeepsEmptyFieldsAndReplaceAllEveryOccurrence() {
        // Two separators in a row give an empty field; text with no separator comes back as one
        // field.
        assertArrayEquals(new String[] {"msg", "", "1"}, GraphicsUtil.split("msg##1", '#'));
        assertArrayEquals(new String[] {"a|b"}, GraphicsUtil.split("a|b", '#'));
        assertEquals("x。。y。。", GraphicsUtil.replaceAll("x…y…", "…", "。。"));
    }

    @Test
    public void textBoxWrapsLongTextOntoTheNextLine() {
        int lineHeight = UiFonts.font.getHeight();
        assertFalse(inkOnSecondLine("短", lineHeight));
        assertTrue(inkOnSecondLine("很长的一段文字会折到下一行去", lineHeight));
    }

    /**
     * Draws white text on black in a 60 px box and reports whether any pixel in the second line's
     * band, rows lineHeight to 2*lineHeight-1, is not black.
     */
    private static boolean inkOnSecondLine(String text, int lineHeight) {
        Image image = Image.createImage(60, lineHeight * 3);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 60, lineHeight * 3);
        g.setColor(0xFFFFFF);
        // Scroll is reset so a previous drawing's offset cannot shift the text.
        GraphicsUtil.textScroll = 0;
        GraphicsUtil.drawTextBox(g, 0, 0, 60, lineHeight * 3, text);
        int[] row = new int[60 * lineHeight];
        image.getRGB(row, 0, 60, 0, lineHeight, 60, lineHeight);
        for (int i = 0; i < row.length; i++) {
            if ((row[i] & 0xFFFFFF) != 0) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Provides the small plain system font and its line height, both read once when the class loads.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class UiFonts
{
    public static final int lineHeight;

    public static final Font font;

    static
    {
        font = Font.getFont(0, 0, Font.SIZE_SMALL);
        lineHeight = font.getHeight();
    }
}

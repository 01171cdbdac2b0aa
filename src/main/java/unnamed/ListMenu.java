/*
 * Holds a shop's list rows as two parallel vectors of labels and values, with layout numbers set
 * in the constructor. addItem appends to both vectors together, so one index always names a label
 * and its value.
 */
package unnamed;

import java.util.Vector;

public final class ListMenu {
    private ShopMenu owner;
    private int scrollX;
    private int y;
    private int width;
    public int count;
    private static int rowHeight = UiFonts.lineHeight;
    private int highlightColor = 6697728;
    private int shadowColor = 0;
    private int textColor = 16777215;
    private int maxScroll = 0;
    private int selectedIndex;
    private Vector labels;
    private Vector values;
    private int focusIndex = 0;
    private int pressedIndex = -1;

    public ListMenu(ShopMenu owner, int x, int y, int width, int count, int flags) {
        this.owner = owner;
        this.scrollX = 0;
        this.y = y;
        this.width = 240;
        this.count = count;
        this.selectedIndex = 0;
        this.labels = new Vector();
        this.values = new Vector();
        // count is a height in pixels, so count / rowHeight is the number of rows. For example, a
        // count smaller than rowHeight gives 0 rows and a maxScroll of 1.
        if (0 >= count / ListMenu.rowHeight) {
            this.maxScroll = 0 - count / ListMenu.rowHeight + 1;
        }
    }

    /**
     * Because both vectors grow together, the returned index is valid in each; the first call
     * returns 0.
     */
    public final int addItem(String label, String value) {
        this.labels.addElement(label);
        this.values.addElement(value);
        return this.labels.size() - 1;
    }
}

/*
 * A growable array of non-null objects. add stores items in order and enlarges the array by 75%
 * when it is full, get returns null for any index outside 0 to size-1, and clear drops the
 * references without shrinking the array.
 */
package unnamed;

public final class ObjectList {
    public Object[] items;
    private int growthPercent;
    public int size;

    public ObjectList() {
        this(10, 75);
    }

    private ObjectList(int initial, int growth) {
        this.items = new Object[10];
        this.growthPercent = 75;
    }

    public final Object get(int index) {
        return index >= 0 && index < this.size ? this.items[index] : null;
    }

    public final void clear() {
        for (int i = 0; i < this.size; ++i) {
            items[i] = null;
        }

        this.size = 0;
    }

    public final void add(Object item) {
        if (item == null) {
            throw new IllegalArgumentException("ArrayList cannot contain null.");
        } else {
            if (this.size >= this.items.length) {
                int oldLength = this.items.length;
                // Growth example: 10 slots become 17, then 29. A one-slot array would compute no
                // growth, so it gains one slot instead.
                int newLength = oldLength + oldLength * this.growthPercent / 100;
                if (newLength == oldLength) {
                    newLength = oldLength + 1;
                }

                Object[] grown = new Object[newLength];
                System.arraycopy(this.items, 0, grown, 0, this.size);
                this.items = grown;
            }

            this.items[this.size] = item;
            ++this.size;
        }
    }

    /**
     * target needs at least size slots. Only the first size entries are copied.
     */
    public final Object[] toArray(Object[] target) {
        System.arraycopy(this.items, 0, target, 0, this.size);
        return target;
    }
}

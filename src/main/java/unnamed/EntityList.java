/*
 * Keeps up to 1000 actors packed at the front of a fixed array, with count equal to the number
 * filled. add puts an actor in the first empty slot, and remove shifts the later entries down over
 * the removed one, so filled slots always come before empty ones. Both take a lock on the backing
 * array, while get and copyTo read without it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EntityList extends Actor
{
    /**
     * Slots 0 to count-1 hold actors and every slot after them is null; add and remove depend on
     * this packing.
     */
    private Actor[] entities = new Actor[1000];
    public int count;
    private int selectedIndex = -1;

    public final void paint(Graphics g)
    {
    }

    public final Actor get(int i)
    {
        // An index at or past count gives null, and a negative index throws.
        return i >= count ? null : entities[i];
    }

    /**
     * Copies the count filled entries into dst starting at offset and returns the next free index,
     * so calls can be chained; dst must have room for count more entries.
     */
    public final int copyTo(Actor[] dst, int offset)
    {
        System.arraycopy(entities, 0, dst, offset, count);
        return offset + count;
    }

    public final void add(Actor e)
    {
        synchronized (entities)
        {
            // When all 1000 slots are full, the loop ends without storing anything and count stays
            // the same.
            for (int i = 0; i < entities.length; i++)
            {
                Actor ei = entities[i];
                if (ei == null)
                {
                    entities[i] = e;
                    count++;
                    return;
                }
            }
        }
    }

    public final void remove(Actor e)
    {
        synchronized (entities)
        {
            // Starting cur at the array length means that when e is not found, the shift loop
            // below does not run and the array and count stay unchanged.
            int cur = entities.length;
            for (int i = 0; i < entities.length; i++)
            {
                Actor ng = entities[i];
                if (ng == e)
                {
                    count--;
                    cur = i;
                    if (cur == selectedIndex)
                    {
                        selectedIndex = -1;
                    }
                    break;
                }
            }
            // Shift the following entries down over the removed slot
            while (cur < entities.length && entities[cur] != null)
            {
                // With all 1000 slots filled the last slot has nothing after it and is cleared.
                entities[cur] = cur + 1 < entities.length ? entities[cur + 1] : null;
                cur++;
            }
            if (count == 0)
            {
                selectedIndex = -1;
            }
        }
        // The collector is requested after the lock has been released.
        System.gc();
    }
}

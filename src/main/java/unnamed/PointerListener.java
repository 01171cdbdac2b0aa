package unnamed;

/**
 * Receives pointer coordinates.
 */
public interface PointerListener
{
    void onPointerEvent(int x, int y);
}

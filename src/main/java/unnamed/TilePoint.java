/*
 * Mutable holder for a position and optional size; the two-argument constructor leaves width and
 * height at 0.
 */
package unnamed;

public final class TilePoint {
   public int x = -1;
   public int y = -1;
   public int width = 0;
   public int height = 0;

   public TilePoint(int x, int y) {
      this.x = x;
      this.y = y;
   }

   public TilePoint(int x, int y, int width, int height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }
}

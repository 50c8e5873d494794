/** A rectangle: a component's place on the page or the visible part of a scrolled panel. */
public final class Bounds {
   public int x;
   public int y;
   public int width;
   public int height;

   public Bounds(int x, int y, int width, int height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }

   public final boolean intersects(Bounds other) {
      return other != null && this.x < other.x + other.width && other.x < this.x + this.width
         && this.y < other.y + other.height && other.y < this.y + this.height;
   }
}

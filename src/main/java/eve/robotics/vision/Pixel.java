package eve.robotics.vision;

/**
 * A pixel
 */
public class Pixel {
  public int x, y;
  public float c; // the intensity

  /**
   * Stores the given values as they are, with no bounds or range checks.
   */
  public Pixel(int x, int y, float c) {
    this.x = x;
    this.y = y;
    this.c = c;
  }
}

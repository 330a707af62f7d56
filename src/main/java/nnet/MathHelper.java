/*
 * Returns the hyperbolic tangent of a float, computed in double precision and narrowed back.
 */
package nnet;

public class MathHelper {

  public static float tanh(float x) {
    return (float) Math.tanh(x);
  }
}

/*
 * Turns a scored generation into the gene pool for the next one; the population manager calls it
 * once per generation.
 */
package eve.ga;

public interface GeneEvolver {
  
  public Gene[] evolve(Generation gen);
}

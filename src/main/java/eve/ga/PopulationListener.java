/*
 * Callback the population manager invokes on its evolution thread once per fully scored
 * generation, before that generation is evolved.
 */
package eve.ga;

public interface PopulationListener {
  
  public void newGeneration(Generation gen);
}

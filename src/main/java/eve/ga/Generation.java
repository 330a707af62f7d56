/*
 * Pairs one generation's genes with their fitness values, where index i of each array belongs
 * together, and computes summary statistics over the scores. The arrays are kept as passed in, not
 * copied.
 */
package eve.ga;

public class Generation {
  
  private int     index;
  private Gene[]  genes;
  private float[] fitness;
  
  public Generation(int index, Gene[] genes, float[] fitness) {
    this.index   = index;
    this.genes   = genes;
    this.fitness = fitness;
  }
  
  public int getIndex() {
    return index;
  }
  
  public Gene[] getIndividuals() {
    return genes;
  }
  
  public int countIndividuals() {
    return genes.length;
  }
  
  public float getFitnessOf(int geneIdx) {
    return fitness[geneIdx];
  }
  
  /**
   * Returns the first gene with the highest fitness; it returns null when there are no genes or no
   * value compares greater than negative infinity.
   */
  public Gene best() {
    Gene best = null;
    float max = Float.NEGATIVE_INFINITY;
    for (int i = 0; i < fitness.length; i++) {
      if (fitness[i] > max) {
        max = fitness[i];
        best = genes[i];
      }
    }
    
    return best;
  }
  
  public float bestFitness() {
    float best = Float.NEGATIVE_INFINITY;
    for (int i = 0; i < fitness.length; i++) {
      if (fitness[i] > best) best = fitness[i];
    }
    
    return best;
  }
  
  public float worstFitness() {
    float worst = Float.POSITIVE_INFINITY;
    for (int i = 0; i < fitness.length; i++) {
      if (fitness[i] < worst) worst = fitness[i];
    }
    
    return worst;
  }
  
  public float averageFitness() {
    float sum = 0.0f;
    for (int i = 0; i < fitness.length; i++) sum += fitness[i];
    
    // With no genes this divides 0 by 0 and returns NaN.
    return sum/fitness.length;
  }


}

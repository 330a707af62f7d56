/*
 * Builds the next gene pool from a scored generation. The fittest share of genes, set by the
 * selection rate, is copied unchanged to the front of the new pool. The remaining slots are filled
 * with pairs of children made by one-point crossover of randomly drawn survivors. Each child value
 * is then replaced, with the mutation probability, by a uniform random value in [0, 1). The new
 * pool has the same size as the old one, and each copy is given its slot index.
 */
package eve.ga;

public class RandomMutationOnePntCrossOver implements GeneEvolver {

  protected float selRate = 0.5f;

  protected float pmut = 0.01f;

  public RandomMutationOnePntCrossOver() {
  }

  @Override
  public Gene[] evolve(Generation gen) {
    int parentCount     = gen.countIndividuals();
    boolean[] selected  = new boolean[parentCount];
    Gene[]    oldPool   = gen.getIndividuals();
    Gene[]    newPool   = new Gene[parentCount];
    // The count is truncated: 10 genes at rate 0.5 keep 5, and 3 genes keep 1. The guard below
    // keeps at least one survivor when truncation gives zero.
    int numberSelected  = (int)(parentCount*selRate);
    if (numberSelected == 0 && parentCount > 0) numberSelected = 1;
      
    for (int i = 0; i < numberSelected; i++) {    
      // select the best parent gene
      float maxFit = Integer.MIN_VALUE;
      int   maxGene = 0;
      for (int j = 0; j < parentCount; j++) {
        if (!selected[j] && gen.getFitnessOf(j) > maxFit) {
          maxFit = gen.getFitnessOf(j);
          maxGene = j;
        }
      }
      selected[maxGene] = true;
      // copy selected parent gene to the pool
      newPool[i] = oldPool[maxGene].copy(i);
    }
    // generate child genes thru crossover
    for (int i = numberSelected; i < newPool.length;) {
      int parent1 = (int)(Math.random()*numberSelected);
      int parent2 = (int)(Math.random()*numberSelected);
      // distinct parents are only possible with at least two selected genes
      if (parent1 == parent2 && numberSelected > 1) continue;
      Gene child1 = newPool[parent1].copy(i);
      Gene child2 = newPool[parent2].copy(i + 1);
      crossOver(child1, child2);
      
      newPool[i++] = child1;
      if (i < newPool.length) newPool[i++] = child2;
    }
    
    // mutate childs
    for (int i = numberSelected; i < newPool.length; i++) {
      float[] seq = newPool[i].getSequence();
      for (int j = 0; j < seq.length; j++) {
        if (Math.random() <= pmut) seq[j] = (float)Math.random();
      }
    }
    
    return newPool;
  }

  protected void crossOver(Gene g1, Gene g2) {
    float[] seq1 = g1.getSequence();
    float[] seq2 = g2.getSequence();
    int maxLen = seq1.length;
    if (seq2.length > maxLen) maxLen = seq2.length;
    // crossIndex lies in [0, maxLen). Each child keeps its own head before crossIndex and takes
    // the other sequence's tail from it onward. With length 4 and crossIndex 2, newseq1 is
    // seq1[0..1] followed by seq2[2..3].
    int crossIndex = (int)(Math.random()*maxLen);
    
    float[] newseq1 = new float[seq2.length];
    for (int i = 0; i < crossIndex; i++) {
      newseq1[i] = seq1[i];
    }
    for (int i = crossIndex; i < seq2.length; i++) {
      newseq1[i] = seq2[i];
    }
    
    float[] newseq2 = new float[seq1.length];
    for (int i = 0; i < crossIndex; i++) {
      newseq2[i] = seq2[i];
    }
    for (int i = crossIndex; i < seq1.length; i++) {
      newseq2[i] = seq1[i];
    }  

    g1.setSequence(newseq1);
    g2.setSequence(newseq2);
  }

  /**
   * Clamped to [0, 1]; at 1 every gene survives and no children are produced.
   */
  public void setSelectionRate(float sr) {
    selRate = sr;
    if (selRate > 1.0f) selRate = 1.0f;
    else if (selRate < 0.0f) selRate = 0.0f;
  }

  /**
   * Clamped to [0, 1]; at 1 every child value is redrawn.
   */
  public void setMutationRate(float mr) {
    pmut = mr;
    if (pmut > 1.0f) pmut = 1.0f;
    else if (pmut < 0.0f) pmut = 0.0f;
  }
}

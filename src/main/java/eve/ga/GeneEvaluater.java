package eve.ga;

public interface GeneEvaluater {

  // called once, prior to first evaluation.
	public void init();
	
	// called to request eval for the given gene.
	public void evaluate(Gene gene);
	
	// called (possibly multiple times) to retrieve evaluation fitness
	// for the given gene. Can return null while fitness still
	// not available.
	public Float getFitness(Gene gene);
	
	/**
	 * Called after each generation is evolved, once the new pool is in place.
	 */
	public void generationComplete();
}

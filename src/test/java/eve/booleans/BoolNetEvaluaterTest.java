package eve.booleans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import eve.ga.Gene;

import org.junit.Test;

public class BoolNetEvaluaterTest {

  private static Gene gene(int id, String bits) {
    float[] seq = new float[bits.length()];
    for (int i = 0; i < seq.length; i++) seq[i] = bits.charAt(i) == '1' ? 1.0f : 0.0f;
    return new Gene(id, seq);
  }

  /**
   * Two bits per weight over [-1, 1) give -1, -0.5, 0 and 0.5, read most significant bit first.
   * Biases -0.5 and every link 0.5 make both hidden neurons AND gates, so the output is 1 for
   * (1,1) and 0 otherwise.
   */
  @Test
  public void scoresTheNetsWeightedSumsAgainstTheFunction() {
    BoolNetEvaluater eval = new BoolNetEvaluater();
    eval.bitsPerWeight = 2;
    Gene and = gene(3, "0101111111111111");

    eval.setFunc(BoolNetEvaluater.FUNC_AND);
    eval.evaluate(and);
    assertEquals(4.0f, eval.getFitness(and).floatValue(), 1e-6f);
    // each fitness is handed out once
    assertNull(eval.getFitness(and));

    // OR wants 1 for (0,1) and (1,0), where the net gives 0: 1 + 1/2 + 1/2 + 1
    eval.setFunc(BoolNetEvaluater.FUNC_OR);
    eval.evaluate(and);
    assertEquals(3.0f, eval.getFitness(and).floatValue(), 1e-6f);

    // a gene of another length is not evaluated
    Gene shortGene = gene(4, "0101");
    eval.evaluate(shortGene);
    assertNull(eval.getFitness(shortGene));
  }
}

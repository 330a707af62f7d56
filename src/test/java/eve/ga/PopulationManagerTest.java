/*
 * Tests the genetic-algorithm core. A PopulationManager is built from a GeneEvaluater and an
 * evolver, runs its generations on another thread, and passes each finished Generation to its
 * attached PopulationListeners until the maximum generation count is reached. Each threaded test
 * starts evolution and then polls readyForStart, so its assertions only see a finished run. The
 * last two tests call an evolver and Generation directly, with no manager or thread.
 */
package eve.ga;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import eve.booleans.BoolNetEvaluater;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PopulationManagerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static void waitUntilDone(PopulationManager popMan) throws InterruptedException {
    while (!popMan.readyForStart()) Thread.sleep(10);
  }

  private static int count(String text, String part) {
    int n = 0;
    // The search resumes one character past each hit, so overlapping matches count too: "aa" in
    // "aaa" gives 2.
    for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) n++;
    return n;
  }

  /** The README's example: real-valued evolution of the boolean net, logged by EvoLogger. */
  @Test(timeout = 60000)
  public void evolvesForTheMaxGenerationsAndLogsEach() throws Exception {
    File log = tmp.newFile("evo.txt");
    // The log is filled beforehand so the test can show that EvoLogger overwrites the file instead
    // of appending to it.
    FileWriter old = new FileWriter(log);
    old.write("an earlier run\n");
    old.close();

    BoolNetEvaluater evaluater = new BoolNetEvaluater();
    PopulationManager popMan =
      new PopulationManager(evaluater, new RandomMutationOnePntCrossOver());
    popMan.attachPopulationListener(new EvoLogger(log.getPath()));
    popMan.setPool(evaluater.createRandomPool(10));
    popMan.setMaxGenerations(3);
    popMan.startEvolution();
    waitUntilDone(popMan);

    String text = new String(Files.readAllBytes(log.toPath()));
    assertEquals(-1, text.indexOf("an earlier run"));
    assertEquals(1, count(text, "EVOLUTION START"));
    assertTrue(text.indexOf("EVOLUTION START") < text.indexOf(">>Generation # 0\n"));
    // Max generations 3 gives generations 0, 1 and 2, each logged once.
    assertEquals(3, count(text, ">>Generation # "));
    assertTrue(text.contains(">>Generation # 2\n"));
    // There is one best line per generation.
    assertEquals(3, count(text, "  best  ="));
  }

  /**
   * An evaluater whose fitness is pending on the first poll: the manager asks again, and every
   * generation holds the sum of each gene's sequence.
   */
  @Test(timeout = 30000)
  public void pollsPendingFitnessAndHandsEachGenerationToItsListeners() throws Exception {
    final List polled = new ArrayList();
    final int[] completed = new int[1];
    GeneEvaluater sum = new GeneEvaluater() {
      public void init() {}
      public void evaluate(Gene gene) {}
      public Float getFitness(Gene gene) {
        // On the first request a gene is recorded and null is returned as pending; the second
        // request removes it and returns the score. Because every generation ends up holding the
        // sums, each gene must have been asked again.
        if (!polled.remove(gene)) {
          polled.add(gene);
          return null;
        }
        float f = 0;
        // Fitness is the sum of the sequence; for example {1, 1, 0} gives 2.
        for (int i = 0; i < gene.length(); i++) f += gene.getSequence()[i];
        return new Float(f);
      }
      public void generationComplete() { completed[0]++; }
    };
    final List gens = new ArrayList();
    PopulationManager popMan = new PopulationManager(sum, new BinaryMutationOnePntCrossOver());
    popMan.attachPopulationListener(new PopulationListener() {
      public void newGeneration(Generation gen) { gens.add(gen); }
    });
    Gene[] pool = new Gene[4];
    // i % 2 and i / 2 give genes 0 to 3 the sequences {1,0,0}, {1,1,0}, {1,0,1} and {1,1,1}.
    for (int i = 0; i < pool.length; i++) pool[i] = new Gene(i, new float[] { 1, i % 2, i / 2 });
    popMan.setPool(pool);
    popMan.setMaxGenerations(4);
    popMan.startEvolution();
    waitUntilDone(popMan);

    // Max generations 4 gives four generations, each with one generationComplete call.
    assertEquals(4, gens.size());
    assertEquals(4, completed[0]);
    for (int g = 0; g < gens.size(); g++) {
      Generation gen = (Generation) gens.get(g);
      assertEquals(g, gen.getIndex());
      for (int i = 0; i < gen.countIndividuals(); i++) {
        float[] seq = gen.getIndividuals()[i].getSequence();
        // Sums of 0s and 1s are exact in float, so the comparison uses a tolerance of zero.
        assertEquals(seq[0] + seq[1] + seq[2], gen.getFitnessOf(i), 0.0f);
      }
    }
  }

  @Test
  public void survivorsStayUnchangedWhileChildrenAreMutated() {
    float[][] seqs = { { 0, 0, 0, 0 }, { 1, 1, 1, 1 }, { 0, 0, 0, 0 }, { 1, 1, 1, 1 }, { 1, 1, 1, 1 } };
    Gene[] pool = new Gene[seqs.length];
    for (int i = 0; i < pool.length; i++) pool[i] = new Gene(i, (float[]) seqs[i].clone());
    // The fitness values 4, 1, 3, 0 and 2 rank the genes 0, 2, 4, 1, 3 from best to worst.
    Generation gen = new Generation(0, pool, new float[] { 4, 1, 3, 0, 2 });

    BinaryMutationOnePntCrossOver evolver = new BinaryMutationOnePntCrossOver();
    // At a mutation rate of 1 every bit of a child is flipped.
    evolver.setMutationRate(1.0f);
    Gene[] next = evolver.evolve(gen);

    // 5 genes at rate 0.5 keep the two fittest, genes 0 and 2, and fill three slots with children
    assertEquals(5, next.length);
    // Ids are renumbered by position in the new pool.
    for (int i = 0; i < next.length; i++) assertEquals(i, next[i].getId());
    assertArrayEquals(seqs[0], next[0].getSequence(), 0.0f);
    assertArrayEquals(seqs[2], next[1].getSequence(), 0.0f);
    // every bit of a child of two all-zero survivors is flipped
    for (int i = 2; i < next.length; i++)
      assertArrayEquals(new float[] { 1, 1, 1, 1 }, next[i].getSequence(), 0.0f);
    // The input pool's sequences are unchanged, so evolve writes only into the genes of the new
    // pool.
    for (int i = 0; i < pool.length; i++) assertArrayEquals(seqs[i], pool[i].getSequence(), 0.0f);

    // a rate of 0 still keeps the single fittest
    evolver.setSelectionRate(-1.0f);
    // A negative selection rate still keeps gene 0, the fittest. The last slot is then one of its
    // children, all zeros flipped to ones.
    next = evolver.evolve(gen);
    assertArrayEquals(seqs[0], next[0].getSequence(), 0.0f);
    assertArrayEquals(new float[] { 1, 1, 1, 1 }, next[4].getSequence(), 0.0f);
  }

  @Test
  public void generationStatistics() {
    Gene[] pool = new Gene[4];
    for (int i = 0; i < pool.length; i++) pool[i] = new Gene(i, new float[0]);
    // Two genes tie at 5, and best returns the first of them, gene 1. The average is (2 + 5 + 5 -
    // 1) / 4 = 2.75.
    Generation gen = new Generation(0, pool, new float[] { 2, 5, 5, -1 });
    assertSame(pool[1], gen.best());
    assertEquals(5.0f, gen.bestFitness(), 0.0f);
    assertEquals(-1.0f, gen.worstFitness(), 0.0f);
    assertEquals(2.75f, gen.averageFitness(), 0.0f);

    // With no genes, best is null and the average is 0 / 0, which is NaN.
    Generation empty = new Generation(1, new Gene[0], new float[0]);
    assertNull(empty.best());
    assertTrue(Float.isNaN(empty.averageFitness()));
  }
}

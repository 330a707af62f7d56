/*
 * Runs a genetic algorithm on its own thread. Each loop step either requests one more fitness
 * evaluation and polls for a returned score, or, once every gene is scored, reports the generation
 * to listeners, replaces the pool with the evolver's output and resets the scores. Each fitness
 * entry doubles as a per-gene state: UNKNOWN means not yet requested, REQUESTED means sent to the
 * evaluater, and any other value is the score. startEvolution needs an evaluater, an evolver and
 * no running thread.
 */
package eve.ga;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PopulationManager implements Runnable {

  /**
   * Marker values stored in the fitness vector; a real score equal to either marker is read as
   * still pending.
   */
  protected final int UNKNOWN = Integer.MIN_VALUE;
  protected final int REQUESTED =-100;

  protected volatile Thread    thread;

  private int                  maxGen        = Integer.MAX_VALUE;

  // evaluation, selection and evolution methods
  private GeneEvaluater        evaluater;
  private GeneEvolver          evolver;

  // the current gene pool
  private Gene[]               pool;
  private float[]              fitness;

  // listeners of gene pool change notifications
  // (copy-on-write, so other threads may attach and detach while the evolution thread notifies)
  private List                 listeners;

  // control flags
  private volatile boolean     stoprequested;
  public volatile boolean      pause;

  public PopulationManager(GeneEvaluater evaluater, GeneEvolver evolver) {
    this.evaluater = evaluater;
    this.evolver = evolver;
    listeners = new CopyOnWriteArrayList();
    // An empty pool makes run exit at once.
    setPool(new Gene[0]);
  }

  public void attachPopulationListener(PopulationListener pl) {
    listeners.add(pl);
  }

  public void detachPopulationListener(PopulationListener pl) {
    listeners.remove(pl);
  }

  public void setGeneEvaluater(GeneEvaluater evaluater) {
    this.evaluater = evaluater;
  }

  public void setGeneEvolver(GeneEvolver evolver) {
    this.evolver = evolver;
  }
  
  /**
   * Applied only while isRunning is false, which includes a paused run. A new pool always gets a
   * fresh all-UNKNOWN fitness vector.
   */
  public void setPool(Gene[] pool) {
    if (!isRunning()) {
      this.pool = pool;
      newFitnessVector();
    }
  }
  
  public Gene[] getPool() {
    return pool;
  }
  
  public int getPoolSize() {
    return pool.length;
  }
  
  public void setMaxGenerations(int max) {
    maxGen = max;
  }

  public void startEvolution() {
    if (readyForStart()) {
      // The stop flag is cleared and init is called before start, so the new thread neither sees
      // an old stop request nor evaluates before init.
      thread = new Thread(this);
      stoprequested = false;
      evaluater.init();        
      thread.start();
    }
  }

  public void stopEvolution() {
    stoprequested = true;
  }

  @Override
  public void run() {
    int genNo = 0;
    // Ends on a stop request, after maxGen generations, or on an empty pool.
    while (!stoprequested && genNo < maxGen && pool.length > 0) {
      if (pause) {
        // pause here
        try {
          // While paused, the loop rechecks the flags every 10 ms instead of evaluating.
          Thread.sleep(10);
        }
        catch(InterruptedException e) {}
        continue;
      }
      
      if (evaluationComplete()) {
        // The current pool and fitness arrays are handed over directly; listeners run before
        // evolve, and the fields are replaced only afterwards.
        Generation gen = new Generation(genNo++, pool, fitness);
        callAttachedListeners(gen);
        pool = evolver.evolve(gen);
        newFitnessVector();
        evaluater.generationComplete();
      }
      else {
        // Each pass sends at most one new request and records at most one returned score, so
        // requests can run ahead of results. With 3 genes, the first pass requests gene 0 and may
        // already record its score.
        evaluateNext();
        updateFitnessVector();
      }
    }
    // Clearing the thread lets readyForStart succeed again for a later run.
    thread = null;
  }

  public boolean isRunning() {
    // A paused run or one with a pending stop request counts as not running.
    if (thread != null && !stoprequested && !pause) return(true);
    else return(false);
  }

  public boolean readyForStart() {
    if (   thread == null
        && evaluater != null
        && evolver != null) return(true);
    else return(false);
  }
  
  public void newFitnessVector() {
    fitness = new float[pool.length];
    for (int i = 0; i < fitness.length; i++) fitness[i] = UNKNOWN;
  }

  protected void callAttachedListeners(Generation gen) {
    Iterator it = listeners.iterator();
    while (it.hasNext()) ((PopulationListener)it.next()).newGeneration(gen);
  }

  protected boolean evaluationComplete() {
    for (int i = 0; i < fitness.length; i++) {
      if (fitness[i] == UNKNOWN || fitness[i] == REQUESTED) return(false);
    }
    return(true);
  }

  protected void evaluateNext() {
    for (int i = 0; i < fitness.length; i++) {
      if (fitness[i] == UNKNOWN) {
        evaluater.evaluate(pool[i]);
        fitness[i] = REQUESTED;
        break;
      }
    }
  }

  protected void updateFitnessVector() {
    for (int i = 0; i < fitness.length; i++) {
      if (fitness[i] == REQUESTED) {
        Float f = evaluater.getFitness(pool[i]);
        if (f != null) {
          fitness[i] = f.floatValue();
          // Only one score is recorded per call, even if several are ready.
          break;
        }
      }
    }
  }
  
  
}

/*
 * Writes a short text report of each generation's best, worst and average fitness to a log file,
 * acting as a population listener. The constructor empties the file once, and every later
 * generation is appended. Generation 0 also gets a start banner, which separates runs logged to
 * the same file.
 */
package eve.ga;

import java.io.FileOutputStream;
import java.io.IOException;

public class EvoLogger implements PopulationListener {

  private String logfile;

  public EvoLogger() {
    this("EVO_LOG.txt");
  }

  /**
   * Opening without append and closing at once creates or empties the file; a failure is only
   * printed, and each later write tries again on its own.
   */
  public EvoLogger(String filename) {
    logfile = filename;
    try {
      FileOutputStream outStream = new FileOutputStream(logfile, false);
      outStream.close();
    }
    catch(IOException ioe) { ioe.printStackTrace(); }
  }

  @Override
  public void newGeneration(Generation gen) {
    // Reopened in append mode and closed for each generation, also when the write fails, so
    // generations already written survive a stopped run.
    try (FileOutputStream outStream = new FileOutputStream(logfile, true)) {
      StringBuffer     sb        = new StringBuffer();
      int genNo = gen.getIndex();
      if (genNo == 0) {
        sb.append("\n---------------\n");
        sb.append("EVOLUTION START\n");
        sb.append("---------------\n");
      }
      sb.append(">>Generation # ").append(genNo).append("\n");
      sb.append("  best  =").append(gen.bestFitness()).append("\n");
      sb.append("  worst =").append(gen.worstFitness()).append("\n");
      sb.append("  avg   =").append(gen.averageFitness()).append("\n");
      sb.append("-------------------\n");
      // getBytes encodes with the platform default charset.
      outStream.write(sb.toString().getBytes());
    }
    catch(IOException ioe) { ioe.printStackTrace(); }
  }
}

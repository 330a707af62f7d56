package eve.robotics.vision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The simulator's window and console; needs a display. */
public class SimulatorTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static void assertFitness(String head, float expected, String msg) {
    assertTrue(msg, msg.startsWith(head));
    assertEquals(expected, Float.parseFloat(msg.substring(head.length())), 1e-7f);
  }

  /**
   * All weights 0 keep the visor at the centre. The eraser trial then marks the 3x3 window once,
   * 9 of 400x400 pixels; the max-area trial counts its area of 1.
   */
  @Test(timeout = 60000)
  public void theTrialModeScoresTheNextIndividuals() throws Exception {
    Simulator sim = new Simulator();
    sim.simtrials = 2;
    sim.setSimsteps(10);
    ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    Socket popman = new Socket(server.getInetAddress(), server.getLocalPort());
    sim.start(server.accept());
    server.close();
    OutputStream out = popman.getOutputStream();
    BufferedReader in = new BufferedReader(new InputStreamReader(popman.getInputStream()));
    try {
      sim.setTrialMode(Simulator.ERASERTRIAL);
      // a message that arrives in two reads
      out.write("Individual 0 5 0 0 ".getBytes());
      Thread.sleep(200);
      out.write("0 0 0\n\r".getBytes());
      assertFitness("Fitness 0 5 ", 9.0f / 160000 * 100, in.readLine());

      sim.setTrialMode(Simulator.MAXAREATRIAL);
      out.write("Individual 0 6 0 0 0 0 0\n\r".getBytes());
      assertFitness("Fitness 0 6 ", 1.0f / 160000 * 100, in.readLine());
    } finally {
      // the manager closing the connection ends the simulation
      popman.close();
      while (sim.thread != null) Thread.sleep(10);
      sim.dispose();
    }
  }

  /**
   * The recurrent weights of output i are read from outputs 0, 1, ..., as those from the hidden
   * neurons are; best runs a copy of the fittest net, so the individuals that follow leave it as it
   * was.
   */
  @Test
  public void bestKeepsTheFittestNetAsItWasRead() throws Exception {
    Simulator sim = new Simulator();
    sim.simtrials = 1;
    sim.setSimsteps(1);
    Visor visor = new Visor(3, 3, 3, 3, 0, 2);
    visor.applyNNetValues(new StringTokenizer("0 0 2 0 0")); // output 0 gets 2 x output 1
    sim.bestNNet = visor.getNNet();
    Method best = Simulator.class.getDeclaredMethod("testBest");
    best.setAccessible(true);
    best.invoke(sim);
    sim.visor.applyNNetValues(new StringTokenizer("0 0 0 0 0")); // as the next Individual does
    sim.dispose();
    sim.bestNNet.activate(15, 1.0f);
    assertEquals(2.0f, sim.bestNNet.getInputActivation(14), 0.0f);
  }

  private String console(String input, String... args) throws Exception {
    String[] cmd = new String[4 + args.length];
    cmd[0] = System.getProperty("java.home") + "/bin/java";
    cmd[1] = "-cp";
    cmd[2] = System.getProperty("java.class.path");
    cmd[3] = Simulator.class.getName();
    System.arraycopy(args, 0, cmd, 4, args.length);
    File output = tmp.newFile();
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(output).start();
    p.getOutputStream().write(input.getBytes());
    p.getOutputStream().close();
    assertTrue(p.waitFor(60, TimeUnit.SECONDS));
    return new String(Files.readAllBytes(output.toPath()));
  }

  @Test(timeout = 120000)
  public void consoleCommands() throws Exception {
    assertTrue(console("").contains("Usage: java Simulator <ListenPort>"));

    // a line as the manager sends it: 92 weights for the 4 hidden neurons of sim.properties
    StringBuffer line = new StringBuffer("Individual 3 7 4");
    for (int i = 0; i < 92; i++) line.append(i % 3 == 0 ? " 1.5" : " -0.75");
    File inds = tmp.newFile("inds.txt");
    FileWriter w = new FileWriter(inds);
    w.write("Individual 3 6 4 0\n" + line + "\n");
    w.close();

    String out = console("best\nedit\n2\n50\nedit\nx\nedit\n\nload\n" + inds.getPath()
                         + "\n2\n4\nn\nfly\nexit\n", "0");
    assertTrue(out, out.contains("No best Individual so far!"));
    assertTrue(out, out.contains("11. Repaint: 0"));
    assertTrue(out, out.contains("2. Simulation steps = 50"));
    assertTrue(out, out.contains("Invalid input!"));
    Matcher fit = Pattern.compile("fitness:(\\S+)").matcher(out);
    assertTrue(out, fit.find());
    assertTrue(out, Float.parseFloat(fit.group(1)) > 0.0f);
    assertTrue(out, out.contains("Unknown command!"));
  }

  private static Socket connect(int port) throws Exception {
    for (int tries = 0; ; tries++)
      try { return new Socket(InetAddress.getLoopbackAddress(), port); }
      catch (ConnectException refused) { if (tries == 600) throw refused; Thread.sleep(100); }
  }

  /** best and load are refused while the simulation runs; a second start listens on the port again. */
  @Test(timeout = 120000)
  public void bestAndLoadAreRefusedWhileTheSimulationRuns() throws Exception {
    ServerSocket free = new ServerSocket(0);
    final int port = free.getLocalPort();
    free.close();
    Thread managers = new Thread() {
      public void run() {
        // two managers in turn, the second once the first start has closed its listening socket
        try { connect(port); Thread.sleep(1000); connect(port); } catch (Exception e) {}
      }
    };
    managers.setDaemon(true);
    managers.start();
    String out = console("start\nbest\nload\nstop\nstart\nexit\n", "" + port);
    assertTrue(out, out.contains("Cannot test while simulation is running!"));
    assertTrue(out, out.contains("Cannot load while simulation is running!"));
  }
}

package eve.robotics.vision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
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
      out.write("Individual 0 5 0 0 0 0 0\n\r".getBytes());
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
}

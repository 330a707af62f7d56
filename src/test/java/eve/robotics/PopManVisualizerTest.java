/*
 * Runs the robotics population manager window against a Simulator over a loopback socket, so each
 * individual is scored remotely and its fitness is sent back. The test finds the frame opened by
 * main, gathers its text fields in component order, and reaches the private popMan and rreval
 * fields by reflection; button presses call actionPerformed directly. A Simulator subclass records
 * every Fitness message it writes, so the test can compare what was sent with the fitness each
 * Generation holds. Other tests write raw fitness lines to RemoteRobotEvaluator and check that an
 * address without a port is rejected.
 */
package eve.robotics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eve.ga.Gene;
import eve.ga.Generation;
import eve.ga.PopulationListener;
import eve.ga.PopulationManager;
import eve.robotics.vision.Simulator;

import java.awt.Component;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The manager as its main opens it, scored by the simulator over loopback; needs a display. */
public class PopManVisualizerTest {

  private PopManVisualizer vis;
  private PopulationManager popMan;
  // address, poolsize, max gen, select, pmut, Vin, Vout, Vhn, Vw, Gp, save
  private List fields = new ArrayList();

  @Before
  public void open() throws Exception {
    PopManVisualizer.main(new String[0]);
    Frame[] frames = Frame.getFrames();
    for (int i = 0; i < frames.length; i++)
      if (frames[i] instanceof PopManVisualizer && frames[i].isDisplayable()) vis = (PopManVisualizer) frames[i];
    Component[] parts = vis.getComponents();
    for (int i = 0; i < parts.length; i++)
      if (parts[i] instanceof TextField) fields.add(parts[i]);
    popMan = (PopulationManager) field("popMan");
  }

  /**
   * Disconnecting the evaluator first ends the socket it holds to the simulator or to the test's
   * server, and then the window is disposed.
   */
  @After
  public void close() throws Exception {
    ((RemoteRobotEvaluator) field("rreval")).disconnect();
    vis.dispose();
  }

  private Object field(String name) throws Exception {
    Field f = PopManVisualizer.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(vis);
  }

  private void type(int field, String text) {
    ((TextField) fields.get(field)).setText(text);
  }

  private void press(String button) {
    vis.actionPerformed(new ActionEvent(vis, ActionEvent.ACTION_PERFORMED, button));
  }

  @Test(timeout = 120000)
  public void evolvesWithTheFitnessTheSimulatorComputes() throws Exception {
    final Hashtable sent = new Hashtable(); // "gen id" -> fitness, as the simulator sent it
    // An instance initializer sets 2 trials of 20 steps each. writeToPopman is overridden to
    // record each Fitness message, keyed by generation and id, before the message goes out.
    Simulator sim = new Simulator() {
      { simtrials = 2; setSimsteps(20); }
      protected void writeToPopman(String s) {
        String[] parts = s.trim().split(" ");
        // A message reads "Fitness gen id value"; splitting it on spaces gives the "gen id" key
        // that the lookup below builds again.
        if (parts[0].equals("Fitness")) sent.put(parts[1] + " " + parts[2], Float.valueOf(parts[3]));
        super.writeToPopman(s);
      }
    };
    // Port 0 picks a free port, and a backlog of 1 on loopback is enough for the manager's single
    // connection.
    final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    // the simulator starts on the manager's connection, as its start command does
    new Thread() {
      public void run() {
        // accept blocks until Start Evolution makes the evaluator connect, and the Simulator then
        // serves that connection.
        try { sim.start(server.accept()); } catch (Exception e) { e.printStackTrace(); }
      }
    }.start();

    final List gens = new ArrayList();
    popMan.attachPopulationListener(new PopulationListener() {
      public void newGeneration(Generation gen) { gens.add(gen); }
    });
    // Field 0 takes the address as ip:port.
    type(0, "127.0.0.1:" + server.getLocalPort());
    // With 6 individuals and 3 generations, every one of the 18 scores must match a message the
    // simulator sent.
    type(1, "6");
    type(2, "3");
    // as an earlier start with an oversized Vw leaves it; this start takes Vw from its field again
    ((RemoteRobotEvaluator) field("rreval")).bitsVw = 600000000;
    // The start reads the fields, connects to the simulator and begins evolving; the loop that
    // follows waits for the last generation.
    press("Start Evolution");
    while (!popMan.readyForStart()) Thread.sleep(10);
    // Stopping the simulator and closing the listener after the run frees the port.
    sim.stop();
    server.close();

    assertEquals(3, gens.size());
    for (int g = 0; g < gens.size(); g++) {
      Generation gen = (Generation) gens.get(g);
      assertEquals(6, gen.countIndividuals());
      for (int i = 0; i < 6; i++) {
        // The generation index and the gene id select what the simulator sent for that individual;
        // a missing entry would give null and fail on unboxing.
        Float f = (Float) sent.get(g + " " + gen.getIndividuals()[i].getId());
        assertEquals(f.floatValue(), gen.getFitnessOf(i), 0.0f);
        // Every score must be positive, so each one was really computed and was not left at zero.
        assertTrue(f.floatValue() > 0.0f);
      }
    }

    File saved = new File("pops/robot-test.pop");
    // A file left by an earlier run is removed, so the parse reads only what Save writes for the
    // name in field 10.
    saved.delete();
    type(10, "robot-test");
    press("Save");
    // The saved pool has to match the manager's current pool gene by gene in its string form.
    Gene[] pool = PopManVisualizer.parseGenesFromFile(saved.getPath());
    saved.delete();
    assertEquals(6, pool.length);
    for (int i = 0; i < pool.length; i++) assertEquals(popMan.getPool()[i].toString(), pool[i].toString());
  }

  @Test(timeout = 60000)
  public void fitnessMessagesThatArriveInOneReadAreAllTaken() throws Exception {
    // Here the test plays the robot: the evaluator connects to a local server, and the test writes
    // to the socket that server accepts.
    ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    RemoteRobotEvaluator rreval = (RemoteRobotEvaluator) field("rreval");
    rreval.connect(server.getInetAddress(), server.getLocalPort());
    Socket robot = server.accept();
    server.close();
    rreval.init();
    // Both messages leave in a single write, so the evaluator may receive them in one read and
    // must keep the second one for the next request.
    robot.getOutputStream().write("Fitness 0 0 1.5\nFitness 0 1 2.5\n".getBytes());
    // "Fitness 0 0 1.5" belongs to gene id 0 and "Fitness 0 1 2.5" to gene id 1, so the answer is
    // matched by id, not by order of arrival.
    assertEquals(1.5f, rreval.getFitness(new Gene(0, new float[0])).floatValue(), 0.0f);
    assertEquals(2.5f, rreval.getFitness(new Gene(1, new float[0])).floatValue(), 0.0f);
    robot.close();
  }

  @Test
  public void anAddressWithoutAPortStartsNothing() {
    PrintStream stdout = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The error is printed instead of thrown, so stdout is captured to read it.
    System.setOut(new PrintStream(out, true));
    try {
      type(0, "127.0.0.1");
      press("Start Evolution");
    } finally {
      System.setOut(stdout);
    }
    assertTrue(out.toString().contains("Remote address consists of ip and port!"));
    // The rejected address must stop the start before any evolution thread runs.
    assertFalse(popMan.isRunning());
  }
}

/*
 * Drives the boolean-function window as its main method opens it. The test finds the displayable
 * GUI frame, collects its text fields in component order along with its function Choice, and reads
 * the private popMan field by reflection so it can wait on the population manager. Events are
 * passed straight to actionPerformed and itemStateChanged, so the handlers run on the test thread.
 * One test evolves XOR for five generations and checks best.txt, the saved pool file and the
 * recorded fitness. The other checks that a pool size that is not a number leaves the manager idle
 * and its pool untouched.
 */
package eve.booleans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import eve.ga.Gene;
import eve.ga.PopulationManager;

import java.awt.Choice;
import java.awt.Component;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The window as GUI.main opens it; needs a display (xvfb-run). */
public class GUITest {

  private GUI gui;
  private PopulationManager popMan;
  private List fields = new ArrayList(); // poolsize, max gen, select, pmut, min w, max w, bits, save
  private Choice functions;

  @Before
  public void open() throws Exception {
    GUI.main(new String[0]);
    Frame[] frames = Frame.getFrames();
    // Only a displayable GUI is taken, so frames disposed by an earlier test are skipped.
    for (int i = 0; i < frames.length; i++)
      if (frames[i] instanceof GUI && frames[i].isDisplayable()) gui = (GUI) frames[i];
    Component[] parts = gui.getComponents();
    for (int i = 0; i < parts.length; i++) {
      // The indices passed to type follow this insertion order, which is the order in the fields
      // comment.
      if (parts[i] instanceof TextField) fields.add(parts[i]);
      if (parts[i] instanceof Choice) functions = (Choice) parts[i];
    }
    Field f = GUI.class.getDeclaredField("popMan");
    f.setAccessible(true);
    popMan = (PopulationManager) f.get(gui);
  }

  @After
  public void close() {
    gui.dispose();
  }

  private void type(int field, String text) {
    ((TextField) fields.get(field)).setText(text);
  }

  private void press(String button) {
    gui.actionPerformed(new ActionEvent(gui, ActionEvent.ACTION_PERFORMED, button));
  }

  @Test(timeout = 60000)
  public void evolvesTheChosenFunctionRecordsEachBestAndSavesThePool() throws Exception {
    type(0, "10");
    type(1, "5");
    functions.select("XOR");
    // Choice.select fires no item event in AWT, so the event is sent by hand for the GUI to switch
    // its function.
    gui.itemStateChanged(new ItemEvent(functions, ItemEvent.ITEM_STATE_CHANGED, "XOR", ItemEvent.SELECTED));
    // Evolution runs on another thread; the loop that follows polls readyForStart until it has
    // finished.
    press("Start Evolution");
    while (!popMan.readyForStart()) Thread.sleep(10);

    List best = Files.readAllLines(new File("best.txt").toPath());
    // Five generations were set in field 1, and best.txt gets one line per generation, starting at
    // generation 0.
    assertEquals(5, best.size());
    for (int i = 0; i < 5; i++) assertTrue((String) best.get(i), ((String) best.get(i)).startsWith("Generation:" + i + ","));

    File saved = new File("pops/gui-test.pop");
    // A file left by an earlier run is removed first, so the parse reads only what Save writes.
    saved.delete();
    type(7, "gui-test");
    press("Save");
    Gene[] pool = GUI.parseGenesFromFile(saved.getPath());
    saved.delete();
    assertEquals(popMan.getPool().length, pool.length);
    for (int i = 0; i < pool.length; i++)
      assertEquals(popMan.getPool()[i].toString(), pool[i].toString());

    // the first survivor is the last generation's best: scored for XOR it gives the fitness recorded
    String last = (String) best.get(4);
    // The 8 skips the length of "Fitness:", and the number runs up to ", Weights".
    float recorded = Float.parseFloat(last.substring(last.indexOf("Fitness:") + 8, last.indexOf(", Weights")));
    BoolNetEvaluater xor = new BoolNetEvaluater();
    xor.setFunc(BoolNetEvaluater.FUNC_XOR);
    xor.evaluate(pool[0]);
    // The tolerance is zero: scoring the saved bits again must reproduce the recorded float
    // exactly.
    assertEquals(recorded, xor.getFitness(pool[0]).floatValue(), 0.0f);
  }

  @Test
  public void aPoolSizeThatIsNotANumberStartsNothing() {
    Gene[] before = popMan.getPool();
    type(0, "fifty");
    try {
      press("Start Evolution");
      // Reached only if the press returns without a parse exception.
      fail("no parse exception");
    } catch (NumberFormatException expected) {
    }
    assertFalse(popMan.isRunning());
    // assertSame requires the very same array, so any replacement of the pool fails even if its
    // contents were equal.
    assertSame(before, popMan.getPool());
  }
}

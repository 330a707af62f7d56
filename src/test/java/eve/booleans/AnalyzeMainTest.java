/*
 * Runs AnalyzeMain's console entry point with scripted answers fed through System.in, captures
 * what it prints to System.out, and checks either that output or the exception it throws. The real
 * streams are saved when the test object is built and put back after each test, so a failing run
 * does not leave the runner writing into a byte buffer.
 */
package eve.booleans;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

public class AnalyzeMainTest {

  private final InputStream stdin  = System.in;
  private final PrintStream stdout = System.out;

  @After
  public void restore() {
    System.setIn(stdin);
    System.setOut(stdout);
  }

  private String analyze(String answers) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setIn(new ByteArrayInputStream(answers.getBytes()));
    System.setOut(new PrintStream(out, true));
    AnalyzeMain.main(new String[0]);
    return out.toString();
  }

  @Test(timeout = 120000)
  public void printsTheAverageNumberOfGenerationsForEachFunction() throws Exception {
    // Each answer is one line; main parses them in this order, and the test only checks that every
    // function gets a line with a number.
    String out = analyze("1\n0.8\n3\n10\n0.5\n0.05\n");
    String[] names = { "A", "!A", "AND", "NAND", "OR", "NOR", "XOR", "AEQUI" };
    for (int i = 0; i < names.length; i++) {
      Matcher m = Pattern.compile("Generations for Function " + Pattern.quote(names[i]) + ": (\\S+)")
                         .matcher(out);
      assertTrue(out, m.find());
      // Every average is over runs of at least one generation each, so no value can be below 1.
      assertTrue(out, Float.parseFloat(m.group(1)) >= 1.0f);
    }
  }

  @Test(expected = NumberFormatException.class)
  public void anAnswerThatIsNotANumberEndsItWithTheParseException() throws Exception {
    // The third answer cannot be parsed as a number, and main lets the NumberFormatException
    // escape instead of catching it.
    analyze("1\n0.8\nmany\n");
  }
}

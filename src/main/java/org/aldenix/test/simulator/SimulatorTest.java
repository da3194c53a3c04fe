package org.aldenix.test.simulator;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Pattern;

import org.junit.Test;
import org.aldenix.simulator.Instance;

/**
 * Two simulated nodes that have signed each other: a post and a file made on one reach the other.
 */
public class SimulatorTest
{
  /**
   * What dump prints for the node.
   */
  private static String dump(Instance node)
  {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try
    {
      node.dump();
    }
    finally
    {
      System.setOut(out);
    }
    return buf.toString();
  }

  @Test
  public void postAndFileReachTheOtherNode()
  {
    // Ids apart from those of Instance.main, whose nodes and connections may still be in this VM.
    Instance a = new Instance();
    a.setup(10);
    Instance b = new Instance();
    b.setup(11);
    Instance[] nodes = {a, b};
    a.signPeer(b.getMyPeer());
    b.signPeer(a.getMyPeer());
    a.createPost();
    a.createNewFile();
    Instance.run(nodes);
    b.requestFile();
    Instance.run(nodes);

    // a's dump ends with its only file, whose digest is the last word.
    String adump = dump(a).trim();
    String digest = adump.substring(adump.lastIndexOf(' ')+1);
    String bdump = dump(b);
    assertTrue(bdump, bdump.contains(" User: 10 added post: 0 "));
    assertTrue(bdump, Pattern.compile("^FILE: .* "+digest+"$", Pattern.MULTILINE).matcher(bdump).find());
  }
}

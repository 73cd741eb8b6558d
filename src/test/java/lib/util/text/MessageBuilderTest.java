/*
 * Checks {#key#} filling on abcdef: [1,3] gives bcd, [4,99] gives ef, [3,1] gives d, an unknown
 * key gives nothing.
 */
package lib.util.text;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MessageBuilderTest {

  @Test
  public void fillsKeysAndInclusiveRanges() {
    MessageBuilder mb = new MessageBuilder("{#name#}: {#name[1,3]#} {#name[4,99]#} {#name[3,1]#}|{#none#}|");
    mb.put("name", "abcdef");
    assertEquals("abcdef: bcd ef d||", mb.build());
  }
}

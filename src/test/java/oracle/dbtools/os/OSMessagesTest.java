/*
 * Checks that OSMessages.get and OSMessages.from(...).toString give the same text, and that an
 * unknown key comes back wrapped in exclamation marks.
 */
package oracle.dbtools.os;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class OSMessagesTest {

  @Test
  void messagesComeFromTheBundle() {
    assertEquals("OS Script", OSMessages.get(OSMessages.OS_SCRIPT_LABEL));
    assertEquals("OS Script", OSMessages.from(OSMessages.OS_SCRIPT_LABEL).toString());
  }

  @Test
  void missingKeyGivesThePlaceholder() {
    assertEquals("!NO_SUCH_KEY!", OSMessages.get("NO_SUCH_KEY"));
    assertEquals("!NO_SUCH_KEY!", OSMessages.from("NO_SUCH_KEY").toString());
  }
}

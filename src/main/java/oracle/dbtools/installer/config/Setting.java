package oracle.dbtools.installer.config;

import java.util.Arrays;
import java.util.List;

import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.NullOrEmpty;

/**
 * A value asked for at the console: its prompt text id, default, secrecy and allowed answers.
 */
final class Setting {
  static Setting setting(final String id, final String key, final String dflt) {
    return new Setting(id, dflt, false);
  }

  static Setting setting(final String id, final String key, final String dflt, final boolean secret, final String... choices) {
    return new Setting(id, dflt, secret, choices);
  }

  private Setting(final String id, final String dflt, final boolean secret, final String... choices) {
    this.id = id;
    this.dflt = dflt;
    this.secret = secret;
    this.choices = Arrays.asList(choices);
  }

  /**
   * Asks until the answer is usable: a blank answer takes the default (or asks again without one),
   * and an answer outside the choices asks again.
   *
   * @param args arguments of the prompt text
   * @throws InstallerException at end of input
   */
  String prompt(final Console console, final Object... args) throws InstallerException {
    final String text = SetupMessages.format(id, args) + (dflt == null ? "" : " [" + dflt + "]") + ": ";
    while (true) {
      String answer;
      if (secret) {
        final char[] chars = console.readPassword(text);
        answer = chars == null ? null : new String(chars);
      } else {
        answer = console.readLine(text);
        answer = answer == null ? null : answer.trim();
      }
      if (answer == null) {
        throw new InstallerException(SetupMessages.getString("ERR_NO_CONSOLE"));
      }
      if (NullOrEmpty.nullOrEmpty(answer.trim())) {
        answer = dflt;
      }
      if (answer != null && (choices.isEmpty() || choices.contains(answer))) {
        return answer;
      }
    }
  }

  private final String id;
  private final String dflt;
  private final boolean secret;
  private final List<String> choices;
}

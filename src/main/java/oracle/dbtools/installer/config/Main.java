/*
 * Parses a command line of leading --war and --conf-folder pairs, a command name, then that
 * command's options. The command name picks a class from COMMANDS by its @Command name, and each
 * option must be declared in that annotation. The options are gathered into a map and passed to an
 * instance built by a Factory that holds the two paths and the folder configurations. Command-line
 * errors print usage and return 2, and a failing command prints its message and returns 1.
 */
package oracle.dbtools.installer.config;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import oracle.dbtools.common.config.FolderConfigurations;
import oracle.dbtools.common.di.Factory;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.cmdline.annotations.Option;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

/**
 * Starts an installer command:
 * {@code Main --war <file> --conf-folder <dir> <command> [--option value | --flag]...}
 */
public final class Main {
  /**
   * These are the only commands accepted, and their order is also the order they appear in usage.
   */
  private static final List<Class<? extends CommandProvider>> COMMANDS = Arrays.asList(Validate.class, VerifySchema.class);

  private Main() {
  }

  public static void main(final String[] args) {
    System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s: %5$s%n");
    System.exit(run(args));
  }

  /**
   * @return the exit status: 0 done, 1 the command failed, 2 bad command line
   */
  static int run(final String[] args) {
    String war = null;
    String confFolder = null;
    int i = 0;
    // Leading options are read two at a time, and the loop stops at the first argument without
    // "--", leaving i on the command name. A repeated --war keeps its last value.
    for (; i < args.length && args[i].startsWith("--"); i += 2) {
      if (!args[i].equals("--war") && !args[i].equals("--conf-folder")) {
        return usage(SetupMessages.format("ERR_UNKNOWN_ARGUMENT", args[i]));
      }
      if (i + 1 >= args.length) {
        return usage(SetupMessages.format("ERR_MISSING_PARAM", args[i]));
      }
      if (args[i].equals("--war")) {
        war = args[i + 1];
      } else {
        confFolder = args[i + 1];
      }
    }
    if (war == null || confFolder == null) {
      return usage(SetupMessages.format("ERR_MISSING_PARAM", war == null ? "--war" : "--conf-folder"));
    }
    Class<? extends CommandProvider> cls = null;
    for (final Class<? extends CommandProvider> c : COMMANDS) {
      // When the arguments hold only leading options, i equals args.length, nothing matches, and
      // usage is shown without an error line.
      if (i < args.length && c.getAnnotation(Command.class).name().equals(args[i])) {
        cls = c;
      }
    }
    if (cls == null) {
      return usage(null);
    }
    final Map<String, Object> values = new HashMap<>();
    // The i++ skips the command name, so "--war a.war --conf-folder c validate --x 1" reads
    // options from index 5.
    for (i++; i < args.length; i++) {
      final Option option = option(cls.getAnnotation(Command.class), args[i]);
      if (option == null) {
        return usage(SetupMessages.format("ERR_UNKNOWN_ARGUMENT", args[i]));
      }
      if (!option.hasArgument()) {
        // A flag option takes no value and is stored as the string "true".
        values.put(option.name(), "true");
      } else if (i + 1 < args.length) {
        // ++i consumes the next argument as the value, so it is never checked as an option name.
        values.put(option.name(), args[++i]);
      } else {
        return usage(SetupMessages.format("ERR_MISSING_PARAM", args[i]));
      }
    }
    try {
      final Path warPath = Paths.get(war);
      final Path confPath = Paths.get(confFolder);
      final Factory factory = new Factory(Map.of("war", warPath, "conf-folder", confPath), new FolderConfigurations(confPath));
      factory.newInstance(cls).execute(values);
      return 0;
    } catch (Exception e) {
      // One level of InvocationTargetException is unwrapped so the command's own message is
      // printed.
      final Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
      System.err.println(t.getMessage() != null ? t.getMessage() : t.toString());
      return 1;
    }
  }

  private static Option option(final Command command, final String arg) {
    for (final Option option : command.options()) {
      if (arg.equals("--" + option.name())) {
        return option;
      }
    }
    return null;
  }

  private static int usage(final String error) {
    if (error != null) {
      System.err.println(error);
    }
    System.err.println(SetupMessages.getString("USAGE"));
    for (final Class<? extends CommandProvider> c : COMMANDS) {
      final Command command = c.getAnnotation(Command.class);
      // Undocumented commands are left out of usage but can still be run by name.
      if (!command.documented()) {
        continue;
      }
      System.err.println();
      System.err.println("  " + command.name() + "    " + text(command.description()));
      for (final Option option : command.options()) {
        System.err.println("    --" + option.name() + (option.hasArgument() ? " <value>" : "") + "    " + text(option.description()));
      }
    }
    return 2;
  }

  private static String text(final TranslatableText text) {
    // The text is looked up in the resource bundle named after the class given by the annotation's
    // type.
    return ResourceBundle.getBundle(text.type().getName()).getString(text.id());
  }
}

package yap.explore;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.SimpleFormatter;

import yap.model.patterns.ModelConstants;
import yap.util.ObjectArrays;

/**
 * Additional settings for the explorer module {@link yap.explore}.
 *
 * @see ModelConstants#MDL_SETTING
 */
public final class Settings extends ExportOptions {
  /**
   * The singleton instance of this class.
   */
  private static Settings instance = null;

  /**
   * The flag whether the command line had an error.
   */
  private boolean error;

  /**
   * The accumulated log messages, one per line.
   */
  private String messages;

  /**
   * Generates settings with default values.
   */
  public Settings() {
    this.messages = "";
    this.error = false;
    this.loadSettings();
  }

  /**
   * Returns the singleton instance of this class.
   *
   * @return the singleton instance of this class.
   */
  public static final synchronized Settings getInstance() {
    if (Settings.instance == null) {
      // Also stores the instance in the static options field inherited from ExportOptions, so the
      // other explorer classes read these same settings.
      options = Settings.instance = new Settings();
    }
    return Settings.instance;
  }

  /**
   * Set sensible default values for settings.
   */
  private void loadSettings() {
    // Only constants that belong to MDL_SETTING receive their non-null default here; all other
    // constants are left untouched.
    for (final ModelConstants c : ModelConstants.values()) {
      if (c.belongsTo(ModelConstants.MDL_SETTING) && c.getDefault() != null) {
        set(c.getKey(), c.getDefault());
      }
    }
  }

  /**
   * Returns the value of a setting.
   *
   * @param key
   *          the setting, looked up by its {@code toString()}.
   * @return the value, or {@code null} if unset.
   */
  public Object get(final Object key) {
    return getAttribute(key);
  }

  /**
   * Sets the value of a setting.
   *
   * @param key
   *          the setting key.
   * @param value
   *          the new value.
   */
  public void set(final String key, final Object value) {
    putAttribute(key, value);
  }

  /**
   * Returns whether the command line had an error.
   *
   * @return {@code true} if the command line had an error, {@code false} otherwise.
   */
  public final boolean isError() {
    return this.error;
  }

  /**
   * Returns the logging messages.
   *
   * @return the logging messages.
   */
  public final String getMessages() {
    return this.messages;
  }

  /**
   * Sets {@link #error}.
   *
   * @param error
   *          New value for {@link #error}.
   */
  public final void setError(final boolean error) {
    this.error = error;
  }

  /**
   * Set {@link #messages} to given
   *
   * @param messages
   *          New value for {@link #messages}.
   */
  public final void setMessages(final String messages) {
    this.messages = messages;
  }

  /**
   * Appends the given message as a new line to {@link #messages}.
   *
   * @param message
   *          the message to append.
   */
  public final void report(final String message) {
    // Each call adds exactly one line ending in the platform line separator, so after any append
    // the text always ends with a separator.
    this.messages += message + System.lineSeparator();
  }

  /**
   * Tells whether the given {@code setting} is equal to some
   * object {@code value}.
   *
   * @param setting
   *          the potential {@link ModelConstants#MDL_SETTING}.
   * @param value
   *          the potential value of the given {@code setting}.
   * @return {@code true} if {@code setting} equals {@code value}, otherwise
   *         {@code false}.
   */
  public final boolean isSettingEqual(final ModelConstants setting, final Object value) {
    // Objects.equals lets a null setting value match only a null value, without throwing.
    return Objects.equals(get(setting), value);
  }

  /**
   * Predicate that tells whether the given setting is enabled.
   *
   * @param setting
   *          the setting to check.
   * @return {@code true} if {@code setting} is enabled, otherwise {@code false}.
   */
  public final boolean isEnabled(final ModelConstants setting) {
    // The setting value must be a Boolean: any other type throws ClassCastException, and a null
    // value throws NullPointerException when unboxed.
    if (((Boolean) get(setting)).booleanValue()) {
      return true;
    }
    return false;
  }

  /**
   * Predicate that tells whether the given setting is not enabled.
   *
   * @param setting
   *          the setting to check.
   * @return {@code true} if {@code setting} is not enabled, otherwise {@code false}.
   */
  public final boolean isDisabled(final ModelConstants setting) {
    if (!((Boolean) get(setting)).booleanValue()) {
      return true;
    }
    return false;
  }

  /**
   * Tells whether the value of {@code setting} is one of the first two
   * {@code options}.
   *
   * @param setting
   *          the setting to check.
   * @param options
   *          the candidate values.
   * @return {@code true} if the value was found, otherwise {@code false}.
   */
  public final boolean matchesAny(final ModelConstants setting, final Object[] options) {
    final Object[] sorted;
    // Only options[0] and options[1] are searched. Sorting a copy leaves the caller's array
    // unchanged, and binarySearch needs sorted input, so the candidates must be mutually
    // Comparable.
    Arrays.sort(sorted = Arrays.copyOf(options, 2));
    if (Arrays.binarySearch(sorted, get(setting)) >= 0) {
      return true;
    }
    return false;
  }

  /**
   * Returns a usage help string.
   *
   * @return a usage help string.
   */
  public final String getUsage() {
    if (this.error) {
      return "Use --help to get more information on YAP's command line interface.";
    }
    return "YAP Against Perils (version 0.8.1+20220513)\n\nUsage: yapp -m FILE              write to standard output\n       yapp -m FILE -o OUT       write to output file OUT"
        + DocGenerator.describeOptions() + "\n\nWritten by Alex Sample\nThis research software is licensed under a Creative Commons\nAttribution-NonCommercial-ShareAlike 4.0 International License (CC BY-NC-SA 4.0),\nsee http://creativecommons.org/licenses/by-nc-sa/4.0/\n";
  }

  /**
   * Configures logging.
   *
   * @throws IOException
   *           in case of I/O problems with the logging file.
   */
  public final void setupLogFile() throws IOException {
    // With LOG_LOCAL set, the log sits next to the model: model /x/m.yap logs to /x/m.yap.log.
    // Without a model it falls back to yap.log in the working directory.
    if (((Boolean) get(ModelConstants.LOG_LOCAL)).booleanValue()) {
      if (get(ModelConstants.MODEL) != null) {
        set(
          ModelConstants.LOG_FILE.toString(),
          ((File) get(ModelConstants.MODEL)).getPath() + ".log");
      } else {
        set(ModelConstants.LOG_FILE.toString(), "yap.log");
      }
    } else {
      set(ModelConstants.LOG_FILE.toString(), DEFAULT_LOG_FILE);
      final File f = new File((String) get(ModelConstants.LOG_FILE.toString()));
      // The parent directory is created only for the default location; local log paths are used as
      // they are.
      ObjectArrays.ensureParentDirectory(f);
    }
    // Stops records from also reaching the root logger's handlers, which would otherwise print
    // each console line twice.
    LOGGER.setUseParentHandlers(false);
    // Set before any SimpleFormatter is created, so the formatter picks up this pattern.
    System.setProperty(
      "java.util.logging.SimpleFormatter.format",
      "%1$tF %1$tT:%1tL %4$-7s| %5$s %n");
    final SimpleFormatter formatter = new SimpleFormatter();
    if (((Boolean) get(ModelConstants.LOG_TO_CONSOLE)).booleanValue()) {
      final ConsoleHandler ch = new ConsoleHandler();
      ch.setFormatter(formatter);
      LOGGER.addHandler(ch);
    }
    // The second argument is the append flag: with LOG_CLEAR enabled the file is truncated,
    // otherwise new records are appended.
    final FileHandler fh = new FileHandler(
      (String) get(ModelConstants.LOG_FILE),
      !((Boolean) get(ModelConstants.LOG_CLEAR)).booleanValue());
    fh.setFormatter(formatter);
    LOGGER.addHandler(fh);
  }
}

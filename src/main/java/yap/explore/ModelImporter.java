package yap.explore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.regex.MatchResult;

import yap.formula.tree.CommandLineParser;
import yap.formula.tree.ConfigLoader;
import yap.matrix.Matrix;
import yap.matrix.TupleSpace;
import yap.model.patterns.ModelConstants;
import yap.model.expression.Patterns;
import yap.util.ObjectArrays;

/**
 * Extending base class to gain access to initialised common fields such
 * as logger
 */
public final class ModelImporter extends ExportOptions {

  private static ModelImporter instance = null;

  public ModelImporter() throws IOException {
    super();
    // The static import methods read the auxiliary file path from options, which is
    // assigned here.
    options = Settings.getInstance();
    modelCache = ConfigLoader.getInstance(null);
    commandLineParser = CommandLineParser.getInstance(null);
  }

  /**
   * Get the singleton instance of the model importer, creating it on first use.
   *
   * @return The singleton instance of the model importer
   */
  public synchronized static final ModelImporter getInstance() throws IOException {
    if (ModelImporter.instance == null) {
      ModelImporter.instance = new ModelImporter();
      LOGGER.log(Level.FINE, "Importer instantiated.");
    }
    return ModelImporter.instance;
  }

  /**
   * Import the transition matrix and the state list. Both files are located by
   * the auxiliary file path from the general settings, with the suffixes .tra
   * (transitions) and .sta (states).
   * <br />
   * The first line of each file is a descriptor and is not imported as data.
   * Each transition row holds:
   * <em>SourceState OptionIdx TargetState Probability [Action]</em>
   *
   * @param withLabels Whether to keep only transitions whose action starts with
   *                   "si_" or "s_" and is not "si_idle"
   * @return The transition space together with the state matrix
   */
  public static ObjectArrays importTransitionMatrix(boolean withLabels) {

    // Every failure, including IOException from reading and NumberFormatException from parsing,
    // leaves unchanged through rethrow, although this method declares no checked exception.
    try {
      LOGGER.log(Level.INFO, "Starting import of transition matrix ...");

      // Get transitions line-by-line
      Iterator<String> linesIterator;
      Path modelTransitions;
      var transitionLines = Files.readAllLines(modelTransitions = Paths.get(
              ((File) options.get(ModelConstants.AUX_FILE)).getPath() + ".tra"));

      // Check format of transition list
      if (!(transitionLines.size() >= 2
              && (linesIterator = transitionLines.iterator()).hasNext())) {
        // With two or more lines hasNext is always true, so that test only assigns linesIterator
        // before use.
        throw new IOException("Transition list in " + modelTransitions.toString()
                + " does not seem to contain a descriptor and at least one transition.");
      }

      // Skip first line in the transition file
      linesIterator.next();
      // Create a single transition state space
      List<String> dataList = new ArrayList<>(
              Arrays.asList(new String[]{"sourceState", "optionIdx", "targetState", "probability", "action"})
      );
      TupleSpace transitionSpace = new TupleSpace("Transitions", dataList);

      // Parse the entire input data
      while (linesIterator.hasNext()) {
        var line = linesIterator.next();

        // Handle data
        Scanner rowScanner = new Scanner(line);
        // Transition lines that do not match the row pattern are skipped silently, while state
        // lines that do not match throw.
        if (null != rowScanner.findWithinHorizon(Patterns.tableRow, 0)) {
          // Since && binds tighter than ||, the two prefix tests form one clause. A label is
          // dropped when it is missing, blank, "si_idle", or has neither prefix.
          MatchResult matchResult = rowScanner.match();

          // Skip transitions without a state action label, and idle ones
          if (withLabels
                  && (null == matchResult.group(5)
                  || matchResult.group(5).isBlank()
                  || matchResult.group(5).equals("si_idle")
                  || !matchResult.group(5).startsWith("si_")
                  && !matchResult.group(5).startsWith("s_")))
          {
            continue;
          }

          // Set value for targets
          transitionSpace.addTuple(
                  Integer.parseInt(matchResult.group(1)), // sourceState
                  Integer.parseInt(matchResult.group(2)), // optionIdx
                  Integer.parseInt(matchResult.group(3)), // targetState
                  Double.parseDouble(matchResult.group(4)), // probability
                  matchResult.group(5) // action
          );
        }
      }

      // Get state space line-by-line
      Path modelStates;
      var stateLines = Files.readAllLines(modelStates = Paths.get(
              ((File) options.get(ModelConstants.AUX_FILE)).getPath() + ".sta"));

      // Check format of state list
      if (!(stateLines.size() >= 2
              && (linesIterator = stateLines.iterator()).hasNext())) {
        throw new IOException("State list in " + modelStates.toString()
                + " does not seem to contain a descriptor and at least one state.");
      }

      // Get state variable names from the bracketed descriptor line
      String descriptor = linesIterator.next();
      // The descriptor loses its first and last character and is split on commas with optional
      // spaces, e.g. "(a, b)" gives ["a", "b"]. A descriptor shorter than two characters throws.
      String[] stateVariables = descriptor.substring(1,
                      descriptor.length() - 1)
              .split("\\s*,\\s*");

      // Create states matrix
      Matrix stateSpace = new Matrix(Short.class, stateLines.size() - 1, stateVariables.length,
              null, null, new ArrayList<>(Arrays.asList(stateVariables)));
      // Every line after the descriptor must match or the loop throws, so the counter ends at the
      // matrix row count, stateLines.size() - 1.
      int stateCounter = 0;
      // This one array is refilled and handed to setRow for every row.
      Short[] rowValues = new Short[stateVariables.length];

      // Parse the entire input data
      while (linesIterator.hasNext()) {
        var line = linesIterator.next();

        // Scan row
        Scanner rowScanner = new Scanner(line);
        if (null != rowScanner.findWithinHorizon(Patterns.colonList, 0)) {
          // Match row
          MatchResult matchResult = rowScanner.match();

          // Construct value list
          String[] values = matchResult.group(2)
                  .split("\\s*,\\s*");

          // Parse row values
          for (int i = 0; i < stateVariables.length; ++i) {
            // Fewer values than variables throws ArrayIndexOutOfBoundsException, and extra values
            // are ignored. A value that is not a plain integer in -32768..32767 throws
            // NumberFormatException.
            rowValues[i] = Short.parseShort(values[i]);
          }

          // Set row values
          stateSpace.setRow(stateCounter++, rowValues);
        } else {
          // After the failed find the scanner has not moved, so this returns the whole line for
          // the message. ".*" also matches an empty line, so it is never null.
          throw new IOException("Malformed input data: '" + rowScanner.findWithinHorizon(".*", 0)
                  + "'.  A possible fix could be to avoid Boolean variables in the model. "
                  + "For example, replace the Boolean literals 'true' and 'false' in variable initialisations "
                  + "and update expressions by '1' and '0', 'bool' in variable declarations by '[0..1]', "
                  + "and atomic propositions 'ap' by 'ap=1' and '!ap' by 'ap=0'.");
        }
        rowScanner.close();
      } // end of states parsing

      LOGGER.log(Level.INFO, "Finished import of transition matrix ({0} states, {1} transitions).",
              new Object[]{transitionSpace.size(), stateSpace.getRowCount()});

      return new ObjectArrays(transitionSpace, stateSpace);
    } catch (Throwable e) {
      // Rethrow the original exception unchanged, checked or not
      throw rethrow(e);
    }
  }

  /**
   * Import a state matrix from the auxiliary file with the suffix .txt.
   * The first line holds the column names after a seven character prefix,
   * separated by whitespace. Every following matching row holds a row key and
   * the whitespace separated values of that row.
   *
   * @return The imported state matrix
   */
  public static ObjectArrays importMatrix() throws IOException {

    // Get state names, i.e. configurations, line-by-line
    Iterator<String> linesIterator;
    Path modelStates;
    var lines = Files.readAllLines(modelStates = Paths.get(
            ((File) options.get(ModelConstants.AUX_FILE)).getPath() + ".txt"));

    // Check format of state list
    if (!(lines.size() >= 2
            && (linesIterator = lines.iterator()).hasNext())) {
      throw new IOException("State list in " + modelStates.toString()
              + " does not seem to contain a descriptor and at least one state.");
    }

    // Get state names (because they are needed as column names!)
    String[] stateNames = linesIterator.next().substring(7,
            lines.get( 0 ).length() - 1)
            .split( "\\s+" );

    // Create states matrix
    String[] allStatesUnknown;
    // Column names are the first line without its first seven and last characters, split on
    // whitespace. Every row key starts as "-" and is replaced only for matching rows.
    Arrays.fill( allStatesUnknown = new String[lines.size()], "-");
    Matrix stateSpace = new Matrix(Short.class, lines.size() - 1, stateNames.length,
            null, new ArrayList<>(Arrays.asList(allStatesUnknown)), new ArrayList<>(Arrays.asList(stateNames))
    );
    // The counter advances only on matching lines, so skipped lines leave the last matrix rows
    // unfilled rather than leaving gaps.
    int rowCounter = 0;
    Short[] rowValues = new Short[stateNames.length];

    // Parse the entire input data
    while (linesIterator.hasNext()) {
      var line = linesIterator.next();

      // Scan row
      Scanner rowScanner = new Scanner(line);
      if (null != rowScanner.findWithinHorizon(Patterns.bracketRow, 0)) {
        // Match row
        MatchResult matchResult = rowScanner.match();

        // Construct value list
        String[] values = matchResult.group(2)
                .split("\\s+");

        // Parse row values
        for (int i = 0; i < stateNames.length; ++i) {
          // A leading space in group 2 yields an empty first value, which parseShort rejects.
          // Missing values throw ArrayIndexOutOfBoundsException.
          rowValues[i] = Short.parseShort(values[i]);
        }

        // Set row values and its key
        stateSpace.setRowKey(rowCounter, matchResult.group(1));
        stateSpace.setRow(rowCounter++, rowValues);
      }
    }// end of while

    return new ObjectArrays(stateSpace);
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The unchecked cast to T is erased, so any throwable, checked or not, is thrown unchanged
    // with no throws clause. The RuntimeException return type only lets callers write "throw
    // rethrow(e)"; nothing is ever returned.
    throw (T) thrown;
  }

}// end of class

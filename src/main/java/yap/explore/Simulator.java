package yap.explore;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import yap.formula.tree.CommandLineParser;
import yap.formula.tree.ConfigLoader;
import yap.model.events.CriticalEvent;
import yap.model.events.Fact;
import yap.model.events.FactorPhase;
import yap.model.events.RiskModel;
import yap.model.events.RiskStructure;
import yap.model.graph.Registry;
import yap.model.patterns.ExportType;
import yap.model.patterns.ModelConstants;
import yap.util.IntervalComparator;
import yap.util.ObjectArrays;
import yap.util.PhaseException;

/**
 * Simulator for an operational domain model.
 */
public final class Simulator extends ExportOptions {
  /**
   * The singleton instance of this class.
   */
  private static Simulator instance = null;
  /**
   * The array of path names for artifact storages.
   *
   * @see #simulateRandomRun(Registry, short)
   */
  private String[] pathNames;

  /**
   * Generates singleton instance of an {@link Simulator} object.
   *
   * @param rs
   *          the simulation model containing the entity to simulate.
   * @throws IOException
   *           in case of I/O problems
   */
  private Simulator(final RiskStructure rs) throws IOException {
    super(rs);
    super.options = Settings.getInstance();
    super.commandLineParser = CommandLineParser.getInstance(null);
    modelCache = ConfigLoader.getInstance(null);
  }

  /**
   * Returns the singleton instance of this class.
   *
   * @param rs
   *          the simulation model containing the entity to simulate.
   * @return the singleton instance of this class.
   * @throws IOException
   *           in case of I/O problems
   */
  public static final synchronized Simulator getInstance(final RiskStructure rs)
      throws IOException {
    if (Simulator.instance == null) {
      if (rs == null) {
        throw new IOException("Singleton cannot be created. Wrong use of singleton.");
      }
      Simulator.instance = new Simulator(rs);
      LOGGER.log(Level.FINE, "Simulator instantiated with {0}.", rs.getName());
    }
    return Simulator.instance;
  }

  /**
   * Simulates the given {@code activity}: explores its risk space and prints
   * or writes the results via {@link DocGenerator}.
   *
   * @param activity
   *          the activity to simulate.
   * @param outputPath
   *          potential output path of the generated artifacts.
   * @return {@code null}.
   * @throws IOException
   *           in case of I/O problems
   */
  public final RiskModel simulateActivity(final Registry activity, final String outputPath)
      throws IOException {
    // Print the situation if verbose and the model is not written to stdout
    if (0 < ((Short) super.options.get(ModelConstants.VERBOSE)).shortValue()
        && super.options.isDisabled(ModelConstants.MDL_TO_STDOUT)) {
      // The situation is printed only when VERBOSE is above 0 and output is not sent to stdout, so
      // it cannot mix with a rendered model. In LaTeX it opens a table row.
      if (super.options.isSettingEqual(ModelConstants.OUT_FORMAT, ExportType.LATEX)) {
        out.println(activity.getName() + " & ");
      } else {
        out.print(activity.getName());
      }
    }
    // Without hazards there is nothing to simulate
    if (activity.getItems().isEmpty()) {
      LOGGER.log(
          Level.INFO,
          "No hazard(s) registered for {0}. Omitting simulation step.",
          activity.getName());
      return null;
    }
    LOGGER.log(Level.INFO, "Entering activity \"{0}\" ...", activity.getName());
    // Building and exploring the risk structure of the activity
    model = new RiskStructure(modelCache.getControlLoop(), activity);
    // runAll must precede explore(), because the explorer works on the freshly built structure.
    ExportOptions.runAll(model);
    RiskSpaceExplorer.getInstance(model).explore();
    // Simplify the risk space if requested
    if (super.options.isEnabled(ModelConstants.SIMPLIFY)) {
      SimplifyStep.getInstance(model).applyMishapRule();
    }
    // Compute severities if requested
    if (super.options.isEnabled(ModelConstants.SEVERITY)) {
      // Severities are calculated before sorting, so the sort sees the updated risk states.
      RiskSpaceExplorer.getInstance(model).calculateSeverities();
      /*
       * Sort the risk states before assigning severities.
       */
      final List<RiskModel> s = new ArrayList<>();
      s.addAll(RiskSpaceExplorer.getInstance(model).getRiskSpace().getFactorMap().values());
      // assignSeverities receives the states in IntervalComparator order. Sorting a copy leaves
      // the factor map's own order untouched.
      s.sort(new IntervalComparator());
      DocGenerator.getInstance(model).assignSeverities(s);
    }
    if (!super.options.isSettingEqual(ModelConstants.CMD_PLAN, "game")
        && super.options.isSettingEqual(ModelConstants.CMD_PLAN, "mitigate")) {
      Planner.getInstance(model);
    }
    // If we have selected to print statistics
    if (super.options.isEnabled(ModelConstants.CMD_STATS)) {
      ((RiskModel) model.getRoot()).clearFlag();
      if (super.options.isSettingEqual(ModelConstants.OUT_FORMAT, ExportType.LATEX)) {
        // The columns match the table header written by simulateRandomRun: hazard count, initial
        // state, number of states, number of transitions.
        out.println(
            activity.getItems().size() + " & " + ((RiskModel) model.getRoot()).select(true, (short) 0) + " & "
                + model.countFactorMap() + " & " + model.countNested());
      } else {
        // We print some useful statistics
        out.print(new StringBuilder("\tOperational situation:\t").append(activity.getName())
            .append("\n\tInitial state:\t").append(activity.getLayout()).append("\n\t# Hazards:\t")
            .append(activity.getItems().size()).append("\n\t# States:\t").append(model.countFactorMap())
            .append("\n\t# Transitions:\t").append(model.countNested()).append("\n").toString());
      }
    }
    // If we have selected to print (only) minimal cut sequences
    if (super.options.isEnabled(ModelConstants.CMD_MINCS)) {
      // Cut sequences take precedence: only one of the three output branches (cut sequences,
      // stdout, file) runs.
      out.println(new StringBuilder("Minimal cut sequences from risk state '")
          .append(((RiskModel) model.getRoot()).select(false,
              ((Short) super.options.get(ModelConstants.VERBOSE)).shortValue()))
          .append("' ...").toString());
      out.println(CutSequenceAnalyser.getInstance(model).buildCutSequences());
    } else if (super.options.isEnabled(ModelConstants.MDL_TO_STDOUT)) {
      // If we select to print the results to STDOUT
      out.println(DocGenerator.getInstance(model).render((RiskModel) model.getRoot()));
    } else {
      // Generate desired documents from the activity hazard analysis
      try {
        // Only the parent of OUT_FILE is created. simulateRandomRun places outputPath in that same
        // directory, so that directory exists before writing.
        ObjectArrays.ensureParentDirectory((File) super.options.get(ModelConstants.OUT_FILE));
        try (PrintWriter pw = new PrintWriter(outputPath)) {
          pw.write(DocGenerator.getInstance(model).render((RiskModel) model.getRoot()));
        }
      } catch (final IOException e) {
        // A write failure is reported on stderr and the simulation carries on; no exception leaves
        // this block.
        System.err.println(e.getMessage());
      }
      if (0 < ((Short) super.options.get(ModelConstants.VERBOSE)).shortValue()) {
        if (super.options.isSettingEqual(ModelConstants.OUT_FORMAT, ExportType.LATEX)) {
          out.println(
              activity.getItems().size() + " & " + ((RiskModel) model.getRoot()).select(true, (short) 0) + " & "
                  + model.countFactorMap() + " & " + model.countNested());
        } else {
          out.println(
              new StringBuilder(" (").append(activity.getItems().size()).append("),\tinitial state: ")
                  .append(((RiskModel) model.getRoot()).toString())
                  .append(",\toutput: ").append(outputPath).toString());
        }
      }
    }
    LOGGER.log(Level.INFO, "Leaving activity \"{0}\".", activity.getName());
    LOGGER.log(Level.INFO, ObjectArrays.memoryUsage());
    return null;
  }

  /**
   * Simulate random walk through a particular entity {@code e}.
   *
   * @param e
   *          the activity to start the walk with.
   * @param steps
   *          number of steps to perform.
   * @throws IOException
   *           in case of I/O problems.
   * @throws PhaseException
   *           in case an unintended state is reached.
   */
  public final void simulateRandomRun(final Registry e, final short steps)
      throws IOException, PhaseException {
    short step = 1;
    // There is one slot per planned step. step counts from 1, so step n is stored at index n - 1.
    this.pathNames = new String[steps];
    Registry prevActivity = null, currActivity = e;
    RiskModel fbm = null;
    LOGGER.log(Level.INFO, "OS decision process: Start random simulation ...");
    // For LaTeX output, redirect the output stream to a table file
    if (super.options.isSettingEqual(ModelConstants.OUT_FORMAT, ExportType.LATEX)) {
      File smffile;
      ObjectArrays.ensureParentDirectory(
       smffile = new File(((File) super.options.get(ModelConstants.OUT_FILE)).getAbsoluteFile().getParent() + File.separator
          + e.getName() + "-simrun.tex"));
      // Replaces the shared static stream, so every later out.print, including those in
      // simulateActivity, goes into the table file.
      Simulator.out = new PrintStream(smffile);
    }
    if (0 < ((Short) super.options.get(ModelConstants.VERBOSE)).shortValue()) {
      if (super.options.isSettingEqual(ModelConstants.OUT_FORMAT, ExportType.LATEX)) {
        out.println(
            "\\documentclass{article}\n" + "\\usepackage{ctable}\n" + "\\begin{document}\n"
                + "\\begin{tabular}{c>{\\itshape}lclcc}\n" + "\\toprule\n"
                + "Step & \\textbf{Activity} & \\#CFs & Initial State & \\#States & \\#Trans.\n" + "\\\\\\midrule");
      } else {
        out.println(
            new StringBuilder("Simulating: \"").append(e.getName()).append("\" in ").append(steps)
                .append(" steps of depth ")
                .append(super.options.get(ModelConstants.MDL_ENDANGERMENTDEPTH))
                .append(" for endangerments and ").append(super.options.get(ModelConstants.MDL_MITIGATIONDEPTH))
                .append(" for mitigations").toString());
      }
    }
    do {
      if (0 < ((Short) super.options.get(ModelConstants.VERBOSE)).shortValue()) {
        if (super.options.isSettingEqual(ModelConstants.OUT_FORMAT, ExportType.LATEX)) {
          out.print(step + " & ");
        } else {
          out.print(new StringBuilder("\t").append(step).append(": ").toString());
        }
      }
      // For example, an OUT_FILE in /r, walk start A, step 2 and current activity B give /r/A-2-B,
      // and simulateActivity writes /r/A-2-B.dot.
      final String path = ((File) super.options.get(ModelConstants.OUT_FILE)).getAbsoluteFile().getParent() + File.separator
          + e.getName() + "-" + Short.toString(step) + "-" + currActivity.getName();
      // Storing the path of the artifact files in a string array
      this.pathNames[step - 1] = path;
      if (super.options.isSettingEqual(ModelConstants.CMD_PLAN, "game")) {
        // In game mode the initial phases are always drawn at random, even when a previous state
        // exists.
        currActivity.setLayout(buildSituation(prevActivity, fbm, currActivity, true));
      } else {
        currActivity.setLayout(buildSituation(prevActivity, fbm, currActivity, false));
      }
      fbm = simulateActivity(currActivity, path + ".dot");
      // For printing the LaTeX table description
      if (0 < ((Short) super.options.get(ModelConstants.VERBOSE)).shortValue()
          && super.options.isSettingEqual(ModelConstants.OUT_FORMAT, ExportType.LATEX)) {
        out.println("\\\\");
      }
      prevActivity = currActivity;
      if (currActivity.getEdges().isEmpty()) {
        LOGGER.log(Level.WARNING, "Simulation stopped due to lack of successor situations.");
        // Without successors the walk ends early, and the remaining pathNames entries stay null.
        break;
      }
      // The next activity is chosen uniformly among the successors; every successor must be a
      // Registry for the cast to succeed.
      final int next = random.nextInt(currActivity.getEdges().size());
      currActivity = (Registry) currActivity.getEdges().get(next);
      // The loop condition caps the walk at steps iterations.
      step += 1;
    } while (currActivity != null && step <= steps);
    // The end of the LaTeX table description
    if (0 < ((Short) super.options.get(ModelConstants.VERBOSE)).shortValue()
        && super.options.isSettingEqual(ModelConstants.OUT_FORMAT, ExportType.LATEX)) {
      out.println("\\bottomrule\n" + "\\end{tabular}\n" + "\\end{document}");
    }
    LOGGER.log(Level.INFO, "OS decision process: Stop random simulation ...");
    if (Simulator.out != System.out) Simulator.out.close();
  }

  /**
   * Stochastic generation of the context of the given
   * {@link Registry} {@code activity} when following random walks.
   *
   * @param prevActivity
   *          the previous operational {@link Registry} activity.
   * @param fbm
   *          the operational {@link RiskModel} before {@code activity}.
   * @param a
   *          the operational {@link Registry} activity.
   * @param game
   *          whether the phases are always chosen at random.
   * @return the {@link RiskModel} representing the initial state of the factors
   *         at the beginning of {@code activity} or the
   *         {@link RiskModel} of the {@link Registry} {@code a} if it does not
   *         have a predecessor and a pre-set initial state.
   * @throws PhaseException
   *           in case an invalid phase is added or not all phases have been
   *           fully assigned.
   */
  private RiskModel buildSituation(
      final Registry prevActivity,
      final RiskModel fbm,
      final Registry a,
      final boolean game
  ) throws PhaseException {
    int rand = 0;
    FactorPhase phase = FactorPhase.INACTIVE;
    final Map<String, CriticalEvent> items = a.getItems();
    final List<Fact> facts = new ArrayList<>();
    // A preset layout is reused unchanged only for the first activity of a non-game walk.
    if (!game && prevActivity == null && a.getLayout() != null) {
      return a.getLayout();
    }
    // Phases carry over for factors shared with the previous risk state; factors new to this
    // activity start INACTIVE.
    if (!game && prevActivity != null && fbm != null) {
      for (final CriticalEvent x : items.values()) {
        if (fbm.getFactors().contains(x)) {
          facts.add(new Fact(x, fbm.getPhaseOf(x)));
        } else {
          facts.add(new Fact(x, FactorPhase.INACTIVE));
        }
      }
    } else {
      for (final CriticalEvent x : items.values()) {
        // nextInt(2) yields 0 or 1, so each factor is ACTIVATED or INACTIVE with probability one
        // half.
        rand = random.nextInt(2);
        switch (rand) {
          case 1:
            phase = FactorPhase.ACTIVATED;
            break;
          default:
            phase = FactorPhase.INACTIVE;
            break;
        }
        facts.add(new Fact(x, phase));
      }
    }
    return new RiskModel(facts);
  }
}

/*
 * Turns a matrix, loaded through ModelImporter, into edge text for a trajectory drawing by walking
 * its settings rows in order and reading each row's "rx"/"ry" position. getPlaceholders adds an
 * empty TRAJECTORY entry to the inherited placeholders, and synthesize fills that entry through
 * addSection. If the import fails, the placeholders are returned with TRAJECTORY still empty.
 */
package yap.explore;

import java.util.Map;
import java.util.logging.Level;

import yap.codegen.BaseSynthesizer;
import yap.model.patterns.ModelConstants;
import yap.util.ObjectArrays;

/**
 * Generator for an operational situation sequence for a fixed scenario.
 */
public final class TrajectoryGenerator extends BaseSynthesizer {
  /**
   * The singleton instance of this class.
   */
  private static TrajectoryGenerator instance = null;

  /**
   * Generates an instance of a {@link TrajectoryGenerator} object.
   */
  public TrajectoryGenerator() {
    super();
  }

  /**
   * Returns the singleton instance of this class.
   *
   * @return the singleton instance of this class.
   */
  public static final synchronized TrajectoryGenerator getInstance() {
    if (TrajectoryGenerator.instance == null) {
      TrajectoryGenerator.instance = new TrajectoryGenerator();
      LOGGER.log(Level.FINE, "Trajectory generator instantiated.");
    }
    return TrajectoryGenerator.instance;
  }

  @Override
  protected final Map<String, Object> getPlaceholders() {
    final Map<String, Object> replacements = super.getPlaceholders();
    replacements.put("TRAJECTORY", "");
    return replacements;
  }

  @Override
  public final Map<String, Object> synthesize() {
    final Map<String, Object> replacements = this.getPlaceholders();
    String trajectory = "";
    LOGGER.log(
      Level.INFO,
      "Starting trajectory conversion into format \"{0}\" ...",
      options.get(ModelConstants.OUT_FORMAT));
    try {
      ModelImporter.getInstance();
      super.arrays = ModelImporter.importMatrix();
    } catch (final Exception e) {
      LOGGER.log(Level.SEVERE, "Problem reading auxiliary files .txt: {0}", e.getMessage());
      return replacements;
    }
    // Short.MIN_VALUE marks that there is no previous position yet; prevX and prevY are printed
    // only when i > 0.
    short prevX = Short.MIN_VALUE, prevY = Short.MIN_VALUE, nextX, nextY;
    for (int i = 0; i < super.arrays.getSettings().getRowCount(); i++) {
      final Map<String, Short> row = super.arrays.getSettings().getRowMap(i);
      // Both values are unboxed to short, so a row without "rx" or "ry" throws a
      // NullPointerException here.
      nextX = row.get("rx");
      nextY = row.get("ry");
      if (nextX == prevX && nextY == prevY) {
        // Staying at the same position is only drawn for ct_ labels
        if (super.arrays.getSettings().getRowKey(i).startsWith("[ct_")) {
          // A "[ct_" row at an unchanged position draws a loop; key "[ct_a]" becomes label "cta"
          // because underscores and brackets are stripped.
          trajectory += ((i > 0) ? ("(" + prevX + "," + prevY + ")") : "") + " "
              + "edge[loop,sloped] " + "node[black] {"
              + super.arrays.getSettings().getRowKey(i).replace("_", "").replace("[", "").replace("]", "")
              + "} (" + row.get("rx") + "," + row.get("ry") + ")" + indent(0);
        }
      } else {
        // For key "[rb_go]" moving from (1,2) to (3,2), this appends "(1,2) edge node {go} (3,2)".
        trajectory += (i > 0 ? "(" + prevX + "," + prevY + ")" : "")
            + " edge node {" + super.arrays.getSettings().getRowKey(i).replace("rb_", "").replace("[", "")
                .replace("]", "")
            + "} (" + row.get("rx") + "," + row.get("ry") + ")" + indent(0);
      }
      // This update also runs for same-position rows that added no text.
      prevX = nextX;
      prevY = nextY;
    }
    addSection(replacements, "TRAJECTORY", "", ObjectArrays.indentLines(trajectory, (byte) 2, "    "));
    LOGGER.log(Level.INFO, "Simulation trajectory converted.");
    return replacements;
  }
}

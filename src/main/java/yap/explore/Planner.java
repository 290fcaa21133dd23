package yap.explore;

import java.io.IOException;
import java.util.logging.Level;

import yap.formula.tree.CommandLineParser;
import yap.formula.tree.ConfigLoader;
import yap.model.events.RiskStructure;

/**
 * Extending base class to gain access to initialised common fields such
 * as logger
 */
public final class Planner extends ExportOptions {

  private static Planner instance = null;

  /**
   * Private, so getInstance is the only way to build one.
   */
  private Planner(RiskStructure riskStructure) throws IOException {
    super(riskStructure);
    modelCache = ConfigLoader.getInstance(null);
    commandLineParser = CommandLineParser.getInstance(null);
  }

  /**
   * Get the singleton instance of the model planner. The first call must pass
   * a non-null risk structure; later calls return the existing instance.
   *
   * @return The singleton instance of the model planner
   */
  public synchronized static final Planner getInstance(RiskStructure riskStructure) throws IOException {
    // The risk structure is checked and used only when the instance is first built. Later calls
    // return the same instance whatever they pass, null included.
    if (Planner.instance == null) {
      if (null == riskStructure) {
        throw new IOException("Singleton cannot be created. Wrong use of singleton.");
      }
      Planner.instance = new Planner(riskStructure);
      LOGGER.log(Level.FINE, "Planner instantiated with {0}.", riskStructure.getName());
    }
    return Planner.instance;
  }


}// end of class

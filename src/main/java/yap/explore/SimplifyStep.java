package yap.explore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import yap.formula.tree.ConfigLoader;
import yap.model.events.Action;
import yap.model.events.FactorPhase;
import yap.model.events.RiskModel;
import yap.model.events.RiskStructure;
import yap.model.graph.Node;
import yap.model.graph.Registry;
import yap.model.graph.Transition;
import yap.model.patterns.ModelConstants;

/**
 * Singleton instance of the {@link SimplifyStep} class for simplifying
 * operational risk space as part of the risk space exploration process.
 */
public final class SimplifyStep extends ExportOptions {
  /**
   * The singleton instance of this class.
   */
  private static SimplifyStep instance = null;

  /**
   * Generates singleton instance of a {@link SimplifyStep} object.
   *
   * @param rs
   *          the simulation model containing the entity to simplify.
   * @throws IOException
   *           in case of I/O problems with the model file.
   */
  private SimplifyStep(final RiskStructure rs) throws IOException {
    super(rs);
    // Options are read from the shared Settings singleton rather than from a separate copy.
    super.options = Settings.getInstance();
    modelCache = ConfigLoader.getInstance(null);
  }

  /**
   * Returns the singleton instance of this class.
   *
   * @param rs
   *          the simulation model containing the entity to simplify. Must not
   *          be {@code null}.
   * @return the singleton instance of this class.
   * @throws IOException
   *           if the instance is created with {@code rs} being {@code null}
   *           or in case of I/O problems with the model file.
   */
  public static final synchronized SimplifyStep getInstance(final RiskStructure rs)
      throws IOException {
    if (SimplifyStep.instance == null) {
      if (rs == null) {
        // rs matters only on first creation; later calls return the existing instance and ignore
        // rs.
        throw new IOException("Singleton cannot be created. Wrong use of singleton.");
      }
      SimplifyStep.instance = new SimplifyStep(rs);
      LOGGER.log(Level.FINE, "Simplifier instantiated.");
    }
    return SimplifyStep.instance;
  }

  /**
   * Simplification post-processing: actions leading to endangerment states are
   * redirected to mishap states or, if mishaps are excluded and the target has
   * no active endangerment, removed. The map of {@link RiskModel} instances
   * gets reduced to the states still reachable.
   */
  public final void applyMishapRule() {
    LOGGER.log(Level.FINE, "Starting simplification ...");
    LOGGER.log(Level.FINE, "Applying rule 'mis' ...");
    // Worklist containing states to be processed within the current layer
    final List<RiskModel> here = new ArrayList<>();
    // List containing states to be processed in the next layer
    final List<RiskModel> next = new ArrayList<>();
    here.add((RiskModel) this.model.getRoot());
    // The instance is shared, so names left over from an earlier run must be cleared before this
    // traversal starts.
    this.seen.clear();
    this.seen.add(((RiskModel) this.model.getRoot()).getName());
    while (!here.isEmpty()) {
      // For each state from the lower iteration level
      for (final RiskModel fbm : here) {
        final Set<Action> deletions = new HashSet<>();
        // For each existing action leading to other states
        for (final Action t : fbm.getItems()) {
          // Endangerment targets are never expanded further: their action is rewired or dropped,
          // so states reachable only through them fall out of the map below.
          if (((RiskModel) t.getTarget()).hasEndangermentFlag()) {
            // Drop the action if mishaps are excluded and the target has no active endangerment
            if (super.options.isEnabled(ModelConstants.MDL_NO_MISHAPS)
                && !((RiskModel) t.getTarget()).hasActiveEndangerment()) {
              // Deletions are collected and removed after the loop, because removing from
              // getItems() while iterating over it would disturb the iteration.
              deletions.add(t);
              continue;
            }
            // Simplify by creating a mishap with the missed CE
            final RiskModel mishap = new RiskModel(
                ((RiskModel) t.getTarget()).endangermentKey(),
                this.model.getInactiveEntries(),
                ((RiskModel) t.getTarget()).getEndangermentFactors(),
                FactorPhase.MISHAP);
            // Final state of each action is changed
            t.setTarget(mishap);
            // Several actions can produce a mishap with the same name. The map keeps the first
            // object stored, while each action points to its own new instance.
            this.model.getFactorMap().putIfAbsent(mishap.getName(), mishap);
            // Marks the mishap as reachable so it survives the filtering below, even though it is
            // never queued for expansion.
            this.seen.add(mishap.getName());
          } else if (this.seen.add(((RiskModel) t.getTarget()).getName())) {
            // Register normal state for layered BFS algorithm otherwise
            next.add((RiskModel) t.getTarget());
          }
        }
        fbm.getItems().removeAll(deletions);
      }
      // Breadth-first search by switching current and next processing level
      here.clear();
      here.addAll(next);
      next.clear();
    }
    // The filtered map is built separately and then copied back into the same map, so holders of
    // getFactorMap() see the reduced contents.
    final Map<String, RiskModel> newFbmMap = new HashMap<>();
    // Copy all elements that have been processed
    for (final RiskModel fbm : this.model.getFactorMap().values()) {
      if (this.seen.contains(fbm.getName())) {
        newFbmMap.put(fbm.getName(), fbm);
      }
    }
    // Replacing risk space with new one
    this.model.getFactorMap().clear();
    this.model.getFactorMap().putAll(newFbmMap);
    LOGGER.log(Level.INFO, "Applied rule 'mis'.");
    // Log number of risk model states after simplification
    LOGGER.log(
        Level.INFO,
        "Risk space with {0} CEs: {1} risk states after simplification.",
        new Object[] { modelCache.getSortedFactorSpecs().size(), this.model.getFactorMap().size() });
    LOGGER.log(Level.INFO, "Simplification done.");
  }

  /**
   * Removes pass-through activities and nodes by connecting their members or
   * predecessors directly to their successors.
   */
  public static void mergeStates() {
    final Set<Node> nodes = new HashSet<>();
    final Set<Node> passThroughSuccessors = new HashSet<>();
    final Set<String> obsolete = new HashSet<>();
    final Iterator<Registry> iterA = modelCache.getActivities().values().iterator();
    Iterator<Node> iterN, iterE;
    // Condense pass-through activities
    while (iterA.hasNext()) {
      final Registry activity = iterA.next();
      if (activity.isPassThrough()) {
        obsolete.add(activity.getName());
        for (final Node to : (Set<Node>) activity.collectNodes()) {
          for (final Node leaf : activity.getEdges()) {
            to.addEdge(leaf);
          }
        }
        // Members are gathered here and registered only after the activities map has been
        // traversed, not while iterating it.
        nodes.addAll(activity.collectNodes());
      }
    }
    // Removing activities that are no longer needed
    final Iterator<String> iterS = obsolete.iterator();
    // The activities are removed after the iteration above, so the map is never modified while it
    // is being traversed.
    while (iterS.hasNext()) {
      modelCache.getActivities().remove(iterS.next());
    }
    // Registering the members of the removed activities
    iterN = nodes.iterator();
    while (iterN.hasNext()) {
      final Node to = iterN.next();
      // Checking for node name clashes
      if (modelCache.getActivities().containsKey(to.getName())) {
        // Copy all edges from node to selected activity
        iterE = to.getEdges().iterator();
        while (iterE.hasNext()) {
          // On a name clash, the existing activity absorbs the node's edges instead of being
          // replaced by it.
          modelCache.getActivities().get(to.getName()).addEdge(iterE.next());
        }
      } else {
        // Shift the node to activities otherwise
        modelCache.getActivities().put(to.getName(), (Registry) to);
      }
    }
    // Condense all other pass-through nodes if possible
    for (final Transition activity : modelCache.getActivities().values()) {
      // Set membership is checked via hashCode() and equals()
      passThroughSuccessors.clear();
      nodes.clear();
      iterN = activity.getEdges().iterator();
      while (iterN.hasNext()) {
        final Node to = iterN.next();
        if (to.isPassThrough()) {
          passThroughSuccessors.add(to);
          nodes.addAll(to.collectNodes());
        }
      }
      // Pass-through successors are removed first, and then their collected nodes are added,
      // skipping the activity itself to avoid a self-loop.
      activity.getEdges().removeAll(passThroughSuccessors);
      iterN = nodes.iterator();
      while (iterN.hasNext()) {
        final Node leaf = iterN.next();
        if (!leaf.equals(activity)) {
          activity.addEdge(leaf);
        }
      }
    }
  }
}

package yap.explore;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

import yap.formula.tree.CommandLineParser;
import yap.formula.tree.ConfigLoader;
import yap.model.events.RiskStructure;
import yap.model.expression.BaseObject;
import yap.model.graph.Node;
import yap.model.graph.Registry;
import yap.model.patterns.ModelConstants;

/**
 * Generates a Dot activity graph of the system safety model.
 * Singleton.
 */
public final class ActivityGraphAnalyser extends ExportOptions {
    
    /** Singleton reference. */
    private static ActivityGraphAnalyser instance = null;
    
    /**
     * Default constructor.
     */
    private ActivityGraphAnalyser(RiskStructure model) throws IOException {
        // super(model) sets up the per-instance random generator, seen set and model. The three
        // fields assigned after it are static and shared by all analysers, so every analyser
        // constructor overwrites them.
        super(model);
        options = Settings.getInstance();
        commandLineParser = CommandLineParser.getInstance(null);
        modelCache = ConfigLoader.getInstance(null);
    }

    /**
     * Static initialiser retrieves a fresh or existing risk model analyser to
     * query the model for specific parts and properties.
     * @param model risk model to work upon.
     * @return Analyser type associated to the currently parsed risk model.
     * @throws java.io.IOException if no instance exists and no model is given.
     */
    public final static synchronized ActivityGraphAnalyser getInstance(
                RiskStructure model) throws IOException {
        // Only the first call creates the instance. Later calls return it and ignore their
        // argument, so a model is required only on that first call.
        if (instance == null) {
            if (model == null)
                throw new IOException(
                        "Singleton cannot be created. Wrong use of singleton.");
            instance = new ActivityGraphAnalyser(model);
            LOGGER.log(Level.FINE,
                       "Cut sequence generator instantiated with {0}.",
                       model.getName());
        }
        return instance;
    }       
    
    /**
     * Generates a Dot graph of the activities of the main activity, with
     * inclusion edges and succession edges.
     * @return Dot-formatted activity graph.
     */
    public static String buildActivityGraph()
    {
        // This method is static and relies on modelCache and options, which are only set once
        // getInstance has been called.
        Registry topLevelActivity = modelCache.getMainActivity();
        LOGGER.log(Level.INFO, "Generating activity graph for \"{0}\" ...",
                   topLevelActivity.getName());
        // Activity names are inserted into the Dot text unquoted. A point-shaped "_init" node
        // points to the main activity as the entry marker.
        String activityGraph =
                "digraph ActivityGraph_" + topLevelActivity.getName()
                + " {\n\trankdir="+
                (String) options.get(ModelConstants.MDL_GRAPHDIRECTION) +
                ";\n\tnode [shape=ellipse,style=filled,color=black,fillcolor="
                + "dodgerblue];\n"
                + topLevelActivity.getName()+ "_init"
                + " [shape=point,fillcolor=black];\n"
                + topLevelActivity.getName()+ "_init" + " -> "
                + topLevelActivity.getName() + ";\n";
        // Flags are cleared before the walk so activities marked by an earlier graph are queued.
        BaseObject.clearFlags(modelCache.getActivities().values());
        // The activities are copied into a new set so that removing the main activity does not
        // change the model's map.
        Set<Registry> activities =
                new HashSet(modelCache.getActivities().values());
        String includedEdges = topLevelActivity.toDot()[1];
        activities.remove(topLevelActivity);
        for(Registry activity : activities) {
            //-------------------------------------------------------- add node
            if(activity.hasChildren())
            activityGraph +=
                    activity.getName()
                    + " [shape=ellipse,fillcolor=gray];\n";
            else activityGraph += activity.getName() + ";\n";
            //------------------------------------------------------ add edges
            includedEdges += activity.toDot()[1];
        }
        // Edge labels are added only when VERBOSE is above 0.
        activityGraph += "\nedge [color=gray,style=dashed" +
                        (((Short) options.get(ModelConstants.VERBOSE)) > 0 ?
                                ",label=\"included by\"" : "") +
                        "];\n" + includedEdges;
                    //------------------------------ add traversal edges
        TreeSet<Node> workQueue = new TreeSet();
        workQueue.add(topLevelActivity);
        activityGraph += "\nedge [color=black,style=solid" +
                         (((Short) options.get(ModelConstants.VERBOSE)) > 0 ?
                                ",label=\"succeeded by\"" : "") +
                         "];\n";
        while(!workQueue.isEmpty()) {
            Node nextActivity = workQueue.first();
            workQueue.remove(nextActivity);
            //-------------------------------------------------------- add node
            activityGraph += nextActivity.toDot()[0];
            // Flagging before the successors are scanned keeps self-loops and visited activities
            // from being queued again.
            nextActivity.markFlagged();
            //------------------------------------------------------ add edges
            for(Node successor : nextActivity.getEdges()) {
                if(!successor.isFlagged()) {
                    workQueue.add(successor);
                }
            }
        }
        LOGGER.log(Level.INFO, "... finished.");
        return activityGraph + "}";
    }
}

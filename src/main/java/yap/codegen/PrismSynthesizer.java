/*
 * Generates text fragments of a PRISM model and stores them under template placeholder keys:
 * reward structures, predicates, guarded commands for endangering, mitigating and resuming
 * critical events, and a listing of the risk space. The inherited model cache and options supply
 * the activities, events, mitigations, distance matrices and settings. loadActivityTuples has to
 * run before the generators, because it sets hazards, modes, activityTuples and agentModules.
 * activeNames is shared state: generateEndangerments resets it and adds the signals it emits, and
 * reward generation keeps only entries whose signals are in it. Flags on model objects mark what
 * was already emitted once; reset and the policy loops clear them.
 */
package yap.codegen;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import yap.formula.tree.CommandLineParser;
import yap.formula.tree.ConfigLoader;
import yap.formula.tree.ExpressionParser;
import yap.formula.tree.ExpressionRewriter;
import yap.matrix.Matrix;
import yap.matrix.TupleSpace;
import yap.model.expression.BaseObject;
import yap.model.expression.ExpressionStore;
import yap.model.expression.Node;
import yap.model.events.CriticalEvent;
import yap.model.events.FactorPhase;
import yap.model.events.Mitigation;
import yap.model.events.RiskLevel;
import yap.model.events.RiskModel;
import yap.model.events.RiskStructure;
import yap.model.graph.Registry;
import yap.model.graph.Transition;
import yap.model.graph.Value;
import yap.model.patterns.ExportType;
import yap.model.patterns.ItemType;
import yap.model.patterns.ModelConstants;
import yap.model.patterns.PropertyItem;

/**
 * Abstract base for PRISM synthesis. Subclasses supply generateExtra, generateSignalExtra and
 * generateResumeExtra, and may override prepareExtra and generateMitigations; the static helpers
 * read the inherited modelCache and options.
 */
public abstract class PrismSynthesizer extends BaseSynthesizer {

    /**
     * Item types that count as controllers, here human operators and agents. Used to find
     * controller nodes for activity tuples and MODULEHOOK placeholders.
     */
    protected final Set controllerTypes;
    /**
     * Holds only AGENT. modeGuard builds one activity term per node of these types, and
     * agentModules is collected with it.
     */
    protected final Set agentTypes;
    /**
     * Set by loadActivityTuples to every agent-typed descendant of the control loop.
     */
    protected Set agentModules;
    /**
     * Starts as an empty space and is replaced by the agent tuple space in loadActivityTuples;
     * generateEndangerments iterates it.
     */
    protected TupleSpace activityTuples;
    /**
     * Sorted factor specs; null until loadActivityTuples runs.
     */
    protected List hazards;
    /**
     * Row keys of the safety-mode distance matrix. generateRewards uses their count to scale
     * rewards when no mitFact matrix exists.
     */
    protected List modes;
    /**
     * Names of synchronisation signals used by emitted commands. Reward generation only writes
     * entries for names found here, so it must run after the commands are generated.
     */
    protected Set activeNames;

    public PrismSynthesizer(final RiskStructure rs) throws IOException {
        super(rs);
        // Both singletons are fetched with a null argument; they are assigned to inherited fields
        // that the static helpers also read.
        commandLineParser = CommandLineParser.getInstance(null);
        modelCache = ConfigLoader.getInstance(null);
        controllerTypes = new HashSet<>();
        controllerTypes.add(ItemType.HUMAN_OPERATOR);
        controllerTypes.add(ItemType.AGENT);
        agentTypes = new HashSet<>();
        agentTypes.add(ItemType.AGENT);
        activityTuples = new TupleSpace("Activities");
        activeNames = new HashSet<>();
    }

    protected final void reset() {
        // Clears the emitted flags on the control loop and all its descendants, the activities,
        // the factor specs and the modes, so that once-only commands can be emitted again. A new
        // activeNames set replaces the old one, so later reward filtering sees only signals added
        // after this call.
        modelCache.getControlLoop().clearFlag();
        BaseObject.clearFlags(modelCache.getActivityList(), modelCache.getSortedFactorSpecs(), modelCache.getModes().values(), modelCache.getControlLoop().getDescendants(true));
        activeNames = new HashSet<>();
    }

    // additional elements of placeholder map for PRISM synthesis
    @Override
    protected final Map getPlaceholders() {
        // Adds an empty default for every PRISM-specific key on top of the base placeholders, so
        // each key resolves even if no generator writes to it.
        Map result = super.getPlaceholders();

        result.put("ACTTYPE", "");
        result.put("CONTROLLER", "");
        result.put("GENMITCOMMAND", "");
        result.put("GENRESCOMMAND", "");
        result.put("GUARDEDCOMMANDS_END", "");
        result.put("GUARDEDCOMMANDS_MIS", "");
        result.put("GUARDEDCOMMANDS_MIT", "");
        result.put("GUARDEDCOMMANDS_RES", "");
        result.put("INISTATE", "");
        result.put("INPUTMODEL", "");
        result.put("LABELS", "");
        result.put("MAINMODULEHOOK", "");
        result.put("PHASEVAR", "");
        result.put("RISKSPACE", "");
        result.put("PREDICATES", "");
        result.put("PROPERTIES", "");
        result.put("PROPERTIES_POL", "");
        result.put("PROPERTY_PARAMS", "");
        result.put("REWARDS", "");
        result.put("SAFFUNVAR", "");
        result.put("SMTYPE", "");
        result.put("TYPES", "");

        // Keys hold escaped parentheses: a controller named "robot" yields the key
        // MODULEHOOK\(robot\). mitigationCommand and resumeCommand append to this exact key form,
        // so both places must build it the same way.
        for (Node controller : (Set<Node>) modelCache.getControlLoop().childrenOfType(controllerTypes, true)) {
            result.put("MODULEHOOK\\(" + controller.getName() + "\\)", "");
        }

        return result;
    }

    // create a collection of relevant activity tuples (agent tuples)
    protected final void loadActivityTuples() {
        // Precondition: the distance matrix named by the mode-prefix option must exist, which
        // hasRequiredParameters checks. Otherwise the cast result is null and reading its row keys
        // fails.
        hazards = modelCache.getSortedFactorSpecs();
        modes = ((Matrix) modelCache.getDistances().get(options.get(ModelConstants.MDL_MODE_PREFIX))).getRowKeys();
        TupleSpace agentTuples = new TupleSpace("AgentActivityTuples");
        TupleSpace allTuples = new TupleSpace("AllActivityTuples");
        Registry reg;

        // Each controller contributes the activities listed in its validActs entry. Names without
        // a registered activity are logged and skipped, and a controller with no known activity
        // adds no dimension to agentTuples.
        for (Node ctrl : (Set<Node>) modelCache.getControlLoop().childrenOfType(controllerTypes, true)) {
            List acts = this.validActivities(ctrl);
            List regs = new ArrayList<>();

            for (String act : (List<String>) acts) {
                if ((reg = (Registry) modelCache.getActivities().get(act)) != null) {
                    regs.add(reg);
                } else {
                    logger.log(Level.WARNING, "Unknown activity \"{0}\" may lead to (temporary) controller deadlocks.", act);
                }
            }
            if (!regs.isEmpty()) {
                agentTuples.addNamed(ctrl.getName(), regs);
            }
            // allTuples gives each controller that declares any activity the full activity list,
            // not just its valid ones. It serves only the diagnostic loop below, which logs at
            // FINE every tuple it yields that agentTuples lacks.
            if (!acts.isEmpty() && !modelCache.getActivityList().isEmpty()) {
                allTuples.addNamed(ctrl.getName(), new ArrayList(modelCache.getActivityList()));
            }
        }
        while (allTuples.hasNext()) {
            List tuple = allTuples.nextTuple();

            if (!agentTuples.containsTuple(tuple)) {
                logger.log(Level.FINE, "Invalid activity tuple \"{0}\" may lead to (temporary) controller deadlocks.", tuple.toString());
            }
        }

        // Only the agent tuples are kept for synthesis. An empty result only logs a warning and
        // names the known activities so they can be added to validActs.
        activityTuples = agentTuples;
        if (activityTuples.isEmpty()) {
            logger.log(Level.WARNING, "Missing activities can cause malformed synthesis results."
                    + " To avoid this, e.g., include {0} in \"validActs\" attribute of a loop item.", modelCache.getActivities().keySet().toString());
        }
        agentModules = modelCache.getControlLoop().childrenOfType(agentTypes, true);
    }

    /**
     * Returns true only when both the mode and the activity distance matrices, keyed by their
     * option values, are present. Otherwise it logs SEVERE and returns false, which callers treat
     * as a stop condition.
     */
    protected static boolean hasRequiredParameters() {
        if (!modelCache.getDistances().containsKey(options.get(ModelConstants.MDL_MODE_PREFIX)) || !modelCache.getDistances().containsKey(options.get(ModelConstants.MDL_ACTIVITY_PREFIX))) {
            logger.log(Level.SEVERE, "Weight matrices for activities or/and safety modes not available from {0}. Synthesis stopped.", options.get(ModelConstants.MODEL));
            return false;
        }
        return true;
    }

    protected void prepareExtra() {
        // The default hook only prepares the inherited risk space, which riskSpace later lists.
        initRiskSpace();
    }

    // PRISM rewards blocks
    // ============================================================================
    private static String rewardBlock(final String name, final String note, final String content) {
        // Returns an empty string for blank content, so no empty rewards block is written. For
        // name "prod", note "Productivity" and content "[a] true : 1;\n" the result is "//
        // Productivity\nrewards \"prod\"\n[a] true : 1;\nendrewards\n\n".
        String result = "";

        if (!content.isBlank()) {
            result += (!note.isBlank()) ? "// " + note + "\n" : "";
            result += "rewards \"" + name + "\"\n" + content + "endrewards\n\n";
        }

        return result;
    }

    protected final String rewardBlockFor(final PropertyItem prop, final String content) {
        // Uses the property's name as the reward structure name and its description as the note.
        return rewardBlock(prop.getName(), prop.getDescription(), content);
    }

    protected void generateRewards(final Map placeholders) {
        // Builds three groups of reward blocks and concatenates them into REWARDS: per-column
        // blocks from the "rewards" weight matrix, a severity block, and per-property blocks
        // derived from mitigations. Signal-based entries are filtered by activeNames, and the
        // branch without mitFact uses modes, so loadActivityTuples and command generation must
        // come first.
        logger.log(Level.INFO, "Generating reward structures ...");

        String prod = "";
        String sev = "";
        Matrix rew = modelCache.getWeightMatrix("rewards");

        // nominal productivity and severities, if defined
        // --------------------------------------------------------------------------------
        if (rew != null) {
            // These attributes become block notes later through getAttribute. eff_plant_time gets
            // a description only in the multi-event-concurrent design.
            rew.setAttribute("prod", "Productivity of nominal actions");
            if (options.isSettingEqual(ModelConstants.CTR_DESIGN, "multi-event-concurrent")) {
                rew.setAttribute("eff_plant_time", "Time the actors are effectively working");
            }

            List<String> cols = new ArrayList<>(rew.getColumnKeys());
            // Guard columns hold extra row conditions, not reward values. "guard" applies to every
            // column of its row and "guard_<col>" to one column.
            cols.removeIf(col -> col.startsWith("guard")); // ignore guard columns

            for (String col : cols) {
                String event = col;
                String content = "";
                String guard = "";
                String weight = "";

                // The event name follows the "risk_" prefix: "risk_collision" gives event
                // "collision" and the extra guard "& (RCE_collision-expr | CE_collision-expr)". If
                // the event has a "sev" value, that value becomes an extra factor.
                if (col.startsWith("risk_")) { // risk columns refer to event names
                    event = col.substring(5);
                    guard = " & (" + ExpressionStore.getExpression("RCE_" + event) + " | " + ExpressionStore.getExpression("CE_" + event) + ")";
                    if (modelCache.getFactorSpecMap().containsKey(event) && ((CriticalEvent) modelCache.getFactorSpecMap().get(event)).hasKey("sev")) {
                        weight = " * " + ((Value) ((CriticalEvent) modelCache.getFactorSpecMap().get(event)).lookup("sev")).getValue();
                    }
                }

                for (String row : (List<String>) rew.getRowKeys()) {
                    // For PDTMCALLDPS output, rows whose action has no emitted signal are dropped.
                    if (options.isSettingEqual(ModelConstants.OUT_FORMAT, ExportType.PDTMCALLDPS) && !activeNames.contains(row)) {
                        continue; // omit inactive actions
                    }
                    String condition = "[" + row + "] ";
                    // The guard is !CYCLEEND conjoined with the non-blank row guard, column guard
                    // and event guard. It is parsed, negations are pushed inward, it is flattened
                    // and its outer parentheses are removed before it is described. Row "pick"
                    // with guard "x>0" on a plain column gives "[pick] " plus the simplified
                    // "!<CYCLEEND> & x>0".
                    condition += ExpressionRewriter.stripParentheses(ExpressionRewriter.flatten(ExpressionRewriter.pushNegation(ExpressionParser.getInstance().parse("!" + ExpressionStore.getExpression("CYCLEEND")
                            + (rew.hasElement(row, "guard") && !((String) rew.getElement(row, "guard")).isBlank() ? " & " + (String) rew.getElement(row, "guard") : "")
                            + (rew.hasElement(row, "guard_" + col) && !((String) rew.getElement(row, "guard_" + col)).isBlank() ? " & " + (String) rew.getElement(row, "guard_" + col) : "") + guard)))).describe();

                    // The mitFact matrix has mode rows and event columns. For non-risk columns the
                    // event is the column name itself, so only columns named like events match.
                    if (modelCache.getWeightMatrix("mitFact") != null) { // if available, use separate matrix for mitigation factors
                        Matrix mit = modelCache.getWeightMatrix("mitFact");

                        for (String mode : (List<String>) mit.getRowKeys()) {
                            if (mit.hasElement(mode, event)) {
                                try {
                                    // If both values parse as numbers, a zero in either drops the
                                    // line. If either fails to parse, it is treated as a PRISM
                                    // parameter and the line is always written. With rew "2", mit
                                    // "0.5", sev 3.0 and mode m1: "... & mode=m1\t: 0.5 * 2 *
                                    // 3.0;".
                                    if (Double.parseDouble((String) rew.getElement(row, col)) != 0 && Double.parseDouble((String) mit.getElement(mode, event)) != 0) {
                                        String modecond = options.get(ModelConstants.MDL_MODE_PREFIX) + "=" + mode;
                                        content += condition + " & " + modecond + "\t: " + (String) mit.getElement(mode, event) + " * " + (String) rew.getElement(row, col) + weight + ";\n";
                                    }
                                } catch (NumberFormatException ex) { // must be a parameter
                                    String modecond = options.get(ModelConstants.MDL_MODE_PREFIX) + "=" + mode;
                                    content += condition + " & " + modecond + "\t: " + (String) mit.getElement(mode, event) + " * " + (String) rew.getElement(row, col) + weight + ";\n";
                                }
                            }
                        }

                    } else { // otherwise use current safety mode as factor
                        // Scales the reward linearly with the mode variable, assumed to range from
                        // 0 to n-1 for n modes. With 3 modes and value 4 the line is "4 *
                        // (2-mode)/2", which gives 4 at mode 0 and 0 at mode 2.
                        content += condition + "\t: " + (String) rew.getElement(row, col) + " * (" + (modes.size() - 1) + "-" + (String) options.get(ModelConstants.MDL_MODE_PREFIX) + ")/" + (modes.size() - 1) + weight + ";\n";
                    }
                }
                // The note is the column's attribute if set, otherwise a risk description for
                // risk_ columns, otherwise the column name. Blocks with empty content vanish in
                // rewardBlock.
                prod += rewardBlock(col, (rew.getAttribute(col) != null) ? rew.getAttribute(col) : (col.startsWith("risk_")) ? "Risk of " + event + "-mishap when performing nominal action ..." : col, content);
            }
        }

        // risks and P(*mishap), if defined
        // --------------------------------------------------------------------------------
        for (CriticalEvent he : (List<CriticalEvent>) modelCache.getSortedFactorSpecs()) {
            // Only events with a defined severity get severity rewards. In multi-event-concurrent
            // design an unlabelled entry rewards the mishap phase expression with the severity.
            if (((Value) he.getAttributes().get("sev")).getValue() != RiskLevel.UNDEFINED) {

                if (options.isSettingEqual(ModelConstants.CTR_DESIGN, "multi-event-concurrent")) {
                    sev += "[] " + he.render(ExportType.PRISM, FactorPhase.MISHAP) + "\t: " + ((Value) he.getAttributes().get("sev")).getValue() + ";\n"; // event mishap severity for multi-event synthesis
                }
                if (he.hasKey("mis") && he.hasKey("prob")) {
                    // "mis" lists action names separated by "|", with optional spaces around it:
                    // "grab | place" gives grab and place. Each active one is rewarded with the
                    // severity while the event is not yet in mishap and CE holds, or RCE also when
                    // the event's inv is set.
                    String[] mis = ((String) ((Value) he.lookupValue("mis")).getValue()).split("\\s*\\|\\s*");

                    for (int i = 0, count = mis.length; i < count; i++) {
                        if (activeNames.contains(mis[i])) {
                            sev += "[" + mis[i] + "] "
                                    + ExpressionRewriter.stripParentheses(ExpressionRewriter.flatten(ExpressionRewriter.pushNegation(ExpressionParser.getInstance().parse("(!" + he.render(ExportType.PRISM, FactorPhase.MISHAP)
                                            + " & (" + ExpressionStore.getExpression("CE_" + he.getName())
                                            + (he.getInv().isSet() ? " | " + ExpressionStore.getExpression("RCE_" + he.getName()) : "")
                                            + "))")))).describe() + "\t: " + ((Value) he.getAttributes().get("sev")).getValue() + ";\n";
                        }
                    }
                }
            } else if (he.isActive()) {
                // An active event without a defined severity still gets a constant entry of 1,
                // marked in the output as needing adjustment.
                sev += ExpressionStore.getExpression("CE_" + he.getName()) + "\t: 1; // Please, adjust! \n";
            }
        }
        // The productivity blocks come first, followed by the severity block.
        String severity = prod + rewardBlockFor(PropertyItem.SEVERITY, sev);

        // *mis, *resp, *ext, *du
        // --------------------------------------------------------------------------------
        prod = "";
        // Maps each property kind to its accumulated entries. prod was emptied just above and now
        // collects risk-reduction entries instead. RISK_RED is only a key in the
        // multi-event-concurrent design.
        Map props = new HashMap<>();
        props.put(PropertyItem.DISRUPTION, "");
        props.put(PropertyItem.EFFORT, "");
        props.put(PropertyItem.NUISANCE, "");
        props.put(PropertyItem.DURATION, "");

        if (options.isSettingEqual(ModelConstants.CTR_DESIGN, "multi-event-concurrent")) {
            props.put(PropertyItem.RISK_RED, "");
        }

        for (CriticalEvent he : (List<CriticalEvent>) modelCache.getSortedFactorSpecs()) {
            // Mitigations, resumptions and alleviations are handled alike for the property rewards
            // below.
            Set occMs = he.getMitigations();
            occMs.addAll(he.getResumptions());
            occMs.addAll(he.getAlleviations());

            // REWGUARD_<event> is the negation of the event being inactive or in mishap. It is
            // defined and emitted as a predicate so reward guards can refer to it by name.
            ExpressionStore.defineGeneric("REWGUARD_" + he.getName(), "!" + he.render(ExportType.PRISM, FactorPhase.INACTIVE, FactorPhase.MISHAP));
            addSection(placeholders, "PREDICATES", "", ExpressionStore.format("REWGUARD_" + he.getName()));

            for (Mitigation mit : (Set<Mitigation>) occMs) {
                // type-specific rewards
                for (Map.Entry item : (Set<Map.Entry>) props.entrySet()) {
                    String propRew = "";
                    Set names = new HashSet<>(); // "state-space" for counting

                    // Chooses which signals count for each property: disruption, effort and risk
                    // reduction use the mode and resume signals; nuisance uses only function
                    // signals; every other property, such as duration, also adds the activation
                    // signals.
                    if (((PropertyItem) item.getKey()).equals(PropertyItem.DISRUPTION) || ((PropertyItem) item.getKey()).equals(PropertyItem.EFFORT) || ((PropertyItem) item.getKey()).equals(PropertyItem.RISK_RED)) {
                        names.addAll(modeSignals(mit));
                        names.addAll(resumeSignals(he, mit));
                    } else if (((PropertyItem) item.getKey()).equals(PropertyItem.NUISANCE)) {
                        names = funSignals(mit);
                    } else {
                        names = activatedSignals(he);
                        names.addAll(modeSignals(mit));
                        names.addAll(funSignals(mit));
                        names.addAll(resumeSignals(he, mit));
                    }
                    for (String name : (Set<String>) names) {
                        if (activeNames.contains(name)) {
                            // The risk-reduction entry is half the severity, on transitions where
                            // the event is activated, mitigated or pre-resumed; severity 4.0 gives
                            // 2.0. It goes to prod, not propRew.
                            if (((PropertyItem) item.getKey()).equals(PropertyItem.RISK_RED)) { // risk reduction: 0.5 * severity
                                if (((Value) he.lookupValue("sev")).getValue() != RiskLevel.UNDEFINED) {
                                    Double value = (Double) ((Value) he.lookupValue("sev")).getValue();
                                    prod += "[" + name + "] " + he.render(ExportType.PRISM, FactorPhase.ACTIVATED, FactorPhase.MITIGATED, FactorPhase.PRERESUMED) + "\t: " + 0.5 * value + ";\n";
                                }
                            } else if (((PropertyItem) item.getKey()).equals(PropertyItem.DURATION)) { // increment duration
                                // The duration weight defaults to 1 and is replaced by the
                                // mitigation's value under the property's name. Each counted
                                // signal adds weight times micro.
                                Double weight = 1.;
                                if (mit.hasKey(((PropertyItem) item.getKey()).getName())) {
                                    weight = (Double) ((Value) mit.lookupValue(((PropertyItem) item.getKey()).getName())).getValue();
                                }
                                propRew += "[" + name + "] " + "true \t: " + weight + " * micro;\n";
                            } else {
                                // The mitigation's value is split evenly over the collected
                                // signals: an effort of 3 with two signals writes "3 / 2" on each.
                                // Mitigations without a value for the property add nothing.
                                if (mit.hasKey(((PropertyItem) item.getKey()).getName())) {
                                    propRew += "[" + name + "] " + ExpressionStore.getExpression("REWGUARD_" + he.getName()) + "\t: " + ((Value) mit.lookupValue(((PropertyItem) item.getKey()).getName())).getValue() + " / " + names.size() + ";\n";
                                }
                            }
                        }
                    }

                    // In multi-event-concurrent design, a mitigation with a function and a value
                    // for the property also gets a state-reward line. It is written commented out,
                    // as the output comment explains.
                    if (options.isSettingEqual(ModelConstants.CTR_DESIGN, "multi-event-concurrent")
                            && mit.hasKey(((PropertyItem) item.getKey()).getName())
                            && mit.getFunction().isSet()) { // also count adapted mitigation functions
                        propRew += "// !" + he.render(ExportType.PRISM, FactorPhase.INACTIVE) + " & " + mit.getFunction().toExpression()
                                + "\t:" + ((Value) mit.lookupValue(((PropertyItem) item.getKey()).getName())).getValue() + "; // Commented (PRISM optimisation queries don't allow state rewards.)\n";
                    }

                    if (!propRew.isBlank()) {
                        // Appends to the entry accumulated so far under a header naming the event
                        // and the mitigation, so one property block gathers all events.
                        props.put(item.getKey(), (String) item.getValue() + "// " + he.getName() + "-mode: " + mit.getName() + "\n" + propRew);
                    }
                }
            }

            // risk reduction: keep track of residual severity
            if (((Value) he.lookupValue("sev")).getValue() != RiskLevel.UNDEFINED) {
                // Every active activation or mitigation signal gets twice the severity while CE
                // holds; severity 4.0 gives 8.0. Together with the half-severity entries above,
                // this tracks the residual severity.
                Double sevValue = (Double) ((Value) he.lookupValue("sev")).getValue();

                for (String name : (Set<String>) activatedSignals(he)) {
                    if (activeNames.contains(name)) {
                        prod += "[" + name + "]\t" + ExpressionStore.getExpression("CE_" + he.getName()) + "\t: " + (2 * sevValue) + ";\n";
                    }
                }
            }
        }
        if (options.isSettingEqual(ModelConstants.CTR_DESIGN, "multi-event-concurrent")) { // risk reduction for multi-event synthesis
            // Replaces the RISK_RED placeholder content with the collected entries. In other
            // designs the contents of prod are discarded.
            props.put(PropertyItem.RISK_RED, prod);
        }
        // Blocks follow HashMap iteration order, so the order of the property blocks is not fixed.
        for (Map.Entry item : (Set<Map.Entry>) props.entrySet()) {
            severity += rewardBlock(((PropertyItem) item.getKey()).getName(), ((PropertyItem) item.getKey()).getDescription(), (String) item.getValue());
        }
        // add all rewards
        addSection(placeholders, "REWARDS", "", severity);
    }

    protected abstract void generateExtra(final Map placeholders);

    // policy space synthesis code
    // ============================================================================
    protected final void generatePrismPolicy(final Map placeholders) {
        // GENMITCOMMAND and GENRESCOMMAND are emptied first because the helpers append to them.
        // Activity-specific commands are collected in ctrl and stored under GUARDEDCOMMANDS.
        logger.log(Level.INFO, "Synthesising PRISM policy space ...");

        String ctrl = "";
        placeholders.put("GENMITCOMMAND", "");
        placeholders.put("GENRESCOMMAND", "");

        // phases and activity commands for single controller policy given activities, actions and hazards
        for (Registry activity : (List<Registry>) modelCache.getActivityList()) {
            String command = "";
            String comment = "";

            // An event gets a heading comment only when it has both mitigations and resumptions.
            for (CriticalEvent he : (Collection<CriticalEvent>) activity.getItems().values()) {
                String items = "";

                if (!he.getMitigations().isEmpty() && !he.getResumptions().isEmpty()) {
                    comment += "\n// Hazard " + he.getName();
                    comment += (!he.getNote().isBlank()) ? " (" + he.getNote() + ")" : "";
                }
                for (Mitigation fc : (Set<Mitigation>) he.getMitigations()) {
                    String target = activity.getName();
                    String update = "";
                    // The target activity comes from the mitigation's activity attribute. It is
                    // used only when the distance from the current activity is 0 or more;
                    // otherwise the update keeps the current activity. A missing matrix entry
                    // raises ArrayIndexOutOfBoundsException, which is logged, and then no activity
                    // update is written.
                    Value v = (Value) fc.getAttributes().get(options.get(ModelConstants.MDL_ACTIVITY_PREFIX));

                    if (v != null) {
                        Matrix m = (Matrix) modelCache.getDistances().get(options.get(ModelConstants.MDL_ACTIVITY_PREFIX));
                        try {
                            if ((Double) m.getElement(activity.getName(), (String) v.getValue()) >= 0) {
                                target = (String) v.getValue();
                            }
                            update = "(" + options.get(ModelConstants.MDL_ACTIVITY_PREFIX) + "'=" + target + ")&";
                        } catch (ArrayIndexOutOfBoundsException exc) {
                            logger.log(Level.SEVERE, "Distance between \"{0}\" and \"{1}\" not defined. Omitting activity update.", new Object[]{activity.getName(), (String) v.getValue()});
                        }
                    }
                    // The endangerment command is written while the event is unflagged. The event
                    // is flagged only after a mitigation without a function emits its general
                    // command, so if every mitigation has a function, the command repeats for each
                    // one.
                    if (!he.isFlagged()) { // collect endangerments for controller policy
                        items += "\n// " + he.getName() + ":endanger\n"
                                + "[si_" + he.getName() + "occurs] " + modeGuard(activity, target, null) + " & CE_" + he.getName() + " -> " + update + "(premit_act'=sact)&(" + he.getName() + "p'=act);\n";
                    }
                    // Per mode, a mitigation with a function yields a mode-guarded command. One
                    // without a function yields a single general command without a mode guard,
                    // kept once by the mitigation's flag.
                    for (String mode : (List<String>) ((Matrix) modelCache.getDistances().get(options.get(ModelConstants.MDL_MODE_PREFIX))).getRowKeys()) {
                        String mitigation = "";

                        if (!he.isFlagged()) {
                            command = "// " + he.getName() + ":mitigate (from " + activity.getName() + "/" + mode + ")\n";
                        }

                        // mitigation functions
                        if (null != fc.getFunction() && fc.getFunction().isSet()) {
                            mitigation += mitigationCommand(placeholders, activity, he, mode, fc, target);
                        } else if (!fc.isFlagged()) { // collect general mitigation commands for controller
                            // Passing a null mode omits both the mode guard and the mode update
                            // from the general command.
                            placeholders.put("GENMITCOMMAND", (String) placeholders.get("GENMITCOMMAND") + command + mitigationCommand(placeholders, activity, he, null, fc, target));
                            he.markFlagged();
                            fc.markFlagged();
                        }
                        // The heading is consumed once it has been used, so it is not repeated for
                        // the next mode.
                        if (!mitigation.isBlank()) {
                            items += command + mitigation;
                            command = "";
                        }

                        // resumption functions
                        String resumption = "";
                        // Resumption commands are built for every mode row, once per resumption.
                        for (Mitigation unc : (Set<Mitigation>) he.getResumptions()) {
                            resumption += resumeCommand(placeholders, activity, he, mode, unc);
                        }
                        if (!resumption.isBlank()) {
                            items += "// " + he.getName() + ":resume (from " + activity.getName() + "/" + mode + ")\n" + resumption;
                        }
                    }
                }
                // Clearing the mitigation flags after each event lets the next event or activity
                // emit general commands for shared mitigations again.
                BaseObject.clearFlags(he.getMitigations());

                if (!items.isBlank()) {
                    comment += items;
                }
            }
            // Event flags are cleared per activity, so each activity writes its own endangerment
            // commands.
            BaseObject.clearFlags(activity.getItems().values());

            // Activities without items or without generated text get no section.
            if (!activity.getItems().isEmpty() && !comment.isBlank()) {
                ctrl += "/".repeat(80) + "\n// Activity " + activity.getName() + "\n" + comment + "\n";
            }
        }
        placeholders.put("GUARDEDCOMMANDS", ctrl);
        // The separator and heading are added only when general commands were collected.
        if (!((String) placeholders.get("GENMITCOMMAND")).isBlank()) {
            placeholders.put("GENMITCOMMAND", "/".repeat(80) + "\n// cross-activity mitigations\n" + (String) placeholders.get("GENMITCOMMAND"));
        }
        if (!((String) placeholders.get("GENRESCOMMAND")).isBlank()) {
            placeholders.put("GENRESCOMMAND", "/".repeat(80) + "\n// cross-activity resumptions\n" + (String) placeholders.get("GENRESCOMMAND"));
        }
    }

    /**
     * Builds one mitigation command; a null mode builds the general form. A mode attribute on the
     * mitigation becomes a mode update when its distance from the current mode is 0 or more. The
     * guard requires the event phase to be act or mit, and the update sets it to mit. Mitigation
     * "fall" with no mode, no function and null mode gives "[si_fallmitigate] (fallp=act |
     * fallp=mit) -> (fallp'=mit);".
     */
    private String mitigationCommand(final Map placeholders, final Registry activity, final CriticalEvent he, final String mode, final Mitigation fc, final String targetAct) {
        String target = mode;
        String mitigation = "";
        Value v = (Value) fc.getAttributes().get(options.get(ModelConstants.MDL_MODE_PREFIX));

        if (v != null && mode != null) {
            Matrix m = (Matrix) modelCache.getDistances().get(options.get(ModelConstants.MDL_MODE_PREFIX));
            try {
                if ((Double) m.getElement(mode, (String) v.getValue()) >= 0) {
                    target = (String) v.getValue();
                }
                mitigation = "(" + options.get(ModelConstants.MDL_MODE_PREFIX) + "'=" + target + ")&";
            } catch (ArrayIndexOutOfBoundsException exc) {
                logger.log(Level.SEVERE, "Distance between \"{0}\" and \"{1}\" not defined. Omitting safety mode update.", new Object[]{mode, (String) v.getValue()});
            }
        }
        String signal = "[";
        // A mitigation with its own mode synchronises on s_<mode>. Every controller of the
        // activity's system then gets a hook that copies sact into its <first letter>act variable:
        // controller "robot" gets "(ract'=sact)".
        if (fc.getMode() != null && fc.getMode().isSet()) {
            signal += "s_" + fc.getMode();

            // The system flag keeps these hooks from being added more than once per system.
            if (!activity.getSystem().isFlagged()) {
                for (Node ctrl : (Set<Node>) activity.getSystem().childrenOfType(controllerTypes, true)) {
                    String sobs = "[s_" + fc.getMode() + "] " + "true -> (" + ctrl.getName().substring(0, 1) + "act'=sact);\n";
                    placeholders.put("MODULEHOOK\\(" + ctrl.getName() + "\\)", (String) placeholders.get("MODULEHOOK\\(" + ctrl.getName() + "\\)") + sobs);
                }
                activity.getSystem().markFlagged();
            }
        } else {
            signal += "si_" + he.getName() + "mitigate";
        }
        mitigation = signal + "] "
                + ((mode != null) ? modeGuard(activity, targetAct, mode) + " & " : "")
                + "(" + he.getName() + "p=act | " + he.getName() + "p=mit) -> " + mitigation;
        // The mitigation function, if set, is placed before the phase update.
        if (null != fc.getFunction() && fc.getFunction().isSet()) {
            mitigation += fc.getFunction() + "&";
        }
        return mitigation + "(" + he.getName() + "p'=mit);\n";
    }

    /**
     * Builds up to four commands for one resumption: a function command, a mode resumption, an
     * activity resumption, and the final return to inact. They appear in that order, with the last
     * one written only when it is guarded. Matrix lookups and variable names come from the
     * attribute names here, not from the option values.
     */
    private String resumeCommand(final Map placeholders, final Registry activity, final CriticalEvent he, final String mode, final Mitigation fc) {
        String target = mode;
        String mitigation = "";

        // resume to normal activity
        String actUpdate = activity.getName();
        Value a = (Value) fc.getAttributes().get(options.get(ModelConstants.MDL_ACTIVITY_PREFIX));

        if (a != null) {
            // The activity resumption requires CE to be false and the phase to be sfd. It moves
            // the activity to the target when the distance from the current activity is 0 or more,
            // otherwise it keeps the current activity.
            Matrix m = (Matrix) modelCache.getDistances().get(a.getName());

            try {
                if ((Double) m.getElement(activity.getName(), (String) a.getValue()) >= 0) {
                    actUpdate = (String) a.getValue();
                }
                mitigation += "[si_" + he.getName() + "resact] "
                        + modeGuard(activity, actUpdate, mode) + " & !CE_" + he.getName()
                        + " & " + he.getName() + "p=sfd -> " + "(" + a.getName() + "'=" + actUpdate + ");\n";
            } catch (ArrayIndexOutOfBoundsException exc) {
                logger.log(Level.SEVERE, "Distance between \"{0}\" and \"{1}\" not defined. Omitting activity update.", new Object[]{activity.getName(), (String) a.getValue()});
            }
        } else {
            logger.log(Level.FINE, "Resumption mode \"{0}\" is missing target for parameter \"{1}\".", new Object[]{fc.getName(), options.get(ModelConstants.MDL_ACTIVITY_PREFIX)});
        }
        String resume = "";

        // mitigation functions
        String resPostAct = FactorPhase.MITIGATED.suffix();
        // A resumption with a function gets a command that moves the phase from mit or sfd to sfd.
        // Such a resumption makes the mode resumption wait for the PRERESUMED suffix instead of
        // the MITIGATED one.
        if (fc.getFunction() != null && fc.getFunction().isSet()) {
            resume += "[si_" + he.getName() + "fun] " + modeGuard(activity, actUpdate, mode) + " & (" + he.getName() + "p=mit | " + he.getName() + "p=sfd)" + ((fc.getGuard() != null && fc.getGuard().isSet()) ? " & " + fc.getGuard() : "") + " -> "
                    + fc.getFunction() + "&(" + he.getName() + "p'=sfd);\n";
            resPostAct = FactorPhase.PRERESUMED.suffix();
        }

        // resumption mode activation
        Value v = (Value) fc.getAttributes().get(options.get(ModelConstants.MDL_MODE_PREFIX));
        if (v != null) {
            Matrix m = (Matrix) modelCache.getDistances().get(v.getName());
            try {
                // Unlike the mitigation side, the mode target is accepted here when its distance
                // from the current mode is 0 or less; otherwise the command keeps the current
                // mode.
                if ((Double) m.getElement(mode, (String) v.getValue()) <= 0) {
                    target = (String) v.getValue();
                }
                resume += "[si_" + he.getName() + "resmod] "
                        + modeGuard(activity, actUpdate, mode) + " & !CE_" + he.getName()
                        + " & " + he.getName() + "p=" + resPostAct + " -> " + "(" + v.getName() + "'=" + target + ");\n";
            } catch (ArrayIndexOutOfBoundsException exc) {
                logger.log(Level.SEVERE, "Distance between \"{0}\" and \"{1}\" not defined. Omitting safety mode update.", new Object[]{mode, (String) v.getValue()});
            }
        } else {
            logger.log(Level.WARNING, "Resumption mode \"{0}\" is missing target for parameter \"{1}\".", new Object[]{fc.getName(), options.get(ModelConstants.MDL_MODE_PREFIX)});
        }

        resume += mitigation;
        String signal = (fc.getMode() != null && fc.getMode().isSet()) ? "[" + "s_" + fc.getMode() : "[" + "si_" + he.getName() + "resume";
        String guard = "";

        // A guard exists only when the resumption has an activity attribute. Unguarded commands go
        // to GENRESCOMMAND once per resumption, using its flag. Guarded ones are added to this
        // activity's output every time.
        if (a != null) {
            guard += modeGuard(activity, actUpdate, mode) + " & ";
        }
        mitigation = signal + "] " + guard + "!CE_" + he.getName() + " & " + he.getName() + "p=sfd -> " + "(" + he.getName() + "p'=inact);\n";

        // collect general resumption commands for controller synthesis
        if (!fc.isFlagged()) {
            // Controller hooks for s_<mode> are added here, deduplicated only by the resumption's
            // flag and not by a system flag.
            if (fc.getMode() != null && fc.getMode().isSet()) {
                for (Node ctrl : (Set<Node>) activity.getSystem().childrenOfType(controllerTypes, true)) {
                    String sobs = "[s_" + fc.getMode() + "] " + "true -> (" + ctrl.getName().substring(0, 1) + "act'=sact);\n";
                    placeholders.put("MODULEHOOK\\(" + ctrl.getName() + "\\)", (String) placeholders.get("MODULEHOOK\\(" + ctrl.getName() + "\\)") + sobs);
                }
            }
            if (guard.isBlank()) {
                placeholders.put("GENRESCOMMAND", (String) placeholders.get("GENRESCOMMAND") + mitigation);
            }
            fc.markFlagged();
        }
        // collect activity-specific resumption commands for activity synthesis
        if (!guard.isBlank()) {
            resume += mitigation;
        }
        return resume;
    }

    /**
     * Or-combines one term per agent of the activity's system with activity=action, wraps the
     * result in parentheses when an action is given or there are several agent terms, and then
     * adds the mode. Agents "arm" and "base", activity "weld", action "weld" and mode "m1" give
     * "(aact=weld | bact=weld | activity=weld) & mode=m1" when the prefixes are activity and mode.
     * The agent terms always use the activity's name, not the action.
     */
    private String modeGuard(final Registry activity, final String action, final String mode) {
        String guard = "";
        int count = 0;

        for (Node ctrl : (Set<Node>) activity.getSystem().childrenOfType(agentTypes, true)) {
            guard += ((count++ > 0) ? " | " : "") + ctrl.getName().substring(0, 1) + "act=" + activity.getName();
        }
        if (action != null) {
            // The action term is or-ed with the agent terms, if there are any.
            guard += ((count > 0) ? " | " : "") + options.get(ModelConstants.MDL_ACTIVITY_PREFIX) + "=" + action;
        }
        guard = ((action != null || count > 1) ? "(" + guard + ")" : guard);

        if (mode != null) {
            guard += " & " + options.get(ModelConstants.MDL_MODE_PREFIX) + "=" + mode;
        }
        return guard;
    }

    /**
     * Returns the no-op update "true" unless four checks pass: the transition has the attribute;
     * its distance from val is 0 or more (or 0 or less when neg is set); the target is in sel, or
     * sel is empty; and the target differs from val. Then the result is "(" + guard +
     * key'=target)". For key "mode", val "m0" and target "m2" at distance 1.0 the result is
     * "(mode'=m2)".
     */
    protected static String attributeUpdate(final String key, final String val, final Transition tr, String guard, final List sel, final boolean neg) {
        String upd = "true";
        Value v = (Value) tr.getAttributes().get(key);

        if (v != null) {
            Matrix metric = (Matrix) modelCache.getDistances().get(key);
            try {
                if ((!neg && (Double) metric.getElement(val, (String) v.getValue()) >= 0)
                        || (neg && (Double) metric.getElement(val, (String) v.getValue()) <= 0)) {
                    if (sel.isEmpty() || sel.contains((String) v.getValue())) {
                        if (!val.equals((String) v.getValue())) {
                            upd = "(" + guard + key + "'=" + (String) v.getValue() + ")";
                        }
                    }
                }
            } catch (ArrayIndexOutOfBoundsException exc) {
                logger.log(Level.SEVERE, "Distance between \"{0}\" and \"{1}\" not defined. Omitting \"{2}\" update.", new Object[]{val, (String) v.getValue(), key});
            }
        }
        return upd;
    }

    protected final String attributeUpdateSimple(final String key, final String val, final Transition tr, final boolean neg) {
        // Calls attributeUpdate with an empty guard prefix and an empty selection list, so no
        // selection filter applies.
        return attributeUpdate(key, val, tr, "", new ArrayList(), false);
    }

    /**
     * Splits the validActs entry at "|" with surrounding whitespace: "pick | place" gives [pick,
     * place]. A node without the entry gives an empty list.
     */
    protected static List validActivities(final Node ctrl) {
        List activities = new ArrayList<>();
        Value v;

        if ((v = ctrl.getEntry("validActs")) != null) {
            activities.addAll(Arrays.asList(((String) v.getValue()).split("\\s*\\|\\s*")));
        }
        return activities;
    }

    /**
     * The tuple maps controller names to activities and becomes a conjunction of <first
     * letter>act=<activity> terms in map order: {robot→weld, human→load} may yield "ract=weld &
     * hact=load".
     */
    protected static String emitModeGuard(final Map tuple) {
        String guard = "";
        int count = 0;

        for (Map.Entry entry : (Set<Map.Entry>) tuple.entrySet()) {
            guard += (count++ > 0 ? " & " : "") + ((String) entry.getKey()).substring(0, 1) + "act=" + ((Registry) entry.getValue()).getName();
        }
        return guard;
    }

    protected final void riskSpace(final Map placeholders) {
        // Lists the risk space entries numbered from 1 under a header with the total count, each
        // rendered in the CSICOBOT format.
        String names = "Relevant risk states (" + riskSpace.size() + "): " + System.lineSeparator();
        int count = 1;

        for (Map.Entry entry : (Set<Map.Entry>) riskSpace.entrySet()) {
            names += count++ + ": " + ((RiskModel) entry.getValue()).render(ExportType.CSICOBOT, null) + ";" + System.lineSeparator();
        }
        addSection(placeholders, "RISKSPACE", "", names);
    }

    /**
     * Picks an initial mode for handling event he. It starts from row 0 of the mode matrix and
     * takes the mitigation's mode attribute if present. If sel is non-empty and lacks the choice,
     * it picks a candidate from sel. Finally it adjusts the choice toward mitigation modes of the
     * other activated events, staying within sel.
     */
    protected static String chooseMode(final String modeNames, final RiskModel rm, final CriticalEvent he, final Mitigation fc, final List sel) {

        // risk model: initial mode
        Set risks = new HashSet<>();
        risks.addAll(rm.getFactorsWithPhase(FactorPhase.ACTIVATED));
        // The event being handled is excluded, so only the other activated events influence the
        // choice.
        risks.remove(he);

        // risk minimising initial mode choice (initial mode is row 0 by default)
        Matrix phys = (Matrix) modelCache.getDistances().get(modeNames);
        // Row 0 of the mode matrix is the default initial mode.
        String selected = phys.getRowKey(0);
        Value v;

        if ((v = (Value) fc.getAttributes().get(modeNames)) != null) { // pick mitigation
            selected = (String) v.getValue();
        }
        // Walks sel starting from its first entry and switches candidates by the signs of the
        // distances from the current choice. Example, with sel [m1, m2], choice m0, d(m0,m1)=1,
        // d(m0,m2)=2, d(m1,m1)=0 and d(m1,m2)=-1: at m2 both distances are 0 or more and d(m1,m2)
        // is below 0, so the result is m2.
        if (!sel.isEmpty() && !sel.contains(selected)) {
            String excSelected = (String) sel.get(0);

            for (String row : (List<String>) sel) { // use first safety-secondary candidate by default
                if ((Double) phys.getElement(selected, excSelected) >= 0 && (Double) phys.getElement(selected, row) >= 0) {
                    if ((Double) phys.getElement(excSelected, row) < 0) {
                        excSelected = row;
                    }
                } else if ((Double) phys.getElement(selected, excSelected) < 0 && (Double) phys.getElement(selected, row) >= 0) {
                    if ((Double) phys.getElement(excSelected, row) >= 0) {
                        excSelected = row;
                    }
                } else if ((Double) phys.getElement(selected, excSelected) >= 0 && (Double) phys.getElement(selected, row) < 0) {
                    continue;
                } else if ((Double) phys.getElement(excSelected, row) >= 0) {
                    excSelected = row;
                }
            }
            selected = excSelected;
        }

        // update initial mode choice based on active/pending mitigations
        for (CriticalEvent activeEvent : (Set<CriticalEvent>) risks) {
            String tiny = "";

            for (Mitigation activeMitigation : (Set<Mitigation>) activeEvent.getMitigations()) {
                if ((v = (Value) activeMitigation.getAttributes().get(modeNames)) != null && tiny.isBlank()) {
                    tiny = (String) v.getValue();
                } else if (v != null && !tiny.isBlank()) { // minimise risk;
                    // Any exception from a missing distance, including a blank tiny, is ignored
                    // and leaves the current choice unchanged.
                    try {
                        if (((Double) phys.getElement(tiny, (String) v.getValue())) < 0
                                && (sel.isEmpty() || sel.contains((String) v.getValue()))) {
                            tiny = (String) v.getValue();
                        }
                    } catch (Exception exc) {
                    }
                }
            }
            if (!selected.isBlank()) {
                try {
                    if (((Double) phys.getElement(selected, tiny)) > 0
                            && (sel.isEmpty() || sel.contains(tiny))) { // adjust initial choice for encountered mitigation
                        selected = tiny;
                    }
                } catch (Exception exc) {
                }
            }
        }
        return selected;
    }

    // useful helper for multiple plants
    protected static Map mergeHazards(final Map activities) {
        // Unites the items of every activity in the tuple. A key found in several activities keeps
        // the value of the last one iterated, so each event appears once.
        Map result = new HashMap<>();

        for (Map.Entry entry : (Set<Map.Entry>) activities.entrySet()) {
            result.putAll(((Registry) entry.getValue()).getItems());
        }
        return result;
    }

    private Set activatedSignals(final CriticalEvent he) {
        // Returns the activation and mitigation signals of the event, but only those already in
        // activeNames.
        Set result = new HashSet<>();
        String signal = "si_" + he.getName() + FactorPhase.ACTIVATED.suffix();

        if (activeNames.contains(signal)) {
            result.add(signal);
        }
        if (activeNames.contains("si_" + he.getName() + FactorPhase.MITIGATED.suffix())) {
            result.add("si_" + he.getName() + FactorPhase.MITIGATED.suffix());
        }
        return result;
    }

    private static Set funSignals(final Mitigation fc) {
        // Yields si_<mitigation>fun when the mitigation has a function. It does not check
        // activeNames itself; the reward loop filters afterwards.
        Set result = new HashSet<>();
        if (fc.getFunction().isSet()) {
            result.add("si_" + fc.getName() + "fun");
        }
        return result;
    }

    private Set modeSignals(final Mitigation fc) {
        // Yields si_<mitigation><mode prefix> only when the mitigation has a value for the mode
        // prefix and the signal is active.
        Set result = new HashSet<>();
        String signal = "si_" + fc.getName() + (String) options.get(ModelConstants.MDL_MODE_PREFIX);

        if (null != fc.lookupValue((String) options.get(ModelConstants.MDL_MODE_PREFIX)) && activeNames.contains(signal)) {
            result.add(signal);
        }
        return result;
    }

    private Set resumeSignals(final CriticalEvent he, final Mitigation fc) {
        // Yields s_<event><mode> only when the mitigation's mode is set and the signal is active.
        Set result = new HashSet<>();
        String signal = "s_" + he.getName() + fc.getMode();

        if (fc.getMode().isSet() && activeNames.contains(signal)) {
            result.add(signal);
        }
        return result;
    }

    protected static boolean addTuples(final TupleSpace tuples, final Map entries, final String constraint) {
        // Returns true as soon as an entry's triple [key, constraint, activity name] is missing
        // from the tuple space. It returns false when every triple is present or when entries is
        // empty; it adds nothing itself.
        for (Map.Entry entry : (Set<Map.Entry>) entries.entrySet()) {
            if (!tuples.containsTuple(new ArrayList(Arrays.asList(new Object[]{entry.getKey(), constraint, ((Registry) entry.getValue()).getName()})))) {
                return true;
            }
        }
        return false;
    }

    protected static String funGuard(final CriticalEvent he) {
        // Or-combines the described functions of all mitigations that have one into " & (f1 |
        // f2)". It returns an empty string when no mitigation has a function.
        String result = "";

        for (Mitigation fc : (Set<Mitigation>) he.getMitigations()) {
            if (fc.getFunction().isSet()) {
                result += (!result.isBlank() ? " | " : "") + fc.getFunction().describe();
            }
        }
        if (!result.isBlank()) {
            return " & (" + result + ")";
        }
        return result;
    }

    protected static boolean hasNoMitigation(final CriticalEvent he) {
        // Returns false only when the event has a phase and at least one mitigation. A null phase
        // counts as having no mitigation.
        if (he.getPhase() != null && !he.getMitigations().isEmpty()) {
            return false;
        }
        return true;
    }

    // policy space synthesis
    // ============================================================================
    protected void generatePolicySpace(final Map placeholders) {
        // The logged size is the product, over all events, of mitigation count times resumption
        // count. Counts 2×3 and 1×2 give 12, and any event with no resumptions makes it 0.
        // Endangerments run first because they reset flags and activeNames, which the later steps
        // extend.
        logger.log(Level.INFO, "Synthesising policy space ...");

        int combinations = 1;
        for (CriticalEvent he : (List<CriticalEvent>) modelCache.getSortedFactorSpecs()) {
            combinations *= he.getMitigations().size() * he.getResumptions().size();
        }
        logger.log(Level.INFO, "Controller decision space: {0} elements", combinations);

        // endangerments for every induced activity tuple
        generateEndangerments(placeholders);

        // mitigations and their *resp for every activity tuple
        generateMitigations(placeholders);

        generateSignalExtra(placeholders);

        generateResumeExtra(placeholders);

        logger.log(Level.INFO, "Policy space synthesis finished.");
    }

    private void generateEndangerments(final Map placeholders) {
        logger.log(Level.FINE, "Synthesising endangerments ...");
        String commands = "";

        // Resetting first means activeNames holds only signals from this pass onward.
        reset();
        if (activityTuples.isEmpty()) {
            logger.log(Level.WARNING, "Endangerments: Nothing to be generated. May lead to malformed controller.");
        }
        while (activityTuples.hasNext()) {
            // For each tuple the space yields, every mitigable event of the merged activities gets
            // an activation command.
            Map tuple = activityTuples.currentMap();

            for (Map.Entry entry : (Set<Map.Entry>) mergeHazards(tuple).entrySet()) {
                CriticalEvent he = (CriticalEvent) entry.getValue();

                if (!hasNoMitigation(he)) {
                    String signal = "si_" + he.getName() + FactorPhase.ACTIVATED.suffix();
                    activeNames.add(signal);
                    // The accumulated text is prefixed to the new command and then stored back, so
                    // commands grows by one line per event and tuple.
                    String command = commands + "[" + signal + "] ";

                    // Turn-based design guards with OK_S and the event not being activated,
                    // pre-mitigated or in mishap. Multi-event-concurrent design guards with
                    // !CYCLEEND and the event not being activated or in mishap.
                    if (options.isSettingEqual(ModelConstants.CTR_DESIGN, "turn-based")) {
                        command += ExpressionStore.getExpression("OK_S") + " & !" + he.render(ExportType.PRISM, FactorPhase.ACTIVATED,
                                FactorPhase.PREMITIGATED1, FactorPhase.PREMITIGATED2, FactorPhase.MISHAP);
                    } else if (options.isSettingEqual(ModelConstants.CTR_DESIGN, "multi-event-concurrent")) {
                        command += "!" + ExpressionStore.getExpression("CYCLEEND") + " & !"
                                + he.render(ExportType.PRISM, FactorPhase.ACTIVATED, FactorPhase.MISHAP);
                    }
                    // The tuple's controller-activity guard is added only when the model has more
                    // than one activity. The update moves the event to its activated phase.
                    commands = command + (modelCache.getActivityList().size() > 1 ? " & " + emitModeGuard(tuple) : "") + " & "
                            + ExpressionStore.getExpression("CE_" + he.getName()) + " -> "
                            + he.renderUpdate(ExportType.PRISM, FactorPhase.ACTIVATED) + ";\n";
                }
            }
        }
        // The commands are stored with a heading under GUARDEDCOMMANDS_END.
        addSection(placeholders, "GUARDEDCOMMANDS_END", "Endangerments (monitor, extension point: sensor and monitoring errors)", commands);
    }

    protected void generateMitigations(final Map placeholders) {
        logger.log(Level.FINE, "Synthesising mitigations ...");
        // The base version generates nothing; it only warns when tuples, factor specs, modes or
        // hazards are empty.
        if (activityTuples.isEmpty() || modelCache.getSortedFactorSpecs().isEmpty() || modes.isEmpty() || hazards.isEmpty()) {
            logger.log(Level.WARNING, "Mitigations: Nothing to be generated here. May lead to malformed synthesis results.");
        }
    }

    /**
     * Called by generatePolicySpace after the mitigations.
     */
    protected abstract void generateSignalExtra(final Map placeholders);

    /**
     * Called last in generatePolicySpace, after the signal step.
     */
    protected abstract void generateResumeExtra(final Map placeholders);

}

package yap.codegen;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import yap.explore.ModelImporter;
import yap.formula.tree.ConfigLoader;
import yap.formula.tree.SyntaxMapper;
import yap.formula.tree.TokenType;
import yap.model.graph.Place;
import yap.model.patterns.ModelConstants;

/**
 * Base class of the platform code generators.
 */
public abstract class BaseGenerator extends BaseSynthesizer {

    /** The transition section map */
    protected final Map<String, String> transitions = new HashMap<>();

    /** The accessible states set. */
    protected final Set<String> states = new HashSet<>();

    /** The event map. */
    protected final Map<String, Place> eventMap = new HashMap<>();

    /** The handler map per transition. */
    protected final Map<String, Map<String, String>> handlers = new HashMap<>();

    /** The subset of counters to consider. */
    protected Map<String, Place> counterVars;

    /** The variable map. */
    protected Map<String, Place> variablesByName;

    /** The scenario id per guard key. */
    protected final Map<String, Integer> scenarioIds = new HashMap<>();

    /**
     * Instantiates a new code generator.
     */
    public BaseGenerator() throws IOException {
        super();
        modelCache = ConfigLoader.getInstance(null);
        counterVars = new HashMap<>();
        variablesByName = new HashMap<>();
    }

    @Override
    protected final Map<String, String> getPlaceholders() {
        // Every key starts as an empty string except CALLBACKS and COMPLEX-EVENT-LIST, which start
        // with header comments.
        final Map<String, String> res = super.getPlaceholders();
        res.put("ATOMIC-EVENT-LIST", "");
        res.put("ATOMIC-EVENT-SUBSCRIPTIONS", "");
        res.put("CALLBACKS", "// Scenario Handlers (Alg 2 Lines 7 + 8)\n");
        res.put("CHANNELS-IN", "");
        res.put("CHANNELS-OUT", "");
        res.put("COMPLEX-EVENT-LIST", "// Internal controller logic (Alg 2 Line 6)\n");
        res.put("ENUMS", "");
        res.put("EVENT-DISPATCHER", "");
        res.put("EVENTS", "");
        res.put("HELPER-CLASSES", "");
        res.put("HELPERS", "");
        res.put("INITIALISER", "");
        res.put("INITIALISER-CALL", "");
        res.put("INTVARS", "");
        res.put("KEYSTATES", "");
        res.put("MAPPING", "");
        res.put("MONCTRVARS", "");
        res.put("SUBSCRIPTIONS", "");
        res.put("TESTMOD-HARNESS", "");
        return res;
    }

    /**
     * Generate event layer.
     *
     * @param sections the section map to fill
     */
    protected abstract void generateEvents(final Map<String, String> sections);

    @Override
    protected void generateDataTypes(final Map sections) {
        super.generateDataTypes(sections);
        for (final Map.Entry<String, Place> mon : sensors.entrySet()) {
            final Place p = mon.getValue();
            // The putIfAbsent calls keep the first Place seen per varname, and monitors are added
            // first, so a name used by both a monitor and a counter keeps the monitor's Place.
            variablesByName.putIfAbsent((String) p.getAttributeValue("varname"), p);
        }
        for (final Map.Entry<String, Place> ctr : actuators.entrySet()) {
            final Place p = ctr.getValue();
            variablesByName.putIfAbsent((String) p.getAttributeValue("varname"), p);
        }
        int j = 0;
        String val = "";
        for (final Map.Entry<String, Place> var : variablesByName.entrySet()) {
            boolean usedAsMonitor = false;
            boolean usedAsCounter = false;
            final Place p = var.getValue();
            // The declaration is written as "name:type", or just "name" when vartype is blank. A
            // null vartype throws a NullPointerException here.
            final String test = (String) p.getAttributeValue("varname") + (((String) p.getAttributeValue("vartype")).isBlank() ? ""
                    : ":" + (String) p.getAttributeValue("vartype"));
            // The line break goes only between declarations, so the first one has no leading
            // break.
            val += (j++ > 0 ? indent(0) : "")
                    + formatAssignment(test, null, "init")
                    + "    " + SyntaxMapper.toSyntax(TokenType.SLComment) + " ";
            for (final Map.Entry<String, Place> mon : sensors.entrySet()) {
                final Place m = mon.getValue();
                if (((String) m.getAttributeValue("varname")).equals((String) p.getAttributeValue("varname"))) {
                    usedAsMonitor = true;
                    // The trailing comment tags a variable "mon ", "ctr" or "mon ctr" when it is
                    // both.
                    val += "mon ";
                    break;
                }
            }
            for (final Map.Entry<String, Place> ctr : actuators.entrySet()) {
                final Place m = ctr.getValue();
                if (((String) m.getAttributeValue("varname")).equals((String) p.getAttributeValue("varname"))) {
                    usedAsCounter = true;
                    val += "ctr";
                    break;
                }
            }
            // variables used only as counters
            if (!usedAsMonitor & usedAsCounter) {
                counterVars.putIfAbsent((String) p.getAttributeValue("varname"), p);
            }
        }
        // Two blank line separators follow the block only when at least one variable was declared.
        // This runs before generateCounters, which can rely on counterVars being filled.
        writeVariables(sections, val + (j > 0 ? System.lineSeparator().repeat(2) : ""));
        generateChannels(sections);
        generateCounters(sections);
        generateMonitors(sections);
    }

    /**
     * Generate declarations for monitors.
     *
     * @param sections the section map to fill
     */
    protected abstract void generateMonitors(final Map<String, String> sections);

    /**
     * Generate variable declarations.
     *
     * @param sections the section map to fill
     * @param val text to append in sections
     */
    protected abstract void writeVariables(final Map<String, String> sections, final String val);

    /**
     * Generate counter callback boilerplate.
     *
     * @param sections the section map to fill
     */
    protected abstract void generateCounters(final Map<String, String> sections);

    /**
     * Generate channel sections.
     *
     * @param sections the section map to fill
     */
    protected abstract void generateChannels(final Map<String, String> sections);

    @Override
    public final Map<String, String> synthesize() throws IOException {
        LOGGER.log(Level.INFO, "Starting code generation for platform \"{0}\" ...",
                options.get(ModelConstants.OUT_FORMAT));
        // The sections are built before the checks, so an early return still yields every template
        // key, most of them empty.
        final Map<String, String> sections = getPlaceholders();
        if (!checkControllerSpec()) {
            return sections;
        }
        try {
            ModelImporter.getInstance();
            // Any import failure is rethrown as an IOException that carries only the cause's
            // message.
            arrays = ModelImporter.importTransitionMatrix(true);
        } catch (final Exception e) {
            LOGGER.log(Level.SEVERE, "Problem reading auxiliary files .tra/.sta: {0}", e.getMessage());
            throw new IOException("Problem reading auxiliary files .tra/.sta: " + e.getMessage());
        }

        readInterface();

        if (!hasRequiredVariables()) {
            return sections;
        }

        // Variable sections are generated before events and the state machine, because they fill
        // variablesByName and counterVars.
        generateDataTypes(sections);

        generateCriticalEventPredicates(sections);

        generateEvents(sections);

        generateStateMachine(sections);

        generateActions(sections);

        // process each row of the transition matrix
        while (arrays.getModel().hasNext()) {
            final Map<String, Object> row = arrays.getModel().currentMap();
            final String from = readStateName(row);

            writeSection(from, row);
        }

        // The transitions header is written only after every matrix row has gone through
        // writeSection.
        generateTransitionsHeader(sections);

        // check each transition
        int eventsHandled = 0;
        // Every key in transitions must also have an entry in handlers, or handler.isEmpty()
        // throws a NullPointerException. Empty handlers are skipped and not counted, so the
        // indices passed on stay contiguous: with handlers A, empty, B, the indices are 0 and 1.
        for (final Map.Entry<String, String> transition : transitions.entrySet()) {
            final Map<String, String> handler = handlers.get(transition.getKey());
            if (handler.isEmpty()) {
                LOGGER.log(Level.WARNING, "Empty handler \"{0}\" (loop transition).", transition.getKey());
                continue;
            }
            generateComplexEvent(sections, transition, eventsHandled++);
        }

        generateControllerEnd(sections);

        LOGGER.log(Level.INFO, "Controller can handle {0} complex events.", eventsHandled);

        generateFooter(sections);

        writeKeyStates(sections);

        generateProperties(sections);

        LOGGER.log(Level.INFO, "Platform code generation finished.");

        return sections;
    }

    /**
     * Generate transitions header.
     *
     * @param sections the section map to fill
     */
    protected abstract void generateTransitionsHeader(Map<String, String> sections);

    /**
     * Generate complex events code.
     *
     * @param sections the section map to fill
     * @param transition current transition
     * @param eventsHandled number of complex events handled
     */
    protected abstract void generateComplexEvent(Map<String, String> sections, final Map.Entry<String, String> transition, final int eventsHandled);

    /**
     * Generate closing for controller code generation.
     *
     * @param sections the section map to fill
     */
    protected abstract void generateControllerEnd(final Map<String, String> sections);

    /**
     * Retrieve current state's name from matrix.
     * 
     * @param row the current row
     * @return the name of the current label
     */
    protected abstract String readStateName(final Map<String, Object> row);

    /**
     * Write a transition section keyed by "from".
     *
     * @param from the prefix for the sub-category
     * @param row the dataset row
     */
    protected abstract void writeSection(final String from, Map<String, Object> row);

    /**
     * Format a handler for output.
     *
     * @param guard the guard key of the scenario
     */
    protected abstract String formatHandler(final String guard);

    /**
     * Create a helper invocation string.
     * 
     * @param ev the event spec
     * @param atomicType the type of atomic events (class wrapping event payload)
     * @param defaultFunction the default helper name
     */
    protected final String buildHelperCall(final Place ev, final Map<String, Object> atomicType, final String defaultFunction) {
        // This yields helper(new Message(declaration)), using the Place's "helper" value when that
        // key is present and defaultFunction otherwise. For example, with no helper, default "h"
        // and message "M", the result is "h(new M(x))".
        return (ev.hasKey("helper") ? (String) ev.getAttributeValue("helper") : defaultFunction) + //
                "(new " + (String) ev.getAttributeValue("message") + "(" //
                + formatAssignment(
                        (String) ev.getAttributeValue("varname")
                                + (((String) ev.getAttributeValue("vartype")).isBlank() ? "" : ":" + (String) ev.getAttributeValue("vartype")),
                        atomicType, defaultFunction)
                + "))";
    }

    /**
     * Generate footer and finish code generation; does nothing by default.
     *
     * @param sections the section map to fill
     */
    protected void generateFooter(final Map<String, String> sections) {
    }

    /**
     * Generate state machine flow.
     *
     * @param sections the section map
     */
    protected abstract void generateStateMachine(final Map<String, String> sections);

    /**
     * Generate actions.
     *
     * @param sections the section map
     */
    protected abstract void generateActions(final Map<String, String> sections);

    /**
     * Write the key states section.
     *
     * @param sections the section map to fill
     */
    private void writeKeyStates(final Map<String, String> sections) {
        // The KEYSTATES section is the state count and then one state per line, for example "2",
        // "s1", "s2". The HashSet gives no fixed order.
        String val = states.size() + System.lineSeparator();
        LOGGER.log(Level.INFO, "Generated controller (handles|uses) {0} (risk|control) states.", states.size());
        for (final String st : states) {
            val += st + System.lineSeparator();
        }
        addSection(sections, "KEYSTATES", "", val);
    }
}

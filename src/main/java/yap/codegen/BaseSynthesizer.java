package yap.codegen;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import yap.explore.ExportOptions;
import yap.explore.RiskSpaceExplorer;
import yap.explore.Settings;
import yap.explore.SimplifyStep;
import yap.formula.tree.ExpressionParser;
import yap.formula.tree.ExpressionRewriter;
import yap.formula.tree.FormulaNode;
import yap.formula.tree.SyntaxMapper;
import yap.formula.tree.TokenType;
import yap.matrix.Matrix;
import yap.model.events.CriticalEvent;
import yap.model.events.FactorPhase;
import yap.model.events.RiskStructure;
import yap.model.expression.Enumeration;
import yap.model.expression.TypedValue;
import yap.model.expression.ExpressionStore;
import yap.model.expression.Node;
import yap.model.graph.Place;
import yap.model.graph.Registry;
import yap.model.graph.Value;
import yap.model.patterns.ExportType;
import yap.model.patterns.ItemType;
import yap.model.patterns.ModelConstants;
import yap.model.patterns.PropertyItem;
import yap.model.patterns.PropertyPattern;
import yap.model.patterns.Selectable;
import yap.util.ObjectArrays;

public abstract class BaseSynthesizer extends ExportOptions {
	/** Monitored variable/sensor place map (param name, place). */
	protected Map<String, Place>	sensors;
	
	/** Controlled variable/actuator place map (param name, place). */
	protected Map<String, Place>	actuators;
	
	/** The names of internal variables (content map keys with suffix "p"). */
	protected String[]	internalNames;
		
	/** Sorted version of {@link #internalNames}. */
	protected String[]	sortedNames;

	/** The maximum risk space (factor map of the virtual risk structure). */
	protected Map riskSpace;

	/**
	 * The imported auxiliary data: policy transitions and states, or a trajectory matrix.
	 */
	protected ObjectArrays arrays;



	/**
	 * Both constructors share init, so the options and the empty interface maps are always set up
	 * before use.
	 */
	protected BaseSynthesizer() {
		this.init();
	}

	/**
	 * Creates a synthesizer for the given risk structure.
	 * 
	 * @param riskStructure
	 */
	protected BaseSynthesizer(RiskStructure riskStructure) {
		super(riskStructure);
		this.init();
	}

	private void init() {
		options = Settings.getInstance();
		this.sensors = new HashMap<>();
		this.actuators = new HashMap<>();
	}

	/**
	 * Generator of a placeholders map with empty default entries.
	 * 
	 * @return the placeholders map
	 */
	protected Map getPlaceholders() {
		// All four keys exist from the start, so templates always find them, even when a generator
		// adds no content.
		final Map map = new HashMap<>();
		
		map.put("EVOLVABLES", "");
		map.put("EVOLVABLES_FIX", "");
		map.put("EVOLVABLES_DPS", "");
		map.put("GUARDEDCOMMANDS", "");
		
		return map;
	}

	/**
	 * Generator method.
	 *
	 * @return the map of placeholder keywords and content string.
	 * 
	 * @throws IOException
	 */
	public abstract Map synthesize() throws IOException;

	/**
	 * Read the interface definition (monitored, controlled and internal variables) from the parsed model.
	 */
	protected final void readInterface() {
		LOGGER.log(Level.INFO, "Reading interface definition from parsed model ...");

		// read the monitored and controlled variables from the parsed model
		final Iterator<Map.Entry<String, Place>> itr = ((Set<Map.Entry<String, Place>>) modelCache.getItems().entrySet()).iterator();
		while ( itr.hasNext() ) {
			final Map.Entry<String, Place> entry = itr.next();
			// only parameters with a variable name and a variable type are exported
			if ( !entry.getValue().hasAttribute("varname") || !entry.getValue().hasAttribute("vartype") )
				continue;
			
			// CSICOBOT output additionally requires channel, message and topic
			if ( options.isSettingEqual(ModelConstants.OUT_FORMAT, ExportType.CSICOBOT)
					&& ( !entry.getValue().hasAttribute("channel") || !entry.getValue().hasAttribute("message") || !entry.getValue().hasAttribute("topic") ) ) {
				continue;
			}

			// distribute into either monitored or controlled variables according to the item type
			if ( entry.getValue().getType().equals(ItemType.SENSOR) ) {
				this.sensors.put(entry.getKey(), entry.getValue());
			}
			else if ( entry.getValue().getType().equals(ItemType.ACTUATOR) ) {
				this.actuators.put(entry.getKey(), entry.getValue());
			}
			else {
				LOGGER.log(Level.INFO, "Unclassified interface parameter \"{0}\".", entry.getKey());
			}
		}
		
		// the variable name lists of the controller are read but not used further
		final String[] monNames = ((String) ((Value) ((Place) modelCache.getItems().get(options.get(ModelConstants.MDL_CTR_NAME))).getAttribute("monVars")).getValue()).split("\\s*\\|\\s*");
		final String[] ctrNames = ((String) ((Value) ((Place) modelCache.getItems().get(options.get(ModelConstants.MDL_CTR_NAME))).getAttribute("ctrVars")).getValue()).split("\\s*\\|\\s*");

		// every entry of the content map becomes an internal variable
		this.internalNames = (String[]) modelCache.getFactorSpecMap().keySet().stream().map(key -> key + "p").toArray(String[]::new);

		// The sorted copy leaves internalNames in content map order.
		this.sortedNames = Arrays.copyOf(this.internalNames, this.internalNames.length);
		Arrays.sort(this.sortedNames);

		LOGGER.log(Level.INFO, "Interface definition read.");
	}

	/**
	 * Checks the specification of the controller module and related model parameter annotations.
	 * 
	 * @return true, if the controller, its monitored and its controlled variables have been defined, false otherwise
	 */
	protected static boolean checkControllerSpec() {
		// The checks run in order and stop at the first missing item. Missing helpers are only
		// reported and still return true.
		if ( modelCache.getItems().get(options.get(ModelConstants.MDL_CTR_NAME)) == null ) {
			LOGGER.log(Level.WARNING, "No controller specified. Code generation requires interface description. See manual.");
			return false;
		}
		
		if ( ((Place) modelCache.getItems().get(options.get(ModelConstants.MDL_CTR_NAME))).getAttribute("monVars") == null ) {
			LOGGER.log(Level.SEVERE, "Monitored variables not specified. Will lead to dysfunctional controller.");
			return false;
		}

		if ( ((Place) modelCache.getItems().get(options.get(ModelConstants.MDL_CTR_NAME))).getAttribute("ctrVars") == null ) {
			LOGGER.log(Level.SEVERE, "Controlled variables not specified. Will lead to dysfunctional controller.");
			return false;
		}
		
		if ( ((Place) modelCache.getItems().get(options.get(ModelConstants.MDL_CTR_NAME))).getAttribute("helpers") == null ) {
			LOGGER.log(Level.INFO, "No helper methods specified. May lead to incomplete controller code.");
			return true;
		}
		
		return true;
	}

	/**
	 * Checks that monitored, controlled and internal variables are defined (only logging the missing ones).
	 * 
	 * @return	true, if all of them are defined, false otherwise
	 */
	protected final boolean hasRequiredVariables() {
		// Only the first missing group is logged, because each check returns immediately.
		if ( this.sensors.isEmpty() ) {
			LOGGER.log(Level.SEVERE, "No monitored variables defined. See manual.");
			return false;
		}

		if ( this.actuators.isEmpty() ) {
			LOGGER.log(Level.WARNING, "No controlled variables defined. See manual.");
			return false;
		}

		if ( this.internalNames.length == 0 ) {
			LOGGER.log(Level.INFO, "No internal variables defined. See manual.");
			return false;
		}

		return true;
	}

	/**
	 * Appends content, preceded by an optional comment line, to a template parameter and creates the parameter if
	 * it does not exist yet.
	 */
	public static void addSection(final Map map, final String section, final String comment, final String content) {
		if ( !map.containsKey(section) ) {
			map.put(section, "");
			LOGGER.log(Level.FINE, "Created new template parameter \"{0}\".", section);
		}

		// Blank content leaves the section unchanged, although the section is still created as an
		// empty string. Non-blank content is stripped of trailing whitespace and ends with exactly
		// one line separator.
		if ( !content.isBlank() ) {
			// The comment is added only when it is not blank, each of its lines as a comment line.
			map.put(section, ((String) map.get(section)) + (!comment.isBlank() ? comment.replaceAll("(?m)^", "// ") + System.lineSeparator() : "") + content.stripTrailing() + System.lineSeparator());
		}
	}

	/**
	 * Helper method for generating risk state space of the whole activity (virtual task profile).
	 *
	 * @return the factor map of the virtual risk structure, or null if it could not be created
	 */
	private static Map generateRiskSpace() {
		LOGGER.log(Level.INFO, "Generating maximum risk space ...");
		
		// The virtual task profile spans the whole activity, so exploration covers the maximum
		// risk space.
		final Registry taskProfile = new Registry("VIRTUAL", modelCache);
		
		RiskStructure virtualStructure;
		try {
			ExportOptions.runAll((virtualStructure = new RiskStructure(modelCache.getControlLoop(), taskProfile)));
			
			// Simplification, when enabled, runs after exploration on the explored structure.
			RiskSpaceExplorer.getInstance(virtualStructure).explore();
			if ( options.isEnabled(ModelConstants.SIMPLIFY) )
				SimplifyStep.getInstance(virtualStructure).applyMishapRule();
			
			LOGGER.log(Level.INFO, "Created risk state space for activity {0}.", taskProfile.getName());
			
			return virtualStructure.getFactorMap();
		}
		catch ( final IOException e ) {
			LOGGER.log(Level.SEVERE, "Could not create risk state space:", e);
		}
		
		return null;
	}

	/**
	 * The template parameters <code>ENUMS, TYPES, PHASEVAR, ACTTYPE, SMTYPE</code> are added to the templates
	 * content.
	 */
	protected void generateDataTypes(final Map tokens) {
		LOGGER.log(Level.INFO, "Generating data types ...");

		String content = "";
		
		String stateVarContent = "// risk state space\n";

		// A copy is made so that appending the missing action-list activities does not change the
		// matrix's own row-key list.
		final List keys = new ArrayList(((Matrix) modelCache.getDistances().get( options.get(ModelConstants.MDL_ACTIVITY_PREFIX) )).getRowKeys());
		final List modes = new ArrayList(((Matrix) modelCache.getDistances().get( options.get(ModelConstants.MDL_MODE_PREFIX) )).getRowKeys());

		// add activities of the action list missing in the activity matrix
		for ( final Iterator<Registry> profiles = modelCache.getActivityList().iterator(); profiles.hasNext(); ) {
			final String name = profiles.next().getName();
			if ( !keys.contains(name) )
				keys.add(name);
		}

		int i = 0;
		// declare the values of all custom enumerations
		ExpressionStore.stopExpanding();
		for ( final Iterator e = ExpressionStore.getEnumerations().entrySet().iterator(); e.hasNext();) {
			final Map.Entry<String, Enumeration> entry = (Map.Entry<String, Enumeration>) e.next();

			content = content + (i++ > 0 ? indentLines(1, 0) : "");
			for ( final String k : entry.getValue().keys() )
				content = content + ExpressionStore.formatDeclaration(PropertyItem.INTEGER, k, (Integer) entry.getValue().lookup(k));
		}
		addSection(tokens, "ENUMS", "custom enums", content);

		// encode the activities types
		content = "";
		if ( !modelCache.getActivityList().isEmpty() ) {
			for ( final Iterator<String> k = keys.iterator(); k.hasNext(); ) {
				final String key = k.next();
				content = content + ExpressionStore.formatEnumeration(((String) options.get(ModelConstants.MDL_ACTIVITY_PREFIX)).toUpperCase(), key);
			}
			addSection(tokens, "TYPES", "activities", content);
		}

		// safety mode values, only if activity and mode prefixes differ
		content = "";
		if ( !((String)options.get(ModelConstants.MDL_ACTIVITY_PREFIX)).equals(options.get(ModelConstants.MDL_MODE_PREFIX)) ) {
			for ( final Iterator<String> k = modes.iterator(); k.hasNext(); ) {
				final String key = k.next();
				content = content + ExpressionStore.formatEnumeration(((String) options.get(ModelConstants.MDL_MODE_PREFIX)).toUpperCase(), key);
			}
			addSection(tokens, "TYPES", "safety modes (in ascending order of influence on productivity)", content);
		}

		// factor phase values not yet declared in the PHASE enumeration
		content = "";
		for ( final FactorPhase phase : FactorPhase.phases() ) {
			// For the testrefmod and platformcode commands the MISHAP phase is omitted. For all
			// other commands every phase is considered.
			if ( !options.matchesAny(ModelConstants.CMD_SYNTH, new String[] { "testrefmod", "platformcode" }) || !phase.equals(FactorPhase.MISHAP) ) {
				if ( (Boolean) options.get(ModelConstants.REF_FACT_MOD) ) {
					// Only phase keys that are not already declared in a PHASE enumeration are
					// emitted, which avoids duplicate constants. Without the reference factor
					// model, the simplified phase is used instead.
					if ( !ExpressionStore.isEnumeration("phase".toUpperCase()) || !ExpressionStore.getEnumeration("phase".toUpperCase()).hasKey(phase.getKey()) )
						content = content + ExpressionStore.formatIntegerValue("phase".toUpperCase(), phase.getKey(), phase.getValue());
				}
				else {
					if ( !ExpressionStore.isEnumeration("phase".toUpperCase()) || !ExpressionStore.getEnumeration("phase".toUpperCase()).hasKey(FactorPhase.simplify(phase).getKey()) )
						content = content + ExpressionStore.formatIntegerValue("phase".toUpperCase(), FactorPhase.simplify(phase).getKey(), FactorPhase.simplify(phase).getValue());
				}
			}
		}
		addSection(tokens, "TYPES", "factor phases", content);
		
		if ( (Boolean) options.get(ModelConstants.EXPAND_FORMULAS) )
			ExpressionStore.startExpanding();
		// generate the phase state variable of each critical event
		i = 0;
		for ( final CriticalEvent activity : (List<CriticalEvent>) modelCache.getSortedFactorSpecs() ) {
			// Every critical event gets a phase variable that ranges from the inactive key to the
			// mishap key and starts inactive.
			stateVarContent = stateVarContent + (i++ > 0 ? indentLines(1, 0) : "") + activity.getName() + "p: [" + FactorPhase.INACTIVE.getKey() + ".." + FactorPhase.MISHAP.getKey() + "] init " + FactorPhase.INACTIVE.getKey() + ";";
		}
		addSection(tokens, "PHASEVAR", "", stateVarContent);
		
		// if only one activity type is defined, no special data type declaration is needed
		if ( modelCache.getActivityList().size() > 1 ) {
			addSection(tokens, "ACTTYPE", "", new StringBuilder()
					.append(": [")
					.append((String) keys.get(0))
					.append("..")
					.append((String) keys.get(keys.size()-1))
					.append("] init ")
					.append(modelCache.getMainActivity().getName())
					.append(";")
					.toString());
		}

		// The mode range uses the first and last row keys of the mode matrix, so that matrix must
		// have at least one row.
		addSection(tokens, "SMTYPE", "", new StringBuilder()
				.append(": [")
				.append(((String) ((Matrix) modelCache.getDistances().get( options.get(ModelConstants.MDL_MODE_PREFIX) )).getRowKeys().get(0)))
				.append("..")
				.append(((String) ((Matrix) modelCache.getDistances().get( options.get(ModelConstants.MDL_MODE_PREFIX) )).getRowKeys().get(((Matrix) modelCache.getDistances().get( options.get(ModelConstants.MDL_MODE_PREFIX) )).getRowKeys().size() - 1)))
				.append("] init ")
				.append((String) options.get(ModelConstants.MDL_MODE_INITIAL))
				.append(";")
				.toString());

		LOGGER.log(Level.INFO, "Data types generated.");
	}

	/**
	 * Generates the helper formulas, the critical event predicates and the labels (template parameters
	 * <code>PREDICATES</code> and <code>LABELS</code>).
	 */
	protected void generateCriticalEventPredicates(final Map contentMap) {
		LOGGER.log(Level.INFO, "Generating critical event predicates ...");

		String predicateContent = "";
		String labelContent = "";
		String rceContent = "";//"RCE_1|RCE_2|..."
		String ceContent = "";//"CE_1|CE_2|..."
		String mishapContent = "";
		String unTaggedPredicateContent = "";
		String accidentContent = "";
		
		FormulaNode negation;

		int i = 0;
		// encode the global state formulas (the parsed model stores none)
		final Map formulas = new HashMap();
		if ( !formulas.isEmpty() ) {
			predicateContent += "// Helper formulas and predicates for use in the model and properties\n";
			labelContent += "// Labels for use in properties\n";
		}
		for (final Iterator entrySet = formulas.entrySet().iterator(); entrySet.hasNext();) {
			final Map.Entry<String, Value> entry = (Map.Entry<String, Value>) entrySet.next();
			// parse the expanded formula and push negations inwards
			negation = ExpressionRewriter.pushNegation(ExpressionParser.getInstance().parse(ExpressionStore.expand((String) entry.getValue().getValue())));
			final String formula = ExpressionRewriter.stripParentheses(ExpressionRewriter.flatten(negation)).describe();
			predicateContent += ExpressionStore.defineAndFormat(entry.getKey(), formula);

			labelContent += "label \"" + entry.getKey() + "\" = " + ExpressionStore.getExpression(entry.getKey()) + ";\n";
		}

		predicateContent += "\n// Critical event predicates\n";

		i = 0;
		for (final CriticalEvent activity : (List<CriticalEvent>) modelCache.getSortedFactorSpecs()) {
			String causePredicate = "false";
			String prePredicate = "";
			String mitigationPredicate = "false";
			String postPredicate = "";
			
			if ( activity.getPrecondition().isDefined() )
				prePredicate = ExpressionStore.expand(activity.getPrecondition().toString());
			if ( activity.getPostcondition().isDefined() )
				postPredicate = ExpressionStore.expand(activity.getPostcondition().toString());
			
			final String causePostVars = this.eventGuard(activity, "CE_");
			final String mitigationPostVars = this.eventGuard(activity, "RCE_");
			final String detectionPredicate = this.monitorGuard(activity);
			
			// The precondition and the guard are conjoined when both exist. When exactly one
			// exists (the XOR), that one is used alone. When neither exists, the predicate keeps
			// its default "false".
			if ( !prePredicate.isBlank() && !causePostVars.isBlank() )
				causePredicate = "(" + prePredicate + ") & (" + causePostVars + ")";
			else if ( !prePredicate.isBlank() ^ !causePostVars.isBlank() )
				causePredicate = prePredicate + causePostVars;
			
			if ( !postPredicate.isBlank() && !mitigationPostVars.isBlank() )
				mitigationPredicate = "(" + postPredicate + ") & (" + mitigationPostVars + ")";
			else if ( !postPredicate.isBlank() ^ !mitigationPostVars.isBlank() )
				mitigationPredicate = postPredicate + mitigationPostVars;
			
			predicateContent += "// " + activity.getName() + ":monitor \"" + activity.getDescription() + "\""
					+ ExpressionStore.defineAndFormat("CE_" + activity.getName(), causePredicate)
					+ ExpressionStore.defineAndFormat("MCE_" + activity.getName(), detectionPredicate)
					+ ExpressionStore.defineAndFormat("RCE_" + activity.getName(), mitigationPredicate)
					+ System.lineSeparator();

			labelContent = labelContent + "label \"" + activity.getName() + "\" = " + ExpressionStore.getExpression("CE_" + activity.getName()) + ";\n";
			labelContent = labelContent + "label \"RCE_" + activity.getName() + "\" = " + ExpressionStore.getExpression("RCE_" + activity.getName()) + "; // ground truth" + System.lineSeparator();

			rceContent += ((i > 0) ? " | " : "") + ExpressionStore.getExpression("RCE_" + activity.getName());
			ceContent += ((i > 0) ? " | " : "") + ExpressionStore.getExpression("CE_" + activity.getName());
			// The counter is incremented only here, after the RCE and CE disjunctions have used
			// it, so that all three lists share one separator state.
			mishapContent += ((i++ > 0) ? " | " : "") + activity.toExpression(ExportType.PRISM, new FactorPhase[] { FactorPhase.MISHAP });

			// When an event counts as a mishap on activation, its activated phase is also a mishap
			// state. Otherwise its mishap phase is collected as untagged.
			if ( activity.isMishapOnActivation() )
				mishapContent = mishapContent + " | " + activity.toExpression(ExportType.PRISM, new FactorPhase[] { FactorPhase.ACTIVATED });
			else
				unTaggedPredicateContent = unTaggedPredicateContent + (!unTaggedPredicateContent.isBlank() ? " | " : "") + activity.toExpression(ExportType.PRISM, new FactorPhase[] { FactorPhase.MISHAP });
			
			// events with accidents contribute to the accident predicate
			if ( activity.getPrecondition() != null && !activity.getAccidents().isEmpty() )
				accidentContent += (!accidentContent.isBlank() ? " | " : "") + activity.toExpression(ExportType.PRISM, new FactorPhase[] { FactorPhase.MISHAP });
		}

		// occurrence of any event (ground truth)
		predicateContent = predicateContent + "\n// *:monitor\n// occurrence of any hazard" + ExpressionStore.defineAndFormat("OCE", rceContent.isBlank() ? "false" : rceContent);

		// detection of any event
		predicateContent = predicateContent + "\n// recognition/detection of any hazard" + ExpressionStore.defineAndFormat("RCE", ceContent.isBlank() ? "false" : ceContent);

		// occurrence or detection of any event
		predicateContent = predicateContent + ExpressionStore.defineAndFormat("CE", ExpressionStore.getExpression("OCE") + " | " + ExpressionStore.getExpression("RCE")) + "\n\n";

		labelContent += "\nlabel \"ANYOCC\" = " + ExpressionStore.expandExpression(ExpressionStore.getExpression("OCE")) + "; // occurrence of any hazard";
		labelContent += "\nlabel \"ANYREC\" = " + ExpressionStore.expandExpression(ExpressionStore.getExpression("RCE")) + "; // recognition/detection of any hazard";
		labelContent += "\nlabel \"ANY\" = " + ExpressionStore.expandExpression(ExpressionStore.getExpression("CE")) + "; // occurrence or detection of any hazard";
		
		// A default "false" termination condition is defined only when the model does not supply
		// its own. CYCLEEND below needs this name to resolve.
		if ( !formulas.containsKey("hFINAL_CUSTOM") ) {
			predicateContent += ExpressionStore.defineAndFormat("hFINAL_CUSTOM", "false");
			labelContent += "\nlabel \"hFINAL_CUSTOM\" = false; // custom termination condition";
		}
		
		predicateContent = predicateContent + ExpressionStore.defineAndFormat("MISHAP", mishapContent);
		
		predicateContent = predicateContent + ExpressionStore.defineAndFormat("ACCIDENT", accidentContent.isBlank() ? "false" : accidentContent);

		// a cycle ends with a mishap or, without any critical event, with the custom termination condition
		predicateContent = predicateContent + ExpressionStore.defineAndFormat("CYCLEEND", ExpressionStore.getExpression("MISHAP") + " | (!" + ExpressionStore.getExpression("CE") + " & " + ExpressionStore.getExpression("hFINAL_CUSTOM") + ")");

		// turn predicates of the controller and each domain node
		ExpressionStore.defineGeneric("TURN_S", "turn=sc & dpSC=1");
		for ( Node node : (Set<Node>) modelCache.getControlLoop().getNodes(ItemType.DOMAIN, true) ) {
			ExpressionStore.defineGeneric("TURN_" + node.getName(), "turn=" + node.getName());
		}

		// OK_S depends on TURN_S and CYCLEEND, so it must come after both are defined.
		ExpressionStore.defineGeneric("OK_S", ExpressionStore.getExpression("TURN_S") + " & !" + ExpressionStore.getExpression("CYCLEEND"));
		
		labelContent += "\nlabel \"FINAL\" = " + ExpressionStore.expandExpression(ExpressionStore.getExpression("CYCLEEND"));
		labelContent += ";\nlabel \"SAFE\" = !" + ExpressionStore.expandExpression(ExpressionStore.getExpression("CE")) + " & !" + ExpressionStore.getExpression("MISHAP");
		labelContent += ";\nlabel \"MISHAP\" = " + ExpressionStore.expandExpression(ExpressionStore.getExpression("MISHAP"));
		labelContent += ";\nlabel \"ACCIDENT\" = " + ExpressionStore.expandExpression(ExpressionStore.getExpression("ACCIDENT")) + ";\n";

		addSection(contentMap, "PREDICATES", "", predicateContent);
		addSection(contentMap, "LABELS", "", labelContent);
	}

	/**
	 * Builds the guard of a critical event for either the CE_ or the RCE_ predicate.
	 *
	 * @param action			the critical event
	 * @param preFactorName	the predicate prefix ("CE_" or "RCE_")
	 * @return the conjunction of the clauses, or-combined with the trigger disjunction
	 */
	private String eventGuard(final CriticalEvent action, final String preFactorName) {
		String prePostCond = "";
		String triggerCond = "";
		
		
		final List<String> conjunction = new ArrayList<>();
		final List<String> disjunction = new ArrayList<>();
		conjunction.add(this.preClause(action, preFactorName));
		conjunction.add(this.postClause(action, preFactorName));
		conjunction.add(this.activeGuard(action, preFactorName));
		conjunction.add(this.negatedBlockers(action, preFactorName));
		conjunction.add(this.negatedGuards(action, preFactorName));
		
		disjunction.add(this.activatedAny(action, preFactorName));	// at least one activated factor
		
		int i = 0;
		for ( String term : conjunction ) {
			if ( !term.isBlank() )
				prePostCond += (i++> 0 ? "\n\t & " : "") + "(" + term + ")";
		}
		i = 0;
		for ( String term : disjunction ) {
			if ( !term.isBlank() )
				triggerCond += (i++> 0 ? "\n\t | " : "") + "(" + term + ")";
		}
		
		// If both parts exist, the result is the pre/post conjunction or-ed with the trigger
		// disjunction. If only one exists, that part is returned bare. If neither exists, the
		// result is empty and the caller falls back to "false".
		if ( !prePostCond.isBlank() && !triggerCond.isBlank() )
			return "(" + prePostCond + ") | (" + triggerCond + ")";
		else if ( prePostCond.isBlank() ^ triggerCond.isBlank() )
			return prePostCond + triggerCond;
		return "";
	}

	/**
	 * Detection condition of a critical event (MCE_ predicate).
	 *
	 * @param action			the critical event
	 * @return				the conjunction of the blocking clauses, or "true" if there are none
	 */
	private String monitorGuard(final CriticalEvent action) {
		// With no blocking clauses the detection predicate is "true", so the event is always
		// detectable.
		String monitorCond = "";

		final List<String> conjunction = new ArrayList<>();
		conjunction.add(this.activatedBlock(action));							// pending blocking
		conjunction.add(this.mitigatedBlock(action));							// prior factor mitigation
		
		int i = 0;
		for ( String term : conjunction ) {
			if ( !term.isBlank() )
				monitorCond += (i++> 0 ? "\n\t & " : "") + "(" + term + ")";
		}
		
		if ( !monitorCond.isBlank() )
			return monitorCond;
		else
			return "true";
	}

	protected String preClause(final CriticalEvent action, final String preFactorName) {
		String prePostCond = "";

		int i = 0;
		for (final Iterator blockingOps = action.getPreEvents().iterator(); blockingOps.hasNext();) {
			final CriticalEvent preAction = (CriticalEvent) blockingOps.next();
			// Each pre-event contributes a disjunction over the phases in which it is still
			// pending. With more than one pre-event the whole conjunction is wrapped in
			// parentheses so that it combines safely with the other clauses.
			prePostCond += ((i++ > 0) ? (" & ") : "") + "("
					+ stateLiteral(preAction, FactorPhase.ACTIVATED, "CE_".equals(preFactorName), preFactorName) + "|"
					+ stateLiteral(preAction, FactorPhase.PREMITIGATED1, "CE_".equals(preFactorName), preFactorName) + "|"
					+ stateLiteral(preAction, FactorPhase.PREMITIGATED2, "CE_".equals(preFactorName), preFactorName) + ")";
		}
		// The counter is the number of pre-events, so a single clause stays unwrapped.
		if ( i > 1 )
			prePostCond = "(" + prePostCond + ")";
		return prePostCond;
	}

	protected String postClause(final CriticalEvent action, final String factorName) {
		String postCond = "";
		int i = 0;
		
		// RCE_ predicates ignore post-events, so the ground truth depends only on the pre-events.
		if ( "RCE_".equals(factorName) ) {
			// no post clause for RCE_ predicates
			return postCond;
		}
		
		for (final Iterator blockingOps = action.getPostEvents().iterator(); blockingOps.hasNext();) {
			final CriticalEvent postAction = (CriticalEvent) blockingOps.next();
			postCond += ((i++ > 0) ? (" & ") : "") + "("
					+ stateLiteral(postAction, FactorPhase.ACTIVATED, "CE_".equals(factorName), factorName) + "|"
					+ stateLiteral(postAction, FactorPhase.PREMITIGATED1, "CE_".equals(factorName), factorName) + "|"
					+ stateLiteral(postAction, FactorPhase.PREMITIGATED2, "CE_".equals(factorName), factorName) + "|"
					+ stateLiteral(postAction, FactorPhase.MITIGATED, "CE_".equals(factorName), factorName) + "|"
					+ stateLiteral(postAction, FactorPhase.PRERESUMED, "CE_".equals(factorName), factorName) + ")";
		}
		if ( i > 1 )
			postCond = "(" + postCond + ")";
		return postCond;
	}
	/**
	 * Get the state condition string of a critical event in the given phase.
	 *
	 * @param event
	 * @param phase
	 * @param isEmpiric		if true, compare the phase variable of the event with the phase
	 * @param preFactorName	the predicate prefix used otherwise
	 * @return the literal, or "true" for phases without a literal
	 */
	protected static String stateLiteral(final CriticalEvent event, final FactorPhase phase, boolean isEmpiric, String preFactorName) {
		// In empirical (CE_) mode the literal compares the event's phase variable directly, for
		// example "Ap=1". The phase variable is the event name with the suffix "p".
		if ( isEmpiric ) {
			return event.getName() + "p=" + phase.getKey();
		}
		
		// The phases that count as "present" map to the positive predicate literal and the phases
		// that count as "absent" map to the negated literal. Any other phase gets the neutral
		// literal "true".
		if ( phase == FactorPhase.ACTIVATED || phase == FactorPhase.MISHAP || phase == FactorPhase.PREMITIGATED1 || phase == FactorPhase.PREMITIGATED2 ) {
			return preFactorName + event.getName();
		} else if ( phase == FactorPhase.INACTIVE || phase == FactorPhase.MITIGATED || phase == FactorPhase.PRERESUMED ) {
			return "!" + preFactorName + event.getName();
		}
		
		LOGGER.log(Level.WARNING, "Generating redundant clause for {0}.", event.getName());
		return "true";
	}

	/**
	 * Disjunction of conjunctions of activated causes, one conjunction for each cause subset.
	 *
	 * @param action		the critical event
	 * @return			a PRISM boolean expression
	 */
	private String activeGuard(final CriticalEvent action, final String preFactorName) {
		String ceCondCompound = "";
		// Each subset of the causes with size equal to the cause count is one block that can
		// activate the event on its own. The blocks are joined by "|" below. For example, with
		// causes {A,B,C} and a count of 2, the result is "(A&B) | (A&C) | (B&C)" in literal form.
		final Set<Set<CriticalEvent>> requiredBlocks = ObjectArrays.combinations(new HashSet(action.getCauses()), action.getCauseCount());
		
		// concat the possible clauses by or, each clause contains one of the blocks (=set of critical events)
		final Iterator<Set<CriticalEvent>> itrBlocks = requiredBlocks.iterator();
		int blockCount = 0;
		while ( itrBlocks.hasNext() ) {
			String conjunction = "";
			int operandCount = 0;
			final Iterator<CriticalEvent> itrFactor = itrBlocks.next().iterator();
			while ( itrFactor.hasNext() ) {
				conjunction += (operandCount++ > 0 ? " & " : "") + stateLiteral(itrFactor.next(), FactorPhase.ACTIVATED, "CE_".equals(preFactorName), preFactorName);
			}
			
			// parenthesise conjunctions of more than one literal
			if ( operandCount > 1 )
				conjunction = "(" + conjunction + ")";
			
			// concat clause with previous
			if ( !conjunction.isBlank() )
				ceCondCompound += (blockCount++ > 0 ? " | " : "") + conjunction;
		}
		
		return ceCondCompound;
	}

	/**
	 * @param action
	 * @return the negated activation literals of the blocking events
	 */
	private String negatedBlockers(final CriticalEvent action, final String preFactorName) {
		int i = 0;
		String blockerCond = "";
		
		for (final Iterator<CriticalEvent> itr = action.getBlockers().iterator(); itr.hasNext();) {
			// Blockers always use the phase-variable form, whatever the prefix is. The negation
			// therefore reads like "!Bp=<activated>".
			blockerCond += (i++ > 0 ? " & " : "") + "!" + stateLiteral(itr.next(), FactorPhase.ACTIVATED, true, preFactorName);
		}
		return blockerCond;
	}

	/**
	 * @param action
	 * @return the negated activation literals of the guard events
	 */
	private String negatedGuards(final CriticalEvent action, final String preFactorName) {
		int i = 0;
		String guardCond = "";
		for (final Iterator<CriticalEvent> itr = action.getGuards().iterator(); itr.hasNext();) {
			guardCond += (i++ > 0 ? " & " : "") + "!" + stateLiteral(itr.next(), FactorPhase.ACTIVATED, true, preFactorName);
		}
		return guardCond;
	}

	/**
	 * Any activated trigger of this event.
	 *
	 * @param action
	 * @return the disjunction of the activation literals of the triggers
	 */
	private String activatedAny(final CriticalEvent action, final String preFactorName) {
		int i = 0;
		String detectionConds = "";
		for (final Iterator<CriticalEvent> e = action.getTriggers().iterator(); e.hasNext();) {
			detectionConds += (i++ > 0 ? (" | ") : "") + stateLiteral(e.next(), FactorPhase.ACTIVATED, "CE_".equals(preFactorName), preFactorName);
		}
		return detectionConds;
	}

	/**
	 * The events that must not be mitigated.
	 *
	 * @param action
	 * @return the conjunction of the negated mitigation literals
	 */
	private String mitigatedBlock(final CriticalEvent action) {
		int i = 0;
		String notRetriable = "";
		for (final Iterator<CriticalEvent> it = action.getMitigationBlockers().iterator(); it.hasNext();) {
			final CriticalEvent partialOp = it.next();
			notRetriable += (i++ > 0 ? " & " : "") + "!" + stateLiteral(partialOp, FactorPhase.MITIGATED, true, "CE_");
		}
		return notRetriable;
	}

	/**
	 * The events that must not be activated.
	 *
	 * @param action
	 * @return the conjunction of the negated activation literals
	 */
	private String activatedBlock(final CriticalEvent action) {
		int i = 0;
		String ceBlockCond = "";
		for (final Iterator<CriticalEvent> it = action.getActivationBlockers().iterator(); it.hasNext();) {
			final CriticalEvent partialOp = it.next();
			ceBlockCond += (i++ > 0 ? " & " : "") + "!" + stateLiteral(partialOp, FactorPhase.ACTIVATED, true, "CE_");
		}
		return ceBlockCond;
	}

	protected final void generateProperties(final Map templates) {
		LOGGER.log(Level.INFO, "Generating standard/template properties ...");

		String propContent = "";

		String propParams = "// Property list generated by YAP (0.8.1+20220513) on " + calendar.getTime()
				+ "\n\nconst double pfin = 0.99;\nconst double p = 0.1;\n";
		addSection(templates, "PROPERTY_PARAMS", "", propParams + "const double s = 0;\nconst int t = 50;\nconst double r = 10;\n\nlabel \"pre_A\" = true;\nlabel \"post_A\" = true;\n\n");
		PropertyPattern[] groups;
		// EVOCHECKER output repeats the labels in the parameter block, because its properties
		// refer to them.
		if ( options.isSettingEqual(ModelConstants.OUT_FORMAT, ExportType.EVOCHECKER) ) {
			addSection(templates, "PROPERTY_PARAMS", "", (String) templates.get("LABELS"));
			groups = new PropertyPattern[] { PropertyPattern.EVOCHECKER };
		} else if ( options.isSettingEqual(ModelConstants.OUT_FORMAT, ExportType.CSICOBOT) ) {
			groups = new PropertyPattern[] { PropertyPattern.RV };
		} else {
			groups = new PropertyPattern[] { PropertyPattern.MODEL_TESTING, PropertyPattern.CTR_VERIFICATION };
		}
		for ( PropertyPattern g : groups ) {
			// The stream reduce starts from the text built so far, so the output of each group is
			// appended after that of the previous groups.
			propContent = ((Collection<PropertyPattern>) PropertyPattern.select(g, null)).stream().map(item -> propertyText(item, g)).reduce(propContent, String::concat);
		}
		addSection(templates, "PROPERTIES_POL", "", ((String) templates.get("PROPERTY_PARAMS")) + "\n" + propContent);

		// PROPERTIES extends the policy property text, so PROPERTIES contains everything in
		// PROPERTIES_POL plus the extra patterns.
		if ( options.isSettingEqual(ModelConstants.OUT_FORMAT, ExportType.PRISM) ) {
			propContent = ((Collection<PropertyPattern>) PropertyPattern.select(PropertyPattern.CTR_SYNTHESIS, null)).stream().map(item -> propertyText(item, PropertyPattern.CTR_SYNTHESIS)).reduce(propContent, String::concat);
		} else if ( options.isSettingEqual(ModelConstants.OUT_FORMAT, ExportType.CSICOBOT) ) {
			propContent = ((Collection<PropertyPattern>) PropertyPattern.select(PropertyPattern.RV, null)).stream().map(item -> propertyText(item, PropertyPattern.RV)).reduce(propContent, String::concat);
		}
		addSection(templates, "PROPERTIES", "", ((String) templates.get("PROPERTY_PARAMS")) + "\n" + propContent);
	}

	/**
	 * Prepares the text for writing into one of the template's properties placeholders. The content depends on the
	 * specified pattern.<br/>
	 * Single event properties are expanded for each critical event, weight parameter properties for each selected
	 * property item.
	 *
	 * @param property
	 * @param group
	 * @return the property text
	 */
	private static String propertyText(final PropertyPattern property, final PropertyPattern group) {
		String propertyText = "";
		final String groupPrefix;
		String prefix = "";
		// Negative patterns are marked in the group comment line that precedes each property.
		boolean negative = property.is(PropertyPattern.NEGATIVE);
		
		groupPrefix = "// " + group.getDescription() + ((negative) ? " (" + PropertyPattern.NEGATIVE.name() + ")" : "");
		prefix = groupPrefix + ": ";
		
		// skip properties without formula
		if ( null != property.getFormula() ) {
			if ( !property.is(PropertyPattern.SINGLE_EVENT) ) {
				if ( property.is(PropertyPattern.EVOCHECKER) && property.is(PropertyPattern.WEIGHT_PARAM) ) {
					final Set<PropertyItem> items = Selectable.selectUnion(PropertyItem.all(), new PropertyItem[] { PropertyItem.REWARD, PropertyItem.COST });
					// turn-based design: drop disruption and risk items
					if ( options.isSettingEqual(ModelConstants.CTR_DESIGN, "turn-based") ) {
						items.remove(PropertyItem.DISRUPTION_TIME);
						items.remove(PropertyItem.DISRUPTION_AG);
						items.remove(PropertyItem.RISK);
						items.remove(PropertyItem.RISK_RED);
					}
					for ( PropertyItem item : items ) {
						propertyText = propertyText + property.format(ExportType.EVOCHECKER, item.getId()).replaceAll("\\{0\\}", item.getId()) + ";\n\n";
					}
				} else if ( property.is(PropertyPattern.EVOCHECKER) && property.is(PropertyPattern.MULTI_EVENT) ) {
					// entries for each critical event
					for ( CriticalEvent it : (List<CriticalEvent>) modelCache.getSortedFactorSpecs() ) {
						propertyText += property.format(ExportType.EVOCHECKER, property.name()).replaceAll("\\{0\\}", it.getName()).replaceAll("\\{1\\}", it.getName()) + ";\n\n";
					}
				} else if ( property.is(PropertyPattern.WEIGHT_PARAM) ) {
					final Set<PropertyItem> items = Selectable.selectUnion(PropertyItem.all(), new PropertyItem[]{ PropertyItem.REWARD, PropertyItem.COST });
					// turn-based design: drop disruption and risk items
					if ( options.isSettingEqual(ModelConstants.CTR_DESIGN, "turn-based") ) {
						items.remove(PropertyItem.DISRUPTION_TIME);
						items.remove(PropertyItem.DISRUPTION_AG);
						items.remove(PropertyItem.RISK);
						items.remove(PropertyItem.RISK_RED);
					}
					for ( PropertyItem item : items ) {
						propertyText = propertyText + prefix + property.getDescription().replaceAll("\\{0\\}", item.getId()) + "\n" + property.format(ExportType.PRISM, item.getId()).replaceAll("\\{0\\}", item.getId()) + ";\n\n";
					}
				} else {
					propertyText = propertyText + prefix + property.getDescription() + System.lineSeparator() + property.format(ExportType.PRISM) + ";\n\n";
				}
			} else {
				if ( options.isSettingEqual(ModelConstants.OUT_FORMAT, ExportType.CSICOBOT) ) {
					// keep only generic expressions
					@SuppressWarnings("unchecked")
					final Collection<TypedValue> filtered = ExpressionStore.getExpressions();
					// For CSICOBOT, every non-generic expression is removed from the collection
					// returned by the store.
					filtered.removeIf(item -> {
						if ( !item.getValueType().equals(PropertyItem.GENERIC) )
							return true;
						return false;
					});
				}

				// entries for each critical event
				for ( CriticalEvent it : (List<CriticalEvent>) modelCache.getSortedFactorSpecs() ) {
					if ( property.is(PropertyPattern.RV) && options.isSettingEqual(ModelConstants.OUT_FORMAT, ExportType.CSICOBOT) ) {
						// Expansion is switched on only for the RV expansion and switched off
						// again afterwards, so it is left disabled after each event.
						ExpressionStore.startExpanding();
						propertyText = propertyText + prefix + property.getDescription().replaceAll("\\{0\\}", it.getName()) + "\n\""
								+ property.name() + "_" + it.getName() + "\": " + ExpressionStore.expand(property.format(ExportType.CSICOBOT, it.getName()).replaceAll("\\{0\\}", it.getName())) + ";\n\n";
						ExpressionStore.stopExpanding();
					} else
						propertyText = propertyText + prefix + property.getDescription().replaceAll("\\{0\\}", it.getName()) + "\n" + property.format(ExportType.PRISM, it.getName()).replaceAll("\\{0\\}", it.getName()) + ";\n\n";
				}
			}
		}
		
		return propertyText;
	}

	/**
	 * Resolves the type of a variable name with an optional type annotation.
	 *
	 * @param name
	 * @param annotationType
	 * @return the resolved type name
	 */
	protected final String resolveType(final String name, final String annotationType) {
		// A blank annotation adds no colon, so the name alone is resolved. For example, ("door",
		// "") resolves "door" and ("door", "LOCK") resolves "door:LOCK".
		return resolveType(name + (!annotationType.isBlank() ? ":" + annotationType : ""));
	}

	protected String resolveType(final String annotatedName) {
		final String[] fields = annotatedName.split("\\s*:\\s*");
		String type;
		// explicit type: enumeration or primitive type
		if ( fields.length > 1 && (ExpressionStore.getEnumeration(fields[1]) != null || fields[1].matches("((i)?bool(ean)?|(u)?int|(u)?short|byte|float|double|long)")) ) {
			type = ExpressionStore.getEnumeration(fields[1]) != null ? fields[1].toUpperCase() : fields[1];
		} else if ( ExpressionStore.getEnumeration(fields[0].toUpperCase()) != null ) {
			type = fields[0].toUpperCase();
		} else {
			type = "bool";
		}
		return type;
	}

	protected String formatValue(String typeName, Short value) {
		// The short value must be a valid key value of the named enumeration. Without REF_FACT_MOD,
		// PHASE declares only the simplified phases, so a phase value is simplified first.
		if ( typeName.equals("phase".toUpperCase()) && !(Boolean) options.get(ModelConstants.REF_FACT_MOD) )
			value = (short) FactorPhase.simplify(FactorPhase.fromShort(value)).getValue();
		return ExpressionStore.getEnumeration(typeName).getKeyByValue(value.shortValue());
	}

	/**
	 * Formats a comparison, assignment or initialisation of a variable for the configured output format.
	 * 
	 * @param annotatedName	variable name with optional type annotation
	 * @param spaceTuple	variable values, or null for default values
	 * @param assignment	the operator or kind of formatting
	 *
	 * @return the formatted text
	 */
	protected final String formatAssignment(final String annotatedName, final Map spaceTuple, final String assignment) {
		final String[] fields = annotatedName.split("\\s*:\\s*");
		final String name = fields[0];
		String val = "false";
		final String type = resolveType(annotatedName);
		
		if ( spaceTuple != null ) {
			// A boolean default is set first so that any type not handled below still gets a
			// value. A positive short becomes "true" and zero or a negative short becomes "false".
			// The value is unboxed, so the tuple must contain the plain name "name", not the
			// annotated name.
			val = ((Short) spaceTuple.get(name)).shortValue() > 0 ? "true" : "false";
			if ( fields.length > 1 && ExpressionStore.getEnumeration(fields[1]) != null )
				val = formatValue(fields[1], (Short) spaceTuple.get(name));
			else if ( ExpressionStore.getEnumeration(fields[0].toUpperCase()) != null )
				val = ExpressionStore.getEnumeration(fields[0].toUpperCase()).getKeyByValue(((Short) spaceTuple.get(name)).shortValue());
			else if ( type.matches("(i?)bool") )
				val = ((Short) spaceTuple.get(name)).shortValue() > 0 ? "true" : "false";
			else if ( type.matches("((i)?bool(ean)?|(u)?int|(u)?short|byte|float|double|long)") )
				val = ((Short) spaceTuple.get(name)).toString();
		}
		else {
			// default values
			if ( fields.length > 1 && ExpressionStore.getEnumeration(fields[1]) != null )
				val = ExpressionStore.getEnumeration(fields[1]).getAttributes().keySet().stream().findFirst().get();
			else if ( ExpressionStore.getEnumeration(fields[0].toUpperCase()) != null )
				val = ExpressionStore.getEnumeration(fields[0].toUpperCase()).getAttributes().keySet().stream().findFirst().get();
			else if ( type.matches("(i?)bool") )
				val = "false";
			else if ( type.matches("((i)?bool(ean)?|(u)?int|(u)?short|byte|float|double|long)") )
				val = "0";
		}
		
		// Each output format has its own spelling for comparison, update and initialisation. For
		// an operator that a format does not handle, the code falls through to the final "name val"
		// form.
		if ( options.isSettingEqual(ModelConstants.OUT_FORMAT, ExportType.PDTMCALLDPS) ) {
			// In the PDTMC format, booleans are written as 0 and 1, so a boolean compares as
			// "= 1", "= 0", "!= 1" or "!= 0".
			if ( assignment.strip().equals("=") || assignment.strip().equals("!=") ) {
				if ( type.matches("(i?)bool") ) {
					if ( val.equals("true") )
						return name + " " + assignment.strip() + " 1";
					else
						return name + " " + assignment.strip() + " 0";
				}
				return name + " " + assignment.strip() + " " + val;
			} else if ( assignment.strip().equals("'=") ) {
				if ( type.matches("(i?)bool") ) {
					if ( val.equals("true") )
						return "(" + name + "'=1)";
					else
						return "(" + name + "'=0)";
				}
				return "(" + name + assignment.strip() + val + ")";
			} else if ( assignment.equals("init2") || assignment.matches("\\p{Alpha}[\\p{Alnum}_]*") )
				return val;
		}
		else if ( options.isSettingEqual(ModelConstants.OUT_FORMAT, ExportType.CSICOBOT) ) {
			if ( assignment.strip().equals("=") || assignment.strip().equals("==") || assignment.strip().equals("!=") ) {
				// Non-boolean values are qualified with their type name, for example "mode ==
				// MODE.SAFE". Only the exact string "bool" stays unqualified, so "boolean" and
				// "ibool" are qualified too.
				return name + " " + assignment.strip() + " " + (!type.equals("bool") ? type + "." : "") + val;
			} else if ( assignment.equals("init") ) {
				return "public " + type + "\t" + name + "\t= " + (!type.equals("bool") ? type + "." : "") + val + ";";
			} else if ( assignment.equals("init2") ) {
				return (!type.equals("bool") ? type + "." : "") + val;
			} else if ( assignment.matches("\\p{Alpha}[\\p{Alnum}_]*") )
				return (!type.equals("bool") ? type + "." : "") + val;
		} else if ( options.isSettingEqual(ModelConstants.OUT_FORMAT, ExportType.CPP)
				|| options.isSettingEqual(ModelConstants.OUT_FORMAT, ExportType.CPP_LEAN) ) {
			if ( assignment.strip().equals("=") || assignment.strip().equals("==") || assignment.strip().equals("!=") ) {
				if ( type.matches("((i)?bool(ean)?|(u)?int|(u)?short|byte|float|double|long)") )
					return name + " " + assignment.strip() + " " + val;
				else
					return name + " " + assignment.strip() + " " + val.toUpperCase();
			} else if ( assignment.equals("init") ) {
				if ( type.matches("((i)?bool(ean)?|(u)?int|(u)?short|byte|float|double|long)") )
					return type + "    " + name + "    = " + val + ";";
				else
					return ObjectArrays.capitalize(type) + "    " + name + "    = " + val.toUpperCase() + ";";
			} else if ( assignment.equals("init2") ) {
				if ( type.matches("((i)?bool(ean)?|(u)?int|(u)?short|byte|float|double|long)") )
					return name + " = " + val + ";";
				else
					return name + " = " + val.toUpperCase() + ";";
			} else if ( assignment.matches("\\p{Alpha}[\\p{Alnum}_]*") )
				return (!type.equals("bool") ? type + "." : "") + val;
		}
		else if ( options.isSettingEqual(ModelConstants.OUT_FORMAT, ExportType.LIBFSMTEST)
				|| options.isSettingEqual(ModelConstants.OUT_FORMAT, ExportType.DOT) ) {
			if ( assignment.strip().equals("=") || assignment.strip().equals("==") || assignment.strip().equals("!=") ) {
				return name + assignment.strip() + val;
			} else if ( assignment.equals("init") ) {
				return "public " + type + "\t" + name + "\t= " + (!type.equals("bool") ? type + "." : "") + val + ";";
			} else if ( assignment.equals("init2") ) {
				return (!type.equals("bool") ? type + "." : "") + val;
			} else if ( assignment.matches("\\p{Alpha}[\\p{Alnum}_]*") )
				return (!type.equals("bool") ? type + "." : "") + val;
		}

		return name + " " + val;
	}

	/**
	 * Returns the single-line comment marker for the configured output format, which may be blank.
	 */
	protected static String comment() {
		return SyntaxMapper.mapWith((ExportType) options.get(ModelConstants.OUT_FORMAT), TokenType.SLComment);
	}

	protected final String lineBreakComment() {
		return System.lineSeparator() + BaseSynthesizer.comment() + " ";
	}

	/**
	 * Prepares a section separator line of repeated single-line comment markers (about 80 characters wide).
	 *
	 * @return the separator, or an empty string if the output format has no single-line comment
	 */
	protected final String commentBlock() {
		String electedComment;
		if ( (electedComment = BaseSynthesizer.comment()).isBlank() )
			return "";
		// The repeat count is integer division, so the separator is at most 80 characters wide: a
		// two-character marker gives 40 copies, and a marker longer than 80 characters gives an
		// empty separator.
		return System.lineSeparator() + electedComment.repeat(80 / electedComment.length());
	}

	protected final String indent(int i) {
		return indentLines(1, i);
	}

	/**
	 * Produces l repetitions of a line break followed by i four-space indents. For example, (1, 2)
	 * gives a newline followed by eight spaces.
	 */
	protected static String indentLines(final int l, final int i) {
		return (System.lineSeparator() + "    ".repeat(i)).repeat(l);
	}

	/**
	 * Initialise {@link #riskSpace}.
	 */
	protected void initRiskSpace() {
		this.riskSpace = BaseSynthesizer.generateRiskSpace();
	}
}

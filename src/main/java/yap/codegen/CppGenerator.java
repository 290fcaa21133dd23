/*
 * Turns the loaded model into C++ source text for a controller class named SafCtr plus a test
 * harness. Each hook adds text to a named entry of the sections map through addSection: enums,
 * variables, phase declarations, the constructor, setInput, the sampleAndControl dispatcher, guard
 * functions, handler callbacks and the harness. readStateName turns a row's sensor values into a
 * guard key and registers it in the shared transitions, scenarioIds and handlers maps.
 * writeSection and formatHandler need that guard to be registered first, because they look it up
 * with handlers.get(guard).
 */
package yap.codegen;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;

import yap.formula.tree.SyntaxMapper;
import yap.formula.tree.TokenType;
import yap.model.events.FactorPhase;
import yap.model.expression.ExpressionStore;
import yap.model.graph.Place;
import yap.model.patterns.ExportType;
import yap.model.patterns.ModelConstants;
import yap.util.ObjectArrays;

/**
 * <p>
 * C++ code generator for export of an IFSM, including a test harness
 * <p>
 * 
 * @see BaseGenerator
 * @see LeanCppGenerator
 */
public class CppGenerator extends BaseGenerator {
	/**
	 * Singleton instance (static)
	 */
	private static CppGenerator instance = null;

	/**
	 * Constructor
	 * 
	 * @throws IOException
	 */
	public CppGenerator() throws IOException {
	}

	/**
	 * Singleton instance provider
	 * <p>
	 * 
	 * @return CppGenerator instance created lazily on first invocation
	 * @throws IOException
	 */
	public static synchronized CppGenerator getInstance() throws IOException {
		// The method is synchronized, so two threads making the first call at once still create
		// only one instance.
		if (instance == null) {
			instance = new CppGenerator();
			LOGGER.log(Level.FINE, "C++ generator instantiated.");
		}
		return instance;
	}

	@Override
	protected final void generateStateMachine(Map<String, String> sections) {
		// Writes one C++ enum per enumeration, one per line, with all member names in upper case.
		var buf = "";
		int i = 0;
		for (var enumEntry : ExpressionStore.getEnumerations().entrySet()) {
			// The reduce uppercases the accumulated text and appends each key in upper case. For
			// example, keys "on" and "off" give "" then "ON" then "ON, OFF", and the result is
			// "enum State {ON, OFF};".
			buf += (i++ > 0 ? System.lineSeparator() : "") + "enum " + ObjectArrays.capitalize(enumEntry.getKey()) + " {"
					+ enumEntry.getValue().getAttributes().keySet().stream()
							.reduce("", (b, a) -> b.toUpperCase() + (!b.isBlank() ? ", " : "") + a.toUpperCase())
					+ "};";
		}
		// With no enumerations, buf stays empty and an empty ENUMS section is added.
		addSection(sections, "ENUMS", "", buf);
	}

	@Override
	protected final String resolveType(final String annotatedName) {
		String ret;
		// An annotatedName such as "x : state" splits around the colon, ignoring surrounding spaces, into
		// name and type.
		final var split = annotatedName.split("\\s*:\\s*");
		// The declared type wins if it names an enumeration or matches the primitive pattern
		// (bool, boolean, ibool, int, uint, short, ushort, byte, float, double, long). For
		// example, "x : int" splits into ["x", "int"] and returns capitalize("int").
		if (split.length > 1 && (ExpressionStore.getEnumeration(split[1]) != null
				|| split[1].matches("((i)?bool(ean)?|(u)?int|(u)?short|byte|float|double|long)"))) {
			ret = ObjectArrays.capitalize(split[1]);
		} else if (ExpressionStore.getEnumeration(split[0].toUpperCase()) != null) {
			ret = ObjectArrays.capitalize(split[0]);
		} else {
			ret = "bool";
		}
		return ret;
	}

	@Override
	protected final String formatValue(String typeName, Short value) {
		// A phase value is rendered as a FactorPhase label only while REF_FACT_MOD is off; every
		// other case uses the enumeration key stored for the short value.
		if (!typeName.equals("phase".toUpperCase()) || (boolean) options.get(ModelConstants.REF_FACT_MOD)) {
			return ExpressionStore.getEnumeration(typeName).getKeyByValue(value);
		} else {
			return FactorPhase.resolve(FactorPhase.fromShort(value)).getLabel();
		}
	}

	@Override
	protected final void writeVariables(Map<String, String> sections, String code) {
		addSection(sections, "MONCTRVARS", "", ObjectArrays.indentLines(code, (byte) 1, "    "));
	}

	@Override
	protected final void generateMonitors(Map<String, String> sections) {
		var msg = "";
		var fmt = "";
		var arg = "";
		int i = 0;
		for (var name : internalNames) {
			// Each internal name becomes a Phase member that starts at INACT. i is incremented
			// only on the arg line, so all three pieces see the same index.
			msg += (i > 0 ? indent(0) : "") + "Phase " + name + " = INACT;";
			// With names a and b, fmt becomes "a=%d", then the LIBFSMTEST conjunction token, then
			// "b=%d", and arg becomes "a, b".
			fmt += (i > 0 ? SyntaxMapper.mapWith(ExportType.LIBFSMTEST, TokenType.BAnd) : "") + name + "=%d";
			arg += (i++ > 0 ? ", " : "") + name;
		}
		addSection(sections, "INTVARS", "", ObjectArrays.indentLines(msg, (byte) 1, "    "));
		// Builds printState, which prints every internal phase in a single printf using the fmt
		// and arg built above.
		msg = indent(0) + "void printState() { // return current risk state" + indent(1) + "printf(\"\\\\n" + fmt + "\", " + arg + ");" + indent(0) + "}";
		addSection(sections, "INTVARS", "", ObjectArrays.indentLines(msg, (byte) 1, "    "));
	}

	@Override
	protected final void generateActions(Map<String, String> sections) {
		var msg = "";
		var setInputParams = "";
		var fmt = "";
		var arg = "";
		var setInputBody = "";
		int i = 0;
		int j = 0;
		// One pass builds three pieces in parallel: initial assignments for the constructor, the
		// setInput body, and its typed parameter list, so their order matches variablesByName.
		for (Map.Entry<String, Place> entry : variablesByName.entrySet()) {
			var name = (String) entry.getValue().getAttributeValue("varname");
			var type = (String) entry.getValue().getAttributeValue("vartype");
			// A non-blank vartype is attached as "name:type" so that formatAssignment and
			// resolveType see the declared type.
			msg += indent(1) + formatAssignment(name + (!type.isBlank() ? ":" + type : ""), null, "init2");
			setInputBody += indent(1) + "this->" + entry.getKey() + " = " + entry.getKey() + ";";
			// The parameter names come from the map keys. setInputBody assigns this->key from the
			// parameter of the same name, so the two stay paired.
			setInputParams += (j++ > 0 ? ", " : "") + resolveType(name + (!type.isBlank() ? ":" + type : "")) + " " + entry.getKey();
		}
		for (Map.Entry<String, Place> entry : actuators.entrySet()) {
			var name = (String) entry.getValue().getAttributeValue("varname");
			// Only actuators are printed by printOutput, joined like the monitor format. For
			// example, actuators v and w give "v=%d", the conjunction token, then "w=%d".
			fmt += (i > 0 ? SyntaxMapper.mapWith(ExportType.LIBFSMTEST, TokenType.BAnd) : "") + name + "=%d";
			arg += (i++ > 0 ? ", " : "") + name;
		}
		// The constructor runs every initial assignment, then clears the changed and isNull flags.
		String ctcall = "SafCtr() { // Alg 2 Line 2" + msg + indent(1) + "changed = false;" + indent(1) + "isNull = false;" + indent(0) + "}";
		addSection(sections, "INITIALISER-CALL", "", ObjectArrays.indentLines(ctcall, (byte) 1, "    "));
		var src = "void setInput(" + setInputParams + ") {" + setInputBody + indent(0) + "}";
		addSection(sections, "INITIALISER", "Alg 2, Lines 4 + 5 (sample monitored vars)", ObjectArrays.indentLines(src, (byte) 1, "    "));
		var printOutput = indent(0) + "void printOutput() {" + indent(1) + "printf(\"\\\\n" + fmt + "\", " + arg + ");" + indent(0) + "}";
		addSection(sections, "INITIALISER", "", ObjectArrays.indentLines(printOutput, (byte) 1, "    "));
	}

	@Override
	protected void generateTransitionsHeader(Map<String, String> sections) {
		// Opens sampleAndControl without closing it. The guard branches are appended after it, and
		// generateControllerEnd adds the final else and the closing brace.
		var disp = "void sampleAndControl() {\n" + "    // return because scenarios are disjoint";
		addSection(sections, "EVENT-DISPATCHER", "Alg 2 Line 6", ObjectArrays.indentLines(disp, (byte) 1, "    "));
	}

	@Override
	protected void generateComplexEvent(Map<String, String> sections, Map.Entry<String, String> gEntry, int i) {
		// Only the first guard (i == 0) is a plain if, and later ones get an "else" prefix, so the
		// guards form one else-if chain and at most one runs per call. For example, guard id 3
		// yields "if (evalGuard3()) {", a trace printf, "controlAndRiskUpdate3();", then "}".
		String buf = (i > 0 ? "else " : "") + "if (evalGuard" + scenarioIds.get(gEntry.getKey()) + "()) { "
				+ indent(1) + "printf(\"\\\\nTriggered guard " + scenarioIds.get(gEntry.getKey()) + "\");"
				+ indent(1) + "controlAndRiskUpdate" + scenarioIds.get(gEntry.getKey()) + "();" + indent(0) + "}";
		// Indented two levels because this text sits inside the body of sampleAndControl.
		addSection(sections, "EVENT-DISPATCHER", "", ObjectArrays.indentLines(buf, (byte) 2, "    "));
		// complex event list
		addSection(sections, "COMPLEX-EVENT-LIST", "", ObjectArrays.indentLines(gEntry.getValue(), (byte) 1, "    "));
		// event handler callbacks
		addSection(sections, "CALLBACKS", "", ObjectArrays.indentLines(formatHandler(gEntry.getKey()), (byte) 1, "    "));
	}

	@Override
	protected void generateControllerEnd(Map<String, String> sections) {
		// Closes the dispatcher with an else that flags a null step, then the closing brace of
		// sampleAndControl opened in generateTransitionsHeader.
		var _else = "    else {" + indent(2) + "isNull = true;" + indent(1) + "}" + indent(0) + "}";
		addSection(sections, "EVENT-DISPATCHER", "", ObjectArrays.indentLines(_else, (byte) 1, "    "));
	}

	@Override
	protected String readStateName(Map<String, Object> row) {
		// The source state's settings row provides the sensor values that define this row's guard.
		var stateRef = arrays.getSettings().getRowMap((int) row.get("sourceState"));
		var grdHash = "";
		var grdBody = "";
		int i = 0;
		for (var entry : sensors.entrySet()) {
			var chunk = entry.getValue();
			var expr = formatAssignment((String) chunk.getAttributeValue("varname") + (!((String) chunk.getAttributeValue("vartype")).isBlank() ? ":" + (String) chunk.getAttributeValue("vartype") : ""), stateRef, "==");
			grdHash += expr + ":";
			// With sensors a and b, grdHash is "ea:eb:" (colon after each) and grdBody is ea, the
			// padded conjunction, then eb, where ea and eb are the equality expressions.
			grdBody += (i++ > 0 ? SyntaxMapper.padded(TokenType.BAnd) : "") + expr;
		}
		// Rows with the same sensor valuation share one key, so nextId and the evalGuard function
		// are produced only the first time. The empty handlers map created here is what
		// writeSection later fills.
		if (!transitions.containsKey(grdHash)) {
			int id = nextId();
			transitions.put(grdHash, "bool evalGuard" + id + "() {" + indent(1) + "return " + grdBody + ";" + indent(0) + "}");
			scenarioIds.put(grdHash, id);
			handlers.put(grdHash, new HashMap<>());
		}
		return grdHash;
	}

	@Override
	protected String formatHandler(String guard) {
		// Joins the branches stored for this guard with " else ", giving an else-if chain over
		// internal states. The trailing else sets isNull when no branch matches. Branch order
		// follows HashMap iteration, which is unspecified.
		var buf = "void controlAndRiskUpdate" + scenarioIds.get(guard) + "() { // only controller vars and risk state";
		int i = 0;
		for (var update : handlers.get(guard).entrySet()) {
			buf += (i++ > 0 ? " else " : indent(1)) + update.getValue();
		}
		return buf + " else {" + indent(2) + "isNull = true;" + indent(1) + "}" + indent(0) + "}";
	}

	@Override
	protected final void writeSection(String guard, Map<String, Object> row) {
		// Reads both endpoints of the transition. Only values that differ between these two rows
		// produce assignments.
		var oldState = arrays.getSettings().getRowMap((int) row.get("sourceState"));
		var newState = arrays.getSettings().getRowMap((int) row.get("targetState"));
		String equals, hash;
		String action = equals = "";
		String action_in_group = "";
		hash = guard;
		int i = 0;
		for (String var : internalNames) {
			// The key extends the guard with ";name" followed by the old value for each internal
			// name. For example, guard "g:" with r at 2 becomes "g:;r2".
			hash += ";" + var + oldState.get(var);
			equals += (i > 0 ? SyntaxMapper.padded(TokenType.BAnd) : "")
					+ formatAssignment(var + ":" + "phase".toUpperCase(), oldState, "==");
			++i;
		}
		// Without internal names, the branch condition is the literal true, so the first stored
		// handler matches whenever its guard holds.
		if (i == 0) {
			// no hazard
			equals = "true";
			LOGGER.log(Level.INFO, "No hazard specified, generating vacuous guard.");
		}
		var eqOnly = equals;
		// The first row for a given guard and internal state wins; later rows with the same key
		// return before states.add or any handler text is built.
		if (handlers.get(guard).containsKey(hash)) {
			return;
		}
		// opening brace
		action += "if (" + equals + ") { // " + row.get("action");
		i = 0;
		for (var entry : actuators.entrySet()) {
			var name = (String) entry.getValue().getAttributeValue("varname");
			var type = (String) entry.getValue().getAttributeValue("vartype");
			var annotatedName = name + (!type.isBlank() ? ":" + type : "");
			// Assigns an actuator only when its value differs between source and target.
			if (!Objects.equals(oldState.get(name), newState.get(name))) {
				action += counterVars.containsKey(name) ? indent(2) + formatAssignment(annotatedName, newState, "=") + ";" : indent(2) + formatAssignment(annotatedName, newState, "=") + ";";
				++i;
				action_in_group += name;
			}
			// Variables matching the mode prefix are added to the guard key recorded in states,
			// even if they do not change.
			if (options.isSettingEqual(ModelConstants.MDL_MODE_PREFIX, name)) {
				eqOnly += SyntaxMapper.padded(TokenType.BAnd) + formatAssignment(annotatedName, newState, "==");
			}
		}
		// eqOnly is recorded even when no assignment follows, so states can hold entries for which
		// no handler is stored.
		states.add(eqOnly);
		for (var var : internalNames) {
			// With REF_FACT_MOD off, phases are compared by their FactorPhase labels, so two short
			// values with the same label count as unchanged; with it on, the raw values are
			// compared.
			if (!((boolean) options.get(ModelConstants.REF_FACT_MOD))
					? !Objects.equals(formatValue("phase".toUpperCase(), (Short) oldState.get(var)), formatValue("phase".toUpperCase(), (Short) newState.get(var)))
					: !Objects.equals(oldState.get(var), newState.get(var))) {
				action += indent(2) + formatAssignment(var + ":" + "phase".toUpperCase(), newState, "=") + ";";
				++i;
				action_in_group += "/" + var;
			}
		}
		// closing brace
		action += indent(2) + "printf(\"\\\\nHandler changed " + action_in_group + "\");" + indent(1) + "}";
		// i now counts every assignment emitted. A branch with none is dropped and only logged.
		if (i > 0) {
			handlers.get(guard).put(hash, action);
		} else {
			LOGGER.log(Level.FINE, "Empty update \"{0}\" (e.g. stemming from scheduling transitions) ignored.", "Scenario" + scenarioIds.get(guard));
		}
	}

	/**
	 * Helper function for header file, provides type of service variable
	 * 
	 * @param var service variable
	 * @return String with type name
	 */
	private static String typeOf(Place var) {
		// Unlike resolveType, this returns only an upper-case enumeration name or bool. For
		// example, a vartype "int" that names no enumeration yields bool.
		var type = "bool";
		if (!((String) var.getAttributeValue("vartype")).isBlank()) {
			if (ExpressionStore.getEnumeration(((String) var.getAttributeValue("vartype")).toUpperCase()) != null) {
				type = ((String) var.getAttributeValue("vartype")).toUpperCase();
			}
		} else if (ExpressionStore.getEnumeration(((String) var.getAttributeValue("varname")).toUpperCase()) != null) {
			type = ((String) var.getAttributeValue("varname")).toUpperCase();
		}
		return type;
	}

	@Override
	protected final void generateFooter(Map<String, String> sections) {
		StringBuilder headerFile = new StringBuilder();
		headerFile.append("#include <cstring>").append(indent(0));
		headerFile.append("#include <string>").append(indent(0));
		headerFile.append("#include <map>").append(indent(0));
		headerFile.append("#include <iostream>").append(indent(0));
		// The include uses the output file name with its last extension swapped. For example,
		// "ctrl.cpp" becomes "ctrl.hpp"; a name without an extension is left unchanged.
		headerFile.append("#include \"" + ((File) options.get(ModelConstants.OUT_FILE)).getName().replaceAll("\\.\\w+$", ".hpp") + "\"").append(indentLines(2, 0));

		// "using namespace std" removes the need for fully qualified names
		headerFile.append("using namespace std;").append(indent(0));
		headerFile.append("SafCtr* sutPtr;").append(indent(0));
		String stringToEnumMaps, enumToStringMaps;
		stringToEnumMaps = enumToStringMaps = "";
		// Each enumeration gets two lookup maps, used by the harness to parse tokens and print
		// values. For example, key "inact" adds {"inact", INACT} and {INACT, "inact"}.
		for (var entry : ExpressionStore.getEnumerations().entrySet()) {
			var key = ObjectArrays.capitalize(entry.getKey());
			stringToEnumMaps += indent(0) + "map<string, " + key + "> " + "string2" + key + " = {";
			enumToStringMaps += indent(0) + "map<" + key + ", string> " + key + "2string = {";
			int i = 0;
			for (String skw : entry.getValue().keys()) {
				String tag = skw.toUpperCase();
				stringToEnumMaps += (i > 0 ? "," : "") + indent(1) + "{\"" + skw + "\", " + tag + "}";
				enumToStringMaps += (i++ > 0 ? "," : "") + indent(1) + "{" + tag + ", \"" + skw + "\"}";
			}
			stringToEnumMaps += indent(0) + "};";
			enumToStringMaps += indent(0) + "};";
		}
		headerFile.append(stringToEnumMaps + enumToStringMaps);
		// The harness starts as a copy of the header text and extends it with the test entry
		// points.
		StringBuilder harness = new StringBuilder(headerFile)
				.append((indent(0)) + "int idx;")
				.append((indent(0)) + "void sut_init() {")
				.append((indent(1)) + "sutPtr = new SafCtr();")
				.append((indent(1)) + "sutPtr->setInput(");
		int i = 0;
		String input = "";
		// Arguments follow variablesByName order, which matches the setInput parameter list built
		// in generateActions.
		for (var var : variablesByName.entrySet()) {
			input += (i++ > 0 ? ", " : "");
			var unit = var.getValue();
			// Booleans pass their init attribute as is. Enumeration values pass the init
			// uppercased for CPP and CPP_LEAN output, and an empty string otherwise.
			var dflt = typeOf(unit).equals("bool") ? (String) unit.getAttributeValue("init") : (switch ((ExportType) options.get(ModelConstants.OUT_FORMAT)) {
				case CPP, CPP_LEAN -> ((String) unit.getAttributeValue("init")).toUpperCase();
				default -> "";
			});
			input += dflt;
		}
		harness.append(input).append(");")
				.append(indent(0) + "}")
				.append(indent(0) + indent(0) + "void sut_reset() {")
				.append(indent(1) + "sutPtr->setInput(")
				.append(input + ");");
		// sut_reset also returns every internal phase to INACT and restarts the output counter.
		for (String var : internalNames) {
			harness.append(indent(1) + "sutPtr->" + var + " = INACT;");
		}
		harness.append(indent(1) + "idx = 0;")
				.append(indent(0) + "}")
				.append(indent(0) + indent(0) + "void processInputString(const string& input) {")
				.append(indent(1) + "size_t startPos;")
				.append(indent(1) + "size_t endPos;")
				.append(indent(1) + "string token;")
				.append(indent(1));
		i = 0;
		// Each sensor's value is found after its name and the PBinOp token. It runs up to the next
		// conjunction token, and the last sensor takes the rest of the input, so the input must
		// list the sensors in this same order.
		for (var var : sensors.entrySet()) {
			var unit = (String) var.getValue().getAttributeValue("varname");
			var type = ObjectArrays.capitalize(typeOf(var.getValue()));
			harness.append(indent(1) + "startPos = input.find(\"" + unit + SyntaxMapper.toSyntax(TokenType.PBinOp) + "\") + "
					+ "strlen(\"" + unit + SyntaxMapper.toSyntax(TokenType.PBinOp) + "\");");
			if (i < sensors.size() - 1) {
				harness.append(indent(1) + "endPos = input.find(\"" + SyntaxMapper.toSyntax(TokenType.BAnd) + "\", startPos);" +
						indent(1) + "token = input.substr(startPos, endPos - startPos);");
			} else {
				harness.append(indent(1) + "token = input.substr(startPos);");
			}
			harness.append(indent(1) + "sutPtr->" + unit);
			// capitalize turns bool into Bool here, so this test picks boolean variables;
			// anything else is read through its string2 map.
			if (type.equals("Bool")) {
				harness.append(" = (token " + SyntaxMapper.toSyntax(TokenType.PBinOp) + " \"true\") ? true : false;");
			} else {
				harness.append(" = string2" + type + "[token];");
			}
			// Puts a line break between sensor blocks but none after the last one.
			harness.append((i++ < sensors.size() - 1 ? indent(1) : ""));
		}
		harness.append(indent(0) + "}")
				.append(indent(0) + indent(0) + "const string sut(const string& input) {")
				.append(indent(1) + "string fsmOutputEvent;")
				.append(indent(1) + "// Convert monitored event from test harness alphabet to SUT symbolic expression")
				.append(indent(1) + "processInputString(input);")
				.append(indent(1) + "// Perform controller STEP")
				.append(indent(1) + "sutPtr->cycle();")
				.append(indent(1) + "// Record SUT output")
				.append(indent(1) + "printf(\"\\n%d: " + "%s,".repeat(sensors.size()) + "\\n\", idx++, ");
		// output monitored variables for trace
		i = 0;
		// Prints each sensor as true/false or through its 2string map.
		for (var var : sensors.entrySet()) {
			var unit = (String) var.getValue().getAttributeValue("varname");
			var type = ObjectArrays.capitalize(typeOf(var.getValue()));
			harness.append(((i++ > 0 ? ", " : "") + indent(2)));
			if (type.equals("Bool")) {
				// booleans are printed as "true" or "false"
				harness.append("(sutPtr->" + unit + ") ? \"true\" : \"false\"");
			} else {
				harness.append(ObjectArrays.capitalize(type) + "2string[sutPtr->" + unit + "].c_str()");
			}
		}
		// A null step yields "null" and clears isNull so the next cycle starts fresh.
		harness.append(indent(1) + ");")
				.append(indent(1) + "// Convert control output from SUT symbolic expression to test harness alphabet")
				.append(indent(1) + "if (sutPtr->isNull) {")
				.append(indent(2) + "sutPtr->isNull = false;")
				.append(indent(2) + "fsmOutputEvent = " + "\"null\"" + ";")
				.append(indent(1) + "} else {");
		i = 0;
		// Otherwise the output joins each actuator's name, the PBinOp token and its value,
		// separated by the conjunction token.
		for (var var : actuators.entrySet()) {
			var unit = (String) var.getValue().getAttributeValue("varname");
			var type = ObjectArrays.capitalize(typeOf(var.getValue()));
			harness.append(indent(2) + "fsmOutputEvent += \"" + ((i++ > 0 ? SyntaxMapper.toSyntax(TokenType.BAnd) : "") + unit + SyntaxMapper.toSyntax(TokenType.PBinOp) + "\""));
			if (type.equals("Bool")) {
				harness.append(" + string((sutPtr->" + unit + ") ? \"true\" : \"false\");");
			} else {
				harness.append(" + " + ObjectArrays.capitalize(type) + "2string[sutPtr->" + unit + "];");
			}
		}
		harness.append(indent(1) + "}")
				.append(indent(1) + "return fsmOutputEvent;")
				.append(indent(0) + "}");
		addSection(sections, "TESTMOD-HARNESS", "", harness.toString());
	}

	@Override
	protected final void generateChannels(Map<String, String> sections) {
		// nothing to write
	}

	@Override
	protected final void generateCounters(Map<String, String> sections) {
		// nothing to write
	}

	@Override
	protected final void generateEvents(Map<String, String> sections) {
		// nothing to write
	}

}

package yap.codegen;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import yap.formula.tree.SyntaxMapper;
import yap.formula.tree.TokenType;
import yap.util.ObjectArrays;

/**
 * Lean C++ code generator for export of an IFSM
 * <p>
 * Guards and control updates are inlined into the event dispatcher instead of
 * being generated as separate evalGuard and controlAndRiskUpdate methods. See
 * {@link CppGenerator} for the non-inlined variant.
 * 
 * @see CppGenerator
 */
public final class LeanCppGenerator extends CppGenerator {
	/**
	 * Singleton instance (static)
	 */
	private static LeanCppGenerator leanInstance = null;

	/**
	 * Constructor
	 * 
	 * @throws IOException
	 */
	public LeanCppGenerator() throws IOException {
		super();
	}

	/**
	 * Singleton instance provider
	 * <p>
	 * 
	 * @return LeanCppGenerator instance created lazily on first invocation
	 * @throws IOException
	 */
	public static final synchronized LeanCppGenerator getLeanInstance() throws IOException {
		// Held separately from the parent's instance, so both generators can exist side by side.
		if (leanInstance == null) {
			leanInstance = new LeanCppGenerator();
			LOGGER.log(Level.FINE, "Lean C++ generator instantiated.");
		}
		return leanInstance;
	}

	@Override
	protected final String readStateName(Map<String, Object> row) {
		var stateRef = arrays.getSettings().getRowMap((int) row.get("sourceState"));
		var grdHash = "";
		var grdBody = "";
		int i = 0;
		for (var entry : sensors.entrySet()) {
			var chunk = entry.getValue();
			var expr = formatAssignment((String) chunk.getAttributeValue("varname") + (!((String) chunk.getAttributeValue("vartype")).isBlank() ? ":" + (String) chunk.getAttributeValue("vartype") : ""), stateRef, "==");
			grdHash += expr + ":";
			grdBody += (i++ > 0 ? SyntaxMapper.padded(TokenType.BAnd) : "") + expr;
		}
		// Unlike the parent, the stored guard body is the bare condition, placed directly inside
		// the dispatcher's if.
		if (!transitions.containsKey(grdHash)) {
			int id = nextId();
			// the guard is stored as a plain expression to be inlined
			transitions.put(grdHash, grdBody);
			scenarioIds.put(grdHash, id);
			handlers.put(grdHash, new HashMap<>());
		}
		return grdHash;
	}

	/**
	 * No dispatcher header is written; the branches supply the whole content of the section.
	 */
	@Override
	protected final void generateTransitionsHeader(Map<String, String> sections) {
		// NOP
	}

	@Override
	protected final void generateComplexEvent(Map<String, String> sections, Map.Entry<String, String> gEntry, int i) {
		// The update chain is inlined into the branch body, so no separate evalGuard or
		// controlAndRiskUpdate methods are generated.
		String buf = (i > 0 ? "else " : "") + "if (" + transitions.get(gEntry.getKey()) + ") { " + indent(1) + "printf(\"\\\\nTriggered guard "
				+ scenarioIds.get(gEntry.getKey()) + "\");" + indent(1) + formatHandler(gEntry.getKey()) + indent(0) + "}";
		addSection(sections, "EVENT-DISPATCHER", "", ObjectArrays.indentLines(buf, (byte) 2, "    "));
	}

	@Override
	protected final void generateControllerEnd(Map<String, String> sections) {
		// Unlike the parent, no extra brace follows, since no dispatcher method was opened.
		String msg = "    else {" + indent(2) + "isNull = true;" + indent(1) + "}";
		addSection(sections, "EVENT-DISPATCHER", "", ObjectArrays.indentLines(msg, (byte) 1, "    "));
	}

	@Override
	protected final String formatHandler(String guard) {
		var buf = "// only controller vars and risk state";
		int i = 0;
		for (var update : handlers.get(guard).entrySet()) {
			buf += (i++ > 0 ? " else " : indent(1)) + update.getValue();
		}
		// Without a method wrapper, only the else chain is returned; it sets isNull when no phase
		// condition matches.
		return buf + " else {" + indent(2) + "isNull = true;" + indent(1) + "}";
	}

}

package yap.model.expression;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import yap.explore.ExportOptions;
import yap.formula.tree.ExpressionParser;
import yap.formula.tree.ExpressionRewriter;
import yap.model.patterns.ExportType;
import yap.model.patterns.ModelConstants;
import yap.model.patterns.PropertyItem;

/**	Stores expressions for later retrieval.
 */
public final class ExpressionStore extends ExportOptions {

    private static boolean expanding = false;
    private static final Map expressions = new HashMap();
    private static final Map enumerations = new HashMap();

    /**
     * Fallback entry returned for undefined ids; getExpression, getValue and format dereference
     * it, so it must be registered before any lookup of an unknown id.
     */
    public static void registerUnknown() {
        expressions.put("UNKNOWN", new TypedValue("UNKNOWN", "UNKNOWN"));
    }

    /** Stops requested expansion.
     */
    public static void stopExpanding() {
        expanding = false;
    }

    /** Requests expansion: expand() replaces expression ids with their definitions.
     */
    public static void startExpanding() {
        expanding = true;
    }

    /** True if expression expansion is being requested.
     */
    public static boolean isExpanding() {
        return expanding;
    }

    public static boolean isEnumeration(String id) {
        return enumerations.containsKey(id);
    }

    /**
     * Parses raw, pushes negations inward, normalizes, and stores the described result; a parse
     * failure propagates before the map is touched, so any previous definition stays.
     */
    private static TypedValue defineParsed(String id, PropertyItem it, String raw) {
        TypedValue val = new TypedValue(id, it, ExpressionRewriter.pushNegation(ExpressionParser.getInstance().parse(raw)).normalize().describe());
        if (expressions.containsKey(id)) LOGGER.log(Level.WARNING, "Redefinition of \"{0}\".", id);
        expressions.put(id, val);
        return val;
    }

    /** Adds a given expression to the map to allow its later retrieval. If id was already present, first occurrence is overwritten. 
     */
    public static TypedValue define(String id, String raw) {
        TypedValue val = new TypedValue(id, PropertyItem.GENERIC, raw);
        if (expressions.containsKey(id)) LOGGER.log(Level.WARNING, "Redefinition of \"{0}\".", id);
        expressions.put(id, val);
        return val;
    }

    public static TypedValue defineGeneric(String id, String raw) {
        return defineParsed(id, PropertyItem.GENERIC, raw);
    }

    /** Gets a given expression from the map. If not present, a dummy value is returned.
     */
    public static TypedValue getExpression(String id) {
        if (expressions.containsKey(id)) {
            return (TypedValue) expressions.get(id);
        } else {
            LOGGER.log(Level.WARNING, "Reference to undefined expression \"{0}\".", id);
            return (TypedValue) expressions.get("UNKNOWN");
        }
    }

    /**
     * For an undefined id the result is prefixed with the id, so "x" gives "x:" followed by the
     * UNKNOWN value, keeping the missing name visible in the output.
     */
    public static String getValue(String id) {
        if (expressions.containsKey(id)) {
            return (String) ((TypedValue) expressions.get(id)).getValue();
        } else {
            LOGGER.log(Level.WARNING, "Reference to undefined expression \"{0}\".", id);
            return id+":"+((TypedValue) expressions.get("UNKNOWN")).getValue();
        }
    }

    /** Takes a given expression from map and formats it to a target format. Format to be followed depends on output format.
     */
    public static String format(String id) {
        if (expressions.containsKey(id)) {
            TypedValue tv = (TypedValue) expressions.get(id);
            // A null format would throw in the switch; formats not listed fall through to the
            // warning below.
            ExportType f = (ExportType)options.get(ModelConstants.OUT_FORMAT);
            switch (f) {
                case CSICOBOT:
                case CPP:
                case CPP_LEAN:
                    return (String) tv.getValue();
                case EVOCHECKER:
                case PDTMCALLDPS:
                case PRISM:
                    // Emits a leading newline, so consecutive calls produce one formula
                    // declaration per line.
                    return "\nformula " + tv.getDisplay() + "\t= " + tv.getValue() + ";";
            }
            LOGGER.log(Level.WARNING, "Unsupported format \"{0}\" for expression id \"{1}\".", new String[]{String.valueOf(options.get(ModelConstants.OUT_FORMAT)), id});
            return tv.getDisplay();
        } else {
            LOGGER.log(Level.WARNING, "Tried to format an undefined expression \"{0}\".", id);
            return ((TypedValue) expressions.get("UNKNOWN")).getDisplay();
        }
    }

    public static String defineAndFormat(String id, String expr) {
        defineGeneric(id, expr);
        return format(id);
    }

    /**
     * Always defines id first, so the containsKey check below only fails if parsing removed
     * nothing yet the put was skipped, which the shown code never does.
     */
    public static String formatDeclaration(PropertyItem type, String id, Object val) {
        defineParsed(id, type, val.toString());
        if (expressions.containsKey(id)) {
            TypedValue tv = (TypedValue) expressions.get(id);
            ExportType f = (ExportType)options.get(ModelConstants.OUT_FORMAT);

            switch (f) {
                case CPP:
                case CPP_LEAN:
                case LIBFSMTEST:
                case DOT:
                    return "";

                case CSICOBOT:
                case EVOCHECKER:
                case PDTMCALLDPS:
                case PRISM:
                    // While expanding, ids are inlined by expand(), so separate constant
                    // declarations are suppressed.
                    if (expanding) return "";
                    return "const " + tv.getValueType().toSource() + " " + tv.getDisplay() + " = " + tv.getValue() + "; ";
            }
            LOGGER.log(Level.WARNING, "Expression output format \"{0}\" not supported.", options.get(ModelConstants.OUT_FORMAT));
            return tv.getDisplay();
        } else {
            LOGGER.log(Level.WARNING, "Tried to format an undefined expression \"{0}\".", id);
            return ((TypedValue) expressions.get("UNKNOWN")).getDisplay();
        }
    }

    /**
     * The new value is the current attribute count, so keys get 0, 1, 2, ... in insertion order;
     * redefining an existing key reuses the count and may collide with another key's value.
     */
    public static String formatEnumeration(String enkey, String eekey) {
        enumerations.putIfAbsent(enkey, new Enumeration(enkey));
        int val = ((Enumeration)enumerations.get(enkey)).attributeCount();
        val = defineEnumeration(enkey, eekey, val);
        return formatDeclaration(PropertyItem.INTEGER, eekey, val);
    }

    public static String formatIntegerValue(String enkey, String pk, int ival) {
        ival = defineEnumeration(enkey, pk, ival);
        return formatDeclaration(PropertyItem.INTEGER, pk, ival);
    }

    public static Collection getExpressions() {
        return expressions.values();
    }

    public static Map<String, Enumeration> getEnumerations() {
        return enumerations;
    }

    /** A key that names no enumeration is looked up once more in upper case, as generated names are. */
    public static Enumeration getEnumeration(String key) {
        return (Enumeration)enumerations.getOrDefault(key, enumerations.get(key.toUpperCase()));
    }

    /**
     * Duplicate values and duplicate keys are only logged; putAttribute still runs, so the last
     * value for a key wins.
     */
    private static int defineEnumeration(String enkey, String eekey, int val) {
        enumerations.putIfAbsent(enkey, new Enumeration(enkey));
        if (((Enumeration)enumerations.get(enkey)).hasValue(val)) LOGGER.log(Level.WARNING, "Enumeration \"{0}\" is no more a bijection.", enkey);
        if (((Enumeration)enumerations.get(enkey)).hasKey(eekey)) LOGGER.log(Level.FINE, "Enumeration \"{0}\" was redefined at \"{1}\".", new String[]{enkey, eekey});
        ((Enumeration)enumerations.get(enkey)).putAttribute(eekey, val);
        return val;
    }

    /** Replaces expression ids by their definitions until nothing changes, if expansion is requested.
     */
    public static String expand(String raw) {
        int i = 0;
        String old = raw, res = raw;
        if (expanding) {
            LOGGER.log(Level.FINE, "Expanding formulas ...");
            do {
                old = res;
                // Each pass applies every entry once; the do-while repeats until a whole pass
                // changes nothing, so nested definitions expand fully, but for at most one pass per
                // stored id, so a definition that refers to itself ends.
                for (Map.Entry entry : (Set<Map.Entry>) expressions.entrySet()) {
                    res = res.replaceAll("\\b" + Pattern.quote((String) entry.getKey()) + "\\b", Matcher.quoteReplacement(getExpression((String) entry.getKey()).toString()));
                }
            } while (!res.equals(old) && i++ < expressions.size());
        }
        return res;
    }

    public static String expandExpression(Expression expr) {
        return expand(expr.toString());
    }

}

/*
 * Treats inherited attributes as enumeration keys mapped to integer values, and either lists the
 * keys or finds the key that holds a given value.
 */
package yap.model.expression;

import java.util.Map;
import java.util.Set;

/** Keeps track of an enumeration.
 */
public final class Enumeration extends Node {

    public Enumeration(String name) {
        super(name);
    }

    public final String[] keys() {
        return (String[]) super.attributeNames().toArray(String[]::new);
    }


    public final String getKeyByValue(int v) {
        for (Map.Entry entry : getAttributes().entrySet()) {
            if (((Integer) entry.getValue()).intValue() == v)
                return (String) entry.getKey();
        }   
        // Null when no key holds v; if several keys share v, which one is returned depends on the
        // map's iteration order.
        return null;
    }

}

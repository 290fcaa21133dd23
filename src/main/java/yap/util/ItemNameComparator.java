package yap.util;

import java.util.Comparator;

import yap.model.events.Fact;

/**
 * Ordering facts according to their names.
 */
public final class ItemNameComparator implements Comparator {
    /** {@inheritDoc} */
    @Override
    public final int compare(Object a, Object b) {
        // String.compareTo orders element names case-sensitively, so "Zeta" sorts before "alpha".
        return ((Fact)a).getElement().getName().compareTo(((Fact)b).getElement().getName());
    }
}

package yap.model.expression;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import yap.model.patterns.PatternKeywords;

/**
 * Node with additional cross-references indexed by pattern keyword.
 *
 */
public class Relations extends Node {

    /**
     * Related nodes indexed by keyword
     */
    private final Map relations;

    /**
     * Construct node without relations
     *
     * @param label Name use for display
     */
    public Relations(final String label) {
        super(label);
        this.relations = new HashMap();
    }

    /**
     * Implements cloning for Relations
     */
    private Relations copyRelations() {
        // Depends on Node.copyNode producing an object of the runtime class of this node, so the cast
        // to Relations holds. The Set values are added by reference, so the copy and the source
        // share each per-keyword set.
        final Relations result = (Relations) super.copyNode();
        result.relations.putAll(this.relations);
        return result;
    }

    /**
     * Checks for relations of a kind
     *
     * @param p relation kind to test
     * @return True if relations of this kind exist
     */
    private boolean containsKind(final PatternKeywords p) {
        return relations.containsKey(p);
    }

    /**
     * Add relationship
     *
     * @param p Identifier for relationship
     * @param n Node in relationship with this one
     */
    public final void addRelation(final PatternKeywords p, final Relations n) {
        // Each keyword gets its own set the first time it is used. Adding the same node twice
        // leaves a single entry.
        if (!containsKind(p)) {
            relations.put(p, new HashSet());
        }
        ((Set) relations.get(p)).add(n);
    }

    /**
     * Gets all nodes in specified relationship with this one.
     *
     * @param p Identifier of relationship
     * @return Set containing nodes in relationship (duplicates not allowed)
     */
    public final Set getRelations(final PatternKeywords p) {
        if (containsKind(p)) {
            return (Set) relations.get(p);
        } else {
            // An unknown keyword returns a new empty set that is not stored, so adding to it does
            // not create a relation.
            return new HashSet();
        }
    }

    /**
     * Every copy route below goes through copyRelations, so the relations map is always carried
     * over whichever method the caller uses.
     */
    @Override
    public final Node copyNode() {
        return copyRelations();
    }

    @Override
    public final NamedEntity copyEntity() {
        return copyRelations();
    }

    @Override
    public final BaseObject copy() {
        return copyRelations();
    }

    /**
     * Implements cloning for relations
     *
     * @return Copy of this node.
     */
    @Override
    public Object clone() {
        return copyRelations();

    }
}

package yap.util;

import yap.model.patterns.PatternKeywords;
import yap.model.events.CriticalEvent;
import yap.model.graph.Registry;

/**
 * Data structure to hold information on a target model object and its associated changes.
 */
public abstract class Node {
    /**
     * Condition to be applied resp. dispatched.
     */
    private final PatternKeywords condition;

    /**
     * Structure holding the set of published events.
     */
    protected final Registry registry;

    /**
     * External receiver of resulting changes and alterations.
     */
    protected final CriticalEvent node;

    /**
     * <p>Constructor for Node.</p>
     *
     * @param registry a {@link Registry} object.
     * @param target a {@link CriticalEvent} object.
     * @param condition a {@link PatternKeywords} object.
     */
    public Node(Registry registry, CriticalEvent target, PatternKeywords condition) {
        this.registry = registry;
        this.node = target;
        // All three fields are final, so registry, node and condition stay fixed once the node is
        // built.
        this.condition = condition;
    }

    /**
     * Retrieve the state this node belongs to.
     *
     * @return Owning state
     */
    public final Registry getOwner() { return registry; }

    /**
     * Applies the condition to the target.
     */
    public final void apply() {
        // apply is final and only forwards the fixed condition to node; subclass behaviour
        // belongs in apply(CriticalEvent), which receives the triggering event.
        node.applyKeywords(condition);
    }

    /**
     * <p>Getter for the field <code>condition</code>.</p>
     *
     * @return a {@link PatternKeywords} object.
     */
    public final PatternKeywords getCondition() { return condition; }

    /**
     * Communicates required changes to the borrowed interface.
     *
     * @param cause Current state that is building upon the base view
     */
    public abstract void apply(CriticalEvent cause);
}

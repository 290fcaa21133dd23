package yap.util;

import yap.formula.tree.ModelExporter;
import yap.model.patterns.ActionType;
import yap.model.patterns.ElementKind;

/**
 * Entity to trigger change in nodes of the evaluation model.
 */
public final class Event extends yap.model.expression.Node {
    /**
     * Event type.
     */
    private ElementKind actionType;

    /**
     * Associated payload.
     */
    private Object payload;

    /**
     * Listener to perform resulting actions.
     */
    private ModelExporter listener;

    /**
     * <p>Constructor for Event.</p>
     *
     * @param breakup a {@link String} object.
     * @param symbol a {@link Object} object.
     * @param instances a {@link Class} object.
     */
    private Event(String breakup, Object symbol, Class instances) {
        super(breakup);
        // symbol becomes the payload; the action type starts as PHASECHANGE until a caller
        // overrides it.
        this.payload = symbol;

        // set default action type (`PHASECHANGE`)
        this.actionType = ActionType.PHASECHANGE;
    }

    /**
     * <p>Constructor for Event.</p>
     *
     * @param notice a {@link String} object.
     * @param payload a {@link Object} object.
     * @param instances a {@link Class} object.
     * @param listener a {@link ModelExporter} object.
     */
    private Event(String notice, Object payload, Class instances, ModelExporter listener) {
        // Chaining through the three-argument constructor sets the PHASECHANGE default before
        // listener is stored.
        this(notice, payload, instances);
        // dispatch calls export on this listener, so a null listener makes dispatch throw
        // NullPointerException.
        this.listener = listener;
    }

    /**
     * <p>Constructor for Event.</p>
     *
     * @param state a {@link ElementKind} object.
     * @param notice a {@link String} object.
     * @param symbol a {@link Object} object.
     * @param instances a {@link Class} object.
     * @param listener a {@link ModelExporter} object.
     */
    public Event(ElementKind state, String notice, Object symbol, Class instances, ModelExporter listener) {
        // This is the only public constructor, so every Event passes through here; state
        // overwrites the PHASECHANGE default afterwards, and a null state leaves getType returning
        // null.
        this(notice, symbol, instances, listener);
        this.actionType = state;
    }

    /** Also sets the name, which the listeners look up. */
    @Override
    public final void setLabel(String label) { super.setLabel(label); super.setName(label); }

    /** Deferred references are distinct even when they share a name. */
    @Override
    public final boolean equals(Object o) { return this == o; }

    @Override
    public final int hashCode() { return System.identityHashCode(this); }

    /**
     * <p>Getter for the field <code>payload</code>.</p>
     *
     * @return a {@link Object} object.
     */
    //@ pure
    public final Object getTarget() { return payload; }

    /**
     * <p>Getter for the field <code>actionType</code>.</p>
     *
     * @return a {@link ElementKind} object.
     */
    @Override
    public final ElementKind getType() { return actionType; }

    /**
     * <p>Setter for the field <code>actionType</code>.</p>
     *
     * @param state a {@link ElementKind} object.
     */
    //@ ensures this.actionType == state;
    @Override
    public final void setType(ElementKind state) { this.actionType = state; }

    /**
     * Passes this event to its listener.
     */
    public final void dispatch() { this.listener.export(this); }
}

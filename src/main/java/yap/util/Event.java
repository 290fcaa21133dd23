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
     * @param name a {@link String} object.
     * @param payload a {@link Object} object.
     * @param instances a {@link Class} object.
     */
    private Event(String name, Object payload, Class instances) {
        super(name);
        // payload is stored as given; the action type starts as PHASECHANGE until a caller
        // overrides it.
        this.payload = payload;

        // set default action type (`PHASECHANGE`)
        this.actionType = ActionType.PHASECHANGE;
    }

    /**
     * <p>Constructor for Event.</p>
     *
     * @param name a {@link String} object.
     * @param payload a {@link Object} object.
     * @param instances a {@link Class} object.
     * @param listener a {@link ModelExporter} object.
     */
    private Event(String name, Object payload, Class instances, ModelExporter listener) {
        // Chaining through the three-argument constructor sets the PHASECHANGE default before
        // listener is stored.
        this(name, payload, instances);
        // dispatch calls export on this listener, so a null listener makes dispatch throw
        // NullPointerException.
        this.listener = listener;
    }

    /**
     * <p>Constructor for Event.</p>
     *
     * @param type a {@link ElementKind} object.
     * @param name a {@link String} object.
     * @param payload a {@link Object} object.
     * @param instances a {@link Class} object.
     * @param listener a {@link ModelExporter} object.
     */
    public Event(ElementKind type, String name, Object payload, Class instances, ModelExporter listener) {
        // This is the only public constructor, so every Event passes through here; type
        // overwrites the PHASECHANGE default afterwards, and a null type leaves getType returning
        // null.
        this(name, payload, instances, listener);
        this.actionType = type;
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
     * @param type a {@link ElementKind} object.
     */
    //@ ensures this.actionType == type;
    @Override
    public final void setType(ElementKind type) { this.actionType = type; }

    /**
     * Passes this event to its listener.
     */
    public final void dispatch() { this.listener.export(this); }
}

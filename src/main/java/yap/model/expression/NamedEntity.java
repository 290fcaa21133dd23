package yap.model.expression;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import yap.model.graph.Place;

/**
 * Base class for YAP objects, handles cloning and name changes.
 *
 */
public class NamedEntity extends BaseObject implements Cloneable, Comparable {

    /**
     * The display label is separate from the name held by BaseObject, and equality uses only that
     * name.
     */
    private String label; // Name for display
    private Place target; // Target place
    private String note;

    /**
     * Creates an entity with a label and a target place.
     *
     * @param aLabel Initial label
     * @param aTarget Target place, may be null
     */
    public NamedEntity(final String aLabel, final Place aTarget) {
        super(aLabel);
        this.label = aLabel;
        this.target = aTarget;
        this.note = "";
    }

    /**
     * Construct a copy
     *
     * @param source YAP item to copy
     */
    public NamedEntity(final NamedEntity source) {
        super(source);
        this.label = source.label;
        this.target = source.target;
        this.note = source.note;
    }

    /**
     * Implements cloning for entities
     *
     * @return copy with label, target and note.
     */
    public NamedEntity copyEntity() {
        // super.copy() clones this object, so the result has the runtime class of this object and
        // not plain NamedEntity.
        final NamedEntity result = (NamedEntity) super.copy();
        result.label = this.label;
        result.target = this.target;
        result.note = this.note;
        return result;
    }

    /**
     * Entities with the same name are equal whatever their label, target or note, which keeps this
     * consistent with hashCode and compareTo.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (obj instanceof NamedEntity) {
            return getName().equals(((NamedEntity) obj).getName());
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 47 * hash + Objects.hashCode(this.getName());
        return hash;
    }

    /**
     * YAP Label
     *
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * Set visual label
     *
     * @param alabel the label to set
     */
    public void setLabel(final String alabel) {
        this.label = alabel;
    }

    /**
     * Special place target, optional
     *
     * @return the target
     */
    public final Place getPlace() {
        return target;
    }

    /**
     * Set target place
     *
     * @param atarget the target to set
     */
    public final void setPlace(final Place atarget) {
        this.target = atarget;
    }

    /**
     * Entity Comment
     *
     * @return the note
     */
    public final String getNote() {
        return note;
    }

    /**
     * Set Comment on Entity
     *
     * @param anote note to add
     */
    public final void setNote(final String anote) {
        this.note = anote;
    }

    /**
     * Returns subset of NamedEntities matching the specified class
     *
     * @param s Set to filter
     * @param clazz Class to collect
     * @return Collection of entities of specified type
     */
    public static Set filterByType(final Set s, final Class clazz) {
        // The result is a new HashSet and the input set is not changed. A null entry is never
        // added, since isInstance(null) is false.
        final Set result = new HashSet();
        for (final Object o : s) {
            if (clazz.isInstance(o)) {
                result.add(clazz.cast(o));
            }
        }
        return result;
    }

    /**
     * Override to return an entity copy
     *
     * @return Copy of this entity.
     */
    @Override
    public BaseObject copy() {
        return copyEntity();

    }

    /**
     * Override to return an entity copy
     *
     * @return Copy of this entity.
     */
    @Override
    public Object clone() {
        return copyEntity();

    }

    /**
     * Throws ClassCastException for anything that is not a NamedEntity. Ordering follows
     * String.compareTo on names.
     */
    @Override
    public int compareTo(final Object o) {
        return this.getName().compareTo(((NamedEntity) o).getName());
    }

}

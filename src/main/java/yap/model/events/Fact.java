/*
 * Pairs a CriticalEvent with its FactorPhase so one event can be tracked through phases such as
 * inactive, activated, mitigated or mishap. Equality and hashing look only at the event's name and
 * ignore the phase, while ordering looks only at the phase's priority. getKey and toLatex combine
 * the two into a lookup key and a LaTeX term.
 */
package yap.model.events;

import java.io.Serializable;
import java.util.Objects;

public final class Fact
    implements Serializable, Cloneable, Comparable {
    private CriticalEvent element;

    private FactorPhase state;

    public Fact(CriticalEvent criticalEvent, FactorPhase factorPhase) {
	this.element = criticalEvent;
	this.state = factorPhase;
    }

    public Fact(CriticalEvent criticalEvent) {
	this(criticalEvent, FactorPhase.INACTIVE);
    }

    /**
     * Shallow copy: the copy shares the same CriticalEvent object, and only the phase can later
     * change independently.
     */
    public final Fact duplicate() {
	try {
	    Fact fact = (Fact) super.clone();
	    fact.element = this.element;
	    fact.state = this.state;
	    return fact;
	} catch (CloneNotSupportedException cloneNotSupportedException) {
	    throw new InternalError(cloneNotSupportedException.getMessage());
	}
    }

    public final int hashCode() {
	int n = 7;
	// Hashes the event name alone, matching equals, so facts for one event land in the same bucket
	// whatever their phase.
	n = n * 59 + Objects.hashCode(this.element.getName());
	return n;
    }

    public final boolean equals(Object object) {
	if (this == object) {
	    return true;
	}
	if (object == null) {
	    return false;
	}
	if (this.getClass() != object.getClass()) {
	    return false;
	}
	Fact fact = (Fact) object;
	// Two facts for the same event in different phases are equal, so a Set keeps only one of them.
	return this.element.getName().equals(fact.element.getName());
    }

    public final FactorPhase getState() {
	return this.state;
    }

    public final void setState(FactorPhase factorPhase) {
	this.state = factorPhase;
    }

    public final CriticalEvent getElement() {
	return this.element;
    }

    public final String toString() {
	return this.element.getName();
    }

    public final boolean isActivated() {
	return this.state == FactorPhase.ACTIVATED;
    }

    public final boolean isMitigated() {
	return this.state == FactorPhase.MITIGATED;
    }

    public final boolean isMishap() {
	return this.state == FactorPhase.MISHAP;
    }

    public final String getKey() {
	// Unlike equals, the key tells phases apart by appending the phase symbol to the event name.
	return this.element.getName() + this.state.getSymbol();
    }

    public final String toLatex() {
	// INACTIVE renders as an empty string, MITIGATED and PRERESUMED share the overline form, and a
	// mishap is underlined.
	switch (this.state) {
	case INACTIVE:
	    return "";
	case MITIGATED:
	case PRERESUMED:
	    return new StringBuilder()
		.append("\\overline{\\mathit{")
		.append(this.element.getName()).append("}}").toString();
	case ACTIVATED:
	    return new StringBuilder()
		.append("\\mathit{").append(this.element.getName())
		.append("}").toString();
	case MISHAP:
	    return new StringBuilder()
		.append("\\underline{\\mathit{")
		.append(this.element.getName()).append("}}").toString();
	default:
	    return "";
	}
    }

    public final Object clone() {
	return this.duplicate();
    }

    public final int compareTo(Object object) {
	Fact other = (Fact) object;
	if (other == null) {
	    throw new NullPointerException("Comparison with null pointer");
	}
	// Higher priority sorts first; for example, priorities 3 against 1 give -1. Facts with equal
	// priority compare as 0 even when their event names differ.
	return this.state.getPriority() > other.state.getPriority() ? -1
	    : (this.state.getPriority() == other.state.getPriority() ? 0 : 1);
    }
}

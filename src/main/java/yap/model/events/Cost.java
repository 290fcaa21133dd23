/*
 * A Place with a weight: the name-only constructor starts the weight at Double.MAX_VALUE, and the
 * copy constructor carries it over.
 */
package yap.model.events;

import yap.model.graph.Place;

public class Cost
    extends Place {
    private Double weight;

    private Cost(String name, Double weight) {
	super(name, (byte) 0);
	this.weight = weight;
    }

    public Cost(String name) {
	this(name, Double.MAX_VALUE);
    }

    public Cost(Cost cost) {
	super(cost);
	this.weight = cost.weight;
    }

    public final void setWeight(Double weight) {
	this.weight = weight;
    }
}

package yap.matrix;

import java.util.Objects;

import yap.model.patterns.IntervalBracket;

/**
 * Interval template.
 * 
 */
public abstract class Range implements ElementStrategy {

    /**
     * Lower and upper bound.
     */
     protected Object lower, upper;

    /**
     * Defines if interval bounds are open or closed.
     */
    protected IntervalBracket bounds;
    
    /**
     * Constructor requiring bounds to be set.
     * @param l Lower bound. Must not be null.
     * @param u Upper bound.
     * @param bracket Bound settings.
     */
    public Range( Object l, Object u, IntervalBracket bracket ) {
        // Fields are assigned before the null check; a null lower bound throws, and the upper
        // bound is never checked.
        lower = l;
        upper = u;
        Objects.requireNonNull(l);
        bounds = bracket;
    }

    /**
     * Getter for the lower bound.
     * @return Lower Interval bound.
     */
    public final Object getLower() {
        return lower;
    }
    
    /**
     * Getter for the upper bound.
     * @return Upper interval bound.
     */
    public final Object getUpper() {
        return upper;
    }

    /**
     * Copies the bounds of another interval into this one.
     * @param i Interval from which to copy the boundaries.
     */
    public final void copyFrom( Range i ) {
          // The bound type stays as it was; only the values are copied, by reference.
          this.lower = i.lower;
          this.upper = i.upper;
    }
    
    /**
     * Negate interval.
     * @return Negated interval.
     */
    public abstract Range negate();
    

    @Override
    public String toString() {
        // The bound type supplies the brackets, so a null bound type or bound throws here.
        return bounds.getOpen()+lower.toString()+IntervalBracket.getSeparator()
                                    +upper.toString()+bounds.getClose();
    }

    @Override
    public Object zero() {
        return this.negate();
    }
}

package yap.matrix;

import java.util.ArrayList;
import java.util.List;

/**
 * Node structure for entries of a parent tree data structure.
 *
 */
public class TreeNode<V, N extends TreeNode<V, N>> implements FlagLookup {

    private static final TreeNode NONE = null;

    /**
     * Value of the node.
     */
    private V value;

    /**
     * Reference to the parent node.
     */
    protected N parent;

    /**
     * List of the node's children.
     *
     */
    protected List<N> children;

    /**
     * Constructor with value reference.
     * @param p Reference to parent node (or (null) pointer if no parent exits).
     * @param v Reference to item value.
     */
    public TreeNode( N p, V v ) {
        value = v;
        parent = p;
        children = new ArrayList<>();
    }

    /**
     * Getter for the value of the node.
     * @return Value of the node.
     */
    public final V getValue() {
        return value;
    }

    /**
     * Whether the node is a root in a forest.
     * @return True if the node is a root, else false.
     */
    private boolean isRoot() {
        return parent == null;
    }

    /**
     * Determine if a node has a predecessor.
     * @return True if the nodes parent has been set and is not null, else false.
     */
    public final boolean hasParent() {
        return ! isRoot();
    }

    /**
     * Get number of children.
     * @return Number of children.
     */
    public final int childCount() {
        return children.size();
    }

    /**
     * Determine if a node has successor nodes.
     * @return True if the node does have children, else false.
     */
    public final boolean hasChildren() {
        return !children.isEmpty();
    }

    /**
     * Adds a new child to the node. NULL entries will be ignored.
     * @param c Reference to the child node.
     */
    public final void addChild( N c ) {
        // A null child is ignored. Otherwise the child is re-parented to this node, but it stays
        // in the children list of any former parent.
        if ( c != null ) {
            children.add(c);
            c.parent = (N) this;
        }
    }

    /**
     * Clear the children set.
     */
    public final void clearChildren() {
        children.clear();
    }

    /**
     * Getter for the set of child entries.
     * @return Get the set of nodes whose parent is this node.
     */
    public final List<N> getChildren() {
        // This returns the live list, so changes made by the caller change this node.
        return children;
    }

    @Override
    public String toString() {
        // Throws if the value is null. Children are printed in list brackets after the value.
        return value.toString()+( (children.isEmpty()) ? "" : children.toString() );
    }

    /**
     * Value of the node followed by the concatenated descriptions of its children.
     * @return Description string.
     */
    public String describe() {
        // The child strings are joined with no separator between them.
        return value.toString()+children.stream().map(x->x.toString()).reduce("", String::concat);
    }

    @Override
    public final String getName() { return value.toString(); }

    @Override
    public final String select(boolean p, short f) {
        // Calling this always throws an exception.
        throw new UnsupportedOperationException("Not supported yet.");
    }
}

/*
 * A tree of named nodes, each with a kind, an insertion-ordered attribute map, a parent link and a
 * set of children. Queries such as descendants, leaves, kind filters and merged attributes recurse
 * through the children sets. addChild and setParent are separate calls: commonAncestor climbs
 * parent links, while the downward queries follow children. Copies get new attribute and child
 * containers but share the values and child nodes inside them.
 */
package yap.model.expression;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import yap.model.graph.Place;
import yap.model.graph.Value;
import yap.model.patterns.ElementKind;
import yap.model.patterns.ItemType;
import yap.model.patterns.PropertyItem;

public class Node
    extends NamedEntity
    implements java.lang.Cloneable {
    private ElementKind type;

    /**
     * LinkedHashMap keeps insertion order, so getAttributes and attributeNames iterate keys in the
     * order they were first put.
     */
    private Map attributes = new LinkedHashMap();

    private Node parent;

    /**
     * A HashSet, so child order is unspecified and a child added twice is stored once.
     */
    private Set children = new HashSet();

    private Node(String name, ElementKind type, Place place) {
	super(name, place);
	this.type = type;
	this.parent = null;
    }

    public Node(String name, Place place) {
	// Defaults the kind to ItemType.UNSPECIFIC.
	this(name, ItemType.UNSPECIFIC, place);
    }

    public Node(String name) {
	this(name, null);
    }

    public Node(Node node) {
	super(node);
	this.type = node.getType();

	this.attributes.putAll(node.attributes);
	this.parent = node.parent;
	// getDescendants(false) yields the direct children; the same child objects are added, not
	// copies of them.
	this.children.addAll(node.getDescendants(false));
    }

    public Node copyNode() {
	    Node node = (Node) super.copyEntity();
	    node.setType(this.getType());
	    // A new map and set mean later puts or addChild calls on the copy leave this node's
	    // containers untouched, though both nodes still share values and children.
	    node.attributes = new LinkedHashMap(this.attributes);
	    node.parent = this.parent;
	    node.children = new HashSet(this.getDescendants(false));
	    return node;
    }

    public ElementKind getType() {
	return this.type;
    }

    public final ElementKind getRole() { return getType(); }

    public final int attributeCount() {
	return this.attributes.size();
    }

    public void setType(ElementKind type) {
	this.type = type;
    }

    public final void setRole(ElementKind type) { setType(type); }

    public final Map<String, Object> getAttributes() {
	return this.attributes;
    }

    /**
     * With recursive true, child attributes are merged after this node's own, so on a duplicate key a
     * descendant's value wins over the ancestor's.
     */
    public final Map collectAttributes(boolean recursive) {
	// For example, this node {a=1} with a child {a=2, b=3} gives {a=2, b=3}. Between siblings the
	// merge order follows HashSet iteration, so which sibling wins a shared key is unspecified.
	HashMap merged = new HashMap(this.attributes);
	if (recursive) {
	    Iterator iterator = this.children.iterator();
	    while (iterator.hasNext()) {
		merged.putAll(
			       ((Node) iterator.next())
			       .collectAttributes(recursive));
	    }
	}
	return merged;
    }

    /**
     * A null or empty kind set matches every node. With recursive true the search covers all descendants,
     * not just direct children.
     */
    public final Set childrenOfType(Set types, boolean recursive) {
	Set candidates = this.getDescendants(recursive);
	HashSet matches = new HashSet();
	Iterator iterator = candidates.iterator();
	while (iterator.hasNext()) {
	    Node node = (Node) iterator.next();
	    if (types == null || types.isEmpty()) {
		matches.add(node);
	    } else if (types.contains(node.getType())) {
		matches.add(node);
	    }
	}
	return matches;
    }

    /**
     * Passes true regardless of recursive, so the search always covers the whole subtree.
     */
    public final Set getNodes(ElementKind itemKind, boolean recursive) {
	HashSet types = new HashSet();
	types.add(itemKind);
	// A null kind puts null in the set, which is then not empty, so only nodes whose kind is null
	// match.
	return this.childrenOfType(types, true);
    }

    public final Set getDescendants(boolean recursive) {
	// Returns a new set on each call, so callers may change it without touching this node's
	// children.
	HashSet descendants = new HashSet(this.children);
	if (recursive) {
	    Iterator iterator = this.children.iterator();
	    while (iterator.hasNext()) {
		descendants.addAll(((Node) iterator.next()).getDescendants(recursive));
	    }
	}
	return descendants;
    }

    /**
     * This node itself is never included, so a childless node returns an empty set.
     */
    public final Set getLeaves() {
	HashSet leaves = new HashSet();
	Iterator iterator = this.getDescendants(true).iterator();
	while (iterator.hasNext()) {
	    Node node = (Node) iterator.next();
	    if (node.hasChildren())
		continue;
	    leaves.add(node);
	}
	return leaves;
    }

    public String[] toDot() {
	// Holds one string that gathers one "parent -> child;" line per direct child; a childless node
	// yields a single empty string.
	String[] stringArray = new String[] { "" };
	Iterator iterator = this.getDescendants(false).iterator();
	while (iterator.hasNext()) {
	    Node node = (Node) iterator.next();
	    stringArray[0] = stringArray[0] + this.getName() + " -> "
		+ node.getName() + ";\n";
	}
	return stringArray;
    }

    public final void addChild(Node node) {
	this.children.add(node);
    }

    public final boolean hasChildren() {
	return this.children.isEmpty() ? false : true;
    }

    public final void setParent(Node node) {
	this.parent = node;
    }

    public final Object getAttribute(Object key) {
	// The key is converted with toString, so a null key throws NullPointerException.
	return this.attributes.get(key.toString());
    }

    public final Object lookup(String key) {
	return this.getAttribute(key);
    }

    public final Object lookupValue(String key) {
	return this.getAttribute(key);
    }

    public final Value getEntry(String key) {
	// An absent key returns null; an attribute that is not a Value throws ClassCastException.
	return (Value) this.attributes.get(key);
    }

    private Object valueOf(Object key) {
	Value value = (Value) this.attributes.get(key.toString());
	// An absent key leaves value null, so this call throws NullPointerException.
	return value.getValue();
    }

    public final boolean hasAttribute(Object key) {
	return this.attributes.containsKey(key.toString());
    }

    public final Object getAttributeValue(String key) {
	return this.valueOf(key);
    }

    public final Double getNumber(String key) {
	try {
	    Value value = (Value) this.attributes.get(key);
	    // An absent key throws NullPointerException here. That exception, like the checked one
	    // below for a non-number Value, is rethrown unchanged through sneakyThrow.
	    if (value.getType().equals(PropertyItem.NUMBER)) {
		return (Double) value.getValue();
	    }
	    throw new Exception("Invalid method call.");
	} catch (Throwable throwable) {
	    throw Node.<RuntimeException>sneakyThrow(throwable);
	}
    }

    public final Object putAttribute(String key, Object value) {
	// Returns the value previously stored under the key, or null if there was none.
	return this.attributes.put(key, value);
    }

    public final Object putValue(String key, Object value) { return putAttribute(key, value); }

    public final void setParameter(String key, Object value) { putAttribute(key, value); }

    /** Unwraps a Value, so "prob" yields its number rather than "prob=0.3". */
    public final Object getParameter(String key) {
	Object v = getAttribute(key);
	return v instanceof Value ? ((Value) v).getValue() : v;
    }

    public final boolean hasParameter(String key) { return hasKey(key); }

    public final Object getProperty(String key) { return getAttribute(key); }

    public final boolean hasKey(String key) {
	return this.attributes.containsKey(key);
    }

    public final boolean hasValue(Object value) {
	return this.attributes.containsValue(value);
    }

    public final void putAllAttributes(Map map) {
	this.attributes.putAll(map);
    }

    public final Set attributeNames() {
	return this.attributes.keySet();
    }

    public static Node commonAncestor(Node first, Node second) {
	Node current = first;
	Node other = second;
	// Climb both parent chains until they meet.
	while (current != other) {
	    Node fromFirst = first;
	    Node fromSecond = second;
	    while (fromSecond != null) {
		fromSecond = fromSecond.parent;
		if (fromSecond != current) {
		    continue;
		}
		return fromSecond;
	    }
	    while (fromFirst != null) {
		fromFirst = fromFirst.parent;
		if (fromFirst != other) {
		    continue;
		}
		return fromFirst;
	    }
	    current = current.parent;
	    other = other.parent;
	}
	return current;
    }

    @Override
    public NamedEntity copyEntity() {
	// The copy, clone and copyEntity overrides all route through copyNode, so each of them yields
	// a node with its own containers.
	return this.copyNode();
    }

    @Override
    public BaseObject copy() {
	return this.copyNode();
    }

    @Override
    public Object clone() {
	return this.copyNode();
    }

    // Rethrows the original throwable unchanged, checked or not.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
	throw (T) throwable;
    }
}

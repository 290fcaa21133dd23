package yap.model.patterns;

/**
 * Common type of the kinds that classify model elements (item roles, action types, property
 * items and pattern keywords).
 */
public interface ElementKind {

	/**
	 * @return the kind this kind specialises, or null for a top-level kind.
	 */
	ElementKind getSuperType();
}

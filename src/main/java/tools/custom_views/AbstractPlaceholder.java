/*
 * Declares an empty abstract base type with no members or behavior.
 */
package tools.custom_views;

public abstract class AbstractPlaceholder {
}

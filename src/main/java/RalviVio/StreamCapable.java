/*
 * Marker interface that adds no members to Named.
 */
package RalviVio;

public interface StreamCapable extends Named {
}

/*
 * An element type that adds no members to BaseEmpty.
 */
package RalviVio;

class EmptyElement extends BaseEmpty
{
}

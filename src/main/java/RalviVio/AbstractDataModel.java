/*
 * Declares an abstract subclass of ModelBase that adds no members of its own.
 */
package RalviVio;

public abstract class AbstractDataModel extends ModelBase {
}

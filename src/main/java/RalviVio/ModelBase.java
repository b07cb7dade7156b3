package RalviVio;

/**
 * The base of the program's data models.
 */
public abstract class ModelBase {
}

package RalviVio;

/**
 * Gives the classes of script operations by their names.
 */
public interface ClassProvider {
  /** The class of the name, or null. */
  Class resolveClass(String className) throws FunctionException;

  Object createObject(String className) throws FunctionException;
}

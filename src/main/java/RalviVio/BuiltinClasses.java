package RalviVio;

/**
 * The operations of the program, by their class names (simple or with the package).
 */
public final class BuiltinClasses {
  private BuiltinClasses() {
  }

  /** The operation class of the name, or null. */
  public static Class find(String className) {
    String name = className.contains(".") ? className : BuiltinClasses.class.getPackageName() + "." + className;
    try {
      Class c = Class.forName(name);
      return Operation.class.isAssignableFrom(c) ? c : null;
    } catch (ClassNotFoundException e) {
      return null;
    }
  }
}

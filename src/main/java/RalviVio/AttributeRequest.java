package RalviVio;

/**
 * A request for a component's option: "name" asks for its value, "name=value" sets it.
 */
public class AttributeRequest extends ServerOption {
  public AttributeRequest(String text) {
    super(text);
  }

  public String getString() {
    return getValue();
  }

  public int getInt() {
    try {
      return Integer.parseInt(getValue().trim());
    } catch (RuntimeException e) {
      throw new ApiException(ErrorFactory.formatMessage("The value of {0} is not a number: {1}", getName(), getValue()));
    }
  }

  public boolean getBoolean() {
    return getBooleanValue();
  }

  public boolean matches(String name) {
    return hasName(name);
  }

  public boolean isGet() {
    return isQuery();
  }

  public String stringValue() {
    return getValue();
  }

  public boolean booleanValue() {
    return getBooleanValue();
  }

  /** Whether the name, without an index ("Name[2]"), is the one given. */
  public boolean is(String name) {
    return getName().replaceFirst("\\[\\d+\\]$", "").equalsIgnoreCase(name);
  }

  public boolean isName(String name) {
    return is(name);
  }

  public boolean nameEquals(String name) {
    return is(name);
  }

  /** The index of a name "Name[i]"; -1 without one. */
  public int getIndex() {
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\[(\\d+)\\]$").matcher(getName());
    return m.find() ? Integer.parseInt(m.group(1)) : -1;
  }

  public String getText() {
    return getValue();
  }
}

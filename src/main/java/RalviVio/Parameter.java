package RalviVio;

/**
 * A named parameter of a statement with its java.sql.Types code, its value and its direction
 * (TransferMode).
 */
public class Parameter {
  private final String name;
  private final int type;
  private Object value;
  private int direction = TransferMode.MODE_INPUT;
  private String[] formats = new String[0];

  public Parameter(String name, Object value) {
    this(name, java.sql.Types.VARCHAR, value);
  }

  public Parameter(String name, int type, Object value) {
    this.name = name;
    this.type = type;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public int getType() {
    return type;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  public int getDirection() {
    return direction;
  }

  /** The formats a date given as text is read in, in turn. */
  public void setFormats(String[] formats) {
    this.formats = formats;
  }

  public void setDirection(int direction) {
    this.direction = direction;
  }
}

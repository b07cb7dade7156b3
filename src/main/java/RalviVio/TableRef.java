package RalviVio;

/**
 * The object of a GRANT: owner and name, either of which may be *.
 */
public class TableRef {
  private final String owner;
  private final String name;

  public TableRef(String owner, String name) {
    this.owner = owner;
    this.name = name;
  }

  public String getOwner() {
    return owner;
  }

  public String getName() {
    return name;
  }
}

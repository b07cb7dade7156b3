package RalviVio;

/**
 * A command on a whole table: GETDELETED FROM table WHERE ..., or REPLICATE table.
 */
public class TableQuery extends ParsedStatement {
  private final String command;

  public TableQuery(String command, QualifiedName table) {
    super(table);
    this.command = command;
  }

  public String getCommand() {
    return command;
  }
}

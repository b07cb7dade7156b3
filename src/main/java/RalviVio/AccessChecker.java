package RalviVio;

/**
 * Whether a user may do something on a database. The privileges are bits; a user whose
 * privileges on a database were never set (setAttribute(database, user, bits)) has them all.
 */
public abstract class AccessChecker {
  public static final int SELECT = 1;
  public static final int INSERT = 2;
  public static final int UPDATE = 4;
  public static final int DELETE = 8;
  /** Use a database, list and describe what it holds. */
  public static final int USE = 16;
  public static final int CREATE = 32;
  public static final int DROP = 64;
  public static final int GRANT = 128;

  public abstract boolean hasPrivilege(String user, int privilege);

  /**
   * The checker of the database a statement runs in.
   */
  public static AccessChecker forStatement(AbstractNodeStore catalog, String database,
      ParsedStatement statement) {
    return new PrivilegeChecker(catalog.getNode(database));
  }

  /**
   * The privilege a statement needs; 0 for statements that touch no data.
   */
  public static int getRequiredPrivilege(ParsedStatement s) {
    return s instanceof SelectQuery || s instanceof ShowDatabasesStatement ? SELECT
        : s instanceof InsertStatement ? INSERT
        : s instanceof UpdateStatement ? UPDATE
        : s instanceof DeleteStatement ? DELETE
        : s instanceof ShowStatement || s instanceof ShowProcessListStatement || s instanceof PrepareStatement ? USE
        : s instanceof CreateTableStatement || s instanceof AlterTableStatement ? CREATE
        : s instanceof DropTableStatement ? DROP
        : s instanceof GrantStatement ? GRANT : 0;
  }
}

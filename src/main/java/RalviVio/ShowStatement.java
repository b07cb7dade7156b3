package RalviVio;

/**
 * SHOW ...: its kind, the FULL/GLOBAL/SESSION modifier, the table it names, the database of its
 * FROM, and its LIKE or WHERE condition (a LIKE has no left side).
 */
public class ShowStatement extends ParsedStatement {
  public static final int CHARACTER_SET = 2;
  public static final int COLLATION = 3;
  public static final int COLUMNS = 4;
  public static final int CREATE_TABLE = 8;
  public static final int DATABASES = 10;
  public static final int MASTER_STATUS = 15;
  public static final int INDEX = 17;
  public static final int STATUS = 25;
  public static final int FUNCTION_STATUS = 31;
  public static final int TABLE_STATUS = 32;
  public static final int TABLES = 33;
  public static final int WARNINGS = 34;
  public static final int VARIABLES = 35;
  /** Kinds the server answers with an empty result: ENGINES, PLUGINS, GRANTS, ... */
  public static final int OTHER = 36;
  public static final int PROCEDURE_STATUS = 38;

  private final int showType;
  private final String modifier;
  private final String databaseName;
  private final Criteria criteria;

  public ShowStatement(int showType, String modifier, QualifiedName table, String databaseName,
      Criteria criteria) {
    super(table);
    this.showType = showType;
    this.modifier = modifier;
    this.databaseName = databaseName;
    this.criteria = criteria;
  }

  public int getShowType() {
    return showType;
  }

  public String getModifier() {
    return modifier;
  }

  public String getDatabaseName() {
    return databaseName;
  }

  public Criteria getCriteria() {
    return criteria;
  }
}

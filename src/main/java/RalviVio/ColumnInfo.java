package RalviVio;

/**
 * A column as a connector reads it from its database, and as a MySQL client sees it: besides
 * the column's description, the original table and name, the character set, the MySQL type
 * code, the flags and the decimals. The original name is also the key of the column's value in
 * a row of named values.
 */
public class ColumnInfo extends FieldDescription {
  private final String orgTable;
  private final String orgName;
  private final int charset;
  private final int type;
  private final int flags;
  private final int decimals;

  public ColumnInfo(String schema, String table, String orgTable, String name, String orgName,
      int length, int charset, int type, int flags, int decimals) {
    super(null, schema, table, name, java.sql.Types.OTHER, length, (flags & 1) == 0, (flags & 2) != 0,
        (flags & 512) != 0);
    this.orgTable = orgTable;
    this.orgName = orgName;
    this.charset = charset;
    this.type = type;
    this.flags = flags;
    this.decimals = decimals;
  }

  public ColumnInfo(String catalog, String schema, String table, String name, int sqlType, int size,
      boolean nullable, boolean key, boolean autoIncrement) {
    super(catalog, schema, table, name, sqlType, size, nullable, key, autoIncrement);
    this.orgTable = table;
    this.orgName = name;
    this.charset = 33;
    this.type = TypeMapper.toMysqlType(sqlType);
    this.flags = (nullable ? 0 : 1) | (key ? 2 : 0) | (autoIncrement ? 512 : 0);
    this.decimals = 0;
  }

  public String getKey() {
    return StringUtil.isEmpty(orgName) ? getName() : orgName;
  }

  public String getOrgTable() {
    return orgTable;
  }

  public String getOrgName() {
    return orgName;
  }

  public int getCharset() {
    return charset;
  }

  /** The MySQL type code. */
  public int getType() {
    return type;
  }

  public int getFlags() {
    return flags;
  }

  public int getDecimals() {
    return decimals;
  }
}

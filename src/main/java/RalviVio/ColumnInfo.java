package RalviVio;

/**
 * A column of a result set as a MySQL client sees it: schema, table and original table, name and
 * original name, length, character set, MySQL type code, flags and decimals. The original name
 * is also the key of the column's value in a row of named values.
 */
public class ColumnInfo {
  private final String schema;
  private final String table;
  private final String orgTable;
  private final String name;
  private final String orgName;
  private final int length;
  private final int charset;
  private final int type;
  private final int flags;
  private final int decimals;

  public ColumnInfo(String schema, String table, String orgTable, String name, String orgName,
      int length, int charset, int type, int flags, int decimals) {
    this.schema = schema;
    this.table = table;
    this.orgTable = orgTable;
    this.name = name;
    this.orgName = orgName;
    this.length = length;
    this.charset = charset;
    this.type = type;
    this.flags = flags;
    this.decimals = decimals;
  }

  public String getName() {
    return name;
  }

  public String getKey() {
    return StringUtil.isEmpty(orgName) ? name : orgName;
  }

  public String getSchema() {
    return schema;
  }

  public String getTable() {
    return table;
  }

  public String getOrgTable() {
    return orgTable;
  }

  public String getOrgName() {
    return orgName;
  }

  public int getLength() {
    return length;
  }

  public int getCharset() {
    return charset;
  }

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

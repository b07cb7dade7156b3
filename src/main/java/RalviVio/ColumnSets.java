/*
 * Builds the column descriptions of result sets the server answers itself, such as SHOW
 * statements, SELECT @@name and SELECT of a function, and turns backend column descriptions into
 * ColumnInfo for the client. Each ColumnInfo carries a label the client sees and a key (its
 * original name) under which the value sits in a row of named values. Fixed columns come from
 * column and text with constant lengths and character set, while forRow and forResultRows derive
 * lengths and flags from the backend's types and sizes.
 */
package RalviVio;

import java.sql.Types;

/**
 * The columns of the result sets the server builds itself; each column's key is the name its
 * value has in the rows.
 */
public final class ColumnSets {
  /**
   * MySQL type codes used for the fixed columns, passed to ColumnInfo as the type.
   */
  private static final int TEXT = 253;
  private static final int NUMBER = 8;

  private ColumnSets() {
  }

  /**
   * Schema and tables are empty, and character set 33 is utf8_general_ci in CharsetInfo. Flags 0
   * leave bit 1 clear, so ColumnInfo treats the column as nullable. Text columns get length 192
   * and number columns 21.
   */
  private static ColumnInfo column(String label, String key, int type) {
    return new ColumnInfo("", "", "", label, key, type == TEXT ? 192 : 21, 33, type, 0, 0);
  }

  /** Columns of text: pairs of label and key. */
  private static ColumnInfo[] text(String... labelsAndKeys) {
    // Labels sit at even positions and keys at odd ones, so eight strings make four columns;
    // integer division drops an odd last string.
    ColumnInfo[] columns = new ColumnInfo[labelsAndKeys.length / 2];
    for (int i = 0; i < columns.length; i++) {
      columns[i] = column(labelsAndKeys[2 * i], labelsAndKeys[2 * i + 1], TEXT);
    }
    return columns;
  }

  public static final ColumnInfo[] CHARSET_COLUMNS = text("Charset", "CHARSET", "Description",
      "DESCRIPTION", "Default collation", "DEFAULT_COLLATION", "Maxlen", "MAXLEN");
  public static final ColumnInfo[] COLLATION_COLUMNS = text("Collation", "COLLATION", "Charset",
      "CHARSET", "Id", "ID", "Default", "DEFAULT", "Compiled", "COMPILED", "Sortlen", "SORTLEN");
  public static final ColumnInfo[] CREATE_TABLE_COLUMNS = text("Table", "TABLE", "Create Table",
      "CREATE_TABLE");
  public static final ColumnInfo[] INDEX_COLUMNS = text("Table", "TABLE", "Non_unique",
      "NON_UNIQUE", "Key_name", "KEY_NAME", "Seq_in_index", "SEQ_IN_INDEX", "Column_name",
      "COLUMN_NAME", "Collation", "COLLATION", "Cardinality", "CARDINALITY", "Sub_part", "SUB_PART",
      "Packed", "PACKED", "Null", "NULL", "Index_type", "INDEX_TYPE", "Comment", "COMMENT",
      "Index_comment", "INDEX_COMMENT");
  public static final ColumnInfo[] STATUS_COLUMNS = text("Variable_name", "VARIABLE_NAME", "Value",
      "VALUE");
  /**
   * The same array object as STATUS_COLUMNS, so an element changed in one is seen through the
   * other.
   */
  public static final ColumnInfo[] VARIABLE_COLUMNS = STATUS_COLUMNS;
  public static final ColumnInfo[] FUNCTION_STATUS_COLUMNS = text("Db", "DB", "Name", "NAME", "Type",
      "TYPE", "Definer", "DEFINER", "Modified", "MODIFIED", "Created", "CREATED", "Security_type",
      "SECURITY_TYPE", "Comment", "COMMENT", "character_set_client", "CHARACTER_SET_CLIENT",
      "collation_connection", "COLLATION_CONNECTION", "Database Collation", "DATABASE_COLLATION");
  public static final ColumnInfo[] PROCEDURE_STATUS_COLUMNS = FUNCTION_STATUS_COLUMNS;
  public static final ColumnInfo[] MASTER_STATUS_COLUMNS = text("File", "FILE", "Position",
      "POSITION", "Binlog_Do_DB", "BINLOG_DO_DB", "Binlog_Ignore_DB", "BINLOG_IGNORE_DB");
  public static final ColumnInfo[] TABLE_STATUS_COLUMNS = text("Name", "NAME", "Engine", "ENGINE",
      "Version", "VERSION", "Row_format", "ROW_FORMAT", "Rows", "ROWS", "Avg_row_length",
      "AVG_ROW_LENGTH", "Data_length", "DATA_LENGTH", "Max_data_length", "MAX_DATA_LENGTH",
      "Index_length", "INDEX_LENGTH", "Data_free", "DATA_FREE", "Auto_increment", "AUTO_INCREMENT",
      "Create_time", "CREATE_TIME", "Update_time", "UPDATE_TIME", "Check_time", "CHECK_TIME",
      "Collation", "COLLATION", "Checksum", "CHECKSUM", "Create_options", "CREATE_OPTIONS", "Comment",
      "COMMENT");
  /** The one column of the answers to SHOW statements the server keeps nothing for. */
  public static final ColumnInfo[] EMPTY_COLUMNS = text("Name", "NAME");
  /** The one column of the answer to a text with no statement in it. */
  public static final ColumnInfo[] EMPTY_STATEMENT_COLUMNS = EMPTY_COLUMNS;
  public static final ColumnInfo[] CONNECTION_ID_COLUMNS = {
      column("CONNECTION_ID()", SystemVariableNames.CONNECTION_ID, NUMBER) };

  /** SHOW [FULL] COLUMNS. */
  public static ColumnInfo[] forColumns(boolean full) {
    return full ? text("Field", "FIELD", "Type", "TYPE", "Collation", "COLLATION", "Null", "NULL",
        "Key", "KEY", "Default", "DEFAULT", "Extra", "EXTRA", "Privileges", "PRIVILEGES", "Comment",
        "COMMENT")
        : text("Field", "FIELD", "Type", "TYPE", "Null", "NULL", "Key", "KEY", "Default", "DEFAULT",
            "Extra", "EXTRA");
  }

  public static ColumnInfo[] forSingleColumn(String label, String orgName, String key) {
    // One text column with the label shown and the key as its original name, built like column's
    // text columns.
    return new ColumnInfo[] { new ColumnInfo("", "", "", label, key, 192, 33, TEXT, 0, 0) };
  }

  /** SHOW [FULL] TABLES: the table names under the label, and their types when full. */
  public static ColumnInfo[] forTables(boolean full, String key, String label, String orgName) {
    // The name column's key comes from the caller; the full form adds Table_type.
    ColumnInfo name = new ColumnInfo("", "", "", label, key, 192, 33, TEXT, 0, 0);
    return full ? new ColumnInfo[] { name, column("Table_type", "TABLE_TYPE", TEXT) }
        : new ColumnInfo[] { name };
  }

  /** SELECT of a system function: NAME() holding the value under the function's name. */
  public static ColumnInfo[] forFunction(String name) {
    return new ColumnInfo[] { column(name + "()", name, TEXT) };
  }

  /** SELECT @@name: @@name holding the value under the variable's name. */
  public static ColumnInfo[] forVariable(String name) {
    return new ColumnInfo[] { column("@@" + name, name, TEXT) };
  }

  /**
   * A column of a field list, from a row of listColumns.
   */
  public static ColumnInfo forRow(ResultRow row, int maxBytes, int maxLength) {
    // The row holds text, so both values are parsed; a missing or non-numeric value throws
    // NumberFormatException.
    int type = Integer.parseInt(row.get("DataType"));
    int size = Integer.parseInt(row.get("ColumnSize"));
    // Bit 1 marks NOT NULL and bit 2 a key, the bits ColumnInfo decodes. Only the exact string
    // "true" sets a property.
    int flags = ("true".equals(row.get("IsNullable")) ? 0 : 1) | ("true".equals(row.get("IsKey")) ? 2 : 0);
    String table = row.get("TableName");
    String name = row.get("ColumnName");
    int mysqlType = TypeMapper.toMysqlType(type);
    // For string types (253 and up) the size is multiplied by the bytes a character takes. For
    // example, size 50 with maxLength 4 gives 200, and size 0 counts as 1, giving 4.
    return new ColumnInfo("", table, table, name, name, Math.max(size, 1) * (mysqlType >= 253 ? maxLength : 1),
        33, mysqlType, flags, 0);
  }

  /**
   * The columns of rows a backend gave.
   */
  public static ColumnInfo[] forResultRows(ResultRows rows, int maxBytes) throws Exception {
    FieldDescription[] fields = rows.getFields();
    ColumnInfo[] columns = new ColumnInfo[fields.length];
    for (int i = 0; i < fields.length; i++) {
      FieldDescription f = fields[i];
      int type = TypeMapper.toMysqlType(f.getDataType());
      // A size of zero or less falls back to 20 for type 8 and to 255 otherwise.
      int length = f.getColumnSize() > 0 ? f.getColumnSize() : type == 8 ? 20 : 255;
      // Type 252 counts as binary, which sets flag 128 and character set 63 (binary in
      // CharsetInfo) instead of 33.
      boolean binary = type == 252;
      int flags = (f.isNullable() ? 0 : 1) | (f.isPrimaryKey() ? 2 : 0) | (f.isAutoIncrement() ? 512 : 0)
          | (binary ? 128 : 0);
      // String types have their length scaled by maxBytes, so 255 with 3 gives 765. Types 246, 4
      // and 5 get 31 as decimals and all others 0.
      columns[i] = new ColumnInfo(f.getSchema(), f.getTableName(), f.getTableName(), f.getName(),
          f.getName(), type >= 253 ? length * maxBytes : length, binary ? 63 : 33, type, flags,
          type == 246 || type == 4 || type == 5 ? 31 : 0);
    }
    return columns;
  }
}

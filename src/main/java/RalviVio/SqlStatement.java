package RalviVio;

import java.util.ArrayList;

/**
 * One statement of a SQL text: its text, its tree, and the warning of the parts of the text the
 * server read over without keeping them (such as table options or GRANT ... WITH GRANT OPTION).
 */
public class SqlStatement {
  private final String text;
  private final ParsedStatement statement;
  private final Exception error;

  public SqlStatement(String text, ParsedStatement statement, Exception error) {
    this.text = text;
    this.statement = statement;
    this.error = error;
  }

  /**
   * A statement the program built; its text is the statement written as SQL.
   */
  public SqlStatement(ParsedStatement statement) {
    this(StatementBuilder.create().append(statement).toSql(), statement, null);
  }

  /**
   * Reads a text of one statement.
   *
   * @throws ParseException when the text is not one statement the parser reads
   */
  public static SqlStatement parse(String text) {
    SqlParser parser = new SqlParser(text);
    ParsedStatement statement = parser.statement();
    String ignored = parser.ignored();
    return new SqlStatement(text.trim(), statement, ignored == null ? null
        : new ParseException("The part '" + ignored + "' of the statement was ignored."));
  }

  /**
   * Reads a text of statements separated by ';'; a text with no statement gives one
   * EmptyStatement.
   *
   * @throws ParseException when a statement cannot be read: then none is run
   */
  public static SqlStatement[] parseAll(String text) {
    ArrayList<String> pieces = new ArrayList<String>();
    SqlEscaper tokens = new SqlEscaper(text);
    int start = 0;
    for (Token t = tokens.next(); t.kind != Token.Kind.END; t = tokens.next()) {
      if (t.equals(";")) {
        pieces.add(text.substring(start, t.position));
        start = t.position + 1;
      }
    }
    pieces.add(text.substring(start));
    ArrayList<SqlStatement> statements = new ArrayList<SqlStatement>();
    for (String piece : pieces) {
      SqlStatement s = parse(piece);
      if (!(s.statement instanceof EmptyStatement)) {
        statements.add(s);
      }
    }
    if (statements.isEmpty()) {
      statements.add(new SqlStatement(text.trim(), new EmptyStatement(), null));
    }
    return statements.toArray(new SqlStatement[0]);
  }

  public String getText() {
    return text;
  }

  public ParsedStatement getStatement() {
    return statement;
  }

  /**
   * The warning of the text the parser read over, or null.
   */
  public Exception getError() {
    return error;
  }

  /**
   * The table the statement acts on.
   */
  public QualifiedName getFrom() {
    return statement == null ? null : statement.getTable();
  }

  public DmlType getCommandType() {
    return statement instanceof SelectQuery ? DmlType.SELECT
        : statement instanceof InsertStatement ? DmlType.INSERT
        : statement instanceof UpdateStatement ? DmlType.UPDATE
        : statement instanceof DeleteStatement ? DmlType.DELETE : DmlType.UNKNOWN;
  }

  /**
   * Applies the rewrites the settings name to the statement, and records in the context, when one
   * is given, whether it changed.
   */
  public void normalize(NormalizationSettings settings, NormalizationContext context)
      throws Exception {
    boolean changed = QueryCaseProcessor.rewrite(statement, settings);
    if (context != null) {
      context.setChanged(changed);
    }
  }

  /**
   * The statement when it is a query that returns rows, else null.
   */
  public ReportQuery getQuery() {
    return statement instanceof ReportQuery ? (ReportQuery) statement : null;
  }

  public DmlCommand getInsert() {
    return statement instanceof InsertStatement ? new DmlCommand(statement) : null;
  }

  public DmlCommand getUpdate() {
    return statement instanceof UpdateStatement ? new DmlCommand(statement) : null;
  }

  public DmlCommand getDelete() {
    return statement instanceof DeleteStatement ? new DmlCommand(statement) : null;
  }

  /** An UPSERT: this SQL has none (an INSERT naming [externalidcolumn] is sent as one). */
  public DmlCommand getUpsert() {
    return null;
  }

  /** The query with the joins of its tables (its criteria items), or null. */
  public Limitable getCriteria() {
    return statement instanceof Limitable ? (Limitable) statement : null;
  }
}

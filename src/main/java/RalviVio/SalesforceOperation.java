/*
 * Turns parsed SQL statements and staged rows into Salesforce calls. DML statements become batches
 * of row operations, bulk statements become Bulk API jobs, and report WHERE clauses become report
 * filter JSON. An instance is set up by init from an ExecutionContext, which supplies the
 * connection and the parsed query. Its methods then fill the shared request row and send it
 * through execute, which runs an operation built by createOperation and retries once on an invalid
 * session. Input rows are read from the connection's BulkRowsTable, results are written back to
 * tables there, and the results vector is cleared before each call and read afterwards for
 * returned ids.
 */
package RalviVio;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds per-request state shared by its methods, so init must run before any instance method that
 * reads connection, query or row.
 */
public class SalesforceOperation
{
  /**
   * Upper bound on rows per Bulk API batch; a batchsize connection property is honoured only when
   * it is between 1 and one less than this value.
   */
  public static int maxBatchSize = 5000;
  public static String dateFormat = "yyyy-MM-dd";
  /**
   * Used by formatValue for timestamp columns; the quoted T is a literal separator between date
   * and time.
   */
  public static String dateTimeFormat = "yyyy-MM-dd'T'HH:mm:sszzz";

  /**
   * Number of extra attempts executeWithRetry makes after a session refresh; with 1, a call runs
   * at most twice.
   */
  private static int maxRetries = 1;

  /**
   * SOAP fault locations handed to StringUtil.applyFaultSettings in init, together with the fault
   * codes below, which are matched with the EQUALS mode.
   */
  public static final String[] faultStringPaths = {"/Envelope/Body/Fault/faultstring"};
  public static final String[] faultCodePaths = {"/Envelope/Body/Fault/faultcode"};
  public static final String[] faultCodeAllPaths = {"/Envelope/Body/Fault/faultcode",
                                                    "/Envelope/Body/Fault/faultcode",
                                                    "/Envelope/Body/Fault/faultcode"};
  public static final String[] retryableFaultCodes = {"sf:QUERY_TIMEOUT",
                                                      "sf:REQUEST_RUNNING_TOO_LONG",
                                                      "sf:SERVER_UNAVAILABLE"};

  /**
   * Records returned by the latest operation; cleared before each call so that index 0 holds the
   * newest response, which executeBulkQuery reads for job and batch ids.
   */
  protected Vector results = new Vector();
  protected ExecutionContext session = null;
  /**
   * The single request row given to every operation this instance runs; methods add fields and
   * values to it before calling execute.
   */
  protected ResultRow row = null;
  protected SqlStatement query = null;
  protected ConnectionSource connection = null;
  protected ColumnMapper columnMapper = null;
  protected String connectionObjectName = null;

  /**
   * Reads the connection and the parsed query from the session, builds the column mapper only when
   * a query is present, then creates the row and applies the configured settings and fault rules
   * to it before preparing the session. The row must exist before any settings are applied to it.
   */
  protected void init(ExecutionContext session) throws FunctionException
  {
    this.session = session;
    connection = (ConnectionSource) session.get("connection");
    // The connection entry must be present, since its connectionobject property is read straight
    // away and cached for the batch sends.
    connectionObjectName = connection.getProperty("connectionobject");

    query = (SqlStatement) this.session.get("query");

    // A missing query leaves columnMapper null; the methods that read query need it set.
    if (query != null)
    {
      columnMapper = new ColumnMapper(connection, query.getStatement());
    }

    row = session.createRow();

    StringUtil.applySettings(session.getConfig(), row, false);
    StringUtil.applyFaultSettings(row, 
                                  faultStringPaths, 
                                  faultCodePaths, 
                                  faultCodeAllPaths, 
                                  retryableFaultCodes, 
                                  "EQUALS", 
                                  null, 
                                  null, 
                                  "xml");

    // Runs last so the session is prepared with a row that already carries the settings and fault
    // rules.
    SessionUtils.prepareSession(session, row);
  }

  /**
   * Returns a fresh operation for an exact, case-sensitive event name, so each batch send gets its
   * own instance. An unmapped name raises FunctionException, and a null name fails on the first
   * equals call.
   */
  public static Operation createOperation(String eventName) throws FunctionException
  {
    Operation operation = null;

    if (eventName.equals("salesforceQuery"))
    {
      operation = new QueryOperation();
    }
    else if (eventName.equals("salesforceQueryMore"))
    {
      operation = new QueryMoreOperation();
    }
    else if (eventName.equals("salesforceQueryBulk"))
    {
      operation = new BulkQueryOperation();
    }
    else if (eventName.equals("salesforceUpdateRow"))
    {
      operation = new UpdateRowOperation();
    }
    else if (eventName.equals("salesforceDeleteRow"))
    {
      operation = new DeleteRowOperation();
    }
    else if (eventName.equals("salesforceAddRow"))
    {
      operation = new AddRowOperation();
    }
    else if (eventName.equals("salesforceUpsertRow"))
    {
      operation = new UpsertRowOperation();
    }
    else if (eventName.equals("salesforceGetUserInfo"))
    {
      operation = new GetUserInfoOperation();
    }
    else if (eventName.equals("salesforceAuth"))
    {
      operation = new AuthOperation();
    }
    else if (eventName.equals("salesforceGetCustomReport"))
    {
      operation = new ReportParser();
    }
    else if (eventName.equals("salesforceGetUserAuthorizationURL"))
    {
      operation = new GetUserAuthorizationUrlOperation();
    }
    else if (eventName.equals("salesforceAbortJob"))
    {
      operation = new AbortJobOperation();
    }
    else if (eventName.equals("salesforceCloseJob"))
    {
      operation = new CloseJobOperation();
    }
    else if (eventName.equals("salesforceCreateBatch"))
    {
      operation = new CreateBatchOperation();
    }
    else if (eventName.equals("salesforceCreateJob"))
    {
      operation = new CreateJobOperation();
    }
    else if (eventName.equals("salesforceGetBatch"))
    {
      operation = new GetBatchOperation();
    }
    else if (eventName.equals("salesforceGetBatchResults"))
    {
      operation = new GetBatchResultsOperation();
    }
    else if (eventName.equals("salesforceGetJob"))
    {
      operation = new GetJobOperation();
    }
    else if (eventName.equals("salesforceRefreshSession"))
    {
      operation = new RefreshSessionOperation();
    }
    else if (eventName.equals("salesforceadoDownloadAttachment"))
    {
      operation = new DownloadAttachmentOperation();
    }
    else if (eventName.equals("salesforceDescribeObject"))
    {
      operation = new DescribeObjectOperation();
    }
    else if (eventName.equals("salesforceadoQueryBatch"))
    {
      operation = new QueryBatchOperation();
    }
    else if (eventName.equals("salesforceGetJobBatchIds"))
    {
      operation = new GetJobBatchIdsOperation();
    }
    else if (eventName.equals("salesforceConvertLead"))
    {
      operation = new ConvertLeadOperation();
    }
    else if (eventName.equals("salesforceGetDeleted"))
    {
      operation = new GetDeletedOperation();
    }
    else if (eventName.equals("salesforceGetUpdated"))
    {
      operation = new GetUpdatedOperation();
    }
    else if (eventName.equals("salesforceMerge"))
    {
      operation = new MergeOperation();
    }
    else
    {
      throw new FunctionException("operation", "The operation [" + eventName + 
                                               "] has not been mapped.");
    }

    return(operation);
  }

  /**
   * Starts the retry chain at attempt 0; a null listener selects the two-argument run.
   */
  public static void execute(Operation operation, 
                             ExecutionContext session, 
                             ResultRow row, 
                             ResultListener listener) throws FunctionException
  {
    executeWithRetry(operation, session, row, listener, 0);
  }

  // Retries once after refreshing the session when the server reports an invalid session id.
  private static void executeWithRetry(Operation operation, 
                                       ExecutionContext session, 
                                       ResultRow row, 
                                       ResultListener listener, 
                                       int attempts) throws FunctionException
  {
    try
    {
      if (listener == null)
      {
        session.run(operation, row);
      }
      else
      {
        session.run(operation, row, listener);
      }
    }
    catch (FunctionException e)
    {
      String message = ExceptionUtils.getMessage(e);
      boolean refreshedSession = false;

      // Only a message containing INVALID_SESSION_ID triggers a refresh, and only while attempts
      // is below maxRetries; any other failure is rethrown. Example with maxRetries 1: attempt 0
      // fails with an invalid session, the reconnect succeeds and attempt 1 runs; if that fails
      // the same way, 1 is not below 1, so its exception is thrown.
      if (message.contains("INVALID_SESSION_ID") && attempts < maxRetries)
      {
        refreshedSession = SessionUtils.reconnect(0, (ConnectionSource) session.get("connection"), session, row);

        if (refreshedSession)
        {
          // The session is prepared again on the refreshed connection before the recursive call,
          // the same step init performs after setup.
          SessionUtils.prepareSession(session, row);

          executeWithRetry(operation, session, row, listener, attempts + 1);
        }
      }

      // When the reconnect reports failure the caller sees the original exception; when the retry
      // itself throws, that newer exception leaves through the recursive call instead.
      if (!refreshedSession)
        throw e;
    }
  }

  /**
   * Copies the mapper's relation-name map into the row as one new:-prefixed entry per column, with
   * the mapped alias as the value. A fresh ColumnMapper is built from the current query, and
   * Hashtable key order is unspecified.
   */
  protected void populateRecord() throws FunctionException
  {
    ColumnMapper mapper = new ColumnMapper(connection, query.getStatement());
    Hashtable mappings = mapper.getRelationNameMap();
    Enumeration enumeration;

    enumeration = mappings.keys();

    while (enumeration.hasMoreElements())
    {
      String columnName = (String) enumeration.nextElement();
      String columnAlias = (String) mappings.get(columnName);

      row.put("new:" + columnName, columnAlias);
    }
  }

  /**
   * Returns false and sends nothing when the statement is not a recognised DML kind or has no
   * target name; otherwise the staged rows are sent and true is returned.
   */
  public boolean executeDml(String operation, ResultListener listener) throws FunctionException
  {
    boolean executedDml = false;

    DmlType type = getDmlType();
    String table = getDmlTargetName();

    if ((type == DmlType.UNKNOWN) || (StringUtil.isBlank(table)))
    {
      executedDml = false;
    }
    else
    {
      executedDml = true;

      // An INSERT whose SQL text names [externalidcolumn], in any case, is sent as an upsert: both
      // the operation name and the type are switched so executeDmlBatches builds upsert rows.
      if ((type == DmlType.INSERT) && (query.getText().toLowerCase().contains("[externalidcolumn]")))
      {
        operation = "salesforceUpsertRow";
        type = DmlType.UPSERT;
      }

      executeDmlBatches(table, type, operation, listener);
    }

    return(executedDml);
  }

  /**
   * Reads every staged row from the temporary table and sets each row's values into the shared
   * request row at its position within the current batch. A batch is sent when it fills, and a
   * final partial batch is sent after the loop. The temporary table is dropped only after every
   * batch has gone out, so an exception midway leaves it in place.
   */
  public void executeDmlBatches(String table, 
                                DmlType type, 
                                String operation, 
                                ResultListener listener) throws FunctionException
  {
    // An unexpected type leaves action empty, which affects only the error text and the id checks
    // below.
    String action = "";

    if (type == DmlType.INSERT)
    {
      action = "insert";
    }
    else if (type == DmlType.UPDATE)
    {
      action = "update";
    }
    else if (type == DmlType.UPSERT)
    {
      action = "upsert";
    }
    else if (type == DmlType.DELETE)
    {
      action = "delete";
    }

    ResolveContext context = (ResolveContext) connection;
    BulkRowsTable bulkTable = context.getTable();

    ResultRow[] rows = null;

    try
    {
      rows = bulkTable.readRows(table);
    }
    catch (Exception e)
    {
      throw new FunctionException("", ExceptionUtils.getMessage(e));
    }

    int totalRows = 0;
    // The allornone property, false when missing, is mirrored into throwsoaperrors on the row and
    // limits the whole load to 200 rows.
    boolean oneAtATime = StringUtil.toBoolean(connection.getProperty("allornone"), false);
    // Batch size defaults to 200, and the property can only lower it: 50 gives 50, while 500, 0 or
    // text that parses to 0 leave 200.
    int batchSize = 200;

    if (StringUtil.isBlank(connection.getProperty("batchsize")) == false)
    {
      int temp = StringUtil.parseInt(connection.getProperty("batchsize"), 0);

      if ((temp > 0) && (temp < 200))
      {
        batchSize = temp;
      }
    }

    int currentBatchSize = 0;

    row.put("throwsoaperrors", (oneAtATime + "").toLowerCase());

    results.clear();

    // Example: allornone true with 201 staged rows fails here before anything is sent.
    if ((oneAtATime == true) && (rows.length > 200))
    {
      throw new ParseException("The AllOrNone connection property cannot be used when " + action + 
                               "ing more than 200 records at a time. Please set AllOrNone to false.");
    }

    // With no staged rows no operation is executed, but the table is still dropped below.
    if (rows.length > 0)
    {
      for (int j = 0; j < rows.length; j++)
      {
        ResultRow inputRow = rows[j];
        Vector setColumns = new Vector();
        // inputNames[i] is the escaped key under which the staged row holds the value for output
        // column names[i]; both arrays are rebuilt for each row.
        ExpressionList columns = getOutputColumns();
        String[] names = new String[columns.size()];
        String[] inputNames = new String[names.length];

        for (int i = 0; i < names.length; i++)
        {
          names[i] = ((ColumnExpr) columns.get(i)).getName();
          inputNames[i] = StringUtil.escapeName(names[i]);
        }

        // The wildcard new field and the id field are added once per batch, before the first row
        // of that batch writes its values.
        if (currentBatchSize == 0)
        {
          row.addField("new:*");
          row.addField("id");
        }

        for (int i = 0; i < names.length; i++)
        {
          String name = names[i].toLowerCase();
          String value = inputRow.get(inputNames[i]);
          FieldDescription[] fields = getColumnInfo();

          // A blank input value leaves the column unset here; for non-insert statements the loop
          // below then sends it as an explicit null.
          if (StringUtil.isBlank(value) == false)
          {
            FieldDescription field = findColumn(fields, name);

            if (field != null)
            {
              String finalValue = formatValue(field, value);

              // A null formatted value skips the column, so it also counts as unset.
              if (finalValue == null)
                continue;

              // For update and delete, the id column supplies the record id rather than a new:
              // value, and it is what the id count check below relies on.
              if ((((type == DmlType.UPDATE) || (type == DmlType.DELETE))) && (name.equals("id")))
              {
                row.setField("id", finalValue, currentBatchSize);

                setColumns.add("id");
              }
              else if ((type == DmlType.UPSERT) && (name.equals("externalidcolumn")))
              {
                row.put("externalidcolumn", finalValue);
              }
              else
              {
                row.setField("new:" + name, finalValue, currentBatchSize);
                setColumns.add(name);

                // If formatting turns a non-blank value into an empty string, the column is sent
                // both as an empty new: field and a null: marker, so it is cleared rather than
                // skipped.
                if (finalValue.equals(""))
                {
                  row.setField("null:" + name, "true", currentBatchSize);
                }
              }
            }
            else if ((type == DmlType.UPSERT) && (name.equals("externalidcolumn")))
            {
              row.put("externalidcolumn", value);
            }
            else if (isRelationshipColumn(name))
            {
              // Example: account__r.name gives parentName account__r and childName name, and the
              // field new:account__r is set to <name>value</name>, with the tag and the value both
              // escaped.
              String parentName = name.substring(0, name.indexOf('.'));
              String childName = name.substring(parentName.length() + 1);

              row.setField("new:" + parentName, StringUtil
                .format("<{0}>{1}</{0}>",
                        new String[] {StringUtil.escapeTag(childName),
                                      StringUtil.escapeXml(value)}), currentBatchSize);

              setColumns.add(name);
            }
          }
        }

        // Columns not given a value are sent as explicit nulls for non-insert operations.
        if (type != DmlType.INSERT)
        {
          for (String columnName : names)
          {
            String name = columnName.toLowerCase();

            // The external id column is left out because it is stored on the row, not as a per-row
            // field.
            if ((setColumns.contains(name) == false) && (name.equals("externalidcolumn") == false))
            {
              row.setField("new:" + name, "", currentBatchSize);
              row.setField("null:" + columnName, "true", currentBatchSize);
            }
          }
        }

        currentBatchSize++;
        totalRows++;

        // Example: 450 rows with batch size 200 are sent here as two batches of 200, and the
        // remaining 50 by the block after the loop.
        if (currentBatchSize == batchSize)
        {
          row.put("connectionobject", connectionObjectName);

          // For update and delete every row in the batch must have supplied an id: three rows with
          // only two ids give a count of 2 against 3, and the batch is refused before sending.
          if ((action.equals("update") || action.equals("delete")) && 
              (row.getCount("id") != currentBatchSize))
            throw new FunctionException("IdNotFound", "The Id column was not specified for all the rows to be updated or deleted.");
          execute(createOperation(operation), session, row, listener);

          // Resetting to 0 makes the next row start a new batch at position 0, which also re-adds
          // the new:* and id fields above.
          currentBatchSize = 0;
        }
      }

      // Sends the last, partly filled batch after the same id check.
      if (currentBatchSize > 0)
      {
        row.put("connectionobject", connectionObjectName);

        if ((action.equals("update") || action.equals("delete")) && 
            (row.getCount("id") != currentBatchSize))
          throw new FunctionException("IdNotFound", "The Id column was not specified for all the rows to be updated or deleted.");
        execute(createOperation(operation), session, row, listener);
      }
    }

    try
    {
      bulkTable.dropTable(table);
    }
    catch (Exception e)
    {
      throw new FunctionException("", ExceptionUtils.getMessage(e));
    }
  }

  /**
   * Rebuilds the LastResultInfo table and adds one row per result record, translating its
   * attributes into the Success, ErrorStatusCode, ErrorMessage, ErrorDescription and id columns.
   * It reads the parameter, not the results field.
   */
  public void writeResultInfo(Vector results) throws FunctionException
  {
    ResolveContext context = (ResolveContext) connection;
    BulkRowsTable table = context.getTable();

    FieldDescription[] resultDescription = new FieldDescription[1];
    resultDescription[0] = new FieldDescription("Id", 12, 30);

    try
    {
      // The old table is dropped before createResults recreates it, so earlier results are
      // discarded; a failure here stops before any row is written.
      table.dropTable("LastResultInfo");
      table.createResults(resultDescription);
      table.getColumns(null, null, "LastResultInfo");
    }
    catch (Exception e)
    {
      throw new FunctionException("", ExceptionUtils.getMessage(e));
    }

    for (int i = 0; i < results.size(); i++)
    {
      ResultRow resultRow = new MapResultRow();
      AttributeRecord record = (AttributeRecord) results.get(i);
      String id = record.getAttribute("id");
      // A missing success attribute counts as failure.
      boolean success = StringUtil.toBoolean(record.getAttribute("success"), false);

      resultRow.put("Success", success ? "True" : "False");
      resultRow.put("ErrorStatusCode", record.getAttribute("errors_statuscode"));
      resultRow.put("ErrorMessage", record.getAttribute("errors_message"));

      if (success == true)
      {
        // A successful record without a created attribute defaults to CREATED; created false gives
        // UPDATED.
        boolean created = StringUtil.toBoolean(record.getAttribute("created"), true);

        resultRow.put("ErrorDescription", created ? "CREATED" : "UPDATED");
      }
      else
      {
        resultRow.put("ErrorDescription", record.getAttribute("errors_statuscode"));
      }

      // Blank ids are left out of the row entirely.
      if (StringUtil.isBlank(id) == false)
      {
        resultRow.put("id", id);
      }

      try
      {
        table.insertRows("LastResultInfo", resultRow);
      }
      catch (Exception e)
      {
        throw new FunctionException("", ExceptionUtils.getMessage(e));
      }
    }
  }

  /**
   * Builds one CustomField element per column, and appends each generated full name to fields so
   * the same list can be passed to buildUpdateProfileXml. Full names are the object name, a dot,
   * the lowercased column name and __c: object Invoice with column Amount gives Invoice.amount__c.
   */
  public String buildCreateMetadataXml(ExpressionList<ColumnItem> list, 
                                       String objectName, 
                                       ArrayList<String> fields) throws FunctionException
  {
    StringBuilder xml = new StringBuilder();

    xml.append("<createMetadata xmlns=" +
               "\"http://soap.sforce.com/2006/04/metadata\">");

    for (ColumnItem ci : list)
    {
      xml.append("<metadata xsi:type=\"CustomField\">");

      String fullName = objectName + "." + ci.name.toLowerCase() + "__c";

      fields.add(fullName);

      appendFieldMetadata(fullName, ci, xml);

      xml.append("</metadata>");
    }

    xml.append("</createMetadata>");

    return xml.toString();
  }

  /**
   * Grants edit and read permission on each listed field to the profile named Admin, in list
   * order; an empty list yields a profile element with no permissions.
   */
  public String buildUpdateProfileXml(ArrayList<String> fields) throws FunctionException
  {
    StringBuilder xml = new StringBuilder();

    xml.append("<updateMetadata xmlns=" +
               "\"http://soap.sforce.com/2006/04/metadata\">");
    xml.append("<metadata " +
               "xsi:type=\"Profile\">");
    xml.append("<fullName>Admin</fullName>");

    for (String field : fields)
    {
      xml.append("<fieldPermissions>");
      xml.append("<editable>true</editable>");
      xml.append("<field>" + field + "</field>");
      xml.append("<readable>true</readable>");
      xml.append("</fieldPermissions>");
    }

    xml.append("</metadata>");
    xml.append("</updateMetadata>");

    return xml.toString();
  }

  /**
   * Writes fullName, label and type, plus the optional default, required and size elements, for
   * one column into xml; key columns are rejected before anything is appended. Number fields get
   * precision and scale, defaulting to 18 and 0, so a decimal column with size 10 and no scale
   * gives precision 10, scale 0. Other types get a length only when a size is given.
   */
  public void appendFieldMetadata(String fullName, 
                                  ColumnItem ci, 
                                  StringBuilder xml) throws FunctionException
  {
    String type = "";

    if (ci.isKey)
    {
      throw new FunctionException("500", 
                                  "You can not deifine a column as Primary Key for a custom object." +
                                  "Instead you can use the 'Id column autogenerated by Salesforce.");
    }

    // Conversion failures are rewrapped as FunctionException with code 500.
    try
    {
      type = toSalesforceType(ci.dataType);
    }
    catch (Exception e)
    {
      throw new FunctionException("500", ExceptionUtils.getMessage(e));
    }

    xml.append("<fullName>" + fullName + "</fullName>");
    xml.append("<label>" + ci.name + "</label>");
    xml.append("<type>" + type + "</type>");

    if (StringUtil.isBlank(ci.defaultValue) == false)
    {
      xml.append("<defaultValue>" + ci.defaultValue + "</defaultValue>");
    }

    if (ci.nullable == false)
    {
      xml.append("<required>true</required>");
    }

    if (ci.isKey == true)
    {
      xml.append("<externalId>true</externalId>");
    }

    if (type.equals("Number"))
    {
      String precision = StringUtil.isBlank(ci.size) ? "18" : ci.size;
      String scale = StringUtil.isBlank(ci.scale) ? "0" : ci.scale;

      xml.append("<precision>" + precision + "</precision>");
      xml.append("<scale>" + scale + "</scale>");
    }
    else
    {
      if (StringUtil.isBlank(ci.size) == false)
      {
        xml.append("<length>" + ci.size + "</length>");
      }
    }
  }

  /**
   * Falls back to Text for any type that StringUtil.matchesType does not match to one of the
   * numeric names or to datetime; the numeric check runs first.
   */
  public String toSalesforceType(String type)
  {
    String sfType = "Text";

    if (StringUtil.matchesType(type, "int") || StringUtil.matchesType(type, "long") || 
        StringUtil.matchesType(type, "double") || StringUtil.matchesType(type, "decimal"))
    {
      sfType = "Number";
    }
    else if (StringUtil.matchesType(type, "datetime"))
    {
      sfType = "DateTime";
    }

    return sfType;
  }

  /**
   * Parses the clause by appending it to a fixed SELECT on a placeholder table, so it must be text
   * that can follow a FROM clause, such as a WHERE condition with an optional ORDER BY. The result
   * is report metadata JSON with one filter per comparison and a boolean expression over their
   * positions. Example: WHERE a = 1 AND b > 2 gives filters for columns A with equals and B with
   * greaterThan, and the boolean filter (1 AND 2).
   */
  public String buildReportFilter(String where) throws FunctionException
  {
    Vector filters = new Vector();
    StringBuilder filterLogic = new StringBuilder();
    String sql = "Select * from foo " + where;
    SqlStatement query = SqlStatement.parse(sql);

    // A null parse result or statement raises error 500 naming the original clause.
    if ((query == null) || (query.getStatement() == null))
    {
      throw ErrorFactory.createException("500", 
                                          "Failed to parse report filter [{0}].", 
                                          new Object[] {where});
    }

    ReportQuery pqs = query.getQuery();

    appendFilter(pqs.getWhere(), filters, filterLogic);

    StringBuilder filterJson = new StringBuilder();
    StringBuilder filterStringJson = new StringBuilder();

    filterJson.append("{\"reportMetadata\" : {\"hasDetailRows\" : true,\"hasRecordCount\" : true,");

    // Only the first ORDER BY item is used, and its expression must be a plain column.
    if (pqs.getOrderBy().size() > 0)
    {
      filterJson.append("\"sortBy\" : [{\"sortColumn\" : \"" + 
                        ((ColumnExpr) pqs.getOrderBy().get(0).getExpression()).getName() + 
                        "\"," + 
                        "\"sortOrder\" : \"" + pqs.getOrderBy().get(0).getOrder().toString() + 
                        "\"}],");
    }

    filterJson.append("\"reportFilters\" : [");

    // Filters are joined with commas; with no comparisons the array is empty and the boolean
    // filter is an empty string.
    for (String filter : (Vector<String>) filters)
    {
      filterStringJson.append(filterStringJson.length() == 0 ? filter : "," + filter);
    }

    filterJson.append(filterStringJson.toString() + 
                      "]," + 
                      "\"reportBooleanFilter\" : \"" + filterLogic.toString() + 
                      "\"" + "}}");

    return filterJson.toString();
  }

  /**
   * Walks the WHERE tree depth first, left before right, so filter numbers follow the order the
   * comparisons appear in the clause. AND and OR nodes are wrapped in parentheses, while compound
   * nodes with other operators and expressions of other kinds add nothing. A comparison must have
   * a column on the left and a bound value on the right.
   */
  protected void appendFilter(Expression operand, 
                              Vector<String> filters, 
                              StringBuilder filterLogic) throws FunctionException
  {
    if ((operand instanceof CompoundCriteria))
    {
      CompoundCriteria criteria = (CompoundCriteria) operand;
      LogicalOperator op = criteria.getOperator();

      if ((op == LogicalOperator.And) || (op == LogicalOperator.Or))
      {
        filterLogic.append("(");
        appendFilter(criteria.getLeft(), filters, filterLogic);
        filterLogic.append(" " + op.toString().toUpperCase() + " ");
        appendFilter(criteria.getRight(), filters, filterLogic);
        filterLogic.append(")");
      }
    }
    else if ((operand instanceof ComparisonExpr))
    {
      ComparisonExpr expr = (ComparisonExpr) operand;
      ColumnExpr column = (ColumnExpr) expr.getLeft();
      BoundValue value = (BoundValue) expr.getRight();
      String operator = toOperatorName(expr.getOperatorText());
      // A null bound value becomes the JSON literal null; any other value is quoted as a string,
      // so 5 is sent as "5".
      String filterValue = value.getValue().getString((String) null) == null ? 
                             "null" : 
                             "\"" + value.getValue().getString((String) null) + "\"";

      filters.add("{\"value\" :" + filterValue + 
                  ",\"operator\":\"" + 
                  operator + "\",\"column\" : \"" + 
                  column.getName().toUpperCase() + 
                  "\"}");

      // The boolean filter refers to each filter by its 1-based position.
      filterLogic.append(filters.size());
    }
  }

  /**
   * Maps the six comparison symbols to report operator names; any other text, such as LIKE, is
   * returned unchanged.
   */
  protected String toOperatorName(String operator) throws FunctionException
  {
    if (operator.equals("="))
    {
      return "equals";
    }
    else if (operator.equals("!="))
    {
      return "notEqual";
    }
    else if (operator.equals("<"))
    {
      return "lessThan";
    }
    else if (operator.equals(">"))
    {
      return "greaterThan";
    }
    else if (operator.equals("<="))
    {
      return "lessOrEqual";
    }
    else if (operator.equals(">="))
    {
      return "greaterOrEqual";
    }

    return operator;
  }

  /**
   * Turns the staged rows into Bulk API batch bodies, creates a job and adds one batch per body.
   * It then records the batch ids in LastResultInfo and Info#TEMP, drops the staged table and
   * closes the job. Like executeDml, it returns false and does nothing for a statement without a
   * recognised DML kind or target name.
   */
  protected boolean executeBulkQuery(ResultListener listener) throws FunctionException
  {
    boolean executedBulkQuery = false;
    String sql = query.getText();
    String action = "";

    DmlType type = getDmlType();
    String table = getDmlTargetName();

    if ((type == DmlType.UNKNOWN) || (StringUtil.isBlank(table)))
    {
      executedBulkQuery = false;
    }
    else
    {
      if (type == DmlType.INSERT)
      {
        action = "insert";

        // An INSERT naming [externalidcolumn] becomes an upsert job.
        if (sql.toLowerCase().contains("[externalidcolumn]"))
        {
          action = "upsert";
        }
      }
      else if (type == DmlType.UPDATE)
      {
        action = "update";
      }
      else if (type == DmlType.DELETE)
      {
        action = "delete";
      }
      else if (type == DmlType.UPSERT)
      {
        action = "upsert";
      }
      ConnectionSource source = (ConnectionSource) session.get("connection");
      ResolveContext context = (ResolveContext) connection;
      BulkRowsTable bulkTable = context.getTable();

      // Defaults to 5000 rows per batch, and the property can only lower it: 1000 gives 1000,
      // while 10000 leaves 5000.
      int batchSize = maxBatchSize;

      if (StringUtil.isBlank(source.getProperty("batchsize")) == false)
      {
        int temp = StringUtil.parseInt(source.getProperty("batchsize"), 0);

        if ((temp > 0) && (temp < maxBatchSize))
        {
          batchSize = temp;
        }
      }

      executedBulkQuery = true;

      String objectName = query.getStatement().getName();
      String externalId = "";

      // For upsert the external id starts as id, but an externalidcolumn column replaces it for
      // every row, so the last row decides, and a blank value there makes it null.
      if (action.equals("upsert"))
      {
        externalId = "id";
      }

      StringBuffer querySoql = new StringBuffer();
      Vector batches = new Vector();
      FieldDescription[] columnInfo = getColumnInfo();
      ResultRow[] rows = null;

      try
      {
        rows = bulkTable.readRows(table);
      }
      catch (Exception e)
      {
        throw new FunctionException("", ExceptionUtils.getMessage(e));
      }

      ExpressionList inputColumns = getInputColumns();
      ExpressionList outputColumns = getOutputColumns();
      String outputType = "XML";
      String tableGetColumnType = "XML";

      // outputType is the content type sent with the job and the batches, while tableGetColumnType
      // only chooses how the body is built, so the ZIP variants build the same body as their plain
      // forms. Unknown property values keep XML.
      if (StringUtil.isBlank(source.getProperty("BulkAPIContentType")) == false)
      {
        if (source.getProperty("BulkAPIContentType").toLowerCase().equals("xml"))
        {
          outputType = tableGetColumnType = "XML";
        }
        else if (source.getProperty("BulkAPIContentType").toLowerCase().equals("zip_xml"))
        {
          outputType = "ZIP_XML";
          tableGetColumnType = "XML";
        }
        else if (source.getProperty("BulkAPIContentType").toLowerCase().equals("csv"))
        {
          outputType = tableGetColumnType = "CSV";
        }
        else if (source.getProperty("BulkAPIContentType").toLowerCase().equals("zip_csv"))
        {
          outputType = "ZIP_CSV";
          tableGetColumnType = "CSV";
        }
      }

      // Input columns name the staged table's columns and output columns the Salesforce fields,
      // paired by position, so their counts must match.
      if (inputColumns.size() != outputColumns.size())
      {
        throw new FunctionException("SalesforceException", 
                                    "The number of columns used for the batch query does not match the number of columns requested from the temporary table. Please check the batch query.");
      }

      StringBuilder columnsBuffer = new StringBuilder();

      if (tableGetColumnType.equals("CSV"))
      {
        for (int i = 0; i < outputColumns.size(); i++)
        {
          String outputColumn = ((ColumnExpr) outputColumns.get(i)).getName();
          FieldDescription column = findColumn(columnInfo, outputColumn.toLowerCase());

          // Derived fields that are not nillable are left out of both the CSV header and the row
          // data, so header and values keep the same column set. Unknown columns (null
          // description) are always kept. The externalidcolumn names the job's external id field
          // and stands in no row, so it is left out too.
          if (((column == null) || ((column.isDerived() == false) || (column.isNullable() == true)))
              && (outputColumn.toLowerCase().equals("externalidcolumn") == false))
          {
            if (columnsBuffer.length() > 0)
            {
              columnsBuffer.append(",");
            }

            columnsBuffer.append(outputColumn);
          }
        }

        // The header line is kept in columnsBuffer so that each later CSV batch can start with it
        // again.
        querySoql.append(columnsBuffer);
        querySoql.append("\r\n");
      }

      results.clear();

      if (rows.length > 0)
      {
        int currentBatchSize = 0;

        if (tableGetColumnType.equals("XML"))
        {
          // XML bodies wrap their rows in an element named after the target object.
          querySoql.append("<" + objectName + ">");
        }

        for (int k = 0; k < rows.length; k++)
        {
          currentBatchSize++;

          if (tableGetColumnType.equals("XML"))
          {
            querySoql.append("<Row>");
          }

          boolean firstValue = true;

          for (int i = 0; i < inputColumns.size(); i++)
          {
            ColumnExpr inputColumn = (ColumnExpr) inputColumns.get(i);
            ColumnExpr outputColumn = (ColumnExpr) outputColumns.get(i);
            String inputName = inputColumn.getName();
            String outputName = outputColumn.getName();

            FieldDescription column = findColumn(columnInfo, outputName.toLowerCase());

            if ((column == null) || ((column.isDerived() == false) || (column.isNullable() == true)))
            {
              // Staged rows store relationship columns with the dot after __r replaced by an
              // underscore, so Account__r.Name is read as Account__r_Name.
              String inputNameParam = inputName.replace("__r.", "__r_");
              String value = rows[k].get(inputNameParam);
              String finalValue = null;

              if (StringUtil.isBlank(value) == false)
              {
                finalValue = formatValue(column, value);
              }

              if (outputName.toLowerCase().equals("externalidcolumn"))
              {
                externalId = finalValue;
              }
              else if (tableGetColumnType.equals("XML"))
              {
                // The null: marker on the staged row separates an explicit null, sent as xsi:nil,
                // from a blank value, which is simply left out of the XML row.
                if ((finalValue == null) && (rows[k].get("null:" + inputNameParam) != null))
                {
                  querySoql.append("<" + outputName + " xsi:nil=\"true\"/>");
                }
                else if (StringUtil.isBlank(finalValue) == false)
                {
                  if (outputName.contains("__r."))
                  {
                    // Example: output name Account__r.Name with value Acme gives
                    // <Account__r><Row><Name>Acme</Name></Row></Account__r>.
                    String[] relationshipParts = StringUtil.split(outputName, '.');
                    querySoql.append("<" + relationshipParts[0] + 
                                     "><Row><" + 
                                     relationshipParts[1] + ">" + 
                                     StringUtil.escapeXml(finalValue) + 
                                     "</" + 
                                     relationshipParts[1] + 
                                     "></Row></" + 
                                     relationshipParts[0] + ">");
                  }
                  else
                  {
                    querySoql.append("<" + outputName + ">" + StringUtil.escapeXml(finalValue) + 
                                     "</" + outputName + ">");
                  }
                }
              }
              else if (tableGetColumnType.equals("CSV"))
              {
                // The separator is written even for blank values, so every CSV line has one field
                // per header column.
                if (firstValue == false)
                {
                  querySoql.append(",");
                }
                firstValue = false;

                // Bulk API CSV marks explicit nulls with #N/A.
                if ((finalValue == null) && (rows[k].get("null:" + inputNameParam) != null))
                {
                  querySoql.append("#N/A");
                }
                else if (StringUtil.isBlank(finalValue) == false)
                {
                  querySoql.append(CsvUtils.escapeField(finalValue));
                }
              }
            }
          }

          if (tableGetColumnType.equals("XML"))
          {
            querySoql.append("</Row>");
          }
          else if (tableGetColumnType.equals("CSV"))
          {
            querySoql.append("\r\n");
          }

          // Example: 12000 rows with batch size 5000 give bodies of 5000, 5000 and 2000 rows, and
          // each new body starts again with the root tag or the CSV header.
          if (currentBatchSize == batchSize)
          {
            if (tableGetColumnType.equals("XML"))
            {
              querySoql.append("</" + objectName + ">");
            }

            batches.add(querySoql.toString());
            querySoql.setLength(0);

            if (tableGetColumnType.equals("XML"))
            {
              querySoql.append("<" + objectName + ">");
            }
            else if (tableGetColumnType.equals("CSV"))
            {
              querySoql.append(columnsBuffer);
              querySoql.append("\r\n");
            }

            currentBatchSize = 0;
          }
        }

        // An XML buffer that holds only the opening tag, or a CSV one with only the header line,
        // has no rows, so it is not sent as a batch.
        if ((tableGetColumnType.equals("XML")) && (querySoql.toString().equals("<" + objectName + ">") == false))
        {
          querySoql.append("</" + objectName + ">");

          batches.add(querySoql.toString());
        }
        else if ((tableGetColumnType.equals("CSV")) && (currentBatchSize > 0))
        {
          // With exactly 10000 rows and batch size 5000, the second full batch resets the count to
          // 0, so the header-only buffer is not sent.
          batches.add(querySoql.toString());
        }
      }

      String concurrencyMode = "Parallel";

      // The mode is Parallel unless the property reads serial, in any case.
      if ((StringUtil.isBlank(source.getProperty("BulkAPIConcurrencyMode")) == false) && 
          ("serial".equals(source.getProperty("BulkAPIConcurrencyMode").toLowerCase()) == true))
      {
        concurrencyMode = "Serial";
      }

      row.put("ObjectName", objectName);
      row.put("Action", action);
      row.put("ConcurrencyMode", concurrencyMode);
      row.put("ContentType", outputType);
      row.put("ExternalIdColumn", externalId);

      results.clear();
      // results is cleared first so the job's response is its first record; an empty response
      // stops the load before any batch is sent.
      execute(new CreateJobOperation(), session, row, listener);

      if (results.size() == 0)
      {
        throw new ParseException("Unable to create a job for the batch!");
      }

      String jobId = ((AttributeRecord) results.elementAt(0)).getAttribute("id");

      if (batches.size() > 0)
      {
        results.clear();

        Vector batchIds = new Vector();

        // Each batch is created on its own, and its id is read from the first record of that
        // call's response, in body order.
        for (int i = 0; i < batches.size(); i++)
        {
          results.clear();
          row.put("id", jobId);
          row.put("aggregate", (String) batches.elementAt(i));
          row.put("contenttype", outputType);
          row.put("temporarydirectory", source.getProperty("temporarydirectory"));
          execute(new CreateBatchOperation(), session, row, listener);

          batchIds.add(((AttributeRecord) results.elementAt(0)).getAttribute("id"));
        }

        row.put("jobid", jobId);
        // After the loop results holds the last batch's response, so batchid names the last batch
        // created.
        row.put("batchid", ((AttributeRecord) results.elementAt(0)).getAttribute("id"));

        FieldDescription[] infoFields = new FieldDescription[3];
        infoFields[0] = new FieldDescription("BatchId", 12, 30);
        infoFields[1] = new FieldDescription("JobId", 12, 30);
        infoFields[2] = new FieldDescription("TableName", 12, 255);

        // Both tables are dropped and recreated so they hold only this job's batches.
        prepareResultTable("LastResultInfo", infoFields, bulkTable);
        prepareResultTable("Info#TEMP", infoFields, bulkTable);

        try
        {
          // Each batch id gets one row in Info#TEMP and an identical row in LastResultInfo, built
          // as separate row objects.
          for (int i = 0; i < batchIds.size(); i++)
          {
            String bid = (String) batchIds.elementAt(i);

            ResultRow resultRow = new MapResultRow();
            resultRow.put("batchid", bid);
            resultRow.put("jobid", jobId);
            resultRow.put("tablename", objectName);

            ResultRow bqrow = null;

            bulkTable.insertRows("Info#TEMP", resultRow);

            bqrow = new MapResultRow();
            bqrow.put("batchid", bid);
            bqrow.put("jobid", jobId);
            bqrow.put("tablename", objectName);

            bulkTable.insertRows("LastResultInfo", bqrow);
          }
        }
        catch (Exception e)
        {
          throw new FunctionException("", ExceptionUtils.getMessage(e));
        }

      }

      try
      {
        // The staged table is dropped before the job is closed; with no staged rows the job is
        // still created and then closed with no batches.
        bulkTable.dropTable(table);

        row.put("id", jobId);
        execute(new CloseJobOperation(), session, row, listener);
      }
      catch (Exception e)
      {
        throw new FunctionException("", ExceptionUtils.getMessage(e));
      }
    }

    return executedBulkQuery;
  }

  /**
   * Drops, then recreates, a table with the given columns: LastResultInfo goes through
   * createResults, which takes no name, and any other name through createTable.
   */
  private static void prepareResultTable(String tableName, 
                                         FieldDescription[] description, 
                                         BulkRowsTable bulkTable) throws FunctionException
  {
    try
    {
      bulkTable.dropTable(tableName);
    }
    catch (Exception e)
    {
      throw new FunctionException("", ExceptionUtils.getMessage(e));
    }

    try
    {
      if (tableName.equals("LastResultInfo"))
      {
        bulkTable.createResults(description);
      }
      else
      {
        bulkTable.createTable(tableName, description);
      }
    }
    catch (Exception e)
    {
      throw new FunctionException("", ExceptionUtils.getMessage(e));
    }
  }

  // True for names like "parent__r.child", where the first dot directly follows "__r".
  public static boolean isRelationshipColumn(String columnName)
  {
    boolean isRelationshipColumn = false;

    if (columnName != null)
    {
      String tempColumnName = columnName.toLowerCase();
      // Example: account__r.name has __r. at 7 and its first dot at 10, so it matches; a.b__r.c
      // fails because its first dot comes earlier, and account__r. fails because nothing follows
      // the dot.
      isRelationshipColumn = (tempColumnName.indexOf("__r.") > 0) && 
                             (tempColumnName.indexOf("__r.") + 3 == tempColumnName.indexOf(".")) && 
                             (tempColumnName.length() > tempColumnName.indexOf(".") + 1);
    }

    return(isRelationshipColumn);
  }

  /**
   * Describes the columns of the statement's table through DescribeUtil, using its catalog, schema
   * and name.
   */
  protected FieldDescription[] getColumnInfo() throws FunctionException
  {
    QualifiedName name = query.getStatement().getTable();
    return(DescribeUtil.describeColumns(connection, name.getCatalog(), name.getSchema(), name.getName()));
  }

  /**
   * Checks INSERT, DELETE, UPDATE and then UPSERT, and takes the first part that has a target; a
   * statement with none is UNKNOWN. getDmlTargetName and getInputColumns use the same order, so
   * all three describe the same part.
   */
  protected DmlType getDmlType()
  {
    DmlType type = DmlType.UNKNOWN;

    if ((query.getInsert() != null) && (query.getInsert().getTarget() != null))
    {
      type = DmlType.INSERT;
    }
    else if ((query.getDelete() != null) && (query.getDelete().getTarget() != null))
    {
      type = DmlType.DELETE;
    }
    else if ((query.getUpdate() != null) && (query.getUpdate().getTarget() != null))
    {
      type = DmlType.UPDATE;
    }
    else if ((query.getUpsert() != null) && (query.getUpsert().getTarget() != null))
    {
      type = DmlType.UPSERT;
    }

    return(type);
  }

  /**
   * Returns null when no part has a target, which both callers treat as blank.
   */
  protected String getDmlTargetName() throws FunctionException
  {
    String target = null;

    if ((query.getInsert() != null) && (query.getInsert().getTarget() != null))
    {
      target = query.getInsert().getTarget().getName();
    }
    else if ((query.getDelete() != null) && (query.getDelete().getTarget() != null))
    {
      target = query.getDelete().getTarget().getName();
    }
    else if ((query.getUpdate() != null) && (query.getUpdate().getTarget() != null))
    {
      target = query.getUpdate().getTarget().getName();
    }
    else if ((query.getUpsert() != null) && (query.getUpsert().getTarget() != null))
    {
      target = query.getUpsert().getTarget().getName();
    }

    return(target);
  }

  /**
   * Returns the target's column list, the names that staged rows are read by in executeBulkQuery;
   * null when no part has a target.
   */
  protected ExpressionList<ColumnExpr> getInputColumns() throws FunctionException
  {
    ExpressionList columns = null;

    if ((query.getInsert() != null) && (query.getInsert().getTarget() != null))
    {
      columns = query.getInsert().getTarget().getColumns();
    }
    else if ((query.getDelete() != null) && (query.getDelete().getTarget() != null))
    {
      columns = query.getDelete().getTarget().getColumns();
    }
    else if ((query.getUpdate() != null) && (query.getUpdate().getTarget() != null))
    {
      columns = query.getUpdate().getTarget().getColumns();
    }
    else if ((query.getUpsert() != null) && (query.getUpsert().getTarget() != null))
    {
      columns = query.getUpsert().getTarget().getColumns();
    }

    return(columns);
  }

  /**
   * Uses the statement's own column lists, in the order INSERT, UPDATE, UPSERT, without the target
   * check the other lookups make. A DELETE has none, so its target's columns are used, which makes
   * input and output columns the same list for a delete.
   */
  protected ExpressionList<ColumnExpr> getOutputColumns()
  {
    ExpressionList columns = null;

    if (query.getInsert() != null)
    {
      columns = query.getInsert().getColumns();
    }
    else if (query.getUpdate() != null)
    {
      columns = query.getUpdate().getColumns();
    }
    else if (query.getUpsert() != null)
    {
      columns = query.getUpsert().getColumns();
    }
    else if ((query.getDelete() != null) && (query.getDelete().getTarget() != null))
    {
      columns = query.getDelete().getTarget().getColumns();
    }

    return(columns);
  }

  protected FieldDescription[] getColumnInfoForObject(String objectName) throws FunctionException
  {
    return(DescribeUtil.describeObject(connection, objectName));
  }

  /**
   * Reads the connectionobject property at call time, while init caches the same value in
   * connectionObjectName.
   */
  protected String getConnectionObject() throws FunctionException
  {
    return(connection.getProperty("connectionobject"));
  }

  /**
   * Case-insensitive linear search that returns the first match, or null; the array must not be
   * null.
   */
  protected FieldDescription findColumn(FieldDescription[] columns, String name)
  {
    for (FieldDescription column : columns)
    {
      if (column.getName().equalsIgnoreCase(name))
      {
        return(column);
      }
    }

    return(null);
  }

  // Reformats TIMESTAMP (93) and DATE (91) values into the formats Salesforce expects.
  protected String formatValue(FieldDescription column, String value) throws FunctionException
  {
    if (column != null)
    {
      int columnType = column.getDataType();

      if (columnType == 93)
      {
        value = DateParser.parse(value, false, true).format(dateTimeFormat);
      }
      else if (columnType == 91)
      {
        value = DateParser.parse(value, false, true).format(dateFormat);
      }

    }

    return(value);
  }

  /**
   * True only when the query has criteria with at least one item.
   */
  protected boolean hasFilters()
  {
    if ((query.getCriteria() != null) && (query.getCriteria().getItems() != null) && 
        (query.getCriteria().getItems().size() > 0))
    {
      return(true);
    }
    return(false);
  }

  /**
   * Only statements that are both ReportQuery and SelectQuery have a limit; a negative value means
   * none and gives an empty string, while 0 gives "0".
   */
  protected String getLimit()
  {
    String limit = "";

    if (((query.getStatement() instanceof ReportQuery)) && 
        ((query.getStatement() instanceof SelectQuery)))
    {
      if (((ReportQuery) query.getStatement()).getLimit() >= 0)
      {
        limit = "" + ((ReportQuery) query.getStatement()).getLimit();
      }
    }

    return(limit);
  }

  /**
   * Follows getLimit for the offset, with the same empty string for a negative value.
   */
  protected String getOffset()
  {
    String offset = "";
    ParsedStatement statement = query.getStatement();

    if (((statement instanceof ReportQuery)) && ((statement instanceof SelectQuery)))
    {
      if (((ReportQuery) statement).getOffset() >= 0)
      {
        offset = "" + ((ReportQuery) statement).getOffset();
      }
    }

    return(offset);
  }

  /**
   * Looks up the key, then OTHER: followed by the key; returns null when neither attribute exists.
   */
  public static String getColumnValue(FieldDescription column, String key)
  {
    String value = column.getAttribute(key);

    if (value == null)
    {
      value = column.getAttribute("OTHER:" + key);
    }

    return(value);
  }
}

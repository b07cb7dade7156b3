/*
 * Tests the Salesforce data source end to end against a SalesforceService started here, through
 * the named script operations, the query and DML commands, metadata and report building, the
 * schema catalog and licence install. start defines the objects and inserts the records the tests
 * share: two accounts with external ids A1 and B1, a contact, and a depot with six crates for
 * paging, while SoqlTest.start supplies the connection settings. op runs a named operation the way
 * scripts do, and command and dml run the query and DML commands on a connection copied from those
 * settings. Records added by one test stay in the service, so assertions filter by name or check
 * only the rows they own.
 */
package RalviVio;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.LicenseServer;
import standin.SalesforceService;

/** The Salesforce data source against the stand-in service. */
class SalesforceTest {
  /**
   * One service for all tests; several tests change its batch size and each sets it back to 2000
   * in a finally block.
   */
  static SalesforceService service;
  static ResolveContext settings;
  /**
   * Id of the Acme account, used as a parent record and as the account a lead converts into.
   */
  static String acme;

  @BeforeAll
  static void start() throws Exception {
    service = new SalesforceService();
    service.addUser("ann", "secret");
    service.addClient("app", "appsecret");
    // Each field is name:type; a reference adds the target object, the relationship name and,
    // where given, the child relationship name, as describe and the Depot__r queries read them
    // back.
    service.defineObject("Account", "Name:string", "Industry:picklist", "AnnualRevenue:currency", "Ext_Id__c:string");
    service.defineObject("Contact", "LastName:string", "AccountId:reference:Account:Account:Contacts");
    service.defineObject("Lead", "LastName:string", "Company:string", "Status:picklist");
    service.defineObject("Attachment", "Name:string", "Body:base64", "ParentId:reference:Account:Parent");
    acme = service.insert("Account", "Name", "Acme", "Industry", "Energy", "AnnualRevenue", 5000.0, "Ext_Id__c", "A1");
    service.insert("Account", "Name", "Bolt", "Industry", "Retail", "AnnualRevenue", 700.0, "Ext_Id__c", "B1");
    service.insert("Contact", "LastName", "Smith", "AccountId", acme);
    service.defineObject("Depot__c", "Code__c:string", "City__c:string");
    service.defineObject("Crate__c", "Name:string", "Depot__c:reference:Depot__c:Depot__r:Crates__r");
    String depot = service.insert("Depot__c", "Code__c", "D-1", "City__c", "Kyiv");
    // Six crates give several full pages at batch size 2.
    for (int i = 1; i <= 6; i++) {
      service.insert("Crate__c", "Name", "C-" + i, "Depot__c", depot);
    }
    settings = SoqlTest.start(service);
  }

  @AfterAll
  static void stop() {
    service.stop();
  }

  /** A row of inputs from name, value pairs; a name given again adds a value at the next position. */
  static ResultRow inputs(String... nameValues) {
    ResultRow row = new MapResultRow();
    for (int i = 0; i < nameValues.length; i += 2) {
      // A name given again adds a value at the next position, so new:Name twice yields two records
      // in one AddRow.
      row.add(nameValues[i], nameValues[i + 1]);
    }
    return row;
  }

  /** Runs a named operation as the scripts do, through the EXECOPERATION script operation. */
  static List<ResultRow> op(String name, String... nameValues) throws Exception {
    // The operation class is found by its script name and built with its no-argument constructor.
    Operation exec = (Operation) ClassResolver.getInstance().resolveClass("RSSBUS.COREOPS.EXECOPERATION")
        .getDeclaredConstructor().newInstance();
    ResultRow in = inputs(nameValues);
    // operationname tells EXECOPERATION which operation to run.
    in.set("operationname", name);
    // Each call gets a fresh context over the shared settings, so rows of one call never mix with
    // another's.
    ExecutionContext context = new ExecutionContext(settings);
    context.run(exec, in);
    return context.getRows();
  }

  static List<String> values(List<ResultRow> rows, String name) {
    List<String> values = new ArrayList<String>();
    rows.forEach(r -> values.add(r.get(name)));
    return values;
  }

  @Test
  void eachNamedOperationRunsWithOneReloginOnAnExpiredSession() throws Exception {
    // Sessions expire before the first call, so it must log in again once and still return both
    // accounts.
    service.expireSessions();
    assertEquals(List.of("Acme", "Bolt"), values(op("salesforceQuery", "query", "SELECT Name FROM Account ORDER BY Name"), "Name"));
    // Batch size 1 leaves Bolt for a second page, reached through the locator in rows@next.
    service.setBatchSize(1);
    try {
      List<ResultRow> first = op("salesforceQuery", "query", "SELECT Name FROM Account ORDER BY Name");
      String locator = first.get(0).get("rows@next");
      assertNotNull(locator);
      List<ResultRow> more = op("salesforceQueryMore", "querylocator", locator);
      assertEquals(List.of("Bolt"), values(more, "Name"));
      // The last page reports done.
      assertEquals("true", more.get(0).get("done"));
    } finally {
      service.setBatchSize(2000);
    }

    String lead = op("salesforceAddRow", "connectionobject", "Lead", "new:LastName", "Lee", "new:Company", "Lee Ltd",
        "new:Status", "Open").get(0).get("id");
    // new:Name twice gives two records, Cork and Dune, each with its own success and id.
    List<ResultRow> added = op("salesforceAddRow", "connectionobject", "Account", "new:Name", "Cork", "new:Name", "Dune");
    assertEquals(List.of("true", "true"), values(added, "success"));
    String cork = added.get(0).get("id");
    String dune = added.get(1).get("id");
    op("salesforceUpdateRow", "connectionobject", "Account", "id", cork, "new:Industry", "Mining");
    // Upsert on Ext_Id__c B1 finds Bolt and changes its industry.
    op("salesforceUpsertRow", "connectionobject", "Account", "externalidcolumn", "Ext_Id__c", "new:Ext_Id__c", "B1",
        "new:Industry", "Food");
    assertEquals(List.of("Mining", "Food"), values(op("salesforceQuery", "query",
        "SELECT Industry FROM Account WHERE Name IN ('Cork', 'Bolt') ORDER BY Name DESC"), "Industry"));
    // An id with no record gives a row with success false; throwsoaperrors turns the same failure
    // into an exception.
    List<ResultRow> failed = op("salesforceDeleteRow", "connectionobject", "Account", "id", "001000000000999");
    assertEquals("false", failed.get(0).get("success"));
    FunctionException thrown = assertThrows(FunctionException.class, () -> op("salesforceDeleteRow",
        "connectionobject", "Account", "id", "001000000000999", "throwsoaperrors", "true"));
    assertTrue(ExceptionUtils.getMessage(thrown).contains("ENTITY_IS_DELETED"));

    // A window from a minute before to a minute after now covers the changes made below.
    String start = java.time.Instant.now().minusSeconds(60).toString();
    String end = java.time.Instant.now().plusSeconds(60).toString();
    // Merging Dune into Cork deletes Dune, so GetDeleted lists it and GetUpdated lists Cork.
    List<ResultRow> merged = op("salesforceMerge", "ObjectType", "Account", "MasterRecordId", cork,
        "RecordToMergeIds", dune);
    assertEquals(dune, merged.get(0).get("mergedRecordIds"));
    assertEquals(dune, op("salesforceGetDeleted", "ObjectType", "Account", "StartDate", start, "EndDate", end)
        .get(0).get("id"));
    assertTrue(values(op("salesforceGetUpdated", "ObjectType", "Account", "StartDate", start, "EndDate", end), "Id")
        .contains(cork));
    List<ResultRow> converted = op("salesforceConvertLead", "LeadId#", lead, "ConvertedStatus#", "Closed",
        "AccountId#", acme);
    assertEquals(acme, converted.get(0).get("accountId"));
    assertEquals("ann", op("salesforceGetUserInfo").get(0).get("userName"));
    ResultRow described = op("salesforceDescribeObject", "objectname", "Account").get(0);
    // The Contact reference to Account gives the relationship name Contacts and the child table
    // Contact.
    assertEquals("Contacts", described.get("relationshipnames"));
    assertEquals("Contact", described.get("childtables"));

    // Body is stored base64; the download writes the decoded text to the file named by FullPath.
    service.insert("Attachment", "Name", "note.txt", "Body", Base64.getEncoder().encodeToString("hello".getBytes()),
        "ParentId", acme);
    Path folder = Files.createTempDirectory("attachments");
    ResultRow file = op("salesforceadoDownloadAttachment", "ObjectId", acme, "Name", "note.txt",
        "LocalPath", folder.toString()).get(0);
    assertEquals("hello", Files.readString(Path.of(file.get("FullPath"))));

    String url = op("salesforceGetUserAuthorizationURL", "LoginURL", service.getUrl(), "OAuthClientId", "app",
        "CallbackURL", "http://localhost/cb").get(0).get("Url");
    assertTrue(url.startsWith(service.getUrl() + "/services/oauth2/authorize?response_type=code&client_id=app"));
    // The issued code is exchanged for access and refresh tokens, and refreshing yields a
    // different access token.
    ResultRow token = op("salesforceAuth", "LoginURL", service.getUrl(), "OAuthClientId", "app",
        "OAuthClientSecret", "appsecret", "OAuthVerifier", service.issueCode("ann"), "CallbackURL", "http://localhost/cb").get(0);
    assertNotNull(token.get("OAuthAccessToken"));
    ResultRow refreshed = op("salesforceRefreshSession", "LoginURL", service.getUrl(), "OAuthClientId", "app",
        "OAuthClientSecret", "appsecret", "refresh_token", token.get("OAuthRefreshToken")).get(0);
    assertNotEquals(token.get("OAuthAccessToken"), refreshed.get("OAuthAccessToken"));
    // A wrong client secret fails with ApiException.
    assertThrows(ApiException.class, () -> op("salesforceAuth", "LoginURL", service.getUrl(),
        "OAuthClientId", "app", "OAuthClientSecret", "wrong", "User", "ann", "Password", "secret"));

    String job = op("salesforceCreateJob", "ObjectName", "Account", "Action", "insert", "ContentType", "CSV").get(0).get("id");
    // A CSV batch with header Name and one row, Ember; the service runs it to Completed.
    String batch = op("salesforceCreateBatch", "JobId", job, "ContentType", "CSV", "Aggregate", "Name\nEmber\n").get(0).get("id");
    assertEquals(List.of(batch), values(op("salesforceGetJobBatchIds", "JobId", job), "id"));
    assertEquals("Completed", op("salesforceGetBatch", "JobId", job, "BatchId", batch).get(0).get("state"));
    assertEquals("true", op("salesforceGetBatchResults", "JobId", job, "BatchId", batch).get(0).get("Success"));
    assertEquals("Closed", op("salesforceCloseJob", "JobId", job).get(0).get("state"));
    assertEquals("Closed", op("salesforceGetJob", "JobId", job).get(0).get("state"));
    String other = op("salesforceCreateJob", "ObjectName", "Account", "Action", "insert").get(0).get("id");
    assertEquals("Aborted", op("salesforceAbortJob", "JobId", other).get(0).get("state"));
    // QueryBatch finds the account the bulk batch inserted.
    List<ResultRow> batchRows = op("salesforceadoQueryBatch", "Query", "SELECT Name FROM Account WHERE Name = 'Ember'");
    assertEquals(List.of("Ember"), values(batchRows, "Name"));
    // Accounts added by the tests carry no AnnualRevenue, so only Acme and Bolt pass > 0.
    assertEquals(List.of("Acme", "Bolt"), values(op("salesforceQueryBulk", "query", "SELECT Name FROM Account WHERE AnnualRevenue > 0 ORDER BY Name",
        "objectname", "Account"), "Name"));
    service.defineReport("00O1", "Account", "Name");
    // Other accounts may follow in the report, so only its first two rows are compared.
    assertEquals(List.of("Acme", "Bolt"), values(op("salesforceGetCustomReport", "reportId", "00O1", "reportUrl", service.getUrl()), "Name").subList(0, 2));

    // An operation name with no mapping fails with has not been mapped.
    FunctionException unmapped = assertThrows(FunctionException.class, () -> op("salesforceNoSuchThing"));
    assertTrue(ExceptionUtils.getMessage(unmapped).contains("has not been mapped"));
  }

  /** Settings of a connection of its own, with the given settings added. */
  static ResolveContext connection(String... nameValues) {
    // A new context with a copy of each shared setting and then the extra ones, so changes stay on
    // this connection.
    ResolveContext c = new ResolveContext();
    settings.getProperties().forEach(c::setProperty);
    for (int i = 0; i < nameValues.length; i += 2) {
      c.setProperty(nameValues[i], nameValues[i + 1]);
    }
    return c;
  }

  /** Runs a command for the SQL on the connection; gives the rows it output. */
  static List<ResultRow> command(Operation command, ResolveContext connection, String sql, String... params)
      throws Exception {
    ExecutionContext context = new ExecutionContext(connection);
    // The parsed statement goes into the context under query and the params become the input row.
    context.put("query", SqlStatement.parse(sql));
    context.run(command, inputs(params));
    return context.getRows();
  }

  @Test
  void aSelectPagesThroughQueryMoreOrRunsAsABulkQuery() throws Exception {
    // Batch size 1 makes the select page through queryMore to get both rows.
    service.setBatchSize(1);
    try {
      List<ResultRow> rows = command(new SalesforceQueryCommand(), connection(),
          "SELECT Name, Industry FROM Account WHERE AnnualRevenue > 100 ORDER BY Name");
      assertEquals(List.of("Acme", "Bolt"), values(rows, "Name").subList(0, 2));
    } finally {
      service.setBatchSize(2000);
    }
    // UseBulkAPI runs the select as a bulk query.
    ResolveContext bulk = connection("UseBulkAPI", "true");
    assertEquals(List.of("Acme", "Bolt"), values(command(new SalesforceQueryCommand(), bulk,
        "SELECT Name FROM Account WHERE Ext_Id__c IN ('A1', 'B1') ORDER BY Name"), "Name"));
    // With no WHERE or ORDER BY, accounts from other tests may come back in any order, hence
    // containsAll.
    List<ResultRow> chunked = command(new SalesforceQueryCommand(), bulk, "SELECT Name, AnnualRevenue FROM Account");
    assertTrue(values(chunked, "Name").containsAll(List.of("Acme", "Bolt")));
    service.setBatchSize(1);
    try {
      // The bulk query at batch size 1 must still return both rows.
      assertEquals(List.of("Acme", "Bolt"), values(command(new SalesforceQueryCommand(), bulk,
          "SELECT Name FROM Account WHERE Ext_Id__c IN ('A1', 'B1') ORDER BY Name"), "Name"));
    } finally {
      service.setBatchSize(2000);
    }
    // The SOQL input adds a WHERE clause, leaving only the A1 account.
    assertEquals(List.of("Acme"), values(command(new SalesforceQueryCommand(), connection(),
        "SELECT Name FROM Account", "SOQL", "WHERE Ext_Id__c = 'A1'"), "Name"));
  }

  @Test
  void aSelectReadsEveryPageOfSeveralRecords() throws Exception {
    service.setBatchSize(2);
    try {
      // Six crates at 2 per page take three pages; C-_ matches one character after C-, leaving out
      // the Spare crate another test adds.
      assertEquals(List.of("C-1", "C-2", "C-3", "C-4", "C-5", "C-6"), values(command(new SalesforceQueryCommand(),
          connection(), "SELECT Name FROM Crate__c WHERE Name LIKE 'C-_' ORDER BY Name"), "Name"));
    } finally {
      service.setBatchSize(2000);
    }
  }

  @Test
  void aWrongPasswordIsRefusedAfterAGoodLogin() throws Exception {
    // A good login first, so the wrong password must be refused rather than served from the
    // earlier session.
    command(new SalesforceQueryCommand(), connection(), "SELECT Code__c FROM Depot__c");
    FunctionException refused = assertThrows(FunctionException.class, () -> command(new SalesforceQueryCommand(),
        connection("Password", "wrong"), "SELECT Code__c FROM Depot__c"));
    assertTrue(ExceptionUtils.getMessage(refused).contains("INVALID_LOGIN"));
  }

  @Test
  void aDescribeAfterTheSessionExpiredLogsInAgain() throws Exception {
    service.defineObject("Shelf__c", "Code__c:string");
    service.insert("Shelf__c", "Code__c", "S-1");
    // A new object plus expired sessions: describing Shelf__c needs a fresh login.
    service.expireSessions();
    assertEquals(List.of("S-1"), values(command(new SalesforceQueryCommand(), connection(),
        "SELECT Code__c FROM Shelf__c WHERE Code__c = 'S-1'"), "Code__c"));
  }

  /** Stages a row for a DML statement, as the host does, through the bound-parameter command. */
  static void stage(ResolveContext connection, String insert) throws Exception {
    // The values of the INSERT become a staged row on the connection, which the DML command later
    // sends.
    new BoundParamsCommand().run(new CommandExecution(SqlStatement.parse(insert).getStatement(), connection), null);
  }

  /** Runs the DML on the staged rows; gives the rows of LastResultInfo. */
  static ResultRow[] dml(ResolveContext connection, String sql) throws Exception {
    command(new SalesforceDmlCommand(), connection, sql);
    // Results of the last DML, one row per record or per bulk batch.
    return connection.getTable().readRows("LastResultInfo");
  }

  @Test
  void dmlSendsTheStagedRowsAndKeepsEachResult() throws Exception {
    // batchsize 1 sends the two staged rows in two requests, yet both results are kept.
    ResolveContext c = connection("connectionobject", "Account", "batchsize", "1");
    stage(c, "INSERT INTO Account (Name, Industry) VALUES ('Fig', 'Food')");
    stage(c, "INSERT INTO Account (Name, Industry) VALUES ('Gum', 'Food')");
    ResultRow[] inserted = dml(c, "INSERT INTO Account (Name, Industry) VALUES (@Name, @Industry)");
    assertEquals(2, inserted.length);
    assertEquals("CREATED", inserted[0].get("ErrorDescription"));
    String fig = inserted[0].get("Id");

    // The staged row carries the Fig id, so the UPDATE changes that record.
    stage(c, "INSERT INTO Account (Id, Industry) VALUES ('" + fig + "', 'Tech')");
    ResultRow[] updated = dml(c, "UPDATE Account SET Id = @Id, Industry = @Industry");
    assertEquals("True", updated[0].get("Success"));
    // externalidcolumn names Ext_Id__c as the match field, turning the insert into an upsert; G1
    // is new, so it is CREATED.
    stage(c, "INSERT INTO Account (Ext_Id__c, Name, externalidcolumn) VALUES ('G1', 'Gum', 'Ext_Id__c')");
    ResultRow[] upserted = dml(c, "INSERT INTO Account (Ext_Id__c, Name, [externalidcolumn]) VALUES (@a, @b, @c)");
    assertEquals("CREATED", upserted[0].get("ErrorDescription"));
    assertEquals(List.of("Tech"), values(op("salesforceQuery", "query", "SELECT Industry FROM Account WHERE Name = 'Fig'"), "Industry"));

    stage(c, "INSERT INTO Account (Id) VALUES ('001000000000999')");
    // The deleted id fails without throwing; with AllOrNone the same failure throws.
    ResultRow[] deleted = dml(c, "DELETE FROM Account WHERE Id = @Id");
    assertEquals("False", deleted[0].get("Success"));
    assertEquals("ENTITY_IS_DELETED", deleted[0].get("ErrorDescription"));
    ResolveContext allOrNone = connection("connectionobject", "Account", "AllOrNone", "true");
    stage(allOrNone, "INSERT INTO Account (Id) VALUES ('001000000000999')");
    assertThrows(FunctionException.class, () -> dml(allOrNone, "DELETE FROM Account WHERE Id = @Id"));

    ResolveContext bulk = connection("connectionobject", "Account", "UseBulkAPI", "true", "BulkAPIContentType", "CSV");
    stage(bulk, "INSERT INTO Account (Name, Industry) VALUES ('Hop', 'Food')");
    // Through the bulk API the result is one row for the batch, and the Info#TEMP table gets 3
    // columns.
    ResultRow[] batches = dml(bulk, "INSERT INTO Account (Name, Industry) VALUES (@Name, @Industry)");
    assertEquals(1, batches.length);
    assertEquals(3, bulk.getTable().getColumns(null, null, "Info#TEMP").length);
    assertEquals(List.of("Food"), values(op("salesforceQuery", "query", "SELECT Industry FROM Account WHERE Name = 'Hop'"), "Industry"));
    ResolveContext bulkUpsert = connection("connectionobject", "Account", "UseBulkAPI", "true", "BulkAPIContentType", "CSV",
        "batchsize", "1");
    stage(bulkUpsert, "INSERT INTO Account (Ext_Id__c, externalidcolumn, Name) VALUES ('I1', 'Ext_Id__c', 'Ivy')");
    assertEquals(1, dml(bulkUpsert, "INSERT INTO Account (Ext_Id__c, [externalidcolumn], Name) VALUES (@a, @b, @c)").length);
    assertEquals(List.of("Ivy"), values(op("salesforceQuery", "query", "SELECT Name FROM Account WHERE Ext_Id__c = 'I1'"), "Name"));
  }

  @Test
  void aNullInOneBatchLeavesTheNextBatchItsValue() throws Exception {
    // batchsize 1 puts each depot update in its own request.
    ResolveContext c = connection("connectionobject", "Depot__c", "batchsize", "1");
    String north = service.insert("Depot__c", "Code__c", "D-2", "City__c", "Lutsk");
    String south = service.insert("Depot__c", "Code__c", "D-3", "City__c", "Odesa");
    stage(c, "INSERT INTO Depot__c (Id, City__c) VALUES ('" + north + "', NULL)");
    stage(c, "INSERT INTO Depot__c (Id, City__c) VALUES ('" + south + "', 'Lviv')");
    dml(c, "UPDATE Depot__c SET Id = @Id, City__c = @City__c");
    // D-2 gets a null City__c while D-3 still gets Lviv.
    assertEquals(Arrays.asList(null, "Lviv"), values(op("salesforceQuery", "query",
        "SELECT City__c FROM Depot__c WHERE Code__c IN ('D-2', 'D-3') ORDER BY Code__c"), "City__c"));
  }

  @Test
  void aRelationshipColumnSetsTheParent() throws Exception {
    ResolveContext c = connection("connectionobject", "Crate__c");
    // A column through the Depot__r relationship with value D-1 links the crate to that depot.
    stage(c, "INSERT INTO Crate__c (Name, Depot__r.Code__c) VALUES ('Spare', 'D-1')");
    assertEquals("CREATED", dml(c, "INSERT INTO Crate__c (Name, Depot__r.Code__c) VALUES (@a, @b)")[0]
        .get("ErrorDescription"));
    assertEquals(List.of("D-1"), values(op("salesforceQuery", "query",
        "SELECT Depot__r.Code__c FROM Crate__c WHERE Name = 'Spare'"), "Depot__r.Code__c"));
  }

  @Test
  void createAndAlterTableBecomeMetadataCalls() throws Exception {
    SalesforceOperation operation = new SalesforceOperation();
    ArrayList<String> fields = new ArrayList<String>();
    // A column becomes its lower-case name plus __c under the object; DECIMAL(10,2) NOT NULL maps
    // to a required Number of precision 10 and scale 2, VARCHAR(80) to Text of length 80, DATETIME
    // to DateTime.
    String create = operation.buildCreateMetadataXml(new ColumnMapper(settings, SqlStatement.parse(
        "CREATE TABLE Invoice__c (Total DECIMAL(10,2) NOT NULL, Note VARCHAR(80), Due DATETIME)").getStatement())
        .getCreateColumns(), "Invoice__c", fields);
    assertTrue(create.contains("<fullName>Invoice__c.total__c</fullName><label>Total</label><type>Number</type>"
        + "<required>true</required><precision>10</precision><scale>2</scale>"), create);
    assertTrue(create.contains("<fullName>Invoice__c.note__c</fullName><label>Note</label><type>Text</type><length>80</length>"), create);
    assertTrue(create.contains("<label>Due</label><type>DateTime</type>"), create);
    // INT maps to Number with precision 18 and scale 0.
    String alter = operation.buildCreateMetadataXml(new ColumnMapper(settings, SqlStatement.parse(
        "ALTER TABLE Invoice__c ADD Paid INT").getStatement()).getAlterColumns(), "Invoice__c", fields);
    assertTrue(alter.contains("<fullName>Invoice__c.paid__c</fullName><label>Paid</label><type>Number</type><precision>18</precision><scale>0</scale>"), alter);
    // fields collects names over both calls: three from CREATE and one from ALTER.
    assertEquals(4, fields.size());
    // The profile XML grants edit and read on each collected field.
    assertTrue(operation.buildUpdateProfileXml(fields).contains("<fieldPermissions><editable>true</editable>"
        + "<field>Invoice__c.paid__c</field><readable>true</readable></fieldPermissions>"));
    // A PRIMARY KEY column is refused with an exception.
    assertThrows(FunctionException.class, () -> operation.buildCreateMetadataXml(new ColumnMapper(settings,
        SqlStatement.parse("CREATE TABLE T__c (K INT PRIMARY KEY)").getStatement()).getCreateColumns(), "T__c", fields));
  }

  @Test
  void aReportIsReadAsRowsWithTheFilterOfASqlCondition() throws Exception {
    service.defineReport("00O2", "Account", "Name", "Industry");
    // Each comparison becomes a numbered filter with its column upper-cased, = as equals, != as
    // notEqual and > as greaterThan; the OR and AND nesting becomes (1 OR (2 AND 3)) and ORDER BY
    // Name DESC becomes sortBy.
    assertEquals("{\"reportMetadata\" : {\"hasDetailRows\" : true,\"hasRecordCount\" : true,\"sortBy\" : "
        + "[{\"sortColumn\" : \"Name\",\"sortOrder\" : \"Desc\"}],\"reportFilters\" : [{\"value\" :\"Energy\","
        + "\"operator\":\"equals\",\"column\" : \"INDUSTRY\"},{\"value\" :\"Acme\",\"operator\":\"notEqual\","
        + "\"column\" : \"NAME\"},{\"value\" :\"B\",\"operator\":\"greaterThan\",\"column\" : \"NAME\"}],"
        + "\"reportBooleanFilter\" : \"(1 OR (2 AND 3))\"}}",
        new SalesforceOperation().buildReportFilter("WHERE Industry = 'Energy' OR (Name != 'Acme' AND Name > 'B') ORDER BY Name DESC"));
    // Only Acme is in Energy, so the filtered report holds one row.
    List<ResultRow> rows = op("salesforceGetCustomReport", "reportId", "00O2", "reportUrl", service.getUrl(),
        "reportFilter", "WHERE Industry = 'Energy' AND Name != 'Zed'");
    assertEquals(List.of("Acme"), values(rows, "Name"));
    assertEquals(List.of("Energy"), values(rows, "Industry"));
    // The report also runs when no reportUrl is given.
    assertEquals(List.of("Acme"), values(op("salesforceGetCustomReport", "reportId", "00O2",
        "reportFilter", "WHERE Industry = 'Energy'"), "Name"));
    // Without reportId the operation throws ParseException.
    assertThrows(ParseException.class, () -> op("salesforceGetCustomReport", "reportUrl", service.getUrl()));
  }

  @Test
  void theCatalogConfigAndClassesServeTheScripts() throws Exception {
    SalesforceSchemaCatalog catalog = SalesforceSchemaCatalog.forConnector("salesforce");
    // A schema is found by file name with its .rsd extension; the bare name gives null.
    assertTrue(catalog.getSchema("sys_tables.rsd").contains("<rsb:script"));
    assertNull(catalog.getSchema("sys_tables"));
    assertTrue(List.of(SalesforceSchemaCatalog.getDefault().getTableNames()).contains("GETCUSTOMREPORT.RSB"));
    // Another connector name does not see the Salesforce schemas.
    assertFalse(SalesforceSchemaCatalog.forConnector("other").hasSchema("SYS_TABLES.RSD"));

    ConnectionProperties properties = SalesforceConfig.buildConnectionProperties();
    assertEquals("40.0", properties.getDefault("APIVersion"));
    assertTrue(properties.contains("RTK"));
    // GroupBy is a supported function and pivot is not.
    assertTrue(SalesforceConfig.isSupportedFunction("GroupBy"));
    assertFalse(SalesforceConfig.isSupportedFunction("pivot"));

    // Script names resolve to operation classes; a plain String name resolves to nothing.
    assertEquals(InstallLicenseFunction.class, ClassResolver.getInstance().resolveClass("RSSBUS.COREOPS.INSTALLLICENSE"));
    assertEquals(QueryOperation.class, ClassResolver.getInstance().resolveClass("QueryOperation"));
    assertNull(ClassResolver.getInstance().resolveClass("String"));
  }

  @Test
  void theTrialLicenceIsRefused() throws Exception {
    LicenseServer licenses = new LicenseServer();
    // Port 0 lets the licence server take a free port.
    licenses.start(0);
    try {
      Path file = Files.createTempDirectory("licence").resolve("licence.lic");
      ExecutionContext context = new ExecutionContext(connection("LicenseServerURL", licenses.getUrl()));
      Operation install = (Operation) ClassResolver.getInstance().resolveClass("RSSBUS.COREOPS.INSTALLLICENSE")
          .getDeclaredConstructor().newInstance();
      FunctionException refused = assertThrows(FunctionException.class, () -> context.run(install,
          inputs("Name", "Ann", "Email", "ann@example.org", "FileLocation", file.toString())));
      // A refused install writes no licence file.
      assertTrue(ExceptionUtils.getMessage(refused).contains("refused"));
      assertFalse(Files.exists(file));
      ExecutionContext none = new ExecutionContext(connection());
      // Without the licence server setting and without name and email, install throws as well.
      assertThrows(FunctionException.class, () -> none.run(install, inputs("FileLocation", file.toString())));
    } finally {
      licenses.stop();
    }
  }
}

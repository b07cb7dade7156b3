/*
 * Tests how ColumnMapper turns parsed SQL into SOQL, by checking the clause text it builds and by
 * running that text against a local SalesforceService. The class-wide start method defines Account
 * and Contact, inserts three accounts and three contacts, starts the service, and keeps settings
 * that log in as ann; stop shuts the service down after all tests. The helpers run in a chain:
 * mapper parses the SQL, soql joins the built clauses into one query string, query sends it
 * through SalesforceSession, and values reads field texts from the returned XML. Every test shares
 * the static service and settings, so a test that changes the batch size restores it.
 */
package RalviVio;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import standin.SalesforceService;

class SoqlTest {
  static SalesforceService service;
  /**
   * Points at the running service's URL, so it can only be built after the service has started.
   */
  static ResolveContext settings;

  @BeforeAll
  static void start() throws Exception {
    service = new SalesforceService();
    service.addUser("ann", "secret");
    // Each field spec is name:type; the multipicklist type is what later turns = on Tags__c into
    // includes.
    service.defineObject("Account", "Name:string", "Industry:picklist", "AnnualRevenue:currency",
        "Tags__c:multipicklist", "LastModifiedDate:datetime");
    // AccountId references Account; the tests use Account as the parent path from Contact and
    // Contacts as the child relationship from Account.
    service.defineObject("Contact", "LastName:string", "AccountId:reference:Account:Account:Contacts");
    // insert takes name/value pairs after the object name and returns the new record's Id, which
    // the contacts below use as AccountId.
    String acme = service.insert("Account", "Name", "Acme", "Industry", "Energy", "AnnualRevenue", 5000.0,
        "Tags__c", "big;old", "LastModifiedDate", "2024-01-05T10:00:00Z");
    String bolt = service.insert("Account", "Name", "Bolt", "Industry", "Energy", "AnnualRevenue", 700.0,
        "Tags__c", "new", "LastModifiedDate", "2024-02-05T10:00:00Z");
    // Cork has no Industry and no Tags__c, so it falls outside the Energy filters and is alone in
    // its Industry group.
    service.insert("Account", "Name", "Cork", "AnnualRevenue", 90.0);
    // Acme gets two contacts and Bolt one; Cork gets none, which the child-join query relies on to
    // show that a parent with no matching child still comes back.
    service.insert("Contact", "LastName", "Smith", "AccountId", acme);
    service.insert("Contact", "LastName", "Jones", "AccountId", acme);
    service.insert("Contact", "LastName", "Brown", "AccountId", bolt);
    settings = start(service);
  }

  /** Starts the service; gives settings that log in to it as ann. */
  static ResolveContext start(SalesforceService service) throws Exception {
    // getUrl is read only after start, because the login URL must be the started service's
    // address.
    service.start(0);
    ResolveContext settings = new ResolveContext();
    settings.setProperty("LoginURL", service.getUrl());
    settings.setProperty("User", "ann");
    settings.setProperty("Password", "secret");
    return settings;
  }

  @AfterAll
  static void stop() {
    service.stop();
  }

  static ColumnMapper mapper(String sql) {
    // Each call parses the SQL again and wraps the new statement with the shared settings, so
    // every mapper starts fresh.
    return new ColumnMapper(settings, SqlStatement.parse(sql).getStatement());
  }

  /** The SOQL of a SELECT, put together as the query command does. */
  static String soql(String sql) throws Exception {
    ColumnMapper m = mapper(sql);
    // The statement is parsed a second time only to read the table name and limit.
    SelectQuery q = (SelectQuery) SqlStatement.parse(sql).getStatement();
    String soql = "SELECT " + m.buildSelectList() + " FROM " + q.getTableName();
    // A clause and its keyword are appended only when the builder returns a non-empty string, and
    // they are appended in the SOQL clause order; a plain SELECT with no filter yields just SELECT
    // ... FROM ....
    for (String[] clause : new String[][] { { " WHERE ", m.buildWhereClause(false) },
        { " GROUP BY ", m.buildGroupByClause() }, { " HAVING ", m.buildHavingClause() },
        { " ORDER BY ", m.buildOrderBy() } }) {
      soql += clause[1].isEmpty() ? "" : clause[0] + clause[1];
    }
    // A negative limit adds no LIMIT clause; a limit of 10 appends " LIMIT 10".
    return soql + (q.getLimit() >= 0 ? " LIMIT " + q.getLimit() : "");
  }

  /** The values of a field of the records a query result holds, a path for a parent's field. */
  static List<String> values(Element result, String path) {
    List<String> values = new ArrayList<String>();
    // Only direct children named records are read, so child records nested inside a subquery
    // result do not appear at the top level.
    for (Node n = result.getFirstChild(); n != null; n = n.getNextSibling()) {
      if ("records".equals(n.getLocalName())) {
        Element e = (Element) n;
        // For a path such as Account.Name, every part but the last steps down through child
        // elements and the last part is read as text. A record whose parent element is missing
        // adds null, which keeps the list aligned with the records.
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1 && e != null; i++) {
          e = SalesforceSession.child(e, parts[i]);
        }
        values.add(e == null ? null : SalesforceSession.text(e, parts[parts.length - 1]));
      }
    }
    return values;
  }

  static Element query(String soql) throws Exception {
    // The SOQL is XML-escaped, because it is placed inside the queryString element and may contain
    // < or quotes.
    return SalesforceSession.get(settings).call("query", "<urn:queryString>" + StringUtil.escapeXml(soql)
        + "</urn:queryString>");
  }

  static String state(Exception e) {
    // The cast holds only for exceptions that assertThrows has already checked to be ApiException.
    return ((ApiException) e).getState();
  }

  @Test
  void translatesSelectsIntoTheClausesOfTheQuery() throws Exception {
    // The expected value is midnight of the SQL timestamp's day in the system zone, formatted with
    // its zone offset, so the assertion holds in any time zone.
    String since = LocalDateTime.parse("2024-01-01T00:00:00").atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx"));
    ColumnMapper m = mapper("SELECT Name, AnnualRevenue AS rev FROM Account WHERE AnnualRevenue > 10 AND "
        + "(Name = 'O''Hara' OR Name LIKE 'A%') AND Industry IN ('Energy', 'Retail') AND Tags__c = 'big' AND "
        + "NOT (Industry IS NULL OR AnnualRevenue <= 1) AND LastModifiedDate > '2024-01-01 00:00:00' "
        + "ORDER BY Name DESC NULLS LAST, AnnualRevenue");
    assertEquals("Name,AnnualRevenue", m.buildSelectList());
    // Each AND or OR pair is wrapped in parentheses and nested left-first. The doubled quote
    // becomes a backslash-escaped one, and = on the multipicklist Tags__c becomes includes. NOT
    // over (A OR B) is pushed inward as (not A) AND (not B), with IS NULL becoming != null and <=
    // becoming >.
    assertEquals("((((((AnnualRevenue > 10) AND ((Name = 'O\\'Hara') OR (Name LIKE 'A%'))) AND "
        + "(Industry IN ('Energy','Retail'))) AND (Tags__c includes ('big'))) AND ((Industry != null ) AND "
        + "(AnnualRevenue > 1))) AND (LastModifiedDate > " + since + "))", m.buildWhereClause(false));
    // A sort item without a direction gets ASC written out, and NULLS LAST is kept.
    assertEquals("Name DESC NULLS LAST, AnnualRevenue ASC", m.buildOrderBy());

    m = mapper("SELECT Industry, COUNT(*) AS n, SUM(AnnualRevenue) FROM Account GROUP BY Industry "
        + "HAVING COUNT(Id) > 1 AND SUM(AnnualRevenue) < 100000");
    // COUNT(*) becomes COUNT(Id). An aggregate with an alias keeps that alias; one without gets a
    // name from the function and field, such as SUM_AnnualRevenue.
    assertEquals("Industry,COUNT(Id) n,SUM(AnnualRevenue) SUM_AnnualRevenue", m.buildSelectList());
    assertEquals("Industry", m.buildGroupByClause());
    assertEquals("(COUNT(Id) > 1 AND SUM(AnnualRevenue) < 100000)", m.buildHavingClause());
    // When another function sits inside SUM, the generated alias is just SUM.
    assertEquals("Industry,SUM(ABS(AnnualRevenue)) SUM", mapper("SELECT Industry, SUM(ABS(AnnualRevenue)) FROM Account "
        + "GROUP BY Industry").buildSelectList());

    m = mapper("SELECT c.LastName, a.Name FROM Contact c INNER JOIN Account a ON c.AccountId = a.Id "
        + "WHERE a.Name = 'Acme'");
    // A child-to-parent inner join is written as parent paths from Contact, and the Ids of both
    // tables are added after the columns asked for.
    assertEquals("Contact.LastName,Contact.Account.Name,Contact.Id,Contact.Account.Id", m.buildSelectList());
    assertEquals("(Contact.Account.Name = 'Acme')", m.buildWhereClause(false));
    assertTrue(m.hasInnerParentRelation());
    assertFalse(m.hasInnerChildRelation());
    // Each object is paired with its SQL alias.
    assertEquals("Contact=c,Account=a", m.buildJoinColumnList());

    m = mapper("SELECT a.Name, c.LastName FROM Account a INNER JOIN Contact c ON a.Id = c.AccountId "
        + "WHERE c.LastName <> 'Smith' ORDER BY c.LastName NULLS LAST");
    // In a parent-to-child join, the child's columns, its Id and its reference field go into a
    // subquery over Account.Contacts. The WHERE and ORDER BY on the child move into that subquery,
    // so the outer ORDER BY comes back empty.
    assertEquals("Account.Name,Account.Id, ( SELECT Contact.LastName, Contact.Id, Contact.AccountId FROM "
        + "Account.Contacts WHERE Contact.LastName != 'Smith' ORDER BY Contact.LastName ASC NULLS LAST ) ", m.buildSelectList());
    assertEquals("", m.buildOrderBy());
    assertTrue(m.hasInnerChildRelation());
    // The child relationship name follows the alias pairs.
    assertEquals("Account=a,Contact=c,Contacts", m.buildJoinColumnList());
  }

  @Test
  void refusesWhatTheQueryLanguageCannotSay() {
    // Each unsupported form must fail with its own ApiException state: a FULL JOIN, join criteria
    // that OR the two tables, GROUP BY together with a join, an Account-to-Account join on Name, a
    // non-date function in GROUP BY, and HAVING on a plain field.
    assertEquals("InvalidJoin", state(assertThrows(ApiException.class, () -> mapper(
        "SELECT a.Name FROM Account a FULL JOIN Contact c ON a.Id = c.AccountId").buildSelectList())));
    assertEquals("InvalidJoinCriteria", state(assertThrows(ApiException.class, () -> mapper(
        "SELECT a.Name, c.LastName FROM Account a JOIN Contact c ON a.Id = c.AccountId "
        + "WHERE a.Name = 'x' OR c.LastName = 'y'").buildWhereClause(false))));
    assertEquals("InvalidQuery", state(assertThrows(ApiException.class, () -> mapper(
        "SELECT a.Name, c.LastName FROM Account a JOIN Contact c ON a.Id = c.AccountId GROUP BY a.Name")
        .buildSelectList())));
    assertEquals("InvalidJoin", state(assertThrows(ApiException.class, () -> mapper(
        "SELECT a.Name FROM Account a JOIN Account b ON a.Name = b.Name").buildSelectList())));
    assertTrue(assertThrows(ApiException.class, () -> mapper("SELECT Name FROM Account GROUP BY UPPER(Name)")
        .buildGroupByClause()).getMessage().contains("Only date aggregate functions"));
    assertEquals("sql:having", state(assertThrows(ApiException.class, () -> mapper(
        "SELECT Industry FROM Account GROUP BY Industry HAVING Industry = 'x'").buildHavingClause())));
  }

  @Test
  void givesTheDateWindowOfGetDeleted() throws Exception {
    // GETDELETED takes its window from two LastModifiedDate bounds joined by AND, and both ends
    // come back as datetime text at midnight of the given day.
    ColumnMapper m = mapper("GETDELETED FROM Account WHERE LastModifiedDate > '2024-01-01' AND "
        + "LastModifiedDate < '2024-02-01'");
    assertTrue(m.getStartDate().startsWith("2024-01-01T00:00:00"));
    assertTrue(m.getEndDate().startsWith("2024-02-01T00:00:00"));
    // OR between the bounds, or a filter on any other field, is refused with the same state.
    assertEquals("InvalidGetDeletedQuery", state(assertThrows(ApiException.class, () -> mapper(
        "GETDELETED FROM Account WHERE LastModifiedDate > '2024-01-01' OR LastModifiedDate < '2024-02-01'")
        .getStartDate())));
    assertEquals("InvalidGetDeletedQuery", state(assertThrows(ApiException.class, () -> mapper(
        "GETDELETED FROM Account WHERE Name = 'x'").getEndDate())));
  }

  @Test
  void givesTheColumnsOfDdlAndTheRelationshipsOfDml() throws Exception {
    // CREATE and ALTER give ColumnItems with name and size. A SELECT gives an empty create list,
    // but throws ParseException when asked for an ALTER source.
    ExpressionList<ColumnItem> created = mapper("CREATE TABLE Lead (Company VARCHAR(80), Score INT)").getCreateColumns();
    assertEquals("Company", created.get(0).name);
    assertEquals("80", created.get(0).size);
    ColumnMapper alter = mapper("ALTER TABLE Lead ADD Rating VARCHAR(10)");
    assertEquals("Rating", alter.getAlterColumns().get(0).name);
    assertEquals("Lead", alter.getAlterSourceNode().getName().getName());
    assertTrue(mapper("SELECT Name FROM Account").getCreateColumns().isEmpty());
    assertThrows(ParseException.class, () -> mapper("SELECT Name FROM Account").getAlterSourceNode());

    // An insert column written as relationship.field becomes one map entry: the key is the
    // lower-cased relationship name and the value an element named by the lower-cased field.
    // LastName adds nothing, so the map has one entry.
    Hashtable<String, String> map = mapper("INSERT INTO Contact (LastName, Account__r.Ext_Id__c) "
        + "VALUES ('Smith', 'A<1>')").getRelationNameMap();
    assertEquals(1, map.size());
    assertEquals("<ext_id__c>A<1></ext_id__c>", map.get("account__r"));
  }

  @Test
  void relativeDateRangesFromToday() {
    // The expected values come from today with java.time. The last-week window runs from the
    // Sunday before the latest Sunday up to that Sunday, where the latest Sunday is today if today
    // is a Sunday.
    java.time.LocalDate today = java.time.LocalDate.now();
    java.time.LocalDate sunday = today.with(java.time.temporal.TemporalAdjusters.previousOrSame(java.time.DayOfWeek.SUNDAY));
    LastWeekDateFunction lastWeek = new LastWeekDateFunction(settings);
    assertEquals(sunday.minusDays(7) + " 00:00:00", lastWeek.getRangeStart().getValue().getValue());
    assertEquals(sunday + " 00:00:00", lastWeek.getRangeEnd().getValue().getValue());
    NextNDaysDateRange nextDays = new NextNDaysDateRange(settings);
    // count is set as a field before any getter is read; with count 3 the range runs from today to
    // three days on.
    nextDays.count = 3;
    assertEquals(today + " 00:00:00", nextDays.getStartValue().getValue().getValue());
    assertEquals(today.plusDays(3) + " 00:00:00", nextDays.getEndValue().getValue().getValue());
    NextNYearsDate nextYears = new NextNYearsDate(settings);
    nextYears.count = 2;
    // With count 2 in year Y, the range runs from the first of Y+1 to the first of Y+3, and the
    // end value is typed DATETIME.
    assertEquals((today.getYear() + 1) + "-01-01 00:00:00", nextYears.getStartDate().getValue().getValue());
    assertEquals((today.getYear() + 3) + "-01-01 00:00:00", nextYears.getEndDate().getValue().getValue());
    assertEquals(DataType.DATETIME, nextYears.getEndDate().getValue().getType());
  }

  @Test
  void theTranslatedQueriesGiveTheRecordsAskedFor() throws Exception {
    // AND binds tighter than OR. Acme fails NOT Tags__c = 'old' but passes AnnualRevenue > 1000,
    // Bolt passes the Energy branch, and Cork passes neither. Sorting by revenue then puts Bolt
    // (700) before Acme (5000).
    assertEquals(List.of("Bolt", "Acme"), values(query(soql(
        "SELECT Name FROM Account WHERE Industry = 'Energy' AND NOT Tags__c = 'old' OR AnnualRevenue > 1000 "
        + "ORDER BY AnnualRevenue")), "Name"));
    Element parents = query(soql("SELECT c.LastName, a.Name FROM Contact c INNER JOIN Account a "
        + "ON c.AccountId = a.Id WHERE a.Name = 'Acme' ORDER BY c.LastName"));
    assertEquals(List.of("Jones", "Smith"), values(parents, "LastName"));
    // Each record holds its parent's fields under an Account element, read by the path
    // Account.Name.
    assertEquals(List.of("Acme", "Acme"), values(parents, "Account.Name"));
    Element children = query(soql("SELECT a.Name, c.LastName FROM Account a INNER JOIN Contact c "
        + "ON a.Id = c.AccountId WHERE c.LastName <> 'Smith' ORDER BY c.LastName"));
    // All three accounts come back even though Smith is filtered out, because the filter applies
    // only inside the Contacts subquery. Acme keeps only Jones, and Cork, which has no contacts,
    // still appears.
    assertEquals(List.of("Acme", "Bolt", "Cork"), values(children, "Name"));
    // The wildcard namespace lookup finds records at any depth in document order; item 0 is Acme's
    // top-level record, whose Contacts element holds its child records.
    assertEquals(List.of("Jones"), values(SalesforceSession.child(
        (Element) children.getElementsByTagNameNS("*", "records").item(0), "Contacts"), "LastName"));
    // Energy holds Acme and Bolt, so its count of 2 passes > 1; Cork's group has one record and is
    // dropped.
    Element groups = query(soql("SELECT Industry, COUNT(*) AS n FROM Account GROUP BY Industry "
        + "HAVING COUNT(Id) > 1"));
    assertEquals(List.of("Energy"), values(groups, "Industry"));
    assertEquals(List.of("2"), values(groups, "n"));

    // With a batch of two, the first call returns Acme and Bolt plus a queryLocator, and queryMore
    // with that locator returns Cork with done set to true.
    service.setBatchSize(2);
    try {
      Element first = query(soql("SELECT Name FROM Account ORDER BY Name"));
      assertEquals(List.of("Acme", "Bolt"), values(first, "Name"));
      Element more = SalesforceSession.get(settings).call("queryMore", "<urn:queryLocator>"
          + SalesforceSession.text(first, "queryLocator") + "</urn:queryLocator>");
      assertEquals(List.of("Cork"), values(more, "Name"));
      assertEquals("true", SalesforceSession.text(more, "done"));
    } finally {
      // Restored in finally, so later tests that share the service get full batches even if an
      // assertion fails.
      service.setBatchSize(2000);
    }
  }
}

/*
 * Stand-in for the Salesforce web API, which can't be reached here: a small HTTP server on
 * 127.0.0.1 that answers the SOAP calls of the partner API (login, describeSObject, query,
 * queryMore) from the objects, fields, relationships and records it holds in memory. Queries are
 * evaluated by its own small SOQL reader (select lists with parent paths, child subqueries and
 * aggregates, WHERE, GROUP BY, HAVING, ORDER BY, LIMIT, OFFSET). Point the code at it with the
 * LoginURL setting (getUrl()). Run it by hand with
 *   mvn -q compile exec:java -Dexec.mainClass=standin.SalesforceService -Dexec.args=8085
 * which serves a few sample accounts and contacts to the user "user" with password "password".
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Serves an in-memory imitation of Salesforce on the loopback address: the SOAP partner API, the
 * Bulk API, a report analytics endpoint and an OAuth token endpoint. Objects, records, users,
 * reports and OAuth clients are set up through the public synchronized methods, and handle and
 * serve answer each request inside a lock on the instance, so requests read and change the shared
 * maps one at a time. SOAP calls pass through answer, which checks the session and then hands the
 * call to the query, write, delete, merge, lead-conversion and change-log helpers. Queries are
 * read and run by the inner Soql class and paged by page, which keeps the remaining records under
 * a locator for queryMore. Bulk batches reuse the same query and write paths and turn their XML
 * results into CSV files.
 */
public class SalesforceService {
  /** A field of an object. */
  static final class Field {
    String name;
    String type;
    String referenceTo;
    String relationshipName;
    boolean namePointing;
  }

  /** A child relationship of an object: the child object and its reference field. */
  static final class Child {
    String object;
    String field;
    String name;
  }

  /** An object with its fields, child relationships and records. */
  static final class SObject {
    String name;
    String prefix;
    final Map<String, Field> fields = new LinkedHashMap<String, Field>();
    final List<Child> children = new ArrayList<Child>();
    final List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
  }

  private final Map<String, SObject> objects = new LinkedHashMap<String, SObject>();
  private final Map<String, String> users = new HashMap<String, String>();
  private final Map<String, String> sessions = new HashMap<String, String>();
  private final Map<String, List<String>> locators = new HashMap<String, List<String>>();
  private final Map<String, List<Object[]>> changes = new HashMap<String, List<Object[]>>();
  private final Map<String, Map<String, Object>> jobs = new LinkedHashMap<String, Map<String, Object>>();
  private final Map<String, String[]> reports = new HashMap<String, String[]>();
  private final Map<String, String> clients = new HashMap<String, String>();
  private final Map<String, String> codes = new HashMap<String, String>();
  private final Map<String, String> refreshTokens = new HashMap<String, String>();
  private int batchSize = 2000;
  private int nextId;
  private HttpServer server;

  public static void main(String[] args) throws Exception {
    SalesforceService s = new SalesforceService();
    s.addUser("user", "password");
    s.defineObject("Account", "Name:string", "Industry:picklist", "AnnualRevenue:currency");
    s.defineObject("Contact", "LastName:string", "Email:email",
        "AccountId:reference:Account:Account:Contacts");
    String acme = s.insert("Account", "Name", "Acme", "Industry", "Energy", "AnnualRevenue", 5000);
    s.insert("Contact", "LastName", "Smith", "Email", "smith@example.org", "AccountId", acme);
    s.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    System.out.println("Salesforce stand-in at " + s.getUrl());
  }

  public synchronized void start(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/services/Soap/", this::handle);
    server.createContext("/services/async/", exchange -> serve(exchange, this::bulk));
    server.createContext("/services/data/", exchange -> serve(exchange, this::report));
    server.createContext("/services/oauth2/", exchange -> serve(exchange, this::oauth));
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  /** The login URL of the service. */
  public String getUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public synchronized void addUser(String user, String password) {
    users.put(user, password);
  }

  /** A report of the object's fields (as its columns, named in capitals). */
  public synchronized void defineReport(String id, String object, String... fields) {
    String[] report = new String[fields.length + 1];
    report[0] = object;
    System.arraycopy(fields, 0, report, 1, fields.length);
    reports.put(id, report);
  }

  /** An OAuth client of the service. */
  public synchronized void addClient(String id, String secret) {
    clients.put(id, secret);
  }

  /** The code the authorization of a user gives the client, to be traded for a token. */
  public synchronized String issueCode(String user) {
    String code = UUID.randomUUID().toString();
    codes.put(code, user);
    return code;
  }

  /** Records a query gives per page, the rest through queryMore; and per result file of a bulk query. */
  public synchronized void setBatchSize(int size) {
    batchSize = size;
  }

  /** Ends every session, so that the next call with one is refused as INVALID_SESSION_ID. */
  public synchronized void expireSessions() {
    sessions.clear();
  }

  /**
   * Defines an object with an Id field and the fields given as name:type, or, for a reference,
   * name:reference:referenceTo:relationshipName[:childRelationshipName].
   */
  public synchronized void defineObject(String name, String... fieldSpecs) {
    SObject o = new SObject();
    o.name = name;
    // Key prefixes follow the order in which objects are defined (Account is 001 and Contact 002
    // in main), unlike Salesforce, whose standard objects have fixed prefixes such as 003 for
    // Contact. Ids here are that prefix plus a 12-digit counter, 15 digits in all, and never the
    // 18-character form the Salesforce API returns.
    o.prefix = String.format("%03d", objects.size() + 1);
    objects.put(name.toLowerCase(), o);
    addField(o, "Id:id");
    for (String spec : fieldSpecs) {
      addField(o, spec);
    }
  }

  private void addField(SObject o, String spec) {
    String[] p = spec.split(":");
    Field f = new Field();
    f.name = p[0];
    f.type = p[1];
    if (p.length > 2) {
      f.referenceTo = p[2];
      f.relationshipName = p[3];
      f.namePointing = p[2].contains(",");
      if (p.length > 4) {
        Child c = new Child();
        c.object = o.name;
        c.field = f.name;
        c.name = p[4];
        object(p[2]).children.add(c);
      }
    }
    o.fields.put(f.name.toLowerCase(), f);
  }

  /** Adds a record given as name, value pairs, and gives its Id. */
  public synchronized String insert(String object, Object... nameValues) {
    SObject o = object(object);
    Map<String, Object> r = new HashMap<String, Object>();
    String id = o.prefix + String.format("%012d", ++nextId);
    r.put("id", id);
    for (int i = 0; i < nameValues.length; i += 2) {
      r.put(((String) nameValues[i]).toLowerCase(), nameValues[i + 1]);
    }
    o.records.add(r);
    return id;
  }

  private SObject object(String name) {
    SObject o = objects.get(name.toLowerCase());
    if (o == null) {
      throw new Fault("INVALID_TYPE", "sObject type '" + name + "' is not supported.");
    }
    return o;
  }

  // ------------------------------------------------------------------ SOAP

  /** A SOAP fault answered to the caller. */
  static final class Fault extends RuntimeException {
    final String code;

    Fault(String code, String message) {
      super(message);
      this.code = code;
    }
  }

  private void handle(HttpExchange exchange) throws IOException {
    String body;
    int status = 200;
    try {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(true);
      Document request = f.newDocumentBuilder().parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
      Element call = first(first(request.getDocumentElement(), "Body"), null);
      synchronized (this) {
        body = answer(call, text(first(request.getDocumentElement(), "Header"), "sessionId"));
      }
    } catch (Fault e) {
      status = 500;
      body = "<soapenv:Fault><faultcode>sf:" + e.code + "</faultcode><faultstring>" + e.code + ": "
          + xml(e.getMessage()) + "</faultstring></soapenv:Fault>";
    } catch (Exception e) {
      status = 500;
      body = "<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>" + xml(String.valueOf(e))
          + "</faultstring></soapenv:Fault>";
    }
    byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope"
        + " xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns=\"urn:partner.soap.sforce.com\""
        + " xmlns:sf=\"urn:sobject.partner.soap.sforce.com\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
        + "<soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
    exchange.sendResponseHeaders(status, out.length);
    try (OutputStream o = exchange.getResponseBody()) {
      o.write(out);
    }
  }

  private String answer(Element call, String sessionId) {
    String op = call.getLocalName();
    if (op.equals("login")) {
      String user = text(call, "username");
      // The password must match the stored one exactly. Nothing appended to it is split off as a
      // security token, as Salesforce does for logins from networks it does not list.
      if (user == null || !String.valueOf(users.get(user)).equals(text(call, "password"))) {
        throw new Fault("INVALID_LOGIN", "Invalid username, password, security token; or user locked out.");
      }
      String session = UUID.randomUUID().toString();
      sessions.put(session, user);
      // The answer holds only serverUrl (always with version 57.0 and the same organization part),
      // sessionId and userName, where Salesforce also gives userId, userInfo, metadataServerUrl
      // and more. The session lasts until expireSessions is called, with no idle timeout as in
      // Salesforce.
      return "<loginResponse><result><serverUrl>" + getUrl() + "/services/Soap/c/57.0/00D000000000001</serverUrl><sessionId>"
          + session + "</sessionId><userName>" + xml(user) + "</userName></result></loginResponse>";
    }
    if (sessionId == null || !sessions.containsKey(sessionId)) {
      throw new Fault("INVALID_SESSION_ID", "Invalid Session ID found in SessionHeader.");
    }
    switch (op) {
      case "describeSObject":
        return "<describeSObjectResponse>" + describe(object(text(call, "sObjectType"))) + "</describeSObjectResponse>";
      case "query":
      // queryAll runs exactly as query does. Because delete removes records outright, deleted
      // records never come back, unlike Salesforce, where queryAll also returns deleted and
      // archived records.
      case "queryAll":
        return "<" + op + "Response>" + page(new Soql(text(call, "queryString")).run(), "result") + "</" + op + "Response>";
      case "queryMore":
        List<String> rest = locators.remove(text(call, "queryLocator"));
        if (rest == null) {
          throw new Fault("INVALID_QUERY_LOCATOR", "invalid query locator");
        }
        return "<queryMoreResponse>" + page(rest, "result") + "</queryMoreResponse>";
      case "create":
      case "update":
      case "upsert":
        return "<" + op + "Response>" + write(call, op) + "</" + op + "Response>";
      case "delete": {
        StringBuilder out = new StringBuilder("<deleteResponse>");
        for (Element id : children(call, "ids")) {
          out.append(result(delete(id.getTextContent()), id.getTextContent(), null));
        }
        return out.append("</deleteResponse>").toString();
      }
      case "getUserInfo":
        // The userId and organizationId are fixed values and the full name is the login name,
        // where Salesforce gives the user's own values.
        return "<getUserInfoResponse><result><userId>005000000000001</userId><userName>" + xml(sessions.get(sessionId))
            + "</userName><userFullName>" + xml(sessions.get(sessionId)) + "</userFullName>"
            + "<organizationId>00D000000000001</organizationId></result></getUserInfoResponse>";
      case "getDeleted":
      case "getUpdated":
        // Changes are logged only by write and delete. Records made by convertLead through insert,
        // and children reparented by merge, are never logged, so getUpdated misses them, unlike
        // Salesforce.
        return "<" + op + "Response>" + changed(text(call, "sObjectType"), op.equals("getDeleted"),
            Instant.parse(text(call, "startDate")), Instant.parse(text(call, "endDate"))) + "</" + op + "Response>";
      case "merge":
        return "<mergeResponse>" + merge(call) + "</mergeResponse>";
      case "convertLead": {
        StringBuilder out = new StringBuilder("<convertLeadResponse>");
        for (Element convert : children(call, "leadConverts")) {
          out.append(convert(convert));
        }
        return out.append("</convertLeadResponse>").toString();
      }
      default:
        throw new Fault("UNKNOWN_OPERATION", "The operation " + op + " is not known.");
    }
  }

  // ------------------------------------------------------------------ writes

  private static List<Element> children(Element parent, String localName) {
    List<Element> list = new ArrayList<Element>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && localName.equals(n.getLocalName())) {
        list.add((Element) n);
      }
    }
    return list;
  }

  private static String result(String error, String id, Boolean created) {
    return "<result>" + (id == null ? "<id xsi:nil=\"true\"/>" : "<id>" + id + "</id>")
        + "<success>" + (error == null) + "</success>" + (created == null ? "" : "<created>" + created + "</created>")
        + (error == null ? "" : "<errors><statusCode>" + error.substring(0, error.indexOf(':'))
        + "</statusCode><message>" + xml(error.substring(error.indexOf(':') + 2)) + "</message></errors>") + "</result>";
  }

  /** Writes the sObjects of a create, update or upsert call. */
  private String write(Element call, String op) {
    StringBuilder out = new StringBuilder();
    String externalId = text(call, "externalIDFieldName");
    for (Element record : children(call, "sObjects")) {
      String id = null;
      Boolean created = null;
      try {
        SObject o = object(text(record, "type"));
        Map<String, Object> values = new HashMap<String, Object>();
        List<String> nulls = new ArrayList<String>();
        for (Node n = record.getFirstChild(); n != null; n = n.getNextSibling()) {
          if (!(n instanceof Element) || n.getLocalName().equals("type")) {
            continue;
          }
          if (n.getLocalName().equals("fieldsToNull")) {
            nulls.add(field(o, n.getTextContent()).name.toLowerCase());
          } else if (first((Element) n, null) != null) {
            values.put(parentReference(o, (Element) n), parentId(o, (Element) n));
          } else {
            values.put(n.getLocalName().toLowerCase(), n.getTextContent());
          }
        }
        Map<String, Object> target = null;
        if (op.equals("update")) {
          target = find(o, "id", (String) values.remove("id"));
        } else if (op.equals("upsert")) {
          Object key = externalId.equalsIgnoreCase("Id") ? values.remove("id") : values.get(externalId.toLowerCase());
          target = key == null ? null : find(o, field(o, externalId).name.toLowerCase(), String.valueOf(key));
          created = target == null;
        }
        if (op.equals("update") && target == null) {
          throw new Fault("INVALID_CROSS_REFERENCE_KEY", "invalid cross reference id");
        }
        Map<String, Object> made = null;
        if (target == null) {
          target = made = new HashMap<String, Object>();
          target.put("id", o.prefix + String.format("%012d", ++nextId));
        }
        for (Map.Entry<String, Object> v : values.entrySet()) {
          Field f = field(o, v.getKey());
          target.put(f.name.toLowerCase(), typed(f, (String) v.getValue()));
        }
        if (made != null) {
          o.records.add(made);
        }
        for (String n : nulls) {
          target.remove(n);
        }
        id = (String) target.get("id");
        log(o.name, id, false);
        out.append(result(null, id, created));
      } catch (Fault e) {
        out.append(result(e.code + ": " + e.getMessage(), id, created));
      }
    }
    return out.toString();
  }

  /** The reference field of a parent given by relationship name, as in <Parent__r><Code__c>v</Code__c></Parent__r>. */
  private static String parentReference(SObject o, Element parent) {
    for (Field f : o.fields.values()) {
      if (parent.getLocalName().equalsIgnoreCase(f.relationshipName)) {
        return f.name.toLowerCase();
      }
    }
    throw new Fault("INVALID_FIELD", "No such relationship '" + parent.getLocalName() + "' on entity '" + o.name + "'.");
  }

  /** The Id of the parent whose external id field holds the value the element gives. */
  private String parentId(SObject o, Element parent) {
    SObject p = object(o.fields.get(parentReference(o, parent)).referenceTo);
    Element key = first(parent, null);
    Map<String, Object> r = find(p, field(p, key.getLocalName()).name.toLowerCase(), key.getTextContent());
    if (r == null) {
      throw new Fault("INVALID_FIELD", "Foreign key external ID: " + key.getTextContent() + " not found for field "
          + key.getLocalName() + " in entity " + p.name);
    }
    return (String) r.get("id");
  }

  private static Object typed(Field f, String text) {
    return f.type.matches("int|double|currency|percent") ? Double.valueOf(text) : text;
  }

  private Map<String, Object> find(SObject o, String field, String value) {
    for (Map<String, Object> r : o.records) {
      if (value != null && value.equalsIgnoreCase(String.valueOf(r.get(field)))) {
        return r;
      }
    }
    return null;
  }

  /** Deletes a record by its id; gives the error, or null. */
  private String delete(String id) {
    for (SObject o : objects.values()) {
      Map<String, Object> r = find(o, "id", id);
      if (r != null) {
        o.records.remove(r);
        log(o.name, id, true);
        return null;
      }
    }
    return "ENTITY_IS_DELETED: entity is deleted";
  }

  private void log(String object, String id, boolean deleted) {
    changes.computeIfAbsent(object.toLowerCase(), k -> new ArrayList<Object[]>()).add(new Object[] { id, Instant.now(), deleted });
  }

  private String changed(String object, boolean deleted, Instant start, Instant end) {
    object(object);
    StringBuilder out = new StringBuilder("<result>");
    for (Object[] c : changes.getOrDefault(object.toLowerCase(), List.of())) {
      Instant at = (Instant) c[1];
      if ((Boolean) c[2] == deleted && !at.isBefore(start) && at.isBefore(end)) {
        out.append(deleted ? "<deletedRecords><deletedDate>" + at + "</deletedDate><id>" + c[0] + "</id></deletedRecords>"
            : "<ids>" + c[0] + "</ids>");
      }
    }
    return out.append("<latestDateCovered>").append(end).append("</latestDateCovered></result>").toString();
  }

  /** Merges records into a master record: their children point at the master and they are deleted. */
  private String merge(Element call) {
    // Any number of recordToMergeIds is taken, where Salesforce allows at most two per merge. Of
    // the masterRecord only its Id is read, so its other field values are not written to the
    // master as Salesforce would.
    Element request = first(call, "request");
    Element master = first(request, "masterRecord");
    SObject o = object(text(master, "type"));
    String masterId = text(master, "Id");
    if (find(o, "id", masterId) == null) {
      return result("INVALID_CROSS_REFERENCE_KEY: invalid master record", masterId, null);
    }
    StringBuilder merged = new StringBuilder();
    StringBuilder related = new StringBuilder();
    for (Element m : children(request, "recordToMergeIds")) {
      String id = m.getTextContent();
      for (Child c : o.children) {
        for (Map<String, Object> r : object(c.object).records) {
          if (id.equals(r.get(c.field.toLowerCase()))) {
            r.put(c.field.toLowerCase(), masterId);
            related.append("<updatedRelatedIds>").append(r.get("id")).append("</updatedRelatedIds>");
          }
        }
      }
      delete(id);
      merged.append("<mergedRecordIds>").append(id).append("</mergedRecordIds>");
    }
    return "<result><id>" + masterId + "</id>" + merged + related + "<success>true</success></result>";
  }

  /** Converts a lead: an account and a contact are made of it (or the ones given are used). */
  private String convert(Element convert) {
    SObject leads = object("Lead");
    String leadId = text(convert, "leadId");
    Map<String, Object> lead = find(leads, "id", leadId);
    if (lead == null) {
      return result("INVALID_CROSS_REFERENCE_KEY: invalid lead", leadId, null);
    }
    String account = text(convert, "accountId");
    if (account == null) {
      account = insert("Account", "Name", lead.getOrDefault("company", lead.get("lastname")));
    }
    String contact = text(convert, "contactId");
    if (contact == null) {
      contact = insert("Contact", "LastName", lead.get("lastname"), "AccountId", account);
    }
    lead.put("status", text(convert, "convertedStatus"));
    lead.put("isconverted", "true");
    // No opportunity is ever made, and doNotCreateOpportunity, ownerId and the other options are
    // not read, while Salesforce makes an opportunity unless told not to. The lead itself gets
    // only status and isconverted set.
    return "<result><accountId>" + account + "</accountId><contactId>" + contact + "</contactId><leadId>" + leadId
        + "</leadId><opportunityId xsi:nil=\"true\"/><success>true</success></result>";
  }

  private String describe(SObject o) {
    StringBuilder s = new StringBuilder("<result><name>" + o.name + "</name>");
    for (Child c : o.children) {
      s.append("<childRelationships><childSObject>").append(c.object).append("</childSObject><field>")
          .append(c.field).append("</field><relationshipName>").append(c.name)
          .append("</relationshipName></childRelationships>");
    }
    for (Field f : o.fields.values()) {
      // A field is described only by name, type, groupable, namePointing and, for references,
      // referenceTo and relationshipName. Salesforce's describe also gives label, length,
      // nillable, createable and much more. Here groupable is derived from the type alone.
      s.append("<fields><name>").append(f.name).append("</name><type>").append(f.type).append("</type>")
          .append("<groupable>").append(!f.type.matches("textarea|multipicklist|double|currency|percent"))
          .append("</groupable><namePointing>").append(f.namePointing).append("</namePointing>");
      if (f.referenceTo != null) {
        for (String to : f.referenceTo.split(",")) {
          s.append("<referenceTo>").append(to).append("</referenceTo>");
        }
        s.append("<relationshipName>").append(f.relationshipName).append("</relationshipName>");
      }
      s.append("</fields>");
    }
    return s.append("</result>").toString();
  }

  /** The records of a query result: a page of them, and a locator for the rest. */
  private String page(List<String> records, String element) {
    int n = Math.min(batchSize, records.size());
    String locator = null;
    if (n < records.size()) {
      locator = UUID.randomUUID().toString();
      locators.put(locator, new ArrayList<String>(records.subList(n, records.size())));
    }
    StringBuilder s = new StringBuilder("<" + element + "><done>" + (locator == null) + "</done>");
    s.append(locator == null ? "<queryLocator xsi:nil=\"true\"/>" : "<queryLocator>" + locator + "</queryLocator>");
    for (String r : records.subList(0, n)) {
      s.append(r);
    }
    return s.append("<size>").append(records.size()).append("</size></").append(element).append(">").toString();
  }

  private static Element first(Element parent, String localName) {
    for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
        return (Element) n;
      }
    }
    return null;
  }

  private static String text(Element parent, String localName) {
    if (parent == null) {
      return null;
    }
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) {
        if (localName.equals(n.getLocalName())) {
          return n.getTextContent();
        }
        String inner = text((Element) n, localName);
        if (inner != null) {
          return inner;
        }
      }
    }
    return null;
  }

  static String xml(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  // ------------------------------------------------------------------ HTTP APIs

  /** An answer of the HTTP APIs: its status, content type and body. */
  interface Api {
    String[] answer(HttpExchange exchange, String body) throws Exception;
  }

  private void serve(HttpExchange exchange, Api api) throws IOException {
    String[] answer;
    try {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      synchronized (this) {
        answer = api.answer(exchange, body);
      }
    } catch (Fault e) {
      answer = new String[] { "400", "application/xml", "<error><exceptionCode>" + e.code
          + "</exceptionCode><exceptionMessage>" + xml(e.getMessage()) + "</exceptionMessage></error>" };
    } catch (Exception e) {
      answer = new String[] { "400", "application/xml", "<error><exceptionCode>InvalidRequest</exceptionCode>"
          + "<exceptionMessage>" + xml(String.valueOf(e)) + "</exceptionMessage></error>" };
    }
    byte[] out = answer[2].getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", answer[1] + "; charset=utf-8");
    exchange.sendResponseHeaders(Integer.parseInt(answer[0]), out.length);
    try (OutputStream o = exchange.getResponseBody()) {
      o.write(out);
    }
  }

  private void checkSession(String sessionId) {
    if (sessionId == null || !sessions.containsKey(sessionId)) {
      throw new Fault("InvalidSessionId", "Invalid session id");
    }
  }

  private static String[] ok(String type, String body) {
    return new String[] { "200", type, body };
  }

  /** The Bulk API: jobs (/job), their batches (/batch), and the batches' results (/result). */
  @SuppressWarnings("unchecked")
  private String[] bulk(HttpExchange exchange, String body) throws Exception {
    checkSession(exchange.getRequestHeaders().getFirst("X-SFDC-Session"));
    String[] path = exchange.getRequestURI().getPath().replaceAll("/+$", "").split("/");
    int at = java.util.Arrays.asList(path).indexOf("job");
    boolean post = exchange.getRequestMethod().equals("POST");
    if (path.length == at + 1) {
      Document d = parse(body);
      Map<String, Object> job = new LinkedHashMap<String, Object>();
      job.put("id", "750" + String.format("%012d", ++nextId));
      job.put("operation", text(d.getDocumentElement(), "operation"));
      job.put("object", object(text(d.getDocumentElement(), "object")).name);
      job.put("externalIdFieldName", text(d.getDocumentElement(), "externalIdFieldName"));
      String type = text(d.getDocumentElement(), "contentType");
      job.put("contentType", type == null ? "XML" : type);
      job.put("state", "Open");
      String chunking = exchange.getRequestHeaders().getFirst("Sforce-Enable-PKChunking");
      job.put("chunkSize", chunking == null ? 0 : Integer.parseInt(chunking.replaceAll("\\D", "")));
      job.put("batches", new ArrayList<Map<String, Object>>());
      jobs.put((String) job.get("id"), job);
      return ok("application/xml", jobInfo(job));
    }
    Map<String, Object> job = jobs.get(path[at + 1]);
    if (job == null) {
      throw new Fault("InvalidJob", "Invalid job id");
    }
    List<Map<String, Object>> batches = (List<Map<String, Object>>) job.get("batches");
    if (path.length == at + 2) {
      if (post) {
        job.put("state", text(parse(body).getDocumentElement(), "state"));
      }
      return ok("application/xml", jobInfo(job));
    }
    if (path.length == at + 3) {
      if (!post) {
        StringBuilder list = new StringBuilder("<batchInfoList xmlns=\"" + BULK + "\">");
        for (Map<String, Object> b : batches) {
          list.append(batchInfo(b, false));
        }
        return ok("application/xml", list.append("</batchInfoList>").toString());
      }
      if (!"Open".equals(job.get("state"))) {
        throw new Fault("InvalidJobState", "The job is not open");
      }
      return ok("application/xml", batchInfo(addBatch(job, batches, body), true));
    }
    Map<String, Object> batch = null;
    for (Map<String, Object> b : batches) {
      batch = b.get("id").equals(path[at + 3]) ? b : batch;
    }
    if (batch == null) {
      throw new Fault("InvalidBatch", "Invalid batch id");
    }
    if (path.length == at + 4) {
      return ok("application/xml", batchInfo(batch, true));
    }
    Map<String, String> results = (Map<String, String>) batch.get("results");
    if (path.length == at + 5 && !"query".equals(job.get("operation"))) {
      return ok("text/csv", results.get("all"));
    }
    if (path.length == at + 5) {
      StringBuilder list = new StringBuilder("<result-list xmlns=\"" + BULK + "\">");
      for (String r : results.keySet()) {
        list.append("<result>").append(r).append("</result>");
      }
      return ok("application/xml", list.append("</result-list>").toString());
    }
    return ok("text/csv", results.get(path[at + 5]));
  }

  private static final String BULK = "http://www.force.com/2009/06/asyncapi/dataload";

  private static Document parse(String xml) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
  }

  @SuppressWarnings("unchecked")
  private String jobInfo(Map<String, Object> job) {
    int completed = 0;
    int failed = 0;
    int records = 0;
    List<Map<String, Object>> batches = (List<Map<String, Object>>) job.get("batches");
    for (Map<String, Object> b : batches) {
      completed += "Completed".equals(b.get("state")) ? 1 : 0;
      failed += "Failed".equals(b.get("state")) ? 1 : 0;
      records += (Integer) b.get("processed");
    }
    return "<jobInfo xmlns=\"" + BULK + "\"><id>" + job.get("id") + "</id><operation>" + job.get("operation")
        + "</operation><object>" + job.get("object") + "</object><state>" + job.get("state")
        + "</state><concurrencyMode>Parallel</concurrencyMode><contentType>" + job.get("contentType")
        + "</contentType><numberBatchesQueued>0</numberBatchesQueued><numberBatchesInProgress>0</numberBatchesInProgress>"
        + "<numberBatchesCompleted>" + completed + "</numberBatchesCompleted><numberBatchesFailed>" + failed
        + "</numberBatchesFailed><numberBatchesTotal>" + batches.size() + "</numberBatchesTotal><numberRecordsProcessed>"
        + records + "</numberRecordsProcessed><apiVersion>57.0</apiVersion></jobInfo>";
  }

  private static String batchInfo(Map<String, Object> batch, boolean root) {
    return "<batchInfo" + (root ? " xmlns=\"" + BULK + "\"" : "") + "><id>" + batch.get("id") + "</id><jobId>"
        + batch.get("jobId") + "</jobId><state>" + batch.get("state") + "</state>"
        + (batch.get("message") == null ? "" : "<stateMessage>" + xml((String) batch.get("message")) + "</stateMessage>")
        + "<numberRecordsProcessed>" + batch.get("processed") + "</numberRecordsProcessed><numberRecordsFailed>"
        + batch.get("failed") + "</numberRecordsFailed></batchInfo>";
  }

  /** Adds a batch and does its work at once: a query's records as CSV, or the records written. */
  private Map<String, Object> addBatch(Map<String, Object> job, List<Map<String, Object>> batches, String body) {
    // The batch is done within the request, so its state is Completed or Failed at once, and
    // jobInfo never counts a batch as queued or in progress. Salesforce instead queues batches and
    // runs them later.
    Map<String, Object> batch = newBatch(job, batches);
    Map<String, String> results = new LinkedHashMap<String, String>();
    batch.put("results", results);
    try {
      if ("query".equals(job.get("operation")) || "queryAll".equals(job.get("operation"))) {
        List<String[]> rows = csvRecords(new Soql(body).run());
        int chunk = (Integer) job.get("chunkSize");
        // With PK chunking the result rows are cut into parts of chunkSize records each, where
        // Salesforce cuts by ranges of record Ids. As in Salesforce, the original batch is left
        // Not Processed. Example: 5 records with a chunk of 2 give parts of 2, 2 and 1 records,
        // each with the header row.
        if (chunk > 0 && rows.size() - 1 > chunk) {
          batch.put("state", "Not Processed");
          for (int i = 1; i < rows.size(); i += chunk) {
            Map<String, Object> part = newBatch(job, batches);
            List<String[]> slice = new ArrayList<String[]>(rows.subList(0, 1));
            slice.addAll(rows.subList(i, Math.min(rows.size(), i + chunk)));
            part.put("results", Map.of("752" + String.format("%012d", ++nextId), csv(slice)));
            part.put("processed", slice.size() - 1);
          }
          return batch;
        }
        // Result files are split every batchSize records (2000 unless setBatchSize changes it),
        // where Salesforce splits them by size. An empty result still gives one file holding only
        // the header, because of the i == 1 test.
        for (int i = 1; i < rows.size() || i == 1; i += batchSize) {
          List<String[]> file = new ArrayList<String[]>(rows.subList(0, 1));
          file.addAll(rows.subList(Math.min(i, rows.size()), Math.min(rows.size(), i + batchSize)));
          results.put("752" + String.format("%012d", ++nextId), csv(file));
        }
        batch.put("processed", rows.size() - 1);
      } else {
        results.put("all", writeBatch(job, body, batch));
      }
    } catch (Fault e) {
      batch.put("state", "Failed");
      batch.put("message", e.code + " : " + e.getMessage());
    }
    return batch;
  }

  private Map<String, Object> newBatch(Map<String, Object> job, List<Map<String, Object>> batches) {
    Map<String, Object> batch = new LinkedHashMap<String, Object>();
    batch.put("id", "751" + String.format("%012d", ++nextId));
    batch.put("jobId", job.get("id"));
    batch.put("state", "Completed");
    batch.put("processed", 0);
    batch.put("failed", 0);
    batch.put("results", new LinkedHashMap<String, String>());
    batches.add(batch);
    return batch;
  }

  /** Writes the records of a DML batch (CSV, or XML sObjects); the results as CSV. */
  private String writeBatch(Map<String, Object> job, String body, Map<String, Object> batch) {
    List<Map<String, String>> records = new ArrayList<Map<String, String>>();
    if (body.trim().startsWith("<")) {
      try {
        for (Node n = parse(body).getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
          if (n instanceof Element) {
            Map<String, String> r = new LinkedHashMap<String, String>();
            for (Node f = n.getFirstChild(); f != null; f = f.getNextSibling()) {
              if (f instanceof Element) {
                r.put(f.getLocalName(), f.getTextContent());
              }
            }
            records.add(r);
          }
        }
      } catch (Exception e) {
        throw new Fault("InvalidBatch", String.valueOf(e));
      }
    } else {
      List<String[]> rows = csvParse(body);
      for (int i = 1; i < rows.size(); i++) {
        Map<String, String> r = new LinkedHashMap<String, String>();
        for (int c = 0; c < rows.get(0).length && c < rows.get(i).length; c++) {
          if (!"#N/A".equals(rows.get(i)[c])) {
            r.put(rows.get(0)[c], rows.get(i)[c]);
          }
        }
        records.add(r);
      }
    }
    String op = (String) job.get("operation");
    StringBuilder call = new StringBuilder();
    for (Map<String, String> r : records) {
      call.append("<sObjects><type>").append(job.get("object")).append("</type>");
      r.forEach((k, v) -> call.append('<').append(k).append('>').append(xml(v)).append("</").append(k).append('>'));
      call.append("</sObjects>");
    }
    StringBuilder out = new StringBuilder("\"Id\",\"Success\",\"Created\",\"Error\"\n");
    int failed = 0;
    try {
      Element c = parse("<c><externalIDFieldName>" + (job.get("externalIdFieldName") == null ? "Id"
          : job.get("externalIdFieldName")) + "</externalIDFieldName>" + call + "</c>").getDocumentElement();
      String results;
      if (op.equals("delete")) {
        StringBuilder d = new StringBuilder();
        for (Map<String, String> r : records) {
          String id = r.getOrDefault("Id", r.get("id"));
          d.append(result(delete(id), id, null));
        }
        results = d.toString();
      } else {
        results = write(c, op);
      }
      for (Node n = parse("<r xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" + results + "</r>")
          .getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
        Element e = (Element) n;
        boolean success = "true".equals(text(e, "success"));
        failed += success ? 0 : 1;
        out.append('"').append(text(e, "id") == null ? "" : text(e, "id")).append("\",\"").append(success)
            .append("\",\"").append(!op.equals("upsert") ? op.equals("insert") : "true".equals(text(e, "created")))
            .append("\",\"").append(success ? "" : text(e, "statusCode") + ":" + text(e, "message")).append("\"\n");
      }
    } catch (Exception e) {
      throw new Fault("InvalidBatch", String.valueOf(e));
    }
    batch.put("processed", records.size());
    batch.put("failed", failed);
    return out.toString();
  }

  /** The records of query answers as CSV rows: a header of the fields' paths, then the values. */
  private static List<String[]> csvRecords(List<String> records) throws Fault {
    List<String> header = new ArrayList<String>();
    List<Map<String, String>> values = new ArrayList<Map<String, String>>();
    for (String r : records) {
      Map<String, String> row = new LinkedHashMap<String, String>();
      try {
        flatten(parse("<r xmlns:sf=\"s\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" + r + "</r>")
            .getDocumentElement().getFirstChild(), "", row);
      } catch (Fault e) {
        throw e;
      } catch (Exception e) {
        throw new Fault("InvalidBatch", String.valueOf(e));
      }
      for (String k : row.keySet()) {
        if (!header.contains(k)) {
          header.add(k);
        }
      }
      values.add(row);
    }
    List<String[]> rows = new ArrayList<String[]>();
    rows.add(header.toArray(new String[0]));
    for (Map<String, String> v : values) {
      String[] row = new String[header.size()];
      for (int i = 0; i < row.length; i++) {
        row[i] = v.getOrDefault(header.get(i), "");
      }
      rows.add(row);
    }
    return rows;
  }

  private static void flatten(Node record, String prefix, Map<String, String> row) {
    for (Node n = record.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && !n.getLocalName().equals("type")) {
        if (((Element) n).getAttribute("xsi:type").endsWith("sObject")) {
          flatten(n, prefix + n.getLocalName() + ".", row);
        } else {
          row.put(prefix + n.getLocalName(), n.getTextContent());
        }
      }
    }
  }

  private static String csv(List<String[]> rows) {
    StringBuilder out = new StringBuilder();
    for (String[] row : rows) {
      for (int i = 0; i < row.length; i++) {
        out.append(i > 0 ? "," : "").append('"').append(row[i].replace("\"", "\"\"")).append('"');
      }
      out.append('\n');
    }
    return out.toString();
  }

  private static List<String[]> csvParse(String text) {
    List<String[]> rows = new ArrayList<String[]>();
    List<String> row = new ArrayList<String>();
    StringBuilder field = new StringBuilder();
    boolean quoted = false;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (quoted) {
        if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
          field.append('"');
          i++;
        } else if (c == '"') {
          quoted = false;
        } else {
          field.append(c);
        }
      } else if (c == '"') {
        quoted = true;
      } else if (c == ',') {
        row.add(field.toString());
        field.setLength(0);
      } else if (c == '\n' || c == '\r') {
        if (field.length() > 0 || !row.isEmpty()) {
          row.add(field.toString());
          field.setLength(0);
          rows.add(row.toArray(new String[0]));
          row = new ArrayList<String>();
        }
      } else {
        field.append(c);
      }
    }
    if (field.length() > 0 || !row.isEmpty()) {
      row.add(field.toString());
      rows.add(row.toArray(new String[0]));
    }
    return rows;
  }

  /** The analytics API: a report's rows, filtered by the reportFilters of a posted body. */
  private String[] report(HttpExchange exchange, String body) throws Exception {
    String auth = exchange.getRequestHeaders().getFirst("Authorization");
    checkSession(auth == null ? null : auth.replaceFirst("^Bearer ", ""));
    String id = exchange.getRequestURI().getPath().replaceAll(".*/analytics/reports/", "");
    String[] report = reports.get(id);
    if (report == null) {
      return new String[] { "404", "application/json", "[{\"errorCode\":\"NOT_FOUND\",\"message\":\"no report\"}]" };
    }
    SObject o = object(report[0]);
    List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>(o.records);
    Map<String, Object> request = body.isEmpty() ? Map.of() : (Map<String, Object>) new Json(body).value();
    Map<String, Object> meta = (Map<String, Object>) request.getOrDefault("reportMetadata", Map.of());
    List<Object> filters = (List<Object>) meta.getOrDefault("reportFilters", List.of());
    String logic = (String) meta.get("reportBooleanFilter");
    if (!filters.isEmpty()) {
      rows.removeIf(r -> !reportFilter(logic == null || logic.isEmpty() ? "1" : logic, filters, o, r));
    }
    StringBuilder columns = new StringBuilder();
    StringBuilder info = new StringBuilder();
    for (int i = 1; i < report.length; i++) {
      Field f = field(o, report[i]);
      columns.append(i > 1 ? "," : "").append('"').append(f.name.toUpperCase()).append('"');
      info.append(i > 1 ? "," : "").append('"').append(f.name.toUpperCase()).append("\":{\"dataType\":\"")
          .append(f.type).append("\",\"label\":\"").append(f.name).append("\"}");
    }
    StringBuilder data = new StringBuilder();
    for (Map<String, Object> r : rows) {
      data.append(data.length() > 0 ? "," : "").append("{\"dataCells\":[");
      for (int i = 1; i < report.length; i++) {
        Object v = r.get(field(o, report[i]).name.toLowerCase());
        // Labels are the raw values (whole numbers without decimals, '-' for none), where
        // Salesforce reports give formatted labels, such as currency amounts with their symbol.
        String text = v == null ? "-" : value(v);
        data.append(i > 1 ? "," : "").append("{\"label\":\"").append(text.replace("\"", "\\\"")).append("\",\"value\":\"")
            .append(text.replace("\"", "\\\"")).append("\"}");
      }
      data.append("]}");
    }
    return ok("application/json", "{\"reportMetadata\":{\"id\":\"" + id + "\",\"detailColumns\":[" + columns
        + "]},\"reportExtendedMetadata\":{\"detailColumnInfo\":{" + info + "}},\"factMap\":{\"T!T\":{\"rows\":["
        + data + "]}}}");
  }

  /** Whether a record passes the filters by the logic of their numbers, (1 AND (2 OR 3)). */
  private boolean reportFilter(String logic, List<Object> filters, SObject o, Map<String, Object> r) {
    String expression = logic;
    for (int i = filters.size(); i >= 1; i--) {
      Map<String, Object> f = (Map<String, Object>) filters.get(i - 1);
      Object v = r.get(field(o, (String) f.get("column")).name.toLowerCase());
      Object expected = f.get("value");
      int c = v == null || expected == null ? (v == expected ? 0 : 1) : compare(v, expected);
      boolean pass;
      // Only these six operators are known. Others that Salesforce reports accept, such as
      // contains or startsWith, end in a BAD_REQUEST fault, which serve answers with status 400.
      switch ((String) f.get("operator")) {
        case "equals": pass = c == 0; break;
        case "notEqual": pass = c != 0; break;
        case "lessThan": pass = v != null && c < 0; break;
        case "greaterThan": pass = v != null && c > 0; break;
        case "lessOrEqual": pass = v != null && c <= 0; break;
        case "greaterOrEqual": pass = v != null && c >= 0; break;
        default: throw new Fault("BAD_REQUEST", "The operator " + f.get("operator") + " is not known.");
      }
      expression = expression.replaceAll("\\b" + i + "\\b", String.valueOf(pass));
    }
    return logic(expression.replace("(", " ( ").replace(")", " ) ").trim().split("\\s+"), new int[1]);
  }

  private static boolean logic(String[] t, int[] at) {
    boolean value = term(t, at);
    while (at[0] < t.length && t[at[0]].equalsIgnoreCase("OR")) {
      at[0]++;
      value |= term(t, at);
    }
    return value;
  }

  private static boolean term(String[] t, int[] at) {
    boolean value = atom(t, at);
    while (at[0] < t.length && t[at[0]].equalsIgnoreCase("AND")) {
      at[0]++;
      value &= atom(t, at);
    }
    return value;
  }

  private static boolean atom(String[] t, int[] at) {
    String token = t[at[0]++];
    if (token.equals("(")) {
      boolean v = logic(t, at);
      at[0]++;
      return v;
    }
    return token.equalsIgnoreCase("NOT") ? !atom(t, at) : Boolean.parseBoolean(token);
  }

  /** The OAuth token endpoint: tokens for a code, a user's password or a refresh token. */
  private String[] oauth(HttpExchange exchange, String body) throws Exception {
    Map<String, String> form = new HashMap<String, String>();
    for (String pair : body.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        form.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    String secret = clients.get(form.get("client_id"));
    if (secret == null || !secret.equals(form.get("client_secret"))) {
      return new String[] { "400", "application/json", "{\"error\":\"invalid_client\"}" };
    }
    String user;
    switch (String.valueOf(form.get("grant_type"))) {
      case "authorization_code": user = codes.remove(form.get("code")); break;
      case "password":
        user = String.valueOf(users.get(form.get("username"))).equals(form.get("password")) ? form.get("username") : null;
        break;
      case "refresh_token": user = refreshTokens.get(form.get("refresh_token")); break;
      default: user = null;
    }
    if (user == null) {
      return new String[] { "400", "application/json", "{\"error\":\"invalid_grant\"}" };
    }
    String session = UUID.randomUUID().toString();
    sessions.put(session, user);
    String refresh = form.getOrDefault("refresh_token", UUID.randomUUID().toString());
    refreshTokens.put(refresh, user);
    // The token answer carries only access_token, refresh_token, instance_url, token_type and
    // expires_in, where Salesforce also sends id, issued_at and signature. A refresh grant gets
    // back the same refresh token it sent.
    return ok("application/json", "{\"access_token\":\"" + session + "\",\"refresh_token\":\"" + refresh
        + "\",\"instance_url\":\"" + getUrl() + "\",\"token_type\":\"Bearer\",\"expires_in\":\"7200\"}");
  }

  /** A small JSON reader: objects as maps, arrays as lists, strings, numbers as text. */
  private static final class Json {
    private final String text;
    private int at;

    Json(String text) {
      this.text = text;
    }

    Object value() {
      while (Character.isWhitespace(text.charAt(at))) {
        at++;
      }
      char c = text.charAt(at);
      if (c == '{' || c == '[') {
        at++;
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        List<Object> list = new ArrayList<Object>();
        while (true) {
          while (Character.isWhitespace(text.charAt(at)) || text.charAt(at) == ',') {
            at++;
          }
          if (text.charAt(at) == (c == '{' ? '}' : ']')) {
            at++;
            return c == '{' ? map : list;
          }
          if (c == '{') {
            String key = (String) value();
            while (text.charAt(at) != ':') {
              at++;
            }
            at++;
            map.put(key, value());
          } else {
            list.add(value());
          }
        }
      }
      if (c == '"') {
        StringBuilder s = new StringBuilder();
        for (at++; text.charAt(at) != '"'; at++) {
          s.append(text.charAt(at) == '\\' ? text.charAt(++at) : text.charAt(at));
        }
        at++;
        return s.toString();
      }
      int start = at;
      while (at < text.length() && ",}] \t\r\n".indexOf(text.charAt(at)) < 0) {
        at++;
      }
      String word = text.substring(start, at);
      return word.equals("null") ? null : word;
    }
  }

  // ------------------------------------------------------------------ SOQL

  /** One query, read and run against the records. */
  private final class Soql {
    private final List<String> tokens = new ArrayList<String>();
    private int at;

    Soql(String text) {
      int i = 0;
      while (i < text.length()) {
        char c = text.charAt(i);
        int start = i;
        if (Character.isWhitespace(c)) {
          i++;
          continue;
        }
        if (c == '\'') {
          StringBuilder s = new StringBuilder("'");
          for (i++; i < text.length() && text.charAt(i) != '\''; i++) {
            s.append(text.charAt(i) == '\\' ? text.charAt(++i) : text.charAt(i));
          }
          i++;
          tokens.add(s.toString());
          continue;
        }
        if (Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '-' && i + 1 < text.length()
            && Character.isDigit(text.charAt(i + 1)) && (tokens.isEmpty() || !tokens.get(tokens.size() - 1).matches("[\\w.]+"))) {
          for (i++; i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || "_.:+-".indexOf(text.charAt(i)) >= 0
              && (text.charAt(i) != '-' || Character.isDigit(text.charAt(start)))); i++) {
          }
        } else if (text.startsWith("!=", i) || text.startsWith("<=", i) || text.startsWith(">=", i) || text.startsWith("<>", i)) {
          i += 2;
        } else {
          i++;
        }
        tokens.add(text.substring(start, i));
      }
    }

    private String peek() {
      return at < tokens.size() ? tokens.get(at) : "";
    }

    private boolean take(String word) {
      if (peek().equalsIgnoreCase(word)) {
        at++;
        return true;
      }
      return false;
    }

    private String next() {
      if (at >= tokens.size()) {
        throw new Fault("MALFORMED_QUERY", "unexpected end of query");
      }
      return tokens.get(at++);
    }

    private void expect(String word) {
      if (!take(word)) {
        throw new Fault("MALFORMED_QUERY", "expected " + word + " but found '" + peek() + "'");
      }
    }

    List<String> run() {
      return query(null, null);
    }

    /** A SELECT; inside another, of the child relationship of the parent record. */
    private List<String> query(SObject parentObject, Map<String, Object> parent) {
      expect("SELECT");
      List<Object[]> items = new ArrayList<Object[]>();
      do {
        if (take("(")) {
          int start = at;
          int depth = 1;
          while (depth > 0) {
            String t = next();
            depth += t.equals("(") ? 1 : t.equals(")") ? -1 : 0;
          }
          items.add(new Object[] { "child", start });
        } else {
          Object[] e = expression();
          String alias = peek().matches("[A-Za-z_]\\w*") && !peek().equalsIgnoreCase("FROM") ? next() : null;
          items.add(new Object[] { "expr", e, alias });
        }
      } while (take(","));
      expect("FROM");
      String from = next();
      SObject o;
      List<Map<String, Object>> rows;
      if (parentObject == null) {
        o = object(from);
        rows = new ArrayList<Map<String, Object>>(o.records);
      } else {
        String rel = strip(parentObject, from);
        Child child = null;
        for (Child c : parentObject.children) {
          child = c.name.equalsIgnoreCase(rel) ? c : child;
        }
        if (child == null) {
          throw new Fault("INVALID_TYPE", "Didn't understand relationship '" + rel + "'");
        }
        o = object(child.object);
        rows = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> r : o.records) {
          if (String.valueOf(parent.get("id")).equals(String.valueOf(r.get(child.field.toLowerCase())))) {
            rows.add(r);
          }
        }
      }
      if (take("WHERE")) {
        Object[] where = condition();
        rows.removeIf(r -> !truth(eval(where, o, r, null)));
      }
      List<Object[]> groupBy = new ArrayList<Object[]>();
      if (take("GROUP")) {
        expect("BY");
        do {
          groupBy.add(expression());
        } while (take(","));
      }
      boolean aggregate = !groupBy.isEmpty();
      for (Object[] item : items) {
        aggregate |= item[0].equals("expr") && hasAggregate((Object[]) item[1]);
      }
      List<List<Map<String, Object>>> groups = new ArrayList<List<Map<String, Object>>>();
      if (aggregate) {
        Map<List<Object>, List<Map<String, Object>>> byKey = new LinkedHashMap<List<Object>, List<Map<String, Object>>>();
        for (Map<String, Object> r : rows) {
          List<Object> key = new ArrayList<Object>();
          for (Object[] g : groupBy) {
            key.add(eval(g, o, r, null));
          }
          byKey.computeIfAbsent(key, k -> new ArrayList<Map<String, Object>>()).add(r);
        }
        groups.addAll(byKey.values());
        if (groups.isEmpty() && groupBy.isEmpty()) {
          groups.add(new ArrayList<Map<String, Object>>());
        }
        if (take("HAVING")) {
          Object[] having = condition();
          groups.removeIf(g -> !truth(eval(having, o, g.isEmpty() ? null : g.get(0), g)));
        }
      } else {
        for (Map<String, Object> r : rows) {
          List<Map<String, Object>> one = new ArrayList<Map<String, Object>>();
          one.add(r);
          groups.add(one);
        }
      }
      if (take("ORDER")) {
        expect("BY");
        List<Comparator<List<Map<String, Object>>>> order = new ArrayList<Comparator<List<Map<String, Object>>>>();
        do {
          Object[] e = expression();
          boolean desc = take("DESC");
          if (!desc) {
            take("ASC");
          }
          boolean nullsFirst = !desc;
          if (take("NULLS")) {
            nullsFirst = take("FIRST");
            if (!nullsFirst) {
              expect("LAST");
            }
          }
          boolean nf = nullsFirst;
          order.add((a, b) -> {
            Object x = eval(e, o, a.isEmpty() ? null : a.get(0), a);
            Object y = eval(e, o, b.isEmpty() ? null : b.get(0), b);
            if (x == null || y == null) {
              return x == y ? 0 : (x == null) == nf ? -1 : 1;
            }
            return (desc ? -1 : 1) * compare(x, y);
          });
        } while (take(","));
        groups.sort((a, b) -> {
          for (Comparator<List<Map<String, Object>>> c : order) {
            int r = c.compare(a, b);
            if (r != 0) {
              return r;
            }
          }
          return 0;
        });
      }
      int limit = take("LIMIT") ? Integer.parseInt(next()) : Integer.MAX_VALUE;
      // OFFSET has no upper bound here, unlike Salesforce, which refuses offsets over 2000.
      int offset = take("OFFSET") ? Integer.parseInt(next()) : 0;
      int end = at;
      List<String> out = new ArrayList<String>();
      for (List<Map<String, Object>> g : groups.subList(Math.min(offset, groups.size()),
          (int) Math.min((long) offset + limit, groups.size()))) {
        out.add(record(items, o, g, aggregate));
      }
      at = end;
      return out;
    }

    private String record(List<Object[]> items, SObject o, List<Map<String, Object>> group, boolean aggregate) {
      Map<String, Object> r = group.isEmpty() ? null : group.get(0);
      StringBuilder s = new StringBuilder(aggregate ? "<records xsi:type=\"sf:AggregateResult\">"
          : "<records xsi:type=\"sf:sObject\"><sf:type>" + o.name + "</sf:type>");
      Map<String, String> parents = new LinkedHashMap<String, String>();
      int expr = 0;
      for (Object[] item : items) {
        if (item[0].equals("child")) {
          int back = at;
          at = (Integer) item[1];
          List<String> children = query(o, r);
          at = back;
          String rel = strip(o, tokens.get(indexOfFrom((Integer) item[1]) + 1));
          s.append(page(children, "sf:" + rel).replaceFirst("^<sf:" + rel, "<sf:" + rel + " xsi:type=\"QueryResult\""));
          continue;
        }
        Object[] e = (Object[]) item[1];
        Object v = eval(e, o, r, group);
        String name = (String) item[2];
        if (name == null && aggregate && !e[0].equals("path")) {
          name = "expr" + expr++;
        }
        if (name == null) {
          String[] path = strip(o, (String) e[1]).split("\\.");
          if (path.length > 1) {
            String inner = "<sf:" + path[1] + ">" + value(v) + "</sf:" + path[1] + ">";
            parents.merge(path[0], inner, String::concat);
            continue;
          }
          name = aggregate ? path[0] : field(o, path[0]).name;
        }
        s.append("<sf:").append(name).append(v == null ? " xsi:nil=\"true\"/>" : ">" + value(v) + "</sf:" + name + ">");
      }
      for (Map.Entry<String, String> p : parents.entrySet()) {
        s.append("<sf:").append(p.getKey()).append(" xsi:type=\"sf:sObject\">").append(p.getValue())
            .append("</sf:").append(p.getKey()).append(">");
      }
      return s.append("</records>").toString();
    }

    private int indexOfFrom(int start) {
      int depth = 0;
      for (int i = start; i < tokens.size(); i++) {
        depth += tokens.get(i).equals("(") ? 1 : tokens.get(i).equals(")") ? -1 : 0;
        if (depth == 0 && tokens.get(i).equalsIgnoreCase("FROM")) {
          return i;
        }
      }
      throw new Fault("MALFORMED_QUERY", "FROM expected");
    }

    // Expressions are arrays: {"path", name}, {"lit", value}, {"fn", name, args...},
    // {"cmp", op, left, right}, {"and"|"or", a, b}, {"not", a}, {"in"|"includes"|"excludes", negated, left, values}.

    private Object[] expression() {
      String t = next();
      if (t.startsWith("'")) {
        return new Object[] { "lit", t.substring(1) };
      }
      if (peek().equals("(")) {
        next();
        List<Object> f = new ArrayList<Object>();
        f.add("fn");
        f.add(t.toUpperCase());
        while (!take(")")) {
          f.add(expression());
          take(",");
        }
        return f.toArray();
      }
      if (t.equalsIgnoreCase("null")) {
        return new Object[] { "lit", null };
      }
      if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) {
        return new Object[] { "lit", Boolean.valueOf(t.toLowerCase()) };
      }
      if (t.matches("-?\\d+(\\.\\d+)?")) {
        return new Object[] { "lit", Double.valueOf(t) };
      }
      if (t.matches("\\d{4}-\\d\\d-\\d\\d.*")) {
        return new Object[] { "lit", t };
      }
      // Date literals such as TODAY or LAST_N_DAYS:7 arrive here as one token and are taken as
      // paths, so evaluating them against a record fails in field() with INVALID_FIELD. Salesforce
      // SOQL accepts them. Only quoted strings, null, booleans, numbers and tokens starting
      // yyyy-mm-dd become literals.
      return new Object[] { "path", t };
    }

    private Object[] condition() {
      Object[] left = conjunction();
      while (take("OR")) {
        left = new Object[] { "or", left, conjunction() };
      }
      return left;
    }

    private Object[] conjunction() {
      Object[] left = negation();
      while (take("AND")) {
        left = new Object[] { "and", left, negation() };
      }
      return left;
    }

    private Object[] negation() {
      if (take("NOT")) {
        return new Object[] { "not", negation() };
      }
      if (take("(")) {
        Object[] c = condition();
        expect(")");
        return c;
      }
      Object[] left = expression();
      boolean not = take("NOT");
      String op = next().toUpperCase();
      if (op.equals("IN") || op.equals("INCLUDES") || op.equals("EXCLUDES")) {
        expect("(");
        List<Object[]> values = new ArrayList<Object[]>();
        while (!take(")")) {
          values.add(expression());
          take(",");
        }
        return new Object[] { op.toLowerCase(), not, left, values };
      }
      Object[] cmp = new Object[] { "cmp", op, left, expression() };
      return not ? new Object[] { "not", cmp } : cmp;
    }

    private boolean hasAggregate(Object[] e) {
      return e[0].equals("fn") && ((String) e[1]).matches("COUNT|COUNT_DISTINCT|SUM|AVG|MIN|MAX");
    }

    @SuppressWarnings("unchecked")
    private Object eval(Object[] e, SObject o, Map<String, Object> r, List<Map<String, Object>> group) {
      switch ((String) e[0]) {
        case "lit":
          return e[1];
        case "path":
          return r == null ? null : path(o, r, strip(o, (String) e[1]));
        case "and":
          return truth(eval((Object[]) e[1], o, r, group)) && truth(eval((Object[]) e[2], o, r, group));
        case "or":
          return truth(eval((Object[]) e[1], o, r, group)) || truth(eval((Object[]) e[2], o, r, group));
        case "not":
          return !truth(eval((Object[]) e[1], o, r, group));
        case "in":
        case "includes":
        case "excludes": {
          Object v = eval((Object[]) e[2], o, r, group);
          boolean found = false;
          for (Object[] x : (List<Object[]>) e[3]) {
            Object w = eval(x, o, r, group);
            if (e[0].equals("in")) {
              found |= v != null && compare(v, w) == 0;
            } else {
              for (String part : String.valueOf(v).split(";")) {
                found |= v != null && part.equalsIgnoreCase(String.valueOf(w));
              }
            }
          }
          return e[0].equals("excludes") || (Boolean) e[1] ? !found : found;
        }
        case "cmp": {
          Object a = eval((Object[]) e[2], o, r, group);
          Object b = eval((Object[]) e[3], o, r, group);
          String op = (String) e[1];
          if (op.equals("LIKE")) {
            return a != null && String.valueOf(a).toLowerCase().matches(String.valueOf(b).toLowerCase()
                .replaceAll("([\\\\.\\[\\]{}()*+?^$|])", "\\\\$1").replace("%", ".*").replace("_", "."));
          }
          if (a == null || b == null) {
            return op.equals("=") ? a == b : (op.equals("!=") || op.equals("<>")) && a != b;
          }
          int c = compare(a, b);
          switch (op) {
            case "=": return c == 0;
            case "!=": case "<>": return c != 0;
            case "<": return c < 0;
            case "<=": return c <= 0;
            case ">": return c > 0;
            case ">=": return c >= 0;
            default: throw new Fault("MALFORMED_QUERY", "unexpected operator " + op);
          }
        }
        default:
          return function(e, o, r, group);
      }
    }

    private Object function(Object[] e, SObject o, Map<String, Object> r, List<Map<String, Object>> group) {
      String name = (String) e[1];
      Object[] arg = e.length > 2 ? (Object[]) e[2] : new Object[] { "path", "Id" };
      if (hasAggregate(e)) {
        List<Object> values = new ArrayList<Object>();
        for (Map<String, Object> row : group) {
          Object v = eval(arg, o, row, null);
          if (v != null && !(name.equals("COUNT_DISTINCT") && values.contains(v))) {
            values.add(v);
          }
        }
        if (name.startsWith("COUNT")) {
          return (double) values.size();
        }
        if (values.isEmpty()) {
          return null;
        }
        if (name.equals("MIN") || name.equals("MAX")) {
          values.sort(SalesforceService::compare);
          return values.get(name.equals("MIN") ? 0 : values.size() - 1);
        }
        double sum = 0;
        for (Object v : values) {
          sum += number(v);
        }
        return name.equals("SUM") ? sum : sum / values.size();
      }
      Object v = eval(arg, o, r, group);
      if (v == null) {
        return null;
      }
      OffsetDateTime d = dateTime(String.valueOf(v));
      // Only these date functions are read. Others that SOQL offers, such as WEEK_IN_YEAR,
      // DAY_IN_WEEK or FISCAL_YEAR, give MALFORMED_QUERY here.
      switch (name) {
        case "CALENDAR_YEAR": return (double) d.getYear();
        case "CALENDAR_MONTH": return (double) d.getMonthValue();
        case "CALENDAR_QUARTER": return (double) ((d.getMonthValue() + 2) / 3);
        case "DAY_IN_MONTH": return (double) d.getDayOfMonth();
        case "HOUR_IN_DAY": return (double) d.getHour();
        case "DAY_ONLY": return d.toLocalDate().toString();
        default: throw new Fault("MALFORMED_QUERY", "The function " + name + " is not supported.");
      }
    }

    /** A path from the object: a field, or relationship names then a field of the parent. */
    private Object path(SObject o, Map<String, Object> r, String path) {
      String[] parts = path.split("\\.");
      for (int i = 0; i < parts.length - 1; i++) {
        Field ref = null;
        for (Field f : o.fields.values()) {
          ref = parts[i].equalsIgnoreCase(f.relationshipName) ? f : ref;
        }
        if (ref == null) {
          throw new Fault("INVALID_FIELD", "Didn't understand relationship '" + parts[i] + "'");
        }
        Object id = r.get(ref.name.toLowerCase());
        Map<String, Object> next = null;
        for (String to : ref.referenceTo.split(",")) {
          for (Map<String, Object> p : object(to).records) {
            if (p.get("id").equals(id)) {
              next = p;
              o = object(to);
            }
          }
        }
        if (next == null) {
          return null;
        }
        r = next;
      }
      return r.get(field(o, parts[parts.length - 1]).name.toLowerCase());
    }
  }

  private static Field field(SObject o, String name) {
    Field f = o.fields.get(name.toLowerCase());
    if (f == null) {
      throw new Fault("INVALID_FIELD", "No such column '" + name + "' on entity '" + o.name + "'.");
    }
    return f;
  }

  /** The path without a leading name of the object itself. */
  private static String strip(SObject o, String path) {
    return path.toLowerCase().startsWith(o.name.toLowerCase() + ".") ? path.substring(o.name.length() + 1) : path;
  }

  private static boolean truth(Object v) {
    return Boolean.TRUE.equals(v);
  }

  private static double number(Object v) {
    return v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(String.valueOf(v));
  }

  private static OffsetDateTime dateTime(String s) {
    try {
      return s.length() == 10 ? LocalDate.parse(s).atStartOfDay().atOffset(ZoneOffset.UTC) : OffsetDateTime.parse(s);
    } catch (DateTimeParseException e) {
      return Instant.parse(s).atOffset(ZoneOffset.UTC);
    }
  }

  private static int compare(Object a, Object b) {
    if (a instanceof Number || b instanceof Number) {
      try {
        return Double.compare(number(a), number(b));
      } catch (NumberFormatException e) {
        // compared as text below
      }
    }
    String x = String.valueOf(a);
    String y = String.valueOf(b);
    if (x.matches("\\d{4}-\\d\\d-\\d\\d.*") && y.matches("\\d{4}-\\d\\d-\\d\\d.*")) {
      try {
        return dateTime(x).toInstant().compareTo(dateTime(y).toInstant());
      } catch (DateTimeParseException e) {
        // compared as text below
      }
    }
    return x.compareToIgnoreCase(y);
  }

  private static String value(Object v) {
    if (v instanceof Double && (Double) v == Math.rint((Double) v)) {
      return String.valueOf(((Double) v).longValue());
    }
    return xml(String.valueOf(v));
  }
}

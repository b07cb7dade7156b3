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

  /** Records a query gives per page; the rest come through queryMore. */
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
      if (user == null || !String.valueOf(users.get(user)).equals(text(call, "password"))) {
        throw new Fault("INVALID_LOGIN", "Invalid username, password, security token; or user locked out.");
      }
      String session = UUID.randomUUID().toString();
      sessions.put(session, user);
      return "<loginResponse><result><serverUrl>" + getUrl() + "/services/Soap/u/57.0</serverUrl><sessionId>"
          + session + "</sessionId><userName>" + xml(user) + "</userName></result></loginResponse>";
    }
    if (sessionId == null || !sessions.containsKey(sessionId)) {
      throw new Fault("INVALID_SESSION_ID", "Invalid Session ID found in SessionHeader.");
    }
    switch (op) {
      case "describeSObject":
        return "<describeSObjectResponse>" + describe(object(text(call, "sObjectType"))) + "</describeSObjectResponse>";
      case "query":
      case "queryAll":
        return "<" + op + "Response>" + page(new Soql(text(call, "queryString")).run(), "result") + "</" + op + "Response>";
      case "queryMore":
        List<String> rest = locators.remove(text(call, "queryLocator"));
        if (rest == null) {
          throw new Fault("INVALID_QUERY_LOCATOR", "invalid query locator");
        }
        return "<queryMoreResponse>" + page(rest, "result") + "</queryMoreResponse>";
      default:
        throw new Fault("UNKNOWN_OPERATION", "The operation " + op + " is not known.");
    }
  }

  private String describe(SObject o) {
    StringBuilder s = new StringBuilder("<result><name>" + o.name + "</name>");
    for (Child c : o.children) {
      s.append("<childRelationships><childSObject>").append(c.object).append("</childSObject><field>")
          .append(c.field).append("</field><relationshipName>").append(c.name)
          .append("</relationshipName></childRelationships>");
    }
    for (Field f : o.fields.values()) {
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

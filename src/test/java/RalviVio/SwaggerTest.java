/*
 * Checks that SwaggerDefinitionGenerator turns resource records into a Swagger 2.0 JSON document
 * that the OpenAPI parser accepts. The document helper drives one generator through beginDocument,
 * one dispatchResource per record and endDocument, all on a single CacheContext that writes into
 * this test's buffer, then parses what was written. Host and scheme come from the request held in
 * RequestContextHolder, which one test sets and every test clears afterwards. Records are built
 * from name/value pairs, and a bar-separated value gives one attribute per column.
 */
package RalviVio;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.swagger.parser.OpenAPIParser;
import io.swagger.v3.parser.core.models.SwaggerParseResult;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SwaggerTest {
  /**
   * JUnit makes a new instance for each test, so each document is written into an empty buffer.
   */
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();

  @AfterEach
  void clearRequest() {
    // Without this, the host and HTTPS scheme set by one test would still be held when the next
    // test runs; the version-2 test asserts that no host appears.
    RequestContextHolder.set(null);
  }

  /**
   * Pairs alternate name and value. Splitting with limit -1 keeps empty pieces, so "|40|" gives
   * three values "", "40", "", one per column, and csize stays aligned with cname.
   */
  private static AttributeRecord item(String... pairs) {
    AttributeRecord item = new AttributeRecord();
    for (int i = 0; i < pairs.length; i += 2) {
      for (String value : pairs[i + 1].split("\\|", -1)) {
        item.add(pairs[i], value);
      }
    }
    return item;
  }

  /** Runs a document as the front end does, for the OData version (null for none set). */
  private JsonNode document(String version, AttributeRecord... items) throws Exception {
    ConnectionSource settings = new ConnectionSource();
    // A null version is stored as given; "2.0" switches collection results to the d/results
    // wrapping asserted in the second test.
    settings.setProperty("odata:defaultversion", version);
    CacheContext context = new CacheContext(out, null, new ErrorLogger(null), new DefaultConfig(settings));
    // Supplies the header record that the generator fills; the assertion after endDocument reads
    // Content-Type from it.
    context.putItem("_httpheaders", new AttributeRecord());
    SwaggerDefinitionGenerator generator = new SwaggerDefinitionGenerator();
    generator.beginDocument(context);
    for (AttributeRecord item : items) {
      generator.dispatchResource(context, item);
    }
    generator.endDocument(context);
    assertEquals("application/json;charset=utf-8", context.getItem("_httpheaders").getAttribute("Content-Type"));
    String json = out.toString(StandardCharsets.UTF_8);
    SwaggerParseResult parsed = new OpenAPIParser().readContents(json, null, null);
    // The parser's messages and the whole JSON form the failure text, so a rejected document can
    // be read in the report.
    assertTrue(parsed.getMessages().isEmpty(), parsed.getMessages() + json);
    assertEquals("2.0", new ObjectMapper().readTree(json).get("swagger").asText());
    return new ObjectMapper().readTree(json);
  }

  /**
   * Id is the only key column, which gives the /Orders('{Id}') paths. Id and Ship To are not
   * nullable, so they form "required", and the space becomes an underscore ("Ship_To"). Only Ship
   * To has a size, so only it gets maxLength 40. The stray space in "get, post" is tolerated.
   */
  private static final AttributeRecord ORDERS = item("odata:type", "table", "odata:table", "Orders",
      "odata:methods", "get, post,put,delete", "odata:cname", "Id|Ship To|Total", "odata:iskey", "true|false|false",
      "odata:isnullable", "false|false|true", "odata:cdatatype", "int|string|decimal", "odata:csize", "|40|");

  @Test
  void documentDescribesTablesSingletonsAndActions() throws Exception {
    // The Host header gives "host" and HTTPS=on gives the https scheme; basePath is the URL part
    // before "/$Swagger/", here "/api.rsc".
    RequestContextHolder.set(new RequestInfo(new UrlInfo("/api.rsc/$Swagger/", Map.of("Host", "example.test"),
        Map.of("HTTPS", "on"))));
    AttributeRecord settings = item("odata:type", "Singleton", "odata:table", "Settings", "odata:methods", "get,put,delete,patch",
        "odata:cname", "Theme");
    // prequired and pdefault have fewer values than pname. To is required, Body has the default
    // "hello", and the output parameter MessageId appears only in the 200 response items.
    AttributeRecord mail = item("odata:type", "action", "odata:action", "SendMail", "odata:description", "Sends mail",
        "odata:pname", "To|Body|MessageId", "odata:pmode", "input|input|output", "odata:prequired", "true|no",
        "odata:pdefault", "|hello");
    // The trailing view record produces no path, as the exact path list below shows.
    JsonNode doc = document(null, ORDERS, settings, mail, item("odata:type", "view", "odata:table", "Skipped"));

    assertEquals("example.test", doc.get("host").asText());
    assertEquals("https", doc.get("schemes").get(0).asText());
    assertEquals("/api.rsc", doc.get("basePath").asText());
    JsonNode paths = doc.get("paths");
    // The expected list is ordered: paths follow the order the records were dispatched, and the
    // singleton also gets a $count path.
    assertEquals(java.util.List.of("/Orders", "/Orders/$count", "/Orders('{Id}')", "/Orders('{Id}')/{propertyName}/$value",
        "/Settings", "/Settings/$count", "/SendMail"), iterable(paths.fieldNames()));
    assertEquals(java.util.List.of("get", "post"), iterable(paths.get("/Orders").fieldNames()));
    assertEquals(java.util.List.of("get", "put", "delete"), iterable(paths.get("/Orders('{Id}')").fieldNames()));
    // patch is listed in the singleton's methods, yet only get, put and delete are emitted.
    assertEquals(java.util.List.of("get", "put", "delete"), iterable(paths.get("/Settings").fieldNames()));
    assertEquals("#/definitions/Orders",
        paths.get("/Orders").get("get").get("responses").get("200").get("schema").get("properties").get("value").get("items").get("$ref").asText());

    JsonNode orders = doc.get("definitions").get("Orders");
    assertEquals("[\"Id\",\"Ship_To\"]", orders.get("required").toString());
    assertEquals("integer", orders.get("properties").get("Id").get("type").asText());
    assertEquals(40, orders.get("properties").get("Ship_To").get("maxLength").asInt());
    assertNull(orders.get("properties").get("Total").get("maxLength"));
    assertTrue(doc.get("definitions").has("_Error"));

    JsonNode post = paths.get("/SendMail").get("post");
    JsonNode body = post.get("parameters").get(0);
    assertTrue(body.get("required").asBoolean());
    assertEquals("[\"To\"]", body.get("schema").get("required").toString());
    assertEquals("hello", body.get("schema").get("properties").get("Body").get("default").asText());
    assertTrue(post.get("responses").get("200").get("schema").get("items").get("properties").has("MessageId"));
    assertEquals("x-authtoken", doc.get("securityDefinitions").get("authtoken_header").get("name").asText());
    assertEquals(3, post.get("security").size());
  }

  /**
   * Copies the field names into a list so that their order can be compared with equals.
   */
  private static java.util.List<String> iterable(java.util.Iterator<String> names) {
    java.util.List<String> list = new java.util.ArrayList<String>();
    names.forEachRemaining(list::add);
    return list;
  }

  @Test
  void versionTwoWrapsResultsAndErrorsClearTheOutput() throws Exception {
    // No request is set here, so the document carries no host.
    JsonNode doc = document("2.0", ORDERS);
    assertFalse(doc.has("host"));
    JsonNode ok = doc.get("paths").get("/Orders").get("get").get("responses").get("200").get("schema");
    assertEquals("#/definitions/Orders", ok.get("properties").get("d").get("properties").get("results").get("items").get("$ref").asText());

    RequestInfo request = new RequestInfo(new UrlInfo("/", Map.of(), Map.of()));
    // Two bytes are placed in the output first; handleError must leave it empty even with a null
    // context.
    request.getOutput().setBytes(new byte[] { 1, 2 });
    RequestContextHolder.set(request);
    new SwaggerDefinitionGenerator().handleError(null, new ApiException("failed"));
    assertEquals(0, request.getOutput().length());
  }
}

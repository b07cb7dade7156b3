package RalviVio;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A session of the Salesforce SOAP API for a connection's settings (LoginURL, User, Password,
 * SecurityToken, APIVersion, whose default SalesforceConfig gives), logged in once and kept; it
 * sends calls and gives their results.
 */
public final class SalesforceSession {
  private static final Map<String, SalesforceSession> SESSIONS = new ConcurrentHashMap<String, SalesforceSession>();
  private static final HttpClient HTTP = HttpClient.newHttpClient();

  private final String serverUrl;
  private final String sessionId;

  public SalesforceSession(String serverUrl, String sessionId) {
    this.serverUrl = serverUrl;
    this.sessionId = sessionId;
  }

  /** The session of the settings, logging in the first time (for each password given). */
  public static SalesforceSession get(ConnectionSource settings) throws Exception {
    String key = key(settings);
    SalesforceSession session = SESSIONS.get(key);
    if (session == null) {
      session = login(settings);
      SESSIONS.put(key, session);
    }
    return session;
  }

  /** Forgets the session of the settings, so that the next get logs in again. */
  public static void forget(ConnectionSource settings) {
    SESSIONS.remove(key(settings));
  }

  private static String key(ConnectionSource settings) {
    return loginUrl(settings) + "|" + settings.getProperty("User") + "|" + settings.getProperty("Password") + "|"
        + settings.getProperty("SecurityToken");
  }

  /** The SOAP login URL of the settings: LoginURL (by default the service's own) and APIVersion. */
  public static String loginUrl(ConnectionSource settings) {
    String url = settings.getProperty("LoginURL");
    String version = settings.getProperty("APIVersion");
    return (StringUtil.isEmpty(url) ? "https://login.salesforce.com" : url.replaceAll("/+$", ""))
        + "/services/Soap/c/" + (StringUtil.isEmpty(version)
        ? SalesforceConfig.buildConnectionProperties().getDefault("APIVersion") : version);
  }

  private static SalesforceSession login(ConnectionSource settings) throws Exception {
    String token = settings.getProperty("SecurityToken");
    return login(loginUrl(settings), settings.getProperty("User"),
        settings.getProperty("Password") + (token == null ? "" : token));
  }

  /** Logs in at the SOAP login URL (.../services/Soap/c/version) with the password (and token). */
  public static SalesforceSession login(String loginUrl, String user, String password) throws Exception {
    Element result = child(send(loginUrl, null, "login", "<urn:username>" + StringUtil.escapeXml(user)
        + "</urn:username><urn:password>" + StringUtil.escapeXml(password) + "</urn:password>"), "result");
    return new SalesforceSession(text(result, "serverUrl"), text(result, "sessionId"));
  }

  public String getServerUrl() {
    return serverUrl;
  }

  public String getSessionId() {
    return sessionId;
  }

  /**
   * Sends a call (its parameters as urn: elements) and gives the result element of its answer.
   *
   * @throws ApiException with the fault code of a fault the service answers
   */
  public Element call(String operation, String parameters) throws Exception {
    return child(answer(operation, parameters), "result");
  }

  /** Sends a call and gives the whole answer element, for calls that answer several results. */
  public Element answer(String operation, String parameters) throws Exception {
    return send(serverUrl, sessionId, operation, parameters);
  }

  /** Sends a call and gives the answer element (the operation's response). */
  private static Element send(String url, String sessionId, String operation, String parameters)
      throws Exception {
    String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope"
        + " xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:partner.soap.sforce.com\">"
        + "<soapenv:Header>" + (sessionId == null ? "" : "<urn:SessionHeader><urn:sessionId>" + sessionId
        + "</urn:sessionId></urn:SessionHeader>") + "</soapenv:Header><soapenv:Body><urn:" + operation + ">"
        + parameters + "</urn:" + operation + "></soapenv:Body></soapenv:Envelope>";
    HttpResponse<byte[]> response = HTTP.send(HttpRequest.newBuilder(URI.create(url))
        .header("Content-Type", "text/xml; charset=UTF-8").header("SOAPAction", "\"\"")
        .POST(HttpRequest.BodyPublishers.ofString(envelope)).build(), HttpResponse.BodyHandlers.ofByteArray());
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    Element body = child(factory.newDocumentBuilder().parse(new ByteArrayInputStream(response.body()))
        .getDocumentElement(), "Body");
    Element answer = body == null ? null : child(body, null);
    if (answer == null) {
      throw new ApiException("soap", "The service answered HTTP " + response.statusCode() + " with no SOAP body.");
    }
    if ("Fault".equals(answer.getLocalName())) {
      String code = text(answer, "faultcode");
      throw new ApiException(code.substring(code.indexOf(':') + 1), text(answer, "faultstring"));
    }
    return answer;
  }

  /** The first child element of the local name (any, for null), or null. */
  public static Element child(Element parent, String localName) {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
        return (Element) n;
      }
    }
    return null;
  }

  /** The text of the first child element of the local name, or null (also for xsi:nil). */
  public static String text(Element parent, String localName) {
    Element e = child(parent, localName);
    return e == null || "true".equals(e.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil"))
        ? null : e.getTextContent();
  }
}

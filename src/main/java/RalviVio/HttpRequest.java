package RalviVio;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HTTP client for one conversation: its headers, content type and body are kept between
 * requests until changed. A response whose status is 400 or more is an error; its body stays
 * readable as the last response. With a transfer listener, bodies are handed to it.
 */
public class HttpRequest {
  private static final HttpClient CLIENT = HttpClient.newHttpClient();
  private final Map<String, String> headers = new LinkedHashMap<String, String>();
  private final Duration timeout;
  private String postData;
  private String lastResponse;
  private StreamListener listener;

  /** A request with the settings of a connection (Timeout, in seconds). */
  public HttpRequest(ConnectionSource settings) {
    int seconds = settings == null ? 0 : StringUtil.parseInt(settings.getProperty("Timeout"), 0);
    timeout = seconds > 0 ? Duration.ofSeconds(seconds) : null;
  }

  /** A request of a named connection kept alive between calls (the client keeps it anyway). */
  public HttpRequest(ConnectionSource settings, String connectionName) {
    this(settings);
  }

  /** The HTTP version asked for; the client talks HTTP/1.1, which serves 1.0 requests too. */
  public void setHttpVersion(String version) {
  }

  public void setHeader(String name, String value) {
    headers.put(name, value);
  }

  public void setContentType(String contentType) {
    headers.put("Content-Type", contentType);
  }

  /** The body of the requests that follow; null sends none. */
  public void setPostData(String data) {
    postData = data;
  }

  public void setTransferListener(StreamListener listener) {
    this.listener = listener;
  }

  public String getLastResponse() {
    return lastResponse;
  }

  public String get(String url) throws ApiException {
    return send(url, "GET", null);
  }

  public String post(String url) throws ApiException {
    return send(url, "POST", postData);
  }

  private String send(String url, String method, String body) throws ApiException {
    java.net.http.HttpRequest.Builder request = java.net.http.HttpRequest.newBuilder(URI.create(url))
        .method(method, body == null ? java.net.http.HttpRequest.BodyPublishers.noBody()
            : java.net.http.HttpRequest.BodyPublishers.ofString(body));
    headers.forEach(request::header);
    if (timeout != null) {
      request.timeout(timeout);
    }
    HttpResponse<byte[]> response;
    try {
      response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    } catch (Exception e) {
      throw new ApiException("http", "The request to " + url + " failed: " + ExceptionUtils.getMessage(e));
    }
    lastResponse = new String(response.body(), StandardCharsets.UTF_8);
    if (response.statusCode() >= 400) {
      throw new ApiException("http", "HTTP " + response.statusCode() + " from " + url + ": " + lastResponse);
    }
    if (listener != null) {
      listener.onData(1, 0, 0, response.body());
      listener.onStateChange(1);
    }
    return lastResponse;
  }
}

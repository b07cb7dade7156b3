package RalviVio;

/**
 * A client of a REST service with the settings of a row: content type, accepted type,
 * authorization and a body.
 */
public class RestClient {
  private final HttpRequest request;

  public RestClient(ResultRow settings) {
    ConnectionSource source = new ConnectionSource();
    source.setProperty("Timeout", settings.get("Timeout"));
    request = new HttpRequest(source);
  }

  public void setContentType(String contentType) {
    request.setContentType(contentType);
  }

  public void setAccept(String accept) {
    request.setHeader("Accept", accept);
  }

  public void setAuthorization(String authorization) {
    request.setHeader("Authorization", authorization);
  }

  public void setPostData(String data) {
    request.setPostData(data);
  }

  public String get(String url) throws ApiException {
    return request.get(url);
  }

  public String post(String url) throws ApiException {
    return request.post(url);
  }

  /** Ends the conversation; the client keeps no connection of its own. */
  public void close() {
  }
}

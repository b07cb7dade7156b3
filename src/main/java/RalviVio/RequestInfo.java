package RalviVio;

/**
 * An HTTP request the front end serves: its URL and the response output buffered for it.
 */
public class RequestInfo {
  private final UrlInfo urlInfo;
  private final BinaryBuffer output = new BinaryBuffer();

  public RequestInfo(UrlInfo urlInfo) {
    this.urlInfo = urlInfo;
  }

  public UrlInfo getUrlInfo() {
    return urlInfo;
  }

  public BinaryBuffer getOutput() {
    return output;
  }
}

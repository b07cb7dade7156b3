package RalviVio;

/**
 * A part of a MIME message: its headers given as text (header mode 3), or made of its content
 * type and parameters (mode 0).
 */
public class MimePart {
  private int headerMode;
  private String contentType = "text/plain";
  private String contentTypeParams = "";
  private String headerText = "";

  public void setHeaderMode(int mode) {
    headerMode = mode;
  }

  public void setContentType(String value) {
    contentType = value;
  }

  public void setContentTypeParams(String value) {
    contentTypeParams = value;
  }

  public void setHeaderText(String value) {
    headerText = value;
  }

  public String getHeaderText() {
    if (headerMode == 3) {
      return headerText;
    }
    return "Content-Type: " + contentType + (contentTypeParams.isEmpty() ? "" : "; " + contentTypeParams) + "\r\n";
  }
}

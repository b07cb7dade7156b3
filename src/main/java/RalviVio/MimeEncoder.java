/*
 * Holds a message type, a body that starts as empty text, and a list of parts that callers fill
 * through the live vector getParts returns. The constructor arguments are not kept.
 */
package RalviVio;

import java.util.Vector;

/**
 * A MIME message being put together: its type, body and parts.
 */
public class MimeEncoder {
  private final Vector<MimePart> parts = new Vector<MimePart>();
  private int messageType;
  private String body = "";

  public MimeEncoder(Object owner, Object params) {
  }

  public void setMessageType(int type) {
    messageType = type;
  }

  public void setBody(String value) {
    body = value;
  }

  public String getBody() {
    return body;
  }

  public Vector<MimePart> getParts() {
    return parts;
  }

  public MimePart getPart(int index) {
    return parts.get(index);
  }
}

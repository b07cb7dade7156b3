package RalviVio;

import java.io.IOException;

/**
 * An I/O error with the component's error code.
 */
public class CodedIOException extends IOException {
  private final int code;

  public CodedIOException(int code, String message) {
    super(message);
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}

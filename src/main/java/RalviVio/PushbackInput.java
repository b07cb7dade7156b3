package RalviVio;

import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * An input that can take back what was read from it, up to 64 KiB.
 */
class PushbackInput extends PushbackInputStream {
  PushbackInput(InputStream in) {
    super(in, 65536);
  }
}

package RalviVio;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Writes JSON text piece by piece: objects, arrays, keys and values, with the commas between
 * them. A builder may also hold bare members or array items with no enclosing braces, which
 * appendRaw splices into another builder.
 */
class JsonBuilder {
  private final StringBuilder text = new StringBuilder();
  /** For each open level, the builder itself being the outermost, whether a value stands in it. */
  private final Deque<Boolean> filled = new ArrayDeque<Boolean>();
  private boolean afterKey;

  JsonBuilder() {
    reset();
  }

  JsonBuilder reset() {
    text.setLength(0);
    filled.clear();
    filled.push(false);
    afterKey = false;
    return this;
  }

  /** Puts the comma before a value or key that follows another in the same level. */
  private void separate() {
    if (filled.pop() && !afterKey) {
      text.append(',');
    }
    filled.push(true);
    afterKey = false;
  }

  JsonBuilder startObject() {
    return open('{');
  }

  JsonBuilder endObject() {
    return close('}');
  }

  JsonBuilder startArray() {
    return open('[');
  }

  JsonBuilder endArray() {
    return close(']');
  }

  private JsonBuilder open(char bracket) {
    separate();
    text.append(bracket);
    filled.push(false);
    return this;
  }

  private JsonBuilder close(char bracket) {
    filled.pop();
    text.append(bracket);
    return this;
  }

  JsonBuilder key(String name) {
    separate();
    text.append(JsonDocument.quote(name)).append(':');
    afterKey = true;
    return this;
  }

  /** A member whose value is a string (null for a null value). */
  JsonBuilder put(String name, String value) {
    return key(name).addValue(value);
  }

  /** A member whose value is a string when quoted is set, else JSON text as it is. */
  JsonBuilder putValue(String name, String value, boolean quoted) {
    key(name);
    return quoted ? addValue(value) : appendRaw(value);
  }

  /** A string value (null for a null value). */
  JsonBuilder addValue(String value) {
    return appendRaw(value == null ? "null" : JsonDocument.quote(value));
  }

  /** JSON text as it is, in the place of one value. */
  JsonBuilder appendRaw(String json) {
    separate();
    text.append(json);
    return this;
  }

  @Override
  public String toString() {
    return text.toString();
  }
}

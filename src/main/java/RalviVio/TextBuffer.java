package RalviVio;

import java.nio.charset.StandardCharsets;

/**
 * A growable text that also carries binary data: each char holds one byte (0 to 255), so
 * getBytes gives the bytes that were appended.
 */
public class TextBuffer {
  private final StringBuilder text = new StringBuilder();

  public void setText(String value) {
    text.setLength(0);
    if (value != null) {
      text.append(value);
    }
  }

  public String getText() {
    return text.toString();
  }

  public void clear() {
    text.setLength(0);
  }

  public int length() {
    return text.length();
  }

  public TextBuffer append(String value) {
    text.append(value);
    return this;
  }

  public TextBuffer append(char value) {
    text.append(value);
    return this;
  }

  /** Appends the number as decimal text. */
  public TextBuffer append(int value) {
    text.append(value);
    return this;
  }

  /** Appends the byte itself. */
  public TextBuffer append(byte value) {
    text.append((char) (value & 255));
    return this;
  }

  public TextBuffer append(TextBuffer value) {
    text.append(value.text);
    return this;
  }

  public TextBuffer appendInt(int value) {
    return append(value);
  }

  /** Appends the first length chars of the value. */
  public TextBuffer appendText(String value, int length) {
    text.append(value, 0, length);
    return this;
  }

  /** Appends a column of a row: the value, after its label when it has one. */
  public TextBuffer appendColumn(String label, String value) {
    if (label != null && !label.isEmpty()) {
      text.append(label).append('=');
    }
    text.append(value == null ? "" : value);
    return this;
  }

  /** The chars as bytes, one each. */
  public byte[] getBytes() {
    return text.toString().getBytes(StandardCharsets.ISO_8859_1);
  }

  public boolean contains(String value) {
    return text.indexOf(value) >= 0;
  }

  public boolean contentEquals(String value) {
    return text.toString().equals(value);
  }

  public String get() {
    return getText();
  }

  public String getString() {
    return getText();
  }

  public String getValue() {
    return getText();
  }

  public void set(String value) {
    setText(value);
  }

  public void setString(String value) {
    setText(value);
  }

  public void setValue(String value) {
    setText(value);
  }

  /** Holds the bytes, one char each. */
  public void setBytes(byte[] bytes) {
    setBytes(bytes, bytes.length);
  }

  public void setBytes(byte[] bytes, int length) {
    setText(new String(bytes, 0, length, StandardCharsets.ISO_8859_1));
  }

  public char charAt(int index) {
    return text.charAt(index);
  }

  public TextBuffer appendChar(char c) {
    return append(c);
  }

  /** Replaces every occurrence of the text. */
  public void replace(String target, String replacement) {
    setText(getText().replace(target, replacement));
  }

  public boolean startsWith(String prefix) {
    return getText().startsWith(prefix);
  }

  public String substringFrom(int index) {
    return text.substring(index);
  }

  public boolean equalsText(String value) {
    return contentEquals(value);
  }

  /** Whether the text is the value, ignoring case (names of algorithms). */
  public boolean sameAs(String value) {
    return getText().equalsIgnoreCase(value);
  }

  /** Equal to a String or a TextBuffer of the same text. */
  @Override
  public boolean equals(Object o) {
    return o instanceof String ? contentEquals((String) o)
        : o instanceof TextBuffer && contentEquals(((TextBuffer) o).getText());
  }

  @Override
  public int hashCode() {
    return getText().hashCode();
  }

  @Override
  public String toString() {
    return text.toString();
  }
}

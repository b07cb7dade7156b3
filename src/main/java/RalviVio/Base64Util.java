package RalviVio;

import java.nio.charset.Charset;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes the base64 encoded words of a header value (RFC 2047, =?charset?B?text?=); the rest of
 * the value stays as it is.
 */
final class Base64Util {
  private static final Pattern WORD = Pattern.compile("=\\?([^?]+)\\?[Bb]\\?([^?]*)\\?=");

  private Base64Util() {
  }

  static String decode(String value) {
    Matcher m = WORD.matcher(value);
    StringBuffer out = new StringBuffer();
    while (m.find()) {
      String text;
      try {
        text = new String(Base64.getDecoder().decode(m.group(2)), Charset.forName(m.group(1)));
      } catch (RuntimeException e) {
        text = m.group();
      }
      m.appendReplacement(out, Matcher.quoteReplacement(text));
    }
    m.appendTail(out);
    return out.toString();
  }
}

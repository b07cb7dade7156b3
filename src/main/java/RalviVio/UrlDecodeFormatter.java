package RalviVio;

/**
 * Converts a string to a URL-decoded string.
 */
public class UrlDecodeFormatter extends BaseFormatter implements Function {
  /**
   * Returns the information about the formatter.
   */
  @Override
  public String getInfo() {
    // The formatter name is written out as urldecode here rather than taken from
    // StringUtil.getFormatterName.
    return "<rsb:info title='[rss:attr | "
         + "urldecode()"
         + "]' desc='Converts the attribute value to a URL decoded string.'>"
         + "<ns prefix=HTML             name=http://www.vendor.example/formatters/html />"
         + "<output desc='The result of URL decoding.'/>"
         + "</rsb:info>";
  }

  /**
   * Implements the formatter.
   *
   * @param input The input string.
   * @param args The parameters.
   * @return The resulting string.
   * @throws FunctionException If the formatter fails.
   */
  @Override
  public String format(String input, String[] args) throws FunctionException  {
    // args are ignored; the input goes straight to StringUtil.urlDecode, so its handling of null
    // and malformed escapes applies.
    return StringUtil.urlDecode(input);
  }
}

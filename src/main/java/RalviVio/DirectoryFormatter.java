package RalviVio;

/**
 * DirectoryFormatter returns the directory name given a path.
 */
public class DirectoryFormatter extends BaseFormatter implements Function {
  /**
   * Returns the information about the formatter.
   */
  @Override
  public String getInfo() {
    return "<rsb:info title='[rss:attr | "
         + StringUtil.getName(this)
         + "()]' desc='Returns the directory name from the path represented by the attribute value.'>"
         + "<ns prefix='Path'           name='http://www.vendor.example/formatters/path' />"
         + "<output desc='The directory name.'/>"
         + "</rsb:info>";
  }

  /**
   * Returns the directory part of a path.
   * @param input The input string (the attribute value).
   * @param args The parameters.
   * @return The resulting string.
   */
  @Override
  public String format(String input, String[] args) throws FunctionException {
    // Null or empty input gives an empty string without calling the directory lookup.
    if (StringUtil.isEmpty(input))
      return "";

    try {
      return StringUtil.getDirectoryName(input);
    } catch (Exception e){
      // Fall back to cutting the path at the last separator.
      int c = Math.max(input.lastIndexOf("\\"), input.lastIndexOf("/"));
      // With no separator the whole input is kept; e.g. "a/b\c" cuts at index 3 and gives "a/b".
      String s = (c < 0) ? input : input.substring(0, c);

      // A bare "." or ".." left over means there is no directory part.
      if (s.equals("..") || s.equals("."))
        s = "";
      return s;
    }
  }
}

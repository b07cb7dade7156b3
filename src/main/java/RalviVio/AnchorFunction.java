/*
 * Formatter function that wraps the input text in an HTML named anchor, escaping the anchor name
 * for a double-quoted attribute. getInfo describes its single required url parameter, and format
 * builds the markup from the first argument.
 */
package RalviVio;

public class AnchorFunction extends BaseFormatter implements Function {
    @Override
    public String getInfo() {
        return "<rsb:info title='[rss:attr | " + StringUtil.getName(this) + "(url)]' desc='Creates a named anchor.'>" + "<ns prefix=HTML             name=http://www.vendor.example/formatters/html />" + "<input name='url' desc='The location of the resource.' required='true' /> " + "<output desc='The named anchor.' />" + "</rsb:info>";
    }
    @Override
    public String format(final String s, final String[] array) throws FunctionException {
        // At least one argument is required; any arguments after the first are ignored.
        if (array.length < 1) {
            throw new FunctionException(StringUtil.getName(this), "You must set one parameter.");
        }
        // Only the name is escaped, and the text is inserted as given; for example, format("Top",
        // {"a\"b"}) returns <a name="a&quot;b">Top</a>.
        return "<a name=\"" + escapeAttribute(array[0]) + "\">" + s + "</a>";
    }
    /**
     * Escapes a value for a double-quoted attribute, one character at a time, so the output is
     * never escaped twice. For example, a"b<c becomes a&quot;b&lt;c. A null value yields null.
     */
    private static String escapeAttribute(final String value) {
        if (value == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); ++i) {
            final char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}

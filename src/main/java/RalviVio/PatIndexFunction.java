/*
 * Evaluates a PATINDEX-style scalar: a SQL-like pattern using % and _ is turned into a regular
 * expression, and the 1-based start of the first match in the expression is returned as a string,
 * or "0" if there is no match.
 */
package RalviVio;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatIndexFunction extends ScalarFunction implements Function
{
    @Override
    public String getDescription() {
        return "<rsb:info title='PATINDEX(pattern, expression)' desc='Returns the starting position of the first occurrence of the pattern in the expression. Returns 0 if the pattern is not found.'><ns prefix=SqlString         name=http://www.formatters.example/formatters/string /><input name='pattern' desc='The character expression that contains the sequence to be found. The wild-card character % can be used only at the start or end of the expression.' req='true'/><input name='expression' desc='The expression, typically a column, to search for the pattern.' req='true'/><output desc='The starting position of the first occurrence of the pattern in the expression.' xs:type='int'/></rsb:info>";
    }
    
    @Override
    public String evaluate(final String[] exprs) throws FunctionException {
        // A null or empty pattern, or a null expression, yields null rather than "0".
        if (exprs[0] == null || exprs[0].length() <= 0 || exprs[1] == null) {
            return null;
        }
        final String pattern = exprs[0];
        boolean anyChar1 = false;
        boolean anyChar2 = false;
        if (pattern.startsWith("%")) {
            anyChar1 = true;
        }
        if (pattern.endsWith("%")) {
            anyChar2 = true;
        }
        // A % leaves that end open; the other end is anchored. Without any % nothing is found.
        String regex;
        if (anyChar1 && anyChar2) {
            // A pattern of only "%" leaves an empty regex, which matches at index 0 and so returns
            // "1".
            regex = pattern.length() > 1 ? pattern.substring(1, pattern.length() - 1) : "";
        }
        else if (anyChar1 && !anyChar2) {
            // For example, "%ab_" gives "ab_$", which the loop below compiles to a quoted a, a
            // quoted b, "." and a literal $ anchor.
            regex = pattern.substring(1) + "$";
        }
        else if (!anyChar1 && anyChar2) {
            regex = "^" + pattern.substring(0, pattern.length() - 1);
        }
        else {
            return "0";
        }
        // Underscore becomes ".", exactly one character. The anchors added above stay; every other
        // character is matched as itself.
        final StringBuffer exp = new StringBuffer();
        for (int i = 0; i < regex.length(); ++i) {
            final char c = regex.charAt(i);
            if (c == '_') {
                exp.append(".");
            }
            else if ((i == 0 && !anyChar1) || (i == regex.length() - 1 && !anyChar2)) {
                exp.append(c);
            }
            else {
                exp.append(Pattern.quote(String.valueOf(c)));
            }
        }
        final Pattern p = Pattern.compile(exp.toString());
        final Matcher m = p.matcher(exprs[1]);
        if (m.find()) {
            // m.start() is 0-based, so adding 1 gives the position; "%ab_" against "xxabc" matches
            // at index 2 and returns "3".
            return "" + (m.start() + 1);
        }
        return "0";
    }
}

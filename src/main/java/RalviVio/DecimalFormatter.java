/*
 * Turns a numeric string into a US-formatted decimal string with a fixed number of fraction
 * digits, taken from the first parameter.
 */
package RalviVio;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

// Formats numeric strings as decimal numbers with configurable decimal place count.
public class DecimalFormatter extends BaseFormatter implements Function
{
    /**
     * The documented default of 2 matches the fallback count used in format.
     */
    @Override
    public String getInfo()
    {
        return "<rsb:info title='[rss:attr | decimal([integer_count])]' desc='Returns the numeric value "
                + "formatted as a decimal number.'>"
                + "<ns prefix=String         name=http://www.vendor.example/formatters/string />"
                + "<input name='count' desc='The optional number that indicates how many places to the"
                + " right of the decimal are displayed. Default is 2.' default='2'/>"
                + "<output desc='The original value formated as decimal.'/>"
                + "</rsb:info>";
    }

    // Applies decimal formatting, rounding half up to the requested number of decimal places.
    @Override
    public String format(String input, String params[])
        throws RalviVio.FunctionException
    {
        int count = 2;
        if (params != null && params.length > 0)
        {
            count = StringUtil.parseInt(params[0], 2);
        }
        double originalValue = StringUtil.toDouble(input, 0.0);
        double value = originalValue;
        NumberFormat formatter = NumberFormat.getInstance(Locale.US);
        // A negative count skips rounding and leaves the formatter's default fraction digits.
        if (count >= 0)
        {
            formatter.setMaximumFractionDigits(count);
            formatter.setMinimumFractionDigits(count);
            // Building from Double.toString rounds the written digits, so 2.345 with count 2
            // becomes 2.35, whereas new BigDecimal(2.345) would hold 2.34499... and round down.
            BigDecimal bigDecimal = new BigDecimal(Double.toString(value));
            bigDecimal = bigDecimal.setScale(count, BigDecimal.ROUND_HALF_UP);
            value = bigDecimal.doubleValue();
        }
        // Grouping stays on, so 1234.5 with count 2 prints 1,234.50.
        return formatter.format(value);
    }
}

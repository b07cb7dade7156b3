/*
 * Implements a STR function: evaluate turns a numeric string into text that fits an optional total
 * length, default 10, with an optional decimal count capped at 16. A minus sign takes one place,
 * and an integer part too wide for the rest is replaced by asterisks. Otherwise a fraction,
 * rounded half up, is appended to as many places as both the remaining width and the decimal count
 * allow. The result is not padded out to the length.
 */
package RalviVio;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class StrFunction extends ScalarFunction implements Function
{
    @Override
	public String getDescription() 
	{
		StringBuffer sb = new StringBuffer();

		sb.append("<rsb:info title='STR ( float_expression [ , integer_length [ , integer_decimal ] ] )' desc='");
		sb.append("Returns the character data converted from the numeric data. For example, STR(123.45, 6, 1) returns 123.5.'>");
		sb.append("<ns prefix=SqlString         name=http://www.provider.example/formatters/string />");		
		sb.append("<input name='float_expression' desc='The float expression.' req='true' />");
		sb.append("<input name='length' desc='The optional total length to return. This includes decimal point, "); 
		sb.append("sign, digits, and spaces. The default is 10.'/>");
		sb.append("<input name='decimal' desc='The optional number of places to the right of the decimal point. The decimal must be less than or equal to 16.'/>");
		sb.append("<output desc='The string.'/>");
		sb.append("</rsb:info>");
		return sb.toString();
	}
    
    @Override
    public String evaluate(String[] args) throws FunctionException 
    {
        if (args.length < 1) 
        {
            throw ErrorFactory.createException("STR", "You must set one parameter.");
        }
        if (args.length > 3) 
        {
            throw ErrorFactory.createException("STR", "You can set at most three parameters.");
        }
        double num;
        try 
        {
            num = Double.parseDouble(args[0]);
        } 
        catch(Exception ex) 
        {
            throw ErrorFactory.createException("STR", "You must provide a number to convert.");
        }
        
        int length = 10;
 
        // An unparsable length stays -1 and is rejected; zero passes and yields null below.
        if (args.length > 1) 
        {
           length = -1;
            try 
            {
                length = Integer.parseInt(args[1]);
            } 
            catch (Exception e) 
            {
            	
            }
            if (length < 0) 
            {
                throw ErrorFactory.createException("STR", "You must specify a positive number for the length.");
            }
        }       
        if (length == 0) return null;

        // -1 means no decimal argument, which gives a result with no fraction at all.
        int decimal = -1;
        if (args.length > 2) 
        {
            try 
            {
                decimal = Integer.parseInt(args[2]);
            } 
            catch(Exception e) 
            {
            	
            }
            if (decimal < 0) 
            {
                throw ErrorFactory.createException("STR", "You must provide a positive number for the decimal parameter.");
            }
            if (decimal > 16) 
            {
                decimal = 16;
            }
        }
       
        String sign = ""; 
        if (num < 0) 
        {
            sign = "-";
            num = Math.abs(num);
            // The sign takes one place of the length: STR(-5, 2) leaves one place, fits "5" and
            // returns "-5".
            length--;
        }

        long p0 = floorToLong(Math.floor(num));
        String pd = "";
        // STR(12345, 3) returns "***". For a negative number the asterisks fill only the length
        // left after the sign place, and no sign is emitted.
        if (longToString(p0).length() > length) 
        {
            while(length-- > 0) pd += "*";
            return pd;
        } 
        else 
        {
            pd = longToString(p0);
        }
        
        // zeros is the width left after the integer digits; the point needs one, so a fraction
        // needs at least two. For STR(123.45, 6, 1), zeros is 3, then 2 after the point, and the
        // rounding width is min(2, 1) = 1.
        int zeros = length - pd.length();
        if (decimal <= 0) return sign + pd;  
        if (zeros <= 1) return sign + pd;

        zeros--;
        double p1 = num % 1.0;

        // Rounded to the digits that are shown, which the length may keep below decimal.
        p1 = roundHalfUp(Math.min(zeros, decimal), p1);
        // A fraction that rounds up to 1 carries into the integer part: STR(123.95, 6, 1) gives
        // "124.0".
        if (p1 >= 1.0) { pd = longToString(p0 + 1); p1 -= 1.0; }
        pd += ".";
        
        // For STR(123.45, 6, 1) the fraction rounds to 0.5, and (0.5 + 1) * 10 = 15 gives "5", so
        // the result is "123.5".
        int r = Math.min(zeros, decimal);
        // Adding 1 keeps leading zeros. With r = 4 and fraction 0.0625, 1.0625 * 10000 is 10625,
        // and substring(1) gives "0625". The fraction is already rounded to r digits, so the
        // product is rounded, not floored: (0.57 + 1) * 100 is 156.99999999999997.
        pd += longToString(Math.round((p1 + 1) * Math.pow(10, r))).substring(1);
        return sign + pd;
    }
    
    
	private static double roundHalfUp(int decimalPlace, double value) 
	{
		return new BigDecimal(value).setScale(decimalPlace,
				RoundingMode.HALF_UP).doubleValue();
	}
	
	/**
	 * Convenience method to truncate a double to a long
	 * 
	 * @param d the value to truncate
	 */
	private static long floorToLong(double d) 
	{
		// Truncates toward zero; callers pass a floored non-negative value, so this equals the
		// floor.
		return new Double(d).longValue();
	}
	
	private static String longToString(long v) 
	{
		return v + "";
	}
}

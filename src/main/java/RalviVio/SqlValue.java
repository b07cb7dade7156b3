package RalviVio;

import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;

/**
 * Holds a value already converted to the Java form for its SQL type from java.sql.Types, with an
 * optional name.
 */
class SqlValue
{
  private int type;
  private Object value;
  private String name;

  public SqlValue(int type, Object value)
  {
    this.type = type;
    this.value = convert(type, value);
  }

  public SqlValue(String name, int type, Object value)
  {
    this.type = type;
    this.value = convert(type, value);
    this.name = name;
  }

  /**
   * A null value stays null. A failed parse falls into the next case, so a DOUBLE that is not
   * numeric may be tried as a decimal, then a time, then a timestamp. The DATE/TIMESTAMP case ends
   * the chain by returning v unchanged.
   */
  private Object convert(int type, Object v)
  {
    if(v == null)
      return null;

    switch(type)
    {
      //String
      case Types.VARCHAR:
        if(v.getClass()==String.class)
          return v;
        else
          return v.toString();
      //Double, falls through to the decimal conversion when parsing fails
      case Types.DOUBLE:
        if(v.getClass()==Double.TYPE)
          return v;
        try
        {
          return Double.parseDouble(v.toString());
        }
        catch(Exception e)
        {
        }
      //Decimal, falls through to the time conversion when parsing fails
      case Types.DECIMAL:
        if(v.getClass()==Number.class)
          return v;
        try
        {
          DecimalFormat nf = new DecimalFormat();
          nf.setParseBigDecimal(true);

          // Parsing stops at the first character it cannot use ("12abc" gives 12) and throws
          // when nothing parses at index 0.
          return nf.parse(v.toString());
        }
        catch(Exception ee)
        {
        }
      //Time, falls through to the timestamp conversion when parsing fails
      case Types.TIME:
        if(v.getClass() == Time.class)
          return v;
        try
        {
          return Time.valueOf(v.toString());
        }
        catch(Exception ex){}
      // DATE and TIMESTAMP values both become Timestamp.
      case Types.DATE:
      case Types.TIMESTAMP:
        if(v.getClass()==Timestamp.class)
          return v;
        try
        {
          return new Timestamp(DateParser.parse(v.toString()).toDate().getTime());
        }
        catch(Exception e)
        {
          return v;
        }
      //Integer, falls through to the boolean conversion when parsing fails
      case Types.TINYINT:
      case Types.BIGINT:
      case Types.INTEGER:
      case Types.SMALLINT:
        // Booleans map to 1/0. Other values must parse as an int (a long for BIGINT), so "true"
        // given for INTEGER fails here and reaches the BOOLEAN case, which yields 1.
        try
        {
          if ((v.getClass() == Boolean.class) || (v.getClass() == Boolean.TYPE))
            return ((Boolean) v).booleanValue() ? 1 : 0;
          else if (type == Types.BIGINT)
            return Long.parseLong(v.toString());
          else
            return Integer.parseInt(v.toString());
        }
        catch(Exception e){}
      // Object vs. String, we may get both "true" (convert to 1) and "false" (0)
      case Types.BOOLEAN:
        // "true" and "false" match in any letter case. Other strings and other objects are
        // returned unchanged.
        if(v.getClass()==String.class)
        {
          if(StringUtil.equalsIgnoreCase("true", v.toString()))
            return 1;
          if(StringUtil.equalsIgnoreCase("false", v.toString()))
            return 0;
        }
        else
          if(v.getClass()==Boolean.class)
            return ((Boolean)v).booleanValue()?1:0;

        break;
      default:
        return v;
    }

    return v;
  }

  public int getType(){return type;}
  public Object getValue(){return value;}
  public String getName(){return name;}
  public void setName(String name){this.name = name;}

  public boolean hasName()
  {
    // A name counts only when it is non-null and non-empty.
    return name != null && name.length() > 0;
  }
}

/*
 * Maps each SQL aggregate name to a function that takes a group's values as strings and gives one
 * string, or null. COUNT gives how many values it was given. SUM and AVG add the values as
 * BigDecimal and fail on the first value that is not a number. MIN and MAX share one class, which
 * turns a single comparison around by a sign.
 */
package RalviVio;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.HashMap;

/**
 * The aggregate functions, by SQL name. Each is given the values of its argument over the rows
 * of a group, NULLs left out (for COUNT(*), one value per row).
 */
public class AggregateFunctions extends HashMap<String, Function> {
  public AggregateFunctions() {
    put("COUNT", new Aggregate("COUNT(expression)", "the number of values") {
      @Override
      public String evaluate(String[] values, String[] params) {
        return String.valueOf(values.length);
      }
    });
    put("SUM", new Aggregate("SUM(expression)", "the sum of the values, or NULL for none") {
      @Override
      public String evaluate(String[] values, String[] params) throws FunctionException {
        // No values gives NULL rather than "0".
        return values.length == 0 ? null : sum(values).toPlainString();
      }
    });
    put("AVG", new Aggregate("AVG(expression)", "the average of the values, or NULL for none") {
      @Override
      public String evaluate(String[] values, String[] params) throws FunctionException {
        // The quotient keeps 16 significant digits, then loses trailing zeros: 1, 1, 2 gives 4/3 =
        // 1.333333333333333, and 2, 2 gives 2.
        return values.length == 0 ? null
            : sum(values).divide(new BigDecimal(values.length), MathContext.DECIMAL64)
                .stripTrailingZeros().toPlainString();
      }
    });
    put("MIN", new Extreme("MIN", -1));
    put("MAX", new Extreme("MAX", 1));
  }

  private abstract static class Aggregate implements Function {
    private final String description;

    Aggregate(String title, String result) {
      // The description is an rsb:info tag, so the title and result text end up inside its quoted
      // attributes.
      description = "<rsb:info title='" + title + "' desc='Returns " + result + " of a group.'/>";
    }

    @Override
    public String getDescription() {
      return description;
    }

    static BigDecimal sum(String[] values) throws FunctionException {
      BigDecimal sum = BigDecimal.ZERO;
      for (String v : values) {
        try {
          // Each value is trimmed before parsing, so " 5 " adds 5.
          sum = sum.add(new BigDecimal(v.trim()));
        } catch (NumberFormatException e) {
          throw new FunctionException("Aggregate", "The value '" + v + "' is not a number.");
        }
      }
      return sum;
    }
  }

  /** MIN (sign -1) or MAX (sign 1), comparing numbers as numbers and text ignoring case. */
  private static class Extreme extends Aggregate {
    private final int sign;

    Extreme(String name, int sign) {
      // The result text carries its own trailing comma, so MIN reads "Returns the least value, or
      // NULL for none, of a group."
      super(name + "(expression)", "the " + (sign < 0 ? "least" : "greatest") + " value, or NULL for none,");
      this.sign = sign;
    }

    @Override
    public String evaluate(String[] values, String[] params) {
      String best = null;
      for (String v : values) {
        // The first value always becomes best; a later one replaces it only when the comparison
        // times sign is positive, so a tie keeps the earlier value and no values gives null.
        if (best == null || LocalQueryExecutor.compare(v, best) * sign > 0) {
          best = v;
        }
      }
      return best;
    }
  }
}

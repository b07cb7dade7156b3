package RalviVio;

import java.util.Set;
import java.util.TreeSet;

/**
 * The rewrites to apply to a query before it runs: "CoalesceToCase" turns COALESCE(a, b, ...)
 * into CASE WHEN a IS NOT NULL THEN a ... END.
 */
public class NormalizationSettings {
  public static final String COALESCE_TO_CASE = "CoalesceToCase";

  private final Set<String> options = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

  /**
   * Reads a comma-separated list of rewrites; null when it names none.
   *
   * @throws ParseException for a name that is no rewrite
   */
  public static NormalizationSettings parse(String text) {
    NormalizationSettings settings = new NormalizationSettings();
    for (String option : text == null ? new String[0] : text.split(",")) {
      if (!option.trim().isEmpty()) {
        if (!option.trim().equalsIgnoreCase(COALESCE_TO_CASE)) {
          throw new ParseException("'" + option.trim() + "' is not a normalization option.");
        }
        settings.options.add(option.trim());
      }
    }
    return settings.options.isEmpty() ? null : settings;
  }

  public boolean isEnabled(String option) {
    return options.contains(option);
  }
}

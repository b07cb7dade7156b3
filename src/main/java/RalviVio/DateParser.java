package RalviVio;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * A date and time of day, read from the text forms the program meets.
 */
public class DateParser {
  private final LocalDateTime value;

  public DateParser(LocalDateTime value) {
    this.value = value;
  }

  public DateParser(Date date) {
    this(LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault()));
  }

  /**
   * Reads yyyy-MM-dd, optionally followed by a time (after a blank or a T) with seconds,
   * fractions and a Z or +hh:mm offset, which is turned into local time.
   *
   * @throws ApiException when the text is none of these
   */
  public static DateParser parse(String text) {
    String t = text.trim().replace(' ', 'T');
    try {
      if (t.length() == 10) {
        return new DateParser(LocalDateTime.parse(t + "T00:00:00"));
      }
      if (t.endsWith("Z") || t.matches(".*T.*[+-]\\d\\d:?\\d\\d$")) {
        return new DateParser(OffsetDateTime.parse(t, DateTimeFormatter.ISO_OFFSET_DATE_TIME)
            .atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime());
      }
      return new DateParser(LocalDateTime.parse(t));
    } catch (DateTimeParseException e) {
      throw new ApiException("Date", "'" + text + "' is not a date.");
    }
  }

  public Date toDate() {
    return Date.from(value.atZone(ZoneId.systemDefault()).toInstant());
  }
}

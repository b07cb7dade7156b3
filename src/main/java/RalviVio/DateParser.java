package RalviVio;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * A date and time of day in local time, read from the text forms the program meets, written in
 * the program's patterns, and moved by days and years.
 */
public class DateParser {
  private LocalDateTime value;

  /** Now. */
  public DateParser() {
    this(LocalDateTime.now());
  }

  /** A date and time; month runs from 1. */
  public DateParser(int year, int month, int day, int hour, int minute, int second) {
    this(LocalDateTime.of(year, month, day, hour, minute, second));
  }

  public DateParser(LocalDateTime value) {
    this.value = value;
  }

  public static DateParser now() {
    return new DateParser();
  }

  /** The time in ticks of 100 nanoseconds since 1970. */
  public long getTicks() {
    java.time.Instant i = value.atZone(ZoneId.systemDefault()).toInstant();
    return i.getEpochSecond() * 10000000L + i.getNano() / 100;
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

  /**
   * Reads a date as parse(text) does; utc reads a time without an offset as UTC. With
   * mustParse unset, text that is not a date gives null.
   *
   * @throws ApiException when mustParse is set and the text is not a date
   */
  public static DateParser parse(String text, boolean utc, boolean mustParse) {
    try {
      String t = text.trim().replace(' ', 'T');
      if (utc && t.length() > 10 && !t.endsWith("Z") && !t.matches(".*T.*[+-]\\d\\d:?\\d\\d$")) {
        return parse(t + "Z");
      }
      return parse(text);
    } catch (ApiException e) {
      if (mustParse) {
        throw e;
      }
      return null;
    }
  }

  /**
   * The date in a pattern of the program: DateTimeFormatter letters, with zzz for the local
   * offset (+hh:mm) and fff for milliseconds.
   */
  public String format(String pattern) {
    return value.atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern(pattern.replace("zzz", "xxx").replace("fff", "SSS")));
  }

  public int getYear() {
    return value.getYear();
  }

  /** The month, from 1. */
  public int getMonth() {
    return value.getMonthValue();
  }

  public int getDay() {
    return value.getDayOfMonth();
  }

  /** The day of the week, 0 for Sunday to 6 for Saturday. */
  public int getDayOfWeek() {
    return value.getDayOfWeek().getValue() % 7;
  }

  public void addDays(int days) {
    value = value.plusDays(days);
  }

  public void addYears(int years) {
    value = value.plusYears(years);
  }

  public Date toDate() {
    return Date.from(value.atZone(ZoneId.systemDefault()).toInstant());
  }
}

package RalviVio;

/**
 * A catalog of translated messages, keyed by their English text.
 */
public interface MessageSource {
  String translate(String lang, String message);
}

package RalviVio;

/**
 * The names under which a client sends its auth token: an HTTP header, or a query parameter
 * (written with a leading "@").
 */
final class AuthParams {
  static final String tokenHeaderName = "x-authtoken";
  static final String tokenQueryName = "authtoken";

  private AuthParams() {
  }
}

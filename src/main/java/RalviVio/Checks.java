package RalviVio;

public final class Checks {
  private Checks() {
  }

  /**
   * Throws an ApiException with the message when the condition does not hold.
   */
  public static void isTrue(boolean condition, String message) {
    if (!condition) {
      throw new ApiException(message);
    }
  }
}

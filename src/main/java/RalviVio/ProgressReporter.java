package RalviVio;

/**
 * What the XML encryption helpers report their progress and messages through.
 */
public interface ProgressReporter {
  /** Reports percent of the range of the current step. */
  void reportStepProgress(int percent, int reserved);

  void reportMessage(String message);
}

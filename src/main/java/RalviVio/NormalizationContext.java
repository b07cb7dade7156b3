package RalviVio;

/**
 * What a normalization records: whether it changed the statement.
 */
public class NormalizationContext {
  private boolean changed;

  public boolean isChanged() {
    return changed;
  }

  void setChanged(boolean changed) {
    this.changed = changed;
  }
}

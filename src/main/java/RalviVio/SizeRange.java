package RalviVio;

/**
 * The sizes in bits an algorithm takes: from min to max in steps of step (0 when min is the only
 * size).
 */
public class SizeRange {
  private final int min;
  private final int max;
  private final int step;

  public SizeRange(int min, int max, int step) {
    this.min = min;
    this.max = max;
    this.step = step;
  }

  public int getMin() {
    return min;
  }

  public int getMax() {
    return max;
  }

  public int getStep() {
    return step;
  }
}

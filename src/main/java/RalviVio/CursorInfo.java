package RalviVio;

/**
 * Where a cursor stands: the position of its current row (from 0, -1 before the first) and the
 * row.
 */
public class CursorInfo {
  private final int position;
  private final DataRow row;

  public CursorInfo(int position, DataRow row) {
    this.position = position;
    this.row = row;
  }

  public int getPosition() {
    return position;
  }
}

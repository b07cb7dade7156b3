/*
 * Holds the fields of a success answer, each set once in the constructor and only read through its
 * getter afterward.
 */
package RalviVio;

/**
 * A success answer: affected rows, last insert id, status flags and a message.
 */
public class OkPacket {
  private final long affectedRows;
  private final long insertId;
  private final int status;
  private final String message;

  /**
   * The empty answer reports zero affected rows, zero insert id, zero status and an empty message.
   */
  public OkPacket() {
    this(0, 0, 0, "");
  }

  public OkPacket(long affectedRows, long insertId, int status, String message) {
    this.affectedRows = affectedRows;
    this.insertId = insertId;
    this.status = status;
    this.message = message;
  }

  public long getAffectedRows() {
    return affectedRows;
  }

  public long getInsertId() {
    return insertId;
  }

  public int getStatus() {
    return status;
  }

  public String getMessage() {
    return message;
  }
}

package RalviVio;

/**
 * The end of a list of packets: warnings and status flags.
 */
public class EofPacket {
  private final int warnings;
  private final int status;

  public EofPacket(int warnings, int status) {
    this.warnings = warnings;
    this.status = status;
  }

  public int getWarnings() {
    return warnings;
  }

  public int getStatus() {
    return status;
  }
}

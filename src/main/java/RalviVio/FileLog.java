package RalviVio;

import java.io.FileWriter;
import java.io.IOException;

/**
 * A log that appends each message to a file, on a line of its own with its level.
 */
public class FileLog {
  private final String file;

  public FileLog(String file) {
    this.file = file;
  }

  public void log(int level, String message) {
    try (FileWriter out = new FileWriter(file, true)) {
      out.write(level + " " + message + System.lineSeparator());
    } catch (IOException e) {
      // a log that cannot be written loses the message
    }
  }
}

package RalviVio;

import java.io.File;

/**
 * Where the program keeps its files: a directory given, or else "backend" in the user's home.
 */
public class ProgramEnvironment {
  private final String directory;

  public ProgramEnvironment(String directory) {
    this.directory = StringUtil.isEmpty(directory)
        ? new File(System.getProperty("user.home"), "backend").getPath() : directory;
  }

  public String getDirectory() {
    return directory;
  }
}

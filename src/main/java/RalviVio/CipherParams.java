package RalviVio;

/**
 * A range of key or block sizes of the AES algorithm object: a SizeRange.
 */
public class CipherParams extends SizeRange {
  public CipherParams(int min, int max, int step) {
    super(min, max, step);
  }
}

package RalviVio;

/**
 * An EC key as the engine takes it: the public point (X, Y), the private value, and the curve
 * (0 P-256, 1 P-384, 2 P-521).
 */
public class KeyParams {
  public byte[] publicX;
  public byte[] publicY;
  public byte[] privateKey;
  public int curve;
}

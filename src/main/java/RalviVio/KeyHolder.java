/*
 * Holds one EC key as a curve code and three byte arrays, each empty rather than null when
 * missing, so the presence checks only read array lengths. The setters and the copy methods store
 * their own copies of the arrays they are given, but the getters return the held arrays
 * themselves. setKey and copyTo move a key to and from the public-field KeyParams form.
 */
package RalviVio;

import java.util.Arrays;

/**
 * An EC key held by a component: its curve (0 P-256, 1 P-384, 2 P-521), public point and private
 * value (either may be missing).
 */
public class KeyHolder {
  private int curve;
  private byte[] x = new byte[0];
  private byte[] y = new byte[0];
  private byte[] d = new byte[0];

  public void clear() {
    curve = 0;
    x = new byte[0];
    y = new byte[0];
    d = new byte[0];
  }

  public boolean isEmpty() {
    // A key counts as empty only when both the public X and the private value are missing; Y is
    // not checked.
    return x.length == 0 && d.length == 0;
  }

  /** Whether it holds only the public point. */
  public boolean isPublic() {
    // Also true for an empty holder, because only the private value is tested.
    return d.length == 0;
  }

  public boolean isPrivateKeyEmpty() {
    return d.length == 0;
  }

  public int getCurve() {
    return curve;
  }

  public void setCurve(int value) {
    curve = value;
  }

  public byte[] getX() {
    return x;
  }

  public byte[] getY() {
    return y;
  }

  public byte[] getPublicX() {
    return x;
  }

  public byte[] getPublicY() {
    return y;
  }

  public byte[] getPrivateKey() {
    return d;
  }

  public void setX(byte[] b, int off, int len) {
    // Arrays.copyOfRange throws when off is negative, beyond b.length or len is negative; when off
    // + len passes the end, the copy is padded with zeros.
    x = Arrays.copyOfRange(b, off, off + len);
  }

  public void setY(byte[] b, int off, int len) {
    y = Arrays.copyOfRange(b, off, off + len);
  }

  public void setPrivateKey(byte[] b, int off, int len) {
    d = Arrays.copyOfRange(b, off, off + len);
  }

  public void copyFrom(KeyHolder other) {
    curve = other.curve;
    // Cloning keeps the two holders from sharing arrays, so a later setter on one does not change
    // the other.
    x = other.x.clone();
    y = other.y.clone();
    d = other.d.clone();
  }

  public void setKey(KeyParams key) {
    curve = key.curve;
    x = key.publicX == null ? new byte[0] : key.publicX.clone();
    y = key.publicY == null ? new byte[0] : key.publicY.clone();
    d = key.privateKey == null ? new byte[0] : key.privateKey.clone();
  }

  public void copyTo(KeyParams key) {
    key.curve = curve;
    key.publicX = x.clone();
    key.publicY = y.clone();
    key.privateKey = d.clone();
  }
}

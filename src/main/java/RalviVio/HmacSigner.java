/*
 * Computes an HMAC: the setters fill the key, data, algorithm and encoding flag, compute() runs a
 * JCE Mac over them, and getResult() returns that output, encoded when the flag is on.
 */
package RalviVio;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The HMAC of data with a key; algorithm 11 is HMAC-SHA1, 12 HMAC-SHA256. The result is base64
 * text when it is to be encoded.
 */
public class HmacSigner {
  private boolean encodeResult;
  private int algorithm = 11;
  private byte[] data = new byte[0];
  private byte[] key = new byte[0];
  private byte[] result = new byte[0];

  public HmacSigner(Object owner, Object context) {
  }

  public void setEncodeResult(boolean value) {
    encodeResult = value;
  }

  public void setAlgorithm(int value) {
    algorithm = value;
  }

  public void setData(byte[] value) {
    data = value;
  }

  public void setKey(byte[] value) {
    key = value;
  }

  public void compute() {
    try {
      String name = algorithm == 12 ? "HmacSHA256" : "HmacSHA1";
      Mac mac = Mac.getInstance(name);
      // SecretKeySpec refuses an empty key, and a single zero byte gives the same HMAC, since HMAC
      // pads keys with zeros to the block length.
      mac.init(new SecretKeySpec(key.length == 0 ? new byte[1] : key, name));
      result = mac.doFinal(data);
      result = encodeResult ? ByteUtil.encode(result, false) : result;
    } catch (Exception e) {
      throw new ApiException(ExceptionUtils.getMessage(e));
    }
  }

  public byte[] getResult() {
    return result;
  }
}

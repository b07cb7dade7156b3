package RalviVio;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * mysql_native_password: the stored form of a password is SHA1(SHA1(password)) in hex, and a
 * client proves it knows the password with SHA1(password) XOR SHA1(scramble, SHA1(SHA1(password))).
 */
public class SimplePasswordHasher implements PasswordHasher {
  private final byte[] response;
  private final byte[] scramble;
  private final String stored;

  public SimplePasswordHasher() {
    this(null, null, null);
  }

  /**
   * @param response the client's answer to the scramble
   * @param scramble the 20 bytes the server sent
   * @param stored   the stored form of the account's password
   */
  public SimplePasswordHasher(byte[] response, byte[] scramble, String stored) {
    this.response = response;
    this.scramble = scramble;
    this.stored = stored;
  }

  private static byte[] sha1(byte[]... parts) throws Exception {
    MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
    for (byte[] part : parts) {
      sha1.update(part);
    }
    return sha1.digest();
  }

  @Override
  public String hash(String password) throws Exception {
    if (password == null || password.isEmpty()) {
      return "";
    }
    return StringUtil.toHex(sha1(sha1(password.getBytes(StandardCharsets.UTF_8))));
  }

  /**
   * Whether the response proves the password; an empty response matches only an empty password.
   */
  public boolean verify() throws Exception {
    if (response == null || response.length == 0 || stored.isEmpty()) {
      return (response == null || response.length == 0) && stored.isEmpty();
    }
    byte[] doubleHash = StringUtil.fromHex(stored);
    byte[] mask = sha1(scramble, doubleHash);
    if (response.length != mask.length) {
      return false;
    }
    byte[] candidate = new byte[mask.length];
    for (int i = 0; i < mask.length; i++) {
      candidate[i] = (byte) (response[i] ^ mask[i]);
    }
    return MessageDigest.isEqual(sha1(candidate), doubleHash);
  }
}

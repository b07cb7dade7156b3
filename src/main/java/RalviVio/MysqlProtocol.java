package RalviVio;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

/**
 * The MySQL handshake: the scramble, the server's greeting, and the fields of the client's
 * response.
 */
public final class MysqlProtocol {
  public static final String PASSWORD_PLUGIN_NAME = "mysql_native_password";
  public static final String SERVER_VERSION = "5.7.44";
  private static final String[] PLUGINS = { PASSWORD_PLUGIN_NAME, "caching_sha2_password",
      "sha256_password", "mysql_clear_password", "mysql_old_password", "client_ed25519",
      "auth_gssapi_client", "dialog" };
  private static final SecureRandom RANDOM = new SecureRandom();

  private MysqlProtocol() {
  }

  private static byte[] scramble(int length) {
    byte[] s = new byte[length];
    for (int i = 0; i < length; i++) {
      s[i] = (byte) (1 + RANDOM.nextInt(127));
    }
    return s;
  }

  /** The first 8 bytes of the scramble; no byte is 0. */
  public static byte[] createScrambleStart() {
    return scramble(8);
  }

  /** The last 12 bytes of the scramble; no byte is 0. */
  public static byte[] createScrambleEnd() {
    return scramble(12);
  }

  /**
   * The greeting (protocol 10): version, connection id, scramble, capabilities (TLS and
   * transactions only when the flags say so), utf8, autocommit, mysql_native_password.
   */
  public static byte[] createHandshakePacket(byte sequence, int connectionId, byte[] scramble1,
      byte[] scramble2, boolean ssl, boolean transactions) throws IOException {
    int capabilities = 0x1 | 0x2 | 0x4 | 0x8 | 0x200 | 0x8000 | 0x10000 | 0x20000 | 0x80000
        | (ssl ? 0x800 : 0) | (transactions ? 0x2000 : 0);
    PacketBuffer p = new PacketBuffer();
    p.write(10);
    p.write(SERVER_VERSION.getBytes("US-ASCII"));
    p.write(0);
    PacketWriter.writeInt(p, connectionId, 4);
    p.write(scramble1);
    p.write(0);
    PacketWriter.writeInt(p, capabilities & 0xFFFF, 2);
    p.write(33);
    PacketWriter.writeInt(p, 0x0002, 2);
    PacketWriter.writeInt(p, capabilities >>> 16, 2);
    p.write(scramble1.length + scramble2.length + 1);
    p.write(new byte[10]);
    p.write(scramble2);
    p.write(0);
    p.write(PASSWORD_PLUGIN_NAME.getBytes("US-ASCII"));
    p.write(0);
    return PacketWriter.frame(sequence, p.toByteArray());
  }

  /**
   * The text up to the next NUL (or the end of the data), or null when no data is left.
   */
  public static String readString(PacketReader reader, String encoding, int maxBytesPerChar)
      throws UnsupportedEncodingException {
    if (!reader.hasMoreData()) {
      return null;
    }
    java.io.ByteArrayOutputStream text = new java.io.ByteArrayOutputStream();
    try {
      for (int b = reader.readByte(); b != 0; b = reader.hasMoreData() ? reader.readByte() : 0) {
        text.write(b);
      }
    } catch (IOException e) {
      // hasMoreData was checked, so nothing is missing.
    }
    return text.toString(encoding);
  }

  /**
   * A length-encoded integer.
   */
  public static long readLength(PacketReader reader) throws IOException {
    int first = reader.readByte();
    switch (first) {
      case 0xFB: return 0;
      case 0xFC: return reader.readShort();
      case 0xFD: return reader.readShort() | (long) reader.readByte() << 16;
      case 0xFE: return reader.readLong();
      default: return first;
    }
  }

  public static boolean isAuthPluginName(String name) {
    for (String p : PLUGINS) {
      if (p.equals(name)) {
        return true;
      }
    }
    return false;
  }
}

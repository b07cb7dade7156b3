package RalviVio;

import java.util.Base64;

/**
 * OpenPGP ASCII armor (RFC 4880, section 6): type 1 is a public key block, 2 a private key block.
 * The block carries the Version header when one is set, the data in base64 and its CRC-24.
 */
final class ArmorEncoder {
  private ArmorEncoder() {
  }

  static void encode(TextBuffer out, byte[] data, int length, int type) {
    String kind = type == 2 ? "PRIVATE KEY BLOCK" : "PUBLIC KEY BLOCK";
    out.append("-----BEGIN PGP ").append(kind).append("-----\r\n");
    if (!PgpUtil.isEmpty(PgpUtil.getVersionHeader())) {
      out.append("Version: ").append(PgpUtil.getVersionHeader()).append("\r\n");
    }
    out.append("\r\n");
    String base64 = Base64.getEncoder().encodeToString(java.util.Arrays.copyOf(data, length));
    for (int i = 0; i < base64.length(); i += 64) {
      out.append(base64.substring(i, Math.min(base64.length(), i + 64))).append("\r\n");
    }
    int crc = 0xB704CE;
    for (int i = 0; i < length; i++) {
      crc ^= (data[i] & 255) << 16;
      for (int bit = 0; bit < 8; bit++) {
        crc = (crc << 1 & 0x1000000) != 0 ? (crc << 1) ^ 0x1864CFB : crc << 1;
      }
    }
    crc &= 0xFFFFFF;
    out.append('=').append(Base64.getEncoder().encodeToString(new byte[] { (byte) (crc >> 16), (byte) (crc >> 8), (byte) crc }))
        .append("\r\n");
    out.append("-----END PGP ").append(kind).append("-----\r\n");
  }
}

/*
 * Writes a plain-text listing of key rings into a TextBuffer. Each primary key or subkey gets one
 * line, in ring order, followed by tab-indented lines for its user ids. Detailed mode adds the
 * fingerprint, the secret-key protection for secret rings, and one line per signature. Every line
 * ends with CRLF.
 */
package RalviVio;

import java.util.Iterator;
import java.util.Vector;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;

/**
 * A dump of keys: each key and subkey (id, algorithm, size, creation, validity), its user ids,
 * and, in detail, the fingerprints, the protection of secret parts and every signature.
 */
final class KeyFormatter {
  private KeyFormatter() {
  }

  static void format(TextBuffer out, Vector<KeyExporter> keys, boolean detailed) {
    for (KeyExporter key : keys) {
      for (Iterator<PGPPublicKey> i = key.ring.getPublicKeys(); i.hasNext();) {
        PGPPublicKey k = i.next();
        out.append(k.isMasterKey() ? "Key: " : "Subkey: ").append(KeyExporter.keyId(k.getKeyID())).append(' ')
            .append(PgpUtil.algorithmName(k.getAlgorithm())).append(' ').append(k.getBitStrength()).append(" bits, created ");
        PgpUtil.formatDate(k.getCreationTime().getTime(), "dd-MMM-yyyy HH:mm:ss", out);
        out.append(", expires ");
        PgpUtil.formatExpiration(k.getValidSeconds(), k.getCreationTime().getTime(), out);
        out.append(k.hasRevocation() ? ", revoked" : "").append("\r\n");
        if (detailed) {
          out.append("\tFingerprint: ").append(KeyExporter.hex(k.getFingerprint())).append("\r\n");
          if (key.ring instanceof PGPSecretKeyRing) {
            // A key in a secret ring with no matching secret key reports -1. Otherwise the
            // key-encryption algorithm id is printed, which is 0 when the secret part has no
            // passphrase.
            int protection = ((PGPSecretKeyRing) key.ring).getSecretKey(k.getKeyID()) == null ? -1
                : ((PGPSecretKeyRing) key.ring).getSecretKey(k.getKeyID()).getKeyEncryptionAlgorithm();
            out.append("\tSecret key protection: ").append(protection).append("\r\n");
          }
        }
        for (Iterator<String> ids = k.getUserIDs(); ids.hasNext();) {
          out.append("\tUserId: ").append(ids.next()).append("\r\n");
        }
        // The detailed flag sits in the loop condition, so in brief mode no signature is read at
        // all.
        for (Iterator<PGPSignature> sigs = k.getSignatures(); detailed && sigs.hasNext();) {
          PGPSignature s = sigs.next();
          // The type is printed in hex without padding, so a positive certification shows as 0x13.
          out.append("\tSignature: type 0x").append(Integer.toHexString(s.getSignatureType())).append(" by ")
              .append(KeyExporter.keyId(s.getKeyID())).append(' ').append(PgpUtil.hashName(s.getHashAlgorithm())).append(", ");
          PgpUtil.formatDate(s.getCreationTime().getTime(), "dd-MMM-yyyy HH:mm:ss", out);
          out.append("\r\n");
        }
      }
    }
  }
}

package RalviVio;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPKeyRing;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;

/**
 * The keys of keyring files (a public and a secret keyring in a folder, or one file of keys) or of
 * key data (binary or armored): each key with its public and secret part. In strict mode
 * (ContinueOnInvalidKey), data that cannot be read ends the reading instead of failing it.
 */
class KeyRing {
  private final Vector<PgpKey> keys = new Vector<PgpKey>();
  private KeyMonitor monitor;
  private boolean strictMode;

  void setMonitor(KeyMonitor monitor) {
    this.monitor = monitor;
  }

  boolean isStrictMode() {
    return strictMode;
  }

  void setStrictMode(boolean value) {
    strictMode = value;
  }

  private static File folder(String dir) {
    return new File(PgpUtil.isEmpty(dir) ? "." : dir);
  }

  /** Throws when the path is neither a key file nor a folder with one of the keyring files. */
  void validatePaths(String dir, String publicFile, String secretFile) {
    File d = folder(dir);
    if (!d.isFile() && !new File(d, publicFile).isFile() && !new File(d, secretFile).isFile()) {
      throw new ApiException(112, "The keyring was not found: " + d.getPath());
    }
  }

  /** Loads the keyring files of the folder, or the keys of the file. */
  void loadFiles(String dir, String publicFile, String secretFile) {
    clearKeys();
    File d = folder(dir);
    for (File f : d.isFile() ? new File[] { d } : new File[] { new File(d, publicFile), new File(d, secretFile) }) {
      if (f.isFile()) {
        try {
          add(parse(Files.readAllBytes(f.toPath())));
        } catch (IOException e) {
          throw new ApiException(e);
        }
      }
    }
  }

  void loadData(byte[] data, int length) {
    clearKeys();
    add(parse(Arrays.copyOf(data, length)));
  }

  /** The key rings of the data, binary or in armored blocks. */
  private List<PGPKeyRing> parse(byte[] data) {
    List<PGPKeyRing> rings = new ArrayList<PGPKeyRing>();
    String text = new String(data, StandardCharsets.ISO_8859_1);
    int begin = text.indexOf("-----BEGIN PGP");
    if (begin < 0) {
      read(new ByteArrayInputStream(data), rings);
    }
    while (begin >= 0) {
      int end = text.indexOf("-----END PGP", begin);
      end = end < 0 ? text.length() : text.indexOf('\n', end) < 0 ? text.length() : text.indexOf('\n', end) + 1;
      try (InputStream in = PGPUtil.getDecoderStream(new ByteArrayInputStream(data, begin, end - begin))) {
        read(in, rings);
      } catch (IOException e) {
        throw new ApiException(e);
      }
      begin = text.indexOf("-----BEGIN PGP", end);
    }
    return rings;
  }

  private void read(InputStream in, List<PGPKeyRing> rings) {
    PGPObjectFactory objects = new PGPObjectFactory(in, new BcKeyFingerprintCalculator());
    while (true) {
      Object o;
      try {
        o = objects.nextObject();
      } catch (IOException | RuntimeException e) {
        if (strictMode) {
          return;
        }
        throw new ApiException(101, "The key data is not valid: " + ExceptionUtils.getMessage(e));
      }
      if (o == null) {
        return;
      }
      if (o instanceof PGPKeyRing) {
        rings.add((PGPKeyRing) o);
      }
    }
  }

  /** Adds each ring as a part of the key it belongs to. */
  private void add(List<PGPKeyRing> rings) {
    for (PGPKeyRing ring : rings) {
      String id = KeyExporter.keyId(ring.getPublicKey().getKeyID());
      PgpKey key = null;
      for (PgpKey k : keys) {
        key = k.containsKeyId(id) ? k : key;
      }
      if (key == null) {
        key = new PgpKey();
        key.setMonitor(monitor);
        keys.add(key);
      }
      if (ring instanceof PGPSecretKeyRing) {
        key.setSecretKey(new KeyExporter(ring));
      } else if (key.hasPublicKey()) {
        try {
          key.setPublicKey(new KeyExporter(PGPPublicKeyRing.join((PGPPublicKeyRing) key.publicOrCreate().ring,
              (PGPPublicKeyRing) ring)));
        } catch (PGPException e) {
          throw new ApiException(e);
        }
      } else {
        key.setPublicKey(new KeyExporter(ring));
      }
    }
  }

  /** The first key ("*"), or the first whose key id or user id matches. */
  PgpKey findKey(String id) {
    for (PgpKey k : keys) {
      if ("*".equals(id) || k.containsKeyId(id) || k.containsKey(id)) {
        return k;
      }
    }
    return null;
  }

  Vector<PgpKey> getKeys() {
    return keys;
  }

  void clearKeys() {
    keys.clear();
  }

  void deleteKey(String id) {
    PgpKey key = findKey(id);
    if (key == null) {
      throw new ApiException(114, PgpUtil.getErrorMessage(114));
    }
    keys.remove(key);
  }

  /** Writes the public parts to the public keyring file of the folder, the secret parts to the secret one. */
  void saveKeyring(String dir, String publicFile, String secretFile) {
    File d = folder(dir);
    d.mkdirs();
    TextBuffer pub = new TextBuffer();
    TextBuffer sec = new TextBuffer();
    for (PgpKey k : keys) {
      if (k.hasPublicKey() || k.hasSecretKey()) {
        KeyExporter.exportBinary(k.publicOrCreate(), pub);
      }
      if (k.hasSecretKey()) {
        KeyExporter.exportBinary(k.secretOrCreate(), sec);
      }
    }
    try {
      Files.write(new File(d, publicFile).toPath(), pub.getBytes());
      Files.write(new File(d, secretFile).toPath(), sec.getBytes());
    } catch (IOException e) {
      throw new ApiException(e);
    }
  }

  void importKey(String dir, String publicFile, String secretFile, TextBuffer id, boolean importAll) {
    KeyRing other = new KeyRing();
    other.strictMode = strictMode;
    other.loadFiles(dir, publicFile, secretFile);
    take(other, id, importAll);
  }

  void importKeyData(byte[] data, int length, TextBuffer id, boolean importAll) {
    KeyRing other = new KeyRing();
    other.strictMode = strictMode;
    other.loadData(data, length);
    take(other, id, importAll);
  }

  /** Takes all keys of the other ring, or the one of the id; the id becomes that key's key id. */
  private void take(KeyRing other, TextBuffer id, boolean importAll) {
    PgpKey chosen = other.findKey(id.length() == 0 ? "*" : id.getText());
    if (chosen == null) {
      throw new ApiException(114, PgpUtil.getErrorMessage(114));
    }
    List<PGPKeyRing> rings = new ArrayList<PGPKeyRing>();
    for (PgpKey k : other.keys) {
      if (importAll || k == chosen) {
        if (k.hasPublicKey()) {
          rings.add(k.publicOrCreate().ring);
        }
        if (k.hasSecretKey()) {
          rings.add(k.secretOrCreate().ring);
        }
      }
    }
    add(rings);
    id.clear();
    chosen.writeKeyFlags(id);
  }

  /** Makes a key of the algorithm ("RSA" or "DSA"), protected by the passphrase with the cipher. */
  PgpKey createKey(String userId, String passphrase, int keySize, int subkeySize, int usage, String hash,
      String cipher, String algorithm, int validSeconds) {
    KeyExporter secret;
    try {
      secret = KeyExporter.generate(userId, null, keySize, (byte) ("DSA".equalsIgnoreCase(algorithm) ? 17 : 1), (byte) usage,
          PgpUtil.hashIdFromName(hash), validSeconds, subkeySize, (int) (System.currentTimeMillis() / 1000), true);
    } catch (CryptoException e) {
      throw new ApiException(e);
    }
    int cipherId = PgpUtil.symmetricIdFromName(cipher);
    secret.protectionAlgorithm = cipherId == 0 ? secret.protectionAlgorithm : cipherId;
    if (!PgpUtil.isEmpty(passphrase)) {
      secret.changePassphrase("", passphrase);
    }
    PgpKey key = new PgpKey();
    key.setSecretKey(secret);
    key.setPublicKey(new KeyExporter());
    secret.copyPublicKeyTo(key.publicOrCreate());
    key.setUserId(userId);
    key.setMonitor(monitor);
    keys.add(key);
    return key;
  }

  @Override
  public String toString() {
    StringBuilder s = new StringBuilder("Keys: " + keys.size() + "\r\n");
    for (PgpKey k : keys) {
      s.append(k.describe(false, true, true));
    }
    return s.toString();
  }
}

package RalviVio;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.bcpg.sig.RevocationKey;
import org.bouncycastle.bcpg.sig.RevocationReason;
import org.bouncycastle.bcpg.sig.TrustSignature;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.AsymmetricCipherKeyPairGenerator;
import org.bouncycastle.crypto.agreement.DHStandardGroups;
import org.bouncycastle.crypto.generators.DSAKeyPairGenerator;
import org.bouncycastle.crypto.generators.DSAParametersGenerator;
import org.bouncycastle.crypto.generators.ElGamalKeyPairGenerator;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.DHParameters;
import org.bouncycastle.crypto.params.DSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.DSAParameterGenerationParameters;
import org.bouncycastle.crypto.params.ElGamalKeyGenerationParameters;
import org.bouncycastle.crypto.params.ElGamalParameters;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRing;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketVector;
import org.bouncycastle.openpgp.operator.PBESecretKeyDecryptor;
import org.bouncycastle.openpgp.operator.PBESecretKeyEncryptor;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair;

/**
 * One OpenPGP key as a transferable key (RFC 4880): its public part (a public key ring) or its
 * secret part (a secret key ring). It is read, signed, changed and written through the Bouncy
 * Castle OpenPGP library; each change replaces the ring. Signing methods take the signing key
 * (a secret part) with its passphrase, and change this key.
 */
class KeyExporter {
  private static final SecureRandom RANDOM = new SecureRandom();
  PGPKeyRing ring;
  /** The cipher that a passphrase protects a secret part with when it has none yet. */
  int protectionAlgorithm = 9;

  KeyExporter() {
  }

  KeyExporter(PGPKeyRing ring) {
    this.ring = ring;
  }

  // ------------------------------------------------------------------ reading

  static String hex(byte[] bytes) {
    TextBuffer b = new TextBuffer();
    PgpUtil.appendHex(bytes, bytes.length, b);
    return b.getText();
  }

  static String keyId(long id) {
    return String.format("%016X", id);
  }

  private PGPPublicKey master() {
    return ring.getPublicKey();
  }

  private boolean isSecret() {
    return ring instanceof PGPSecretKeyRing;
  }

  private List<PGPPublicKey> publicKeys() {
    List<PGPPublicKey> keys = new ArrayList<PGPPublicKey>();
    ring.getPublicKeys().forEachRemaining(keys::add);
    return keys;
  }

  private static <T> List<T> list(Iterator<T> i) {
    List<T> l = new ArrayList<T>();
    i.forEachRemaining(l::add);
    return l;
  }

  private List<String> userIds() {
    return list(master().getUserIDs());
  }

  /** The latest self-signature of the user id, or null. */
  private PGPSignature selfSignature(String userId) {
    PGPSignature self = null;
    for (PGPSignature s : list(master().getSignaturesForID(userId))) {
      if (s.getKeyID() == master().getKeyID() && s.isCertification()
          && (self == null || s.getCreationTime().after(self.getCreationTime()))) {
        self = s;
      }
    }
    return self;
  }

  private PGPSignatureSubpacketVector selfSubpackets() {
    List<String> ids = userIds();
    PGPSignature self = ids.isEmpty() ? null : selfSignature(ids.get(0));
    return self == null ? null : self.getHashedSubPackets();
  }

  private List<PGPSignature> directSignatures() {
    return list(master().getKeySignatures());
  }

  void writePublicKey(TextBuffer buf) {
    try {
      PgpUtil.appendHex(master().getPublicKeyPacket().getEncoded(), Integer.MAX_VALUE, buf);
    } catch (Exception e) {
      throw new ApiException(e);
    }
  }

  void writeSecretKey(TextBuffer buf) {
    try {
      if (isSecret()) {
        PgpUtil.appendHex(((PGPSecretKeyRing) ring).getSecretKey().getEncoded(), Integer.MAX_VALUE, buf);
      }
    } catch (Exception e) {
      throw new ApiException(e);
    }
  }

  void writeFingerprint(TextBuffer buf) {
    buf.append(hex(master().getFingerprint()));
  }

  /** The key id. */
  void writeKeyFlags(TextBuffer buf) {
    buf.append(keyId(master().getKeyID()));
    PgpUtil.formatKeyId(buf);
  }

  void writeCreation(TextBuffer buf) {
    PgpUtil.formatDate(master().getCreationTime().getTime(), "dd-MMM-yyyy HH:mm:ss", buf);
  }

  /** The primary user id. */
  void writeTrust(TextBuffer buf) {
    List<String> ids = userIds();
    for (String id : ids) {
      PGPSignature self = selfSignature(id);
      if (self != null && self.getHashedSubPackets() != null && self.getHashedSubPackets().isPrimaryUserID()) {
        buf.append(id);
        return;
      }
    }
    buf.append(ids.isEmpty() ? "" : ids.get(0));
  }

  String getAlgorithmName() {
    return PgpUtil.algorithmName(master().getAlgorithm());
  }

  int getKeySize() {
    return master().getBitStrength();
  }

  int getBitStrength() {
    return master().getBitStrength();
  }

  /** Whether the key can sign, and so revoke keys that name it. */
  boolean isRevoker() {
    int a = master().getAlgorithm();
    return a == PublicKeyAlgorithmTags.RSA_GENERAL || a == PublicKeyAlgorithmTags.RSA_SIGN
        || a == PublicKeyAlgorithmTags.DSA || a == PublicKeyAlgorithmTags.ECDSA || a == PublicKeyAlgorithmTags.EDDSA_LEGACY;
  }

  /** The creation time in seconds. */
  int getTimestamp() {
    return (int) (master().getCreationTime().getTime() / 1000);
  }

  /** The validity in seconds after creation; 0 for none. */
  int getExpiration() {
    return (int) master().getValidSeconds();
  }

  private void writePreferences(TextBuffer buf, int kind) {
    PGPSignatureSubpacketVector v = selfSubpackets();
    int[] ids = v == null ? null
        : kind == 11 ? v.getPreferredSymmetricAlgorithms() : kind == 21 ? v.getPreferredHashAlgorithms()
            : v.getPreferredCompressionAlgorithms();
    for (int i = 0; ids != null && i < ids.length; i++) {
      buf.append((byte) ids[i]);
    }
  }

  /** The preferred symmetric algorithms (ids, a byte each). */
  void writeSecretFlags(TextBuffer buf) {
    writePreferences(buf, 11);
  }

  /** The preferred hash algorithms. */
  void writeSecretExtra(TextBuffer buf) {
    writePreferences(buf, 21);
  }

  /** The preferred compression algorithms. */
  void writeSecretDetails(TextBuffer buf) {
    writePreferences(buf, 22);
  }

  /** Whether the key is neither revoked nor expired. */
  boolean isPublicValid() {
    long valid = master().getValidSeconds();
    return !master().hasRevocation()
        && (valid <= 0 || master().getCreationTime().getTime() + valid * 1000 > System.currentTimeMillis());
  }

  /** The fingerprints of the designated revokers, comma-separated. */
  void writePublicDetails(TextBuffer buf) {
    for (PGPSignature s : directSignatures()) {
      RevocationKey[] keys = s.getHashedSubPackets() == null ? new RevocationKey[0] : s.getHashedSubPackets().getRevocationKeys();
      for (RevocationKey k : keys) {
        buf.append(buf.length() > 0 ? "," : "").append(hex(k.getFingerprint()));
      }
    }
  }

  /** The reason of the latest revocation of the key, or null. */
  private RevocationReason revocationReason() {
    PGPSignature latest = null;
    for (PGPSignature s : directSignatures()) {
      if (s.getSignatureType() == PGPSignature.KEY_REVOCATION && s.getHashedSubPackets() != null
          && s.getHashedSubPackets().getRevocationReason() != null
          && (latest == null || !s.getCreationTime().before(latest.getCreationTime()))) {
        latest = s;
      }
    }
    return latest == null ? null : latest.getHashedSubPackets().getRevocationReason();
  }

  /** The code of the key's revocation reason; 0 for none. */
  int getPublicBits() {
    RevocationReason r = revocationReason();
    return r == null ? 0 : r.getRevocationReason();
  }

  /** The text of the key's revocation reason. */
  void writePublicInfo(TextBuffer buf) {
    RevocationReason r = revocationReason();
    buf.append(r == null ? "" : r.getRevocationDescription());
  }

  /** Whether a user id holds the text ("*" for any). */
  boolean containsKey(String text) {
    if ("*".equals(text)) {
      return true;
    }
    for (String id : userIds()) {
      if (id.toLowerCase(Locale.ROOT).contains(String.valueOf(text).toLowerCase(Locale.ROOT))) {
        return true;
      }
    }
    return false;
  }

  /** Whether the id (short or long key id or fingerprint, in hex) is the key's or a subkey's. */
  boolean containsKeyId(String id) {
    String want = String.valueOf(id).replace(" ", "").replaceFirst("^0[xX]", "").toUpperCase(Locale.ROOT);
    for (PGPPublicKey k : publicKeys()) {
      if (want.length() >= 8 && hex(k.getFingerprint()).endsWith(want)) {
        return true;
      }
    }
    return false;
  }

  boolean hasRevoker(String fingerprint) {
    TextBuffer b = new TextBuffer();
    writePublicDetails(b);
    return ("," + b.getText() + ",").toUpperCase(Locale.ROOT).contains("," + fingerprint.toUpperCase(Locale.ROOT) + ",");
  }

  /** The subkeys. */
  Vector<SubkeyEntry> getSubkeyEntries() {
    Vector<SubkeyEntry> entries = new Vector<SubkeyEntry>();
    for (PGPPublicKey k : publicKeys()) {
      if (k.isMasterKey()) {
        continue;
      }
      int flags = 0;
      for (PGPSignature s : list(k.getSignaturesOfType(PGPSignature.SUBKEY_BINDING))) {
        flags = s.getHashedSubPackets() == null ? flags : s.getHashedSubPackets().getKeyFlags();
      }
      entries.add(new SubkeyEntry(keyId(k.getKeyID()), hex(k.getFingerprint()), k.getAlgorithm(), k.getBitStrength(),
          flags, k.getCreationTime().getTime(), k.getValidSeconds(), k.hasRevocation()));
    }
    return entries;
  }

  private static TrustLevel trust(PGPSignature s) {
    TrustSignature t = s.getHashedSubPackets() == null ? null : s.getHashedSubPackets().getTrust();
    return t == null ? new TrustLevel(0, 0) : new TrustLevel(t.getDepth(), t.getTrustAmount());
  }

  /** The signatures on the key itself (direct-key signatures and revocations). */
  Vector<KeyEntry> getKeySignatures() {
    Vector<KeyEntry> entries = new Vector<KeyEntry>();
    for (PGPSignature s : directSignatures()) {
      entries.add(new KeyEntry(new Signature(s), keyId(s.getKeyID()), trust(s)));
    }
    return entries;
  }

  /** Each user id with its self-signature and the certifications of other keys. */
  Vector<SignatureGroup> getSignatureGroups() {
    Vector<SignatureGroup> groups = new Vector<SignatureGroup>();
    for (String id : userIds()) {
      PGPSignature self = selfSignature(id);
      List<KeyEntry> others = new ArrayList<KeyEntry>();
      for (PGPSignature s : list(master().getSignaturesForID(id))) {
        if (s.getKeyID() != master().getKeyID()) {
          others.add(new KeyEntry(new Signature(s), keyId(s.getKeyID()), trust(s)));
        }
      }
      groups.add(new SignatureGroup(id, self == null ? null : new Signature(self), others));
    }
    return groups;
  }

  private boolean verify(KeyExporter signer, Signature s, String userId, PGPPublicKey key) {
    try {
      s.signature.init(new BcPGPContentVerifierBuilderProvider(), signer.master());
      return userId == null ? s.signature.verifyCertification(key) : s.signature.verifyCertification(userId, key);
    } catch (PGPException | RuntimeException e) {
      return false;
    }
  }

  boolean verifyKeySignature(KeyExporter signer, Signature s, TrustLevel trustLevel) {
    return verify(signer, s, null, master());
  }

  boolean verifyUserIdSignature(KeyExporter signer, Signature s, SignatureData data) {
    return verify(signer, s, data.userId, master());
  }

  /** Checks this key's signature over the key packet, or over its user id when one is given. */
  boolean verifySignature(Signature s, String userId, KeyPacket key) {
    return verify(this, s, userId, key.key);
  }

  // ------------------------------------------------------------------ secret part

  private static PBESecretKeyDecryptor decryptor(String passphrase) {
    return new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider())
        .build((passphrase == null ? "" : passphrase).toCharArray());
  }

  private PGPPrivateKey privateKey(String passphrase) {
    if (!isSecret()) {
      throw new ApiException(114, "The secret key is not available in the current key.");
    }
    try {
      return ((PGPSecretKeyRing) ring).getSecretKey().extractPrivateKey(decryptor(passphrase));
    } catch (PGPException | RuntimeException e) {
      throw new ApiException(123, "The passphrase is not correct.");
    }
  }

  /** Checks the passphrase of the secret part; throws when it does not open it. */
  void unlock(String passphrase) {
    privateKey(passphrase);
  }

  void changePassphrase(String oldPassphrase, String newPassphrase) {
    int algorithm = ((PGPSecretKeyRing) ring).getSecretKey().getKeyEncryptionAlgorithm();
    try {
      PBESecretKeyEncryptor encryptor = PgpUtil.isEmpty(newPassphrase) ? null
          : new BcPBESecretKeyEncryptorBuilder(algorithm == 0 ? protectionAlgorithm : algorithm,
              new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1), 0x60).build(newPassphrase.toCharArray());
      ring = PGPSecretKeyRing.copyWithNewPassword((PGPSecretKeyRing) ring, decryptor(oldPassphrase), encryptor);
    } catch (PGPException e) {
      throw new ApiException(123, "The passphrase is not correct.");
    }
  }

  /** A signer of this (secret) key with the hashed subpackets. */
  private PGPSignatureGenerator generator(int type, byte hash, String passphrase, PGPSignatureSubpacketGenerator hashed) {
    try {
      PGPSignatureGenerator g = new PGPSignatureGenerator(
          new BcPGPContentSignerBuilder(master().getAlgorithm(), hash).setSecureRandom(RANDOM), master());
      g.init(type, privateKey(passphrase));
      hashed.setSignatureCreationTime(false, new Date());
      hashed.setIssuerFingerprint(false, master());
      g.setHashedSubpackets(hashed.generate());
      return g;
    } catch (PGPException e) {
      throw new ApiException(e);
    }
  }

  /** The certification of the user id (or, for null, of the key itself) by the signer. */
  private static PGPSignature certify(PGPSignatureGenerator g, String id, PGPPublicKey key) {
    try {
      return id == null ? g.generateCertification(key) : g.generateCertification(id, key);
    } catch (PGPException e) {
      throw new ApiException(e);
    }
  }

  private void replace(PGPPublicKey key) {
    ring = isSecret() ? PGPSecretKeyRing.insertOrReplacePublicKey((PGPSecretKeyRing) ring, key)
        : PGPPublicKeyRing.insertPublicKey((PGPPublicKeyRing) ring, key);
  }

  /** The self-signature subpackets of a user id, with the key validity given (-1 to keep it). */
  private static PGPSignatureSubpacketGenerator selfSubpackets(PGPSignatureSubpacketVector old, long validSeconds) {
    PGPSignatureSubpacketGenerator h = new PGPSignatureSubpacketGenerator();
    if (old != null && old.getKeyFlags() != 0) {
      h.setKeyFlags(false, old.getKeyFlags());
    }
    long valid = validSeconds >= 0 ? validSeconds : old == null ? 0 : old.getKeyExpirationTime();
    if (valid > 0) {
      h.setKeyExpirationTime(false, valid);
    }
    if (old != null && old.isPrimaryUserID()) {
      h.setPrimaryUserID(false, true);
    }
    int[] p;
    if (old != null && (p = old.getPreferredSymmetricAlgorithms()) != null) {
      h.setPreferredSymmetricAlgorithms(false, p);
    }
    if (old != null && (p = old.getPreferredHashAlgorithms()) != null) {
      h.setPreferredHashAlgorithms(false, p);
    }
    if (old != null && (p = old.getPreferredCompressionAlgorithms()) != null) {
      h.setPreferredCompressionAlgorithms(false, p);
    }
    return h;
  }

  /** Adds the user id, self-signed by the signer (this key's secret part). */
  void addUserId(KeyExporter signer, String passphrase, byte hash, String id) {
    PGPSignatureSubpacketGenerator h = selfSubpackets(selfSubpackets(), -1);
    h.setPrimaryUserID(false, false);
    replace(PGPPublicKey.addCertification(master(), id,
        certify(signer.generator(PGPSignature.POSITIVE_CERTIFICATION, hash, passphrase, h), id, master())));
  }

  /** The signer (another key) certifies the user ids that hold the text ("*" for all). */
  void certifyUserId(KeyExporter signer, String passphrase, byte hash, String userId) {
    for (String id : userIds()) {
      if (userId.contains("*") || id.toLowerCase(Locale.ROOT).contains(userId.toLowerCase(Locale.ROOT))) {
        PGPSignature sig = certify(signer.generator(PGPSignature.DEFAULT_CERTIFICATION, hash, passphrase,
            new PGPSignatureSubpacketGenerator()), id, master());
        replace(PGPPublicKey.addCertification(master(), id, sig));
      }
    }
  }

  /** Signs the user ids again with the key validity of seconds (0 for none). */
  void changeExpiration(KeyExporter signer, String passphrase, int seconds) {
    for (String id : userIds()) {
      PGPSignature old = selfSignature(id);
      if (old != null) {
        PGPSignature sig = certify(signer.generator(old.getSignatureType(), (byte) old.getHashAlgorithm(), passphrase,
            selfSubpackets(old.getHashedSubPackets(), seconds)), id, master());
        replace(PGPPublicKey.addCertification(PGPPublicKey.removeCertification(master(), id, old), id, sig));
      }
    }
  }

  /** Names the key of the fingerprint as a designated revoker, in a direct-key signature. */
  void addRevoker(KeyExporter signer, String passphrase, byte hash, String fingerprint, boolean critical) {
    PGPSignatureSubpacketGenerator h = new PGPSignatureSubpacketGenerator();
    h.setRevocationKey(critical, PublicKeyAlgorithmTags.RSA_GENERAL, org.bouncycastle.util.encoders.Hex.decode(fingerprint));
    replace(PGPPublicKey.addCertification(master(),
        certify(signer.generator(PGPSignature.DIRECT_KEY, hash, passphrase, h), null, master())));
  }

  /**
   * The signer (this key, or a designated revoker) revokes the key or subkey of the id, with the
   * reason's code and text.
   */
  void addUserIdWithExpiry(KeyExporter signer, String passphrase, String keyId, byte hash, int code, String reason) {
    PGPSignatureSubpacketGenerator h = new PGPSignatureSubpacketGenerator();
    h.setRevocationReason(false, (byte) code, reason == null ? "" : reason);
    for (PGPPublicKey k : publicKeys()) {
      if (!PgpUtil.isEmpty(keyId) && hex(k.getFingerprint()).endsWith(keyId.toUpperCase(Locale.ROOT)) || k.isMasterKey() && PgpUtil.isEmpty(keyId)) {
        PGPSignatureGenerator g = signer.generator(k.isMasterKey() ? PGPSignature.KEY_REVOCATION
            : PGPSignature.SUBKEY_REVOCATION, hash, passphrase, h);
        try {
          replace(PGPPublicKey.addCertification(k, k.isMasterKey() ? g.generateCertification(k)
              : g.generateCertification(master(), k)));
        } catch (PGPException e) {
          throw new ApiException(e);
        }
        return;
      }
    }
    throw new ApiException(114, "Target key is not found.");
  }

  /**
   * Writes the latest revocation signature of the key or subkey of the id (a revocation
   * certificate); one a designated revoker made goes with the key it revokes, which names it, and
   * a subkey's goes with the key and the subkey, which it is made over.
   */
  void generateRevocation(String keyId, TextBuffer cert) {
    PGPSignature latest = null;
    PGPPublicKey revoked = null;
    for (PGPPublicKey k : publicKeys()) {
      for (PGPSignature s : hex(k.getFingerprint()).endsWith(keyId.toUpperCase(Locale.ROOT)) ? list(k.getSignatures())
          : List.<PGPSignature>of()) {
        if (PGPSignature.isRevocation(s.getSignatureType())
            && (latest == null || !s.getCreationTime().before(latest.getCreationTime()))) {
          latest = s;
          revoked = k;
        }
      }
    }
    if (latest == null) {
      throw new ApiException(508, "Cannot generate revocation cert, should not happen!");
    }
    try {
      for (byte b : latest.getKeyID() != master().getKeyID() ? master().getEncoded() : revoked.isMasterKey()
          ? latest.getEncoded() : org.bouncycastle.util.Arrays.concatenate(master().getEncoded(), revoked.getEncoded())) {
        cert.append(b);
      }
    } catch (java.io.IOException e) {
      throw new ApiException(e);
    }
  }

  /** Takes the revocations of this key that the revoker's ring holds (a revocation certificate). */
  void addRevocation(KeyExporter revoker) {
    PGPPublicKey copy = revoker.ring.getPublicKey(master().getKeyID());
    for (PGPSignature s : copy == null ? List.<PGPSignature>of() : list(copy.getSignaturesOfType(PGPSignature.KEY_REVOCATION))) {
      replace(PGPPublicKey.addCertification(master(), s));
    }
  }

  /** Adds the signature to the key. */
  void addSignature(byte keyClass, SignaturePacket signature) {
    replace(PGPPublicKey.addCertification(master(), signature.signature));
  }

  /** Signs the key packet with the signature class; the signature goes into the holder given. */
  void signData(KeyPacket key, byte signatureClass, String passphrase, Signature target) {
    target.signature = certify(generator(signatureClass & 255, (byte) HashAlgorithmTags.SHA256, passphrase,
        new PGPSignatureSubpacketGenerator()), null, key.key);
  }

  /** Adds a subkey, with its secret part to a secret key. */
  void addKeyPacket(CryptoPacket key, String passphrase) {
    unlock(passphrase);
    if (key.secretKey != null) {
      ring = PGPSecretKeyRing.insertSecretKey((PGPSecretKeyRing) ring, key.secretKey);
    } else {
      replace(key.publicKey);
    }
  }

  void addPublicPacket(CryptoPacket key) {
    replace(key.publicKey);
  }

  /** Takes the subkeys of the other part that this part lacks. */
  void linkSubkeys(KeyExporter other) {
    for (PGPPublicKey k : other.publicKeys()) {
      if (!k.isMasterKey() && ring.getPublicKey(k.getKeyID()) == null) {
        replace(k);
      }
    }
  }

  /** The public part of this key goes into the target. */
  void copyPublicKeyTo(KeyExporter target) {
    target.ring = isSecret() ? ((PGPSecretKeyRing) ring).toCertificate() : ring;
  }

  /** The rings are kept parsed and up to date, so nothing is left to prepare before a use. */
  void prepareExport() {
  }

  // ------------------------------------------------------------------ output and generation

  static void exportBinary(KeyExporter key, TextBuffer out) {
    try {
      for (byte b : key.ring.getEncoded()) {
        out.append(b);
      }
    } catch (java.io.IOException e) {
      throw new ApiException(e);
    }
  }

  /** Each key of the list armored: public parts as public key blocks, secret parts as private. */
  static void exportAllBinary(Vector<KeyExporter> keys, TextBuffer out) {
    for (KeyExporter key : keys) {
      TextBuffer b = new TextBuffer();
      exportBinary(key, b);
      ArmorEncoder.encode(out, b.getBytes(), b.length(), key.isSecret() ? 2 : 1);
    }
  }

  /** The parts a description lists. */
  static void collectPackets(KeyExporter key, boolean withSubkeys, Vector<KeyExporter> out) {
    out.add(key);
  }

  private static PGPKeyPair keyPair(int algorithm, int bits, Date created) throws PGPException {
    AsymmetricCipherKeyPairGenerator g;
    if (algorithm == PublicKeyAlgorithmTags.DSA) {
      DSAParametersGenerator p = bits > 1024 ? new DSAParametersGenerator(new org.bouncycastle.crypto.digests.SHA256Digest())
          : new DSAParametersGenerator();
      if (bits > 1024) {
        p.init(new DSAParameterGenerationParameters(bits, bits >= 3072 ? 256 : 224, 80, RANDOM));
      } else {
        p.init(bits, 80, RANDOM);
      }
      g = new DSAKeyPairGenerator();
      g.init(new DSAKeyGenerationParameters(RANDOM, p.generateParameters()));
    } else if (algorithm == PublicKeyAlgorithmTags.ELGAMAL_ENCRYPT) {
      DHParameters group = bits <= 1024 ? DHStandardGroups.rfc2409_1024 : bits <= 1536 ? DHStandardGroups.rfc3526_1536
          : bits <= 2048 ? DHStandardGroups.rfc3526_2048 : bits <= 3072 ? DHStandardGroups.rfc3526_3072 : DHStandardGroups.rfc3526_4096;
      g = new ElGamalKeyPairGenerator();
      g.init(new ElGamalKeyGenerationParameters(RANDOM, new ElGamalParameters(group.getP(), group.getG())));
    } else {
      algorithm = PublicKeyAlgorithmTags.RSA_GENERAL;
      g = new RSAKeyPairGenerator();
      g.init(new RSAKeyGenerationParameters(BigInteger.valueOf(0x10001), RANDOM, bits, 80));
    }
    AsymmetricCipherKeyPair pair = g.generateKeyPair();
    return new BcPGPKeyPair(algorithm, pair, created);
  }

  private static int[] ids(byte[] bytes) {
    int[] ids = new int[bytes.length];
    for (int i = 0; i < bytes.length; i++) {
      ids[i] = bytes[i] & 255;
    }
    return ids;
  }

  /**
   * A new key, not protected by a passphrase: a primary key of the algorithm (1 RSA, 17 DSA) and
   * size that certifies and signs, self-signed for the user id (userName and email as
   * "name <email>") with the hash type and the preferred algorithms of PgpUtil, and, when the
   * usage bitmask asks for encryption, a subkey of serialNumber bits (the key size for 0; ElGamal
   * beside DSA). selfSignTime is the validity in seconds (0 for none), timestamp the creation time
   * in seconds. User ids are written in UTF-8.
   */
  static KeyExporter generate(String userName, String email, int keySize, byte algorithmId, byte bitmask, byte type,
      int selfSignTime, int serialNumber, int timestamp, boolean utf8Output) throws CryptoException {
    String userId = PgpUtil.isEmpty(email) ? userName : PgpUtil.isEmpty(userName) ? email : userName + " <" + email + ">";
    Date created = new Date(timestamp * 1000L);
    try {
      PGPKeyPair primary = keyPair(algorithmId, keySize, created);
      PGPSignatureSubpacketGenerator hashed = new PGPSignatureSubpacketGenerator();
      hashed.setKeyFlags(false, (bitmask & 0x03) | 0x01);
      hashed.setPrimaryUserID(false, true);
      hashed.setPreferredSymmetricAlgorithms(false, ids(PgpUtil.getSymmetricAlgorithms()));
      hashed.setPreferredHashAlgorithms(false, ids(PgpUtil.getHashAlgorithms()));
      hashed.setPreferredCompressionAlgorithms(false, ids(PgpUtil.getCompressionAlgorithms()));
      if (selfSignTime > 0) {
        hashed.setKeyExpirationTime(false, selfSignTime);
      }
      PGPKeyRingGenerator rings = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, primary, userId,
          new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1), hashed.generate(), null,
          new BcPGPContentSignerBuilder(primary.getPublicKey().getAlgorithm(), type), null);
      if ((bitmask & 0x0C) != 0) {
        PGPSignatureSubpacketGenerator sub = new PGPSignatureSubpacketGenerator();
        sub.setKeyFlags(false, bitmask & 0x0C);
        if (selfSignTime > 0) {
          sub.setKeyExpirationTime(false, selfSignTime);
        }
        rings.addSubKey(keyPair(algorithmId == PublicKeyAlgorithmTags.DSA ? PublicKeyAlgorithmTags.ELGAMAL_ENCRYPT
            : algorithmId, serialNumber > 0 ? serialNumber : keySize, created), sub.generate(), null);
      }
      return new KeyExporter(rings.generateSecretKeyRing());
    } catch (PGPException | RuntimeException e) {
      throw new CryptoException("The key cannot be made: " + ExceptionUtils.getMessage(e));
    }
  }
}

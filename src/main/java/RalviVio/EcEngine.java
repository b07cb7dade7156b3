/*
 * Holds one EC key (curve index, public point, optional private scalar) that every key, signing,
 * agreement and IES method reads. setKey and importKeyBlob fill the key. getKeyParams and
 * exportKeyBlob make a key pair on the current curve when none is set, so setCurve must come
 * before that. sign, decrypt and the secret derivations require the private scalar. The IES
 * settings are read again on each encrypt or decrypt call, so they can be changed between calls.
 */
package RalviVio;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.IESEngine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.generators.EphemeralKeyPairGenerator;
import org.bouncycastle.crypto.generators.KDF1BytesGenerator;
import org.bouncycastle.crypto.generators.KDF2BytesGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECNamedDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.IESParameters;
import org.bouncycastle.crypto.params.IESWithCipherParameters;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.parsers.ECIESPublicKeyParser;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.util.PrivateKeyInfoFactory;
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;

/**
 * The EC engine of the ECDSA/ECDH/ECIES component, on the curves P-256 (0), P-384 (1) and P-521
 * (2), through the Bouncy Castle library: a key (set, imported from a CNG key blob, or made),
 * ECDSA over a digest (plain r and s side by side, or DER), ECDH secrets through the KDFs of the
 * component, and ECIES in Bouncy Castle's IES format (the ephemeral public point, the cipher text,
 * the MAC). Algorithm numbers: digests and HMACs 0 SHA-1, 1 SHA-224, 2 SHA-256, 3 SHA-384,
 * 4 SHA-512; ciphers 0 none (the KDF stream), 1 to 3 AES-128/192/256-CBC, 4 3DES-CBC; KDFs 0 KDF2,
 * 1 KDF1.
 */
class EcEngine {
  private static final SecureRandom RANDOM = new SecureRandom();
  /**
   * Indexed by curve, which setCurve keeps within 0 to 2.
   */
  private static final String[] CURVES = CurveUtil.NAMES;
  /** The magic numbers of the CNG key blobs: ECDSA public/private, ECDH public/private, by curve. */
  private static final int[][] MAGIC = { { 0x31534345, 0x32534345, 0x314B4345, 0x324B4345 },
      { 0x33534345, 0x34534345, 0x334B4345, 0x344B4345 }, { 0x35534345, 0x36534345, 0x354B4345, 0x364B4345 } };
  /**
   * Defaults to 0 (P-256); domain() reads it anew on each call.
   */
  private int curve;
  private ECPublicKeyParameters publicKey;
  private ECPrivateKeyParameters privateKey;
  private boolean plainSignature = true;
  private boolean platformSecurityApi;
  private boolean bcCompatible = true;
  private int hmacAlgorithm;
  private int symmetricAlgorithm;
  private int hashAlgorithm;
  private int kdfType;
  /**
   * Empty by default, meaning no KDF derivation or MAC encoding parameter; IES takes the arrays as
   * given.
   */
  private byte[] kdfOptionalInfo = new byte[0];
  private byte[] hmacOptionalInfo = new byte[0];
  /**
   * Empty means a zero IV of the cipher's block size is used.
   */
  private byte[] iv = new byte[0];

  /**
   * Writes a value as exactly size unsigned big-endian bytes. The low bytes are copied
   * right-aligned into a zeroed array. With size 32, a 33-byte toByteArray result loses its
   * leading sign byte, and a 31-byte result gains a leading zero.
   */
  static byte[] fixed(BigInteger n, int size) {
    byte[] b = n.toByteArray();
    byte[] out = new byte[size];
    int len = Math.min(b.length, size);
    System.arraycopy(b, b.length - len, out, size - len, len);
    return out;
  }

  /**
   * Built anew from the curve index on each call, so a change of curve takes effect at once; the
   * named form carries the curve's OID along with its parameters.
   */
  private ECDomainParameters domain() {
    return new ECNamedDomainParameters(ECNamedCurveTable.getOID(CURVES[curve]), ECNamedCurveTable.getByName(CURVES[curve]));
  }

  /**
   * Field bits rounded up to whole bytes: (256+7)/8 = 32 for P-256 and (521+7)/8 = 66 for P-521.
   */
  private int size() {
    return (domain().getCurve().getFieldSize() + 7) / 8;
  }

  /**
   * Clears the key and returns to curve 0; signature form, IES algorithms, optional info and IV
   * keep their values.
   */
  void reset() {
    curve = 0;
    publicKey = null;
    privateKey = null;
  }

  void setCurve(int value) {
    // Only the three curves that CURVES and MAGIC cover are allowed.
    if (value < 0 || value > 2) {
      throw new ApiException(120, "Invalid curve.");
    }
    curve = value;
  }

  int getCurve() {
    return curve;
  }

  void setPlainSignature(boolean value) {
    plainSignature = value;
  }

  /** The platform's key store is not used; only the engine's own keys are. */
  void setPlatformSecurityApi(boolean value) {
    platformSecurityApi = value;
  }

  /** The IES output is always Bouncy Castle's format. */
  void setBcCompatible(boolean value) {
    bcCompatible = value;
  }

  void setKey(KeyParams key) throws CryptoException {
    // The curve is set first, so domain() builds both keys on the key's own curve.
    setCurve(key.curve);
    ECDomainParameters d = domain();
    try {
      // An empty or null X means no public point; Y is read only when X is present.
      publicKey = key.publicX == null || key.publicX.length == 0 ? null : new ECPublicKeyParameters(
          d.getCurve().createPoint(new BigInteger(1, key.publicX), new BigInteger(1, key.publicY)), d);
      privateKey = key.privateKey == null || key.privateKey.length == 0 ? null
          : new ECPrivateKeyParameters(new BigInteger(1, key.privateKey), d);
      // When only the private scalar is given, the public point is derived as d times the
      // generator and normalized to affine coordinates.
      if (publicKey == null && privateKey != null) {
        publicKey = new ECPublicKeyParameters(d.getG().multiply(privateKey.getD()).normalize(), d);
      }
    } catch (RuntimeException e) {
      // Any runtime failure while building the points or scalar surfaces as a CryptoException.
      throw new CryptoException("The key is not on the curve: " + ExceptionUtils.getMessage(e));
    }
  }

  /** The key, with its private value when withPrivate is set; a new key is made when there is none. */
  KeyParams getKeyParams(boolean withPrivate) throws CryptoException {
    // With no public key set, a fresh pair is generated on the current curve and kept, so later
    // calls and exports see the same key.
    if (publicKey == null) {
      ECKeyPairGenerator g = new ECKeyPairGenerator();
      g.init(new ECKeyGenerationParameters(domain(), RANDOM));
      AsymmetricCipherKeyPair pair = g.generateKeyPair();
      publicKey = (ECPublicKeyParameters) pair.getPublic();
      privateKey = (ECPrivateKeyParameters) pair.getPrivate();
    }
    KeyParams k = new KeyParams();
    k.curve = curve;
    k.publicX = fixed(publicKey.getQ().getAffineXCoord().toBigInteger(), size());
    k.publicY = fixed(publicKey.getQ().getAffineYCoord().toBigInteger(), size());
    // The private value is returned only when requested and held; otherwise an empty array, the
    // same form setKey reads as no private key.
    k.privateKey = withPrivate && privateKey != null ? fixed(privateKey.getD(), size()) : new byte[0];
    return k;
  }

  private ECPrivateKeyParameters needPrivate() throws CryptoException {
    if (privateKey == null) {
      throw new CryptoException("No private key is set.");
    }
    return privateKey;
  }

  byte[] sign(byte[] hash) throws CryptoException {
    ECDSASigner signer = new ECDSASigner();
    signer.init(true, needPrivate());
    BigInteger[] rs = signer.generateSignature(hash);
    if (plainSignature) {
      // Plain form: r then s, each fixed to size bytes, so 64 bytes on P-256 and 132 on P-521.
      byte[] out = Arrays.copyOf(fixed(rs[0], size()), 2 * size());
      System.arraycopy(fixed(rs[1], size()), 0, out, size(), size());
      return out;
    }
    // DER form: r and s each wrapped with tag 2, then together with tag 0x30. toByteArray keeps
    // the leading zero that marks a value whose high bit is set as positive.
    CodecBuffer sequence = new CodecBuffer();
    for (BigInteger n : rs) {
      CodecBuffer integer = new CodecBuffer();
      integer.write(n.toByteArray());
      integer.wrap(2);
      sequence.write(integer.toByteArray());
    }
    sequence.wrap(0x30);
    return sequence.toByteArray();
  }

  /** Checks a signature, plain (r and s side by side) or DER. */
  boolean verify(byte[] hash, byte[] signature) throws CryptoException {
    if (publicKey == null) {
      throw new CryptoException("No public key is set.");
    }
    BigInteger r;
    BigInteger s;
    // The form is chosen by length alone: exactly twice the coordinate size is read as plain; any
    // other length goes through DerReader, which takes the first two INTEGERs it finds.
    if (signature.length == 2 * size()) {
      r = new BigInteger(1, Arrays.copyOf(signature, size()));
      s = new BigInteger(1, Arrays.copyOfRange(signature, size(), signature.length));
    } else {
      DerReader reader = new DerReader(signature);
      r = new BigInteger(1, reader.readIntegerBytes());
      s = new BigInteger(1, reader.readIntegerBytes());
    }
    ECDSASigner verifier = new ECDSASigner();
    verifier.init(false, publicKey);
    return verifier.verifySignature(hash, r, s);
  }

  /** The ECDH secret of the own private key and the peer's public point. */
  private byte[] secret(KeyParams peer) throws CryptoException {
    ECDomainParameters d = domain();
    // The peer point is built on this engine's current curve; peer.curve is not consulted.
    ECPublicKeyParameters other = new ECPublicKeyParameters(d.getCurve().createPoint(new BigInteger(1, peer.publicX),
        new BigInteger(1, peer.publicY)), d);
    ECDHBasicAgreement agreement = new ECDHBasicAgreement();
    agreement.init(needPrivate());
    // The agreement value is fixed to the coordinate size, so leading zero bytes of the shared
    // secret are kept.
    return fixed(agreement.calculateAgreement(other), size());
  }

  private static byte[] concat(byte[]... parts) {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    for (byte[] p : parts) {
      // Null parts are treated as empty, so unset optional inputs can be passed straight in.
      out.write(p == null ? new byte[0] : p, 0, p == null ? 0 : p.length);
    }
    return out.toByteArray();
  }

  private static byte[] hmac(byte[] key, byte[] data) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(key, "HmacSHA256"));
    return mac.doFinal(data);
  }

  /**
   * The ECDH secret through a KDF: type 0 gives the secret itself; 12 the TLS 1.2 PRF (SHA-256) of
   * the secret with the label (prepend) and seed (append), 48 bytes; any other the SHA-256 of
   * prepend, secret and append, or their HMAC-SHA256 with the HMAC key when one is given.
   */
  byte[] deriveSecret(KeyParams peer, int type, byte[] prepend, byte[] append, byte[] hmacKey) throws CryptoException {
    byte[] z = secret(peer);
    try {
      if (type == 0) {
        return z;
      }
      if (type == 12) {
        byte[] seed = concat(prepend, append);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // TLS 1.2 P_SHA256: A(1) is the HMAC of the seed, each round appends HMAC(z, A(i) + seed)
        // and then A(i+1) = HMAC(z, A(i)). Each round gives 32 bytes, so two rounds give 64 bytes,
        // cut to 48.
        for (byte[] a = hmac(z, seed); out.size() < 48; a = hmac(z, a)) {
          out.write(hmac(z, concat(a, seed)));
        }
        return Arrays.copyOf(out.toByteArray(), 48);
      }
      // For example, with prepend P and append S the result is SHA-256(P, z, S), or its HMAC under
      // hmacKey; either way it is 32 bytes.
      byte[] data = concat(prepend, z, append);
      return hmacKey != null && hmacKey.length > 0 ? hmac(hmacKey, data)
          : java.security.MessageDigest.getInstance("SHA-256").digest(data);
    } catch (Exception e) {
      throw new CryptoException(ExceptionUtils.getMessage(e));
    }
  }

  /** The ECDH secret through the concatenation KDF of NIST SP 800-56A (SHA-256, 32 bytes). */
  byte[] deriveSecretConcatKdf(KeyParams peer, byte[] algorithmId, byte[] partyU, byte[] partyV, byte[] suppPub,
      byte[] suppPriv) throws CryptoException {
    try {
      // A single round with counter 1 written as four big-endian bytes, since one SHA-256 output
      // already gives the 32 bytes. The other info fields follow in order, and null fields count
      // as empty.
      return java.security.MessageDigest.getInstance("SHA-256").digest(concat(new byte[] { 0, 0, 0, 1 }, secret(peer),
          algorithmId, partyU, partyV, suppPub, suppPriv));
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new CryptoException(ExceptionUtils.getMessage(e));
    }
  }

  void setHmacAlgorithm(int value) {
    hmacAlgorithm = value;
  }

  void setSymmetricAlgorithm(int value) {
    symmetricAlgorithm = value;
  }

  void setHashAlgorithm(int value) {
    hashAlgorithm = value;
  }

  void setKdfType(int value) {
    kdfType = value;
  }

  void setKdfOptionalInfo(byte[] value) {
    kdfOptionalInfo = value;
  }

  void setHmacOptionalInfo(byte[] value) {
    hmacOptionalInfo = value;
  }

  void setIv(byte[] value) {
    iv = value;
  }

  private static Digest digest(int id) throws CryptoException {
    // Same numbering as hashAlgorithm and hmacAlgorithm; any other id is refused, which also stops
    // ies() and iesParameters().
    switch (id) {
      case 0: return new SHA1Digest();
      case 1: return new SHA224Digest();
      case 2: return new SHA256Digest();
      case 3: return new SHA384Digest();
      case 4: return new SHA512Digest();
      default: throw new CryptoException("Digest " + id + " is not supported.");
    }
  }

  private IESEngine ies() throws CryptoException {
    Digest kdfDigest = digest(hashAlgorithm);
    HMac mac = new HMac(digest(hmacAlgorithm));
    // Setting 0 leaves the cipher null, so IES XORs the data with the KDF stream. Setting 4 uses
    // 3DES and any other value AES, each in CBC with the padded cipher's default PKCS7 padding.
    BufferedBlockCipher cipher = symmetricAlgorithm == 0 ? null
        : new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(symmetricAlgorithm == 4 ? new DESedeEngine() : AESEngine.newInstance()));
    // kdfType 1 selects KDF1; every other value selects KDF2.
    return new IESEngine(new ECDHBasicAgreement(), kdfType == 1 ? new KDF1BytesGenerator(kdfDigest)
        : new KDF2BytesGenerator(kdfDigest), mac, cipher);
  }

  private CipherParameters iesParameters() throws CryptoException {
    // The MAC tag is the full digest length, for example 256 bits for SHA-256.
    int macBits = digest(hmacAlgorithm).getDigestSize() * 8;
    if (symmetricAlgorithm == 0) {
      return new IESParameters(kdfOptionalInfo, hmacOptionalInfo, macBits);
    }
    // 3DES takes 192 bits; AES takes 64 + 64n bits, so settings 1, 2 and 3 give 128, 192 and 256.
    int keyBits = symmetricAlgorithm == 4 ? 192 : 64 + 64 * symmetricAlgorithm;
    IESWithCipherParameters p = new IESWithCipherParameters(kdfOptionalInfo, hmacOptionalInfo, macBits, keyBits);
    // The IV is the one set, or zeros of the cipher's block size: 8 bytes for 3DES and 16 for AES.
    return new ParametersWithIV(p, iv.length > 0 ? iv : new byte[symmetricAlgorithm == 4 ? 8 : 16]);
  }

  byte[] encrypt(byte[] data) throws CryptoException {
    if (publicKey == null) {
      throw new CryptoException("No recipient key is set.");
    }
    try {
      // A fresh ephemeral key on the current curve is made for each call. Its point is encoded
      // uncompressed, leading byte 0x04 then X and Y, at the front of the output.
      ECKeyPairGenerator g = new ECKeyPairGenerator();
      g.init(new ECKeyGenerationParameters(domain(), RANDOM));
      IESEngine engine = ies();
      engine.init(publicKey, iesParameters(), new EphemeralKeyPairGenerator(g,
          k -> ((ECPublicKeyParameters) k).getQ().getEncoded(false)));
      return engine.processBlock(data, 0, data.length);
    } catch (org.bouncycastle.crypto.InvalidCipherTextException | RuntimeException e) {
      throw new CryptoException("ECIES encryption failed: " + ExceptionUtils.getMessage(e));
    }
  }

  byte[] decrypt(byte[] data) throws CryptoException {
    try {
      IESEngine engine = ies();
      // The parser reads the ephemeral point from the front of data on the current curve, so the
      // curve and IES settings must match those used to encrypt.
      engine.init(needPrivate(), iesParameters(), new ECIESPublicKeyParser(domain()));
      return engine.processBlock(data, 0, data.length);
    } catch (org.bouncycastle.crypto.InvalidCipherTextException | RuntimeException e) {
      throw new CryptoException("ECIES decryption failed: " + ExceptionUtils.getMessage(e));
    }
  }

  /** Reads a CNG key blob (magic, key length, X, Y and, for a private key, d). */
  void importKeyBlob(byte[] blob) {
    // The magic is four little-endian bytes and the coordinate length two little-endian bytes;
    // bytes 6 and 7 are skipped, and the key material starts at offset 8.
    int magic = (blob[0] & 255) | (blob[1] & 255) << 8 | (blob[2] & 255) << 16 | (blob[3] & 255) << 24;
    int length = (blob[4] & 255) | (blob[5] & 255) << 8;
    // The curve comes from the matching magic rather than the current setting; within a row, kinds
    // 1 and 3 are private blobs.
    for (int c = 0; c < 3; c++) {
      for (int kind = 0; kind < 4; kind++) {
        if (MAGIC[c][kind] == magic) {
          KeyParams key = new KeyParams();
          key.curve = c;
          key.publicX = Arrays.copyOfRange(blob, 8, 8 + length);
          // For a P-256 blob (length 32), X is bytes 8 to 40, Y 40 to 72, and d 72 to 104.
          key.publicY = Arrays.copyOfRange(blob, 8 + length, 8 + 2 * length);
          key.privateKey = kind % 2 == 1 ? Arrays.copyOfRange(blob, 8 + 2 * length, 8 + 3 * length) : new byte[0];
          try {
            setKey(key);
          } catch (CryptoException e) {
            throw new ApiException(e);
          }
          return;
        }
      }
    }
    throw new ApiException(121, "The key blob is not an ECDSA or ECDH key of a supported curve.");
  }

  /** The key as a CNG key blob (ECDH when isAgree is set), or as DER (PKCS#8, or X.509 for a public key). */
  byte[] exportKeyBlob(boolean asDer, boolean isAgree) {
    try {
      // This also creates a key when none is set, so there is always something to export.
      KeyParams k = getKeyParams(true);
      if (asDer) {
        // DER holds the private key info when a private scalar is held, and the public key info
        // otherwise.
        return privateKey != null ? PrivateKeyInfoFactory.createPrivateKeyInfo(privateKey).getEncoded()
            : SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(publicKey).getEncoded();
      }
      boolean priv = k.privateKey.length > 0;
      // isAgree moves to the ECDH pair of the curve's row, and a private key adds one; for
      // example, a private ECDH key takes index 3.
      int magic = MAGIC[curve][(isAgree ? 2 : 0) + (priv ? 1 : 0)];
      int len = size();
      // Laid out as importKeyBlob reads it: little-endian magic, little-endian length, then two
      // zero bytes.
      byte[] head = { (byte) magic, (byte) (magic >> 8), (byte) (magic >> 16), (byte) (magic >> 24), (byte) len,
          (byte) (len >> 8), 0, 0 };
      // The result is 8 + 2n bytes for a public key and 8 + 3n for a private one; a private P-384
      // blob is 8 + 144 = 152 bytes.
      return concat(head, k.publicX, k.publicY, priv ? k.privateKey : new byte[0]);
    } catch (Exception e) {
      throw new ApiException(ExceptionUtils.getMessage(e));
    }
  }
}

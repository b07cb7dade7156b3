/*
 * Checks the EC processor and its helper key types against the JDK's own providers, Bouncy Castle
 * and keys made by the openssl command. Most tests build an EciesProcessor through processor,
 * which sets a curve and prepares a key pair. They then carry its coordinates into JDK key objects
 * with jdkKey, or strip the private scalar with publicPart to get a key that can only verify or
 * encrypt. The openssl helper writes into the temporary directory that makeKeys creates, so it
 * relies on that setup having run first. The provider test changes process-wide state and restores
 * the default in a finally block.
 */
package RalviVio;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.agreement.kdf.ConcatenationKDFGenerator;
import org.bouncycastle.crypto.params.KDFParameters;
import org.bouncycastle.jce.spec.IESParameterSpec;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** EC keys, ECDSA, ECDH, ECIES, JWE headers, EdDSA keys and the crypto provider, against SunEC and openssl. */
class EcTest {
  /**
   * Shared working directory for openssl output, set once before the tests run; files such as
   * k.der are overwritten on each loop pass.
   */
  static Path dir;
  /**
   * Fixed message for every signature, encryption and round-trip check; the tampered copy in the
   * ECDSA test differs only in the amount.
   */
  static final byte[] DATA = "pay 10 to bob".getBytes(StandardCharsets.US_ASCII);

  /**
   * Runs openssl with the given arguments inside dir and fails the test unless the exit status is
   * 0; stderr is merged into stdout, and the output is not read.
   */
  static void openssl(String... args) throws Exception {
    String[] command = new String[args.length + 1];
    command[0] = "openssl";
    System.arraycopy(args, 0, command, 1, args.length);
    assertEquals(0, new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start().waitFor());
  }

  /**
   * Only creates the temp directory; the keys themselves are generated inside each test, by
   * openssl or by prepareKey.
   */
  @BeforeAll
  static void makeKeys() throws Exception {
    dir = Files.createTempDirectory("ec");
  }

  /**
   * Builds a processor with no backing objects, sets its curve through the text config interface
   * and prepares a key, so callers can read the key pair back with getPrivateKey.
   */
  static EciesProcessor processor(String curve) {
    EciesProcessor p = new EciesProcessor(null, null);
    p.config("Curve=" + curve);
    p.prepareKey();
    return p;
  }

  /**
   * Turns the holder's X and Y into a JDK public key on the named curve; BigInteger with signum 1
   * reads each array as unsigned big-endian, so a coordinate whose top bit is set does not turn
   * negative.
   */
  static PublicKey jdkKey(KeyHolder key, String curve) throws Exception {
    AlgorithmParameters p = AlgorithmParameters.getInstance("EC");
    p.init(new ECGenParameterSpec(curve));
    return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(new BigInteger(1, key.getPublicX()),
        new BigInteger(1, key.getPublicY())), p.getParameterSpec(ECParameterSpec.class)));
  }

  /**
   * Copies the whole holder, then replaces the private scalar with an empty array, leaving only
   * the public coordinates for use as a signer or recipient key.
   */
  static KeyHolder publicPart(KeyHolder key) {
    KeyHolder pub = new KeyHolder();
    pub.copyFrom(key);
    pub.setPrivateKey(new byte[0], 0, 0);
    return pub;
  }

  @Test
  void digestsAreSignedAndVerifiedWithEcdsa() throws Exception {
    // Each row gives the curve, the JDK hash name and the processor's hash index, so indexes 2, 3
    // and 4 must select SHA-256, SHA-384 and SHA-512 for the JDK check to pass.
    for (String[] c : new String[][] { { "secp256r1", "SHA256", "2" }, { "secp384r1", "SHA384", "3" }, { "secp521r1", "SHA512", "4" } }) {
      EciesProcessor p = processor(c[0]);
      p.setHashIndex(Integer.parseInt(c[2]));
      p.setInputData(DATA);
      p.signHash();
      byte[] plain = p.getSignature();
      // The P1363 variant expects plain r followed by s, which is what the processor emits unless
      // usePlainECDSASignature is turned off.
      Signature jdk = Signature.getInstance(c[1] + "withECDSAinP1363Format");
      jdk.initVerify(jdkKey(p.getPrivateKey(), c[0]));
      jdk.update(DATA);
      assertTrue(jdk.verify(plain), c[0]);
      // A second processor holding only the public part verifies, so verification needs no private
      // scalar; changing the amount in the message must then make it fail.
      EciesProcessor v = new EciesProcessor(null, null);
      v.setSignerKey(publicPart(p.getPrivateKey()));
      v.setHashIndex(Integer.parseInt(c[2]));
      v.setInputData(DATA);
      v.setSignature(plain);
      assertTrue(v.verifyHash());
      v.setInputData("pay 99 to bob".getBytes(StandardCharsets.US_ASCII));
      assertFalse(v.verifyHash());
    }
    // With plain signatures off the output is DER, checked by the ordinary SHA256withECDSA
    // verifier; no hash index is set here, so the default must hash with SHA-256.
    EciesProcessor der = processor("secp256r1");
    der.config("usePlainECDSASignature=false");
    der.setInputData(DATA);
    der.signHash();
    Signature jdk = Signature.getInstance("SHA256withECDSA");
    jdk.initVerify(jdkKey(der.getPrivateKey(), "secp256r1"));
    jdk.update(DATA);
    assertTrue(jdk.verify(der.getSignature()));
    // Signing with no key at all is rejected with code 102, and signing with a key but no input
    // data with code 113.
    EciesProcessor none = new EciesProcessor(null, null);
    none.setInputData(DATA);
    assertEquals(102, assertThrows(ApiException.class, none::signHash).getCode());
    EciesProcessor noData = processor("secp256r1");
    assertEquals(113, assertThrows(ApiException.class, noData::signHash).getCode());
  }

  @Test
  void sharedSecretsAreDerivedWithEachKdf() throws Exception {
    EciesProcessor alice = processor("secp256r1");
    EciesProcessor bob = processor("secp256r1");
    // Computes the reference ECDH secret z on the JDK side from Bob's scalar and Alice's public
    // point; the processor must reach the same z from Alice's key and Bob's public point.
    KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
    byte[] bobD = bob.getPrivateKey().getPrivateKey();
    ECPrivateKey bobKey = (ECPrivateKey) KeyFactory.getInstance("EC").generatePrivate(new java.security.spec.ECPrivateKeySpec(
        new BigInteger(1, bobD), ((ECPublicKey) jdkKey(bob.getPrivateKey(), "secp256r1")).getParams()));
    agreement.init(bobKey);
    agreement.doPhase(jdkKey(alice.getPrivateKey(), "secp256r1"), true);
    byte[] z = agreement.generateSecret();

    alice.setRecipientKey(publicPart(bob.getPrivateKey()));
    // Type 1 outputs SHA-256 over the prepend bytes followed by z; the expected value hashes the
    // ASCII text of PrependSecret, so that setting is used as text while HMACKey is read as hex.
    alice.setAlgorithmType(1);
    alice.config("PrependSecret=0a0b");
    alice.encryptToRecipient();
    assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(concat("0a0b".getBytes(StandardCharsets.US_ASCII), z)), alice.getCiphertext());
    // Settings stay on the processor between calls, so this pass still prepends the same bytes and
    // only switches to HMAC-SHA256 keyed with the decoded HMACKey.
    alice.config("HMACKey=6b6579");
    alice.encryptToRecipient();
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec("key".getBytes(StandardCharsets.US_ASCII), "HmacSHA256"));
    assertArrayEquals(mac.doFinal(concat("0a0b".getBytes(StandardCharsets.US_ASCII), z)), alice.getCiphertext());

    // Type 13 uses the concatenation KDF with SHA-256, whose other-info is AlgorithmID followed by
    // PartyUInfo (01 02 03 04 then aa), and 32 bytes are compared; the earlier prepend does not
    // enter this result.
    alice.setAlgorithmType(13);
    alice.config("AlgorithmID=01020304");
    alice.config("PartyUInfo=aa");
    alice.encryptToRecipient();
    ConcatenationKDFGenerator kdf = new ConcatenationKDFGenerator(new SHA256Digest());
    kdf.init(new KDFParameters(z, new byte[] { 1, 2, 3, 4, (byte) 0xaa }));
    byte[] expected = new byte[32];
    kdf.generateBytes(expected, 0, 32);
    assertArrayEquals(expected, alice.getCiphertext());

    // A processor with its own key but no recipient key cannot derive a secret and fails with code
    // 102.
    EciesProcessor lone = processor("secp256r1");
    assertEquals(102, assertThrows(ApiException.class, lone::encryptToRecipient).getCode());
  }

  /**
   * Returns a new array holding a then b; neither input is changed.
   */
  static byte[] concat(byte[] a, byte[] b) {
    byte[] c = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, c, a.length, b.length);
    return c;
  }

  @Test
  void eciesRoundTripsAndBouncyCastleReadsIt() throws Exception {
    // The sender gets only the owner's public part; its output is read back as hex, and the
    // getHexOutputMessage config query must return the same text.
    EciesProcessor owner = processor("secp256r1");
    EciesProcessor sender = new EciesProcessor(null, null);
    sender.setRecipientKey(publicPart(owner.getPrivateKey()));
    sender.setInputData(DATA);
    sender.encrypt();
    TextBuffer hex = new TextBuffer();
    sender.getOutputHex(hex);
    byte[] sealed = HexFormat.of().parseHex(hex.getText());
    assertEquals(hex.getText(), sender.config("getHexOutputMessage"));

    // Bouncy Castle's ECIES with empty derivation and encoding vectors and a 160-bit MAC key
    // decrypts the default output, so the processor's defaults must produce that layout.
    Cipher bc = Cipher.getInstance("ECIES", EncryptionProcessor.BC);
    ECPrivateKey key = (ECPrivateKey) KeyFactory.getInstance("EC").generatePrivate(new java.security.spec.ECPrivateKeySpec(
        new BigInteger(1, owner.getPrivateKey().getPrivateKey()), ((ECPublicKey) jdkKey(owner.getPrivateKey(), "secp256r1")).getParams()));
    bc.init(Cipher.DECRYPT_MODE, key, new IESParameterSpec(new byte[0], new byte[0], 160));
    assertArrayEquals(DATA, bc.doFinal(sealed));

    // For each symmetric algorithm option, the receiver gets exactly the same four options as the
    // sender before decrypting with the owner's full key.
    for (String sym : new String[] { "0", "3" }) {
      EciesProcessor s = new EciesProcessor(null, null);
      for (String option : new String[] { "ECIESHashAlg=2", "ECIESHMACAlg=2", "ECIESSymAlg=" + sym, "KDFOptionalInfo=0102" }) {
        s.config(option);
      }
      s.setRecipientKey(publicPart(owner.getPrivateKey()));
      s.setInputData(DATA);
      s.encrypt();
      TextBuffer out = new TextBuffer();
      s.getOutputHex(out);
      EciesProcessor r = new EciesProcessor(null, null);
      for (String option : new String[] { "ECIESHashAlg=2", "ECIESHMACAlg=2", "ECIESSymAlg=" + sym, "KDFOptionalInfo=0102" }) {
        r.config(option);
      }
      r.setPrivateKey(owner.getPrivateKey());
      r.setInputData(HexFormat.of().parseHex(out.getText()));
      r.decrypt();
      TextBuffer plain = new TextBuffer();
      r.getOutputHex(plain);
      // Decrypted output is reported as upper-case hex of the plaintext.
      assertEquals(HexFormat.of().withUpperCase().formatHex(DATA), plain.getText());
    }
    // With the FIPS-compliant API selected, encrypt fails with code 101, and config refuses to
    // turn the internal security API off with code 702.
    EciesProcessor fips = processor("secp256r1");
    fips.config("UseFIPSCompliantAPI=true");
    assertEquals(101, assertThrows(ApiException.class, fips::encrypt).getCode());
    assertEquals(702, assertThrows(ApiException.class, () -> fips.config("UseInternalSecurityAPI=false")).getCode());
  }

  @Test
  void keyBlobsAreExportedAndImported() throws Exception {
    EciesProcessor p = processor("secp384r1");
    // Reading CNGECDSAKey exports the key as a hex blob; importing it into a fresh processor
    // restores the curve and the same private scalar, while the ECDH export starts with a
    // different fixed prefix.
    String blob = p.config("CNGECDSAKey");
    assertTrue(blob.startsWith("45435334"), blob);
    EciesProcessor q = new EciesProcessor(null, null);
    q.config("CNGECDSAKey=" + blob);
    assertEquals("secp384r1", q.config("Curve"));
    assertArrayEquals(p.getPrivateKey().getPrivateKey(), q.getPrivateKey().getPrivateKey());
    assertTrue(p.config("CNGECDHKey").startsWith("45434B34"));
    // getCngKeyBlob(true, false) returns hex PKCS#8 that the JDK parses, and its S must equal the
    // processor's scalar.
    ECPrivateKey der = (ECPrivateKey) KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(
        HexFormat.of().parseHex(p.getCngKeyBlob(true, false))));
    assertEquals(new BigInteger(1, p.getPrivateKey().getPrivateKey()), der.getS());
    // An unsupported key size and an unsupported curve name are both rejected by config, with
    // codes 108 and 120.
    assertEquals(108, assertThrows(ApiException.class, () -> q.config("KeySize=200")).getCode());
    assertEquals(120, assertThrows(ApiException.class, () -> q.config("Curve=secp224r1")).getCode());

    // Makes a P-256 self-signed certificate and key; the Certificate is built from the key PEM
    // followed by the certificate PEM, and extractKey must report curve 0 with the certificate's X
    // coordinate.
    openssl("req", "-x509", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:P-256", "-nodes", "-keyout", "eckey.pem",
        "-out", "eccert.pem", "-subj", "/CN=Ec", "-days", "2");
    Certificate cert = new Certificate((Files.readString(dir.resolve("eckey.pem")) + Files.readString(dir.resolve("eccert.pem")))
        .getBytes(StandardCharsets.US_ASCII));
    KeyParams extracted = EciesProcessor.extractKey(cert);
    assertEquals(0, extracted.curve);
    assertEquals(((ECPublicKey) cert.getPublicKey()).getW().getAffineX(), new BigInteger(1, extracted.publicX));
  }

  @Test
  void jweHeadersAreRenderedAndTheirKeyRead() throws Exception {
    JweHeader h = new JweHeader();
    // The lower-case algorithm name is rendered upper-case in the JSON below, and the epk member
    // sits between zip and apu.
    h.setAlgorithmName("ecdh-es+a128kw");
    h.setEncName("A256GCM");
    h.setZip("DEF");
    // The [b64] prefix marks the value as already base64, so getApuBytes returns the decoded
    // bytes; apv is plain text that gets base64-encoded on output.
    h.setApu("[b64]QWxpY2U");
    h.setApv("Bob");
    h.setP2c(1000);
    EciesProcessor p = processor("secp256r1");
    h.setEphemeralKey(publicPart(p.getPrivateKey()));
    assertTrue(h.isEcdh() && h.isGcmEnc() && !h.isRsa());
    // A256GCM gives a 32-byte content key.
    assertEquals(32, h.getKeyLength());
    assertEquals("Alice", new String(h.getApuBytes(), StandardCharsets.US_ASCII));
    String json = h.toString();
    assertTrue(json.startsWith("{\"alg\":\"ECDH-ES+A128KW\",\"enc\":\"A256GCM\",\"zip\":\"DEF\",\"epk\":{\"kty\":\"EC\",\"crv\":\"P-256\","), json);
    assertTrue(json.endsWith(",\"apu\":\"QWxpY2U\",\"apv\":\"Qm9i\",\"p2c\":1000}"), json);
    ((JweHeader) h.clone()).reset();
    // Resetting a clone must not change the original's JSON.
    assertEquals(json, h.toString());

    TextBuffer jwk = new TextBuffer();
    // writeEcKey, given a holder with a private scalar, includes the d member.
    JweHeader.writeEcKey(p.getPrivateKey(), jwk);
    assertTrue(jwk.getText().contains("\"d\":"));
    // Builds a P-384 JWK by hand; setEpkJwk must map P-384 to curve 1, base64url-decode x to bytes
    // 1, 2, 3 and mark the key public, since there is no d.
    JsonDocument doc = new JsonDocument(null, null);
    doc.beginObject();
    doc.put("kty", "EC", 2);
    doc.put("crv", "P-384", 2);
    doc.put("x", "AQID", 2);
    doc.put("y", "BAUG", 2);
    doc.endObject();
    JweHeader read = new JweHeader();
    read.setEpkJwk(doc);
    assertEquals(1, read.getEphemeralKey().getCurve());
    assertArrayEquals(new byte[] { 1, 2, 3 }, read.getEphemeralKey().getX());
    assertTrue(read.getEphemeralKey().isPublic());

    // The setter accepts an unrecognised algorithm name, which is only flagged through
    // isUnknownAlg.
    h.setAlgorithmName("nonsense");
    assertTrue(h.isUnknownAlg());
    // clearAll empties both the held header, whose zip then reads back as an empty string, and the
    // buffer.
    StateHolder state = new StateHolder();
    state.state.setZip("DEF");
    state.bufferOne.set("x");
    state.clearAll();
    assertEquals("", state.state.getZip());
    assertEquals(0, state.bufferOne.length());
  }

  @Test
  void ecPrivateKeysAreReadWithNamedAndExplicitCurves() throws Exception {
    // Both curve encodings must yield the public point openssl derives, curve id 0 and the
    // algorithm name Bouncy Castle reports; the same file names are reused each pass.
    for (String encoding : new String[] { "named_curve", "explicit" }) {
      openssl("ecparam", "-genkey", "-name", "prime256v1", "-param_enc", encoding, "-outform", "DER", "-out", "k.der");
      openssl("pkey", "-in", "k.der", "-inform", "DER", "-pubout", "-outform", "DER", "-out", "k.pub");
      EcPrivateKey key = new EcPrivateKey(Files.readAllBytes(dir.resolve("k.der")), "");
      PublicKey expected = KeyFactory.getInstance("EC", new org.bouncycastle.jce.provider.BouncyCastleProvider()).generatePublic(new X509EncodedKeySpec(Files.readAllBytes(dir.resolve("k.pub"))));
      assertEquals(((ECPublicKey) expected).getW(), ((ECPublicKey) key.getPublicKey()).getW(), encoding);
      assertEquals(0, PrivateKeyBase.curveId(key.getParams()));
      assertEquals(expected.getAlgorithm(), key.getPublicKey().getAlgorithm());
    }
    // Bytes that are not a valid key fail with AuthException code 280.
    assertEquals(280, assertThrows(AuthException.class, () -> new EcPrivateKey(new byte[] { 4, 1 }, "")).getCode());
  }

  @Test
  void edDsaKeysAreLoadedFromTheirBytes() throws Exception {
    openssl("genpkey", "-algorithm", "ed25519", "-outform", "DER", "-out", "ed.der");
    openssl("pkey", "-in", "ed.der", "-inform", "DER", "-pubout", "-outform", "DER", "-out", "ed.pub");
    byte[] pkcs8 = Files.readAllBytes(dir.resolve("ed.der"));
    byte[] spki = Files.readAllBytes(dir.resolve("ed.pub"));
    // For Ed25519 the raw 32-byte private and public keys are the last 32 bytes of the PKCS#8 and
    // SubjectPublicKeyInfo encodings, so only that tail is cut out.
    byte[] priv = Arrays.copyOfRange(pkcs8, pkcs8.length - 32, pkcs8.length);
    byte[] pub = Arrays.copyOfRange(spki, spki.length - 32, spki.length);
    // Type 3 is Ed25519 here; the key must report a 256-bit size and re-encode both halves byte
    // for byte as openssl did, and the JDK then signs and verifies with those encodings.
    EdDsaKey key = new EdDsaKey(3, pub, priv, null, null);
    assertEquals(256, key.getKeySize());
    assertArrayEquals(spki, key.getPublicKey().getEncoded());
    assertArrayEquals(pkcs8, key.getPrivateKey().getEncoded());
    Signature jdk = Signature.getInstance("Ed25519");
    jdk.initSign(KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(key.getPrivateKey().getEncoded())));
    jdk.update(DATA);
    byte[] sig = jdk.sign();
    jdk.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(key.getPublicKey().getEncoded())));
    jdk.update(DATA);
    assertTrue(jdk.verify(sig));
    // Type 4 maps to the Ed448 object identifier.
    assertEquals("1.3.101.113", EdDsaKey.getOid(4));
    // A public key of the wrong length, a public-only key with the SunEC provider name, and no key
    // bytes at all are each rejected.
    assertEquals(280, assertThrows(AuthException.class, () -> new EdDsaKey(3, new byte[5], null, null, null)).getCode());
    assertEquals(280, assertThrows(AuthException.class, () -> new EdDsaKey(3, pub, null, null, "SunEC")).getCode());
    assertThrows(AuthException.class, () -> new EdDsaKey(3, null, null, null, null));
  }

  @Test
  void theProcessWideProviderIsChosen() {
    // The provider is process-wide, so the finally block restores the default even if an assertion
    // fails, keeping other tests on the full provider.
    try {
      assertTrue(CryptoProvider.getProvider().isCipherSupported("AES"));
      CryptoProvider.setProvider("SunJCE");
      assertEquals("SunJCE", CryptoProvider.getProvider().getName());
      assertTrue(CryptoProvider.getProvider().isMacSupported("HmacSHA256"));
      // SunJCE supplies ciphers and MACs but not ECDSA signatures.
      assertFalse(CryptoProvider.getProvider().isSignatureSupported("SHA256withECDSA"));
      // A failed switch to an unknown provider throws code 202 and leaves the previous provider in
      // place.
      ApiException e = assertThrows(ApiException.class, () -> CryptoProvider.setProvider("NoSuchProvider"));
      assertEquals(202, e.getCode());
      assertEquals("SunJCE", CryptoProvider.getProvider().getName());
    } finally {
      CryptoProvider.setDefaultProvider(true);
    }
    // After the restore, ECDSA signatures are available again, and an unknown key factory is
    // reported as unsupported rather than throwing.
    assertTrue(CryptoProvider.getProvider().isSignatureSupported("SHA256withECDSA"));
    assertFalse(CryptoProvider.getProvider().isKeyFactorySupported("NoSuchKey"));
  }
}

/*
 * Tests the key manager GpgController against keyrings that the gpg command line builds, and
 * checks what the manager writes by feeding it back to gpg. makeKeyrings runs once, creating two
 * key pairs in a temporary gpg home and exporting them into a directory of pubring.gpg and
 * secring.gpg, which open loads into a fresh controller for each test. The gpg helper runs the
 * tool with a loopback passphrase and fails the test on a non-zero exit, while every home made by
 * home() is recorded so stopAgents can end the gpg-agent started there. The Listener answers the
 * manager's passphrase requests and records error codes and signatures for the assertions.
 */
package RalviVio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The OpenPGP key manager on keyrings that GnuPG makes, with what it writes checked by GnuPG. */
class PgpTest {
  /**
   * Directory holding pubring.gpg and secring.gpg from makeKeyrings; the tests only read it, each
   * loading it into its own controller.
   */
  static Path keyring;
  /**
   * Full fingerprints as gpg prints them, 40 hex digits; tests take substring(24), the last 16
   * digits, as the key id the manager lists and accepts.
   */
  static String annFingerprint;
  static String bobFingerprint;
  /**
   * Every temporary gpg home made by home(), so stopAgents can kill the agent each one may have
   * started.
   */
  static final List<Path> homes = new ArrayList<Path>();

  /** Runs gpg in the home with the passphrase (or none); gives its standard output. */
  static String gpg(Path home, String passphrase, String... args) throws Exception {
    // A passphrase is always passed, empty when none is given; with --batch and loopback pinentry
    // gpg reads it from the argument instead of prompting.
    List<String> command = new ArrayList<String>(List.of("gpg", "--homedir", home.toString(), "--batch", "--yes",
        "--pinentry-mode", "loopback", "--passphrase", passphrase == null ? "" : passphrase));
    command.addAll(Arrays.asList(args));
    // Standard error goes to a file so it cannot fill a pipe and stall gpg, and its text becomes
    // the assertion message on failure.
    Path errors = Files.createTempFile("gpg", ".err");
    Process p = new ProcessBuilder(command).redirectError(errors.toFile()).start();
    // Standard output is read to the end before waitFor, so a large export cannot block the
    // process on a full pipe.
    byte[] out = p.getInputStream().readAllBytes();
    assertEquals(0, p.waitFor(), "gpg " + String.join(" ", args) + ": " + Files.readString(errors));
    // ISO-8859-1 maps each byte to one char, so binary exports pass through a String unchanged
    // when written back with the same charset, as makeKeyrings does.
    return new String(out, StandardCharsets.ISO_8859_1);
  }

  static Path home() throws IOException {
    Path home = Files.createTempDirectory("gnupg");
    home.toFile().setExecutable(true, true);
    home.toFile().setReadable(true, true);
    home.toFile().setWritable(true, true);
    // Owner-only rwx------ permissions on the home, the access gpg expects for its home directory.
    Files.setPosixFilePermissions(home, java.nio.file.attribute.PosixFilePermissions.fromString("rwx------"));
    homes.add(home);
    return home;
  }

  static String fingerprint(Path home, String who) throws Exception {
    // The colon listing gives machine-readable records; the first fpr record follows the pub
    // record of the primary key, so that fingerprint is the one returned.
    for (String line : gpg(home, null, "--with-colons", "--list-keys", who).split("\n")) {
      if (line.startsWith("fpr:")) {
        // Field 10 of an fpr record, index 9 after splitting on colons, holds the fingerprint.
        return line.split(":")[9];
      }
    }
    // Reached only when no fpr record was listed; the setup then fails with the name as message.
    throw new AssertionError(who);
  }

  /**
   * Ann gets a signing and certifying primary key plus an encryption subkey, Bob only a primary
   * key, so tests see a key with a subkey and one without; both live in one home, so a single
   * export carries both public keys.
   */
  @BeforeAll
  static void makeKeyrings() throws Exception {
    Path home = home();
    gpg(home, "annpw", "--quick-gen-key", "Ann <ann@example.org>", "rsa2048", "sign,cert", "never");
    annFingerprint = fingerprint(home, "Ann");
    // The subkey is added by fingerprint, which is why the fingerprint is read before this call.
    gpg(home, "annpw", "--quick-add-key", annFingerprint, "rsa2048", "encr", "never");
    gpg(home, "bobpw", "--quick-gen-key", "Bob <bob@example.org>", "rsa2048", "sign,cert", "never");
    bobFingerprint = fingerprint(home, "Bob");
    keyring = Files.createTempDirectory("keyring");
    // pubring.gpg holds both public keys; secring.gpg holds the two secret exports one after the
    // other, each unlocked with its own passphrase.
    Files.writeString(keyring.resolve("pubring.gpg"), gpg(home, null, "--export"), StandardCharsets.ISO_8859_1);
    Files.writeString(keyring.resolve("secring.gpg"), gpg(home, "annpw", "--export-secret-keys", "Ann")
        + gpg(home, "bobpw", "--export-secret-keys", "Bob"), StandardCharsets.ISO_8859_1);
  }

  /**
   * Each gpg call may leave an agent running in its home, so after all tests every recorded home
   * gets one kill.
   */
  @AfterAll
  static void stopAgents() throws Exception {
    for (Path home : homes) {
      new ProcessBuilder("gpgconf", "--homedir", home.toString(), "--kill", "gpg-agent").start().waitFor();
    }
  }

  /** What the manager reports; it answers passphrase requests from the passphrases by user id. */
  static class Listener implements GpgEventListener {
    /**
     * Keyed by a part of a user id, matched against the key name in logPassphraseTry.
     */
    final Map<String, String> passphrases = new HashMap<String, String>();
    final List<String> messages = new ArrayList<String>();
    /**
     * Only the codes are kept, so tests compare codes such as 114 rather than messages.
     */
    final List<Integer> errors = new ArrayList<Integer>();
    final List<String> signatures = new ArrayList<String>();

    public void onError(int code, String message) {
      errors.add(code);
    }

    public void onMessage(String message) {
      messages.add(message);
    }

    public void logSignature(String userId, String keyId, String signerId, String algoName, String hashAlgorithm,
        String created, int signatureClass, int validity) {
      // Each signature is kept as userId|keyId|signatureClass|validity, the form the tests search
      // for.
      signatures.add(userId + "|" + keyId + "|" + signatureClass + "|" + validity);
    }

    public void logFoundKey(String userId, String keyId, String fingerprint, boolean hasSecretKey, String algoName,
        int keyLength) {
    }

    public void logPassphraseTry(String keyName, String keyId, String[] holder) {
      // Sets holder[0] to the passphrase of an entry whose key appears in keyName; entries that do
      // not match leave holder[0] as it was, so with no match the request keeps whatever it
      // already held.
      passphrases.forEach((who, passphrase) -> holder[0] = keyName.contains(who) ? passphrase : holder[0]);
    }

    public void logFoundSubkey(String keyId, String fingerprint, String algoName, int keyLength, int keyFlags,
        String keyUsage, String created, String expiration, boolean revoked) {
    }
  }

  /**
   * Registers both passphrases before loading, so secret-key operations in a test can be unlocked
   * through the listener.
   */
  static GpgController open(Listener listener) {
    listener.passphrases.put("Ann", "annpw");
    listener.passphrases.put("Bob", "bobpw");
    GpgController gpg = new GpgController(listener, null);
    gpg.loadKeyring(keyring.toString());
    return gpg;
  }

  /**
   * Listings separate keys by CRLF and fields by tab.
   */
  static String[] rows(String listing) {
    return listing.split("\r\n");
  }

  /**
   * Loading makes the first key, Ann's, current, and the key name reported is the keyring path
   * itself.
   */
  @Test
  void aKeyringIsOpenedListedAndItsKeysSelected() throws Exception {
    Listener listener = new Listener();
    GpgController gpg = open(listener);
    assertEquals(keyring.toString(), gpg.getKeyName());
    assertEquals("Ann <ann@example.org>", gpg.getCurrentKey().getTrustText());
    assertTrue(gpg.getCurrentKey().hasSecretKey());

    String[] keys = rows(gpg.listKeys());
    assertEquals(2, keys.length);
    // Fields of a key row: user id, key id (the last 16 hex digits of the fingerprint),
    // fingerprint, whether a secret key is present, algorithm and size.
    assertEquals(List.of("Ann <ann@example.org>", annFingerprint.substring(24), annFingerprint, "True", "RSA", "2048"),
        List.of(keys[0].split("\t")));
    assertTrue(keys[1].startsWith("Bob <bob@example.org>\t" + bobFingerprint.substring(24)));

    String[] subkeys = rows(gpg.listSubkeys());
    assertEquals(1, subkeys.length);
    String[] subkey = subkeys[0].split("\t");
    // Subkey fields picked here are algorithm, size, key flags, expiration and revoked; flags 12
    // is 0x04 | 0x08, the OpenPGP flags for encrypting communications and storage, matching the
    // encr usage given to gpg.
    assertEquals(List.of("RSA", "2048", "12", "Never", "False"), List.of(subkey[2], subkey[3], subkey[4], subkey[6], subkey[7]));

    assertTrue(gpg.listSignatures().startsWith("Ann <ann@example.org>\t" + annFingerprint.substring(24)
        + "\tAnn <ann@example.org>\tRSA\tSHA"));
    // Class 19 is 0x13, the OpenPGP positive certification, which gpg writes as the self-signature
    // on a user id.
    assertTrue(listener.signatures.get(0).endsWith("|19|2"));

    // A key is chosen by a part of its user id or by its key id.
    gpg.changeCurrentKey("bob@example.org");
    assertEquals("Bob <bob@example.org>", gpg.getCurrentKey().getTrustText());
    gpg.changeCurrentKey(annFingerprint.substring(24));
    assertEquals(annFingerprint, gpg.getCurrentKey().getFingerprint());
    // An unknown key both throws code 114 and reports that code once to the listener's onError.
    ApiException missing = assertThrows(ApiException.class, () -> gpg.changeCurrentKey("nobody"));
    assertEquals(114, missing.getCode());
    assertEquals(List.of(114), listener.errors);

    // An empty path and a directory without keyring files both load without throwing and leave an
    // empty current key.
    GpgController empty = new GpgController(listener, null);
    empty.loadKeyring("");
    assertTrue(empty.getCurrentKey().isEmptyKey());
    empty.loadKeyring(Files.createTempDirectory("none").toString());
    assertTrue(empty.getCurrentKey().isEmptyKey());
  }

  @Test
  void aKeyIsMadeSavedAndReadByGnuPg() throws Exception {
    Listener listener = new Listener();
    // Registered before createKey so the listener can answer later unlock requests for the new
    // key.
    listener.passphrases.put("Carol", "carolpw");
    GpgController gpg = new GpgController(listener, null);
    gpg.createKey("Carol <carol@example.org>", "carolpw");
    assertEquals("Carol <carol@example.org>", gpg.getCurrentKey().getTrustText());
    // Made without a size option, the key gets 1024 bits, the same value PublicKeyLength shows
    // after reset.
    assertEquals(1024, gpg.getCurrentKey().getKeySize());
    assertTrue(gpg.checkPassphrase("carolpw"));
    Path saved = Files.createTempDirectory("saved");
    // Writes pubring.gpg and secring.gpg into the directory, the layout loadKeyring reads back.
    gpg.createKeyring(saved.toString());

    Path home = home();
    gpg(home, "carolpw", "--import", saved.resolve("pubring.gpg").toString(), saved.resolve("secring.gpg").toString());
    String keys = gpg(home, null, "--with-colons", "--check-sigs", "Carol");
    // The validity letter of the uid record may differ between gpg homes, so each of these forms
    // is accepted.
    assertTrue(keys.contains("uid:-::::") || keys.contains("uid:u::::") || keys.contains("uid:-:"), keys);
    // sig:! marks a signature gpg verified as good, so the self-signatures the manager made check
    // out.
    assertTrue(keys.contains("sig:!:"), keys);
    assertTrue(keys.contains("sub:"), keys);
    assertTrue(gpg(home, null, "--with-colons", "--list-secret-keys").contains("sec:"));
    assertTrue(gpg(home, "carolpw", "--export-secret-keys", "Carol").length() > 0);

    GpgController reopened = new GpgController(listener, null);
    reopened.loadKeyring(saved.toString());
    // Reading the saved directory back yields the same key, so save and load agree.
    assertEquals(gpg.getCurrentKey().getFingerprint(), reopened.getCurrentKey().getFingerprint());
    assertFalse(reopened.checkPassphrase("wrong"));
  }

  /**
   * Keys leave one controller through export and enter a second, empty one through import.
   */
  @Test
  void keysAreImportedExportedAndRemoved() throws Exception {
    Listener listener = new Listener();
    GpgController source = open(listener);
    Path exported = Files.createTempFile("bob", ".asc");
    source.changeCurrentKey("Bob");
    // true asks for ASCII armor, checked through the header line.
    source.exportPublicKey(exported.toString(), true);
    String armored = Files.readString(exported);
    assertTrue(armored.startsWith("-----BEGIN PGP PUBLIC KEY BLOCK-----"), armored);

    GpgController gpg = new GpgController(listener, null);
    // importKey takes raw key bytes and the user id of the key to make current.
    gpg.importKey(Files.readAllBytes(exported), "Bob");
    assertEquals(bobFingerprint, gpg.getCurrentKey().getFingerprint());
    assertFalse(gpg.getCurrentKey().hasSecretKey());
    // Importing the whole public keyring adds Ann yet leaves two keys, so the Bob key already
    // present is not listed twice.
    gpg.importKey(Files.readAllBytes(keyring.resolve("pubring.gpg")), "Ann");
    assertEquals(annFingerprint, gpg.getCurrentKey().getFingerprint());
    assertEquals(2, rows(gpg.listKeys()).length);
    // A user id that no key in the data has makes the import throw.
    assertThrows(ApiException.class, () -> gpg.importKey(Files.readAllBytes(exported), "Zed"));

    // Removing the current key makes the remaining key current.
    gpg.removeKey("ann@example.org");
    assertEquals(bobFingerprint, gpg.getCurrentKey().getFingerprint());
    assertEquals(1, rows(gpg.listKeys()).length);

    Path home = home();
    gpg(home, null, "--import", exported.toString());
    assertEquals(bobFingerprint, fingerprint(home, "Bob"));

    Path secret = Files.createTempFile("ann", ".gpg");
    source.changeCurrentKey("Ann");
    // false writes binary packets; the dump must show both the primary secret key and the
    // encryption subkey.
    source.exportSecretKey(secret.toString(), false);
    String packets = gpg(home, null, "--list-packets", secret.toString());
    assertTrue(packets.contains(":secret key packet:") && packets.contains(":secret sub key packet:"), packets);
    gpg(home, "annpw", "--import", secret.toString());
    assertTrue(gpg(home, null, "--with-colons", "--list-secret-keys", "Ann").contains(annFingerprint));
    // This controller holds only public keys, so a secret export of its current key throws.
    assertThrows(ApiException.class, () -> gpg.exportSecretKey(secret.toString(), true));
  }

  /**
   * Edits to Ann's key are exported and checked by gpg, which must verify every signature on it.
   */
  @Test
  void theCurrentKeyIsEditedAndGnuPgAcceptsTheResult() throws Exception {
    Listener listener = new Listener();
    GpgController gpg = open(listener);
    gpg.addUserId("Ann Two <ann2@example.org>");
    // A blank user id is refused with code 121.
    ApiException invalid = assertThrows(ApiException.class, () -> gpg.addUserId(" "));
    assertEquals(121, invalid.getCode());
    // Bob's key, named by key id, certifies the user id containing ann2@; a part that matches no
    // user id throws.
    gpg.signUserId("ann2@", bobFingerprint.substring(24));
    assertThrows(ApiException.class, () -> gpg.signUserId("nobody", bobFingerprint.substring(24)));
    // 30 * 86400 is 2,592,000 seconds, thirty days; gpg later shows an expiration date in field 7
    // of the pub record.
    gpg.setKeyExpiration(30 * 86400);
    gpg.addRevoker(bobFingerprint.substring(24));
    // Revoker reads back the full fingerprint although only the key id was given.
    assertEquals(bobFingerprint, gpg.config("Revoker"));
    ApiException own = assertThrows(ApiException.class, () -> gpg.addRevoker("Ann"));
    // A key cannot be named as its own revoker: code 138.
    assertEquals(138, own.getCode());
    gpg.setPassphrase("newpw");
    // The listener learns the new passphrase so later passphrase requests for Ann get it.
    listener.passphrases.put("Ann", "newpw");
    assertTrue(gpg.checkPassphrase("newpw"));
    assertFalse(gpg.checkPassphrase("annpw"));
    assertThrows(ApiException.class, () -> gpg.setPassphrase(""));

    Path exported = Files.createTempFile("ann", ".gpg");
    gpg.exportPublicKey(exported.toString(), false);
    Path home = home();
    // Bob's public key goes in first so gpg can check Bob's certification and the revoker entry.
    gpg(home, null, "--import", keyring.resolve("pubring.gpg").toString());
    gpg(home, null, "--import", exported.toString());
    String sigs = gpg(home, null, "--with-colons", "--check-sigs", "Ann");
    assertTrue(sigs.contains("Ann Two <ann2@example.org>"), sigs);
    // The rvk record carries algorithm 1 (RSA) in field 4 and the revoker's fingerprint in field
    // 10.
    assertTrue(sigs.contains("rvk:::1::::::" + bobFingerprint), sigs);
    // A good signature by algorithm 1 with Bob's key id is Bob's certification; no sig:- record
    // means no signature failed to verify.
    assertTrue(sigs.contains("sig:!::1:" + bobFingerprint.substring(24)), sigs);
    assertFalse(sigs.contains("sig:-:"), sigs);
    String pub = sigs.lines().filter(l -> l.startsWith("pub:")).findFirst().get();
    assertFalse(pub.split(":")[6].isEmpty(), pub);

    listener.signatures.clear();
    gpg.listSignatures();
    // Class 16 is 0x10, the OpenPGP generic certification Bob made on the new user id.
    assertTrue(listener.signatures.contains("Ann Two <ann2@example.org>|" + bobFingerprint.substring(24) + "|16|2"),
        listener.signatures.toString());
    // Class 31 is 0x1F, an OpenPGP direct-key signature on Ann's primary key.
    assertTrue(listener.signatures.stream().anyMatch(s -> s.startsWith("Ann <ann@example.org>|" + annFingerprint.substring(24) + "|31|")),
        listener.signatures.toString());

    gpg.changeCurrentKey("Bob");
    // With Bob current, revoking Ann's key id gives a certificate made as Ann's designated
    // revoker; gpg accepts it because the exported Ann key names Bob as revoker.
    String byRevoker = gpg.revokeKey(annFingerprint.substring(24));
    Path other = home();
    gpg(other, null, "--import", keyring.resolve("pubring.gpg").toString());
    gpg(other, null, "--import", exported.toString());
    assertTrue(revoked(other, byRevoker));

    gpg.changeCurrentKey("Ann");
    // Reason code 3 is the OpenPGP code for a retired key; code and reason stay readable through
    // config after the certificate is made.
    gpg.config("RevocationCode=3");
    gpg.config("RevocationReason=retired");
    // An empty id revokes the current key itself, as an armored certificate.
    String certificate = gpg.revokeKey("");
    assertTrue(certificate.startsWith("-----BEGIN PGP PUBLIC KEY BLOCK-----"));
    assertEquals("3", gpg.config("RevocationCode"));
    assertEquals("retired", gpg.config("RevocationReason"));
    assertTrue(revoked(home, certificate));
    // A key id found in no loaded key gives code 114, the same as changeCurrentKey.
    ApiException unknown = assertThrows(ApiException.class, () -> gpg.revokeKey("0123456789ABCDEF"));
    assertEquals(114, unknown.getCode());
  }

  /**
   * An id of * revokes the current key, like an empty id.
   */
  @Test
  void aWildcardIdRevokesTheCurrentKey() throws Exception {
    GpgController gpg = open(new Listener());
    gpg.changeCurrentKey("Ann");
    Path home = home();
    gpg(home, null, "--import", keyring.resolve("pubring.gpg").toString());
    assertTrue(revoked(home, gpg.revokeKey("*")));
  }

  @Test
  void aSubkeysRevocationCertificateRevokesTheSubkey() throws Exception {
    Path home = home();
    gpg(home, null, "--import", keyring.resolve("pubring.gpg").toString());
    // The subkey fingerprint is the fpr record after the sub record; the fpr:+ pattern swallows
    // the empty fields before it.
    String subkey = gpg(home, null, "--with-colons", "--list-keys", "Ann").split("\nsub:")[1].split("\nfpr:+")[1].split(":")[0];
    GpgController gpg = open(new Listener());
    gpg.changeCurrentKey("Ann");
    // The subkey's key id, its last 16 hex digits, makes revokeKey revoke only that subkey.
    Files.writeString(home.resolve("subkey.asc"), gpg.revokeKey(subkey.substring(24)));
    gpg(home, null, "--import", home.resolve("subkey.asc").toString());
    String keys = gpg(home, null, "--with-colons", "--list-keys", "Ann");
    // sub:r marks the subkey revoked while the primary key stays valid.
    assertTrue(keys.contains("\nsub:r:"), keys);
    assertFalse(keys.contains("\npub:r:"), keys);
  }

  /** Whether Ann's key is revoked once GnuPG imports the revocation certificate. */
  static boolean revoked(Path home, String certificate) throws Exception {
    Path cert = Files.createTempFile("revoke", ".asc");
    Files.writeString(cert, certificate);
    gpg(home, null, "--import", cert.toString());
    // Validity r in a pub record means gpg now holds the key revoked.
    return gpg(home, null, "--with-colons", "--list-keys", "Ann").contains("\npub:r:");
  }

  /**
   * PgpUtil keeps algorithm and FIPS choices in static state shared by every controller, so each
   * change is undone in a finally block before other tests run.
   */
  @Test
  void optionsAreAnsweredAndSet() throws Exception {
    GpgController gpg = open(new Listener());
    assertEquals("AES256, AES192, AES128, 3DES", gpg.config("KeyPreferredSymmetricAlgorithms"));
    assertTrue(gpg.config("KeyPreferredHashAlgorithms").startsWith("SHA512, SHA384, SHA256"));
    assertEquals("ZLIB, BZip2, ZIP", gpg.config("KeyPreferredCompressionAlgorithms"));
    assertTrue(gpg.config("RawKeyData").contains("=Keyring====================\r\nKeys: 2"));
    try {
      // Key ids shrink to 4 bytes, the last 8 hex digits, substring(32) of the 40-digit
      // fingerprint; restoring 8 brings back the 16-digit ids other tests expect.
      assertEquals("", gpg.config("KeyIdLength=4"));
      assertEquals(annFingerprint.substring(32), rows(gpg.listKeys())[0].split("\t")[1]);
    } finally {
      gpg.config("KeyIdLength=8");
    }
    byte[] before = PgpUtil.getSymmetricAlgorithms();
    try {
      // The list is set from numeric ids and read back as ids joined without spaces.
      gpg.config("PreferredSymmetricAlgorithms=9, 7");
      assertEquals("9,7", gpg.config("PreferredSymmetricAlgorithms"));
    } finally {
      PgpUtil.setSymmetricAlgorithms(before, before.length);
    }
    assertEquals("CAST5", gpg.config("KeyEncryptionAlgorithm"));
    try {
      gpg.config("UseFipsCompliantAlgorithms=true");
      // In FIPS mode the key encryption algorithm changes from CAST5 to AES128.
      assertEquals("AES128", gpg.config("KeyEncryptionAlgorithm"));
    } finally {
      PgpUtil.setFipsCompliant(false);
    }
    gpg.config("ContinueOnInvalidKey=true");
    assertEquals("true", gpg.config("ContinueOnInvalidKey"));
    gpg.config("LogLevel=0");
    // An unknown option name throws rather than answering empty.
    assertThrows(ApiException.class, () -> gpg.config("NoSuchOption"));
    // reset drops the loaded key and returns PublicKeyLength to 1024.
    gpg.reset();
    assertTrue(gpg.getCurrentKey().isEmptyKey());
    assertEquals("1024", gpg.config("PublicKeyLength"));
  }

  @Test
  void typedValuesReadAndWriteTheirOwnType() {
    TypedValue time = new TypedValue();
    time.setHeader(4, 2);
    time.setTime(1700000000000L);
    assertEquals(1700000000000L, time.getTime());
    assertTrue(time.toString().endsWith("Time: 14-Nov-2023 22:13:20"));
    // Reading a value as a type other than the one it holds throws code 111.
    ApiException wrong = assertThrows(ApiException.class, time::getString);
    assertEquals(111, wrong.getCode());

    TypedValue text = new TypedValue();
    text.setHeader(0, 1);
    text.setString("Grüße");
    assertEquals("Grüße", text.getString());
    // The length counts UTF-8 bytes: G, r and e take one each, ü and ß two each, so 3 + 4 = 7.
    assertEquals(7, text.getDataLength());

    TypedValue seconds = new TypedValue();
    seconds.setHeader(4, 6);
    seconds.setTimeSeconds(86400);
    assertEquals(86400, seconds.getTimeSeconds());
    TypedValue flag = new TypedValue();
    flag.setHeader(1, 5);
    flag.setBool(true);
    assertTrue(flag.getBool());
  }
}

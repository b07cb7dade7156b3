/*
 * Tests XmlSignature and XmlEncryptor in both directions: documents signed or encrypted here must
 * pass the JDK's validator and the xmlsec1 tool, and documents that the JDK or xmlsec1 signs or
 * encrypts must verify or decrypt here. makeKeys runs once before all tests and has openssl write
 * key and certificate files into one temporary folder that run uses as its working directory, so
 * the tools are given bare file names. run returns the command's output, or text starting "FAILED"
 * when the exit code is not zero, and tests assert on that prefix. Refusals are checked by
 * ApiException code. The last test reads a hand-built binary document and checks NamespaceBinding.
 */
package RalviVio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/** XML signature and encryption, against the JDK's XML-DSig and xmlsec1, with keys made by openssl. */
class XmlSecurityTest {
  /**
   * Shared by all tests as the external tools' working directory and the place for key,
   * certificate and document files.
   */
  static Path dir;
  static Certificate rsa;
  static Certificate dsa;
  /**
   * A default namespace, a prefixed attribute and a comment make canonicalization and namespace
   * handling matter to the signatures and encrypted parts below.
   */
  static final String DOCUMENT = "<order xmlns=\"urn:shop\" xmlns:p=\"urn:price\"><!-- a note --><item id=\"i1\" p:cost=\"3\">tea</item>"
      + "<item>cup</item></order>";

  static String run(String... command) throws Exception {
    Path errors = Files.createTempFile("xmlsec", ".err");
    // Standard error goes to a file so it cannot fill a pipe while stdout is read. Stdout is read
    // fully before waitFor, so a process with a lot of output cannot block.
    Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectError(errors.toFile()).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int rc = p.waitFor();
    return rc == 0 ? out : "FAILED " + rc + ": " + Files.readString(errors) + out;
  }

  static Certificate bundle(String key, String cert) throws Exception {
    // Concatenates the private-key PEM and the certificate PEM into one Certificate, which then
    // holds both the key and the certificate.
    return new Certificate((Files.readString(dir.resolve(key)) + Files.readString(dir.resolve(cert))).getBytes(StandardCharsets.US_ASCII));
  }

  @BeforeAll
  static void makeKeys() throws Exception {
    dir = Files.createTempDirectory("xmlsec");
    // -nodes leaves the private key unencrypted, so xmlsec1 can read key.pem without a password.
    run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "key.pem", "-out", "cert.pem", "-subj", "/CN=Ann", "-days", "2");
    // The DSA parameters use a 160-bit q, which matches the 160-bit SHA-1 digest signed as
    // DSA-SHA1.
    run("openssl", "genpkey", "-genparam", "-algorithm", "DSA", "-pkeyopt", "dsa_paramgen_bits:1024", "-pkeyopt", "dsa_paramgen_q_bits:160", "-out", "dsaparam.pem");
    run("openssl", "genpkey", "-paramfile", "dsaparam.pem", "-out", "dsakey.pem");
    run("openssl", "req", "-x509", "-key", "dsakey.pem", "-out", "dsacert.pem", "-subj", "/CN=Dee", "-days", "2", "-sha256");
    rsa = bundle("key.pem", "cert.pem");
    dsa = bundle("dsakey.pem", "dsacert.pem");
  }

  /**
   * Records "signatureId:hasSignerCert" for each onEvent call; it is static and shared, so the
   * verification test clears it before filling it.
   */
  static List<String> events = Collections.synchronizedList(new ArrayList<String>());

  static XmlSignature signer() {
    // The other callbacks are ignored; only onEvent is observed by these tests.
    return new XmlSignature(new ProgressListener() {
      public void onProgress(int percent, String title) {
      }

      public void onEvent(String signatureId, boolean hasSignerCert) {
        events.add(signatureId + ":" + hasSignerCert);
      }

      public void onMessage(String message) {
      }

      public void onState(long connId, int eventId, int eventSubClass, boolean[] stop) {
      }
    }, null);
  }

  static String sign(Certificate cert, String algorithm, int canonicalization) {
    XmlSignature s = signer();
    s.setInputData(DOCUMENT);
    s.setCertificate(cert);
    s.setSignatureAlgorithm(algorithm);
    s.setCanonicalizationId(canonicalization);
    // Sets the signature's Id to "sig-" plus the algorithm; the signing test asserts it and the
    // verification test's events report it.
    s.config("SignatureID=sig-" + algorithm);
    s.sign();
    return s.getOutputXml();
  }

  /** Whether the JDK's XML-DSig finds the first signature valid with the certificate's key. */
  static boolean jdkValid(String xml, Certificate cert) throws Exception {
    Document d = XmlDom.parse(xml);
    DOMValidateContext context = new DOMValidateContext(cert.getPublicKey(), XmlDom.first(d, XmlDom.DSIG, "Signature"));
    // Secure validation is turned off so the restrictions it places on algorithms do not decide
    // the outcome for the SHA-1 and DSA cases.
    context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
    return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
  }

  static String xmlsec1(String xml, String... args) throws Exception {
    // The document becomes the last argument, after the caller's options, in a temporary file
    // inside the shared folder.
    Path file = Files.writeString(Files.createTempFile(dir, "doc", ".xml"), xml);
    List<String> command = new ArrayList<String>(List.of("xmlsec1"));
    command.addAll(List.of(args));
    command.add(file.toString());
    return run(command.toArray(new String[0]));
  }

  @Test
  void signaturesAreMadeThatTheJdkAndXmlsec1Accept() throws Exception {
    String rsa256 = sign(rsa, "RSA-SHA256", 0);
    assertTrue(rsa256.contains("<item id=\"i1\" p:cost=\"3\">tea</item>") && rsa256.contains("Id=\"sig-RSA-SHA256\""), rsa256);
    assertTrue(jdkValid(rsa256, rsa));
    assertFalse(xmlsec1(rsa256, "--verify", "--pubkey-cert-pem", "cert.pem").startsWith("FAILED"));
    String rsa1 = sign(rsa, "RSA-SHA1", 2);
    // Canonicalization 2 produces exclusive canonicalization (xml-exc-c14n) in the signed output.
    assertTrue(rsa1.contains("xml-exc-c14n"), rsa1);
    assertTrue(jdkValid(rsa1, rsa));
    assertFalse(xmlsec1(rsa1, "--verify", "--pubkey-cert-pem", "cert.pem").startsWith("FAILED"));
    String withComments = sign(rsa, "RSA-SHA256", 1);
    assertTrue(jdkValid(withComments, rsa));
    String dsaSigned = sign(dsa, "DSA-SHA1", 0);
    assertTrue(jdkValid(dsaSigned, dsa));
    // Changing the signed text from tea to coffee must make the same signature invalid.
    assertFalse(jdkValid(rsa256.replace(">tea<", ">coffee<"), rsa));

    XmlSignature noKey = signer();
    noKey.setInputData(DOCUMENT);
    // Signing with no certificate or key set is refused with code 611.
    assertEquals(611, assertThrows(ApiException.class, noKey::sign).getCode());
  }

  @Test
  void signaturesAreVerifiedAndTamperingFound() throws Exception {
    events.clear();
    // Each case names an algorithm and a canonicalization number; DSA cases sign with the DSA
    // certificate and the others with the RSA one.
    for (String[] c : new String[][] { { "RSA-SHA256", "0" }, { "RSA-SHA1", "2" }, { "DSA-SHA1", "3" } }) {
      XmlSignature v = signer();
      v.setInputData(sign(c[0].startsWith("DSA") ? dsa : rsa, c[0], Integer.parseInt(c[1])));
      v.verify();
      // config with no "=" reads an option; verify exposes one signer certificate and its encoded
      // text.
      assertEquals("1", v.config("SignerCertCount"));
      assertEquals(ByteUtil.toText(ByteUtil.encode((c[0].startsWith("DSA") ? dsa : rsa).getEncoded(), false)),
          v.config("SignerCertEncoded[0]"));
      assertArrayEquals((c[0].startsWith("DSA") ? dsa : rsa).getEncoded(), v.getSignerCert().getEncoded());
    }
    // One event per verify, in order, each reporting that a signer certificate was found.
    assertEquals(List.of("sig-RSA-SHA256:true", "sig-RSA-SHA1:true", "sig-DSA-SHA1:true"), events);

    XmlSignature tampered = signer();
    tampered.setInputData(sign(rsa, "RSA-SHA256", 0).replace(">cup<", ">mug<"));
    assertEquals(604, assertThrows(ApiException.class, tampered::verify).getCode());
    XmlSignature badValue = signer();
    String signed = sign(rsa, "RSA-SHA256", 0);
    // "<SignatureValue>" is 16 characters, so +20 points at the fifth character of the value; it
    // is swapped for A or B so that the character always changes.
    int at = signed.indexOf("<SignatureValue>") + 20;
    badValue.setInputData(signed.substring(0, at) + (signed.charAt(at) == 'A' ? 'B' : 'A') + signed.substring(at + 1));
    assertEquals(604, assertThrows(ApiException.class, badValue::verify).getCode());
    XmlSignature unsigned = signer();
    unsigned.setInputData(DOCUMENT);
    // A document with no signature is refused with code 606; signing with no input data gives the
    // same code.
    assertEquals(606, assertThrows(ApiException.class, unsigned::verify).getCode());

    // An HMAC signature verifies with the same key and fails with code 604 under another key.
    XmlSignature hmac = signer();
    hmac.setInputData(DOCUMENT);
    hmac.setSignatureAlgorithm("HMAC-SHA1");
    hmac.setHmacKey("secret".getBytes(StandardCharsets.US_ASCII));
    hmac.sign();
    XmlSignature hmacCheck = signer();
    hmacCheck.setHmacKey("secret".getBytes(StandardCharsets.US_ASCII));
    hmacCheck.setInputData(hmac.getOutputXml());
    hmacCheck.verify();
    XmlSignature hmacWrong = signer();
    hmacWrong.setHmacKey("other".getBytes(StandardCharsets.US_ASCII));
    hmacWrong.setInputData(hmac.getOutputXml());
    assertEquals(604, assertThrows(ApiException.class, hmacWrong::verify).getCode());
    // Signing HMAC with no key set still succeeds, but verifying that output without a key fails
    // with code 604.
    XmlSignature keyless = signer();
    keyless.setInputData(DOCUMENT);
    keyless.setSignatureAlgorithm("HMAC-SHA1");
    keyless.sign();
    XmlSignature keylessCheck = signer();
    keylessCheck.setInputData(keyless.getOutputXml());
    assertEquals(604, assertThrows(ApiException.class, keylessCheck::verify).getCode());
  }

  /** A document signed by the JDK with the key value (no certificate) in its KeyInfo. */
  static String jdkSigned(String signatureMethod) throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(2048);
    KeyPair pair = g.generateKeyPair();
    XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
    // The reference URI "" covers the whole document, and the enveloped transform leaves the
    // signature itself out of the SHA-256 digest.
    javax.xml.crypto.dsig.Reference ref = f.newReference("", f.newDigestMethod(DigestMethod.SHA256, null),
        List.of(f.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
    javax.xml.crypto.dsig.SignedInfo si = f.newSignedInfo(f.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE,
        (C14NMethodParameterSpec) null), f.newSignatureMethod(signatureMethod, null), List.of(ref));
    KeyInfoFactory kif = f.getKeyInfoFactory();
    Document d = XmlDom.parse(DOCUMENT);
    // KeyInfo carries only the public key value, so verification reports zero signer certificates
    // and shows RSAKeyValue in KeyInfoXML.
    f.newXMLSignature(si, kif.newKeyInfo(List.of(kif.newKeyValue(pair.getPublic())))).sign(new DOMSignContext(pair.getPrivate(),
        d.getDocumentElement()));
    return XmlDom.serialize(d);
  }

  @Test
  void signaturesTheJdkMakesAreVerified() throws Exception {
    XmlSignature v = signer();
    v.setInputData(jdkSigned("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"));
    v.verify();
    assertTrue(v.config("KeyInfoXML").contains("RSAKeyValue"));
    assertEquals("0", v.config("SignerCertCount"));
    XmlSignature other = signer();
    other.setInputData(jdkSigned("http://www.w3.org/2001/04/xmldsig-more#rsa-sha512"));
    // The same document signed with rsa-sha512 instead of rsa-sha256 is refused with code 602.
    assertEquals(602, assertThrows(ApiException.class, other::verify).getCode());
  }

  @Test
  void documentsAreEncryptedForXmlsec1AndDecrypted() throws Exception {
    // Each case pairs a symmetric algorithm with the UseOAEP setting; only the AES256 case uses
    // OAEP.
    for (String[] c : new String[][] { { "3DES", "false" }, { "AES128", "false" }, { "AES256", "true" } }) {
      XmlEncryptor e = new XmlEncryptor(null, null);
      e.setEncryptionKey(rsa);
      e.setAlgorithm(c[0]);
      e.config("UseOAEP=" + c[1]);
      e.setInputXml(DOCUMENT);
      e.encrypt();
      String encrypted = e.getOutputXml();
      assertTrue(encrypted.contains("EncryptedData") && !encrypted.contains(">tea<"), encrypted);
      assertTrue(e.getCipherBytes().length > 16);
      // xmlsec1 takes the private key and certificate as one comma-joined argument to decrypt the
      // output of this code.
      String plain = xmlsec1(encrypted, "--decrypt", "--privkey-pem", "key.pem,cert.pem");
      assertFalse(plain.startsWith("FAILED"), plain);
      // Both sides are parsed and serialized by the same code, so only content and not formatting
      // is compared.
      assertEquals(XmlDom.serialize(XmlDom.parse(DOCUMENT)), XmlDom.serialize(XmlDom.parse(plain)), c[0]);

      XmlEncryptor d = new XmlEncryptor(null, null);
      d.setDecryptionKey(rsa);
      d.setInputXml(encrypted);
      d.decrypt();
      // The decrypted output must match the serialized original exactly, without being parsed
      // again.
      assertEquals(XmlDom.serialize(XmlDom.parse(DOCUMENT)), d.getOutputXml(), c[0]);
    }
    XmlEncryptor noKey = new XmlEncryptor(null, null);
    noKey.setInputXml(DOCUMENT);
    assertEquals(611, assertThrows(ApiException.class, noKey::encrypt).getCode());
    XmlEncryptor plain = new XmlEncryptor(null, null);
    plain.setDecryptionKey(rsa);
    plain.setInputXml(DOCUMENT);
    // Decrypting a document with no encrypted data is refused with code 609; encrypting without a
    // key is refused with code 611.
    assertEquals(609, assertThrows(ApiException.class, plain::decrypt).getCode());
  }

  @Test
  void documentsXmlsec1EncryptsAreDecrypted() throws Exception {
    // xmlsec1 fills the empty CipherValue elements: the data under an AES-192 session key, and
    // that key wrapped with RSA-OAEP for the certificate.
    String template = "<xenc:EncryptedData xmlns:xenc=\"http://www.w3.org/2001/04/xmlenc#\" Type=\"http://www.w3.org/2001/04/xmlenc#Element\">"
        + "<xenc:EncryptionMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#aes192-cbc\"/>"
        + "<ds:KeyInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><xenc:EncryptedKey>"
        + "<xenc:EncryptionMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p\"/>"
        + "<xenc:CipherData><xenc:CipherValue/></xenc:CipherData></xenc:EncryptedKey></ds:KeyInfo>"
        + "<xenc:CipherData><xenc:CipherValue/></xenc:CipherData></xenc:EncryptedData>";
    Path data = Files.writeString(dir.resolve("data.xml"), DOCUMENT);
    String encrypted = xmlsec1(template, "--encrypt", "--pubkey-cert-pem", "cert.pem", "--session-key", "aes-192",
        "--xml-data", data.toString(), "--node-xpath", "/*");
    assertFalse(encrypted.startsWith("FAILED"), encrypted);
    XmlEncryptor d = new XmlEncryptor(null, null);
    d.setDecryptionKey(rsa);
    d.setInputXml(encrypted);
    d.decrypt();
    assertEquals(XmlDom.serialize(XmlDom.parse(DOCUMENT)), XmlDom.serialize(XmlDom.parse(d.getOutputXml())));
  }

  /** An xmlsec1 template of the type (Element or Content), its key encrypted for each key named. */
  static String template(String type, String... keyNames) {
    StringBuilder keys = new StringBuilder();
    for (String name : keyNames) {
      // One EncryptedKey per name, each wrapped with RSA PKCS#1 v1.5 and identified by KeyName;
      // the ds prefix is declared on the enclosing KeyInfo.
      keys.append("<xenc:EncryptedKey><xenc:EncryptionMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#rsa-1_5\"/>"
          + "<ds:KeyInfo><ds:KeyName>" + name + "</ds:KeyName></ds:KeyInfo><xenc:CipherData><xenc:CipherValue/>"
          + "</xenc:CipherData></xenc:EncryptedKey>");
    }
    return "<xenc:EncryptedData xmlns:xenc=\"http://www.w3.org/2001/04/xmlenc#\" Type=\"http://www.w3.org/2001/04/xmlenc#"
        + type + "\"><xenc:EncryptionMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#aes128-cbc\"/>"
        + "<ds:KeyInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\">" + keys + "</ds:KeyInfo>"
        + "<xenc:CipherData><xenc:CipherValue/></xenc:CipherData></xenc:EncryptedData>";
  }

  @Test
  void partsOfANamespacedDocumentAreDecryptedInTheirNamespaces() throws Exception {
    Path data = Files.writeString(dir.resolve("order.xml"), DOCUMENT);
    // Element mode encrypts the first item, whose p:cost attribute depends on a prefix declared on
    // the root; Content mode encrypts the root's children. Decryption must put each back in its
    // namespace context.
    for (String[] part : new String[][] { { "Element", "/*/*[1]" }, { "Content", "/*" } }) {
      String encrypted = xmlsec1(template(part[0], "ann"), "--encrypt", "--pubkey-cert-pem:ann", "cert.pem",
          "--session-key", "aes-128", "--xml-data", data.toString(), "--node-xpath", part[1]);
      assertFalse(encrypted.startsWith("FAILED"), encrypted);
      XmlEncryptor d = new XmlEncryptor(null, null);
      d.setDecryptionKey(rsa);
      d.setInputXml(encrypted);
      d.decrypt();
      assertEquals(XmlDom.serialize(XmlDom.parse(DOCUMENT)), XmlDom.serialize(XmlDom.parse(d.getOutputXml())), part[0]);
    }
  }

  @Test
  void theSecondRecipientDecryptsByKeyNameOrXPath() throws Exception {
    // A second key pair, made in this test only, so the session key is wrapped for two recipients.
    run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "bobkey.pem", "-out", "bobcert.pem", "-subj", "/CN=Bob", "-days", "2");
    Path data = Files.writeString(dir.resolve("order.xml"), DOCUMENT);
    // The ":name" suffix on each certificate option labels the key, matching the KeyName elements
    // written by template.
    String encrypted = xmlsec1(template("Element", "ann", "bob"), "--encrypt", "--pubkey-cert-pem:ann", "cert.pem",
        "--pubkey-cert-pem:bob", "bobcert.pem", "--session-key", "aes-128", "--xml-data", data.toString(), "--node-xpath", "/*");
    assertFalse(encrypted.startsWith("FAILED"), encrypted);
    // The second key can find its EncryptedKey either by KeyName or by an XPath to the second
    // EncryptedKey element; both must decrypt to the original.
    for (String option : new String[] { "KeyName=bob", "EncryptedKeyXPath=//*[local-name()='EncryptedKey'][2]" }) {
      XmlEncryptor d = new XmlEncryptor(null, null);
      d.setDecryptionKey(bundle("bobkey.pem", "bobcert.pem"));
      d.config(option);
      d.setInputXml(encrypted);
      d.decrypt();
      assertEquals(XmlDom.serialize(XmlDom.parse(DOCUMENT)), XmlDom.serialize(XmlDom.parse(d.getOutputXml())), option);
    }
  }

  @Test
  void anXmlsec1SignatureWithAPrefixListVerifies() throws Exception {
    // The signature sits inside the order element, and its exclusive canonicalization keeps the p
    // prefix through PrefixList; xmlsec1 fills the digest, the signature value and the certificate
    // data.
    String template = DOCUMENT.replace("</order>", "<Signature xmlns=\"http://www.w3.org/2000/09/xmldsig#\"><SignedInfo>"
        + "<CanonicalizationMethod Algorithm=\"http://www.w3.org/2001/10/xml-exc-c14n#\"/>"
        + "<SignatureMethod Algorithm=\"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256\"/><Reference URI=\"\"><Transforms>"
        + "<Transform Algorithm=\"http://www.w3.org/2000/09/xmldsig#enveloped-signature\"/>"
        + "<Transform Algorithm=\"http://www.w3.org/2001/10/xml-exc-c14n#\"><ec:InclusiveNamespaces"
        + " xmlns:ec=\"http://www.w3.org/2001/10/xml-exc-c14n#\" PrefixList=\"p\"/></Transform></Transforms>"
        + "<DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"/><DigestValue/></Reference></SignedInfo>"
        + "<SignatureValue/><KeyInfo><X509Data/></KeyInfo></Signature></order>");
    String signed = xmlsec1(template, "--sign", "--privkey-pem", "key.pem,cert.pem");
    assertTrue(jdkValid(signed, rsa));
    XmlSignature v = signer();
    v.setInputData(signed);
    v.verify();
  }

  @Test
  void signingNothingIsRefused() {
    XmlSignature s = signer();
    s.setCertificate(rsa);
    assertEquals(606, assertThrows(ApiException.class, s::sign).getCode());
  }

  @Test
  void optionsAreAnsweredAndSet() {
    // "Name=value" sets an option and a bare name reads it. An out-of-range SignerCertEncoded
    // index reads as "", and setting SignerCertCount throws.
    XmlSignature s = signer();
    s.config("SignatureID=s1");
    assertEquals("s1", s.config("SignatureID"));
    s.config("SignatureRelationship=0");
    assertEquals("0", s.config("SignatureRelationship"));
    assertEquals("", s.config("SignerCertEncoded[3]"));
    assertThrows(ApiException.class, () -> s.config("SignerCertCount=2"));
    XmlEncryptor e = new XmlEncryptor(null, null);
    // The value set as OAEPRSAHashAlgorithm reads back as RSAHashAlgorithm; the default Algorithm
    // is 3DES, and an unknown option throws.
    e.config("OAEPRSAHashAlgorithm=SHA256");
    assertEquals("SHA256", e.config("RSAHashAlgorithm"));
    assertEquals("3DES", e.config("Algorithm"));
    assertThrows(ApiException.class, () -> e.config("NoSuchOption"));
  }

  /**
   * Writes a big-endian four-byte length followed by that many UTF-8 bytes.
   */
  static void string(DataOutputStream out, String s) throws Exception {
    byte[] b = s.getBytes(StandardCharsets.UTF_8);
    out.writeInt(b.length);
    out.write(b);
  }

  /** A node of the binary document format: name, namespace, text, attributes, then its children. */
  static void node(DataOutputStream out, String name, String text, int children, String... attributes) throws Exception {
    string(out, name);
    // A name containing a colon gets the namespace "urn:x"; any other name gets an empty one.
    string(out, name.contains(":") ? "urn:x" : "");
    string(out, text);
    // The attribute count is half the pairs given; each attribute is written as its name, an empty
    // namespace, and its value.
    out.writeInt(attributes.length / 2);
    for (int i = 0; i < attributes.length; i += 2) {
      string(out, attributes[i]);
      string(out, "");
      string(out, attributes[i + 1]);
    }
    // Only the count is written here; the caller writes that many child nodes next, so the tree is
    // laid out depth-first.
    out.writeInt(children);
  }

  @Test
  void aBinaryDocumentIsReadAndItsPropertiesListed() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // Two leading bytes come before the root; the tree is Record with Property alpha, x:Note, and
    // Property beta, which holds a nested Property.
    out.write(new byte[] { 7, 2 });
    node(out, "Record", "list", 3, "name", "r1");
    node(out, "Property", "alpha", 0);
    node(out, "x:Note", "skip", 0);
    node(out, "Property", "beta", 1);
    node(out, "Property", "nested", 0);
    ParseContext context = new ParseContext();
    new BinaryDocumentReader().readStream(context, new ByteArrayInputStream(bytes.toByteArray()), true);
    assertEquals("Record", context.documentRoot.name.localName);
    assertEquals("r1", ((AttributeNode) context.documentRoot.attributes.get(0)).value);
    assertEquals("urn:x", context.documentRoot.children.get(1).name.uri);
    assertTrue(context.moveTo("/Record"));
    // Only the direct Property children are listed: x:Note and the nested Property are left out,
    // and the root's text is the list's content.
    XmlPropertyList list = new XmlPropertyList("", context, 1);
    List<String> values = new ArrayList<String>();
    list.getProperties().forEach(p -> values.add(((XmlProperty) p).getContent()));
    assertEquals(List.of("alpha", "beta"), values);
    assertEquals("list", list.getContent());
    // Building the list leaves the context positioned on /Record.
    assertEquals("/Record", context.getPath());
    // Indexes count from 1: Property[2] is beta, which has a child, and there is no third
    // Property.
    assertTrue(context.moveTo("/Record/Property[2]/Property"));
    assertFalse(context.moveTo("/Record/Property[3]"));

    AuthException bad = assertThrows(AuthException.class,
        () -> new BinaryDocumentReader().readStream(new ParseContext(), new ByteArrayInputStream(new byte[] { 7, 3, 0 }), true));
    assertTrue(ExceptionUtils.getMessage(bad).contains("Invalid signature"));
    ByteArrayOutputStream cut = new ByteArrayOutputStream();
    DataOutputStream cutOut = new DataOutputStream(cut);
    cutOut.write(new byte[] { 7, 2 });
    // The root claims one child but the stream ends; the reader must throw AuthException, and the
    // timeout makes the test fail instead of hanging if it waits.
    node(cutOut, "Record", "list", 1);
    assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), () -> assertThrows(AuthException.class,
        () -> new BinaryDocumentReader().readStream(new ParseContext(), new ByteArrayInputStream(cut.toByteArray()), true)));

    NamespaceBinding binding = new NamespaceBinding("urn:x", "x");
    assertEquals("xmlns:x=\"urn:x\"", binding.toString());
    // The prefix "xmlns" renders as a default namespace declaration with no prefix.
    assertEquals("xmlns=\"urn:y\"", new NamespaceBinding("urn:y", "xmlns").toString());
    // equals also accepts a plain string and matches it against the binding's URI.
    assertTrue(binding.equals("urn:x"));
  }
}

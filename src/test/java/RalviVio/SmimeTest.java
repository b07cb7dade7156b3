package RalviVio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** S/MIME messages and DER structures, against OpenSSL. */
class SmimeTest {
  static Path dir;
  static byte[] bundle;
  static byte[] certificate;
  static final String BODY = "Hello from S/MIME.\r\nSecond line.\r\n";

  static String openssl(String... args) throws Exception {
    List<String> command = new ArrayList<String>(List.of("openssl"));
    command.addAll(Arrays.asList(args));
    Path errors = Files.createTempFile("openssl", ".err");
    Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectError(errors.toFile()).start();
    byte[] out = p.getInputStream().readAllBytes();
    assertEquals(0, p.waitFor(), String.join(" ", command) + ": " + Files.readString(errors));
    return new String(out, StandardCharsets.ISO_8859_1);
  }

  @BeforeAll
  static void makeKeys() throws Exception {
    dir = Files.createTempDirectory("smime");
    openssl("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "key.pem", "-out", "cert.pem", "-subj",
        "/CN=Ann", "-days", "2", "-addext", "subjectAltName=otherName:1.3.6.1.4.1.311.20.2.3;UTF8:ann@example.test");
    bundle = (Files.readString(dir.resolve("key.pem")) + Files.readString(dir.resolve("cert.pem"))).getBytes(StandardCharsets.US_ASCII);
    openssl("x509", "-in", "cert.pem", "-outform", "DER", "-out", "cert.der");
    certificate = Files.readAllBytes(dir.resolve("cert.der"));
    Files.writeString(dir.resolve("body.txt"), BODY);
  }

  static SmimeMessage message(byte[] input) {
    SmimeMessage m = new SmimeMessage(null, null);
    m.setInputBytes(input);
    return m;
  }

  static Path write(String name, byte[] data) throws Exception {
    return Files.write(dir.resolve(name), data);
  }

  @Test
  void whatItEncryptsOpenSslDecryptsForEachCipher() throws Exception {
    for (String cipher : new String[] { "3DES", "RC2CBC40", "RC2CBC64", "RC2CBC128", "AESCBC128", "AESCBC192", "AESCBC256" }) {
      SmimeMessage m = message(BODY.getBytes(StandardCharsets.US_ASCII));
      m.addEncryptionCert(certificate);
      m.setCipherAlgorithm(cipher);
      m.config("IncludeHeaders=true");
      m.encrypt();
      write("enc.msg", m.getOutputBytes());
      String packets = openssl("cms", "-cmsout", "-print", "-in", "enc.msg");
      assertTrue(cipher.startsWith("RC2") ? packets.contains("rc2-cbc") && packets.contains(cipher.equals("RC2CBC40") ? ":A0"
          : cipher.equals("RC2CBC64") ? ":78" : ":3A") : packets.contains(cipher.startsWith("AES") ? "aes-" + cipher.substring(6) + "-cbc"
          : "des-ede3-cbc"), cipher + packets);
      assertEquals(BODY, openssl("cms", "-decrypt", "-provider", "legacy", "-provider", "default", "-text", "-in", "enc.msg",
          "-recip", "cert.pem", "-inkey", "key.pem").replace("\n", "\r\n").replace("\r\r", "\r"), cipher);
    }
    SmimeMessage oaep = message(BODY.getBytes(StandardCharsets.US_ASCII));
    oaep.addEncryptionCert(certificate);
    oaep.config("useOAEP=true");
    oaep.encrypt();
    write("oaep.msg", (oaep.getContentHeaderText() + "\r\n").getBytes(StandardCharsets.US_ASCII));
    Files.write(dir.resolve("oaep.msg"), oaep.getOutputBytes(), java.nio.file.StandardOpenOption.APPEND);
    assertTrue(openssl("cms", "-cmsout", "-print", "-in", "oaep.msg").contains("rsaesOaep"));
    assertTrue(openssl("cms", "-decrypt", "-text", "-in", "oaep.msg", "-recip", "cert.pem", "-inkey", "key.pem").startsWith("Hello"));

    SmimeMessage none = message(BODY.getBytes(StandardCharsets.US_ASCII));
    ApiException noCert = assertThrows(ApiException.class, none::encrypt);
    assertEquals(199, noCert.getCode());
  }

  @Test
  void whatItSignsOpenSslVerifies() throws Exception {
    String[][] cases = { { "SHA256", "true", "false" }, { "SHA1", "true", "false" }, { "SHA512", "false", "false" },
        { "SHA384", "true", "true" } };
    for (String[] c : cases) {
      SmimeMessage m = message(BODY.getBytes(StandardCharsets.US_ASCII));
      m.setSigningId(new Certificate(bundle));
      m.setDigestAlgorithm(c[0]);
      m.setDetached(Boolean.parseBoolean(c[1]));
      m.config("UsePSS=" + c[2]);
      m.config("IncludeHeaders=true");
      m.sign();
      write("signed.msg", m.getOutputBytes());
      String out = new String(m.getOutputBytes(), StandardCharsets.US_ASCII);
      assertTrue(c[1].equals("true") ? out.contains("multipart/signed") && out.contains("micalg=\"sha-" + c[0].substring(3))
          : out.contains("smime-type=signed-data"), out);
      assertEquals(BODY, openssl("cms", "-verify", "-text", "-in", "signed.msg", "-CAfile", "cert.pem")
          .replace("\n", "\r\n").replace("\r\r", "\r"), String.join(",", c));
    }
    SmimeMessage unsigned = message(BODY.getBytes(StandardCharsets.US_ASCII));
    ApiException noId = assertThrows(ApiException.class, unsigned::sign);
    assertEquals(222, noId.getCode());

    SmimeMessage both = message(BODY.getBytes(StandardCharsets.US_ASCII));
    both.setSigningId(new Certificate(bundle));
    both.addEncryptionCert(certificate);
    both.setCipherAlgorithm("AESCBC256");
    both.config("IncludeHeaders=true");
    both.encryptAndSign();
    write("both.msg", both.getOutputBytes());
    openssl("cms", "-decrypt", "-in", "both.msg", "-recip", "cert.pem", "-inkey", "key.pem", "-out", "inner.msg");
    assertEquals(BODY, openssl("cms", "-verify", "-text", "-in", "inner.msg", "-CAfile", "cert.pem")
        .replace("\n", "\r\n").replace("\r\r", "\r"));

    SmimeMessage open = message(both.getOutputBytes());
    open.setSigningId(new Certificate(bundle));
    open.decryptAndVerify();
    assertEquals(BODY, new String(open.getOutputBytes(), StandardCharsets.US_ASCII));
    assertNotNull(open.getVerifierId());

    // The headers read from the message tell how it is opened.
    SmimeMessage clear = message(BODY.getBytes(StandardCharsets.US_ASCII));
    clear.setSigningId(new Certificate(bundle));
    clear.setDetached(true);
    clear.config("IncludeHeaders=true");
    clear.sign();
    SmimeMessage checked = message(clear.getOutputBytes());
    checked.setSigningId(new Certificate(bundle));
    checked.decryptAndVerify();
    assertEquals(BODY, new String(checked.getOutputBytes(), StandardCharsets.US_ASCII));
  }

  @Test
  void openSslMessagesAreDecryptedAndVerified() throws Exception {
    openssl("cms", "-encrypt", "-aes192", "-crlfeol", "-in", "body.txt", "-out", "in.enc", "cert.pem");
    SmimeMessage m = message(Files.readAllBytes(dir.resolve("in.enc")));
    m.setSigningId(new Certificate(bundle));
    m.decrypt();
    assertEquals(BODY, new String(m.getOutputBytes(), StandardCharsets.US_ASCII));
    assertEquals(OidMapper.toOid("AESCBC192"), m.getCipherAlgorithm());
    assertEquals("PKCS1v1.5", m.config("EncryptionPaddingScheme"));

    SmimeMessage oaepOnly = message(Files.readAllBytes(dir.resolve("in.enc")));
    oaepOnly.setSigningId(new Certificate(bundle));
    oaepOnly.config("RequireOAEP=true");
    assertEquals(192, assertThrows(ApiException.class, oaepOnly::decrypt).getCode());
    SmimeMessage noKey = message(Files.readAllBytes(dir.resolve("in.enc")));
    noKey.setSigningId(new Certificate(certificate));
    assertEquals(192, assertThrows(ApiException.class, noKey::decrypt).getCode());

    openssl("cms", "-sign", "-crlfeol", "-in", "body.txt", "-signer", "cert.pem", "-inkey", "key.pem", "-out", "in.signed");
    byte[] signed = Files.readAllBytes(dir.resolve("in.signed"));
    SmimeMessage v = message(signed);
    v.verify();
    assertEquals(BODY, new String(v.getOutputBytes(), StandardCharsets.US_ASCII));
    assertArrayEquals(certificate, v.getVerifierId().getEncoded());
    assertTrue(v.config("SMIMECapabilities").contains(OidMapper.toOid("AESCBC256")), v.config("SMIMECapabilities"));
    assertTrue(v.isSignedMessage());

    String text = new String(signed, StandardCharsets.US_ASCII).replace("Second line.", "Second lime.");
    MessageException bad = assertThrows(MessageException.class, () -> message(text.getBytes(StandardCharsets.US_ASCII)).verify());
    assertEquals(201, bad.getCode());
    MessageException plain = assertThrows(MessageException.class, () -> message("Subject: hi\r\n\r\nplain\r\n".getBytes(StandardCharsets.US_ASCII)).verify());
    assertEquals(196, plain.getCode());
  }

  @Test
  void messagesAreClassifiedByTheirHeaders() throws Exception {
    SmimeMessage m = message(new byte[0]);
    m.addHeader("Content-Type: application/pkcs7-mime; smime-type=enveloped-data;\r\n name=\"smime.p7m\"\r\nSubject: =?UTF-8?B?R3LDvMOfZQ==?=\r\n\r\n");
    assertTrue(m.isEncryptedMessage());
    assertFalse(m.isSignedMessage());
    assertEquals("true", m.config("InputMessageEncrypted"));
    assertEquals("Grüße", SmimeMessage.getHeaderValue(m.getHeaders(), "subject"));
    m.addContentHeader("Content-Type: application/pkcs7-signature");
    assertTrue(m.isSignedContentType());
    assertFalse(m.isEnvelopedContentType());
    m.reset();
    assertTrue(m.getHeaders().isEmpty());
    assertFalse(m.isEncryptedMessage());
  }

  @Test
  void attributesAreAnsweredAndSet() {
    SmimeMessage m = new SmimeMessage(null, null);
    assertEquals("true", m.config("GenerateSignatureTimestamp"));
    assertEquals("", m.config("OAEPRSAHashAlgorithm=sha384"));
    assertEquals("sha384", m.config("OAEPRSAHashAlgorithm"));
    m.config("IncludeHeaders=true");
    assertEquals("true", m.config("includeheaders"));
    m.config("ApplyB64Encoding=false");
    assertEquals("false", m.config("ApplyB64Encoding"));
    assertThrows(ApiException.class, () -> m.config("NoSuchAttribute"));
    m.setCipherAlgorithm("aescbc128");
    assertEquals("2.16.840.1.101.3.4.1.2", m.getCipherAlgorithm());
  }

  @Test
  void aMessageIsDeliveredToTheMailServer() throws Exception {
    try (ServerSocket server = new ServerSocket(0)) {
      List<String> received = new ArrayList<String>();
      Thread sink = new Thread(() -> {
        try (Socket s = server.accept()) {
          BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
          OutputStream out = s.getOutputStream();
          out.write("220 sink\r\n".getBytes());
          boolean data = false;
          for (String line = in.readLine(); line != null; line = in.readLine()) {
            received.add(line);
            String reply = data ? line.equals(".") ? "250 queued" : null : line.equals("DATA") ? "354 go"
                : line.equals("QUIT") ? "221 bye" : "250 ok";
            data = data ? !line.equals(".") : line.equals("DATA");
            if (reply != null) {
              out.write((reply + "\r\n").getBytes());
            }
          }
        } catch (Exception e) {
          received.add("error " + e);
        }
      });
      sink.start();
      System.setProperty("mail.smtp.host", "localhost");
      System.setProperty("mail.smtp.port", String.valueOf(server.getLocalPort()));
      try {
        SmimeMessage m = message(".hidden dot\r\nbody\r\n".getBytes(StandardCharsets.US_ASCII));
        m.addHeader("From: Ann <ann@example.test>\r\nTo: bob@example.test, Cy <cy@example.test>\r\nSubject: hi\r\n");
        m.deliver();
      } finally {
        System.clearProperty("mail.smtp.host");
        System.clearProperty("mail.smtp.port");
      }
      sink.join(5000);
      assertTrue(received.containsAll(List.of("MAIL FROM:<ann@example.test>", "RCPT TO:<bob@example.test>",
          "RCPT TO:<cy@example.test>", "Subject: hi", "..hidden dot", "body", ".", "QUIT")), received.toString());
    }
    SmimeMessage noRecipient = message(new byte[0]);
    noRecipient.addHeader("From: ann@example.test\r\n");
    assertEquals(230, assertThrows(ApiException.class, noRecipient::deliver).getCode());
  }

  static byte[] der(String... args) throws Exception {
    openssl(args);
    return Files.readAllBytes(dir.resolve(args[Arrays.asList(args).indexOf("-out") + 1]));
  }

  static byte[] encode(AbstractCodec codec) {
    CodecBuffer b = new CodecBuffer();
    codec.encode(b);
    return b.toByteArray();
  }

  @Test
  void derStructuresReadWhatOpenSslWrites() throws Exception {
    byte[] pfx = der("pkcs12", "-export", "-in", "cert.pem", "-inkey", "key.pem", "-passout", "pass:pw", "-out", "id.p12");
    ChainedCodec chained = new ChainedCodec();
    assertEquals(pfx.length, chained.decode(pfx, 0));
    assertTrue(chained.decoded);
    assertArrayEquals(pfx, encode(chained));

    byte[] authSafe = ASN1OctetString.getInstance(ASN1TaggedObject.getInstance(
        ASN1Sequence.getInstance(ASN1Sequence.getInstance(pfx).getObjectAt(1)).getObjectAt(1)).getBaseObject()).getOctets();
    ContentInfos infos = new ContentInfos();
    assertEquals(authSafe.length, infos.decode(authSafe, 0));
    assertEquals(2, infos.elements.size());
    List<String> types = new ArrayList<String>();
    infos.elements.forEach(e -> types.add(((ContentInfo) e).contentType.oid));
    assertTrue(types.containsAll(List.of("1.2.840.113549.1.7.6", "1.2.840.113549.1.7.1")), types.toString());
    assertArrayEquals(authSafe, encode(infos));

    ContentInfo data = (ContentInfo) infos.elements.get(types.indexOf("1.2.840.113549.1.7.1"));
    byte[] safeContents = ASN1OctetString.getInstance(ASN1Primitive.fromByteArray(data.content.child.encoding)).getOctets();
    byte[] bag = ASN1Sequence.getInstance(safeContents).getObjectAt(0).toASN1Primitive().getEncoded();
    SafeBag token = new SafeBag();
    assertEquals(bag.length, token.decode(bag, 0));
    assertEquals("1.2.840.113549.1.12.10.1.2", token.oidHeader.oid);
    assertTrue(token.sequence.child instanceof ShroudedKeyBag);
    assertTrue(token.bagAttributes.isPresent());
    DerOutputStream out = new DerOutputStream();
    token.encode(out);
    assertArrayEquals(bag, out.toByteArray());
    SafeBag truncated = new SafeBag();
    byte[] cut = Arrays.copyOf(bag, bag.length);
    cut[23] = 0x7F; // the bag value claims more bytes than there are
    truncated.decode(cut, 0);
    assertFalse(truncated.decoded);
    byte[] unknownBag = bag.clone();
    unknownBag[new String(bag, StandardCharsets.ISO_8859_1).indexOf("\u000c\n\u0001\u0002") + 3] = 9;
    assertEquals(224, assertThrows(ApiException.class, () -> new SafeBag().decode(unknownBag, 0)).getCode());

    X509CertificateHolder holder = new X509CertificateHolder(certificate);
    GeneralName otherName = GeneralNames.fromExtensions(holder.getExtensions(), Extension.subjectAlternativeName).getNames()[0];
    byte[] other = ASN1Sequence.getInstance(otherName.getName()).getEncoded();
    OtherName attribute = new OtherName();
    assertEquals(other.length, attribute.decode(other, 0));
    assertEquals("1.3.6.1.4.1.311.20.2.3", attribute.identifier.value);
    assertTrue(attribute.body.valid && attribute.body.child instanceof PrincipalNameValue);
    AsnOutput asn = new AsnOutput();
    attribute.encode(asn);
    assertArrayEquals(other, asn.toByteArray());
    byte[] unknownName = { 0x30, 0x0A, 0x06, 0x03, 0x2A, 0x03, 0x04, (byte) 0xA0, 0x03, 0x0C, 0x01, 0x78 };
    assertEquals(224, assertThrows(AuthException.class, () -> new OtherName().decode(unknownName, 0)).getCode());

    StatusSource source = new StatusSource("inbox");
    StatusInfo first = new StatusInfo();
    StatusInfo second = new StatusInfo();
    first.owner = source;
    second.owner = new StatusSource("inbox");
    assertEquals(1, new java.util.HashSet<StatusInfo>(List.of(first, second)).size());

    for (String[] key : new String[][] { { "RSA", "1.2.840.113549.1.1.1", "AsnElement" }, { "EC", "1.2.840.10045.2.1", "AsnObjectId" },
        { "RSA-PSS", "1.2.840.113549.1.1.10", null } }) {
      openssl(key[0].equals("EC") ? new String[] { "genpkey", "-algorithm", "EC", "-pkeyopt", "ec_paramgen_curve:P-256", "-out", "k.pem" }
          : new String[] { "genpkey", "-algorithm", key[0], "-pkeyopt", "rsa_keygen_bits:1024", "-out", "k.pem" });
      byte[] spki = der("pkey", "-in", "k.pem", "-pubout", "-outform", "DER", "-out", "k.der");
      byte[] algorithm = SubjectPublicKeyInfo.getInstance(spki).getAlgorithm().getEncoded();
      ParamsDecoder params = new ParamsDecoder();
      assertEquals(algorithm.length, params.decode(algorithm, 0));
      assertEquals(key[1], params.algorithm.oid);
      assertEquals(key[2] != null, params.sequence.isPresent(), key[0]);
      assertTrue(key[2] == null || params.sequence.getClass().getSimpleName().equals(key[2]));
      AsnOutput o = new AsnOutput();
      params.encode(o);
      assertArrayEquals(algorithm, o.toByteArray(), key[0]);
    }

    CertificateChoice choice = new CertificateChoice();
    assertEquals(certificate.length, choice.decode(certificate, 0));
    assertEquals(certificate.length, choice.decode(certificate, 0));
    AsnOutput again = new AsnOutput();
    choice.encode(again);
    assertArrayEquals(certificate, again.toByteArray());
    assertEquals(222, assertThrows(AuthException.class, () -> new CertificateChoice().decode(new byte[] { 4, 0 }, 0)).getCode());
  }

  @Test
  void rsaKeysAreLoadedFromTheirIntegers() throws Exception {
    byte[] rsaPublic = der("rsa", "-in", "key.pem", "-RSAPublicKey_out", "-outform", "DER", "-out", "pub.der");
    RsaPublicKey key = new RsaPublicKey(new DerReader(rsaPublic), "");
    assertEquals(2048, key.getKeySize());
    assertEquals(new Certificate(certificate).getCertificate().getPublicKey(), key.getPublicKey());
    assertEquals(280, assertThrows(AuthException.class, () -> new RsaPublicKey(new DerReader(new byte[] { 2, 1, 5 }), "")).getCode());
  }

  @Test
  void cookiesAndStatusItemsHoldTheirValues() throws CloneNotSupportedException {
    Cookie c = Cookie.parse("sid=abc123; Path=/app; Domain=example.test; Secure; Expires=Wed, 09 Jun 2027 10:18:14 GMT");
    assertEquals("sid=abc123", c.toString());
    assertEquals("/app", c.getPath());
    assertEquals("Wed, 09 Jun 2027 10:18:14 GMT", c.getExpires());
    assertTrue(c.isSecure());
    assertFalse(c.isDiscard());
    assertEquals(c, Cookie.parse("sid=other; path=/app; domain=example.test"));
    assertNotEquals(c, Cookie.parse("sid=abc123; path=/"));
    assertEquals(c, c.clone());
    assertNull(Cookie.parse(" ; "));

    List<String> changes = new ArrayList<String>();
    StatusInfo status = new StatusInfo(s -> changes.add(s.getValue()));
    status.setValue("busy");
    status.setDescription("quiet");
    assertEquals(List.of("busy"), changes);

    CacheTable table = new CacheTable();
    table.index.add(new Element(7, 3));
    table.offsets.addAll(List.of(10L, 20L, 30L, 40L));
    assertEquals(0, table.indexOfId(7));
    assertEquals(-1, table.indexOfOffset(1));
    assertEquals(30L, table.findLastNegativeOffset());
    table.blocks.add(new BlockList.Block(5, 116459265L));
    assertTrue(table.containsMarker());
    assertEquals(5, table.totalLength());
  }
}

/*
 * process reads the whole input and passes it, with the outer header text, to open, which picks a
 * path by Content-Type. A multipart/signed body is split into content and a detached signature.
 * Any other body is read as DER, and its content type chooses between decrypt for enveloped-data
 * and checkSignatures for signed-data. The setters must be called before process, because those
 * methods read the flags, ids and certificates they set. Decryption errors set failed and go to
 * the listener instead of being thrown. A bad signature throws. Verified signers and capabilities
 * collect in fields for the getters.
 */
package RalviVio;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.smime.SMIMEAttributes;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;

/**
 * Opens S/MIME bodies (RFC 8551) with CMS (the Bouncy Castle library): decrypts enveloped-data
 * with the private key of the decryption id (for the recipient of that certificate, or of
 * RecipientCert/RecipientCertFile), and checks multipart/signed and signed-data signatures with
 * the certificates the message carries or those given. The content goes to the output; its own
 * headers, when it has them and they are to be parsed, to getHeaders.
 */
class VerificationProcessor {
  /**
   * Captures the boundary parameter with or without quotes, stopping at a quote or semicolon: for
   * multipart/signed; boundary="b1"; micalg=sha-256 the group is b1.
   */
  private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);
  private final SmimeListener listener;
  private final Object context;
  private final OutputStream output;
  private boolean useRandomFilling = true;
  private boolean decrypt;
  private boolean verify;
  private boolean useOldRSA = true;
  private boolean requireOAEP;
  private boolean requirePSS;
  private boolean checkRSADigestInfo = true;
  private boolean parseInternalHeaders = true;
  private Certificate signingId;
  private Certificate encryptionId;
  private String recipientCert = "";
  private String recipientCertFile = "";
  private Vector verificationCerts = new Vector();
  private String headers = "";
  private String cipherAlgorithm = "";
  private String encryptionPaddingScheme = "";
  private String smimeCapabilities = "";
  /**
   * Only decrypt sets this, and only to true; nothing in the class clears it, so it stays set for
   * later calls on the same instance.
   */
  private boolean failed;
  /**
   * The first verified signer; signerCerts holds every verified signer in order and keeps growing
   * across calls.
   */
  private Certificate signerCert;
  private Vector signerCerts = new Vector();

  VerificationProcessor(SmimeListener listener, Object context, OutputStream output) {
    this.listener = listener;
    this.context = context;
    this.output = output;
  }

  /** Whether decryption pads a short block with random bytes; CMS content needs no filling. */
  void setUseRandomFilling(boolean value) {
    useRandomFilling = value;
  }

  void setDecrypt(boolean value) {
    decrypt = value;
  }

  void setVerify(boolean value) {
    verify = value;
  }

  /** RSA keys may be used with PKCS#1 v1.5 (true) as well as OAEP and PSS. */
  void setUseOldRSA(boolean value) {
    useOldRSA = value;
  }

  void setRequireOAEP(boolean value) {
    requireOAEP = value;
  }

  void setRequirePSS(boolean value) {
    requirePSS = value;
  }

  /** RSA signatures are checked over their DigestInfo, as the JDK's RSA signatures are. */
  void setCheckRSADigestInfo(boolean value) {
    checkRSADigestInfo = value;
  }

  void setSigningId(Certificate value) {
    signingId = value;
  }

  /** The id the message was encrypted for, when it is not the decryption id. */
  void setEncryptionId(Certificate value) {
    encryptionId = value;
  }

  void setRecipientCert(String value) {
    // null becomes "" so that recipient can test with isEmpty alone.
    recipientCert = value == null ? "" : value;
  }

  void setRecipientCertFile(String value) {
    recipientCertFile = value == null ? "" : value;
  }

  /**
   * The vector is kept as given; signerOf casts each element to Certificate.
   */
  void setVerificationCerts(Vector certificates) {
    verificationCerts = certificates;
  }

  void setParseInternalHeaders(boolean value) {
    parseInternalHeaders = value;
  }

  String getHeaders() {
    return headers;
  }

  String getCipherAlgorithm() {
    return cipherAlgorithm;
  }

  String getEncryptionPaddingScheme() {
    return encryptionPaddingScheme;
  }

  boolean hasFailed() {
    return failed;
  }

  Certificate getSignerCert() {
    return signerCert;
  }

  Vector getSignerCerts() {
    return signerCerts;
  }

  String getSmimeCapabilities() {
    return smimeCapabilities;
  }

  /** Whether the header block is that of an S/MIME message. */
  static boolean isSmimeHeader(byte[] headerBytes, boolean lenient) {
    // ISO-8859-1 maps each byte to one char, so any header bytes decode, and lowercasing with
    // Locale.ROOT makes the tests ignore case.
    String text = new String(headerBytes, StandardCharsets.ISO_8859_1).toLowerCase(Locale.ROOT);
    return text.contains("pkcs7-mime") || text.contains("pkcs7-signature") || text.contains("multipart/signed");
  }

  private static String text(byte[] b) {
    return new String(b, StandardCharsets.ISO_8859_1);
  }

  /** The header block and the body of an entity; an entity that does not open with a header has none. */
  private static String[] split(String entity) {
    // A header must open the entity: printable ASCII without space or colon, then a colon, and
    // (?s) lets .* span lines. So "Content-Type: text/plain\r\n\r\nHi" splits, while "Hello world"
    // is all body.
    if (!entity.matches("(?s)[!-9;-~]+:.*")) {
      return new String[] { "", entity };
    }
    // The header part keeps the blank line; with no blank line the whole entity is header and the
    // body is "".
    Matcher end = Pattern.compile("\r?\n\r?\n").matcher(entity);
    return end.find() ? new String[] { entity.substring(0, end.end()), entity.substring(end.end()) }
        : new String[] { entity, "" };
  }

  /** Decrypts and checks the message; writes its content. */
  void process(String headerText, java.io.InputStream input) {
    try {
      // The whole stream is read into memory; a null header text is treated as "".
      String entity = open(headerText == null ? "" : headerText, input.readAllBytes());
      // With header parsing off, the whole entity is written and getHeaders gives "".
      String[] parts = parseInternalHeaders ? split(entity) : new String[] { "", entity };
      headers = parts[0];
      // ISO-8859-1 gives back exactly the bytes that text() decoded.
      output.write(parts[1].getBytes(StandardCharsets.ISO_8859_1));
    } catch (ApiException e) {
      // ApiExceptions pass through unchanged; any other exception is wrapped with its message
      // only.
      throw e;
    } catch (Exception e) {
      throw new ApiException(ExceptionUtils.getMessage(e));
    }
  }

  /** The content of the S/MIME body with the headers. */
  private String open(String headerText, byte[] body) throws Exception {
    Vector hs = new Vector();
    HeaderList.add(hs, headerText);
    // Lowercased so that the contains tests below ignore case.
    String type = HeaderList.valueOf(HeaderList.find(hs, "Content-Type")).toLowerCase(Locale.ROOT);
    String encoding = HeaderList.valueOf(HeaderList.find(hs, "Content-Transfer-Encoding")).toLowerCase(Locale.ROOT);
    if (type.contains("multipart/signed")) {
      // The boundary is read from the header value before lowercasing, since lowercasing would
      // change a mixed-case boundary.
      Matcher m = BOUNDARY.matcher(HeaderList.valueOf(HeaderList.find(hs, "Content-Type")));
      if (!m.find()) {
        throw new ApiException(201, "The signed message has no boundary.");
      }
      // With delimiter "--" plus the boundary, part 0 is the signed content and part 1 the
      // signature entity.
      String[] parts = multipart(text(body), "--" + m.group(1));
      String[] signature = split(parts[1]);
      // The signature entity's own headers are dropped, and the MIME decoder skips the line breaks
      // in the base64 body.
      byte[] der = Base64.getMimeDecoder().decode(signature[1].trim());
      byte[] content = EncryptionProcessor.canonical(parts[0].getBytes(StandardCharsets.ISO_8859_1));
      // The signature is detached, so the content bytes are supplied separately to the check.
      checkSignatures(new CMSSignedData(new CMSProcessableByteArray(content), der));
      return text(content);
    }
    // The body is decoded when its encoding says base64 or when its first byte is not 0x30, the
    // DER SEQUENCE tag that binary DER starts with. An empty body is used as is.
    byte[] der = encoding.contains("base64") || body.length > 0 && body[0] != 0x30 ? Base64.getMimeDecoder().decode(body) : body;
    // A CMS ContentInfo is a SEQUENCE whose first element is the content type OID. A body that is
    // not a SEQUENCE fails the cast, and process wraps that error.
    ASN1Encodable contentType = ((ASN1Sequence) ASN1Primitive.fromByteArray(der)).getObjectAt(0);
    if (CMSObjectIdentifiers.envelopedData.equals(contentType)) {
      // On failure this is an empty array and failed is set, so the nested check below is skipped.
      byte[] inner = decrypt(der);
      if (verify && !failed) {
        String[] parts = split(text(inner));
        if (isSmimeHeader(parts[0].getBytes(StandardCharsets.ISO_8859_1), true)) {
          // Decrypted content that is itself S/MIME (signed inside encrypted) is opened again with
          // its own headers.
          return open(parts[0], parts[1].getBytes(StandardCharsets.ISO_8859_1));
        }
      }
      return text(inner);
    }
    if (CMSObjectIdentifiers.signedData.equals(contentType)) {
      CMSSignedData signed = new CMSSignedData(der);
      checkSignatures(signed);
      return text((byte[]) signed.getSignedContent().getContent());
    }
    throw new ApiException(201, "The message is neither signed nor encrypted.");
  }

  /** The first part of a multipart body, and the second. */
  private static String[] multipart(String body, String delimiter) {
    String[] parts = new String[2];
    // Each pass starts after the line holding the current delimiter and ends before the next "\n"
    // plus delimiter, dropping a trailing \r. For "--b\r\nA\r\n--b\r\nS\r\n--b--" the parts are
    // "A" and "S".
    int at = body.indexOf(delimiter);
    for (int i = 0; i < 2; i++) {
      int begin = body.indexOf('\n', at) + 1;
      int next = body.indexOf("\n" + delimiter, begin);
      // begin is 0 when no newline follows the delimiter, because indexOf gives -1.
      if (at < 0 || begin == 0 || next < 0) {
        throw new ApiException(201, "The signed message does not hold its two parts.");
      }
      parts[i] = body.substring(begin, next > begin && body.charAt(next - 1) == '\r' ? next - 1 : next);
      // Points at the following delimiter line, which may be the closing "--b--".
      at = next + 1;
    }
    return parts;
  }

  /**
   * The certificate that picks the recipient info: RecipientCert text first, then
   * RecipientCertFile, then encryptionId, then signingId. decrypt calls this only after checking
   * that signingId is set.
   */
  private X509Certificate recipient() throws Exception {
    if (!recipientCert.isEmpty()) {
      return new Certificate(recipientCert.getBytes(StandardCharsets.ISO_8859_1)).getCertificate();
    }
    if (!recipientCertFile.isEmpty()) {
      return new Certificate(Files.readAllBytes(Path.of(recipientCertFile))).getCertificate();
    }
    return (encryptionId != null ? encryptionId : signingId).getCertificate();
  }

  private byte[] decrypt(byte[] der) {
    try {
      CMSEnvelopedData enveloped = new CMSEnvelopedData(der);
      // Recorded before any check, so it is available even when decryption then fails.
      cipherAlgorithm = enveloped.getEncryptionAlgOID();
      if (signingId == null || !signingId.hasPrivateKey()) {
        throw new ApiException(222, "No digital id was specified.");
      }
      // The private key always comes from signingId, whichever certificate selects the recipient.
      PrivateKey key = signingId.getPrivateKey();
      RecipientInformation info = enveloped.getRecipientInfos().get(new JceKeyTransRecipientId(recipient()));
      Collection<RecipientInformation> all = enveloped.getRecipientInfos().getRecipients();
      // When no recipient matches the certificate and the message has exactly one recipient, that
      // one is used.
      info = info == null && all.size() == 1 ? all.iterator().next() : info;
      if (info == null) {
        throw new ApiException(192, "The message is not encrypted for the certificate.");
      }
      // Any key-encryption OID other than RSAES-OAEP is reported as PKCS1v1.5.
      boolean oaep = PKCSObjectIdentifiers.id_RSAES_OAEP.getId().equals(info.getKeyEncryptionAlgOID());
      encryptionPaddingScheme = oaep ? "OAEP" : "PKCS1v1.5";
      if (requireOAEP && !oaep) {
        throw new ApiException(192, "The message is not encrypted with RSA-OAEP.");
      }
      return info.getContent(new JceKeyTransEnvelopedRecipient(key).setProvider(EncryptionProcessor.BC));
    } catch (Exception e) {
      // Every failure is swallowed here, including the ApiExceptions thrown above: failed is set,
      // the listener gets the message and exception class name, and empty content is returned.
      failed = true;
      if (listener != null) {
        listener.onError("Unable to decrypt message.", ExceptionUtils.getMessage(e), e.getClass().getName());
      }
      return new byte[0];
    }
  }

  private X509CertificateHolder signerOf(CMSSignedData signed, SignerInformation signer) throws Exception {
    // The first certificate carried in the message that matches the signer id wins.
    for (Object o : signed.getCertificates().getMatches(signer.getSID())) {
      return (X509CertificateHolder) o;
    }
    // Otherwise each given verification certificate is re-encoded and matched against the signer
    // id.
    for (Object o : verificationCerts) {
      X509CertificateHolder h = new X509CertificateHolder(((Certificate) o).getEncoded());
      if (signer.getSID().match(h)) {
        return h;
      }
    }
    throw new ApiException(201, "The certificate of the signer was not found.");
  }

  private void checkSignatures(CMSSignedData signed) throws Exception {
    for (SignerInformation signer : signed.getSignerInfos().getSigners()) {
      X509CertificateHolder holder = signerOf(signed, signer);
      // The PSS requirement is checked before any signature is verified.
      if (requirePSS && !PKCSObjectIdentifiers.id_RSASSA_PSS.getId().equals(signer.getEncryptionAlgOID())) {
        throw new ApiException(201, "The signature does not use RSASSA-PSS.");
      }
      boolean good;
      try {
        good = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(EncryptionProcessor.BC).build(holder));
      } catch (org.bouncycastle.cms.CMSException e) {
        // Only a CMSException counts as a bad signature; other exceptions propagate out of
        // process.
        good = false;
      }
      if (!good) {
        throw new ApiException(201, "The signature is not valid.");
      }
      Certificate cert = new Certificate(holder.getEncoded());
      signerCert = signerCert == null ? cert : signerCert;
      signerCerts.add(cert);
      // Each smimeCapabilities value is a SEQUENCE of capabilities whose first elements are OIDs,
      // joined with commas, for example 2.16.840.1.101.3.4.1.42,2.16.840.1.101.3.4.1.2. A later
      // signer with this attribute overwrites the value.
      Attribute caps = signer.getSignedAttributes() == null ? null : signer.getSignedAttributes().get(SMIMEAttributes.smimeCapabilities);
      if (caps != null) {
        StringBuilder s = new StringBuilder();
        for (ASN1Encodable c : ASN1Sequence.getInstance(caps.getAttrValues().getObjectAt(0))) {
          s.append(s.length() > 0 ? "," : "").append(ASN1Sequence.getInstance(c).getObjectAt(0));
        }
        smimeCapabilities = s.toString();
      }
    }
  }
}

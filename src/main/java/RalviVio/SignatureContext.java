/*
 * Holds the state of one XML signature between steps. resetState restores the defaults; parse
 * fills the fields from signatureXml, which must be set first, and loads the signer's certificate
 * or public key into the given Certificate. updateKeyInfo rebuilds the KeyInfo XML from its stored
 * parts, and dumpReferences logs each reference through the config given by setConfig.
 */
package RalviVio;

import java.security.KeyFactory;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.math.BigInteger;
import java.util.Vector;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The parts of one XML signature: its references, canonicalization and signature algorithm, id,
 * XML text and value, and its KeyInfo (the XML, key name, X509Data, KeyValue and the signer
 * certificates found). parse reads them from the signature XML.
 */
public class SignatureContext {
  /** The KeyInfo of a signature. */
  public static class KeyInfoData {
    public final TextBuffer xml = new TextBuffer();
    public final TextBuffer keyName = new TextBuffer();
    public final TextBuffer x509Data = new TextBuffer();
    public final TextBuffer keyValue = new TextBuffer();
    /**
     * The base64 text of each X509Certificate in X509Data, in document order, with white space
     * removed.
     */
    public final OutputRow signerCerts = new OutputRow();
    /**
     * True once parse has obtained a key, either from the first certificate or from a KeyValue.
     */
    public boolean hasSignerCert;
  }

  public Vector references = new Vector();
  public final TextBuffer canonicalization = new TextBuffer();
  public final TextBuffer signatureAlgorithm = new TextBuffer();
  public final TextBuffer signatureId = new TextBuffer();
  public final TextBuffer signatureXml = new TextBuffer();
  public final TextBuffer signatureValue = new TextBuffer();
  public final TextBuffer namespacePrefixes = new TextBuffer();
  public final KeyInfoData keyInfo = new KeyInfoData();
  private BaseSignature config;
  private boolean verifying;

  /** Back to the defaults: C14N 1.0, RSA-SHA256, no references or key info. */
  public void resetState() {
    references.clear();
    canonicalization.set(BaseSignature.CANONICALIZATIONS[0]);
    signatureAlgorithm.set("RSA-SHA256");
    signatureId.clear();
    signatureXml.clear();
    signatureValue.clear();
    namespacePrefixes.clear();
    keyInfo.xml.clear();
    keyInfo.keyName.clear();
    keyInfo.x509Data.clear();
    keyInfo.keyValue.clear();
    keyInfo.signerCerts.clear();
    keyInfo.hasSignerCert = false;
    verifying = false;
  }

  public void setConfig(BaseSignature config) {
    this.config = config;
  }

  public void setVerifying(boolean value) {
    verifying = value;
  }

  /** Reads the signature XML; the signer certificate (or key value) found goes into cert. */
  public void parse(XmlSignature signature, Certificate cert) {
    Document d = XmlDom.parse(signatureXml.get());
    Element root = d.getDocumentElement();
    // Cleared before reading so a second parse does not add to the references of the first.
    references.clear();
    signatureId.set(root.getAttribute("Id"));
    Element method = XmlDom.first(d, XmlDom.DSIG, "CanonicalizationMethod");
    // A missing CanonicalizationMethod leaves the algorithm empty rather than keeping the previous
    // value.
    canonicalization.set(method == null ? "" : method.getAttribute("Algorithm"));
    Element inclusive = method == null ? null : XmlDom.first(method, "*", "InclusiveNamespaces");
    // InclusiveNamespaces is looked up in any namespace under the canonicalization method; without
    // one the prefix list is empty.
    namespacePrefixes.set(inclusive == null ? "" : inclusive.getAttribute("PrefixList"));
    Element sigMethod = XmlDom.first(d, XmlDom.DSIG, "SignatureMethod");
    signatureAlgorithm.set(sigMethod == null ? "" : sigMethod.getAttribute("Algorithm"));
    // Line breaks and other white space inside the base64 value are removed.
    signatureValue.set(XmlDom.text(root, XmlDom.DSIG, "SignatureValue").replaceAll("\\s", ""));
    for (Element r : XmlDom.elements(d, XmlDom.DSIG, "Reference")) {
      Reference ref = new Reference(r.getAttribute("URI"));
      for (Element t : XmlDom.elements(r, XmlDom.DSIG, "Transform")) {
        ref.transforms.add(t.getAttribute("Algorithm"));
        Element prefixes = XmlDom.first(t, "*", "InclusiveNamespaces");
        // A Transform without InclusiveNamespaces keeps the prefixes found so far, so the last
        // Transform that has one decides them.
        ref.prefixes = prefixes == null ? ref.prefixes : prefixes.getAttribute("PrefixList");
      }
      Element digest = XmlDom.first(r, XmlDom.DSIG, "DigestMethod");
      ref.digestMethod = digest == null ? "" : digest.getAttribute("Algorithm");
      ref.digestValue = XmlDom.text(r, XmlDom.DSIG, "DigestValue").replaceAll("\\s", "");
      references.add(ref);
    }
    Element info = XmlDom.first(root, XmlDom.DSIG, "KeyInfo");
    keyInfo.xml.set(info == null ? "" : XmlDom.serializeInScope(info));
    keyInfo.keyName.set(info == null ? "" : XmlDom.text(info, XmlDom.DSIG, "KeyName"));
    keyInfo.signerCerts.clear();
    keyInfo.hasSignerCert = false;
    Element x509 = info == null ? null : XmlDom.first(info, XmlDom.DSIG, "X509Data");
    keyInfo.x509Data.set(x509 == null ? "" : XmlDom.serializeInScope(x509));
    // Without X509Data the loop runs over an empty list.
    for (Element c : x509 == null ? java.util.List.<Element>of() : XmlDom.elements(x509, XmlDom.DSIG, "X509Certificate")) {
      keyInfo.signerCerts.add(c.getTextContent().replaceAll("\\s", ""));
    }
    if (keyInfo.signerCerts.count() > 0) {
      // Only the first certificate is decoded into cert; any further ones stay as text in
      // signerCerts.
      Certificate found = new Certificate(ByteUtil.decode(keyInfo.signerCerts.get(0)));
      cert.decode(found.getEncoded(), 0);
      keyInfo.hasSignerCert = true;
    }
    Element value = info == null ? null : XmlDom.first(info, XmlDom.DSIG, "KeyValue");
    keyInfo.keyValue.set(value == null ? "" : XmlDom.serializeInScope(value));
    // A KeyValue is used only when no certificate was found; hasSignerCert stays false if it
    // yields no key.
    if (value != null && !keyInfo.hasSignerCert) {
      cert.publicKey = keyValue(value);
      keyInfo.hasSignerCert = cert.publicKey != null;
    }
  }

  private static BigInteger number(Element e, String name) {
    // The decoded bytes are read as an unsigned big-endian magnitude, so a single 0xFF byte gives
    // 255, not -1.
    return new BigInteger(1, ByteUtil.decode(XmlDom.text(e, XmlDom.DSIG, name)));
  }

  /** The public key of an RSAKeyValue or DSAKeyValue. */
  private static java.security.PublicKey keyValue(Element value) {
    try {
      Element rsa = XmlDom.first(value, XmlDom.DSIG, "RSAKeyValue");
      if (rsa != null) {
        // RSAKeyValue is tried first; the DSA values go to DSAPublicKeySpec in its y, p, q, g
        // order.
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(number(rsa, "Modulus"), number(rsa, "Exponent")));
      }
      Element dsa = XmlDom.first(value, XmlDom.DSIG, "DSAKeyValue");
      // A KeyValue with neither form gives null.
      return dsa == null ? null : KeyFactory.getInstance("DSA").generatePublic(
          new DSAPublicKeySpec(number(dsa, "Y"), number(dsa, "P"), number(dsa, "Q"), number(dsa, "G")));
    } catch (Exception e) {
      // Any failure while building the key, including a missing element or bad number, ends in
      // ApiException 611.
      throw new ApiException(611, "Failed to parse certificate: KeyInfo does not contain X509Data or KeyValue.");
    }
  }

  /** Logs the references. */
  public void dumpReferences() {
    for (Object o : references) {
      Reference r = (Reference) o;
      // Nothing is logged until setConfig has given a config.
      if (config != null) {
        config.logDetail("Reference URI=\"" + r.uri + "\" DigestMethod=\"" + r.digestMethod + "\" DigestValue=\""
            + r.digestValue + "\"");
      }
    }
  }

  /** Puts the KeyInfo XML together from the key name, X509Data and KeyValue. */
  public void updateKeyInfo() {
    // The key name is XML-escaped, while the X509Data and KeyValue are inserted as the XML already
    // stored; with only a key name set the result is KeyInfo wrapping one KeyName element.
    String parts = (keyInfo.keyName.length() > 0 ? "<KeyName>" + StringUtil.escapeXml(keyInfo.keyName.get()) + "</KeyName>" : "")
        + keyInfo.x509Data.get() + keyInfo.keyValue.get();
    // With all three parts empty the KeyInfo XML becomes empty instead of an empty KeyInfo
    // element.
    keyInfo.xml.set(parts.isEmpty() ? "" : "<KeyInfo>" + parts + "</KeyInfo>");
  }
}

/*
 * Builds an enveloped XML signature inside the given document. The Signature element is put
 * together first: SignedInfo, an empty SignatureValue and an optional imported KeyInfo. It is
 * appended to the document element, and only then is SignedInfo canonicalized and signed. The
 * signed bytes come from HMAC-SHA1 with hmacKey, or from the Java Signature engine with the
 * certificate's private key. The encoded text goes into SignatureValue and into the context,
 * together with the serialized signature.
 */
package RalviVio;

import java.util.Map;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Adds the Signature element to the document: its SignedInfo (canonicalization, signature method
 * and the references with their digests), the SignatureValue over the canonical SignedInfo (RSA
 * or DSA with the certificate's private key, or HMAC with the key), and the KeyInfo. The
 * signature goes last in the document element (an enveloped signature).
 */
public class SignatureGenerator extends SignatureStep {
  /**
   * Creates a child in the signature namespace, appends it to parent and returns it; a null
   * algorithm leaves out the Algorithm attribute.
   */
  private static Element add(Document d, Node parent, String name, String algorithm) {
    Element e = d.createElementNS(XmlDom.DSIG, name);
    if (algorithm != null) {
      e.setAttribute("Algorithm", algorithm);
    }
    parent.appendChild(e);
    return e;
  }

  public void generate(XmlSignature signature, String baseUri, int relationship, Document document,
      Map<String, String> namespaces, SignatureContext context, Certificate certificate, KeyBytes hmacKey) {
    if (document == null) {
      throw new ApiException(606, "There is no XML document to sign.");
    }
    String algorithm = context.signatureAlgorithm.get();
    Element sig = document.createElementNS(XmlDom.DSIG, "Signature");
    // Declares the signature namespace as the default, so the elements serialize without a prefix.
    sig.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", XmlDom.DSIG);
    if (context.signatureId.length() > 0) {
      sig.setAttribute("Id", context.signatureId.get());
    }
    Element info = add(document, sig, "SignedInfo", null);
    Element c14n = add(document, info, "CanonicalizationMethod", context.canonicalization.get());
    if (context.namespacePrefixes.length() > 0) {
      // Added only when prefixes are set; the same prefix list is passed to the canonicalizer
      // below, so SignedInfo states the list it is signed with.
      Element inclusive = document.createElementNS("http://www.w3.org/2001/10/xml-exc-c14n#", "ec:InclusiveNamespaces");
      inclusive.setAttribute("PrefixList", context.namespacePrefixes.get());
      c14n.appendChild(inclusive);
    }
    add(document, info, "SignatureMethod", BaseSignature.algorithmUri(algorithm));
    // Each reference already carries its digest value; this loop only writes the references out,
    // in the context's order.
    for (Object o : context.references) {
      Reference r = (Reference) o;
      Element ref = add(document, info, "Reference", null);
      ref.setAttribute("URI", r.uri);
      Element transforms = add(document, ref, "Transforms", null);
      for (String t : r.transforms) {
        add(document, transforms, "Transform", t);
      }
      add(document, ref, "DigestMethod", r.digestMethod);
      add(document, ref, "DigestValue", null).setTextContent(r.digestValue);
    }
    Element value = add(document, sig, "SignatureValue", null);
    if (context.keyInfo.xml.length() > 0) {
      // Only a leading bare "<KeyInfo>" is rewritten, which gives the parsed root, and its
      // unprefixed children, the signature namespace before import.
      String keyInfo = context.keyInfo.xml.get().replaceFirst("^<KeyInfo>", "<KeyInfo xmlns=\"" + XmlDom.DSIG + "\">");
      sig.appendChild(document.importNode(XmlDom.parse(keyInfo).getDocumentElement(), true));
    }
    // The signature must be attached before canonicalization, so that SignedInfo is canonicalized
    // in place within the document element it is signed under.
    document.getDocumentElement().appendChild(sig);

    byte[] canonical = XmlDom.canonicalize(info, context.canonicalization.get(), context.namespacePrefixes.get());
    byte[] result;
    // The HMAC path needs no certificate; its key comes from hmacKey.
    if (config.algorithmMatches(algorithm, "HMAC-SHA1")) {
      HmacSigner h = new HmacSigner(null, new Object());
      h.setKey(hmacKey.get());
      h.setData(canonical);
      h.compute();
      result = h.getResult();
    } else {
      if (certificate == null || !certificate.hasPrivateKey()) {
        throw new ApiException(611, "A certificate with a private key is needed to sign.");
      }
      boolean dsa = config.algorithmMatches(algorithm, "DSA-SHA1");
      // Any algorithm other than DSA-SHA1, RSA-SHA1 or RSA-SHA256 is refused before the private
      // key is used.
      if (!dsa && !config.algorithmMatches(algorithm, "RSA-SHA1") && !config.algorithmMatches(algorithm, "RSA-SHA256")) {
        throw new ApiException(602, config.formatText("Signature algorithm '{0}' is not supported.", algorithm));
      }
      try {
        java.security.Signature s = java.security.Signature.getInstance(dsa ? "SHA1withDSA"
            : config.algorithmMatches(algorithm, "RSA-SHA256") ? "SHA256withRSA" : "SHA1withRSA");
        s.initSign(certificate.getPrivateKey());
        s.update(canonical);
        result = s.sign();
        if (dsa) {
          // The size passed on is q's length in bytes, rounded up: a 160-bit q gives (160 + 7) / 8
          // = 20.
          int q = ((java.security.interfaces.DSAPrivateKey) certificate.getPrivateKey()).getParams().getQ().bitLength();
          result = DsaVerifier.toXml(result, (q + 7) / 8);
        }
      } catch (java.security.GeneralSecurityException e) {
        // Provider, key and algorithm errors are rethrown as ApiException carrying their message.
        throw new ApiException(ExceptionUtils.getMessage(e));
      }
    }
    String text = ByteUtil.toText(ByteUtil.encode(result, false));
    value.setTextContent(text);
    context.signatureValue.set(text);
    context.signatureXml.set(XmlDom.serializeInScope(sig));
    if (sink != null) {
      sink.reportMessage("The signature value is computed.");
    }
  }
}

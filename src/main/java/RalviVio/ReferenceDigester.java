package RalviVio;

import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The digests of the references of a signature: each reference's data (the document for "", the
 * element of the id for "#id") goes through its transforms (the enveloped-signature transform
 * leaves out the signature itself; a canonicalization transform chooses how it is written, C14N
 * 1.0 by default) and is hashed with its digest method.
 */
public class ReferenceDigester extends SignatureStep {
  static final String ENVELOPED = "http://www.w3.org/2000/09/xmldsig#enveloped-signature";
  static final String SHA1 = "http://www.w3.org/2000/09/xmldsig#sha1";
  static final String SHA256 = "http://www.w3.org/2001/04/xmlenc#sha256";

  /**
   * Fills in the digests of the references (their transforms and method first, when not given);
   * with no document there is nothing to digest, which the signature's generation then reports.
   */
  public void compute(SignatureContext context, Document document, Map<String, String> namespaces) {
    for (Object o : document == null ? List.of() : context.references) {
      Reference r = (Reference) o;
      if (r.transforms.isEmpty()) {
        r.transforms.add(ENVELOPED);
        r.transforms.add(context.canonicalization.get());
      }
      if (r.digestMethod.isEmpty()) {
        r.digestMethod = context.signatureAlgorithm.get().toUpperCase().contains("SHA256") ? SHA256 : SHA1;
      }
      r.digestValue = ByteUtil.toText(ByteUtil.encode(digest(document, r, -1), false));
    }
  }

  /** Checks the digests of the references of the signature the context holds. */
  public void verify(SignatureContext context, Document document, Map<String, String> namespaces) {
    List<Element> signatures = XmlDom.elements(document, XmlDom.DSIG, "Signature");
    int index = -1;
    for (int i = 0; i < signatures.size(); i++) {
      if (XmlDom.text(signatures.get(i), XmlDom.DSIG, "SignatureValue").replaceAll("\\s", "").equals(context.signatureValue.get())) {
        index = i;
      }
    }
    for (Object o : context.references) {
      Reference r = (Reference) o;
      String value = ByteUtil.toText(ByteUtil.encode(digest(document, r, index), false));
      if (!value.equals(r.digestValue)) {
        throw new ApiException(604, config.formatText("Failed to verify the digest value of reference '{0}'.", r.uri));
      }
      if (sink != null) {
        sink.reportMessage("Reference '" + r.uri + "' is valid.");
      }
    }
  }

  /** The digest of the reference's data; signature is the index of the enveloping signature, or -1. */
  private byte[] digest(Document document, Reference r, int signature) {
    Document copy = (Document) document.cloneNode(true);
    String algorithm = BaseSignature.CANONICALIZATIONS[0];
    String prefixes = r.prefixes;
    for (String t : r.transforms) {
      if (ENVELOPED.equals(t) && signature >= 0) {
        Element s = XmlDom.elements(copy, XmlDom.DSIG, "Signature").get(signature);
        s.getParentNode().removeChild(s);
      } else if (java.util.Arrays.asList(BaseSignature.CANONICALIZATIONS).contains(t)) {
        // a same-document reference leaves out comments
        algorithm = t.replace("#WithComments", "");
        algorithm = algorithm.endsWith("exc-c14n") ? algorithm + "#" : algorithm;
      } else if (!ENVELOPED.equals(t)) {
        throw new ApiException(602, config.formatText("Transform '{0}' is not supported.", t));
      }
    }
    Node node = r.uri.isEmpty() ? copy : r.uri.startsWith("#") ? XmlDom.byId(copy, r.uri.substring(1)) : null;
    if (node == null) {
      throw new ApiException(604, config.formatText("The data of reference '{0}' cannot be found.", r.uri));
    }
    try {
      return MessageDigest.getInstance(SHA256.equals(r.digestMethod) ? "SHA-256" : SHA1.equals(r.digestMethod) ? "SHA-1"
          : r.digestMethod).digest(XmlDom.canonicalize(node, algorithm, prefixes));
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new ApiException(602, config.formatText("Digest algorithm '{0}' is not supported.", r.digestMethod));
    }
  }
}

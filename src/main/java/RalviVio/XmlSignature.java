/*
 * Signs XML, or verifies the signatures in it, and forwards progress and events to an owner that
 * implements ProgressListener. sign digests the references, builds KeyInfo from the signing
 * certificate and generates the signature value. verify finds the signatures and, for each one,
 * parses its info, checks its digests and checks its value with RSA, DSA or HMAC. Settings live in
 * a shared SignatureContext that reset reinitializes. Both operations store output, clear the
 * input XML and set state to 0 in finally blocks.
 */
package RalviVio;

import java.util.Vector;

public class XmlSignature extends BaseSignature
{
  /**
   * Holds the references, key info, algorithm names and signature XML shared by signing, verifying
   * and property access.
   */
  private SignatureContext context = new SignatureContext();
  /**
   * Signature info strings found by prepareVerification, one for each signature to verify.
   */
  private OutputRow signatures = new OutputRow();
  private TextBuffer baseUri = new TextBuffer();
  /**
   * Key used only for HMAC-SHA1 signing and checking; reset clears it.
   */
  private KeyBytes hmacKey = new KeyBytes();
  /**
   * Set to 2 during sign and to 1 by verify and reset, then back to 0 when either operation ends.
   */
  private int state;
  private int relationship;
  /**
   * Certificate used for RSA or DSA checks; replaced by the certificate parsed from KeyInfo when
   * KeyInfo carries a signer certificate.
   */
  private Certificate signerCert;
  private Certificate certificate; //if applicable, certificate for signing
  private Vector objects = new Vector();
  private boolean initialized;
  /**
   * Stays null unless the owner implements ProgressListener; while null, every report method does
   * nothing.
   */
  private ProgressListener listener = null;

  public XmlSignature(Object owner, Object context)
  {
    super(owner, context);
    if (owner instanceof ProgressListener)
      listener = (ProgressListener)owner;

    // An ApiException from reset is ignored so that construction does not fail on it.
    try
    {
      reset();
    }
    catch(ApiException e)
    {}
    
    initialized = false;
  }

  /**
   * Returns the context's reference list, not the objects field, so changes made to it affect what
   * sign digests.
   */
  public Vector getObjects()
  {
    return context.references;
  }

  public Certificate getSignerCert()
  {
    return signerCert;
  }

  public void setSignerCert(Certificate cert)
  {
    signerCert = cert;
  }

  public Certificate getCertificate()
  {
    return certificate;
  }

  public void setCertificate(Certificate cert)
  {
    certificate = cert;
  }

  public byte[] getHmacKey()
  {
    return hmacKey.get();
  }

  @Override
  protected String property(AttributeRequest id) throws ApiException
  {
    // Set requests fall through to return an empty string. Unknown names, and set requests on the
    // get-only names, go to the base class.
    if (id.is("SignatureID"))
      {
        if (id.isGet())
        {
          return getSignatureId();
        }
        else
        {
          setSignatureId(id.getValue());
        }
      }
      else if (id.is("SignatureXML"))
      {
        if (id.isGet())
        {
          return getSignatureXml();
        }
        else
        {
          setSignatureXml(id.getValue());
        }
      }
      else if (id.is("KeyInfoXML"))
      {
        if (id.isGet())
        {
          return context.keyInfo.xml.get();
        }
        else
        {
          context.keyInfo.xml.set(id.getValue());
        }
      }
      else if (id.is("KeyName"))
      {
        if (id.isGet())
        {
          return context.keyInfo.keyName.get();
        }
        else
        {
          context.keyInfo.keyName.set(id.getValue());
        }
      }
      else if (id.is("SignatureRelationship"))
      {
        if (id.isGet())
        {
          return relationship+"";
        }
        else
        {
          relationship = id.getInt();
        }
      }
      else if (id.is("SignerCertCount") && id.isGet())
      {
        return context.keyInfo.signerCerts.count()+"";
      }
      else if (id.is("SignerCertEncoded") && id.isGet())
      {
        // An out-of-range index yields an empty string instead of throwing.
        int i = id.getIndex();
        if ((i >= 0) && (i < context.keyInfo.signerCerts.count()))
          return context.keyInfo.signerCerts.get(i);
        else
          return "";
      }
      else
        return super.property(id);

    return "";
  }
  
  @Override
  public void reportProgress(int state, String title)
  {
    if (listener != null)
      listener.onProgress(state, title);
  }

  public void reportEvent(String type, boolean stop)
  {
    if (listener != null)
      listener.onEvent(type, stop);
  }

  @Override
  public void reportMessage(String message)
  {
    if (listener != null)
      listener.onMessage(message);
  }

  @Override
  public void reportState(long connID,
                            int eventId,
                            int eventSubClass,
                            boolean[] stop)
    {
      if (listener != null)
        listener.onState(connID, eventId, eventSubClass, stop);
  }

  public int getCanonicalizationId()
  {
    // The canonicalization is stored as a name, so the id is derived from that name on every read.
    return canonicalizationIdOf(context.canonicalization.get());
  }

  public String getSignatureAlgorithm()
  {
    return context.signatureAlgorithm.get();
  }

  public String getSignatureId()
  {
    return context.signatureId.get();
  }

  public String getSignatureXml()
  {
    return context.signatureXml.get();
  }

  public String getBaseUri()
  {
    return baseUri.get();
  }

  public void setCanonicalizationId(int canonicalizationId)
  {
    // Converts the id to a name through the shared holder, then stores the name in the context.
    toCanonicalizationName(canonicalizationId, canonicalizationHolder);
    context.canonicalization.set(canonicalizationHolder.get());
  }

  public void setSignatureAlgorithm(String algorithm)
  {
    context.signatureAlgorithm.set(algorithm);
  }

  public void setSignatureId(String signatureId)
  {
    context.signatureId.set(signatureId);
  }

  public void setSignatureXml(String xml)
  {
    context.signatureXml.set(xml);
  }

  public void setBaseUri(String baseUri)
  {
    this.baseUri.set(baseUri);
  }

  public void setHmacKey(byte[] hmacKey)
  {
    this.hmacKey.set(hmacKey);
  }

  @Override
  public void reset() throws ApiException
  {
    super.reset();

    state = 1;
    relationship = 0;

    // Recreates any missing helper before it is cleared and reused below.
    if (context == null)
    {
      context = new SignatureContext();
    }
    if (signatures == null)
    {
      signatures = new OutputRow();
    }
    if (hmacKey == null)
    {
      hmacKey = new KeyBytes();
    }
    if (baseUri == null)
    {
      baseUri = new TextBuffer();
    }

    signatures.clear();
    hmacKey.clear();

    setMode(2);

    context.resetState();
    context.setConfig(getConfig());

    // The base URI returns to "/" after every reset.
    baseUri.set("/");
  }

  public void sign() throws ApiException
  {
    boolean newRootAdded;

    state = 2;

    log("Starting to sign XML.");
    newRootAdded = false;

    try
    {
      // With no references, one empty Reference is added so digesting has something to work on.
      // finally removes it again, so the caller's list is left empty.
      newRootAdded = (context.references.size() == 0)?true:false;
      if (newRootAdded)
      {
        Reference newObject = new Reference();
        context.references.add(newObject);
      }

      // When an input source or input data is set, it is read as text and becomes the input XML
      // before digesting.
      if ((input != null) || (hasInputData))
      {
        TextBuffer xml = new TextBuffer();

        readInput(xml);
        setInputXml(xml.get());
      }

      updateProgress(0, 100, 0, 0);

      // Digests are computed and KeyInfo is built before the signature value is generated from the
      // context those steps fill.
      computeDigests();
      buildKeyInfo();
      generateSignatureValue();

      updateProgress(0, 100, 100, 0);
    }
    finally
    {
      log("Finished signing XML.");
      state = 0;

      if (newRootAdded)
        context.references.clear();

      // Output is stored and the input XML cleared even when a step throws.
      storeOutput(getOutput());
      setInputXml("");
    }
  }

  public void verify() throws ApiException
  {
    state = 1;

    log("Starting to verify signature(s).");

    releaseBuffers();

    try
    {
      if ((input != null) || (hasInputData))
      {
        TextBuffer xml = new TextBuffer();

        readInput(xml);
        setInputXml(xml.get());
      }

      updateProgress(0, 100, 0, 0);

      prepareVerification();

      updateProgress(50, 95, 0, 0);

      // Each signature gets an equal slice of 50 to 95. With 3 signatures the slices are 50-65,
      // 65-80 and 80-95.
      for (int i = 0; i < signatures.count(); i++)
      {
        int ps = 50+45*i/signatures.count();
        int pe = 50+45*(i+1)/signatures.count();

        log(formatNumber("Verifying signature {0}:", i));
        setProgressFrom(ps);
        setProgressTo(pe);
        verifySignatureInfo(signatures.get(i));
      }

      updateProgress(50, 95, 100, 0);
      updateProgress(0, 100, 100, 0);
    }
    finally
    {
      log("Finished verify signature(s).");
      state = 0;
      storeOutput(getOutput());
      setInputXml("");
    }
  }

  private void prepareVerification()
  {
    SignatureInfoParser p;

    p = new SignatureInfoParser();

    setRangeStart(5);
    setRangeEnd(45);

    p.setConfig(getConfig());
    p.setProgressSink((ProgressSink)this);
    // Fills signatures with each signature found; finding none is error 606.
    p.findSignatures(signatures);

    if (signatures.count() == 0)
      throw new ApiException(606, "Cannot find a valid signature in the XML document.");
  }

  private void verifySignatureInfo(String signatureInfo)
  {
    int b, e;
    Certificate cert;

    // Saves the current range so the digest and value checks can take sub-ranges of it.
    b = getRangeStart();
    e = getRangeEnd();

    // find out the certificate to perform signature verification
    if (signerCert == null)
    {
      // A blank certificate keeps signerCert non-null; hasCertificate later decides whether it can
      // be used.
      signerCert = new Certificate();
    }
    cert = new Certificate();
    context.setVerifying(true);
    setStatus("");
    // Each loop iteration overwrites the context with the current signature's info, so earlier
    // signatures' data does not carry over.
    context.signatureXml.set(signatureInfo);

    // distance the progress of SignatureInfo enumeration should occupy
    stepProgress(10, 0);

    context.parse(this, cert);

    // distance of the progress for the rest of the work iterating through the
    // signature info
    stepProgress(30, 0);

    // The parsed certificate replaces signerCert only when KeyInfo held one; otherwise the
    // caller's certificate stays.
    if (context.keyInfo.hasSignerCert)
    {
      signerCert = cert;
    }

    // fire SignatureInfo event
    logDetail("Firing SignatureInfo event.");

    // The event passes the signature id and whether a signer certificate was found in KeyInfo.
    reportEvent(getSignatureId(), context.keyInfo.hasSignerCert);

    logDetail("SignatureInfo event has returned. The current references are:");

    context.dumpReferences();

    // Digest checks take 35% to 65% of the saved range. For 50 to 65 that is 55 to 59, because the
    // integer division truncates.
    setRangeStart(b+(e-b)*35/100);
    setRangeEnd(b+(e-b)*65/100);
    verifyDigests();

    // Restores the full saved range for the signature value check.
    setRangeStart(b);
    setRangeEnd(e);
    verifySignatureValue();
  }

  private void verifyDigests()
  {
    ReferenceDigester d;

    log("Verifying digest value for all references.");

    d = new ReferenceDigester();
    d.setConfig(getConfig());
    d.setProgressSink((ProgressSink)this);
    d.verify(context, getDocument(), getNamespaces());

    log("Finished verifying digest value for all references.");
  }

  private void verifySignatureValue()
  {
    RsaVerifier vr;
    DsaVerifier vd;
    HmacSigner h;
    TextBuffer digest;
    SignedInfoCanonicalizer canonicalizer;
    int verificationAlgo;
    byte[] digestEncoded, signatureValue;


    log("Starting to verify signature value.");

    // All three verifiers are created up front, but only the one chosen by the algorithm is used.
    vr = new RsaVerifier(null, new Object());
    vd = new DsaVerifier(null, new Object());
    h = new HmacSigner(null, new Object());
    digest = new TextBuffer();

    canonicalizer = new SignedInfoCanonicalizer();

    verificationAlgo = -1;

    stepProgress(70, 0);

    canonicalizer.setConfig(getConfig());
    canonicalizer.setup(context.canonicalization.get(), "SignedInfo", getDocument(), getNamespaces(),
      context.namespacePrefixes.get());
    // The canonical SignedInfo text is the data the signature value is checked against.
    canonicalizer.parse(context.signatureXml.get(), true);

    digest.set(canonicalizer.getResult());

    // Maps the algorithm name to a verifier choice: 0 for RSA, 1 for DSA, 2 for HMAC. The two RSA
    // names differ only in the algorithm set on the RSA verifier, and any other name is error 602.
    if (algorithmMatches(context.signatureAlgorithm.get(), "RSA-SHA256"))
    {
      vr.setAlgorithm(2);
      verificationAlgo = 0;
    }
    else if (algorithmMatches(context.signatureAlgorithm.get(), "RSA-SHA1"))
    {
      vr.setAlgorithm(0);
      verificationAlgo = 0;
    }
    else if (algorithmMatches(context.signatureAlgorithm.get(), "DSA-SHA1"))
    {
      vd.setAlgorithm(0);
      verificationAlgo = 1;
    }
    else if (algorithmMatches(context.signatureAlgorithm.get(), "HMAC-SHA1"))
    {
      verificationAlgo = 2;
    }
    else
    {
      throw new ApiException(602, formatText("Signature algorithm '{0}' is not supported.", context.signatureAlgorithm.get()));
    }

    digestEncoded = ByteUtil.toBytes(digest.get());
    // The decoded value is used by RSA and DSA; the HMAC branch compares text with the stored
    // value instead.
    signatureValue = ByteUtil.decode(context.signatureValue.get());

    if ((verificationAlgo == 0) || (verificationAlgo == 1))
    {
      // RSA and DSA need a usable signerCert; without one the result is error 611.
      if (!hasCertificate(signerCert))
        throw new ApiException(611,
          "Failed to parse certificate: KeyInfo does not contain X509Data or KeyValue.");
    }

    if (verificationAlgo == 0)
    {
      // RSA
      vr.setCertificate(signerCert);
      vr.setSignature(signatureValue);
      vr.setData(digestEncoded);
      if (!vr.verify())
        throw new ApiException(604,
        "Failed to verify signature using SignerCert.");
    }
    else if (verificationAlgo == 1)
    {
      // "DSA-SHA1"
      vd.setCertificate(signerCert);
      vd.setSignature(signatureValue);
      vd.setData(digestEncoded);
      if (!vd.verify())
        throw new ApiException(604,
        "Failed to verify signature using SignerCert.");
    }
    else
    {
      // "HMAC-SHA1"
      TextBuffer signature = new TextBuffer();

      // The HMAC branch recomputes the MAC over the canonical SignedInfo with the caller's key,
      // encodes it as text and compares it with the stored signature value. Any mismatch is error
      // 604.
      h.setEncodeResult(false);
      h.setAlgorithm(11);
      h.setData(digestEncoded);
      // Without a key of the caller's no HMAC signature is taken as valid.
      if (hmacKey.length() == 0)
        throw new ApiException(604, "Failed to verify signature: no HMAC key is set.");
      h.setKey(hmacKey.get());
      h.compute();
      digestEncoded = h.getResult();
      digestEncoded = ByteUtil.encode(digestEncoded, false);
      signature.set(ByteUtil.toText(digestEncoded));
      if (!signature.equalsText(context.signatureValue.get()))
        throw new ApiException(604, "Failed to verify signature.");
    }

    log("Finished verifying signature value.");
    stepProgress(90, 0);
  }

  private void computeDigests()
  {
    ReferenceDigester d;

    d = new ReferenceDigester();

    // Digesting reports its progress within 5 to 45.
    setRangeStart(5);
    setRangeEnd(45);

    d.setConfig(getConfig());
    d.setProgressSink((ProgressSink)this);
    d.compute(context, getDocument(), getNamespaces());
  }

  private void buildKeyInfo()
  {
    updateProgress(50, 70, 0, 0);

    addCertificateKeyInfo();

    context.updateKeyInfo();

    updateProgress(50, 70, 100, 0);
  }

  private void addCertificateKeyInfo()
  {
    TextBuffer t;
    // Without a signing certificate, the KeyInfo held by the context is left untouched.
    if (certificate != null)
    {
      t = new TextBuffer();

      t.set(certificate.getEncoded(false));

      // Line breaks are stripped from the encoded certificate. Text containing <X509Data> fills
      // the X509Data slot, and any other text fills KeyValue.
      t.replace("\r\n", "");

      if (t.contains("<X509Data>"))
        context.keyInfo.x509Data.set(t.get());
      else
        context.keyInfo.keyValue.set(t.get());
    }
  }

  private void generateSignatureValue()
  {
    SignatureGenerator gen;

    gen = new SignatureGenerator();

    // Generation reports its progress within 75 to 95.
    setRangeStart(75);
    setRangeEnd(95);

    setSigning(true);

    gen.setConfig(getConfig());
    gen.setProgressSink((ProgressSink)this);
    // The generator gets the base URI, relationship, certificate and HMAC key, plus the context
    // already filled by the digest and KeyInfo steps.
    gen.generate(this, baseUri.get(), relationship,
      getDocument(), getNamespaces(), context, certificate, hmacKey);
  }
}

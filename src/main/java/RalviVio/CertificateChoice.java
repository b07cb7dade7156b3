/*
 * Handles the ASN.1 choice between a plain certificate and an extended certificate. The tag byte
 * at the decode position picks one alternative, and all further work is delegated to it; its
 * offset, length and failed state are copied onto this object. encode writes whichever alternative
 * is set.
 */
package RalviVio;

// The data needed to parse certificate data in S/MIME documents.

// ExtendedCertificateOrCertificate ::= CHOICE {
    // certificate CERTIFICATE,
    // extendedCertificate [0] IMPLICIT ExtendedCertificate }

class CertificateChoice extends ChoiceBase
{
    Certificate certificate = null;
    ExtendedCertificate extendedCertificate = null;

    /**
     * Once a tag has picked an alternative, later decode calls go on with that same object and do
     * not look at the tag again.
     */
    private boolean choiceMade = false;

    public CertificateChoice()
    {
    }

    @Override
    public void encode(AsnOutput enc) throws AuthException
    {
        // Encoding throws code 226 when neither alternative is set; when both are set, the
        // certificate is written.
        if ( certificate == null && extendedCertificate == null )
        {
            throw new AuthException (226, 
                "None of the choices were specified in ExtendedCertificateOrCertificate.");
        }

        if ( certificate != null )
        {
            certificate.encode(enc);
        }
        else if ( extendedCertificate != null )
        {
            extendedCertificate.encode(enc);
        }
    }

    @Override
    public int decode(byte[] encoded, int ix)
    {
        // Once the choice or its alternative has failed, every call returns the index it was
        // given, unchanged.
        if (failed)
        {
            // if already in error state, then do nothing
            return ix;
        }

        if (!choiceMade)
        {
            certificate = null;
            extendedCertificate = null;

            // At the end of the input nothing is chosen and choiceMade stays false, so a later
            // call looks at the tag again.
            if (ix >= encoded.length)
                return ix;

            if (peekTag(encoded, ix) == 160)   // [0] context-specific, constructed
            {
                extendedCertificate = new ExtendedCertificate();
                choiceMade = true;
            }
            else if (peekTag(encoded, ix) == 48)   // SEQUENCE
            {
                certificate = new Certificate();
                choiceMade = true;
            }
            else
            {
                // An unknown tag is thrown as code 222 rather than being recorded in failed.
                throw new AuthException (222, 
                    "Unrecognized ASN type found in ExtendedCertificateOrCertificate.");
            }
        }

        if (extendedCertificate != null)
        {
            ix = extendedCertificate.decode(encoded, ix);
            offset = extendedCertificate.offset;
            length = extendedCertificate.length;
            failed = extendedCertificate.failed;
        }
        else if (certificate != null)
        {
            ix = certificate.decode(encoded, ix);
            offset = certificate.offset;
            length = certificate.length;
            failed = certificate.failed;
        }

        return ix;
    }
}

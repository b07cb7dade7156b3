package RalviVio;

/**
 * The value of a certificate bag (a CertBag), kept as read.
 */
public class CertBag extends AbstractCodec {
}

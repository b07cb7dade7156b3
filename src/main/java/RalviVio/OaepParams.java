package RalviVio;

/**
 * The RSAES-OAEP parameters (RFC 8017), kept as read.
 */
public class OaepParams extends AsnElement {
}

package RalviVio;

/**
 * The OAEP label source parameter (RFC 8017), kept as read.
 */
public class PSourceParams extends AsnElement {
}

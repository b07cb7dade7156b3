package RalviVio;

/**
 * The RSASSA-PSS parameters (RFC 8017), kept as read.
 */
public class PssParams extends AsnElement {
}

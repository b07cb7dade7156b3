package RalviVio;

/**
 * The object identifier that opens a token.
 */
public class OidHeader extends AsnObjectId {
}

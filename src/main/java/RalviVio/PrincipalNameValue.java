package RalviVio;

/**
 * The user principal name of an otherName (a UTF8String), kept as read.
 */
public class PrincipalNameValue extends AbstractCodec {
}

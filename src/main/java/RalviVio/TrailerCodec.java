package RalviVio;

/**
 * The third part of a chained structure, kept as read.
 */
public class TrailerCodec extends AbstractCodec {
}

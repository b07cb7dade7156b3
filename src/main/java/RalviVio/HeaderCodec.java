package RalviVio;

/**
 * The first part of a chained structure, kept as read.
 */
public class HeaderCodec extends AbstractCodec {
}

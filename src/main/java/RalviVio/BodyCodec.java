package RalviVio;

/**
 * The second part of a chained structure, kept as read.
 */
public class BodyCodec extends AbstractCodec {
}

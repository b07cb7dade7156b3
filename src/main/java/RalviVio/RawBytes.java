package RalviVio;

/**
 * Raw bytes of a header value (a salt).
 */
public class RawBytes extends BinaryBuffer {
}

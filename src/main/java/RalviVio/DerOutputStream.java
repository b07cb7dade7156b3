package RalviVio;

/**
 * DER output of the token structures.
 */
public class DerOutputStream extends CodecBuffer {
}

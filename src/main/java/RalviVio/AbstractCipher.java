package RalviVio;

/**
 * The base of the cipher modes (OcbMode).
 */
public abstract class AbstractCipher {
}

package RalviVio;

/**
 * The base of the cipher modes (GcmMode).
 */
public abstract class AbstractCipher {
}

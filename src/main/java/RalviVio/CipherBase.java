package RalviVio;

/**
 * The base of the block cipher routines (IdeaCipher, Tea).
 */
public abstract class CipherBase {
}

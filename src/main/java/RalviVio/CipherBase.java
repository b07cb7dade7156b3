package RalviVio;

/**
 * The base of the block cipher routines (IdeaCipher, Xtea).
 */
public abstract class CipherBase {
}

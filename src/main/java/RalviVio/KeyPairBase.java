package RalviVio;

/**
 * The key pair base of the EdDSA keys: an AsymmetricKey.
 */
public abstract class KeyPairBase extends AsymmetricKey {
}

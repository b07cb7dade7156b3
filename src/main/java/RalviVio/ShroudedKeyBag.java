package RalviVio;

/**
 * The value of a shrouded key bag (an EncryptedPrivateKeyInfo), kept as read.
 */
public class ShroudedKeyBag extends AbstractCodec {
}

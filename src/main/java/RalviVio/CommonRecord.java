package RalviVio;

/**
 * A record of a key and certificate store (KeyStoreAccess).
 */
class CommonRecord {
}

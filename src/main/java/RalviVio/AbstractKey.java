package RalviVio;

/**
 * The base of the keys of the key managers (PgpKey).
 */
public abstract class AbstractKey {
}

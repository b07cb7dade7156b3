package RalviVio;

/**
 * The base of cookies and status items: they can be cloned.
 */
public class BaseCookie implements Cloneable {
}

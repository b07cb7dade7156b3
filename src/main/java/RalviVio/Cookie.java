package RalviVio;

import java.util.Vector;

public class Cookie extends BaseCookie 
{
	/**
	 * Name and value come only from the first parsed entry, while expires, domain, path and secure
	 * are looked up across all entries. Returns null when nothing parses. A parsed cookie gets
	 * discard false, unlike the constructors below, which default to true.
	 */
	public static Cookie parse(String cookieStr)
	{
		Vector cookies = CookieParser.parseAll(cookieStr);
	
		if (cookies.size() > 0) 
		{
			CookieParser cookie = (CookieParser)cookies.elementAt(0);
			String name    = cookie.getName();
			String value    = cookie.getValue();
			String expires = CookieParser.findValue(cookies, "expires");
			String domain  = CookieParser.findValue(cookies, "domain");
			String path    = CookieParser.findValue(cookies, "path");
			boolean secure = CookieParser.hasAttribute(cookies, "secure");
	    	 
			return new Cookie(name, value, expires, domain, path, secure, false);
		}
	    
		return null;
	}
	
	/**
	 * the cookie name.
	 */

	private String name;

	/**
	 * the cookie value.
	 */

	private String value;

	/**
	 * the cookie expires date.
	 */

	private String expires;

	/**
	 * the cookie domain.
	 */

	private String domain;

	/**
	 * the cookie path.
	 */

	private String path;

	/**
	 * the cookie secure.
	 */

	private boolean secure;

	/**
	 * the cookie discard flag.
	 */

	private boolean discard;

	// ---------------------------------------------------------------------

	/**
	 * Default constructor.
	 */

	public Cookie() {
		// Every text field defaults to "", so equals can compare them without null checks.
		this("", "", "", "", "", false, true);
	}

	/**
	 * Overload constructor.
	 */

	public Cookie(String name, String value) {
		this(name, value, "", "", "", false, true);
	}

	/**
	 * Constructor with arguments.
	 * 
	 * @param name
	 *            the cookie name.
	 * @param value
	 *            the cookie value.
	 * @param expires
	 *            the cookie expires date.
	 * @param domain
	 *            the cookie domain.
	 * @param path
	 *            the cookie path.
	 * @param secure
	 *            the cookie secure.
	 * @param discard
	 *            the cookie discard flag.
	 */

	public Cookie(String name, String value, String expires, String domain, String path, boolean secure, boolean discard) 
	{
		super();

		this.name = name;
		this.value = value;
		this.expires = expires;
		this.domain = domain;
		this.path = path;
		this.secure = secure;
		this.discard = discard;
	}

	// --- interface methods ---------------------------------------------------

	/**
	 * @return the cookie name.
	 */

	public String getName() {
		return this.name;
	}

	/**
	 * @return the cookie value.
	 */

	public String getValue() {
		return this.value;
	}

	/**
	 * @return the cookie expires date.
	 */

	public String getExpires() {
		return this.expires;
	}

	/**
	 * @return the cookie domain.
	 */

	public String getDomain() {
		return this.domain;
	}

	/**
	 * @return the cookie path.
	 */

	public String getPath() {
		return this.path;
	}

	/**
	 * @return the cookie secure.
	 */

	public boolean isSecure() {
		return this.secure;
	}

	/**
	 * @param name
	 *            the cookie name.
	 */

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param value
	 *            the cookie value.
	 */

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * @return the cookie discard flag.
	 */

	public boolean isDiscard() {
		return this.discard;
	}

	/**
	 * Indicates whether some other object is "equal to" this one.
	 * <p>
	 * Two cookies are considered equal if its name, domain and path match.
	 * 
	 * @param value
	 *            the reference object with which to compare.
	 * @return true if this object is the same as the obj argument; false
	 *         otherwise.
	 */

	@Override
	public boolean equals(Object value) {
		// A String matches on the name alone. A Cookie matches on name, domain and path; value,
		// expires and the flags are ignored. The name, domain and path fields must be non-null
		// here.
		if (value instanceof String) {
			return (this.name.equals(value));
		}

		if (value instanceof Cookie)
		{
			Cookie cookie = (Cookie) value;

			return (this.name.equals(cookie.name)
					&& this.domain.equals(cookie.domain) && this.path
					.equals(cookie.path));
		}

		return super.equals(value);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	/**
	 * Returns a string representation of the object.
	 * 
	 * @return a string representation of the object.
	 */

	@Override
	public String toString() {
		// Only name=value is produced; the attributes are left out.
		return name + "=" + value;
	}

	/**
	 * Creates and returns a copy of this object.
	 * 
	 * @return a clone of this instance.
	 * @exception CloneNotSupportedException
	 *                if the object's class does not support the Cloneable
	 *                interface. Subclasses that override the clone method should
	 *                also throw this exception.
	 * @see java.lang.Cloneable
	 */

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}

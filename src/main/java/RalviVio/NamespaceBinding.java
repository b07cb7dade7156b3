/*
 * Holds one namespace prefix and URI pair. It compares equal to a string naming its URI, and
 * prints itself as an xmlns attribute.
 */
package RalviVio;

/**
 * Encapsulates the "xmlns" in-scope namespace binding rules.
 */
public class NamespaceBinding extends XmlNodeBase
{
    private String uri;
    private String prefix;

    public NamespaceBinding() {
        this("", "");
    }

    /**
     * The URI comes before the prefix here, which is the reverse of how the pair is usually
     * written.
     */
    public NamespaceBinding(String uri, String prefix) {
        this.uri = uri;
        this.prefix = prefix;
    }

    public String getUri() { 
        return uri;
    }
    public String getPrefix() {
        return prefix;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    // a string is compared against the namespace URI
    @Override
    public boolean equals(Object other) {
        // Both branches come down to comparing the string with the URI, because the colon branch
        // puts the same prefix in front of each side. Any other object goes to the inherited
        // equals.
        if (other instanceof String) {
            String otherStr = (String) other;
            int nsIx = otherStr.indexOf(":");
            if (nsIx > 0) {
                return ((this.prefix + ":" + otherStr).equals(this.prefix + ":" + this.uri));
            }
            else {
                return otherStr.equals(this.uri);
            }
        }
        return super.equals(other);
    }
    @Override
    public int hashCode() {
        return super.hashCode();
    }
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("xmlns");
        // A prefix of "xmlns" prints as xmlns="uri"; prefix ns1 with URI u prints as
        // xmlns:ns1="u".
        if (!this.prefix.equals("xmlns")) {
            sb.append(":" + this.prefix);
        }
        sb.append("=\""+this.uri+"\"");
        return sb.toString();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}

/*
 * Reads a binary-encoded element tree from a file or stream into a ParseContext. readStream checks
 * a two-byte signature, resets the context and hands the stream to readNode, which rebuilds the
 * tree depth first. Each element record holds the local name, the namespace URI, the text, an
 * attribute count with its attributes, and then a child count. Every count and length goes through
 * readInt and the shared four-byte buffer. Prefix and URI pairs collect in one instance-wide list
 * that every node receives and that no method here clears.
 */
package RalviVio;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Vector;

class BinaryDocumentReader 
{
    private byte[] buffer = new byte[4];   // re-use 4 bytes
    /**
     * NamespaceBinding entries, one for each distinct prefix and URI pair seen; the list keeps
     * growing across documents read by the same instance, and every ElementNode is built with this
     * same Vector.
     */
    private Vector pairs = new Vector();

    BinaryDocumentReader() {
    }

    /**
     * Any failure to open the path is wrapped in an AuthException; parsing then runs with close
     * set to true, so the stream is closed once the read finishes or fails.
     */
    public void readFile(ParseContext ctx, String filepath) throws AuthException {
        BufferedInputStream in = null;
        try {
            File infile = new File(filepath);
            in = new BufferedInputStream(new FileInputStream(infile));
        }
        catch (Exception ex) {
            throw new AuthException(ex);
        }

        // call the other readStream method
        readStream(ctx, in, true);
    }

    /**
     * The signature is checked before ctx.reset, so a stream that fails it leaves the context as
     * it was; every exception, AuthException included, is wrapped in a new AuthException, so a
     * signature error arrives as the cause.
     */
    public void readStream(ParseContext ctx, InputStream in, boolean close) throws AuthException {
        try {
            checkSignature(in);

            ctx.reset();
            ctx.setLoaded(true);
            ctx.documentRoot = this.readNode(in, ctx, null);
        }
        catch (Exception ex) {
            throw new AuthException(ex);
        }
        finally {
            // The stream is closed only when the caller asked for it, and a failed close is
            // swallowed so it cannot replace the parse outcome.
            if (close && in != null) {
                try {
                    in.close();
                }
                catch (IOException ioex) {
                    // ignore
                }
            }
        }
    }

    /**
     * The first read must return both bytes, 7 and then 2; a short read counts as a bad signature
     * just as wrong values do, and both raise code 204.
     */
    private void checkSignature(InputStream in) throws IOException {
        boolean valid = true;
        byte[] sig = new byte[2];
        int rc = in.read(sig, 0, sig.length);

        if (rc != sig.length) {
            valid = false;
        }
        else if (sig[0] != 7 || sig[1] != 2) {
            valid = false;
        }

        if (!valid) {
            throw new AuthException(204, "Invalid signature found in file");
        }
    }

    /**
     * The tree is rebuilt without recursion, using two stacks that move together: nodes holds the
     * open elements and pending holds each one's count of children still to read. For example, a
     * root count of 2 reads child A; if A's own count is 0, the next turn pops A and attaches it
     * to the root, whose count has dropped to 1, and B is read next. A child is attached only
     * after its whole subtree is done, and children keep their stream order.
     */
    private ElementNode readNode(InputStream in, ParseContext ctx, ElementNode parent) throws IOException {
        ElementNode root = readElement(in, ctx, parent);

        // read in the children, depth first
        ArrayDeque<ElementNode> nodes = new ArrayDeque<ElementNode>();
        ArrayDeque<int[]> pending = new ArrayDeque<int[]>();
        nodes.push(root);
        pending.push(new int[] { this.readInt(in) });
        while (!nodes.isEmpty()) {
            // A one-element array serves as a mutable counter, so it can be decremented in place
            // without popping and pushing again.
            int[] left = pending.peek();
            if (left[0] > 0) {
                left[0]--;
                ElementNode child = readElement(in, ctx, nodes.peek());
                nodes.push(child);
                pending.push(new int[] { this.readInt(in) });
            }
            else {
                ElementNode done = nodes.pop();
                pending.pop();
                // The root is the last node popped and has no parent left, so it is returned
                // rather than attached.
                if (!nodes.isEmpty()) {
                    nodes.peek().addChild(done);
                }
            }
        }

        return root;
    }

    /**
     * The fields arrive in a fixed order: local name, URI, text, attributes. The text is appended
     * to whatever the ElementNode constructor placed in text.
     */
    private ElementNode readElement(InputStream in, ParseContext ctx, ElementNode parent) throws IOException {
        // read the name of the element
        String  local  = readString(in);
        String  uri    = readString(in);

        XmlQualifiedName qname = parseQualifiedName(ctx, local, uri);

        // read the value of the element
        String content = readString(in);

        // read the attributes
        Vector attributes = readEntries(in, ctx);

        // begin of node
        ElementNode node = new ElementNode(parent, qname, attributes, this.pairs, 0, 0);
        node.text += content;

        return node;
    }

    /**
     * A count of zero yields an empty Vector, and so does a negative count, because the loop never
     * runs.
     */
    private Vector readEntries(InputStream in, ParseContext ctx) throws IOException {
        int count = this.readInt(in);
        Vector attribs = new Vector();
        for (int i = 0; i < count; i++) {
            AttributeNode attr = readEntry(in, ctx);
            attribs.add(attr);
        }

        return attribs;
    }

    /**
     * Attribute names are split and registered the same way as element names, and the value string
     * follows the two name strings.
     */
    private AttributeNode readEntry(InputStream in, ParseContext ctx) throws IOException {
        // read the attribute name
        String  local  = readString(in);
        String  uri    = readString(in);

        XmlQualifiedName qname = parseQualifiedName(ctx, local, uri);

        // read the attribute value
        String value = readString(in);

        return new AttributeNode(qname.prefix, qname.uri, qname.localName, value);
    }

    /**
     * The length is a byte count. Zero returns "" without reading further, and a negative length
     * is rejected. Bytes are read in chunks of at most 8192, so a large declared length never
     * forces a large buffer up front; a length of 10000 takes at least two reads. If the stream
     * ends early, the loop stops and only the bytes received are decoded, without raising an
     * error.
     */
    private String readString(InputStream in) throws IOException {
        int len = this.readInt(in);

        if (len == 0) {
            return "";
        }

        if (len < 0) {
            throw new IOException("Invalid string length: " + len);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 8192));
        byte[] chunk = new byte[Math.min(len, 8192)];
        int remaining = len;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0) {
                break;
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        byte[] bytes = out.toByteArray();
        return ByteUtils.fromBytes(bytes, 0, bytes.length);
    }

    /**
     * Only a colon after the first character splits the name, and only the first colon counts:
     * "ns1:a:b" gives prefix ns1 and local "a:b", while ":x" stays whole with an empty prefix. The
     * pair is registered even when the prefix is empty. The unsplit name goes last to
     * XmlQualifiedName.
     */
    private XmlQualifiedName parseQualifiedName(ParseContext ctx, String local, String uri) throws IOException
    {
        // convert               ns1:NodeName |  NodeName
        //          to   local: NodeName      | NodeName
        //               qname: ns1:NodeName  | NodeName
        //               uri:                 |
        String name = local;

        int ix = local.indexOf(':');
        String namespace = "";
        if (ix > 0) {
            namespace = local.substring(0, ix);
            local     = local.substring(ix+1);
        }
        
        this.registerNamespace(namespace, uri);

        return new XmlQualifiedName(namespace, local, uri, name);
    }

    /**
     * This is a linear search for an exact prefix and URI match. The same prefix with a different
     * URI adds a second entry, and NamespaceBinding takes the URI first and the prefix second.
     */
    private void registerNamespace(String namespace, String namespaceuri) {
        boolean found = false;
        for (int i = 0; i < this.pairs.size(); i++)
        {
            NamespaceBinding elem = (NamespaceBinding) this.pairs.get(i);
            if (namespace.equals(elem.getPrefix()) && namespaceuri.equals(elem.getUri()))
            {
                found = true;
                break;
            }
        }
        if (!found)
        {
            NamespaceBinding pair = new NamespaceBinding(namespaceuri, namespace);
            this.pairs.add(pair);
        }
    }

    /**
     * readNBytes keeps reading until four bytes arrive or the stream ends; how those bytes become
     * an int is left to ByteUtils.toInt.
     */
    private int readInt(InputStream in) throws IOException {
        // A stream that ends before the four bytes is an error, not a reuse of the last value.
        if (in.readNBytes(this.buffer, 0, 4) < 4)
            throw new EOFException("The document ends inside a count or length.");
        return ByteUtils.toInt(this.buffer, 0, 4);
    }
}

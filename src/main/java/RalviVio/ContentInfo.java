/*
 * Decodes and encodes a SEQUENCE (tag 0x30) of an object identifier followed by an optional
 * content; a null child marks the content as absent, and encode then leaves it out.
 */
package RalviVio;

/**
 * A CMS ContentInfo: the content type (an object identifier) and, in [0], the content.
 */
public class ContentInfo extends AbstractCodec {
  AsnObjectId contentType = new AsnObjectId();
  ChildElement content = new ChildElement();

  public ContentInfo() {
    tag = 0x30;
  }

  @Override
  protected int decodeChain(byte[] bytes, int pos) {
    pos = contentType.decode(bytes, pos);
    if (!contentType.decoded) {
      return pos;
    }
    // With indefinite length, a zero byte at pos ends the sequence. With definite length, content
    // is read only while pos lies before start + offset + length.
    if (indefiniteLength ? byteAt(bytes, pos) != 0 : pos < start + offset + length) {
      pos = content.decodeWithChild(bytes, pos, new AbstractCodec());
      if (indefiniteLength && !content.child.empty) {
        pos = content.decodeTrailer(bytes, pos);
      }
    } else {
      // Null tells encode to skip the content.
      content.child = null;
    }
    return decodeRemaining(bytes, pos);
  }

  @Override
  public void encode(CodecBuffer out) throws ApiException {
    CodecBuffer sub = new CodecBuffer();
    contentType.encode(sub);
    if (content.child != null) {
      content.encode(sub);
    }
    sub.wrap(tag);
    out.append(sub.toBytes());
  }
}

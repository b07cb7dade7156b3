/*
 * Decodes and encodes a constructed list of child codecs. decodeChain reads children one after
 * another, each made by newChild, until the content ends, and encode writes them back under this
 * element's tag.
 */
package RalviVio;

import java.util.ArrayList;
import java.util.List;

/**
 * A SEQUENCE OF (or SET OF) elements, each read as the element newChild makes.
 */
public class ElementBase extends AbstractCodec {
  List<Object> elements = new ArrayList<Object>();

  protected AbstractCodec newChild() {
    return new AbstractCodec();
  }

  @Override
  protected int decodeChain(byte[] bytes, int pos) {
    elements.clear();
    // With indefinite length the content runs up to a pair of zero bytes, so the bound is the
    // whole array; otherwise it is start plus offset plus length.
    int end = indefiniteLength ? bytes.length : start + offset + length;
    while (pos < end && (byteAt(bytes, pos) != 0 || byteAt(bytes, pos + 1) != 0 || !indefiniteLength)) {
      AbstractCodec child = newChild();
      int next = child.decode(bytes, pos);
      if (!child.decoded) {
        // A child that fails to decode ends the list, and the position it started at is returned.
        return pos;
      }
      elements.add(child);
      pos = next;
    }
    return decodeRemaining(bytes, pos);
  }

  @Override
  public void encode(CodecBuffer out) throws ApiException {
    CodecBuffer sub = new CodecBuffer();
    for (Object e : elements) {
      ((AbstractCodec) e).encode(sub);
    }
    // The children are encoded into a separate buffer first, so that their total length is known
    // when the tag wraps them.
    sub.wrap(tag);
    out.append(sub.toBytes());
  }
}

package RalviVio;

/**
 * A tagged element ([0] by default) whose one child is read as the value given.
 */
public class AsnTaggedBody extends ChildElement {
  public AsnTaggedBody(int tag) {
    super(tag);
  }

  public int decode(byte[] bytes, int pos, AbstractCodec value) {
    int end = decodeWithChild(bytes, pos, value);
    decoded = valid = child.decoded;
    return child.empty || !indefiniteLength ? end : parseEnd(bytes, end);
  }
}

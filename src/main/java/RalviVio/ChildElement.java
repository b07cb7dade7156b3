/*
 * Wraps one nested codec under this element's own tag, which defaults to 0xa0. Encoding writes the
 * child into a scratch buffer, wraps that buffer with the tag and appends the bytes to the output.
 * Decoding runs the base decoder, then hands the position it returns to the child.
 */
package RalviVio;

class ChildElement extends AbstractCodec
{
  AbstractCodec child = null;

  public ChildElement()
  {
    tag = 0xa0;
  }
  
  public ChildElement(int tag)
  {
    this.tag = tag;
  }

  @Override
  public void encode(CodecBuffer out) throws ApiException
  {
    CodecBuffer obj = new CodecBuffer();
    child.encode(obj);
    obj.wrap(tag);
    out.append(obj.toBytes());
  }

  @Override
  protected int decodeHeader(byte[] in, int pos)
  {
    return pos;
  }

  @Override
  public int decode(byte[] in, int pos) throws ApiException
  {
    if(empty)
      return pos;
    int l = super.decode(in, pos);
    if(child == null)
      child = new AbstractCodec();

    int x = child.decode(in, l);
    if(!child.empty)
      return x;

    l = decodeTrailer(in, x);
    return l;
  }

  /**
   * Works like decode but skips the empty check. The caller supplies the child instance, which is
   * used only when no child is set yet.
   */
  public int decodeWithChild(byte[] in, int pos, AbstractCodec childclass) throws ApiException
  {
    int l = super.decode(in, pos);
    if(child == null)
      child = childclass;

    int x = child.decode(in, l);
    if(!child.empty)
      return x;

    l = decodeTrailer(in, x);
    return l;
  }
}

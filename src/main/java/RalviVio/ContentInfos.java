/*
 * Encodes a list of ContentInfo elements in order under tag 0x30, and supplies ContentInfo as the
 * child type for decoding.
 */
package RalviVio;

class ContentInfos extends ElementBase
{
  public ContentInfos()
  {
    tag = 0x30;
  }

  @Override
  public void encode(CodecBuffer out) throws ApiException
  {
    CodecBuffer sub = new CodecBuffer();

    Object c;

    for(int i = 0; i < elements.size(); i++)
    {
      c = elements.get(i);
      // Any other element type aborts with error 222 before anything is appended to out.
      if(!(c instanceof ContentInfo))
        throw new ApiException(222, "Type validation error in ContentInfos.");

      ((ContentInfo) c).encode(sub);
    }
    sub.wrap(tag);
    out.append(sub.toBytes());
  }

  @Override
  protected AbstractCodec newChild()
  {
    return new ContentInfo();
  }
}

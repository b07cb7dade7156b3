package RalviVio;

/**
 * A DER element read by hooks: decodeHeader (after the tag and length) hands on to decodeChain
 * (the content), which ends with decodeRemaining (skips what is left) or decodeTrailer. An
 * element without content is empty. encode writes it through encodeTo.
 */
public class AbstractCodec extends AsnElement {
  boolean empty;

  @Override
  protected int parseContent(byte[] bytes, int pos) {
    empty = !indefiniteLength && length == 0;
    return decodeHeader(bytes, pos);
  }

  protected int decodeHeader(byte[] bytes, int pos) {
    return decodeChain(bytes, pos);
  }

  protected int decodeChain(byte[] bytes, int pos) {
    return decodeRemaining(bytes, pos);
  }

  protected int decodeRemaining(byte[] bytes, int pos) {
    return parseEnd(bytes, indefiniteLength ? skipElements(bytes, pos) : pos);
  }

  protected int decodeTrailer(byte[] bytes, int pos) {
    return parseEnd(bytes, pos);
  }

  @Override
  public void encode(CodecBuffer out) throws ApiException {
    encodeTo(out);
  }

  public void encodeTo(CodecBuffer out) throws ApiException {
    super.encode(out);
  }
}

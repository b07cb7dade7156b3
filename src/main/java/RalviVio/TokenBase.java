package RalviVio;

/**
 * A token structure whose content hook is decodeToken and whose end is finishDecode.
 */
public class TokenBase extends AsnElement {
  @Override
  protected int parseContent(byte[] bytes, int pos) {
    return decodeToken(bytes, pos);
  }

  protected int decodeToken(byte[] bytes, int pos) {
    return finishDecode(bytes, indefiniteLength ? skipElements(bytes, pos) : pos);
  }

  protected int finishDecode(byte[] bytes, int pos) {
    return parseEnd(bytes, pos);
  }

  public void encode(DerOutputStream out) throws ApiException {
    encode((CodecBuffer) out);
  }
}

package RalviVio;

/**
 * An ASN.1 structure whose content hook is decodeContent and whose end is completeDecode.
 */
public class AsnStructure extends AsnElement {
  @Override
  protected int parseContent(byte[] bytes, int pos) {
    return decodeContent(bytes, pos);
  }

  protected int decodeContent(byte[] bytes, int pos) {
    return completeDecode(bytes, indefiniteLength ? skipElements(bytes, pos) : pos);
  }

  protected int completeDecode(byte[] bytes, int pos) {
    return parseEnd(bytes, pos);
  }
}

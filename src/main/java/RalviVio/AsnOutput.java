package RalviVio;

/**
 * DER output of the ASN.1 structures: writeTag and writeHeader wrap what was written in an
 * element of the tag.
 */
public class AsnOutput extends CodecBuffer {
  public void writeTag(int tag) {
    wrap(tag);
  }

  public void writeHeader(int tag) {
    wrap(tag);
  }
}

package RalviVio;

/**
 * A PKCS#6 extended certificate ([0] IMPLICIT), kept as read.
 */
public class ExtendedCertificate extends ChoiceBase {
  public ExtendedCertificate() {
    tag = 0xA0;
  }

  @Override
  public int decode(byte[] bytes, int pos) {
    int end = super.decode(bytes, pos);
    failed = !decoded;
    return end;
  }
}

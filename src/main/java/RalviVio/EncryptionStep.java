package RalviVio;

/**
 * A step of encrypting or decrypting: the component it works for, and what it reports through.
 */
abstract class EncryptionStep {
  protected XmlCryptoBase context;
  protected ProgressReporter reporter;

  void setContext(XmlCryptoBase context) {
    this.context = context;
  }

  void setReporter(ProgressReporter reporter) {
    this.reporter = reporter;
  }
}

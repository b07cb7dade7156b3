package RalviVio;

/**
 * A step of signing or verifying: the component it works for, and what it reports through.
 */
public abstract class SignatureStep {
  protected BaseSignature config;
  protected ProgressSink sink;

  public void setConfig(BaseSignature config) {
    this.config = config;
  }

  public void setProgressSink(ProgressSink sink) {
    this.sink = sink;
  }
}

package RalviVio;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The base of the XML encryption component: the input (a stream or the XML given), the text being
 * worked on (the input text), the output written, options by name (config), and progress within
 * the range the current step sets.
 */
public abstract class XmlCryptoBase implements ProgressReporter {
  protected final Object owner;
  protected final Object tracer;
  protected InputStream input;
  protected boolean inputSet;
  private String inputData = "";
  private String inputText = "";
  private String output = "";
  private int mode;
  private int rangeStart;
  private int rangeEnd = 100;
  private boolean lastStage;

  protected XmlCryptoBase(Object owner, Object tracer) {
    this.owner = owner;
    this.tracer = tracer;
  }

  /** Asks for ("name") or sets ("name=value") an option; a set gives "". */
  public String config(String option) {
    return getOrSetProperty(new AttributeRequest(option));
  }

  protected String getOrSetProperty(AttributeRequest request) throws ApiException {
    if (request.nameEquals("Algorithm")) {
      if (request.isQuery()) {
        return getAlgorithm();
      }
      setAlgorithm(request.getText());
      return "";
    }
    throw new ApiException(ErrorFactory.formatMessage("Unknown configuration setting: {0}", request.getName()));
  }

  public void reset() throws ApiException {
    input = null;
    inputSet = false;
    inputData = "";
    inputText = "";
    output = "";
  }

  public abstract String getAlgorithm();

  public abstract void setAlgorithm(String value);

  public abstract void setUseOaep(boolean value);

  public abstract boolean isUseOaep();

  public abstract String getKeyName();

  public abstract void setKeyName(String value);

  public abstract String getKeyXPath();

  public abstract void setKeyXPath(String value);

  public void setInputStream(InputStream stream) {
    input = stream;
  }

  /** The XML to read at the next operation. */
  public void setInputXml(String xml) {
    inputData = xml;
    inputSet = true;
  }

  protected void readInput(TextBuffer buffer) {
    try {
      buffer.setValue(input != null ? new String(input.readAllBytes(), StandardCharsets.UTF_8) : inputData);
    } catch (java.io.IOException e) {
      throw new ApiException(ErrorFactory.formatMessage("Error reading data: {0}", ExceptionUtils.getMessage(e)));
    }
    input = null;
    inputSet = false;
  }

  /** The document being worked on. */
  public String getInputText() {
    return inputText;
  }

  public void setInputText(String text) {
    inputText = text;
  }

  protected void writeOutput(String xml) {
    output = xml;
  }

  /** The output of the last operation. */
  public String getOutputXml() {
    return output;
  }

  protected void beginOperation() {
    output = "";
    lastStage = false;
  }

  protected void setMode(int value) {
    mode = value;
  }

  /** What the helpers of an operation work with: this component. */
  public XmlCryptoBase getContext() {
    return this;
  }

  protected void log(String message) {
    reportMessage(message);
  }

  @Override
  public void reportMessage(String message) {
    if (this instanceof XmlCryptoListener) {
      ((XmlCryptoListener) this).onMessage(message);
    }
  }

  /** Reports percent of the part of the run from..to. */
  protected void reportProgress(int from, int to, int percent, int reserved) {
    if (this instanceof XmlCryptoListener) {
      ((XmlCryptoListener) this).onProgress(0, from + (to - from) * percent / 100, 0, new boolean[1]);
    }
  }

  @Override
  public void reportStepProgress(int percent, int reserved) {
    reportProgress(rangeStart, rangeEnd, percent, reserved);
  }

  protected void setEncryptRangeStart(int value) {
    rangeStart = value;
  }

  protected void setEncryptRangeEnd(int value) {
    rangeEnd = value;
  }

  protected void setDecryptRangeStart(int value) {
    rangeStart = value;
  }

  protected void setDecryptRangeEnd(int value) {
    rangeEnd = value;
  }

  /** Marks the last stage of an operation. */
  protected void setLastStage(boolean value) {
    lastStage = value;
  }
}

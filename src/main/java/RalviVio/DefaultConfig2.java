/*
 * Configuration that sets primaryCode 224 and secondaryCode 144, then initializes and ignores any
 * failure.
 */
package RalviVio;

public class DefaultConfig2 extends BaseConfig{

  public DefaultConfig2() {
    primaryCode = 224;

    secondaryCode = 144;

    try{
      initialize();
    } catch (Exception xe){
      // initialization errors are ignored
    }
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // Clone builds a fresh instance and copies this state onto it.
    DefaultConfig2 config = new DefaultConfig2();

    copyTo(config);
    return config;
  }
}

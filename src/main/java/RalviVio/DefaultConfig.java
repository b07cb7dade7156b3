package RalviVio;

public class DefaultConfig extends ConfigBase
{

  /**
   * Default constructor.
   */
  public DefaultConfig()
  {
    // With no source, null is passed to ConfigBase.
    this(null);
  }

  /**
   * Create a configuration from the specified source.
   *
   * @param aPropFile Source for configuration
   */
  public DefaultConfig(ConnectionSource aPropFile)
  {
    super(aPropFile);
  }
}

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
   * @param source Source for configuration
   */
  public DefaultConfig(ConnectionSource source)
  {
    super(source);
  }
}

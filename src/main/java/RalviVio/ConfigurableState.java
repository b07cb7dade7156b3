/*
 * A state that starts inactive and completes as soon as it is processed.
 */
package RalviVio;

class ConfigurableState extends BaseState
{
  public ConfigurableState()
  {
    active = false;
  }

  @Override
  protected void process()
  {
    complete();
  }
}

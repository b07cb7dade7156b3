package RalviVio;

/**
 * Callback that receives one object.
 */
interface Callback {
  /**
   * Accepts a value.
   * @param data the value passed to the callback
   * @throws Exception if an error has occurred handling the callback
   */
  public void accept(Object data) throws Exception;
}

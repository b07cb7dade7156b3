package RalviVio;

/**
 * A step of a process: active until process() completes it.
 */
public abstract class BaseState {
  protected boolean active = true;

  protected abstract void process();

  protected void complete() {
    active = false;
  }
}

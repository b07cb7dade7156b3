/*
 * A status-item owner whose equality and hash come only from its name, so two sources with the
 * same name, or both null, are equal map keys.
 */
package RalviVio;

/**
 * What owns status items: its name.
 */
public class StatusSource {
  String name;

  public StatusSource(String name) {
    this.name = name;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof StatusSource && java.util.Objects.equals(name, ((StatusSource) o).name);
  }

  @Override
  public int hashCode() {
    return java.util.Objects.hashCode(name);
  }
}

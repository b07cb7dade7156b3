package RalviVio;

import java.util.ArrayList;

/**
 * The parameters given to a statement; a parameter is found by its name, ignoring case and a
 * leading @.
 */
public class ParameterList extends ArrayList<Parameter> {
  public Parameter find(String name) {
    String key = name.startsWith("@") ? name.substring(1) : name;
    for (Parameter p : this) {
      String n = p.getName().startsWith("@") ? p.getName().substring(1) : p.getName();
      if (n.equalsIgnoreCase(key)) {
        return p;
      }
    }
    return null;
  }
}

package RalviVio;

import java.util.HashMap;

/**
 * The functions over NULL that queries run locally may call, by SQL name.
 */
public class NullFunctions extends HashMap<String, Function> {
  public NullFunctions() {
    put("COALESCE", new ScalarFunction() {
      @Override
      public String getDescription() {
        return "<rsb:info title='COALESCE(expression [, ...])' desc='Returns the first argument that is not NULL, or NULL.'/>";
      }

      @Override
      public String evaluate(String[] args) {
        for (String arg : args) {
          if (arg != null) {
            return arg;
          }
        }
        return null;
      }
    });
  }
}

package RalviVio;

import java.util.HashMap;

/**
 * The functions the program itself puts into queries, by SQL name.
 */
public class SystemFunctions extends HashMap<String, Function> {
  public SystemFunctions() {
    put(FunctionIds.UPDATE_VALUE, new ScalarFunction() {
      @Override
      public String getDescription() {
        return "<rsb:info title='UPDATE_VALUE(expression)' desc='Returns the new value of a column of a row to update.'/>";
      }

      @Override
      public String evaluate(String[] args) {
        return args[0];
      }
    });
  }
}

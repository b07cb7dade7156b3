package RalviVio;

import java.util.HashMap;

/**
 * The functions the program itself puts into queries, and the ids of the last rows inserted, by
 * SQL name. A query run locally inserts no rows, so those ids are 0.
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
    for (String name : new String[] { SystemVariableNames.LAST_INSERT_ID, "SCOPE_IDENTITY" }) {
      put(name, new ScalarFunction() {
        @Override
        public String getDescription() {
          return "<rsb:info title='" + name + "()' desc='Returns the id of the last row inserted.'/>";
        }

        @Override
        public String evaluate(String[] args) {
          return "0";
        }
      });
    }
  }
}

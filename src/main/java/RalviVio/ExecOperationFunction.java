package RalviVio;

/**
 * The script operation that runs a named operation of the data source (input operationname)
 * with the inputs of the call and the session of the connection, and outputs its rows.
 */
public class ExecOperationFunction implements Operation {
  @Override
  public String getDescription() {
    return "<rsb:info title='salesforceadoExecuteOperation' desc='Runs an operation of the data source.'>"
        + "<input name='operationname' desc='The name of the operation.' required='true'/></rsb:info>";
  }

  @Override
  public void execute(ExecutionContext context) throws FunctionException {
    Operation operation = SalesforceOperation.createOperation(context.getInput("operationname"));
    ResultRow row = context.createRow();
    ResultRow inputs = context.getInputRow();
    for (String name : inputs.getNames()) {
      for (int i = 0; i < inputs.getCount(name); i++) {
        row.setField(name, inputs.getField(name, i), i);
      }
    }
    // a report's filter is given as a SQL condition, and sent as the report filter it makes
    if (!StringUtil.isEmpty(inputs.get("reportFilter"))) {
      row.set("customReportPostData", new SalesforceOperation().buildReportFilter(inputs.get("reportFilter")));
    }
    StringUtil.applySettings(context.getConfig(), row, false);
    SessionUtils.prepareSession(context, row);
    SalesforceOperation.execute(operation, context, row, null);
  }
}

package RalviVio;

/**
 * Remote command to run an INSERT, UPDATE or DELETE in Salesforce: the rows staged for the
 * statement are sent in batches, and the result of each record is kept in LastResultInfo; with
 * UseBulkAPI they are sent as a Bulk API job, whose batches LastResultInfo then lists.
 */
public class SalesforceDmlCommand extends SalesforceOperation implements Operation, ResultListener {
  @Override
  public String getDescription() {
    return "";
  }

  @Override
  public void execute(ExecutionContext context) throws FunctionException {
    init(context);
    if (StringUtil.toBoolean(connection.getProperty("usebulkapi"), false)) {
      executeBulkQuery(this);
      return;
    }
    DmlType type = getDmlType();
    String operation = type == DmlType.UPDATE ? "salesforceUpdateRow"
        : type == DmlType.DELETE ? "salesforceDeleteRow" : "salesforceAddRow";
    if (executeDml(operation, this)) {
      writeResultInfo(results);
    }
  }

  @Override
  public void onResult(ResultRow result) {
    results.add(result);
  }
}

/*
 * Builds a SOAP merge request. It names the object type and the master record id, and adds one
 * recordToMergeIds element per comma-separated id. It then sends the request as the "merge" call
 * and outputs the reply as a row.
 */
package RalviVio;

/**
 * Merges records (RecordToMergeIds, comma-separated) into a master record (MasterRecordId) of an
 * object (ObjectType).
 */
class MergeOperation extends SoapOperation {
  @Override
  public void execute(ExecutionContext context) throws FunctionException {
    StringBuilder request = new StringBuilder("<urn:request><urn:masterRecord><urn:type>")
        .append(StringUtil.escapeXml(context.getInput("ObjectType"))).append("</urn:type>")
        .append(element("Id", context.getInput("MasterRecordId"))).append("</urn:masterRecord>");
    for (String id : StringUtil.split(context.getInput("RecordToMergeIds"), true, ",")) {
      request.append(element("recordToMergeIds", id));
    }
    outputRow(context, call(context, "merge", request.append("</urn:request>").toString()));
  }
}

package RalviVio;

/**
 * Converts leads: the inputs LeadId#, ConvertedStatus#, AccountId#, ContactId#, OwnerId#,
 * OpportunityName#, DoNotCreateOpportunity#, OverwriteLeadSource# and SendNotificationEmail#
 * hold one value per lead. Outputs a row per lead.
 */
class ConvertLeadOperation extends SoapOperation {
  private static final String[] FIELDS = { "leadId", "convertedStatus", "accountId", "contactId", "ownerId",
      "opportunityName", "doNotCreateOpportunity", "overwriteLeadSource", "sendNotificationEmail" };

  @Override
  public void execute(ExecutionContext context) throws FunctionException {
    ResultRow in = context.getInputRow();
    StringBuilder converts = new StringBuilder();
    for (int i = 0; i < Math.max(1, in.getCount("LeadId#")); i++) {
      converts.append("<urn:leadConverts>");
      for (String field : FIELDS) {
        converts.append(element(field, in.getField(field + "#", i)));
      }
      converts.append("</urn:leadConverts>");
    }
    org.w3c.dom.Element answer = answer(context, "convertLead", converts.toString());
    for (org.w3c.dom.Node n = answer.getFirstChild(); n != null; n = n.getNextSibling()) {
      if ("result".equals(n.getLocalName())) {
        outputRow(context, (org.w3c.dom.Element) n);
      }
    }
  }
}

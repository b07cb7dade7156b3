/*
 * Holds a fixed, in-memory set of rsb script documents and hands each one out by name. The names
 * are upper-case, file-style keys ending in .RSD or .RSB. A static initializer runs once when the
 * class is loaded and builds one inner table under the connector key "SALESFORCE", filled with
 * every script text. Callers get an instance through getDefault or forConnector, which point that
 * instance at the shared inner table; getSchema, hasSchema and getTableNames then read from it.
 * Lookups ignore case because both the stored keys and the requested names are upper-cased. No
 * method here adds or removes entries after loading.
 */
package RalviVio;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Provides access to the schema files that define available tables for Salesforce.
 **/
public class SalesforceSchemaCatalog {

   /**
    * Outer map from an upper-cased connector name to that connector's table of scripts. It is
    * static, so every instance and every call of forConnector read the same map. Only the static
    * block below fills it, and it puts exactly one entry, "SALESFORCE". Hashtable rejects null
    * keys and values, so every put in this class must pass a non-null name and a non-null script
    * string.
    */
   private static Hashtable<String, Hashtable<String, String>> schemaCatalogs = new Hashtable<String, Hashtable<String, String>>();
   /**
    * Runs once, during class initialization and before any static method such as getDefault can
    * return, so every script exists before a caller can reach the catalog. Inside the block, order
    * matters only for the shared buffer. Each script built with it must be stored with toString,
    * and the buffer cleared with setLength(0), before the next buffer-built script starts
    * appending.
    */
   static
   {
      // Inner table for Salesforce: each key is a resource name such as "SYS_TABLES.RSD" and each
      // value is the complete script text. It is registered in the outer map before it is filled.
      // That works because the outer map holds a reference to this same table, so every entry put
      // later is visible through the outer map as well.
      Hashtable<String, String> schemaCatalog_Salesforce = new Hashtable<String, String>();
      // "Salesforce".toUpperCase() yields "SALESFORCE". forConnector produces the same form from
      // its argument, so getDefault, forConnector("salesforce") and forConnector("SALESFORCE") all
      // find this table.
      schemaCatalogs.put("Salesforce".toUpperCase(), schemaCatalog_Salesforce);
      // One reusable StringBuilder serves the longer scripts. It is emptied with setLength(0)
      // after each toString so the next script does not begin with the previous text. Other
      // scripts are written as concatenated string literals and never touch the buffer, which is
      // why buffer resets appear only around the buffer-built entries.
      StringBuilder buffer = new StringBuilder();
      // PickListValues table. Its GET script runs only when the caller supplied a tablename. It
      // then calls the column-listing operation and walks the comma-separated picklist_isactive
      // list, using each _index to take the matching isdefault, label and value entries, and
      // pushes one row per picklist value. Each row's ID joins column name and value with a bar,
      // so column Status with value Open gives "Status|Open".
      buffer.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">") 
.append("  <rsb:info title=\"PickListValues\" description=\"This table lists picklist values for the specified TableName.\">") 
.append("    <attr name=\"ID\"                    xs:type=\"string\"       readonly=\"true\"      key=\"true\"          desc=\"The unique identifier of the picklist in the format ColumnName|Picklist_Value.\" /> ") 
.append("    <attr name=\"TableName\"             xs:type=\"string\"       readonly=\"false\"     required=\"true\"     desc=\"The name of the table. This must be specified when retrieving data from PickListInformation.\"/> ") 
.append("    <attr name=\"ColumnName\"            xs:type=\"string\"       readonly=\"false\"     required=\"false\"    desc=\"The name of the column associated with the picklist entry. This may be optionally specified to only retrieve picklist information with regards to the specified column.\"/> ") 
.append("    <attr name=\"PickList_Value\"        xs:type=\"string\"       readonly=\"true\"      required=\"false\"    desc=\"The picklist value.\"/> ") 
.append("    <attr name=\"PickList_Label\"        xs:type=\"string\"       readonly=\"true\"      required=\"false\"    desc=\"The label for the picklist value.\"/> ") 
.append("    <attr name=\"PickList_IsActive\"     xs:type=\"boolean\"      readonly=\"true\"      required=\"false\"    desc=\"A boolean indicating if the picklist value is active.\"/> ") 
.append("    <attr name=\"PickList_IsDefault\"    xs:type=\"boolean\"      readonly=\"true\"      required=\"false\"    desc=\"A boolean indicating if this picklist value is the default value for the column it is associated with.\"/> ") 
.append("  </rsb:info>") 
.append("  ") 
.append("  <rsb:script method=\"GET\">") 
.append("") 
.append("      <rsb:check attr=\"_input.tablename\">") 
.append("      <rsb:call op=\"salesforceadoListColumns\" out=\"output\">") 
.append("") 
.append("        <rsb:enum attr=\"output.picklist_isactive\" separator=\",\">") 
.append("          <rsb:set attr=\"toout.tablename\" value=\"[_input.tablename]\"/>") 
.append("          <rsb:set attr=\"toout.columnname\" value=\"[output.columnname]\"/>") 
.append("          <rsb:set item=\"toout\" attr=\"picklist_isactive\" value=\"[output.picklist_isactive#[_index]]\"/>") 
.append("          <rsb:set item=\"toout\" attr=\"picklist_isdefault\" value=\"[output.picklist_isdefault#[_index]]\"/>") 
.append("          <rsb:set item=\"toout\" attr=\"picklist_label\" value=\"[output.picklist_label#[_index]]\"/>") 
.append("          <rsb:set item=\"toout\" attr=\"picklist_value\" value=\"[output.picklist_value#[_index]]\"/>") 
.append("          <rsb:set item=\"toout\" attr=\"id\" value=\"[toout.columnname]|[toout.picklist_value]\"/>") 
.append("          <rsb:push item=\"toout\"/>") 
.append("        </rsb:enum>") 
.append("       <rsb:unset item=\"toout\"/>") 
.append("      </rsb:call>") 
.append("    </rsb:check>") 
.append("  </rsb:script></rsb:script>");
      // toString copies the buffer's current contents into a new String. Clearing the buffer right
      // afterwards therefore leaves the stored PickListValues script intact.
      schemaCatalog_Salesforce.put("PICKLISTVALUES.RSD", buffer.toString());
      // Resets the length to zero while keeping the capacity. Without this, the TableRelationships
      // script appended later would begin with the whole PickListValues text, and its stored value
      // would hold two script documents back to back.
      buffer.setLength(0);
      // Sys_Connect declares no columns. It only calls the connection-test operation and pushes
      // what that call yields, so a query against it reports whether a connection can be made.
      schemaCatalog_Salesforce.put("SYS_CONNECT.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" + 
"  <rsb:info title=\"Sys_Connect\" description=\"This is a system table that allows you to test a connection.\">" + 
"  </rsb:info>" + 
"  " + 
"  <rsb:call op=\"salesforceadoTestConnection\">" + 
"    <rsb:push />" + 
"  </rsb:call>" + 
"</rsb:script>");
      // Sys_Data is a generic table whose action is picked by the request method: GET selects,
      // POST adds, MERGE updates, GETDELETED lists deleted rows and DELETE deletes. Each branch
      // passes the whole _input item, so every supplied column reaches the operation. That
      // includes the wildcard inputs and the pseudo columns Table, SOQL and ExternalIdColumn; per
      // its description, ExternalIdColumn turns an insert into an upsert.
      schemaCatalog_Salesforce.put("SYS_DATA.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" + 
"  <rsb:info title=\"Sys_Data\" description=\"This is a system table that provides data from the specified SharePoint List. Normally you do not use this table directly. It is used when you access data from custom lists.\">" + 
"    <input name=\"*\" desc=\"Input varies depending on the table.\" />" + 
"    <input name=\"Table\" desc=\"The name of the table.\" required=\"true\" />" + 
"    <input name=\"SOQL\" desc=\"Specifies the SOQL query to execute against the Salesforce servers. If this pseudo column is set from the WHERE clause it will take precedence over the original query.\" />" + 
"    <input name=\"ExternalIdColumn\" desc=\"Specifies the external Id column to use if performing an Insert. If this value is specified, an upsert will be used when the insert command is called.\" />" + 
"  </rsb:info>" + 
"  " + 
"  <rsb:script method=\"GET\">" + 
"    <rsb:push op=\"salesforceadoSelect\" input=\"_input\"/>" + 
"  </rsb:script>" + 
"  <rsb:script method=\"POST\">" + 
"    <rsb:push op=\"salesforceadoAdd\" input=\"_input\"/>" + 
"  </rsb:script>" + 
"  <rsb:script method=\"MERGE\">" + 
"    <rsb:push op=\"salesforceadoUpdate\" input=\"_input\"/>" + 
"  </rsb:script>" + 
"  " + 
"  <rsb:script method=\"GETDELETED\">" + 
"    <rsb:push op=\"salesforceadoGetDeleted\" input=\"_input\"/>" + 
"  </rsb:script>" + 
"  <rsb:script method=\"DELETE\">" + 
"    <rsb:push op=\"salesforceadoDelete\" input=\"_input\"/>" + 
"  </rsb:script>" + 
"" + 
"  </rsb:script>");
      // Sys_Disconnect mirrors Sys_Connect but calls the close-connection operation. Like
      // Sys_Connect, it declares no columns or inputs and pushes the call's result as it comes.
      schemaCatalog_Salesforce.put("SYS_DISCONNECT.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" + 
"  <rsb:info title=\"Sys_Disconnect\" description=\"This is a system table that allows you to disconnect a connection.\">" + 
"  </rsb:info>" + 
"  " + 
"  <rsb:call op=\"salesforceadoCloseConnection\">" + 
"    <rsb:push />" + 
"  </rsb:call>" + 
"</rsb:script>");
      // Sys_Indexes declares index metadata columns (name, column, unique, primary, type, sort
      // order) and a TableName input. It pushes every item the index-listing operation returns,
      // with no mapping or filtering in the script.
      schemaCatalog_Salesforce.put("SYS_INDEXES.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" + 
"  <rsb:info title=\"Sys_Indexes\" description=\"This is a system table that lists the indexes of the table.\">" + 
"    <attr name=\"IndexName\"                    desc=\"The name of the index.\" />" + 
"    <attr name=\"ColumnName\"                   desc=\"The name of the column.\" />" + 
"    <attr name=\"IsUnique\"   xs:type=\"boolean\" desc=\"Indicates whether the index value is unique.\"/>" + 
"    <attr name=\"IsPrimary\"  xs:type=\"boolean\" desc=\"Indicates whether the column is primary key.\"  />" + 
"    <attr name=\"Type\"                         desc=\"The type of the column.\" />" + 
"    <attr name=\"SortOrder\"                    desc=\"The order used in the collation of the index.\" />" + 
"    " + 
"    <input name=\"TableName\" desc=\"The name of the table to list indexes for.\" />" + 
"  </rsb:info>" + 
"  <rsb:call op=\"salesforceadoListIndexes\">" + 
"    <rsb:push/>" + 
"   </rsb:call>" + 
"</rsb:script>");
      // Sys_TableColumns declares column metadata for the table named in the TableName input: key
      // flag, data type, read-only, nullable, generated and description. It passes through each
      // item from the column-listing operation, the same operation PickListValues calls to read
      // picklist details.
      schemaCatalog_Salesforce.put("SYS_TABLECOLUMNS.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" + 
"  <rsb:info title=\"Sys_TableColumns\" description=\"This is a system table that lists the metadata of the table columns.\">" + 
"    <attr name=\"ColumnName\" desc=\"The name of the column.\" />" + 
"    <attr name=\"IsKey\" desc=\"Whether or not the column is a key.\" xs:type=\"boolean\" />" + 
"    <attr name=\"SystemDataType\" desc=\"The data type of the column.\" />" + 
"    <attr name=\"IsReadOnly\" desc=\"Whether or not the column is read-only.\" xs:type=\"boolean\" />" + 
"    <attr name=\"IsNullable\" desc=\"Whether or not the column is nullable.\" xs:type=\"boolean\" />" + 
"    <attr name=\"IsDBGenerated\" desc=\"Whether or not the column will have a default value in Salesforce.\" xs:type=\"string\" />" + 
"    <attr name=\"Description\" desc=\"The description of the column.\" />" + 
"    <input name=\"TableName\" desc=\"The name of the table to describe.\" />" + 
"  </rsb:info>" + 
"  " + 
"  <rsb:call op=\"salesforceadoListColumns\">" + 
"    <rsb:push/>" + 
"   </rsb:call>" + 
"</rsb:script>");
      // Sys_Tables dispatches on the request method to table-level operations: GET lists tables,
      // POST creates one, MERGE alters one and DELETE drops one. Unlike Sys_Data, none of these
      // branches names an input item, so the operations run with the script's default input.
      schemaCatalog_Salesforce.put("SYS_TABLES.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" + 
"  <rsb:info title=\"Sys_Tables\" description=\"This is a system table that provides a list of tables.\">" + 
"    <attr name=\"Id\" desc=\"The id of the column.\" />" + 
"    <attr name=\"SchemaName\" desc=\"The name of the Schema.\" />" + 
"    <attr name=\"CatalogName\"desc=\"The name of the Catalogue.\" />" + 
"    <attr name=\"Type\" desc=\"type of columns\"  />  " + 
"    <attr name=\"TableName\" desc=\"The name of the table.\" />" + 
"  </rsb:info>" + 
"  " + 
"  <rsb:script method=\"GET\">" + 
"    <rsb:push op=\"salesforceadoListTables\"/>" + 
"  </rsb:script>" + 
"  <rsb:script method=\"POST\">" + 
"    <rsb:push op=\"salesforceadoCreateTable\"/>" + 
"  </rsb:script>" + 
"  <rsb:script method=\"MERGE\">" + 
"    <rsb:push op=\"salesforceadoAlterTable\"/>" + 
"  </rsb:script>" + 
"  <rsb:script method=\"DELETE\">" + 
"    <rsb:push op=\"salesforceadoDropTable\"/>" + 
"  </rsb:script>" + 
"</rsb:script>");
      // Sys_Views declares only a TableName filter column, whose default is empty. The script
      // holds only the info block, with no call or push.
      schemaCatalog_Salesforce.put("SYS_VIEWS.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" + 
"    <rsb:info title=\"Sys_Views\" description=\"This is a system table that provides a list of views.\">" + 
"    <attr name=\"TableName\" desc=\"The name of the table to filter.\" default=\"\" />" + 
"  </rsb:info>" + 
"</rsb:script>");
      // TableRelationships requires _input.TableName and runs the describe-object operation
      // through the generic execute operation. Within the first result it splits five
      // comma-separated lists into indexed temp attributes. It then walks the relationship names
      // and, for each index, builds a row from the entries at the same position, setting
      // ParentObject to the requested table. For example, relationshipnames "A,B" with childtables
      // "X,Y" give two rows: A with child X, and B with child Y.
      buffer.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">") 
.append("  <rsb:info title=\"TableRelationships\" description=\"Lists relationships in the specified table.\">") 
.append("    <attr name=\"ChildsObject\"        xs:type=\"string\" readonly=\"true\" key=\"true\"   description=\"The child table that is related to the specified TableName in the input.\"/>") 
.append("    <attr name=\"RelationshipName\"    xs:type=\"string\" readonly=\"true\" key=\"true\"   description=\"The name of the relationship.\"/>") 
.append("    <attr name=\"Field\"               xs:type=\"string\"                 description=\"The field the relationship is associated on. Found in the ChildsObject.\"/>") 
.append("    <attr name=\"ParentObject\"        xs:type=\"string\"                 description=\"The parent object in the relationship. This is the same as the input TableName.\"/>") 
.append("    <attr name=\"DeprecatedAndHidden\" xs:type=\"boolean\"                description=\"Boolean indicating if the relationship is deprecated and now hidden.\"/>") 
.append("    <attr name=\"CascadeDelete\"       xs:type=\"boolean\"                description=\"Boolean stating if this entity is deleted, does the child object also get deleted.\"/>") 
.append("    ") 
.append("    <input name=\"TableName\" desc=\"The name of the table to retrieve relationship information from.\" />") 
.append("  </rsb:info>") 
.append("  <rsb:check attr=\"_input.TableName\">") 
.append("") 
.append("    <rsb:set attr=\"objectname\" value=\"[_input.TableName]\"/>") 
.append("    <rsb:set attr=operationname value=\"salesforceDescribeObject\"/>") 
.append("    <rsb:call op=\"salesforceadoExecuteOperation\" output=\"out\">") 
.append("      <rsb:first>") 
.append("        <rsb:enum list=\"[out.relationshipnames]\" separator=\",\">") 
.append("          <rsb:set attr=\"temp.relationshipnames#[_index]\" value=\"[_value]\"/>") 
.append("        </rsb:enum>") 
.append("        <rsb:enum list=\"[out.childtableRelatedFields]\" separator=\",\">") 
.append("          <rsb:set attr=\"temp.childtableRelatedFields#[_index]\" value=\"[_value]\"/>") 
.append("        </rsb:enum>") 
.append("        <rsb:enum list=\"[out.childtables]\" separator=\",\">") 
.append("          <rsb:set attr=\"temp.childtables#[_index]\" value=\"[_value]\"/>") 
.append("        </rsb:enum>") 
.append("        <rsb:enum list=\"[out.cascadeDeletes]\" separator=\",\">") 
.append("          <rsb:set attr=\"temp.cascadedeletes#[_index]\" value=\"[_value]\"/>") 
.append("        </rsb:enum>") 
.append("        <rsb:enum list=\"[out.deprecatedAndHiddens]\" separator=\",\">") 
.append("          <rsb:set attr=\"temp.deprecatedandhiddens#[_index]\" value=\"[_value]\"/>") 
.append("        </rsb:enum>") 
.append("        <rsb:enum attr=\"temp.relationshipnames\">") 
.append("          <rsb:set attr=\"myout.field\" value=\"[temp.childtableRelatedFields#[_index]]\"/>") 
.append("          <rsb:set attr=\"myout.childsobject\" value=\"[temp.childtables#[_index]]\"/>") 
.append("          <rsb:set attr=\"myout.RelationshipName\" value=\"[_value]\"/>") 
.append("          <rsb:set attr=\"myout.deprecatedandhidden\" value=\"[temp.deprecatedandhiddens#[_index]]\"/>") 
.append("          <rsb:set attr=\"myout.cascadedelete\" value=\"[temp.cascadeDeletes#[_index]]\"/>") 
.append("          <rsb:set attr=\"myout.parentobject\" value=\"[_input.tablename]\"/>") 
.append("          <rsb:push item=\"myout\"/>") 
.append("        </rsb:enum>") 
.append("      </rsb:first>") 
.append("    </rsb:call>") 
.append("  </rsb:check>") 
.append("</rsb:script>");
      // Stored under an upper-case key, so getSchema finds it for "tablerelationships.rsd",
      // "TableRelationships.RSD" or any other casing.
      schemaCatalog_Salesforce.put("TABLERELATIONSHIPS.RSD", buffer.toString());
      // Cleared again before the next buffer-built script, CreateReportSchema. The job and lead
      // scripts stored in between are plain literals and never read the buffer.
      buffer.setLength(0);
      // AbortJob copies the JobId input into globalin as id and sets operationname on globalin, so
      // the execute operation receives that single item rather than the whole input. The result is
      // mapped into data with the sf:* pattern. When an id comes back, it is copied to JobID so
      // both the ID and JobID outputs carry the job id.
      schemaCatalog_Salesforce.put("ABORTJOB.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" + 
"  <rsb:info title=\"AbortJob\" description=\"Aborts a Salesforce job.\">" + 
"    <input name=\"JobId\"                    description=\"Id of the job being aborted.\" required=\"true\" />" + 
"    " + 
"    <output name=\"ID\"                      desc=\"The Id of the job.\"/> " + 
"\t<output name=\"JobID\"                   desc=\"The Id of the job.\"/> " + 
"    <output name=\"ObjectName\"              desc=\"The name of the object to be used with the job.\"/>" + 
"    <output name=\"Operation\"               desc=\"The operation for the job. For example, delete, insert, query, upsert, update, or hardDelete.\"/>  " + 
"    <output name=\"ApiVersion\"              desc=\"The API version of the job set in the URI when the job was created. The earliest supported version is 17.0.\"/> " + 
"    <output name=\"ApexProcessingTime\"      desc=\"The number of milliseconds taken to process triggers and other processes related to the job data. This is the sum of the equivalent times in all batches in the job. This does not include the time used for processing asynchronous and batch Apex operations. If there are no triggers, the value is 0. This field is available in API version 19.0 and later.\"/> " + 
"    <output name=\"ApiActiveProcessingTime\" desc=\"The number of milliseconds taken to actively process the job. This value includes ApexProcessingTime, but not the time the job waited in the queue to be processed or the time required for serialization and deserialization. This is the sum of the equivalent times in all batches in the job. This field is available in API version 19.0 and later.\"/> " + 
"    <output name=\"AssignmentRuleId\"        desc=\"The Id of a specific assignment rule to run for a case or a lead. The assignment rule can be active or inactive.\"/> " + 
"    <output name=\"ConcurrencyMode\"         desc=\"The concurrency mode for the job. The valid values are: parallel and serial.\"/> " + 
"    <output name=\"ContentType\"             desc=\"The content type for the job. The valid values are: CSV, XML, ZIP_CSV, and ZIP_XML.\"/> " + 
"    <output name=\"CreatedById\"             desc=\"Id of the user who created the job.\"/> " + 
"    <output name=\"CreatedDate\"             desc=\"Date the job was created.\"/> " + 
"    <output name=\"ExternalIdFieldName\"     desc=\"The name of the external Id field for an upsert. \"/> " + 
"    <output name=\"NumberBatchesCompleted\"  desc=\"The number of batches that have been completed for this job.\"/> " + 
"    <output name=\"NumberBatchesQueued\"     desc=\"The number of batches queued for this job. \"/> " + 
"    <output name=\"NumberBatchesFailed\"     desc=\"The number of batches that have failed for this job. \"/> " + 
"    <output name=\"NumberBatchesInProgress\" desc=\"The number of batches that are in progress for this job. \"/> " + 
"    <output name=\"NumberBatchesTotal\"      desc=\"The number of total batches currently in the job. This value increases as more batches are added to the job. When the jobstate is Closed or Failed, this number represents the final total. The job is complete when NumberBatchesTotal equals the sum of NumberBatchesCompleted and NumberBatchesFailed.\"/> " + 
"    <output name=\"NumberRecordsFailed\"     desc=\"The number of records that were not processed successfully in this job. This field is available in API version 19.0 and later.\"/> " + 
"    <output name=\"NumberRecordsProcessed\"  desc=\"The number of records already processed. This number increases as more batches are processed.\"/> " + 
"    <output name=\"NumberRetries\"           desc=\"The number of times that Salesforce attempted to save the results of an operation. The repeated attempts are due to a problem, such as a lock contention.\"/> " + 
"    <output name=\"State\"                   desc=\"The state of the job. For example, Open, Closed, Aborted, or Failed.\"/> " + 
"    <output name=\"SystemModStamp\"          desc=\"Date and time in the UTC time zone when the job finished.\"/> " + 
"    <output name=\"TotalProcessingTime\"     desc=\"The number of milliseconds taken to process the job. This is the sum of the total processing times for all batches in the job. See also ApexProcessingTime and ApiActiveProcessingTime. This field is available in API version 19.0 and later.\"/> " + 
"\t  </rsb:info>" + 
"\t      <rsb:set item=globalin attr=id              value=\"[_input.JobId]\" />" + 
"\t\t<rsb:set attr=globalin.operationname        value=\"salesforceAbortJob\"/>" + 
"" + 
"  <rsb:call op=\"salesforceadoExecuteOperation\" input=globalin output=\"out\">" + 
"    <rsb:map from=\"out\" to=\"data\" map=\"* = sf:*\" />" + 
"\t<rsb:check attr=\"data.id\">" + 
"\t  <rsb:set attr=\"data.JobID\" value=\"[data.id]\"/>" + 
"\t</rsb:check>" + 
"    <rsb:push item=data />" + 
"  </rsb:call>" + 
"</rsb:script>");
      // CloseJob is the AbortJob script with a different operation name. A change to the shared
      // output list, or to the id-to-JobID copy, usually has to be made here, in AbortJob and in
      // GetJob alike.
      schemaCatalog_Salesforce.put("CLOSEJOB.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" + 
"  <rsb:info title=\"CloseJob\" description=\"Closes a Salesforce job.\">" + 
"    <input name=\"JobId\"                    description=\"Id of the job being closed.\" required=\"true\" />" + 
"    " + 
"    <output name=\"ID\"                      desc=\"The Id of the job.\"/> " + 
"\t<output name=\"JobID\"                   desc=\"The Id of the job.\"/> " + 
"    <output name=\"ObjectName\"              desc=\"The name of the object to be used with the job.\"/>" + 
"    <output name=\"Operation\"               desc=\"The operation for the job. For example, delete, insert, query, upsert, update, or hardDelete.\"/>  " + 
"    <output name=\"ApiVersion\"              desc=\"The API version of the job set in the URI when the job was created. The earliest supported version is 17.0.\"/> " + 
"    <output name=\"ApexProcessingTime\"      desc=\"The number of milliseconds taken to process triggers and other processes related to the job data. This is the sum of the equivalent times in all batches in the job. This does not include the time used for processing asynchronous and batch Apex operations. If there are no triggers, the value is 0. This field is available in API version 19.0 and later.\"/> " + 
"    <output name=\"ApiActiveProcessingTime\" desc=\"The number of milliseconds taken to actively process the job. This value includes ApexProcessingTime, but does not include the time the job waited in the queue to be processed or the time required for serialization and deserialization. This is the sum of the equivalent times in all batches in the job. This field is available in API version 19.0 and later.\"/> " + 
"    <output name=\"AssignmentRuleId\"        desc=\"The Id of a specific assignment rule to run for a case or a lead. The assignment rule can be active or inactive.\"/> " + 
"    <output name=\"ConcurrencyMode\"         desc=\"The concurrency mode for the job. The valid values are: parallel and serial.\"/> " + 
"    <output name=\"ContentType\"             desc=\"The content type for the job. The valid values are: CSV, XML, ZIP_CSV, and ZIP_XML.\"/> " + 
"    <output name=\"CreatedById\"             desc=\"Id of the user who created the job.\"/> " + 
"    <output name=\"CreatedDate\"             desc=\"Date the job was created.\"/> " + 
"    <output name=\"ExternalIdFieldName\"     desc=\"The name of the external Id field for an upsert. \"/> " + 
"    <output name=\"NumberBatchesCompleted\"  desc=\"The number of batches that have been completed for this job.\"/> " + 
"    <output name=\"NumberBatchesQueued\"     desc=\"The number of batches queued for this job. \"/> " + 
"    <output name=\"NumberBatchesFailed\"     desc=\"The number of batches that have failed for this job. \"/> " + 
"    <output name=\"NumberBatchesInProgress\" desc=\"The number of batches that are in progress for this job. \"/> " + 
"    <output name=\"NumberBatchesTotal\"      desc=\"The number of total batches currently in the job. This value increases as more batches are added to the job. When the jobstate is Closed or Failed, this number represents the final total. The job is complete when NumberBatchesTotal equals the sum of NumberBatchesCompleted and NumberBatchesFailed.\"/> " + 
"    <output name=\"NumberRecordsFailed\"     desc=\"The number of records that were not processed successfully in this job. This field is available in API version 19.0 and later.\"/> " + 
"    <output name=\"NumberRecordsProcessed\"  desc=\"The number of records already processed. This number increases as more batches are processed.\"/> " + 
"    <output name=\"NumberRetries\"           desc=\"The number of times that Salesforce attempted to save the results of an operation. The repeated attempts are due to a problem, such as a lock contention.\"/> " + 
"    <output name=\"State\"                   desc=\"The state of the job. For example, Open, Closed, Aborted, or Failed.\"/> " + 
"    <output name=\"SystemModStamp\"          desc=\"Date and time in the UTC time zone when the job finished.\"/> " + 
"    <output name=\"TotalProcessingTime\"     desc=\"The number of milliseconds taken to process the job. This is the sum of the total processing times for all batches in the job. See also ApexProcessingTime and ApiActiveProcessingTime. This field is available in API version 19.0 and later.\"/> " + 
"\t  </rsb:info>" + 
"\t      <rsb:set item=globalin attr=id              value=\"[_input.JobId]\" />" + 
"\t\t<rsb:set attr=globalin.operationname        value=\"salesforceCloseJob\"/>" + 
"" + 
"  <rsb:call op=\"salesforceadoExecuteOperation\" input=globalin output=\"out\">" + 
"    <rsb:map from=\"out\" to=\"data\" map=\"* = sf:*\" />" + 
"\t<rsb:check attr=\"data.id\">" + 
"\t  <rsb:set attr=\"data.JobID\" value=\"[data.id]\"/>" + 
"\t</rsb:check>" + 
"    <rsb:push item=data />" + 
"  </rsb:call>" + 
"</rsb:script>");
      // ConvertLead sets operationname on the script's default item instead of a separate
      // globalin. All its inputs therefore reach the operation, including the names ending in #.
      // Each toout item is pushed unchanged, with no sf:* mapping. LeadId and ConvertedStatus are
      // the required inputs, and SendNotificationEmail is declared with a default of FALSE.
      schemaCatalog_Salesforce.put("CONVERTLEAD.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" + 
"  <rsb:info title=\"ConvertLead\" description=\"Converts a Lead into an Account, Contact, or (optionally) an Opportunity.\">" + 
"    <input name=\"AccountId#\"                    description=\"ID of the Account into which the lead will be merged. Required only when updating an existing account, including person accounts. If no accountID is specified, then the API creates a new account. To create a new account, the client application must be logged in with sufficient access rights. To merge a lead into an existing account, the client application must be logged in with read/write access to the specified account. The account name and other existing data are not overwritten.\" />" + 
"    <input name=\"ContactId#\"                    description=\"ID of the Contact into which the lead will be merged (this contact must be associated with the specified accountId, and an accountId must be specified). Required only when updating an existing contact. If you are converting a lead into a person account, do not specify the contactId or an error will result. Specify only the accountId of the person account. If no contactID is specified, then the API creates a new contact that is implicitly associated with the Account. To create a new contact, the client application must be logged in with sufficient access rights. To merge a lead into an existing contact, the client application must be logged in with read/write access to the specified contact. The contact name and other existing data are not overwritten (unless overwriteLeadSource is set to true, in which case only the LeadSource field is overwritten).\" />" + 
"    <input name=\"ConvertedStatus#\"              description=\"Valid LeadStatus value for a converted lead. Required. To obtain the list of possible values, the client application queries the LeadStatus object.\"   required=\"true\" />" + 
"    <input name=\"DoNotCreateOpportunity#\"       description=\"Specifies whether to create an Opportunity during lead conversion (false, the default) or not (true). Set this flag to true only if you do not want to create an opportunity from the lead. An opportunity is created by default.\" />" + 
"     <input name=\"LeadId#\"                       description=\"ID of the Lead to convert. Required.\"    required=\"true\" />" + 
"    <input name=\"OpportunityName#\"              description=\"Name of the opportunity to create. If no name is specified, then this value defaults to the company name of the lead. The maximum length of this field is 80 characters. If doNotCreateOpportunity argument is true, then no Opportunity is created and this field must be left blank; otherwise, an error is returned.\" />" + 
"    <input name=\"OverwriteLeadSource#\"          description=\"Specifies whether to overwrite the LeadSource field on the target Contact object with the contents of the LeadSource field in the source Lead object (true), or not (false, the default). To set this field to true, the client application must specify a contactId for the target contact.\" />" + 
"    <input name=\"OwnerId#\"                      description=\"Specifies the ID of the person to own any newly created account, contact, and opportunity. If the client application does not specify this value, then the owner of the new object will be the owner of the lead. Not applicable when merging with existing objects-if an ownerId is specified, the API does not overwrite the ownerId field in an existing account or contact.\" />" + 
"    <input name=\"SendNotificationEmail#\"        description=\"Specifies whether to send a notification email to the owner specified in the ownerId (true) or not (false, the default).\" default=\"FALSE\" />" + 
"     <output name=\"AccountId\"                    desc=\"ID of the new Account (if a new account was specified) or the ID of the account specified when convertLead() was invoked.\" />" + 
"    <output name=\"ContactId\"                    desc=\"ID of the new Contact (if a new contact was specified) or the ID of the contact specified when convertLead() was invoked. \" />" + 
"    <output name=\"LeadId\"                       desc=\"ID of the converted Lead.\"/>  " + 
"    <output name=\"OpportunityId\"                desc=\"ID of the new Opportunity, if one was created when convertLead() was invoked.\"/> " + 
"    <output name=\"Success\"                      desc=\"Indicates whether the convertLead() call succeeded (true) or not (false) for this object.\"/> " + 
"\t    <output name=\"Errors\"                       desc=\"If an error occurred during the create() call, an array of one or more Error objects providing the error code and description.\"/>" + 
"  </rsb:info>" + 
"  <rsb:set attr=\"operationname\"        value=\"salesforceConvertLead\"/>" + 
"  <rsb:call op=\"salesforceadoExecuteOperation\" output=\"toout\">" + 
"    <rsb:push item=\"toout\" />" + 
"  </rsb:call>" + 
"</rsb:script>");
      // CreateBatch copies JobId, Aggregate and ContentType into globalin as id, aggregate and
      // contenttype, and ContentType is declared with a default of XML. Mapped results are pushed
      // as data. Unlike the job scripts there is no id-to-JobID step, because only the batch ID is
      // declared as output.
      schemaCatalog_Salesforce.put("CREATEBATCH.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" + 
"  <rsb:info title=\"CreateBatch\" description=\"Creates a Salesforce batch.\">" + 
"    <input name=\"JobId\"                       description=\"Id of the job the batch is being added to.\" required=\"true\" />" + 
"    <input name=\"Aggregate\"                   description=\"The aggregate of objects being added. Specifies the query to use if performing a batch query.\"  required=\"true\" />" + 
"    <input name=\"ContentType\"                 description=\"The content type for the job. The valid values are: CSV, XML, ZIP_CSV, and ZIP_XML. Set the value to CSV if performing a batch query\" default=\"XML\" /> " + 
"    " + 
"    <output name=\"ID\"                         desc=\"The Id of the batch.\"/> " + 
"    <output name=\"ApexProcessingTime\"         desc=\"The number of milliseconds taken to process triggers and other processes related to the batch data. If there are no triggers, the value is 0. This does not include the time used for processing asynchronous and batch Apex operations. See also ApiActiveProcessingTime and TotalProcessingTime. This field is available in API version 19.0 and later.\"/> " + 
"   <output name=\"ApiActiveProcessingTime\"    desc=\"The number of milliseconds taken to actively process the batch. This value includes ApexProcessingTime, but not the time the batch waited in the queue to be processed or the time required for serialization and deserialization. See also TotalProcessingTime. This field is available in API version 19.0 and later.\"/>  " + 
"    <output name=\"CreatedDate\"                desc=\"The date and time in the UTC time zone when the batch was created. This is not the time processing began, but the time the batch was added to the job.\"/> " + 
"    <output name=\"NumberRecordsFailed\"        desc=\"The unique, 18 character Id for the job associated with this batch.\"/> " + 
"    <output name=\"NumberRecordsProcessed\"     desc=\"The number of records processed in this batch at the time the request was sent. This number increases as more batches are processed. \"/> " + 
"    <output name=\"State\"                      desc=\"The current state of processing for the batch. For instance, Queued, InProgress, Completed, Failed, or Not Processed.\"/> " + 
"    <output name=\"StateMessage\"               desc=\"Contains details about the state. For example, if the state value is Failed, this field contains the reasons for failure. If there are multiple failures, the message may be truncated. If so, fix the known errors and resubmit the batch: Even if the batch failed, some records could have been completed successfully.\"/> " + 
"   <output name=\"SystemModstamp\"             desc=\"The date and time in the UTC time zone that processing ended. This is only valid when the state is Completed.\"/> " + 
"    <output name=\"TotalProcessingTime\"        desc=\"The number of milliseconds taken to process the batch. This excludes the time the batch waited in the queue to be processed. See also ApexProcessingTime and ApiActiveProcessingTime. This field is available in API version 19.0 and later.\"/> " + 
"\t  </rsb:info>" + 
"\t    <rsb:set item=globalin attr=id              value=\"[_input.JobId]\" />" + 
"\t  <rsb:set item=globalin attr=aggregate       value=\"[_input.Aggregate]\" />" + 
"\t  <rsb:set item=globalin attr=contenttype     value=\"[_input.ContentType]\" />" + 
"  <rsb:set attr=globalin.operationname        value=\"salesforceCreateBatch\"/>" + 
"  <rsb:call op=\"salesforceadoExecuteOperation\" input=globalin output=\"out\">" + 
"    <rsb:map from=\"out\" to=\"data\" map=\"* = sf:*\" />" + 
"    <rsb:push item=data />" + 
"  </rsb:call>" + 
"</rsb:script>");
      // CreateJob sets operationname on the default item, so ObjectName, Action, ConcurrencyMode,
      // ContentType, ExternalIdColumn and ChunkSize all reach the operation together. It then runs
      // the same sf:* mapping and id-to-JobID copy as the other job scripts. ConcurrencyMode is
      // limited to the values Parallel and Serial and defaults to Parallel; ContentType defaults
      // to XML.
      schemaCatalog_Salesforce.put("CREATEJOB.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" + 
"  <rsb:info title=\"CreateJob\" description=\"Add a Salesforce object entry.\">" + 
"    <input name=\"ObjectName\"               description=\"Name of the object to be used for the job (i.e., Account, Campaign, Event, etc.)\" required=\"true\" />" + 
"    <input name=\"Action\"                   description=\"Type of action to use in the job. For example, insert, update, upsert, delete or query.\" required=\"true\" />" + 
"    <input name=\"ConcurrencyMode\"          description=\"The concurrency mode for the job. The valid values are Parallel or Serial. Parallel: Process batches in parallel mode. This is the default value. Serial: Process batches in serial mode. Processing in parallel can cause database contention. When this is severe, the job may fail. If you experience this issue, submit the job with serial concurrency mode. This guarantees that batches are processed one at a time. Note that using this option may significantly increase the processing time for a job.\" values=\"Parallel,Serial\" default=\"Parallel\" />" + 
"    <input name=\"ContentType\"              description=\"The content type for the job. The valid values are: CSV, XML, ZIP_CSV, and ZIP_XML.\" default=\"XML\" /> " + 
"" + 
"    <input name=\"ExternalIdColumn\"         description=\"Specifies the external Id column to use if performing an upsert.\" />" + 
"    <input name=\"ChunkSize\"                description=\"Salesforce recommends that you enable chunking when querying tables with more than 10 million records or when a bulk query consistently times out. If chunksize is specified the query is split into multiple batches. Use this paramter only if action value is query.\"/>" + 
"" + 
"    <output name=\"ID\"                      desc=\"The Id of the job created.\"/> " + 
"    <output name=\"JobID\"                   desc=\"The Id of the job.\"/> " + 
"    <output name=\"ObjectName\"              desc=\"The name of the object to be used with the job.\"/>" + 
"    <output name=\"Operation\"               desc=\"The operation for the job. For example, delete, insert, query, upsert, update, or hardDelete.\"/>  " + 
"    <output name=\"ApiVersion\"              desc=\"The API version of the job set in the URI when the job was created. The earliest supported version is 17.0.\"/> " + 
"    <output name=\"ApexProcessingTime\"      desc=\"The number of milliseconds taken to process triggers and other processes related to the job data. This is the sum of the equivalent times in all batches in the job. This does not include the time used for processing asynchronous and batch Apex operations. If there are no triggers, the value is 0. This field is available in API version 19.0 and later.\"/> " + 
"    <output name=\"ApiActiveProcessingTime\" desc=\"The number of milliseconds taken to actively process the job. This value includes ApexProcessingTime but not the time the job waited in the queue to be processed or the time required for serialization and deserialization. This is the sum of the equivalent times in all batches in the job. This field is available in API version 19.0 and later.\"/> " + 
"    <output name=\"AssignmentRuleId\"        desc=\"The Id of a specific assignment rule to run for a case or a lead. The assignment rule can be active or inactive.\"/> " + 
"    <output name=\"ConcurrencyMode\"         desc=\"The concurrency mode for the job. The valid values are: parallel and serial.\"/> " + 
"    <output name=\"ContentType\"             desc=\"The content type for the job. The valid values are: CSV, XML, ZIP_CSV, and ZIP_XML.\"/> " + 
"    <output name=\"CreatedById\"             desc=\"Id of the user who created the job.\"/> " + 
"    <output name=\"CreatedDate\"             desc=\"Date the job was created.\"/> " + 
"    <output name=\"ExternalIdFieldName\"     desc=\"The name of the external Id field for an upsert. \"/> " + 
"    <output name=\"NumberBatchesCompleted\"  desc=\"The number of batches that have been completed for this job.\"/> " + 
"    <output name=\"NumberBatchesQueued\"     desc=\"The number of batches queued for this job. \"/> " + 
"    <output name=\"NumberBatchesFailed\"     desc=\"The number of batches that have failed for this job. \"/> " + 
"    <output name=\"NumberBatchesInProgress\" desc=\"The number of batches that are in progress for this job. \"/> " + 
"    <output name=\"NumberBatchesTotal\"      desc=\"The number of total batches currently in the job. This value increases as more batches are added to the job. When the jobstate is Closed or Failed, this number represents the final total. The job is complete when NumberBatchesTotal equals the sum of NumberBatchesCompleted and NumberBatchesFailed.\"/> " + 
"    <output name=\"NumberRecordsFailed\"     desc=\"The number of records that were not processed successfully in this job. This field is available in API version 19.0 and later.\"/> " + 
"    <output name=\"NumberRecordsProcessed\"  desc=\"The number of records already processed. This number increases as more batches are processed.\"/> " + 
"    <output name=\"NumberRetries\"           desc=\"The number of times that Salesforce attempted to save the results of an operation. The repeated attempts are due to a problem, such as a lock contention.\"/> " + 
"    <output name=\"State\"                   desc=\"The state of the job. For example, Open, Closed, Aborted, or Failed.\"/> " + 
"    <output name=\"SystemModStamp\"          desc=\"Date and time in the UTC time zone when the job finished.\"/> " + 
"    <output name=\"TotalProcessingTime\"     desc=\"The number of milliseconds taken to process the job. This is the sum of the total processing times for all batches in the job. See also ApexProcessingTime and ApiActiveProcessingTime. This field is available in API version 19.0 and later.\"/> " + 
"\t  </rsb:info>" + 
"  <rsb:set attr=\"operationname\"        value=\"salesforceCreateJob\"/>" + 
"  <rsb:call op=\"salesforceadoExecuteOperation\" output=\"out\">" + 
"      <rsb:map from=\"out\" to=\"data\" map=\"* = sf:*\" />" + 
"      <rsb:check attr=\"data.id\">" + 
"        <rsb:set attr=\"data.JobID\" value=\"[data.id]\"/>" + 
"      </rsb:check>" + 
"    <rsb:push item=data />" + 
"  </rsb:call>" + 
"</rsb:script>");
      // CreateReportSchema requires a report name and a report id, and optionally takes a
      // description and an output folder. It delegates directly to the report-schema operation and
      // pushes its items as they come. The declared outputs are Success and SchemaFile, and per
      // its description the output folder defaults to the Location connection property.
      buffer.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">") 
.append("  <rsb:info title=\"CreateReportSchema\" description=\"Creates a schema file based on the specified report.\">") 
.append("    <input name=\"ReportName\"    desc=\"The name for the new table.\" required='true' />") 
.append("    <input name=\"ReportId\"      desc=\"The Id for the report in Salesforce.\" required=\"true\"/>") 
.append("    <input name=\"Description\"   desc=\"An optional description for the table.\" />") 
.append("    <input name=\"OutputFolder\"  desc=\"The path to output the new schema file to.  The value for the Location connection string property will be used by default.\" />") 
.append("    <output name=\"Success\"      desc='Whether or not the schema was created successfully.'/>") 
.append("    <output name='SchemaFile'   desc='The generated schema file.'/>") 
.append("  </rsb:info>") 
.append("  <rsb:call op=\"salesforceadoCreateReportSchema\">") 
.append("    <rsb:push />") 
.append("  </rsb:call>") 
.append("\t</rsb:script>");
      // Stored before the buffer is cleared. GetCustomReport is the next script that appends to
      // the buffer.
      schemaCatalog_Salesforce.put("CREATEREPORTSCHEMA.RSB", buffer.toString());
      // Reset here because the CreateSchema, download and batch literals skip the buffer, but
      // GetCustomReport appends to it next and would otherwise inherit the CreateReportSchema
      // text.
      buffer.setLength(0);
      // CreateSchema requires TableName, optionally takes a SOQL query and a table description,
      // and hands them all to the schema-creation operation. It declares a Result output of
      // Success or Failure and the generated SchemaFile, and pushes the operation's items
      // unchanged.
      schemaCatalog_Salesforce.put("CREATESCHEMA.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" + 
"  <rsb:info title=\"CreateSchema\" desc=\"Creates a schema file for the specified SOQL query.\">" + 
"    <input name=\"TableName\"       desc=\"The name of the table for which to create a schema.\" required=\"True\"/>" + 
"    <input name=\"SOQL\"             desc=\"The SOQL query to issue to Salesforce.\"/>" + 
"    <input name=\"TableDescription\" desc=\"An optional description of the table.\"/>" + 
"    <output name=\"Result\"      desc=\"Returns Success or Failure.\"/>" + 
"    <output name=\"SchemaFile\"  desc=\"The generated schema file.\"/>" + 
"  </rsb:info>" + 
"  <rsb:call op=\"salesforceadoCreateSchema\">" + 
"    <rsb:push/>" + 
"  </rsb:call>" + 
"</rsb:script>");
      // DownloadAttachment requires ObjectId. Id or Name narrow the download, and per the
      // descriptions leaving both out downloads every attachment of the object. LocalPath picks
      // the target directory. Each out item, carrying FileName and FullPath, is pushed unchanged.
      schemaCatalog_Salesforce.put("DOWNLOADATTACHMENT.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" + 
"\t<rsb:info title=\"Download Attachment\" description=\"Downloads the attachment or attachments associated with a specific entity in Salesforce.\">" + 
"\t\t" + 
"\t<input name=\"ObjectId\" description=\"The Id of the object to download attachments for.\" required=\"true\" /> " + 
"    <input name=\"Id\" description=\"The Id of the attachment to download. If neither Name nor Id are specified, all attachments will be downloaded.\" /> " + 
"    <input name=\"Name\" description=\"The name of the attachment to download. If neither Name nor Id are specified, all attachments will be downloaded.\" /> " + 
"\t\t<input name=\"LocalPath\" description=\"The local path to save the files to. If no path is specified, the current execution path is used.\" /> " + 
"\t\t" + 
"\t<output name=\"FileName\" desc=\"The name of the downloaded file.\"/> " + 
"\t\t<output name=\"FullPath\" desc=\"The full path (including name) of the downloaded file.\"/> " + 
"\t\t</rsb:info>" + 
"\t" + 
"\t\t<rsb:call op=\"salesforceadoDownloadAttachment\" output=\"out\">" + 
"\t\t<rsb:push item=out />" + 
"\t</rsb:call>" + 
"\t</rsb:script>");
      // DownloadDocument has no required input. Id, Name or Folderid narrow the selection, and per
      // the descriptions omitting all three downloads every document. LocalPath picks the
      // directory, and each out item from the document-download operation is pushed unchanged.
      schemaCatalog_Salesforce.put("DOWNLOADDOCUMENT.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" + 
"\t<rsb:info title=\"Download Document\" " + 
"        description=\"Downloads the document or documents in Salesforce.\">" + 
"\t" + 
"        <input name=\"Id\"                        description=\"The Id of the document to download. If Name, Id or Folderid are not specified, all documents will be downloaded.\" /> " + 
"        <input name=\"Name\"                      description=\"The name of the document to download. If Name, Id or Folderid are not specified, all documents will be downloaded.\" /> " + 
"        <input name=\"Folderid\"                  description=\"The folder id of the documents to download. If Name, Id or Folderid are not specified, all documents will be downloaded.\" /> " + 
"\t\t<input name=\"LocalPath\"                 description=\"The local path to save the files to. If no path is specified, the current execution path is used.\" /> " + 
"\t\t" + 
"\t<output name=\"FileName\"                 desc=\"The name of the downloaded file.\"/> " + 
"\t\t<output name=\"FullPath\"                 desc=\"The full path (including name) of the downloaded file.\"/> " + 
"\t\t</rsb:info>" + 
"\t" + 
"\t\t<rsb:call op=\"salesforceadoDownloadDocument\" output=\"out\">" + 
"\t\t<rsb:push item=out />" + 
"\t</rsb:call>" + 
"\t</rsb:script>");
      // GetBatch needs both the job id and the batch id. It copies them into globalin as jobid and
      // batchid, sets the operation name there, and pushes each mapped result as data. Unlike
      // AbortJob, CloseJob and GetJob, the job id travels as jobid, not id, so the receiving
      // operation reads a different attribute name.
      schemaCatalog_Salesforce.put("GETBATCH.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" + 
"  <rsb:info title=\"GetBatch\" description=\"Gets information about a Salesforce batch.\">" + 
"    <input name=\"JobId\"                       description=\"Id of the job the batch is associated with.\" required=\"true\" />" + 
"    <input name=\"BatchId\"                     description=\"Id of the batch being retrieved.\" required=\"true\" />" + 
"    " + 
"    <output name=\"ID\"                         desc=\"The Id of the batch.\"/> " + 
"    <output name=\"ApexProcessingTime\"         desc=\"The number of milliseconds taken to process triggers and other processes related to the batch data. If there are no triggers, the value is 0. This does not include the time used for processing asynchronous and batch Apex operations. See also ApiActiveProcessingTime and TotalProcessingTime. This field is available in API version 19.0 and later.\"/> " + 
"   <output name=\"ApiActiveProcessingTime\"    desc=\"The number of milliseconds taken to actively process the batch. This value includes ApexProcessingTime but not the time the batch waited in the queue to be processed or the time required for serialization and deserialization. See also TotalProcessingTime. This field is available in API version 19.0 and later.\"/>  " + 
"    <output name=\"CreatedDate\"                desc=\"The date and time in the UTC time zone when the batch was created. This is not the time processing began, but the time the batch was added to the job.\"/> " + 
"    <output name=\"NumberRecordsFailed\"        desc=\"The unique, 18-character Id for the job associated with this batch.\"/> " + 
"    <output name=\"NumberRecordsProcessed\"     desc=\"The number of records processed in this batch at the time the request was sent. This number increases as more batches are processed. \"/> " + 
"    <output name=\"State\"                      desc=\"The current state of processing for the batch. For instance, Queued, InProgress, Completed, Failed, or Not Processed.\"/> " + 
"    <output name=\"StateMessage\"               desc=\"Contains details about the state. For example, if the state value is Failed, this field contains the reasons for failure. If there are multiple failures, the message may be truncated. If so, fix the known errors and resubmit the batch. Even if the batch failed, some records could have been completed successfully.\"/> " + 
"   <output name=\"SystemModstamp\"             desc=\"The date and time in the UTC time zone that processing ended. This is only valid when the state is Completed.\"/> " + 
"    <output name=\"TotalProcessingTime\"        desc=\"The number of milliseconds taken to process the batch. This excludes the time the batch waited in the queue to be processed. See also ApexProcessingTime and ApiActiveProcessingTime. This field is available in API version 19.0 and later.\"/> " + 
"\t  </rsb:info>" + 
"\t    <rsb:set item=globalin attr=jobid           value=\"[_input.JobID]\" />" + 
"\t  <rsb:set item=globalin attr=batchid         value=\"[_input.BatchID]\" />" + 
"  <rsb:set attr=globalin.operationname        value=\"salesforceGetBatch\"/>" + 
"  <rsb:call op=\"salesforceadoExecuteOperation\" input=globalin output=\"out\">" + 
"    <rsb:map from=\"out\" to=\"data\" map=\"* = sf:*\" />" + 
"    <rsb:push item=data />" + 
"  </rsb:call>" + 
"</rsb:script>");
      // GetBatchResults passes the same jobid and batchid pair as GetBatch, plus contenttype,
      // which is declared with a default of XML. Each pushed row describes one record's outcome
      // through ID, Created, Success and the Errors_Fields, Errors_Message and Errors_StatusCode
      // columns.
      schemaCatalog_Salesforce.put("GETBATCHRESULTS.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" + 
"  <rsb:info title=\"GetBatchResults\" description=\"Gets the results of a Salesforce batch.\">" + 
"    <input name=\"JobId\"                       description=\"Id of the job the batch is associated with.\" required=\"true\" />" + 
"    <input name=\"BatchId\"                     description=\"Id of the batch being retrieved.\" required=\"true\" />" + 
"    <input name=\"ContentType\"                 description=\"The content type for the job. The valid values are: CSV, XML\" default=\"XML\" />\\" + 
"        <output name=\"ID\"                         desc=\"The Id of the result.\"/> " + 
"    <output name=\"Created\"                    desc=\"Boolean indicating whether or not the result was created.\"/> " + 
"   <output name=\"Success\"                    desc=\"Boolean indicating whether or not the result was a success.\"/>  " + 
"    <output name=\"Errors_Fields\"              desc=\"Fields that resulted in an error.\"/> " + 
"    <output name=\"Errors_Message\"             desc=\"Error message returned.\"/> " + 
"    <output name=\"Errors_StatusCode\"          desc=\"The status code for the error.\"/> " + 
"\t  </rsb:info>" + 
"\t    <rsb:set item=globalin attr=jobid           value=\"[_input.JobID]\" />" + 
"\t  <rsb:set item=globalin attr=batchid         value=\"[_input.BatchID]\" />" + 
"  <rsb:set item=globalin attr=contenttype     value=\"[_input.ContentType]\" />" + 
"  <rsb:set attr=globalin.operationname        value=\"salesforceGetBatchResults\"/>" + 
"  <rsb:call op=\"salesforceadoExecuteOperation\" input=globalin output=\"out\">" + 
"    <rsb:map from=\"out\" to=\"data\" map=\"* = sf:*\" />" + 
"    <rsb:push item=data />" + 
"  </rsb:call>" + 
"</rsb:script>");
      // GetCustomReport requires reportId. reportUrl and reportFilter are optional, and the filter
      // is a SQL-style WHERE condition whose quotes and comparison sign are XML-escaped inside the
      // attribute. It declares a wildcard output, so the columns depend on the report, and it
      // pushes from within the call.
      buffer.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">") 
.append("  <rsb:info title=\"GetCustomReport\" description=\"Get the custom report by report Id.\">") 
.append("    <input  name='reportId'  desc='The ID of the report.' required='true'/>") 
.append("    <input  name='reportUrl' desc='The base url of the report, like: https://na2.salesforce.com/' />") 
.append("    <input  name='reportFilter' desc='Filter in the form of SQL condition (EX: WHERE CREATE_DATE&gt;&quot;2015-01-01&quot;). Used to sort and get specific rows.'/>") 
.append("  ") 
.append("    <output name='*'        desc='Output the records in report.' />") 
.append("  </rsb:info>") 
.append("  <rsb:set attr=\"operationname\" value=\"salesforceGetCustomReport\"/>") 
.append("  <rsb:call op=\"salesforceadoExecuteOperation\" output=\"out\">") 
.append("    <rsb:push/>") 
.append("  </rsb:call>") 
.append("</rsb:script>");
      // Stored before clearing. The GetDeleted literal that follows does not use the buffer.
      schemaCatalog_Salesforce.put("GETCUSTOMREPORT.RSB", buffer.toString());
      // Cleared for GetJob, which appends to the buffer right after the GetDeleted entry.
      buffer.setLength(0);
      // GetDeleted requires ObjectType, StartDate and EndDate. It sets operationname on the
      // default item so all three reach the operation, then pushes each toout item, with Id and
      // DeletedDate, unchanged. Its descriptions state that seconds in the dates are ignored, so
      // 12:30:15 behaves like 12:30:00 UTC.
      schemaCatalog_Salesforce.put("GETDELETED.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" + 
"  <rsb:info title=\"GetDeleted\" description=\"Retrieves the list of individual records that have been deleted within the given timespan for the specified object.\">" + 
"    <input name=\"ObjectType\"           description=\"Object type. The specified value must be a valid object for your organization.\"   required=\"true\" />" + 
"    <input name=\"StartDate\"            description=\"Starting date/time (Coordinated Universal Time (UTC)-not local- timezone) of the timespan for which to retrieve the data. The API ignores the seconds portion of the specified dateTime value (for example, 12:30:15 is interpreted as 12:30:00 UTC).\"    required=\"true\"/>" + 
"    <input name=\"EndDate\"              description=\"Ending date/time (Coordinated Universal Time (UTC)-not local- timezone) of the timespan for which to retrieve the data. The API ignores the seconds portion of the specified dateTime value (for example, 12:35:15 is interpreted as 12:35:00 UTC).\"   required=\"true\"/>" + 
"    <output name=\"Id\"                  desc=\"ID of the deleted records which satisfy the start and end dates specified in the getDeleted() call.\" />" + 
"    <output name=\"DeletedDate\"         desc=\"Date of the deleted records which satisfy the start and end dates specified in the getDeleted() call.\" />" + 
"  </rsb:info>" + 
"  <rsb:set attr=\"operationname\"        value=\"salesforceGetDeleted\"/>" + 
"  <rsb:call op=\"salesforceadoExecuteOperation\" output=\"toout\">" + 
"    <rsb:push item=\"toout\" />" + 
"  </rsb:call>" + 
"</rsb:script>");
      // GetJob starts in the buffer, but most of its text is one concatenated literal passed to a
      // single later append. The stored script matches AbortJob except for the operation name
      // salesforceGetJob: globalin id from JobId, sf:* mapping into data, and the id-to-JobID
      // copy.
      buffer.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">") 
.append("  <rsb:info title=\"GetJob\" description=\"Gets information about a Salesforce job.\">") 
.append("    <input name=\"JobId\"                    description=\"Id of the job being retrieved.\" required=\"true\" />") 
.append("    ") 
.append("    <output name=\"ID\"                      desc=\"The Id of the job.\"/> ") 
.append("\t  <output name=\"JobID\"                   desc=\"The Id of the job.\"/> ") 
.append("    <output name=\"ObjectName\"              desc=\"The name of the object to be used with the job.\"/>" + 
"    <output name=\"Operation\"               desc=\"The operation for the job. For example, delete, insert, query, upsert, update, or hardDelete.\"/>  " + 
"    <output name=\"ApiVersion\"              desc=\"The API version of the job set in the URI when the job was created. The earliest supported version is 17.0.\"/> " + 
"    <output name=\"ApexProcessingTime\"      desc=\"The number of milliseconds taken to process triggers and other processes related to the job data. This is the sum of the equivalent times in all batches in the job. This does not include the time used for processing asynchronous and batch Apex operations. If there are no triggers, the value is 0. This field is available in API version 19.0 and later.\"/> " + 
"    <output name=\"ApiActiveProcessingTime\" desc=\"The number of milliseconds taken to actively process the job. This value includes ApexProcessingTime but not the time the job waited in the queue to be processed or the time required for serialization and deserialization. This is the sum of the equivalent times in all batches in the job. This field is available in API version 19.0 and later.\"/> " + 
"    <output name=\"AssignmentRuleId\"        desc=\"The Id of a specific assignment rule to run for a case or a lead. The assignment rule can be active or inactive.\"/> " + 
"    <output name=\"ConcurrencyMode\"         desc=\"The concurrency mode for the job. The valid values are: parallel and serial.\"/> " + 
"    <output name=\"ContentType\"             desc=\"The content type for the job. The valid values are: CSV, XML, ZIP_CSV, and ZIP_XML.\"/> " + 
"    <output name=\"CreatedById\"             desc=\"Id of the user who created the job.\"/> " + 
"    <output name=\"CreatedDate\"             desc=\"Date the job was created.\"/> " + 
"    <output name=\"ExternalIdFieldName\"     desc=\"The name of the external Id field for an upsert. \"/> " + 
"    <output name=\"NumberBatchesCompleted\"  desc=\"The number of batches that have been completed for this job.\"/> " + 
"    <output name=\"NumberBatchesQueued\"     desc=\"The number of batches queued for this job. \"/> " + 
"    <output name=\"NumberBatchesFailed\"     desc=\"The number of batches that have failed for this job. \"/> " + 
"    <output name=\"NumberBatchesInProgress\" desc=\"The number of batches that are in progress for this job. \"/> " + 
"    <output name=\"NumberBatchesTotal\"      desc=\"The number of total batches currently in the job. This value increases as more batches are added to the job. When the jobstate is Closed or Failed, this number represents the final total. The job is complete when NumberBatchesTotal equals the sum of NumberBatchesCompleted and NumberBatchesFailed.\"/> " + 
"    <output name=\"NumberRecordsFailed\"     desc=\"The number of records that were not processed successfully in this job. This field is available in API version 19.0 and later.\"/> " + 
"    <output name=\"NumberRecordsProcessed\"  desc=\"The number of records already processed. This number increases as more batches are processed.\"/> " + 
"    <output name=\"NumberRetries\"           desc=\"The number of times that Salesforce attempted to save the results of an operation. The repeated attempts are due to a problem, such as a lock contention.\"/> " + 
"    <output name=\"State\"                   desc=\"The state of the job. For example, Open, Closed, Aborted, or Failed.\"/> " + 
"    <output name=\"SystemModStamp\"          desc=\"Date and time in the UTC time zone when the job finished.\"/> " + 
"    <output name=\"TotalProcessingTime\"     desc=\"The number of milliseconds taken to process the job. This is the sum of the total processing times for all batches in the job. See also ApexProcessingTime and ApiActiveProcessingTime. This field is available in API version 19.0 and later.\"/> " + 
"\t  </rsb:info>" + 
"\t      <rsb:set item=globalin attr=id              value=\"[_input.JobId]\" />" + 
"\t\t<rsb:set attr=globalin.operationname        value=\"salesforceGetJob\"/>" + 
"" + 
"  <rsb:call op=\"salesforceadoExecuteOperation\" input=globalin output=\"out\">" + 
"    <rsb:map from=\"out\" to=\"data\" map=\"* = sf:*\" />" + 
"\t<rsb:check attr=\"data.id\">" + 
"\t  <rsb:set attr=\"data.JobID\" value=\"[data.id]\"/>" + 
"\t</rsb:check>" + 
"    <rsb:push item=data />" + 
"  </rsb:call>" + 
"</rsb:script>");
      // Stored under GETJOB.RSB. As with the other job scripts, each pushed row carries both ID
      // and JobID once the id copy has run.
      schemaCatalog_Salesforce.put("GETJOB.RSB", buffer.toString());
      // Reset before GetJobBatchIds, which is a literal, and GetOAuthAccessToken, the next script
      // to append to the buffer.
      buffer.setLength(0);
      // GetJobBatchIds sends only the job id, as jobid in globalin, together with the operation
      // name. It pushes each mapped row, and the only declared column is the batch ID.
      schemaCatalog_Salesforce.put("GETJOBBATCHIDS.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" + 
"  <rsb:info title=\"GetJobBatchIds\"            description=\"Get batch id for all batches in a Job.\">" + 
"    <input name=\"JobId\"                       description=\"Id of the job.\"     required=\"true\" />" + 
"    <output name=\"ID\"                         desc=\"The Id of the batch.\"/> " + 
"\t  </rsb:info>" + 
"\t    <rsb:set item=globalin attr=jobid           value=\"[_input.JobID]\" />" + 
"\t  <rsb:set attr=globalin.operationname        value=\"salesforceGetJobBatchIds\"/>" + 
"  <rsb:call op=\"salesforceadoExecuteOperation\" input=globalin output=\"out\">" + 
"    <rsb:map from=\"out\" to=\"data\" map=\"* = sf:*\" />" + 
"    <rsb:push item=data />" + 
"  </rsb:call>" + 
"</rsb:script>");
      // GetOAuthAccessToken sets OperationName on the default item, so Authmode, Verifier, Scope,
      // CallbackUrl, Api_Version and State all reach the auth operation. Authmode accepts APP or
      // WEB and defaults to APP; per the description, WEB also needs the Verifier from
      // GetOAuthAuthorizationUrl. Inside the call it writes the OAuth server URL into a
      // _connection attribute prefixed _persist_, then pushes the mapped token fields as data.
      buffer.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">") 
.append("\t  <rsb:info title=\"GetOAuthAccessToken\" description=\"If using a Windows application, set Authmode to App. If using a Web app, set Authmode to Web and specify the Verifier obtained by GetOAuthAuthorizationUrl.\">") 
.append("    <input name=\"Authmode\"           desc=\"The type of authentication mode to use. Select App for getting authentication tokens via a desktop app. Select Web for getting authentication tokens via a Web app.\" values=\"APP,WEB\" default=\"APP\"/>") 
.append("\t    <input name=\"Verifier\"           desc=\"The verifier token returned by Salesforce after using the URL obtained with GetOAuthAuthorizationUrl.\"/>") 
.append("    <input name=\"Scope\"              desc=\"A space-separated scope of permissions you need the app to have access to. The available values are api, chatter_api, full, id, refresh_token, visualforce, and web. For details, refer to: http://help.salesforce.com/help/doc/en/remoteaccess_oauth_scopes.htm.\"/>") 
.append("    <input name=\"CallbackUrl\"        desc=\"The page to return the Salesforce app after authentication has been completed.\"/>") 
.append("    <input name=\"Api_Version\"        desc=\"The API version you would like to authenticate to.\" default=\"40.0\"/>") 
.append("    <input name=\"State\"              desc=\"Any value that you wish to be sent with the callback.\"/>") 
.append("    ") 
.append("    <output name=\"Scope\"             desc=\"The scope of permissions for the app.\" />") 
.append("    <output name=\"Instance_Url\"      desc=\"The instance URL being used by the app.\" />") 
.append("    <output name=\"Id\"                desc=\"The Id associated with the OAuth token.\" />") 
.append("    <output name=\"Issued_At\"         desc=\"When the token was issued at.\" />") 
.append("    <output name=\"Signature\"         desc=\"A signature for the OAuth token.\" />") 
.append("    <output name=\"OAuthServerUrl\"    desc=\"The OAuth server URL.\" />") 
.append("    <output name=\"OAuthRefreshToken\" desc='A token that may be used to obtain a new access token.'/>") 
.append("    <output name=\"OAuthAccessToken\"  desc=\"The OAuth access token.\"/>") 
.append("    <output name=\"ExpiresIn\"         desc='The remaining lifetime on the access token. A -1 denotes that it will not expire.'/>") 
.append("  </rsb:info>") 
.append("\t    <rsb:set attr=\"OperationName\" value=\"salesforceAuth\"/>") 
.append("  <rsb:call op=\"salesforceadoExecuteOperation\" output=\"out\">") 
.append("    <rsb:map from=\"out\" to=\"data\" map=\"* = sf:*\" />") 
.append("    <rsb:set attr='_connection._persist_OAuthServerUrl' value='[OAuthServerUrl]'/>") 
.append("    <rsb:push item=\"data\"/>") 
.append("  </rsb:call>") 
.append("  </rsb:script>");
      // Stored here, then the buffer is reset for GetOAuthAuthorizationUrl.
      schemaCatalog_Salesforce.put("GETOAUTHACCESSTOKEN.RSB", buffer.toString());
      // Needed because GetOAuthAuthorizationUrl appends immediately afterwards, with no literal
      // entry in between.
      buffer.setLength(0);
      // GetOAuthAuthorizationUrl passes CallbackUrl, Scope, Grant_Type and State to the
      // authorization-URL operation and pushes its mapped result, declared as a single Url column.
      // Grant_Type is limited to Implicit or Code. With Code, per the description, the URL leads
      // to a verifier that is then sent back through GetOAuthAccessToken.
      buffer.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">") 
.append("\t  <rsb:info title=\"GetOAuthAuthorizationUrl\" description=\"Gets the authorization URL that must be opened separately by the user to grant access to your application. Only needed when developing Web apps.\">") 
.append("    <input name=\"CallbackUrl\"          desc=\"The page to return the user after authorization is complete.\" />") 
.append("    <input name=\"Scope\"                desc=\"A space-separated scope of permissions you need the app to have access to. The available values are api, chatter_api, full, id, refresh_token, visualforce, web. For more details, refer to: http://help.salesforce.com/help/doc/en/remoteaccess_oauth_scopes.htm.\"/>") 
.append("    <input name=\"Grant_Type\"           desc=\"The type of authorization to be granted for your app. If this is set to code, the stored procedure will return an authorization URL containing the verifier code in a query string parameter, which you will need to submit back with the &rpgsp-getoauthaccesstoken; stored procedure. Implicit will cause the OAuth access token to be returned directly in the URL.\" values=\"Implicit,Code\"/>") 
.append("    <input name=\"State\"                desc=\"Any value that you wish to be sent with the callback.\"/>") 
.append("    ") 
.append("    <output name=\"Url\" desc=\"The authorization url.\"/>") 
.append("  </rsb:info>") 
.append("\t  <rsb:set attr=\"OperationName\" value=\"salesforceGetUserAuthorizationURL\"/>") 
.append("  <rsb:call op=\"salesforceadoExecuteOperation\" output=\"out\">") 
.append("    <rsb:map from=\"out\" to=\"data\" map=\"* = sf:*\" />") 
.append("    <rsb:push item=\"data\"/>") 
.append("  </rsb:call>") 
.append("  </rsb:script>");
      // Stored before clearing. GetUpdated, the next entry, is a literal.
      schemaCatalog_Salesforce.put("GETOAUTHAUTHORIZATIONURL.RSB", buffer.toString());
      // Cleared for GetUserInformation, the next script that appends to the buffer.
      buffer.setLength(0);
      // GetUpdated has the same shape as GetDeleted: the same three required inputs, operationname
      // on the default item, and toout items pushed unchanged. It selects the updated-records
      // operation, and each row declares only an Id.
      schemaCatalog_Salesforce.put("GETUPDATED.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" + 
"  <rsb:info title=\"GetUpdated\" description=\"Retrieves the list of individual records that have been updated within the given timespan for the specified object.\">" + 
"    <input name=\"ObjectType\"           description=\"Object type. The specified value must be a valid object for your organization.\"   required=\"true\" />" + 
"    <input name=\"StartDate\"            description=\"Starting date/time (Coordinated Universal Time (UTC)-not local- timezone) of the timespan for which to retrieve the data. The API ignores the seconds portion of the specified dateTime value (for example, 12:30:15 is interpreted as 12:30:00 UTC).\"    required=\"true\"/>" + 
"    <input name=\"EndDate\"              description=\"Ending date/time (Coordinated Universal Time (UTC)-not local- timezone) of the timespan for which to retrieve the data. The API ignores the seconds portion of the specified dateTime value (for example, 12:35:15 is interpreted as 12:35:00 UTC).\"   required=\"true\"/>" + 
"    <output name=\"Id\"                  desc=\"ID of the updated records which satisfy the start and end dates specified in the getUpdated() call.\" />" + 
"  </rsb:info>" + 
"  <rsb:set attr=\"operationname\"        value=\"salesforceGetUpdated\"/>" + 
"  <rsb:call op=\"salesforceadoExecuteOperation\" output=\"toout\">" + 
"    <rsb:push item=\"toout\" />" + 
"  </rsb:call>" + 
"</rsb:script>");
      // GetUserInformation has no inputs. It sets only the operation name in globalin, so the call
      // carries nothing else from the request, and it pushes the mapped session, organization and
      // user fields as data.
      buffer.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">") 
.append("  <rsb:info title=\"GetUserInformation\" description=\"Retrieves personal information for the user associated with the current session.\">") 
.append("    <output name=\"AccessibilityMode\" desc=\"Available in API version 7.0 and later. Indicates whether user interface modifications for the visually impaired are on (true) or off (false). The modifications facilitate the use of screen readers, such as JAWS.\" />") 
.append("    <output name=\"CurrencySymbol\" desc=\"Currency symbol to use for displaying currency values. Applicable only when OrganizationMultiCurrency is false.\" />") 
.append("    <output name=\"OrganizationId\" desc=\"Id of the organization. Allows third-party tools to uniquely identify individual organizations in Salesforce, which is useful for retrieving billing or organization-wide setup information.\" />") 
.append("    <output name=\"OrganizationMultiCurrency\" desc=\"Indicates whether the user's organization uses multiple currencies (true) or not (false).\" />") 
.append("    <output name=\"OrganizationName\" desc=\"Name of the user's organization or company.\" />") 
.append("    <output name=\"OrgDefaultCurrencyIsoCode\" desc=\"Default currency ISO code. Applicable only when OrganizationMultiCurrency is false. When the logged-in user creates any objects that have a currency ISO code, the API uses this currency ISO code if it is not explicitly specified in the create() call.\" />") 
.append("    <output name=\"ProfileID\" desc=\"Id of the profile associated with the role currently assigned to the user.\" />") 
.append("    <output name=\"RoleID\" desc=\"Role Id of the role currently assigned to the user.\" />") 
.append("    <output name=\"ServerURL\" desc=\"The server URL of the Salesforce instance.\" />") 
.append("    <output name=\"SessionSecondsValid\" desc=\"Number of seconds remaining until the user's session expires.\" />") 
.append("    <output name=\"UserDefaultCurrencyIsoCode\" desc=\"Default currency ISO code. Applicable only when OrganizationMultiCurrency is true. When the logged-in user creates any objects that have a currency ISO code, the API uses this currency ISO code if it is not explicitly specified in the create() call.\" />") 
.append("    <output name=\"UserEmail\" desc=\"The user's email address.\" />") 
.append("    <output name=\"UserFullName\" desc=\"The user's full name.\" />") 
.append("    <output name=\"UserID\" desc=\"The user's Id.\" />") 
.append("    <output name=\"UserLanguage\" desc=\"User's language, which controls the language for labels displayed in an application. String is 2-5 characters long. The first two characters are always an ISO language code. For example, fr or en. If the value is further qualified by country, then the string also has an underscore (_) and another ISO country code, for example US or UK. For example, the string for the United States is en_US, and the string for French Canadian is fr_CA.\" />") 
.append("    <output name=\"UserLocale\" desc=\"User's locale, which controls the formatting of dates and choice of symbols for currency. The first two characters are always an ISO language code; for example, fr or en. If the value is further qualified by country, then the string also has an underscore (_) and another ISO country code; for example, US or UK. For example, the string for the United States is en_US, and the string for French Canadian is fr_CA.\" />") 
.append("    <output name=\"UserName\" desc=\"User's login name.\" />") 
.append("    <output name=\"UserTimeZone\" desc=\"User's time zone.\" />") 
.append("    <output name=\"UserType\" desc=\"Type of user license assigned to the Profile associated with the user.\" />") 
.append("    <output name=\"UserUISkin\" desc=\"Available in API version 7.0 and later. Returns the value Theme2 if the user is using the newer user interface theme of the online application, labeled Salesforce. Returns Theme1 if the user is using the older user interface theme, labeled Salesforce Classic. In the online application, this look and feel setting is configurable from Setup by clicking Customize | User Interface.\" />") 
.append("\t  </rsb:info>") 
.append("\t    <rsb:set attr=globalin.operationname        value=\"salesforceGetUserInfo\"/>") 
.append("  <rsb:call op=\"salesforceadoExecuteOperation\" input=globalin output=\"out\">") 
.append("    <rsb:map from=\"out\" to=\"data\" map=\"* = sf:*\" />") 
.append("    <rsb:push item=data />") 
.append("  </rsb:call>") 
.append("</rsb:script>");
      // Stored before clearing. Merge and QueryBatch, the next two entries, are literals.
      schemaCatalog_Salesforce.put("GETUSERINFORMATION.RSB", buffer.toString());
      // Cleared for RefreshOAuthAccessToken, the last script built in the buffer.
      buffer.setLength(0);
      // Merge requires ObjectType, MasterRecordId and RecordToMergeIds. Per its description, one
      // or two records are merged into the master, which matches the title's limit of three
      // records in total. Operationname is set on the default item, and each toout item is pushed
      // unchanged.
      schemaCatalog_Salesforce.put("MERGE.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" + 
"  <rsb:info title=\"Merge\" description=\"Combines up to 3 records of the same type into 1 record.\">" + 
"    <input name=\"ObjectType\"           description=\"Object type. The specified value must be a valid object for your organization.\"   required=\"true\" />" + 
"    <input name=\"MasterRecordId\"      description=\"Must provide the ID of the object that other records will be merged into. Optionally, provide the fields to be updated and their values.\"    required=\"true\"/>" + 
"    <input name=\"RecordToMergeIds\"     description=\"Minimum of one, maximum of two. The other record or records to be merged into the master record.\"   required=\"true\"/>" + 
"                                       " + 
"    <output name=\"Id\"                  desc=\"ID of the master record, the record into which the other records were merged.\" />" + 
"    <output name=\"Success\"             desc=\"Indicates whether the merge was successful (true) or not (false).\" />" + 
"    <output name=\"Errors_statusCode\"   desc=\"If an error occurred during the merge() call, an array of one or more Error objects providing the error code and description.\" />" + 
"    <output name=\"Errors_message\"      desc=\"If an error occurred during the merge() call, an array of one or more Error objects providing the error code and description.\" />" + 
"    <output name=\"MergedRecordIds\"     desc=\"ID of the records that were merged into the master record. If successful, the values match mergeRequest.recordToMergeIds.\" />" + 
"    <output name=\"UpdatedRelatedIds\"   desc=\"ID of all related records that were moved (reparented) as a result of the merge, and that are viewable by the user sending the merge call.\" />" + 
"  </rsb:info>" + 
"  <rsb:set attr=\"operationname\"        value=\"salesforceMerge\"/>" + 
"  <rsb:call op=\"salesforceadoExecuteOperation\" output=\"toout\">" + 
"    <rsb:push item=\"toout\" />" + 
"  </rsb:call>" + 
"</rsb:script>");
      // QueryBatch sets operationname on the default item, so all its inputs reach the operation:
      // Query, or a JobId and BatchId pair, plus ChunkSize, ConcurrencyMode, SkipErrors and
      // Rows@Next. Per its description, ChunkSize defaults to 30000, 0 turns chunking off and
      // 250000 is the most allowed. Rows@Next carries paging state between pages, and results are
      // mapped into mappedout before being pushed.
      schemaCatalog_Salesforce.put("QUERYBATCH.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" + 
"  <rsb:info title=\"QueryBatch\" description=\"Get data from Salesforce using query batch.\">" + 
"    " + 
"    <input name=\"Query\"                    description=\"Bulk API query does not support the following SOQL: COUNT, ROLLUP, SUM, GROUP BY CUBE, OFFSET, Nested SOQL queries, Relationship fields. Also, Bulk API cannot access or query compound address or compound geolocation fields. Query parameter is required if job id and batch id are not specified. Columns name should be used instead of wildcard (*) because it is not supported. \"/>" + 
"    <input name=\"JobId\"                    description=\"The id of the job. If this parameter is specified, batch id should be specified too.\"/>" + 
"    <input name=\"BatchId\"                  description=\"The id of the batch. If this parameter is specified, job id should be specified too.\"/>" + 
"    <input name=\"ChunkSize\"                description=\"Salesforce recommends that you enable chunking when querying tables with more than 10 million records or when a bulk query consistently times out. If chunksize is specified the query, result will be splited into multiple batches. Set the value equal to 0 to disable spliting the result into chunks. The maximum size of the chunk cannot be more than 250000\"      default=\"30000\"/>" + 
"    <input name=\"ConcurrencyMode\"          description=\"The concurrency mode for the job. The valid values are Parallel or Serial. Parallel: Process batches in parallel mode which is the default value. Serial: Process batches in serial mode. Processing in parallel can cause database contention. When this is severe, the job may fail. If you experience this issue, submit the job with serial concurrency mode. This guarantees that batches are processed one at a time. Note that using this option may significantly increase the processing time for a job.\" values=\"Parallel,Serial\" default=\"Parallel\" />" + 
"    <input name=\"SkipErrors\"               description=\"This boolean parameter indicates if the provider should skip failed batches and get results for completed batches.\"            value=\"true,false\"      default=\"false\"/>" + 
"    " + 
"    <input name=\"Rows@Next\"                description=\"This is used to page through multiple pages of results and should not be set manually.\"/>" + 
"    <output name=\"*\"                       desc=\"The Id of the batch.\"/> " + 
"\t  </rsb:info>" + 
"\t    <rsb:set attr=\"operationname\" value=\"salesforceadoQueryBatch\"/>" + 
"  <rsb:call op=\"salesforceadoExecuteOperation\" output=\"out\">" + 
"    <rsb:map from=\"out\" to=\"mappedout\" map=\"* = sf:*\"/>" + 
"    <rsb:push item=\"mappedout\" />" + 
"  </rsb:call>" + 
"</rsb:script>");
      // RefreshOAuthAccessToken requires OAuthRefreshToken and copies it into refresh_token
      // through def(''), so an absent input yields an empty value instead of an unresolved
      // reference. It then calls the session-refresh operation and pushes the mapped token fields
      // as data.
      buffer.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">") 
.append("\t  <rsb:info title=\"RefreshOAuthAccessToken\" description=\"Refreshes the OAuth token or session id after the session has expired. Your OAuth application must have the refresh_token scope enabled.\">") 
.append("    <input name=\"OAuthRefreshToken\" desc=\"The refresh token returned when the OAuth Token was first created.\" required=\"true\"/>\\") 
.append("    ") 
.append("    <output name=\"Instance_Url\"       desc=\"Instance of Salesforce the OAuth token is valid for.\" />") 
.append("    <output name=\"OAuthAccessToken\"   desc=\"The OAuth token.\" />") 
.append("    <output name=\"Id\"                 desc=\"Id associated with the OAuth Token.\" />") 
.append("    <output name=\"Issued_At\"          desc=\"When the OAuth Token was issued.\" />") 
.append("    <output name=\"Signature\"          desc=\"Signature of the OAuth Token.\" />") 
.append("    <output name=\"ExpiresIn\"          desc='The remaining lifetime on the access token. A -1 denotes that it will not expire.'/>") 
.append("  </rsb:info>") 
.append("\t  <rsb:set attr=\"OperationName\" value=\"salesforceRefreshSession\"/>") 
.append("  <rsb:set attr=\"refresh_token\" value=\"[_input.OAuthRefreshToken | def('')]\" />") 
.append("  <rsb:call op=\"salesforceadoExecuteOperation\" output=\"out\">") 
.append("    <rsb:map from=\"out\" to=\"data\" map=\"* = sf:*\" />") 
.append("    <rsb:push item=\"data\"/>") 
.append("  </rsb:call>") 
.append("  </rsb:script>");
      // Stored before the final buffer reset. The remaining entries are all literals.
      schemaCatalog_Salesforce.put("REFRESHOAUTHACCESSTOKEN.RSB", buffer.toString());
      // Last reset. Nothing appends to the buffer afterwards, so it is left empty once
      // initialization ends.
      buffer.setLength(0);
      // UploadAttachment requires ObjectId. Per the descriptions, the content comes from FullPath,
      // from Base64Data together with FileName, or from every file under FolderPath. Each out
      // item, declared with the new attachment Id, is pushed unchanged from the upload operation.
      schemaCatalog_Salesforce.put("UPLOADATTACHMENT.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" + 
"  <rsb:info title=\"Upload Attachment\" " + 
"\tdescription=\"Uploads an attachment and associates it with an entity in Salesforce.\">" + 
"  " + 
"    <input name=\"ObjectId#\" " + 
"\t\t\tdescription=\"The Id of the object to associate the uploaded document with.\" required=\"true\" /> " + 
"    <input name=\"FullPath#\" " + 
"\t\t\tdescription=\"The full path to the document to upload. If Base64Data is not specified, this input is required. Either specify this or FullPath/FolderPath for a single object and not both.\" />" + 
"    <input name=\"Base64Data#\" " + 
"\t\t\tdescription=\"A string of data that will be used as the full contents of the file. This must be base-64 encoded. Required if FullPath is not specified.\" />" + 
"    <input name=\"FileName#\" " + 
"\t\t\tdescription=\"The name you would like to give the attachment. If none is specified, the file name specified in the FullPath will be used. Required if Base64Data is specified.\"/>" + 
"\t<input name=\"FolderPath#\" " + 
"\t\t\tdescription=\"Used to batch upload every file inside a specified folder. Either specify this or FullPath for a single object and not both.\" /> " + 
"   " + 
"\t<output name=\"Id\" desc=\"The Id of the uploaded attachment.\"/>" + 
"  </rsb:info>" + 
"  " + 
"  <rsb:call op=\"salesforceadoUploadAttachment\" output=\"out\">" + 
"    <rsb:push item=out />" + 
"  </rsb:call>" + 
"  </rsb:script>");
      // UploadDocument requires FolderId, the target folder. Per the descriptions, content comes
      // from FullPath, from Base64Data together with Name, or from FolderPath, and Description is
      // limited to 255 characters. Each out item from the upload operation is pushed unchanged.
      schemaCatalog_Salesforce.put("UPLOADDOCUMENT.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" + 
"  <rsb:info title=\"Upload Document\" " + 
"\tdescription=\"Uploads a document in Salesforce.\">" + 
"  " + 
"    <input name=\"FullPath#\"          " + 
"\tdescription=\"The full path to the document to upload. If Base64Data is not specified, this input is required. Either specify this or FullPath/FolderPath for a single object and not both.\" />" + 
"    <input name=\"Base64Data#\"        " + 
"\tdescription=\"A string of data that will be used as the full contents of the file. This must be base-64 encoded. Required if FullPath is not specified.\" />" + 
"    <input name=\"Name#\"              " + 
"\tdescription=\"The name you would like to give the document. If none is specified, the file name specified in the FullPath will be used. Required if Base64Data is specified.\"/>" + 
"\t<input name=\"FolderId#\"          " + 
"\tdescription=\"Id of the Folder where the documents will be uploaded.\"       required=\"true\" />" + 
"    <input name=\"FolderPath#\"        " + 
"\tdescription=\"Used to batch upload every file inside a specified folder. Either specify this or FullPath for a single object and not both.\" />" + 
"    <input name=\"Description#\"       " + 
"\tdescription=\"Text description of the Document. Limit: 255 characters.\"  />" + 
"    " + 
"    <output name=\"Id\"                desc=\"The Id of the uploaded attachment.\"/>" + 
"  </rsb:info>" + 
"  " + 
"  <rsb:call op=\"salesforceadoUploadDocument\" output=\"out\">" + 
"    <rsb:push item=out />" + 
"  </rsb:call>" + 
"  </rsb:script>");
      // SYS_INSTALLTRIALLICENSE is marked hidden through other:ishidden and needs Name, Email and
      // FileLocation before it pushes the license-install operation's result. It is the last put,
      // which leaves the Salesforce table with 34 distinct keys: 9 ending in .RSD and 25 in .RSB.
      schemaCatalog_Salesforce.put("SYS_INSTALLTRIALLICENSE.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"SYS_INSTALLTRIALLICENSE\" description=\"\" other:ishidden=\"true\">" +
"    <input name=\"Name\"         required =\"true\"     desc=\"The user name.\"/>" +
"    <input name=\"Email\"        required =\"true\"     desc=\"The user email address.\"/>" +
"    <input name=\"FileLocation\" required =\"true\"     desc=\"The location to store the license file.\"/>" +
"  </rsb:info>" +
"  <rsb:push op=\"coreInstallLicense\"/>" +
"</rsb:script>");
   }

  /**
   * Private, so instances come only from getDefault or forConnector, which decide which script
   * table each instance reads.
   */
  private SalesforceSchemaCatalog() {}

  /**
   * This instance's view of one connector's scripts. It starts as a fresh, empty table and is
   * replaced by the shared static table when forConnector finds the connector name. For an unknown
   * name it stays empty, so getSchema returns null and getTableNames returns an empty array. The
   * shared table is assigned by reference, not copied, so every Salesforce instance reads the same
   * entries.
   */
  private Hashtable<String, String> schemas = new Hashtable<String, String>();

  /**
   * Returns the stored script text for a resource name, or null when the name is null, empty or
   * not present; matching ignores case.
   */
  public String getSchema(String resourceName) {
    // Null is the single result for every kind of miss, and hasSchema depends on that.
    String schema = null;
    // Rejects null and empty names up front. Calling toUpperCase on null would throw a
    // NullPointerException, and an empty name can never match because every stored key is
    // non-empty.
    if (resourceName != null && resourceName.length() > 0) {
      // Normalizes case to the stored form: "sys_tables.rsd" becomes "SYS_TABLES.RSD", which the
      // static block put. Reassigning the parameter leaves the caller's string unchanged.
      resourceName = resourceName.toUpperCase();
      // A missing key leaves schema null. Hashtable never stores null values, so a present key
      // always yields a real script.
      if (schemas.containsKey(resourceName)) {
        // The value is the whole script document as one string, e.g. the Sys_Connect script for
        // "SYS_CONNECT.RSD".
        schema = schemas.get(resourceName);
      }
    }

    // A single exit returns either the found script or the initial null.
    return schema;
  }

  /**
   * True exactly when getSchema returns a script, so it follows the same rules: null or empty
   * names give false, and any casing of a stored key gives true.
   */
  public boolean hasSchema(String resourceName) {
    return getSchema(resourceName) != null;
  }

  /**
   * Lists every key of this instance's table with its extension, e.g. "SYS_TABLES.RSD" and
   * "ABORTJOB.RSB". For the Salesforce catalog that is 34 names. The order is whatever the
   * Hashtable enumeration yields, neither sorted nor insertion order, so callers that need a
   * stable order must sort.
   */
  public String[] getTableNames() {
    // Enumeration over this instance's keys; for an unknown connector the table is empty and the
    // loop below does nothing.
    Enumeration<String> e = schemas.keys();
    // The array is sized from size() before enumerating. The two agree because no method of this
    // class adds or removes entries after the static block.
    String[] tableNames = new String[schemas.size()];
    // The enumeration drives the loop and i advances once per key, so the slots from 0 to size
    // minus 1 are filled in enumeration order.
    for (int i = 0; e.hasMoreElements(); i++) {
      tableNames[i] = e.nextElement();
    }
    // A new array is built on each call, so a caller that edits it does not change the catalog's
    // keys.
    return tableNames;
  }

  /**
   * Shortcut for the Salesforce catalog. Because forConnector upper-cases its argument, this
   * matches forConnector("SALESFORCE") or forConnector("salesforce").
   */
  public static SalesforceSchemaCatalog getDefault() throws FunctionException {
    return forConnector("Salesforce");
  }

  /**
   * Creates a new instance on every call and attaches the shared table for the named connector. An
   * unknown name yields an instance with an empty table rather than null or an exception, so
   * callers detect it through hasSchema or an empty getTableNames.
   */
  public static SalesforceSchemaCatalog forConnector(String connectorName)
    throws FunctionException {
    // Upper-casing lets "salesforce", "Salesforce" and "SALESFORCE" all match the key stored in
    // the static block. A null argument throws a NullPointerException at this call, before any
    // instance is made.
    connectorName = connectorName.toUpperCase();
    // The instance starts with its own empty table, which is kept if the name is not found.
    SalesforceSchemaCatalog catalog = new SalesforceSchemaCatalog();
    // Only "SALESFORCE" is registered in the outer map, so every other name skips the assignment.
    if (schemaCatalogs.containsKey(connectorName)) {
      // Shares the static table by reference, so this instance sees the full set of scripts
      // without copying them.
      catalog.schemas = schemaCatalogs.get(connectorName);
    }
    // Always non-null: either the connector's catalog or an empty one.
    return catalog;
  }

}

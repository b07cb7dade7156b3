package RalviVio;

import java.util.Hashtable;
import java.util.Vector;

// Fetches a Salesforce Analytics report over REST and outputs its rows.
// The JSON response is read through the parser callbacks below, which collect rows and column labels.
public class ReportParser extends QueryOperationBase implements Operation, JsonHandler
{
    public static String REPORTS_PATH = "services/data/v36.0/analytics/reports/";

    // Key that holds the report rows
    String rowsTag = "rows";

    String emptyMarker = "\"-\"";

    // State flags indicating whether the parser is currently inside each report section
    boolean inRows = false;
    boolean inDataCells = false;
    boolean inLabel = false;
    private boolean inAmount = false;
    private boolean includeAllColumns = false;
    boolean inDetailColumnInfo = false;
    boolean inDetailLabel = false;
    boolean inDetailColumns = false;

    // Accumulated result rows and column definitions for the current report
    Vector rowList = new Vector();
    Vector currentRow = null;
    Hashtable<String, String> labelMap = new Hashtable<String, String>();
    String currentLabelKey = null;
    Vector columnNames = new Vector();

    // Returns the descriptor for the custom report operation.
    @Override
    public String getDescriptor()
    {
        return "<rsb:info desc='Get the custom report.'>"
                + "<ns prefix='sf' name='http://www.vendor.example/ns?SfOps/v1/'/>"
                + "<input name='user'      desc='Your Salesforce user name. This is required if no serverurl and sessionid have been provided.' source='sf_user' />"
                + "<input name='password'  desc='Your Salesforce password. This is required if no serverurl and sessionid have been provided.' source='sf_password' />"
                + "<input name='reportId'  desc='The ID of the report.' required='true'/>"
                + "<input name='reportUrl' desc='The base report url of the report, like: https://na2.salesforce.com/' />"
				+ "<output name=*          desc='Output the records in report.' />"
                + "</rsb:info>";
    }

    // Fetches the specified Salesforce report and populates the execution context with row data.
    @Override
    public void fetchReport(ExecutionContext ctx) throws FunctionException
    {
        if (StringUtil.isEmpty(ctx.getInput("sessionid")) || StringUtil.isEmpty(ctx.getInput("serverurl")))
        {
            // Authenticates with Salesforce using the configured user credentials
            login(ctx);
        }
        else
        {
            serviceUrl = ctx.getInput("serverurl");
            sessionId = ctx.getInput("sessionid");
        }

        String customReportUrl = ctx.getInput("reportUrl");
        String reportId = ctx.getInput("reportId");
        String serverUrl = serviceUrl;
        // The server's root, as https://na2.salesforce.com/, whatever its domain.
        int index = serverUrl.indexOf("/", serverUrl.indexOf("//") + 2) + 1;
        String url = serverUrl.substring(0, index);
        this.includeAllColumns = !StringUtil.isEmpty(ctx.getInput("allcolumns"));
        if (StringUtil.isEmpty(reportId))
        {
            throw new ParseException("Unable to get customer report, please fill the report ID.");
        }
        if (StringUtil.isEmpty(customReportUrl))
        {
            customReportUrl = url;
        }
        if (!customReportUrl.endsWith("/"))
        {
            customReportUrl = customReportUrl + "/";
        }
        String url2 = customReportUrl + REPORTS_PATH + reportId;

        ResultRow resultRow = ctx.newResultRow();
        resultRow.apply(ctx.getSettings());
        RestClient httpConn = new RestClient(resultRow);
        try
        {
            httpConn.setContentType("application/json");
            httpConn.setAccept("application/json");
            httpConn.setAuthorization("Bearer " + sessionId);
            String postData = ctx.getInput("customReportPostData");
            String response;
            if (!StringUtil.isEmpty(postData))
            {
                httpConn.setPostData(postData);
                response = httpConn.post(url2);
            }
            else
            {
                response = httpConn.get(url2);
            }

            // Parses the JSON response, feeding the callbacks of this handler
            JsonParser parser = new JsonParser();
            parser.setStrict(false);
            parser.setHandler(this);
            parser.parse(response);
            for (int rowIndex = 0; rowIndex < rowList.size(); rowIndex++)
            {
                Vector row = (Vector)rowList.get(rowIndex);
                for (int colIndex = 0; colIndex < columnNames.size(); colIndex++)
                {
                    String columnName = columnNames.get(colIndex).toString();
                    String headerInfo = labelMap.get(columnName);
                    ctx.output(CsvUtils.toColumnName(headerInfo), row.get(colIndex).toString());
                }
                ctx.emitRow();
            }
        }
        finally
        {
            httpConn.close();
        }
    }

    // Decodes the bytes to a string and handles it as a value.
    public void parseBytes(byte[] data)
    {
        String strData = StringUtil.fromBytes(data);
        onValue(strData);
    }

    // Handles a value within the recognized report sections.
    // A quoted "-" becomes an empty value and other quoted values lose their quotes.
    // Stores labels or amounts depending on the current parse context.
    @Override
    public void onValue(String ch)
    {
        // A quoted "-" marks an empty cell.
        if (ch.equalsIgnoreCase(this.emptyMarker))
        {
            ch = "";
        }
        else if (ch.length() >= 2 && ch.startsWith("\"") && ch.endsWith("\""))
        {
            ch = ch.substring(1, ch.length() - 1);
        }
        if (this.inLabel)
        {
            this.currentRow.add(ch);
        }
        else if (this.inAmount)
        {
            this.currentRow.set(this.currentRow.size() - 1, ch);
        }
        if (this.inDetailLabel)
        {
            if (this.currentLabelKey != null)
            {
                this.labelMap.put(this.currentLabelKey, ch);
            }
            this.currentLabelKey = null;
        }
        if (this.inDetailColumns)
        {
            this.columnNames.add(ch);
        }
    }

    // Manages parser state transitions when a key is opened.
    // Marks the appropriate boolean flags by key name to track document context.
    @Override
    public void onKeyStart(String elem)
    {
        if (elem.equalsIgnoreCase(rowsTag))
        {
            this.inRows = true;
        }
        if (this.inRows && elem.equalsIgnoreCase("dataCells"))
        {
            this.inDataCells = true;
            this.currentRow = new Vector();
        }
        if (this.inDataCells)
        {
            if (elem.equalsIgnoreCase("label"))
            {
                this.inLabel = true;
            }
            else if (this.includeAllColumns && elem.equalsIgnoreCase("amount"))
            {
                this.inAmount = true;
            }
        }
        if (elem.equalsIgnoreCase("detailColumnInfo"))
        {
             this.inDetailColumnInfo = true;
        }
        else if (this.inDetailColumnInfo && !elem.equalsIgnoreCase("dataType") && !elem.equalsIgnoreCase("label"))
        {
            this.currentLabelKey = elem;
        }
        else if (this.inDetailColumnInfo && elem.equalsIgnoreCase("label"))
        {
            this.inDetailLabel = true;
        }
        if (elem.equalsIgnoreCase("detailColumns"))
        {
            this.inDetailColumns = true;
        }
    }

    // Handles the end of a key, resetting state flags and storing the finished row
    // when a dataCells section closes.
    @Override
    public void onKeyEnd(String elem)
    {
        if (elem.equalsIgnoreCase(rowsTag))
        {
            this.inRows = false;
        }
        if (this.inRows && elem.equalsIgnoreCase("dataCells"))
        {
            this.inDataCells = false;
            this.rowList.add(this.currentRow);
            this.currentRow = null;
        }
        if (this.inDataCells)
        {
            if (elem.equalsIgnoreCase("label"))
            {
                this.inLabel = false;
            }
            else if (elem.equalsIgnoreCase("amount"))
            {
                this.inAmount = false;
            }
        }
        if (elem.equalsIgnoreCase("detailColumnInfo"))
        {
            this.inDetailColumnInfo = false;
        }
        if (this.inDetailColumnInfo && elem.equalsIgnoreCase("label"))
        {
            this.inDetailLabel = false;
        }
        if (elem.equalsIgnoreCase("detailColumns"))
        {
            this.inDetailColumns = false;
        }
    }

    @Override
    public void onRawText(String ch) {
    }

    public void onRowAttribute(String rowName, int rowId, String attrJson) {
        // do nothing
    }
    @Override
    public void onArrayIndex(int rowId, String tableName) {
        // do nothing
    }
    @Override
    public void onProperty(String property, String value) {
        // do nothing
    }
    @Override
    public void onName(String key) {
        // do nothing
    }
    public void onBooleanArray(String tableName, boolean[] deletedFlags) {
        // do nothing
    }
    public void onSixValues(String databaseName, String tableName,
            String tableType, String changeType, String rowJson, boolean isFirstRow) {
        // do nothing
    }
    public void onIndexedText(int rowId, String text) {
        // do nothing
    }
    @Override
    public void onColumnReference(String tableName, int columnIndex, String targetCollection) {
        // do nothing
    }
    public void onIndexedTextAlt(int rowId, String json) {
        // do nothing
    }
    public void onBinaryBlock(int blockIndex, long dataLength, int type, byte[] data) {
        // do nothing
    }
}

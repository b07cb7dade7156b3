/*
 * Runs a SELECT against Salesforce. The statement is built from the parsed query through
 * columnMapper, unless a SOQL parameter supplies the text after FROM. Its settings are written
 * into the shared row, and one of three remote operation names is chosen. execute then calls the
 * remote operation in a loop, and the onResult callback stores the next-page locator, switches to
 * paging and sets completed. The loop goes on while a locator is set and the callback has run.
 */
package RalviVio;

/**
 * Remote command to implement a SELECT statement in Salesforce.
 */
public class SalesforceQueryCommand extends SalesforceOperation implements Operation, ResultListener
{
    /**
     * This is the paging token from the latest result; null ends the loop in execute.
     */
    private String queryLocator = null;
    private String operation = null;
    /**
     * Cleared before each remote call and set by onResult; if no callback arrives, the loop stops
     * after that call.
     */
    private boolean completed = false;
    private boolean isJoin = false;
    /**
     * Set when GROUP BY or HAVING text exists or a server-side function is found; it rules out the
     * bulk path.
     */
    private boolean clientSideFilter = false;
    /**
     * This starts true and is recomputed only when the query is generated, so it stays true when
     * SOQL is supplied.
     */
    private boolean noConditions = true;
    private boolean p2cInnerJoin = false;
    private boolean c2pInnerJoin = false;

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public void execute(ExecutionContext context) throws FunctionException 
    {
        this.init(context);
        Connection conn = ((ResolveContext) this.connection).getConnection((ParsedStatement) null);

        String SOQL = context.getParameter("SOQL");
        
        String objectName = this.query.getFrom().getName();
        boolean useBulkApi = StringUtil.toBoolean(this.connection.getProperty("usebulkapi"), false);

        // The two inner-join flags are computed only for joins; otherwise they keep their current
        // values.
        this.isJoin = this.hasFilters();
        
        if (this.isJoin) {
            this.p2cInnerJoin = this.columnMapper.hasInnerChildRelation();
            this.c2pInnerJoin = this.columnMapper.hasInnerParentRelation();
        }
        
        // The select list:
        String columnList = this.columnMapper.buildSelectList();
        String aliasMapping = this.columnMapper.buildOwnerFilters();
        
        if (isJoin)
        {
            this.row.set("IsJoin", "true");
            this.row.set("IsP2cInnerJoin", "" + this.p2cInnerJoin);
            this.row.set("IsC2pInnerJoin", "" + this.c2pInnerJoin);
            String joinRelations = columnMapper.buildJoinColumnList();
            this.row.set("JoinTables", joinRelations);
            ((ResolveContext)this.connection).log("Parsing State: JoinRelations='" + 
                joinRelations + "'" + 
                "AliasMap='" + aliasMapping + "'" + 
                "IsP2cInnerJoin='" + this.p2cInnerJoin + "'" + 
                "IsC2pInnerJoin='" + this.c2pInnerJoin + "'",
                4);
        }
        else {
            ((ResolveContext)this.connection).log("Parsing State: " + 
                "AliasMap='" + aliasMapping + "'",
                4);
            this.row.set("IsJoin", "false");
        }

        // build the SOQL query
        String query = "SELECT " + columnList + " FROM " + objectName;
        
        // ----------------------------------------------
        // If the SOQL query is already supplied in the command, then 
        //   simply use it as the query; otherwise, generate the SOQL
        //   query and add constraints, orderbys, etc.
        // ----------------------------------------------
        if ((SOQL == null) || (SOQL.equals("")))
        {
            String whereClause = columnMapper.buildWhereClause(false);
            String orderByClause = columnMapper.buildOrderBy();
            String groupByClause = columnMapper.buildGroupByClause();
            String havingClause = columnMapper.buildHavingClause();
            String limitClause = this.getLimit();
            String offsetClause = this.getOffset();
        
            // Clauses are appended in SOQL order: WHERE, GROUP BY, HAVING, ORDER BY, LIMIT,
            // OFFSET. Null or empty clauses are skipped.
            if (whereClause != null && !whereClause.equals("")) {
                query += " WHERE " + whereClause;
            }

            if (groupByClause != null && !groupByClause.equals("")) {
                query += " GROUP BY " + groupByClause;
            }
            if (havingClause != null && !havingClause.equals("")) {
                query += " HAVING " + havingClause;
            }

            if (orderByClause != null && !orderByClause.equals("")) {
                query += " ORDER BY " + orderByClause;
            }
            if (limitClause != null && !limitClause.equals("")) {
                query += " LIMIT " + limitClause;
            }
            // OFFSET is added only when it parses to a nonzero number: "20" is added, while "0" or
            // non-numeric text is left out.
            if (StringUtil.parseInt(offsetClause, 0) != 0) {
                query += " OFFSET " + offsetClause;
            }

            // check in list of server-side functions, but ignore ConvertCurrency and ToLabel
            boolean handledOnServerSide = false;
            // The whole upper-cased query is searched for each function name followed by "(", and
            // the first match ends the search.
            String upperQuery = query.toUpperCase();
            for (String serverFunction : SalesforceCapabilities.serverSideFunctionNames) {
                
                if (!serverFunction.equals("CONVERTCURRENCY") &&
                    !serverFunction.equals("TOLABEL")) {
                    
                    if (upperQuery.contains(serverFunction + "(")) {
                        // it's a server-side function 
                        handledOnServerSide = true;
                        break;
                    }
                }
            }
            
            // Client-side handling is flagged when GROUP BY and HAVING together are not empty, or
            // when a server-side function matched.
            this.clientSideFilter = 
                (!StringUtil.isEmpty(groupByClause+havingClause)) ||
                handledOnServerSide;
                    
            /* chunking is only supported when the query has no conditions */
            this.noConditions = StringUtil.isEmpty(whereClause+orderByClause+limitClause+offsetClause);
        }
        else {
            // override; simply use the supplied SOQL
            query += " " + SOQL;
        }
        
        // send the query
        row.set("batchsize"     , "2000");      
        row.set("query"         , query);
        if (!StringUtil.isEmpty(aliasMapping)) {
            row.set("aliasmapping"  , aliasMapping);
        }

        // if possible, use Bulk API: if query is a 'simple' execution against a single table
        //                            This means : no join, no GroupBy/Having and no server-side functions
        if (useBulkApi && !this.isJoin && !this.clientSideFilter)   
        {
            row.set("rows@next", context.getParameter("rows@next"));
            // additional parameters: 
            row.set("objectname", objectName);
            row.set("bulkQuerySupportsChunking", ""+this.noConditions);
            operation = "salesforceQueryBulk";
        } 
        else {
            // "normal" query: no chunking
            operation = "salesforceQuery";
            // A rows@next parameter means an earlier result is being continued, so its locator is
            // sent and queryMore is called.
            if (context.getParameter("rows@next") != null)
            {
                // a query locator has been passed 
                this.row.set("querylocator"  , context.getParameter("rows@next"));
                operation = "salesforceQueryMore";
            }
        }
        
        // ---------------------------------------------------------
        // Repeat while the result reports more rows
        do 
        {
            // for each iteration, it's a new query, so need to reset boolean
            completed = false;  
            
            // initialize and execute RemoteOperation
            Operation operation = SalesforceOperation.createOperation(this.operation);
            this.execute(operation, context, this.row, this);
        } 
        while ((queryLocator != null) && completed);
    }

    @Override
    public void onResult(ResultRow result) throws FunctionException
    {
        // Only the first callback after completed is reset can carry paging forward: it stores the
        // locator, switches query or queryMore to queryMore while the bulk name stays, and writes
        // the locator into the row. Any other callback, including a later one in the same round,
        // clears the locator and completes the session.
        if (!completed && !result.isDone() && 
            !StringUtil.isEmpty(result.get("rows@next")))
        {
            queryLocator = result.get("rows@next");

            if (operation.equals("salesforceQuery") ||
                operation.equals("salesforceQueryMore"))
            {
                operation = "salesforceQueryMore";
            }
            this.row.set("rows@next", result.get("rows@next"));
            this.row.set("querylocator", result.get("rows@next"));
        }
        else
        {
            queryLocator = null;
            session.complete();
        }
        
        this.completed = true;
    }
}

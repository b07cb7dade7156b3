/*
 * Answers metadata queries by copying the provider's tables, views, columns, primary keys and
 * procedures into six local tables and running the query there. validate accepts only statements
 * whose FROM target is one of those six. executeStatement opens the connection cache and locks its
 * local database. It lets syncMetaTables fill the tables when they are missing, then executes the
 * statement with its parameters. Filling creates each table from a static column definition
 * through a generated CREATE TABLE, then adds rows through generated INSERT statements whose
 * placeholders follow definition order. If any step of execution fails, all six tables are
 * dropped.
 */
package RalviVio;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

 class MetaSchemaStatement extends StatementBase {
     /**
      * Shared builder used only by tableNameOf to quote names for DROP TABLE; created on first
      * use.
      */
     private static StatementBuilder sqlBuilder = null;
     
     private static String tablesTableName = "asys_tables";
     private static String columnsTableName = "asys_tablecolumns";
     private static String constraintsTableName = "asys_constraints";
     private static String constraintColumnsTableName = "asys_constraintcolumns";
     private static String proceduresTableName = "asys_procedures";
     private static String procedureParamsTableName = "asys_procedureparameters";
     
     /**
      * validate accepts only these six names, and a failed execution drops each of them.
      */
     protected static String[] tableNames = new String [] {
         tablesTableName, columnsTableName,
         proceduresTableName, procedureParamsTableName,
         constraintsTableName, constraintColumnsTableName
     };
     
     private static ColumnItem[] constraintColumnsDef = new ColumnItem[] {
        columnDef("Id", "string", false, 200),
        columnDef("ConstraintId", "string", true, 200),
        columnDef("ColumnId", "string", false, 200)
     };
     
     private static ColumnItem[] constraintsDef = new ColumnItem[] {
        columnDef("Id", "string", true, 200),
        columnDef("TableName", "string", false, 200),
        columnDef("ConstraintName", "string", false, 200),
        columnDef("ConstraintType", "string", false, 40)
     };
     
     private static ColumnItem[] procedureParamsDef = new ColumnItem[] {
        columnDef("Id", "string", true, 200),
        columnDef("ParentId", "string", false, 200),
        columnDef("CatalogName", "string", false, 200),
        columnDef("SchemaName", "string", false, 200),
        columnDef("ProcedureName", "string", false, 200),
        columnDef("ParameterName", "string", false, 200),
        columnDef("Ordinal", "int", false, 200),
        columnDef("Direction", "string", false, 10),
        columnDef("DataType", "string", false, 200),
        columnDef("Scale", "int", false, 200)
     };
     
     private static ColumnItem[] proceduresDef = new ColumnItem[] {
        columnDef("Id", "string", true, 200),
        columnDef("CatalogName", "string", false, 200),
        columnDef("SchemaName", "string", false, 200),
        columnDef("ProcedureName", "string", false, 200),
        columnDef("ProcedureType", "string", false, 200)
     };
     
     /**
      * Size 0 leaves these int columns without a size; the int columns in procedureParamsDef pass
      * 200 and so get one.
      */
     private static ColumnItem[] columnsDef = new ColumnItem[] {
        columnDef("Id", "string", true, 200),
        columnDef("ParentId", "string", false, 200),
        columnDef("CatalogName", "string", false, 200),
        columnDef("SchemaName", "string", false, 200),
        columnDef("ColumnName", "string", false, 200),
        columnDef("Ordinal", "int", false, 0),
        columnDef("IsNullable", "int", false, 0),
        columnDef("DataType", "string", false, 200),
        columnDef("IsDbGenerated", "int", false, 0),
        columnDef("IsOwnedByDB", "int", false, 0),
        columnDef("Scale", "int", false, 0)
     };
     
     private static ColumnItem[] tablesDef = new ColumnItem[] {
        columnDef("Id", "string", true, 200),
        columnDef("TableName", "string", false, 200),
        columnDef("TableType", "string", false, 200),
        columnDef("CatalogName", "string", false, 200),
        columnDef("SchemaName", "string", false, 200)
     };
     
     @Override
     protected void validate() throws Exception {
        super.validate();
        
        // The text is parsed again only to reach the FROM clause; a statement without one is
        // rejected as an invalid meta query.
        SqlStatement nameNode = SqlStatement.parse(statement.getText());
        if (nameNode.getFrom() != null) {
            String tableName = nameNode.getFrom().getName();
            
            boolean found = false;
            // Names compare without case, so ASYS_TABLES also passes.
            for (int i = 0; i < tableNames.length; i++) {
                if (StringUtil.equalsIgnoreCase(tableName, tableNames[i])) {
                    found = true;
                }
            }

            if (!found) {
                throw ErrorFactory.createException("MetaQueryStatement", "The '{0}' table is not supported in metaquery.", new Object[] {tableName});
            }
        } else {
            throw ErrorFactory.createException("MetaQueryStatement", "The '{0}' is invalid meta query.", new Object[] {statement.getText()});
        }
     }
     
     @Override
     protected ResultRows executeStatement() throws Exception {
        ConnectionCache inf = provider.getCache();
        // open runs on every execution before the cache's local database is taken.
        inf.open();
        LocalDatabase session = inf.database;
         
        try {
            // syncMetaTables takes and releases its own lock while this one is held; this outer
            // lock is released in the finally block.
            session.lock();
            syncMetaTables(session);
            if(session != null) {
                // The caller's statement and parameters run against the local metadata tables, not
                // against the provider.
                return session.execute(new ResultNode(this.statement, 1), this.parameters, 0);
            }
        } catch (Exception ex) {
            // Any failure drops all six tables, ignoring drop errors, so the next call finds them
            // missing and rebuilds them; the original exception is rethrown.
            for (int i = 0; i < tableNames.length; i++) {
                try {
                    session.dropTable(new QualifiedName(tableNames[i]));
                } catch (Exception ignored) {
                }
            }
            throw ex;
        } finally {
            session.unlock();
        }
        return new AffectedRowsResult(0);
     }
     
     private void syncMetaTables(LocalDatabase session) throws Exception {
        try {
            session.lock();
            
            // Rows are written only when the tables or columns table is missing; if both exist,
            // the stored rows are reused as they are.
            if (!tablesExist(session)) {
                createAllTables(session);
                
                new ArrayList<String>();
                if (StringUtil.isEmpty(provider.getCatalog())) {
                    String catalogName = null;
                }
                if (StringUtil.isEmpty(provider.getSchema())) {
                    String schemaName = null;
                }
                 
                // Null filters ask the provider for all tables; columns are then fetched per table
                // with that table's own catalog and schema.
                TableInfo[] tables = provider.getTables(null, null, null);
                for (int i = 0; i < tables.length; i++) {
                    String tableName = tables[i].getName();
                    String tabCatalogName = tables[i].getCatalog();
                    String tabSchemaName = tables[i].getSchema();
                    
                    this.insertTable(session, tabCatalogName, tabSchemaName, tableName, false,
                        provider.getColumns(tabCatalogName, tabSchemaName, tableName));
                }
                
                // Views take the same path as tables and differ only in the type stored, VIEW
                // instead of TABLE.
                TableInfo[] views = provider.getViews(null, null, null);
                for (int i = 0; i < views.length; i++) {
                    String tableName = views[i].getName();
                    String tabCatalogName = views[i].getCatalog();
                    String tabSchemaName = views[i].getSchema();
                    
                    this.insertTable(session, tabCatalogName, tabSchemaName, tableName, true,
                        provider.getColumns(tabCatalogName, tabSchemaName, tableName));
                }
                
                // Each procedure is rewrapped in a ProcedureInfo carrying its parameters, which
                // insertProcedure reads.
                ProcedureInfo[] procedures = provider.getProcedures(null, null, null);
                for (int i = 0; i < procedures.length; i++) {
                    String tableName = procedures[i].getName();
                    String tabCatalogName = procedures[i].getCatalog();
                    String tabSchemaName = procedures[i].getSchema();
                    
                    this.insertProcedure(session, tabCatalogName, tabSchemaName,
                        tableName, new ProcedureInfo(tabCatalogName, tabSchemaName, tableName, null,
                            provider.getProcedureParameters(tabCatalogName, tabSchemaName, tableName)));
                }
            }
        } finally {
            session.unlock();
        }
    }
     
     /**
      * Only two of the six tables are checked, so a missing procedure or constraint table alone
      * does not cause a rebuild.
      */
     private boolean tablesExist(LocalDatabase session) throws Exception {
        return (session.tableExists(new QualifiedName(
            tablesTableName)) &&
            session.tableExists(new QualifiedName(columnsTableName)));
     }

     /**
      * Creates the six tables in a fixed order; createTable replaces any table already there.
      */
     public void createAllTables(LocalDatabase session) throws Exception {
        this.createTable(session, qualifiedName(
            tablesTableName), tablesDef);
        this.createTable(session, qualifiedName(
            columnsTableName), columnsDef);
        this.createTable(session, qualifiedName(
            proceduresTableName), proceduresDef);
        this.createTable(session, qualifiedName(
            procedureParamsTableName), procedureParamsDef);
        this.createTable(session, qualifiedName(
            constraintsTableName), constraintsDef);
        this.createTable(session, qualifiedName(
            constraintColumnsTableName), constraintColumnsDef);
     }
     
     private void createTable(LocalDatabase session, QualifiedName qName,
        ColumnItem[] columns) throws Exception {
        // An existing table of the same name is dropped first, so a rebuild starts from empty
        // tables.
        if (session.tableExists(qName)) {
            this.execute(session,
                "DROP TABLE " + tableNameOf(qName), null);
        }
        
        // The CREATE statement is built as a syntax tree from the static column definitions and
        // rendered to SQL, which execute parses back.
        ParsedStatement block = new CreateTableStatement(null);
        block.setTable(qName);
        ExpressionList<ColumnItem> columnItems =
            new ExpressionList<ColumnItem>();
        
        for (int i = 0; i < columns.length; i++) {
            columnItems.add(columns[i]);
        }
        block.setColumns(columnItems);
        
        // A fresh builder per table; it shadows the static one, which is kept for quoting.
        StatementBuilder sqlBuilder = StatementBuilder.create();
        sqlBuilder.append(block);
        this.execute(session, sqlBuilder.toSql(), null); 
     }
     
     public void insertTable(LocalDatabase session,
        String catalogName, String schemaName, String tableName, boolean isView,
        ColumnInfo[] columns) throws Exception {
        // Writes the table row first, then one row per column in array order, then the primary-key
        // constraint rows.
        this.insertTableRow(session, catalogName, schemaName, tableName,
            isView ? "VIEW" : "TABLE");
        
        for(int i = 0; i < columns.length; i++) {
            this.insertColumn(session,tableName,columns,i); 
        }
        
        this.insertPrimaryKeys(session,tableName,columns); 
     }
     
     private void insertPrimaryKeys(LocalDatabase session,
        String tableId, ColumnInfo[] columns) throws Exception {
        // Each key column gets its own constraint, so a key on columns A and B of table T yields
        // pk_T_A and pk_T_B, not one two-column constraint.
        for(int i = 0; i < columns.length; i++) {
            if(columns[i].isPrimaryKey()) { // primary key?
                String sql = this.buildInsertSql(qualifiedName(
                    constraintsTableName), this.toColumnRefs(constraintsDef));
                String dataType = columns[i].getName();
                
                ParameterList pl = new ParameterList();
                // The same generated id fills Id and ConstraintName here and Id and ConstraintId
                // below.
                String constraintId = "pk_" + tableId + "_" + dataType; 
                pl.add(new Parameter("p0", Types.VARCHAR, constraintId)); // id
                // TableName gets the bare table name, not the bracketed id of the tables table.
                pl.add(new Parameter("p1", Types.VARCHAR, tableId)); // TableId
                pl.add(new Parameter("p2", Types.VARCHAR, constraintId)); // ConstraintName
                pl.add(new Parameter("p3", Types.VARCHAR, "PRIMARY KEY")); // ConstraintType
                this.execute(session, sql, pl);
                
                // The list is emptied and reused; the constraint-columns insert again numbers its
                // parameters from p0.
                pl.clear();
                sql = this.buildInsertSql(qualifiedName(
                    constraintColumnsTableName), this.toColumnRefs(constraintColumnsDef));
                pl.add(new Parameter("p0", Types.VARCHAR, constraintId)); // Id
                pl.add(new Parameter("p1", Types.VARCHAR, constraintId)); // ConstraintId
                // ColumnId is built like the Id of the columns table, from catalog, schema, table
                // and column.
                pl.add(new Parameter("p2", Types.VARCHAR, joinBracketed(new String[] {columns[i].getCatalog(),
                    columns[i].getSchema(), columns[i].getTableName(), columns[i].getName()}))); // ColumnId
                this.execute(session, sql, pl);
            }
        }
     }
     
     private void insertColumn(LocalDatabase session,
        String tableId, ColumnInfo[] columns,
        int columnIndex) throws Exception {
        ColumnInfo column = columns[columnIndex];
        String sql = this.buildInsertSql(qualifiedName(
            columnsTableName), this.toColumnRefs(columnsDef));
        
        String dataType = JdbcTypes.getTypeName(column.getDataType());
        // Type names compare without case: BOOL becomes boolean and DECIMAL becomes double before
        // JdbcTypes.getTypeCode fills the Scale column; the DataType column comes from TypeMapper
        // instead.
        if (dataType.toLowerCase().equals("bool")) {
            dataType = "boolean";
        }
        if (dataType.toLowerCase().equals("decimal")) {
            dataType = "double";
        }
        
        ParameterList pl = new ParameterList();
        // Id brackets catalog, schema, table and column; ParentId drops the column, e.g.
        // [main][dbo][Orders], which matches the Id insertTableRow writes when the column reports
        // the same three parts.
        pl.add(new Parameter("p0", Types.VARCHAR, joinBracketed(new String[] {column.getCatalog(),
            column.getSchema(), column.getTableName(), column.getName()}))); // Id
        pl.add(new Parameter("p1", Types.VARCHAR, joinBracketed(new String[] {column.getCatalog(),
            column.getSchema(), column.getTableName()}))); // ParentId
        pl.add(new Parameter("p2", Types.VARCHAR, column.getCatalog())); // CatalogName
        pl.add(new Parameter("p3", Types.VARCHAR, column.getSchema())); // SchemaName
        pl.add(new Parameter("p4", Types.VARCHAR, column.getName())); // ColumnName
        // Ordinal is 1-based: the column at index 0 gets 1.
        pl.add(new Parameter("p5", Types.INTEGER, columnIndex + 1)); // Ordinal
        pl.add(new Parameter("p6", Types.INTEGER, column.isNullable())); // IsNullable
        pl.add(new Parameter("p7", Types.VARCHAR, TypeMapper.getTypeName(column.getDataType(), column.getColumnSize(), false))); // DataType
        // IsDbGenerated comes from isNullable, true only for auto-increment columns; IsOwnedByDB
        // below is true for every column.
        pl.add(new Parameter("p8", Types.INTEGER, isNullable(columnIndex, columns))); // IsDbGenerated
        pl.add(new Parameter("p9", Types.INTEGER, true)); // IsOwnedByDB
        pl.add(new Parameter("p10", Types.INTEGER, JdbcTypes.getTypeCode(dataType))); // Scale
        
        this.execute(session, sql, pl);
     }
     
     private void insertTableRow(LocalDatabase session,
        String catalogName, String schemaName, String tableName, String tableType) throws Exception {
        String sql = this.buildInsertSql(qualifiedName(
            tablesTableName), this.toColumnRefs(tablesDef));
        ParameterList pl = new ParameterList();
        // Id uses the same bracketed form, skipping empty parts, that columns use for ParentId.
        pl.add(new Parameter("p0", Types.VARCHAR, joinBracketed(new String[] {catalogName, schemaName, tableName}))); // id
        pl.add(new Parameter("p1", Types.VARCHAR, tableName)); // Name
        pl.add(new Parameter("p2", Types.VARCHAR, tableType)); // TableType
        pl.add(new Parameter("p3", Types.VARCHAR, catalogName)); // CatalogName
        pl.add(new Parameter("p4", Types.VARCHAR, schemaName)); // SchemaName
        this.execute(session, sql, pl);
     }
     
     public void insertProcedure(LocalDatabase session,
        String catalogName, String schemaName, String procedureName, ProcedureInfo paramsInfo) throws Exception {
        this.insertProcedureRow(session, catalogName, schemaName, procedureName, "PROCEDURE");
        
        // Keys are upper-cased parameter ids, so ids that differ only in case collapse to one
        // stored index.
        Hashtable<String, Integer> columns = new Hashtable<String, Integer>();
        for(int i = 0; i < paramsInfo.getParameterCount(); i++) {
            String paramName = paramsInfo.getParameterId(i).toUpperCase();
            if(columns.containsKey(paramName)) {
                // duplicate parameter: prefer the one whose direction is not 'in'
                int prevDirection = paramsInfo.getParameterDirection(
                    columns.get(paramName).intValue());
                int currDirection = paramsInfo.getParameterDirection(i);
                
                // E.g. index 0 'x' with direction 1 and index 2 'X' with direction 2: index 2
                // replaces index 0. An entry with any other direction is never replaced.
                if((prevDirection == 1) &&
                    (currDirection != 1)) {
                    columns.put(paramName, i);
                }
            } else {
                columns.put(paramName, i);
            }
        }
        
        // Hashtable enumeration order is unspecified, so parameter rows are inserted in no fixed
        // order; getOrdinal supplies their position.
        Enumeration keys = columns.keys();
        while(keys.hasMoreElements()) {
            int paramIndex = columns.get((String) keys.nextElement());
            this.insertProcedureParam(session, procedureName, paramsInfo, paramIndex);
        }
     }
     
     private void insertProcedureParam(LocalDatabase session,
        String procedureId, ProcedureInfo paramsInfo,
        int paramIndex) throws Exception {
        String sql = this.buildInsertSql(qualifiedName(
            procedureParamsTableName), this.toColumnRefs(procedureParamsDef));
        ParameterList pl = new ParameterList();
        pl.add(new Parameter("p0", Types.VARCHAR, paramsInfo.getParameterId(paramIndex))); // Id
        // ParentId is built from the same three parts insertProcedureRow uses for its Id, since
        // syncMetaTables passes the same names to both.
        pl.add(new Parameter("p1", Types.VARCHAR, joinBracketed(new String[] {paramsInfo.getCatalog(),
            paramsInfo.getSchema(), paramsInfo.getName()}))); // ParentId
        pl.add(new Parameter("p2", Types.VARCHAR, paramsInfo.getCatalog())); // CatalogName
        pl.add(new Parameter("p3", Types.VARCHAR, paramsInfo.getSchema())); // SchemaName
        pl.add(new Parameter("p4", Types.VARCHAR, paramsInfo.getName())); // ProcedureName
        pl.add(new Parameter("p5", Types.VARCHAR, paramsInfo.getParameterName(paramIndex))); // ParameterName
        pl.add(new Parameter("p6", Types.INTEGER, "" + paramsInfo.getOrdinal(paramIndex))); // Ordinal
        // Direction 1 is stored as IN; any other value is stored as INOUT.
        pl.add(new Parameter("p7", Types.VARCHAR, paramsInfo.getParameterDirection(paramIndex) == 1 ?
            "IN" : "INOUT")); // Direction
        String dataType = paramsInfo.getDataType(paramIndex);
        pl.add(new Parameter("p8", Types.VARCHAR, dataType)); // DataType
        // Scale receives the type code JdbcTypes returns for the data type name.
        pl.add(new Parameter("p9", Types.INTEGER, JdbcTypes.getTypeCode(dataType))); // Scale
        this.execute(session, sql, pl);
     }
     
     private void insertProcedureRow(LocalDatabase session,
        String catalogName, String schemaName, String tableName, String tableType) throws Exception {
        String sql = this.buildInsertSql(qualifiedName(
            proceduresTableName), this.toColumnRefs(proceduresDef));
        ParameterList pl = new ParameterList();
        // Id uses the bracketed catalog, schema and name; the stored type is always PROCEDURE,
        // passed by insertProcedure.
        pl.add(new Parameter("p0", Types.VARCHAR, joinBracketed(new String[] {catalogName, schemaName, tableName}))); // Id
        pl.add(new Parameter("p1", Types.VARCHAR, catalogName)); // CatalogName
        pl.add(new Parameter("p2", Types.VARCHAR, schemaName)); // SchemaName
        pl.add(new Parameter("p3", Types.VARCHAR, tableName)); // ProcedureName
        pl.add(new Parameter("p4", Types.VARCHAR, tableType)); // ProcedureType
        this.execute(session, sql, pl);
     }
     
     private void execute(LocalDatabase session,
        String sql, ParameterList pl) throws Exception {
        // Every generated SQL string is parsed back into a statement before running on the local
        // session; pl is null for the DDL calls.
        SqlStatement node = SqlStatement.parse(sql);
        session.execute(new ResultNode(node, 1), pl, 0);
     }
     
     private QualifiedName qualifiedName(String table) {
        return new QualifiedName(table);
     }
     
     private static String joinBracketed(String[] parts) {
        StringBuilder joinedString = new StringBuilder();
        // Parts StringUtil.isEmpty rejects are skipped rather than left as empty brackets; e.g.
        // main, dbo, Orders give [main][dbo][Orders].
        for(int i = 0; i < parts.length; i++) {
            if (!StringUtil.isEmpty(parts[i])) {
                joinedString.append("[").append(parts[i]).append("]");
            }
        }
        return joinedString.toString();
     }
     
     private static boolean isNullable(int index,
        ColumnInfo[] columns) throws FunctionException {
        boolean visibleInResultSet = false; // no connector reports computed columns
        if(columns[index].isAutoIncrement()) {
            return true;
        }
        if (visibleInResultSet) {
            return true;
        }
        return false;
     }
     
     private static String tableNameOf(QualifiedName qName) throws Exception {
        // Created once on first use and reused for quoting.
        if(sqlBuilder == null) {
            sqlBuilder = StatementBuilder.create();
        }
        return sqlBuilder.quoteTableName(qName);
     }
     
     private static ColumnItem columnDef(
        String name, String dataType, boolean isKey, int size) {
        ColumnItem ci = new ColumnItem();
        ci.name = name;
        ci.dataType = dataType;
        ci.isKey = isKey;
        // Size 0 leaves ci.size unset; any other size is stored as text, e.g. 200 becomes "200".
        if(size != 0) {
            ci.size = size + "";
        }
        return ci;
     }
    
     private static ExpressionList<ColumnExpr> toColumnRefs(
        ColumnItem items[]) {
        ExpressionList<ColumnExpr> columnRefs = new ExpressionList<ColumnExpr>();
        for(int j = 0; j < items.length; j++) {
            // Pairs each column name with @p plus its position, e.g. tablesDef gives Id=@p0
            // through SchemaName=@p4.
            columnRefs.add(new ColumnField(items[j].name, new BoundValue("@p" + j)));
        }
        return columnRefs;
     }
    
     private static String buildInsertSql(QualifiedName targetTable,
        ExpressionList<ColumnExpr> values) throws Exception {
        // Renders an INSERT of the column and placeholder pairs into the target table with a fresh
        // builder, so the SQL depends only on table and definition.
        InsertStatement sAST = new InsertStatement(null);
        sAST.setTable(targetTable);
        sAST.setColumns(values);

        StatementBuilder builder = StatementBuilder.create();
        builder.append(sAST);
        return builder.toSql();
     }
}

/*
 * Wraps a Connection and answers queries by either forwarding them to it or running selects
 * locally. executeQuery picks the path. With the pass-through option on, every query goes to the
 * data source. Non-selects, and selects that a wrapped ExecProvider handles, go there as well,
 * except that updates with key expressions are rewritten by executeArrayUpdate into one update per
 * matching row. Other selects may be answered by a QueryEvaluator or QueryCaseProcessor, and
 * otherwise by a LocalQueryExecutor. Metadata and transaction calls pass through protected hooks
 * that forward to the data source. The static pendingContext is set by executeDirect and taken by
 * the next executeQuery of any instance.
 */
package RalviVio;

import java.util.List;

public class ExecModel implements ExecProvider{
	/**
	 * Null only after the protected constructor; the forwarding hooks then fail their
	 * Checks.isTrue guard unless a subclass overrides them.
	 */
	private Connection dataSource;
	/**
	 * Set only by setFunctions, and read by open and executeQuery, so setFunctions must be called
	 * before either of them.
	 */
	private ConnectionConfig functions;
	/**
	 * True only when the provider also implements ExecProvider; supportsNatively reads it, and the
	 * protected constructor leaves it false.
	 */
	private boolean wrapsProvider;
	private ModelNode parent;
	/**
	 * Cached by getRoot only when the top of the parent chain is a RootModel; otherwise it stays
	 * null and each call walks the chain again.
	 */
	private RootModel rootModel;

	/**
	 * Static, so it is shared by every instance; executeDirect sets it for the length of its
	 * downstream call, and executeQuery takes it and resets it to null.
	 */
	private static ResultHandler pendingContext = null;

	private static int instanceCounter = 0;

	/**
	 * A sequential number per instance, used only in the debug output of executeQuery.
	 */
	private int instanceId = ExecModel.instanceCounter++;

	public static boolean debug = false;
	/**
	 * Copied from debug once, when the class is initialised, so setting debug later leaves this
	 * flag unchanged.
	 */
	public static boolean debugMirror = debug;

	/**
	 * Main c-tor
	 *
	 * @param provider The data source the model delegates to.
	 */
	public ExecModel(final Connection provider) {
		this.dataSource = provider;
		// Makes this model the provider's parent, so the provider's parent chain leads up through
		// this model to the root.
		this.dataSource.setParent(this);
		Checks.isTrue(this.dataSource != null,
				"You should pass data source instance to ExecModel c-tor");
		// Rejects a subclass that passes itself, because every forwarding method would then call
		// back into the same object.
		Checks.isTrue(this.dataSource != this,
				"When class is inherited, you cannot use 'this' instance as argument value in c-tor. You should override ExecModel methods instead.");
		this.wrapsProvider = (this.dataSource instanceof ExecProvider);
	}


	/**
	 * Inherited usage c-tor
	 */
	protected ExecModel() {
		this.dataSource = null;
	}


	/*** ModelNode Implementation ***/

	@Override
	public RootModel getRoot() {
		// Walks parent links from this node up to the top, for example this -> A -> R, and caches
		// R only if it is a RootModel.
		if (this.rootModel == null) {
			var model = (ModelNode)this;
			while (model.getParent() != null) {
				model = model.getParent();
			}
			
			if ((model instanceof RootModel)) {
				this.rootModel = ((RootModel) model);
			}
		}
		return (this.rootModel);
	}


	/**
	 * Opens the data source and prepares the function configuration.
	 * @throws Exception - When any error occurs
	 */
	@Override
	public void open() throws Exception {
		// Opens the data source first, then runs prepare and complete on the configuration from
		// setFunctions.
		this.dataSource.open();
		ConfigSetup.prepare(this.functions);
		ConfigSetup.complete(this.functions);
	}


	/**
	 * Closes the data source.
	 * @throws Exception - When any error occurs
	 */
	@Override
	public void close() throws Exception {
		this.dataSource.close();
	}


	@Override
	public Connection getDataSource() throws Exception {
		return (this.dataSource);
	}


	/**
	 * Executes a query. Selects the data source cannot handle on its own
	 * are evaluated locally.
	 */
	@Override
	public ResultRows executeQuery(ResultNode query,
							   ParameterList parameters,
							   int executionMode) throws Exception {
		boolean useDataSource = false;
		// The pass-through flag comes from ResolveContext.isPassThrough when the configuration is
		// one; otherwise it is the queryPassthrough property parsed as a boolean, defaulting to
		// false.
		if (this.functions instanceof ResolveContext) {
			useDataSource = ((ResolveContext)this.functions).isPassThrough();
		}
		else {
			useDataSource = StringUtil.toBoolean(this.functions.getProperty(OptionKeys.queryPassthrough), false);
		}
		if (useDataSource) {
			// In pass-through mode pendingContext is neither read nor cleared.
			return (this.dataSource.executeQuery(query, parameters, executionMode));
		}

		// Takes the context and clears it at once, so it applies to this one query only.
		var qContext = pendingContext;
		pendingContext = null;

		// With a plain Connection supportsNatively is always false, so only non-selects take this
		// branch; with an ExecProvider every statement except ShowDatabasesStatement does.
		if (!QueryChecks.isSelect(query) ||
				this.supportsNatively(query.getSql().getStatement())) {
			// Reachable only in a subclass built with the protected constructor.
			if (this.dataSource == null) {
				throw new Exception("Provider doesn't support query: " +
						query.getSql().getText());
			}
			var statement = query.getSql().getStatement();
			if (statement instanceof UpdateStatement) {
				var update = (UpdateStatement)statement;
				var indexHint = update.getKeyExpressions();
				// An update with key expressions is split into per-row updates; every other
				// statement here is forwarded unchanged.
				if (indexHint != null && indexHint.size() > 0) {
					return (this.executeArrayUpdate(update, parameters,
									executionMode));
				}
			}
			return (this.dataSource.executeQuery(query, parameters,
					executionMode));
		}

		if (debug) {
			System.out.println("Execmodel(" +
					instanceId +
					" instance).executeQuery() -> " +
					query.getSql().getStatement());
		}

		var reportQuery = query.getSql().getQuery();
		var context = new QueryContext(query.getSql().getStatement());

		// The evaluator runs only when no pending context was taken and the data source implements
		// QueryEvaluator.
		if (qContext == null &&
				this.dataSource != null &&
				this.dataSource instanceof QueryEvaluator) {
			var result = ((QueryEvaluator)
							this.dataSource).evaluate(query);
			var status = result.getStatus();
			if (debug) {
				System.out.println("Evaluation result -> " + status);
			}
			// Complete hands the whole query to the data source. Partial records the unsupported
			// and resolved parts in the context for local execution. Any other status leaves the
			// context empty.
			switch (status) {
			case Complete:
				return (this.dataSource.executeQuery(query,
						parameters, executionMode));
			case Partial:
				context.setEvaluation(result.getUnsupported(), result.getResolved(),
						status);
				break;
			}
			if (debugMirror) {
				logUnsupported(result.getUnsupported());
			}

			// The case processor gets the next chance, and a non-null result ends the query.
			var qcp = new QueryCaseProcessor(functions);
			var res = qcp.process(reportQuery, parameters,
					executionMode, this, dataSource);
			if (res != null) {
				return (res);
			}
		}

		// Falls back to local execution, passing the pending context; that context is always null
		// when the evaluator branch ran.
		return (this.executeLocal(reportQuery, parameters,
				context, qContext, executionMode));
	}


	/**
	 * Prints each unsupported item, adding the column name when the item is a ColumnExpr; a null
	 * list prints nothing.
	 */
	private void logUnsupported(List<Object> source) {
		if (source == null) {
			return;
		}

		for (var d : source) {
			System.out.println("not supported: " + d +
					((d instanceof ColumnExpr) ?
							(((ColumnExpr)d).getName()) : ""));
		}
	}


	@Override
	public void setParent(ModelNode parent) {
		this.parent = parent;
	}


	@Override
	public ModelNode getParent() {
		return (this.parent);
	}

	/**
	 * Sets the configuration and registers the built-in function sets in it.
	 *
	 * @param functions A valid configuration object.
	 */
	@Override
	public void setFunctions(ConnectionConfig functions) {

		// Hands the configuration to the data source before storing it here and registering eleven
		// built-in function sets into it.
		if (this.dataSource != null) {
			this.dataSource.setFunctions(functions);
		}
		this.functions = functions;
		this.functions.register(new StringFunctions());
		this.functions.register(new MathFunctions());
		this.functions.register(new DateFunctions());
		this.functions.register(new ConversionFunctions());
		this.functions.register(new AggregateFunctions());
		this.functions.register(new LogicalFunctions());
		this.functions.register(new SystemFunctions());
		this.functions.register(new NullFunctions());
		this.functions.register(new TextSearchFunctions());
		this.functions.register(new BinaryFunctions());
		this.functions.register(new CursorFunctions());
	}


	/**
	 * isSelect compares the command type with SELECT; isDmlSource accepts only the two statement
	 * kinds that executeDirect forwards.
	 */
	private static class QueryChecks {

		public static boolean isSelect(ResultNode query) throws Exception {
			return (query.getSql().getCommandType().
					compareTo(DmlType.SELECT) == 0);
		}

		public static boolean isDmlSource(ParsedStatement source) {
			return ((source instanceof SelectQuery) ||
				(source instanceof ShowDatabasesStatement));
		}
	}

	/**
	 * Used by createCursor whenever supportsNatively is false.
	 */
	private CursorHandler createDefaultCursor(ParsedStatement source,
			QualifiedName name, JoinType type)
		throws Exception {
		// An ShowDatabasesStatement gets a cursor that runs the statement; any other source reads the named
		// table.
		if (source instanceof ShowDatabasesStatement) {
			var exec = (ShowDatabasesStatement)source;
			return (new ExecStatementCursor(this.dataSource, this, exec, type));
		}

		return (new TableCursor(this.dataSource, this, name, type));
	}

	/**
	 * Never true without a wrapped ExecProvider, and never true for ShowDatabasesStatement even with one.
	 */
	private boolean supportsNatively(ParsedStatement source) {
		if (!this.wrapsProvider) {
			return (false);
		}

		return (!(source instanceof ShowDatabasesStatement));
	}

	@Override
	public CursorHandler createCursor(
			ParsedStatement source, QualifiedName name, JoinType type)
			throws Exception {
		// ShowDatabasesStatement therefore always gets the local ExecStatementCursor, even when
		// the provider is an ExecProvider.
		return (this.supportsNatively(source) ?
				((ExecProvider)
				this.dataSource).createCursor(source, name,
				type) :
				this.createDefaultCursor(source, name,
						type));
	}

	/**
	 * The executor is itself the returned row set; it is built from the configuration, this model
	 * and the parameters, and the integer mode is converted through ExecutionModes.fromCode.
	 */
	private ResultRows executeLocal(ReportQuery query,
			ParameterList parameters,
			QueryContext context,
			ResultHandler qContext,
			int executionMode) throws Exception {
		var executor = new LocalQueryExecutor(this.functions,
				this, parameters);
		executor.execute(query, context, qContext,
				ExecutionModes.fromCode(executionMode));
		return (executor);
	}

	private ResultRows executeArrayUpdate(UpdateStatement update,
			ParameterList parameters,
			int executionMode)
			throws Exception{
		var indexExprs = update.getKeyExpressions();
		var setExprs = update.getColumns();

		// Select the new values followed by all columns of the updated table
		var select = new ExpressionList();
		((ExpressionList<ColumnExpr>) setExprs).forEach((expr) -> {
			var param = new ExpressionList();
			param.add(expr.getValueExpression());
			// UPDATE_VALUE columns come first, one per SET expression, so their positions match
			// the SET clause.
			select.add(new FunctionExpr(FunctionIds.UPDATE_VALUE, param));
		});
		var source = update.getTable();
		select.add(new AllColumns(source));
		var query = new SelectQuery(select, null, update.getSources(),
				null, null, false, indexExprs,
				update.getWhere(), false, null, null, true, update.getHints());
		// The select runs with mode 0, a context built from the update, and no pending context.
		var reader = executeLocal(query, parameters, new QueryContext(update), null, 0);

		var f_format = new StringBuilder();
		f_format.append("UPDATE ");
		f_format.append(StatementBuilder.create().quoteTableName(source)).append(" SET ");

		var params = new ParameterList();
		var cols = reader.getFields();
		// A parameter named by its 1-based position is declared for every result column, but only
		// the first setExprs.size() columns also add a SET term.
		for (int i = 0; i < cols.length; ++i) {
			var name = Integer.valueOf(i + 1).
					toString();
			params.add(new Parameter(name, cols[i].getDataType(), null));
			if (i < setExprs.size()) {
				// Adds a comma before every SET term except the first.
				if (i > 0) {
					f_format.append(", ");
				}
				var column = (ColumnExpr) setExprs.get(i);

				f_format.append("[").append(column.getName()).append("]");
				f_format.append("=@").append(name);
			}
		}
		
		int affectedRows = 0;
		// The updates run on the root's UPDATE connection, not on the wrapped data source.
		var statement = this.getRoot().getConnection(ConnectionType.UPDATE);
		// The reader is closed when the rows are done, also when an update throws.
		try {
			while (reader.next()) {
				var whereClause = new StringBuilder().
						append(f_format).append(" WHERE ");
				// write condition by search expression
				for (int i = 0; i < cols.length; i++) {
					// The same parameter objects are reused for every row; each value is
					// overwritten before the statement runs.
					var param = params.get(i);
					var param_value = reader.getValue(i);
					param.setValue(param_value);

					// Only the table columns after the new values form the WHERE clause, and AND
					// goes before each of them except the first.
					if (i >= setExprs.size()) {
						if (i > setExprs.size()) {
							whereClause.append(" AND ");
						}
						whereClause.append("[").append(cols[i].getName()).append("]");
						if (param_value == null) {
							// a comparison with NULL never matches, so use IS NULL
							whereClause.append(" IS NULL");
						} else {
							// A null value's parameter is still set, but it is not referenced in
							// the text.
							whereClause.append("=@").append(param.getName());
						}
					}
				}
				// update the row and count the affected rows
				var sql = SqlStatement.parse(whereClause.toString());
				// Adds up the update count of each row's statement, and the total is returned as
				// an AffectedRowsResult.
				affectedRows += statement.executeQuery(
						new ResultNode(sql, 1), params, executionMode).getUpdateCount();
			}
		} finally {
			reader.close();
		}
		return (new AffectedRowsResult(affectedRows));
	}

	@Override
	public ResultRows executeDirect(
			ReportQuery query, ParameterList parameters,
			int executionMode,
			QueryContext context,
			ResultHandler qContext) throws Exception {

		// Only SelectQuery and ShowDatabasesStatement are accepted; anything else throws with the
		// rendered SQL.
		if (!QueryChecks.isDmlSource(query)) {
			throw new Exception("Provider doesn't support query: " +
					StatementBuilder.create().append(query).toSql());
		}

		var ds = this.getRoot().getConnection(ConnectionType.QUERY);
		// Publishes the context so that an ExecModel.executeQuery reached through the root's QUERY
		// connection can take it; the finally block clears it even when execution throws.
		ExecModel.pendingContext = qContext;
		try {
			if (debug) {
				System.out.println(
						"*** Executing via new IDataAccess chain *** " + query);

			}
			return (ds.executeQuery(new ResultNode(new SqlStatement(query),
					1), parameters, executionMode));
		}
		finally {
			ExecModel.pendingContext = null;
		}
	}

	@Override
	public ResultRows prepare(ResultNode query) throws Exception {
		// Always returns null; nothing is prepared.
		return (null);
	}

	/**
	 * The public provider methods below only call the protected or public hooks further down, so a
	 * subclass changes behaviour by overriding those hooks.
	 */
	@Override
	public DbOptions getOptions() {
		return (this.resolveOptions());
	}

	@Override
	public TableInfo[] getViews(String catalog, String schema,
								String mask) throws Exception {
		return (this.resolveViews(catalog, schema, mask));
	}

	@Override
	public String[] getTableTypes() throws Exception {
		return (this.resolveTableTypes());
	}


	@Override
	public SchemaInfo[] getSchemas(String catalog)
			throws Exception {
		return (this.resolveSchemas(catalog));
	}


	@Override
	public void flush() throws Exception {
		this.flushCache();
	}

	@Override
	public boolean getAutoCommit() throws Exception {
		return (this.resolveAutoCommit());
	}


	@Override
	public void setAutoCommit(boolean autoCommit) throws Exception {
		this.applyAutoCommit(autoCommit);
	}


	@Override
	public void beginTransaction() throws Exception {
		this.startTransaction();
	}


	@Override
	public void commitTransaction() throws Exception {
		this.commitChanges();
	}


	@Override
	public void rollbackTransaction() throws Exception {
		this.rollbackChanges();
	}


	@Override
	public int getIsolationLevel() throws Exception {
		return (this.resolveIsolationLevel());
	}


	@Override
	public void setIsolationLevel(int level) throws Exception {
		this.applyIsolationLevel(level);
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void release() throws Exception {
	}


	@Override
	public TableInfo[] getTables(String catalog, String schema,
			String mask) throws Exception {
		return (this.resolveTables(catalog, schema, mask));
	}

	@Override
	public FieldDescription[] getColumns(String catalog, String schema,
			String mask) throws Exception {
		return (this.resolveColumns(catalog, schema, mask));
	}

	@Override
	public IndexInfo[] getIndexes(String catalog, String schema,
			String mask) throws Exception {
		return (this.resolveIndexes(catalog, schema, mask));
	}

	@Override
	public ProcedureInfo[] getProcedures(String catalog, String schema,
			String mask) throws Exception {
		return (this.resolveProcedures(catalog, schema, mask));
	}

	@Override
	public ParameterDefinition[] getProcedureParameters(
			String catalog, String schema, String procedure)
		throws Exception {
		return (this.resolveProcedureParameters(catalog, schema,
				procedure));
	}


	/**
	 * Each hook checks that a data source is present and then forwards the call unchanged; the
	 * check message names the method to override.
	 */
	protected DbOptions resolveOptions() {
		Checks.isTrue(this.dataSource != null,
				"You should override the method: onGetDbOption");
		return (this.dataSource.getOptions());
	}

	protected boolean resolveAutoCommit() throws Exception {
		Checks.isTrue(this.dataSource != null,
				"You should override the method: onGetAutoCommit");
		return (this.dataSource.getAutoCommit());
	}

	protected void applyAutoCommit(boolean autoCommit) throws Exception {
		Checks.isTrue(this.dataSource != null,
				"You should override the method: onSetAutoCommit");
		this.dataSource.setAutoCommit(autoCommit);
	}

	/**
	 * Overridden method should handle the request to start a new transaction.
	 * @throws Exception - When any error occurs
	 */
	protected void startTransaction() throws Exception {
		Checks.isTrue(this.dataSource != null,
				"You should override the method: onBeginTransaction");
		this.dataSource.beginTransaction();
	}

	/**
	 * Overridden method should handle the request to commit pending
	 * transaction.
	 * @throws Exception - When any error occurs
	 */
	protected void commitChanges() throws Exception {
		Checks.isTrue(this.dataSource != null,
				"You should override the method: onCommitTransaction");
		this.dataSource.commitTransaction();
	}

	/**
	 * Overridden method should handle the request to rollback/abort pending
	 * transaction.
	 * @throws Exception - When any error occurs
	 */
	protected void rollbackChanges() throws Exception {
		Checks.isTrue(this.dataSource != null,
				"You should override the method: onRollbackTransaction");
		this.dataSource.rollbackTransaction();
	}

	protected int resolveIsolationLevel() throws Exception {
		Checks.isTrue(this.dataSource != null,
				"You should override the method: onGetIsolationLevel");
		return (this.dataSource.getIsolationLevel());
	}

	protected void applyIsolationLevel(int level) throws Exception {
		Checks.isTrue(this.dataSource != null,
				"You should override the method: onSetIsolationLevel");
		this.dataSource.setIsolationLevel(level);
	}

	protected TableInfo[] resolveTables(String catalog,
										String schema,
										String mask) throws Exception {
		Checks.isTrue(this.dataSource != null,
				"You should override the method: onGetTables");
		return (this.dataSource.getTables(catalog, schema, mask));
	}


	protected FieldDescription[] resolveColumns(String catalog,
			String schema, String table) throws Exception {
		Checks.isTrue(this.dataSource != null,
				"You should override the method: onGetColumns");
		return (this.dataSource.getColumns(catalog, schema, table));
	}

	protected IndexInfo[] resolveIndexes(String catalog, String schema,
			String table) throws Exception {
		Checks.isTrue(this.dataSource != null,
				"You should override the method: onGetIndexes");
		return (this.dataSource.getIndexes(catalog, schema, table));
	}


	protected ProcedureInfo[] resolveProcedures(String catalog, String schema,
			String procedure) throws Exception {
		Checks.isTrue(this.dataSource != null,
				"You should override the method: onGetProcedures");
		return (this.dataSource.getProcedures(catalog, schema, procedure));
	}

	protected ParameterDefinition[] resolveProcedureParameters(String catalog,
					String schema,
					String procedure)
		throws Exception {
		Checks.isTrue(this.dataSource != null,
				"You should override the method: onGetProcedureParameters");
		return (this.dataSource.getProcedureParameters(catalog, schema, procedure));
	}

	public TableInfo[] resolveViews(String catalog, String schema,
			String mask) throws Exception {
		Checks.isTrue(this.dataSource != null,
				"You should override the method: onGetViews");
		return (this.dataSource.getViews(catalog, schema, mask));
	}

	/**
	 * Unlike the hooks above, this method and the two after it have no Checks guard and call the
	 * data source directly.
	 */
	public String[] resolveTableTypes() throws Exception  {
		return (this.dataSource.getTableTypes());
	}


	public SchemaInfo[] resolveSchemas(String catalog)
			throws Exception {
		return (this.dataSource.getSchemas(catalog));
	}


	public void flushCache()  throws Exception {
		this.dataSource.flush();
	}
}

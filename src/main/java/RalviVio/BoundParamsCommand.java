package RalviVio;

/**
 * Binds each column of the statement as a named parameter before executing it.
 */
class BoundParamsCommand extends AbstractCommand {

	@Override
	protected QualifiedName getConnection() {
		return execution.getStatement().getTable();
	}

	@Override
	protected void execute() throws Exception {

		prepare();

		//Extract the detail for each parameter that will be bound to the statement
		ParameterList newColumns = new ParameterList();

		for (ColumnExpr c: (ExpressionList<ColumnExpr>) execution.getStatement().getColumns()) {

			String parameterName = c.getName();
			// A leading "@" is dropped, so a column "@id" binds the parameter "id".
			if (parameterName.startsWith("@")) {
				parameterName = parameterName.substring(1);
			}

			Object parameterValue;

			if (c.isParameterReference()) {
				//If we are dealing with a reference to an existing parameter, take its value
				String paramNm = ((ColumnField)c).getParameterName();
				// The lookup uses the referenced parameter's name, while the new parameter takes
				// the column's name.
				Parameter param = DescribeUtil.findParameter(parameters, paramNm);

				if (param == null) {
					throw ErrorFactory.createException("CommandException", "Unable to bind the parameter: {0}.", new Object[] { parameterName });
				}

				parameterValue = param.getValue();
			} else {
				//If we are dealing with a literal value
				ColumnValue cv = c.getValueExpression() == null ? null : c.getValueExpression().getValue();
				// A missing expression or a NULL-typed value binds as null.
				parameterValue = cv == null || cv.getType() == DataType.NULL ? null : cv.getValue();
			}

			Parameter p = new Parameter(parameterName, parameterValue);
			//Use the preferred date formats
			p.setFormats(SalesforceCapabilities.INSTANCE.getStringArray(CapabilityName.PreferredDateFormats, new String[0]));

			newColumns.add(p);
		}

		//Use the new parameter list for execution.
		parameters = newColumns;
		super.execute();
	}
}

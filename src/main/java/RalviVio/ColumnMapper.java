/*
 * Turns a parsed SQL statement into the text pieces of a relationship-based query: select list,
 * WHERE, HAVING, GROUP BY and ORDER BY, plus join alias maps, owner-column maps and GetDeleted
 * date bounds. Each public builder first calls init, which splits the WHERE tree, records the
 * tables and resolves every JOIN against the base table into a JoinRelation by matching describe
 * attributes of both tables. Later steps read that shared state (joinRelations,
 * childRelationships, childJoinCount, isJoinQuery). resolveColumn rewrites column references into
 * relationship paths, and columns of child relationships are gathered into a nested SELECT inside
 * the select list. Criteria trees are rendered recursively, with NOT pushed down into the
 * operators.
 */
package RalviVio;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ColumnMapper extends QueryBuilderBase {

  /**
   * Set at the end of buildSelectList; every later call returns this string unchanged, even if
   * other state has changed since.
   */
  private String                  cachedSelectList        = null;
  /**
   * One entry per JOIN clause, in clause order, filled by initJoins; resolveColumn and
   * resolveRelationName scan it, and when several entries match a column the last one wins.
   */
  private ArrayList<JoinRelation> joinRelations           = new ArrayList<JoinRelation>();
  /**
   * Base table first, then each join table in clause order; a size above one triggers the extra Id
   * columns in buildSelectList.
   */
  private ExpressionList<QualifiedName> fromTables;
  /**
   * Right-hand values of WHERE comparisons on excluded fields, keyed by the field name as written;
   * extractJoinFreeCriteria fills it and findJoinRelation reads a relationship-type entry from it.
   */
  private Hashtable<String, String> capturedValues          = new Hashtable<String, String>();
  /**
   * Lowercase field names; such a field is left out of the select list, and its WHERE comparisons
   * are moved into capturedValues instead of being rendered.
   */
  private Hashtable<String, String> excludedFields          = new Hashtable<String, String>();
  /**
   * Set by init when the statement has at least one JOIN; it switches column rendering from bare
   * names to resolved relationship paths.
   */
  private boolean                 isJoinQuery             = false;
  private boolean                 hasGroupBy              = false;
  /**
   * The two inner-relation flags are set by initJoins when an INNER join resolves to a child or a
   * parent relationship respectively.
   */
  private boolean                 hasInnerChildRelation   = false;
  private boolean                 hasInnerParentRelation  = false;
  /**
   * Count of joins resolved as child relationships; when it is above zero, child columns and
   * criteria move into a nested SELECT.
   */
  private int                     childJoinCount          = 0;
  private ColumnInfo[]            fieldInfos              = null;
  /**
   * Lowercase join table name mapped to its child relationship name; getTableKey of a resolved
   * column path is looked up here to tell whether that column belongs to a child.
   */
  private Hashtable<String, String> childRelationships    = new Hashtable<String, String>();
  /**
   * Base table name, empty until init runs on a Limitable or TableQuery statement.
   */
  private String                  tableName               = "";
  /**
   * WHERE tree with join conditions and excluded-field comparisons removed; filled by init.
   */
  private Criteria                whereCriteria           = null;
  /**
   * Only set for Limitable statements, so TableQuery statements run init again on every call.
   */
  private boolean                 initialized             = false;
  /**
   * startDate and endDate are filled only by checkGetDeleted, as formatted date-time strings or as
   * empty strings when parsing fails.
   */
  private String                  startDate               = null;
  private String                  endDate                 = null;
  private Hashtable               tableMap                = null;
  private ConnectionSource          connectionSource        = null;
  private ParsedStatement          statement               = null;
  /**
   * The statement cast to Limitable, or null for any other statement type.
   */
  private Limitable       selectQuery             = null;
  
  /**
   * Only stores its inputs; all derived state is built lazily by init on the first public call.
   */
  public ColumnMapper(ConnectionSource connectionSource,
                      ParsedStatement statement) {
    
    this.connectionSource = connectionSource;
    this.statement = statement;
    if (statement instanceof Limitable)
      this.selectQuery = (Limitable) statement;
  }

  // ------------------- Public methods
  public String buildWhereClause(boolean isSoql) throws ApiException {

    // init must run first: it produces whereCriteria and the join state that the branches below
    // read.
    this.init();
    StringBuilder where = new StringBuilder();

    // check if there is IN(NestedQuery) in criteria
    if (whereCriteria instanceof NestedQueryCriteria) {
      NestedQueryCriteria criteria = (NestedQueryCriteria) whereCriteria;
      // Only a top-level nested-query criterion is checked here; a nested IN deeper in the tree is
      // rendered later as a subquery by appendComparison.
      if (criteria.getInExpression().getQuery().isNested()) {
        throw new ApiException("sql:in",
            "The where clause cannot support the 'IN' which has the NestedQuery");
      }
    }

    // The raw WHERE is tested, but the reduced whereCriteria is rendered, so a WHERE made only of
    // join conditions yields an empty string because appendCriteria returns on null.
    if (selectQuery != null && selectQuery.getWhere() != null) {
      // With child joins, criteria are split by table: base-table conditions come first, then each
      // joined non-child table's conditions are ANDed on; child-table conditions go inside the
      // nested SELECT built by buildSelectList.
      if (isJoinQuery && childJoinCount > 0) {
        // extractCriteria keeps only conditions whose left column is qualified with this table
        // name, and throws when an OR mixes two tables.
        ExtractedCriteria extracted = extractCriteria(tableName, whereCriteria);
        if (extracted != null) {
          appendCriteria(extracted.criteria, where, selectQuery, false, isSoql);
        }
        
        ExpressionList<JoinClause> joins = selectQuery.getJoins();
        for (JoinClause joinClause : joins) {
          String table = joinClause.getTableName();

          // child tables get their criteria inside the nested query
          if (childRelationships.containsKey(table.toLowerCase())) {
            // Child criteria are skipped here so that they are not applied twice.
            continue;
          }

          extracted = extractCriteria(table, whereCriteria);
          if (extracted != null) {
            // A separator is written only after earlier text, e.g. "(P.x = 1)" followed by "(Q.y =
            // 2)" gives "(P.x = 1) AND (Q.y = 2)".
            if (where.length() > 0) {
              where.append(" AND ");
            }
            appendCriteria(extracted.criteria, where, selectQuery, false, isSoql);
          }
        }
      } else {
        // Without child joins the whole reduced tree is rendered, and in join queries each column
        // is rendered as its resolved path.
        appendCriteria(whereCriteria, where, selectQuery, false, isSoql);
      }
    }
    return where.toString();
  }

  public String buildHavingClause() throws ApiException {
    this.init();
    StringBuilder having = new StringBuilder();

    // HAVING leaves go through appendHavingCriterion with the issoql flag set, so every leaf must
    // compare a one-argument aggregate with a value.
    if (selectQuery != null && selectQuery.getHaving() != null)
      appendCriteria(selectQuery.getHaving(), having, selectQuery, false, true, false);

    return having.toString();
  }

  public String buildSelectList() throws ApiException {

    this.init();

    // A cached list is returned before any validation, so the errors below can only be raised by
    // the first successful build.
    if (cachedSelectList != null) {
      return cachedSelectList;
    }

    StringBuffer selectFields = new StringBuffer();
    // Numbers the "GroupFieldN" aliases handed out to long grouped column names in this build.
    int groupFieldCounter = 1;

    ExpressionList<ColumnExpr> selectColumns = statement.getColumns();
    // The cast assumes a Limitable statement; the GROUP BY list decides whether extra Id columns
    // may be added.
    ExpressionList<ColumnExpr> gpcolumns = ((Limitable) statement).getGroupBy();
    ArrayList<ColumnExpr> selectionList = new ArrayList<ColumnExpr>();

    if (selectColumns != null) {
      // Extra Ids are allowed only without GROUP BY and only when no date function and no * is
      // selected.
      boolean allSelected = (gpcolumns.size() == 0);
      Hashtable<String, String> distinctTables = new Hashtable<String,String>();
      
      for (ColumnExpr column : selectColumns) {
        selectionList.add(column);
        String scopeTable = column.getTableName();
        if (scopeTable != null) distinctTables.put(scopeTable, scopeTable);
        
        if (column instanceof FunctionExpr) {
          FunctionExpr function = (FunctionExpr) column;
          String f = function.getName().toUpperCase();
          for (String name : SoqlKeywords.DATE_FUNCTIONS) {
            if (name.equals(f)) {
              allSelected = false;
              break;
            }
          }
        } else if (column instanceof AllColumns) {
          allSelected = false;
        }
      }
      
      // select the Id of every joined table as well
      if (allSelected && fromTables.size() > 1) {
        // For a multi-table query such as FROM P JOIN Q, P.Id and Q.Id are appended to the working
        // selection, and are deduplicated against user columns below.
        for (QualifiedName fromTable : fromTables) { 
          selectionList.add(new ColumnField(fromTable,"Id"));
        }
      }
      
    }

    // Second pass: renders each selected item and sorts child-relationship columns into pcFields
    // for the nested query.
    if (statement instanceof Limitable && selectionList.size() > 0) {
      ArrayList<String> pcFields = new ArrayList<String>();
      ArrayList<String> addedFields = new ArrayList<String>();
      for (ColumnExpr column : selectionList) {
        if (column instanceof FieldRef) {
          continue;
        }

        if (column instanceof FunctionExpr) {
          FunctionExpr function = (FunctionExpr) column;
          /*
           * Each aggregate is added only once, keyed by its alias.
           */
          String functionAlias = DescribeUtil.getAlias(function);

          // addedFields is shared by aggregates (keyed by alias) and columns (keyed by lowercase
          // path), so each alias or path is written once.
          if (!addedFields.contains(functionAlias)) {

            // appendAggregate writes its own leading comma when the buffer already has text.
            appendAggregate(statement, function, selectFields, false);
            addedFields.add(functionAlias);
          }

        } else { // not Function, then field type
          // Outside joins the name is used as written; in joins it is replaced by the resolved
          // relationship path.
          ResolvedColumn resolved = new ResolvedColumn();
          resolved.qualifiedName = column.getName();
          
          if (isJoinQuery) {
            resolved = resolveColumn(column);
          }

          String fieldName = resolved.qualifiedName.toLowerCase();

          // Excluded fields are matched by lowercase path, so in a join the excludedFields entry
          // must be the resolved path.
          if (!addedFields.contains(fieldName)
              && !excludedFields.containsKey(fieldName)) {
            addedFields.add(fieldName);
            // getTableKey takes the first path segment; child columns resolve to "ChildTable.col",
            // whose key matches childRelationships.
            if ((isJoinQuery && childJoinCount > 0)
                && (childRelationships.containsKey(getTableKey(resolved.qualifiedName)))) {
              // this column needs to have a nested query since it applies to a
              // child relationship - record it
              pcFields.add(resolved.qualifiedName);
            } else { // this column is okay to add to the list without the
                      // nested query
              if (selectFields.length() > 0) {
                selectFields.append(",");
              }
              selectFields.append(resolved.qualifiedName);

              // Only in grouped join queries do table-qualified columns get an alias, e.g. table P
              // and column Name give "P_Name", which is 6 characters and therefore kept.
              if (((Limitable) statement).getGroupBy() != null
                  && ((Limitable) statement).getGroupBy().size() > 0
                  && StringUtil.isEmpty(column.getTableName()) == false && isJoinQuery) {
                /*
                 * Names longer than 25 characters get a numbered GroupField
                 * alias; advance the counter when one was used.
                 */
                String alias = aliasFor(column.getTableName() + '_' + column.getName(),
                    groupFieldCounter);
                // A name such as "LineItemTable_UnitPriceField" (28 characters) becomes
                // "GroupField1", and the counter then moves to 2; buildOwnerFilters applies the
                // same numbering rule.
                if (StringUtil.equalsIgnoreCase(alias, "GroupField" + groupFieldCounter)) {
                  groupFieldCounter++;
                }

                selectFields.append(" " + alias);
              }
            }
          }
        }
      }

      /*
       * Also select the join filter column from the other table when it has
       * not been selected yet.
       */
      ColumnExpr filterColumn = this.findFilterColumn();
      // findFilterColumn returns null unless there is exactly one join whose condition is a
      // comparison.
      if (filterColumn != null && statement != null
          && ((Limitable) statement).getJoins() != null
          && ((Limitable) statement).getJoins().size() > 0) {
        // The filter column is resolved like any selected column, so it is compared against
        // addedFields by the same lowercase path.
        ResolvedColumn resolved2 = this.resolveColumn(filterColumn);
        String filterColumnName = resolved2.qualifiedName.toLowerCase();
        if (!addedFields.contains(filterColumnName)) {
          /*
           * This filter column has not already been selected so let's determine
           * if this column is from a child table.
           */
          if ((childJoinCount > 0)
              && (childRelationships.containsKey(getTableKey(resolved2.qualifiedName)))) {
            /*
             * The column is from a child table so we put this in another set for
             * processing.
             */
            pcFields.add(resolved2.qualifiedName);
          } else {
            /*
             * Add the column when an INNER join condition refers to both its
             * table and its owning table.
             */
            for (JoinClause joinClause : ((Limitable) statement).getJoins()) {
              // Each join condition is read as a single comparison; buildJoinRelation has already
              // rejected compound conditions.
              ComparisonExpr compareExpr = (ComparisonExpr) joinClause.getCondition();

              String leftTable = compareExpr.getLeftName();
              String rightTable = compareExpr.getRightName();

              // The text before the first dot is lowercased, e.g. "C.PId" becomes "c", and is
              // compared with the column's table and its owning table.
              String leftTableName = StringUtil.split(leftTable.toLowerCase(),
                  false, ".")[0];
              String rightTableName = StringUtil.split(rightTable.toLowerCase(),
                  false, ".")[0];

              // The column is added only when an INNER join's condition names both its owning
              // table and its own table.
              if ((leftTableName.equals(resolved2.ownerTable.toLowerCase()) || rightTableName.equals(resolved2.ownerTable.toLowerCase()))
                  && (leftTableName.equals(resolved2.table.toLowerCase()) || rightTableName.equals(resolved2.table.toLowerCase()))
                  && JoinType.INNER == joinClause.getJoinType()) {
                selectFields.append(",").append(resolved2.qualifiedName);
                break;
              }
            }
          }
        }
      }

      /*
       * If we have no fields then there is no parent table column specified -
       * this is not allowed in a join query.
       */
      if (selectFields.length() == 0) {
        // For example, a query that selects only child-table columns reaches this with nothing in
        // the main list.
        throw new ApiException(
            "InvalidJoin",
            "You must select at least one column from each of the join tables. No column from "
                + tableName + " was selected.");

      }

      // One nested SELECT is written for each child relationship; pcFields holds the child columns
      // of all relationships, so each is filtered by its prefix.
      if (childJoinCount > 0) {
        Enumeration<String> e = childRelationships.keys();
        while (e.hasMoreElements()) {
          String relationship = e.nextElement();
          if (pcFields.size() > 0) {
            /*
             * Add a nested query over the child relationship with the child
             * columns, its criteria and its order.
             */
            if (selectFields.length() > 0) {
              selectFields.append(",");
            }
            // For child table C with relationship Cs under base P, selecting C.Name gives ", (
            // SELECT C.Name FROM P.Cs WHERE ... ORDER BY ... ) ".
            selectFields.append(" ( SELECT ");
            int count = 0;

            for (String column : pcFields) {
              // The key is the lowercase child table name, so a column belongs here when its
              // lowercased path starts with that name.
              if (column.toLowerCase().startsWith(relationship)) {
                if (count++ != 0) {
                  selectFields.append(", ");
                }
                selectFields.append(column);
              }
            }
            selectFields.append(" FROM " + tableName + "."
                + childRelationships.get(relationship));

            // extractCriteria compares qualifiers ignoring case, so the lowercase key still
            // matches "C.x" conditions.
            ExtractedCriteria extracted = extractCriteria(relationship,
                whereCriteria);
            StringBuilder where = new StringBuilder();

            if (extracted != null) {
              // The nested WHERE is always rendered with issoql false, so unsupported comparisons
              // are dropped silently instead of raising an error.
              appendCriteria(extracted.criteria, where, (Limitable) statement, false,
                  false);
            }
            String whereStr = where.toString();
            // strip the enclosing parentheses
            if (whereStr.length() > 2) {
              whereStr = whereStr.substring(1, whereStr.length() - 1);
              selectFields.append(" WHERE " + whereStr);
            }

            // buildOrderByFor keeps only ORDER BY columns whose owning table is this child table.
            String orderBy = buildOrderByFor(relationship);
            if (!orderBy.equals("")) {
              selectFields.append(" ORDER BY " + orderBy);
            }
            selectFields.append(" ) ");
          }
        }
      }

      // This is checked after the list is built, so the error is raised before anything is cached.
      if (isJoinQuery && gpcolumns != null && gpcolumns.size() > 0
          && childJoinCount > 0) {
        throw new ApiException(
            "InvalidQuery",
            "GROUP BY clause cannot be used with parent-to-child relationship (join) queries. Switch the order of tables in your query to use the child-to-parent relationship.");
      }
    }

    // "*" is the result when no columns were selected or the statement is not a Limitable.
    if (selectFields.length() == 0) {
      selectFields.append("*");
    }
    cachedSelectList = selectFields.toString();
    return cachedSelectList;
  }

  public String buildOrderBy() throws ApiException {
    this.init();
    // With the base table as scope, columns of the base table and of parent lookups are kept,
    // because resolveColumn gives both the base table as owner, while child columns are dropped.
    return buildOrderByFor(tableName);
  }

  public String getStartDate() throws ApiException {
    Criteria criteria;
    // Dates are parsed only for TableQuery statements and only until a value is set; a single
    // checkGetDeleted pass fills both startDate and endDate.
    if (statement instanceof TableQuery
        && ((startDate == null) || startDate.equals(""))) {
      this.init();
      criteria = this.whereCriteria;
      // checkGetDeleted also validates the WHERE shape, so calling a getter can raise
      // InvalidGetDeletedQuery.
      checkGetDeleted(
          criteria,
          this.describeFields(
              (String) null,
              (String) null,
              statement.getTableName()));
    }
    return startDate;
  }

  public String getEndDate() throws ApiException {
    if (statement instanceof TableQuery
        && ((endDate == null) || endDate.equals(""))) {
      this.init();
      checkGetDeleted(
          this.whereCriteria,
          describeFields(
              (String) null,
              (String) null,
              statement.getTableName()));
    }
    return endDate;
  }

  public String buildGroupByClause() throws ApiException {

    String groupBySection = "";
    init();

    // The cast assumes a Limitable; a null GROUP BY yields an empty string.
    ExpressionList<ColumnExpr> groupColumns = ((Limitable) statement).getGroupBy();
    if (groupColumns != null) {
      for (int i = 0; i < groupColumns.size(); i++) {
        if (groupColumns.get(i) instanceof ColumnField) {
          ColumnField fld = (ColumnField) groupColumns.get(i);
          String fldName = fld.getName();
          /*
           * Reject fields that are described as not groupable.
           */
          if (fieldInfos != null) {
            for (ColumnInfo info : fieldInfos) {
              if (StringUtil.equalsIgnoreCase(info.getName(), fldName)) {
                // Only the literal "false" rejects a field; a missing attribute lets the field
                // through.
                if ("false".equals(info.getAttribute(
                    "other:isgroupable"))) {
                  throw new ApiException("500",
                      "Field '{0}' can not be grouped in a query call.",
                      fldName);
                }
                // Only the first describe entry with a matching name is checked.
                break;
              }
            }
          }
          // In joins the grouped column is written as its relationship path, e.g. "P.Owner.Name".
          if (isJoinQuery) {
            ResolvedColumn resolved = resolveColumn(fld);
            fldName = resolved.qualifiedName;
          } else {
            fldName = fld.getName();
          }

          // Columns are separated by ", ", while function entries below use "," without a space.
          if (groupBySection.equals("")) {
            groupBySection += fldName;
          } else {
            groupBySection += ", " + fldName;
          }
        } else if (groupColumns.get(i) instanceof FunctionExpr) {
          // Grouping functions are matched by their uppercased full name against
          // GROUP_DATE_FUNCTIONS, and any other function is an error.
          boolean fnFound = false;
          /* Check functions are only date functions. */
          String functionName = ((FunctionExpr) groupColumns.get(i)).getFullName()
              .toUpperCase();
          for (int j = 0; j < SoqlKeywords.GROUP_DATE_FUNCTIONS.length; j++) {
            if (SoqlKeywords.GROUP_DATE_FUNCTIONS[j].equals(functionName)) {
              fnFound = true;
              break;
            }
          }
          /* Any function other than date function will lead to an error. */
          if (!fnFound) {
            throw ErrorFactory.createException(
                "500",
                "Only date aggregate functions are allowed as grouping expressions.",
                new Object[0]);
          }
          StringBuilder groupFunColumn = new StringBuilder();
          // appendFunction renders the arguments recursively, so its column arguments are resolved
          // in joins too.
          appendFunction(groupFunColumn,
              (FunctionExpr) groupColumns.get(i));
          if (groupBySection.equals("")) {
            groupBySection += groupFunColumn.toString();
          } else {
            groupBySection += "," + groupFunColumn.toString();
          }
        }
      }
    }
    return groupBySection;
  }

  public boolean isReportQuery() throws ApiException {
    this.init();

    // Calls init first and then depends only on the statement type.
    if (statement instanceof AggregateReport) {
      return true;
    }
    return false;
  }

  /**
   * Returns the side of the single join condition that does not belong to the base table, or null.
   */
  public ColumnExpr findFilterColumn() throws ApiException {
    ColumnExpr right = null;
    if (statement instanceof Limitable) {
      ExpressionList<JoinClause> conditions = ((Limitable) statement)
          .getJoins();

      if (statement instanceof Limitable
          && conditions != null
          && conditions.size() == 1) {
        JoinClause jClause = conditions.get(0);
        // The result of removeJoinCriteria is discarded here, so this call changes no state of
        // this mapper.
        if (jClause.getCondition() == null) {
          removeJoinCriteria(statement.getWhere(), conditions);
        }
        if (jClause.getCondition() != null
            && jClause.getCondition() instanceof ComparisonExpr) {
          ComparisonExpr expr = (ComparisonExpr) jClause.getCondition();
          ColumnExpr left = (ColumnExpr) expr.getLeft();
          right = (ColumnExpr) expr.getRight();

          String baseTableName = statement.getTableName();

          /* 
           * If the left side of the comparison belongs to the base table the
           * right side is the filter column, otherwise the left side is.
           */
          String leftName = left.getFullName();
          // Prefix test on the full name: with base P and condition "C.PId = P.Id", the left side
          // "c.pid" does not start with "p", so C.PId is returned; for "P.Id = C.PId" the right
          // side, C.PId, is kept.
          if (!leftName.toLowerCase().startsWith(baseTableName.toLowerCase())) {
            right = left;
          }
        }
      }
    }
    return right;
  }

  /**
   * Produces "name=alias" pairs, one per distinct table in order of first appearance, plus bare
   * child relationship names.
   */
  public String buildJoinColumnList() throws ApiException {
    this.init();

    // build the column list and aliases for each column pair
    ArrayList<String> tableNames = new ArrayList<String>();
    Hashtable<String, String> tableColumns = new Hashtable<String, String>();

    for (int i = 0; i < joinRelations.size(); i++) {
      JoinRelation join = joinRelations.get(i);

      // The names are reversed: fromTable is listed as the "child" entry, and a parent join's
      // table is listed under its relationship name, so P joined through lookup R to Q (alias q)
      // gives "P=p,R=q".
      String parentTableName = join.joinTable.getName();
      String childTableName = join.fromTable.getName();
      if (join.isChild == false) {
        parentTableName = join.relationshipName;
      }

      if (!tableColumns.containsKey(childTableName)) {
        tableColumns.put(childTableName, childTableName + "="
            + join.fromTable.getAlias());
        tableNames.add(childTableName);
      }

      if (!tableColumns.containsKey(parentTableName)) {
        tableColumns.put(parentTableName, parentTableName + "="
            + join.joinTable.getAlias());
        tableNames.add(parentTableName);
      }

      // A child join also adds the relationship name alone, e.g. "P=p,C=c,Cs".
      if (join.isChild == true) {
        String childRelationName = join.childRelationship;
        if (!tableColumns.containsKey(childRelationName)) {
          tableColumns.put(childRelationName, childRelationName);
          tableNames.add(childRelationName);

        }
      }
    }

    StringBuilder columns = new StringBuilder();
    for (String tableName : tableNames) {
      if (columns.length() > 0) {
        columns.append(",");
      }
      columns.append(tableColumns.get(tableName));
    }

    return columns.toString();
  }

  public boolean hasInnerChildRelation() throws ApiException {
    this.init();
    return hasInnerChildRelation;
  }

  public boolean hasInnerParentRelation() throws ApiException {
    this.init();
    return hasInnerParentRelation;
  }

  /**
   * Builds "path=alias.column;" entries that map resolved owner, who and what paths and
   * grouped-column aliases back to the source columns; the whole result is lowercased.
   */
  public String buildOwnerFilters() throws ApiException {
    init();
    int groupFieldCounter = 1;
    ArrayList<String> addedColumns = new ArrayList<String>();
    ExpressionList<ColumnExpr> columnList = (ExpressionList<ColumnExpr>) statement.getColumns();
    if (columnList == null) {
      columnList = new ExpressionList<ColumnExpr>();
    }
    StringBuilder ownerCols = new StringBuilder();
    // FieldRef items are skipped; a function adds "alias=text;" and then goes through the column
    // checks as well.
    for (ColumnExpr column : columnList) {
      if (column instanceof FieldRef) {
        continue;
      }
      if (column instanceof FunctionExpr) {
        ownerCols.append(DescribeUtil.getAlias((FunctionExpr) column) + "="
            + column.getText() + ";");
      }
      // Deduplicated by full name, which is recorded only when a mapping branch ran.
      if (!addedColumns.contains(column.getFullName())) {
        if (isJoinQuery && StringUtil.isEmpty(column.getTableName()) == false) {
          String field = resolveColumn(column).qualifiedName.toLowerCase();
          // For a resolved path "case.owner.name" written through alias c, the entry is
          // "owner.name=c.name;" after the final lowercasing.
          if (field.contains("owner.")) {
            ownerCols.append(field.substring(field.indexOf("owner")) + "="
                + column.getTable().getAlias() + "." + column.getName() + ";");
          } else if (field.contains("who.")) {
            ownerCols.append(field.substring(field.indexOf("who")) + "="
                + column.getTable().getAlias() + "." + column.getName() + ";");
          } else if (field.contains("what.")) {
            ownerCols.append(field.substring(field.indexOf("what")) + "="
                + column.getTable().getAlias() + "." + column.getName() + ";");
          }
          addedColumns.add(column.getFullName());
        }

        /*
         * Map the alias of each grouped join column to its table alias and
         * column name.
         */
        if (hasGroupBy && isJoinQuery == true) {
          ExpressionList<ColumnExpr> groupByColumns = ((Limitable) statement).getGroupBy();

          if (groupByColumns != null && groupByColumns.size() > 0
              && StringUtil.isEmpty(column.getTableName()) == false) {

            String field = aliasFor(column.getTableName() + '_' + column.getName(),
                groupFieldCounter);
            ownerCols.append(field + "=" + column.getTable().getAlias() + "."
                + column.getName() + ";");
            /*
             * Advance the counter when a numbered GroupField alias was used.
             */
            if (StringUtil.equalsIgnoreCase(field, "GroupField" + groupFieldCounter)) {
              groupFieldCounter++;
            }
            addedColumns.add(column.getFullName());
          }
        }
      }
    }

    return ownerCols.toString().toLowerCase();
  }

  /**
   * Maps "x__r" to "<field>value</field>" for each selected column named "x__r.field" that carries
   * a value expression; names are lowercased first.
   */
  public Hashtable<String, String> getRelationNameMap() {
    Hashtable<String, String> relNameMap = new Hashtable<String, String>();
    for (int x = 0; x < statement.getColumns().size(); x++) {
      String fieldName = ((ColumnExpr) statement.getColumns().get(x)).getName();
      fieldName = fieldName.toLowerCase();

      // only "relation__r.field" names
      if (fieldName.indexOf("__r.") > 0
          && (fieldName.indexOf("__r.") + 3 == fieldName.indexOf("."))
          && fieldName.length() > fieldName.indexOf(".") + 1) {
        String fldName = fieldName
            .substring(0, fieldName.indexOf('.'));
        String QName = fieldName.substring(fldName.length() + 1);

        String alias = "";
        // Any failure while reading the value leaves the alias empty, and the column is then
        // skipped.
        try {
          alias = ((ColumnExpr) statement.getColumns().get(x)).getValueExpression().getValue().getString("");
        } catch (Exception Ex) {
        }
        if (!alias.equals("")) {
          // Only the field part is XML-escaped; the value is inserted as read.
          relNameMap.put(fldName, StringUtil.format("<{0}>{1}</{0}>",
              new String[] { StringUtil.escapeXml(QName), alias }));
        }
      }
    }

    return relNameMap;
  }

  public ExpressionList<ColumnItem> getCreateColumns() throws ApiException {
    // Any exception while reading the DDL columns becomes a ParseException, and other statement
    // types get an empty list.
    if (statement instanceof CreateTableStatement) {
      try {
        ExpressionList<ColumnItem> ddlColumns = ((CreateTableStatement) statement)
            .getColumns();
        return ddlColumns;
      } catch (Exception ex) {
        throw new ParseException("Create table exception: "
            + ExceptionUtils.getMessage(ex));
      }
    }

    return new ExpressionList<ColumnItem>();
  }

  public ExpressionList<ColumnItem> getAlterColumns() throws ApiException {
    // Same contract as getCreateColumns, reading the columns of the ALTER clause.
    if (statement instanceof AlterTableStatement) {
      try {
        ExpressionList<ColumnItem> ddlColumns = ((AlterTableStatement) statement)
            .getAlteration().getColumns();
        return ddlColumns;
      } catch (Exception ex) {
        throw new ParseException("Alter table exception: "
            + ExceptionUtils.getMessage(ex));
      }
    }

    return new ExpressionList<ColumnItem>();
  }

  public SourceNode getAlterSourceNode() throws ParseException {
    SourceNode node = null;
    // Unlike the column getters, this throws for any statement other than ALTER TABLE instead of
    // returning an empty result.
    if (statement instanceof AlterTableStatement) {
      node = ((AlterTableStatement) statement).getAlteration()
          .getRoot();
    } else {
      throw new ParseException("Invalid statement type");
    }

    return node;
  }

  private String[] splitFieldAttribute(ColumnInfo fieldInfo,
                                         String attributeName)
      throws ApiException {
    String resultsSet[] = new String[0];
    // An absent attribute gives an empty array, so the parallel-list checks in findJoinRelation
    // compare zero lengths.
    if (fieldInfo.getAttribute(attributeName) != null) {
      resultsSet = StringUtil.splitList(fieldInfo.getAttribute(
          attributeName), false);
    }
    return resultsSet;
  }

  /**
   * Returns its argument unchanged, so joins and columns keep the alias written in the query.
   */
  public static QualifiedName resolveTable(QualifiedName queryTable) {
    // a table keeps its alias: the columns of the query name the table by it
    return queryTable;
  }

  private JoinRelation findJoinRelation(QualifiedName fromTable,
                                               QualifiedName joinTable,
                                               ComparisonExpr joinCriteria,
                                               JoinType joinType)
      throws ApiException {

    // Starts as not found; the four rules below may set it, and buildJoinRelation rejects a
    // relation that stays not found.
    JoinRelation join = new JoinRelation();

    String parentTableName = fromTable.getName();
    String childTableName = joinTable.getName();

    join.found = false;
    join.joinType = joinType;
    join.fromTable = fromTable;
    join.joinTable = joinTable;

    Vector<String> tables = new Vector<String>();
    tables.add(parentTableName);
    tables.add(childTableName);
    // Both tables are described in one call, and the map keys are lowercase names.
    Hashtable<String, ColumnInfo[]> fieldMap = describeTables(
        null, null, tables);

    ColumnInfo[] parentFieldInfo = fieldMap.get(parentTableName
        .toLowerCase());
    ColumnInfo[] childFieldInfo = fieldMap.get(childTableName
        .toLowerCase());

    // The relation lists are read from the first describe entry of each table, as parallel
    // comma-style lists split by splitFieldAttribute.
    String[] childTables = splitFieldAttribute(parentFieldInfo[0],
        "childtables");
    String[] childTables2 = splitFieldAttribute(childFieldInfo[0],
        "childtables");
    String[] tableFields = splitFieldAttribute(parentFieldInfo[0],
        "childtableRelatedFields");
    String[] tableFields2 = splitFieldAttribute(childFieldInfo[0],
        "childtableRelatedFields");
    String[] relationNames = splitFieldAttribute(parentFieldInfo[0],
        "RelationshipNames");
    String[] relationNames2 = splitFieldAttribute(childFieldInfo[0],
        "RelationshipNames");

    // childtables and RelationshipNames must line up entry by entry, because the rules index them
    // with the same counter.
    if (childTables.length != relationNames.length
        || childTables2.length != relationNames2.length) {
      throw new ApiException("InternalError",
          "Unable to get the child tables and the relationship necessary to execute a join query.");
    }

    Hashtable<String, String> childTablesMap = new Hashtable<String, String>();
    Hashtable<String, String> childTablesMap2 = new Hashtable<String, String>();

    for (int count = 0; count < tableFields.length; count++) {
      childTablesMap.put(tableFields[count], childTables[count]);
    }

    for (int count = 0; count < tableFields2.length; count++) {
      childTablesMap2.put(tableFields2[count], childTables2[count]);
    }

    String relationType = capturedValues.get("SFRealtionshipType");

    // split out the condition as the left and right side from the join
    ColumnExpr left = null;
    ColumnExpr right = null;

    // Orients the condition so that left is the from-table side; when neither qualifier equals the
    // from-table name exactly, both stay null and only the foreign-key rules run.
    if (joinCriteria != null) {
      ColumnExpr lft = (ColumnExpr) joinCriteria.getLeft();
      ColumnExpr rght = (ColumnExpr) joinCriteria.getRight();
      if (parentTableName.equals(lft.getTableName())) {
        left = lft;
        right = rght;
      } else if (parentTableName.equals(rght.getTableName())) {
        left = rght;
        right = lft;
      }
    }

    // Determine if the join column of the parent table is a child table
    // related field of the joined table
    String tableField = null;
    // Rule one: the join table lists the from table as a child through the left join column, so
    // the from table looks up the join table, a parent relation named by that column's
    // relationshipName attribute.
    if (left != null) {
      tableField = left.getName();
      for (int count = 0; count < tableFields2.length; count++) {
        if (tableField.equals(tableFields2[count])
            && parentTableName.equalsIgnoreCase(childTables2[count])) {
          for (ColumnInfo info : parentFieldInfo) {
            if (tableField.equalsIgnoreCase(info.getName())) {
              join.found = true;
              join.relationshipName = info.getAttribute(
                  "relationshipName");
              join.namePointing = StringUtil.toBoolean(
                  info.getAttribute("namepointing"),
                  false);

              /*
               * This means that this condition is representative of a
               * relationship and is not a child relationship
               */
              join.isChild = false;
              break;
            }
          }
          break;
        }
      }

      // Otherwise determine if the join column of the joined table is a
      // child table related field of the parent table.
      if (join.relationshipName == null) {
        String rightField = right.getName();
        for (int count = 0; count < tableFields.length; count++) {
          if (rightField.equals(tableFields[count])
              && childTableName.equalsIgnoreCase(childTables[count])
              && !StringUtil.isEmpty(relationNames[count])) {
            join.found = true;
            join.childRelationship = relationNames[count];

            /* The relationship represents a child relationship. */
            join.isChild = true;
            break;
          }

        }
      }
    }

    // if we didn't find a relationship using the related fields then try to
    // find it using the foreign key
    if (join.relationshipName == null && join.childRelationship == null) {
      for (ColumnInfo info : parentFieldInfo) {
        String referenceTo = info.getAttribute("referenceto");

        if ((tableField != null && !tableField.equalsIgnoreCase(info.getName()))
            || StringUtil.isEmpty(referenceTo)) {
          continue;
        }
        if (referenceTo.toLowerCase().contains(childTableName.toLowerCase())) {
          join.relationshipName = info.getAttribute("relationshipName");

          join.namePointing = StringUtil.toBoolean(
              info.getAttribute("namepointing"), false);

          /* The relationship does not represent a child relationship. */
          join.found = true;
          join.isChild = false;
          break;
        }
      }

      /*
       * if we didn't find a foreign key, or a parent-to-child relationship is
       * requested, look for the child relationship in Salesforce's definition
       */
      if (join.relationshipName == null
          || (relationType != null && relationType.equalsIgnoreCase("ParentToChild"))) {
        join.relationshipName = null;

        for (int count = 0; count < childTables.length; count++) {
          if (childTables[count].trim().equalsIgnoreCase(childTableName)
              && !relationNames[count].trim().equals("")) {
            join.childRelationship = relationNames[count].trim();
            join.found = true;
            join.isChild = true;
            break;
          }
        }
      }
    }

    return join;
  }

  /**
   * By default a parent column's alias mapping carries its relationship name.
   */
  private ResolvedColumn resolveColumn(ColumnExpr column)
      throws ApiException {
    return this.resolveColumn(column, false);
  }

  /**
   * Builds table, column, path, alias mapping and owning table, starting from "table.column" with
   * the base table used for unqualified columns, then overwrites them for each relation whose from
   * or join alias equals the column's alias.
   */
  private ResolvedColumn resolveColumn(ColumnExpr column, boolean noQualifyColumn)
      throws ApiException {
    ResolvedColumn reCol = new ResolvedColumn();

    reCol.table = column.getTableName();

    // Unqualified columns are matched against relations through the base table's alias.
    String baseTable = statement.findTable(tableName).getAlias();
    if (reCol.table == null) {
      reCol.table = tableName;
    }

    reCol.column = column.getName();
    reCol.ownerTable = "";
    reCol.qualifiedName = reCol.table + "." + reCol.column;

    String selectFrom = baseTable;
    if (column.getTable() != null) {
      selectFrom = column.getTable().getAlias();
    }

    String colName = column.getName();

    for (JoinRelation relation : joinRelations) {

      // From-side column, e.g. base P and column Name, gives "P.Name" with mapping "Name=P_Name".
      if (selectFrom.equalsIgnoreCase(relation.fromTable.getAlias())) { // left side

        reCol.qualifiedName = (resolveRelationName(relation, tableName))
            + '.' + colName;
        reCol.aliasMapping = colName + '=' + relation.fromTable.getName()
            + "_" + colName;
        reCol.ownerTable = relation.fromTable.getName();
      }

      if (selectFrom.equalsIgnoreCase(relation.joinTable.getAlias())) {
        // Child column of table C through relationship Cs gives "C.Name" with mapping
        // "Cs_records_Name=C_Name", and C is the owner.
        if (relation.isChild) { // child type
          reCol.qualifiedName = relation.joinTable.getName() + "." + colName;
          reCol.aliasMapping = (relation.childRelationship + "_records_" + colName) + '='
              + (relation.joinTable.getName()) + '_'
              + colName;
          reCol.ownerTable = relation.joinTable.getName();
        } else { // parent type
          // Name-pointing relations limit the columns to the fixed set in checkOwnerColumn.
          if (relation.namePointing == true) {
            checkOwnerColumn(colName, relation.relationshipName, tableName);
          }
          // Parent column through relationship R from base P gives "P.R.Name"; the owner is the
          // from table, which is why base-scoped ORDER BY keeps parent columns.
          reCol.qualifiedName = resolveRelationName(relation, tableName)
              + '.' + relation.relationshipName + '.' + colName;
          
          if ( noQualifyColumn == true )  {
            reCol.aliasMapping = colName + '='
                + (relation.joinTable.getName()) + '_'
                + colName;
          }
          else {
            reCol.aliasMapping = (relation.relationshipName + '_' + colName) + '='
            + (relation.joinTable.getName()) + '_'
            + colName;
          }
          reCol.ownerTable = relation.fromTable.getName();
        }
      }
    }

    return reCol;

  }

  private void checkOwnerColumn(String colName, String relation,
                                String tableName) throws ApiException {
    // Compared in lowercase against a fixed list, and the error message shows the lowercased name.
    colName = colName.toLowerCase();
    if (!(colName.equals("alias") || colName.equals("email")
        || colName.equals("firstname") || colName.equals("isactive")
        || colName.equals("lastname") || colName.equals("lastreferencedate")
        || colName.equals("lastvieweddate") || colName.equals("name")
        || colName.equals("nameoralias") || colName.equals("phone")
        || colName.equals("profileid") || colName.equals("recordtypeid")
        || colName.equals("title") || colName.equals("type")
        || colName.equals("userroleid") || colName.equals("username"))) {
      throw new ParseException("The column " + colName
          + " is not available for the relationship " + relation + " on table "
          + tableName + ".");
    }

  }

  private String resolveRelationName(JoinRelation joinRelation, String baseName) {
    String parentName = joinRelation.fromTable.getName();

    // When the from table is not the base, the first relation joining to that table that has a
    // relationship name supplies the prefix; otherwise the table name is kept.
    if (!baseName.equalsIgnoreCase(parentName)) {
      for (JoinRelation cRine : this.joinRelations) {
        if (cRine.joinTable.getName().toLowerCase().equals(
            parentName.toLowerCase())) {
          if (cRine.relationshipName == null) {
            continue;
          }
          parentName = cRine.relationshipName;
          break;
        }
      }
    }

    return parentName;
  }

  /**
   * Every join is resolved against the base table, not against the table joined before it.
   */
  private void initJoins(Limitable statement) throws ApiException {
    QualifiedName fromTable = resolveTable(statement.getTable());
    ExpressionList<JoinClause> joins = statement.getJoins();

    for (int index = 0; index < joins.size(); index++) {
      JoinType joinType = joins.get(index).getJoinType();

      JoinRelation join = buildJoinRelation(fromTable, joins.get(index));

      if (join.isChild) // child relationship
      {
        if (joinType == JoinType.INNER) hasInnerChildRelation = true;

        childJoinCount++;
        // Keyed by lowercase join table name, which matches the first segment of child column
        // paths.
        childRelationships.put(join.joinTable.getName().toLowerCase(), join.childRelationship);
      }
      else { // parent relationship
        if (joinType == JoinType.INNER) hasInnerParentRelation = true;
      }
      joinRelations.add(join);
    }
  }

  /**
   * Validates one JOIN: compound conditions and FULL joins are rejected, a missing condition
   * leaves only the foreign-key rules, and no matching relationship is an error.
   */
  public JoinRelation buildJoinRelation(QualifiedName fromTable,
                                              JoinClause joinClause)
      throws ApiException {

    QualifiedName joinTable = resolveTable(joinClause.getTable());

    Criteria joinCriteria = joinClause.getCondition();
    JoinType joinType = joinClause.getJoinType();

    ComparisonExpr beCriteria = null;
    if (joinCriteria != null) {
      if (!(joinCriteria instanceof ComparisonExpr)) {
        throw new ApiException("InvalidJoin",
            "Only one criteria may be specified for a join condition.");
      }
      beCriteria = (ComparisonExpr) joinCriteria;
    }

    if (joinType == JoinType.FULL) {
      throw new ApiException("InvalidJoin",
          "Salesforce does not support FULL joins. There is no valid relationship from table "
              + fromTable.getName() + " to " + joinTable.getName()
              + " for the join condition specified in the query.");
    }

    JoinRelation join = findJoinRelation(fromTable, joinTable,
        beCriteria, joinType);

    if (!join.found) {
      throw new ApiException(
          "InvalidJoin",
          "Salesforce allows you to join based on a relationship between tables. There is no valid relationship from table "
              + fromTable.getName() + " to " + joinTable.getName()
              + " for the join condition specified in the query.");

    }
    return join;
  }

  /**
   * Step order matters: fromTables must be set before removeJoinCriteria, because isRedundantJoin
   * runs inside it; for joins the WHERE is then recomputed from the raw tree, replacing the first
   * result.
   */
  private void init() throws ApiException {
    if (statement instanceof Limitable) {
      if (initialized) return;

      Limitable select = (Limitable) statement;

      whereCriteria = extractJoinFreeCriteria(select.getWhere());
      tableName = statement.getTableName();
      fromTables = collectFromTables(statement);
      if (select.getJoins() != null && select.getJoins().size() > 0) {
        isJoinQuery = true;
        whereCriteria = removeJoinCriteria(select.getWhere(), select.getJoins());
        // initJoins also fills childRelationships and childJoinCount, which the select, WHERE and
        // ORDER BY builders read.
        initJoins((Limitable) statement);
      }
      if (select != null
          && select.getGroupBy() != null
          && select.getGroupBy().size() > 0) {
        hasGroupBy = true;
      }
      // The flag is set last, after the join state is complete.
      initialized = true;
    } else if (statement instanceof TableQuery) {
      // TableQuery statements only need the table and the raw WHERE, which checkGetDeleted reads.
      tableName = statement.getTableName();
      whereCriteria = statement.getWhere();
    }
  }
  
  private ExpressionList<QualifiedName> collectFromTables(ParsedStatement statement) {
    ExpressionList<QualifiedName> tables = new ExpressionList<QualifiedName>();
    
    // Base table first, then join tables in clause order; the join list is assumed non-null for
    // Limitable statements.
    if (statement.getTable() != null) tables.add(resolveTable(statement.getTable()));
    
    if (statement instanceof Limitable) {
      for (JoinClause join: ((Limitable) statement).getJoins()) {
        QualifiedName resolved = resolveTable(join.getTable());
        if (resolved != null) tables.add(resolved);
      }
    }
    
    return tables;
  }

  /**
   * Renders ORDER BY for one scope; in joins only columns owned by scopeName are kept, while
   * functions are always kept.
   */
  private String buildOrderByFor(String scopeName) throws ApiException {
    StringBuilder orderByClause = new StringBuilder();

    if (statement == null) {
      // do nothing
    } else {
      Limitable selectQuery = (Limitable) statement;
      if (selectQuery.getOrderBy() != null) {
        /*
         * This is the list of ColumnExpr in the Order By Expression
         */
        for (SortOrderItem sortItem : selectQuery.getOrderBy()) {
          ColumnExpr orderColumn = ((ColumnExpr) sortItem.getExpression());

          if (orderColumn instanceof FunctionExpr) {
            StringBuilder fromFunction = new StringBuilder();
            this.appendFunction(fromFunction, (FunctionExpr) orderColumn);

            if (orderByClause.length() > 0) {
              orderByClause.append(",");
            }
            orderByClause.append(fromFunction.toString());

            // Functions show only DESC, while columns always get an explicit ASC or DESC.
            if (sortItem.getOrder() == SortOrder.Desc) {
              orderByClause.append(" DESC");
            }
          } else {
            String orderByColumnName = orderColumn.getName();

            // in a join only the columns of the given table are used; another table's column is
            // left out with its NULLS order
            if (isJoinQuery) {
              // Owner comparison ignores case, e.g. scope "C" keeps "C.Name" but drops "P.Name".
              ResolvedColumn resolved = resolveColumn(orderColumn);
              if (resolved.ownerTable.toLowerCase().equals(
                  scopeName.toLowerCase())) {
                orderByColumnName = resolved.qualifiedName;
              } else {
                continue;
              }
            }

            if (!orderByColumnName.equals("")) {
              if (orderByClause.length() > 0) {
                orderByClause.append(", ");
              }

              orderByClause.append(orderByColumnName);
              orderByClause.append(" "
                  + (sortItem.getOrder() == SortOrder.Asc ? "ASC" : "DESC"));
            }
          }

          // "ORDER BY p.Name DESC NULLS LAST" in a join becomes "P.Name DESC NULLS LAST"; a
          // dropped column also loses its NULLS part through continue.
          if (sortItem.hasNullsOrder()) {
            orderByClause.append(" NULLS "
                + (sortItem.isNullsFirst() ? "FIRST" : "LAST"));
          }
        }
      }
    }

    return orderByClause.toString();
  }

  /**
   * Writes ",NAME(args) alias" and changes the function's argument list in place, so later renders
   * see the rewritten arguments.
   */
  public void appendAggregate(ParsedStatement pSQL, FunctionExpr function,
                     StringBuffer sql, boolean issoql) throws ApiException {
    if (sql.length() > 0) {
      sql.append(",");
    }

    String functionName = function.getName();
    if ("COUNT".equals(functionName.toUpperCase())) {
      // COUNT() and COUNT(*) or COUNT(literal) all become COUNT(Id).
      if (function.getArguments().size() == 0)
      {
        // if no parameter, use COUNT(Id)
        function.getArguments().add(new ColumnField("Id"));
      }
      else if (function.getArguments().size() == 1)
      {
        // special parameter
        Expression parm = function.getArguments().get(0);
        if (parm instanceof AllColumns || parm instanceof BoundValue)
        {
          // overwrite * or any value with Id
          function.getArguments().clear();
          function.getArguments().add(new ColumnField("Id"));
        }
        else if (parm instanceof FunctionExpr)
        {
          // distinct? COUNT(DISTINCT x) -> COUNT_DISTINCT(x)
          FunctionExpr distinct = (FunctionExpr)parm;
          // Any inner function other than DISTINCT is rejected for COUNT.
          if (!"DISTINCT".equals(distinct.getName().toUpperCase()))
            throw new ApiException(
                  "Distinct",
                  distinct.getName()
                + " cannot be used with COUNT, only DISTINCT is allowed.");

          // With issoql false, COUNT(DISTINCT x) is written COUNT_DISTINCT(x); with it true, the
          // DISTINCT function stays as the argument.
          if (!issoql)
          {
            // jdbc query supports COUNT_DISTINCT()
            functionName = "COUNT_DISTINCT";
            function.getArguments().clear();
            if (distinct.getArguments().size() > 0)
            {
              Expression parmDistinct = distinct.getArguments().get(0);
              function.getArguments().add(parmDistinct);
            }
            else
              function.getArguments().add(new ColumnField("Id"));
          }
          // else soql query do not support COUNT(DISTINCT)
        }
      }
    }

    boolean firstField = true;
    for (Expression pExpr : function.getArguments())
    {
      // Each argument must be a column, or a DISTINCT inside COUNT; the test reads the original
      // name, which is still COUNT after the rename.
      if (!(pExpr instanceof ColumnExpr)
            // COUNT(DISTINCT ...) is allowed
          && !(   function.getName().toUpperCase().equals("COUNT")
               && pExpr instanceof FunctionExpr
               && ((FunctionExpr)pExpr).getName().toUpperCase().equals("DISTINCT")))
      {
        throw new ParseException(
              "Only column names may be specified as inputs for server side formulas.");
      }
      ColumnExpr colExpr = (ColumnExpr) pExpr;
      String strColName = colExpr.getName();

      // A nested function is rendered on its own and its alias cut off at the last ")", e.g.
      // "DISTINCT(P.Name) alias" becomes "DISTINCT(P.Name)".
      if (colExpr instanceof FunctionExpr)
      {
        // Support functions inside functions: the inner one stands as an argument, NAME(args)
        // without its alias
        StringBuffer inner = new StringBuffer();
        appendAggregate(pSQL, (FunctionExpr) colExpr, inner, issoql);
        strColName = inner.substring(0, inner.lastIndexOf(")") + 1);
      }
      else if (isJoinQuery) {
        ResolvedColumn resolved = resolveColumn(colExpr);
        // In parent-to-child joins an aggregate over a child column is an error.
        if (childJoinCount > 0
              && childRelationships.containsKey(getTableKey(resolved.qualifiedName)))
          throw new ParseException(
                "Aggregations on the Child table in Parent to Child queries are not supported by Salesforce.");

        strColName = resolved.qualifiedName;
      }

      if (!firstField)
        sql.append(",");

      // The name and "(" are written before the first argument only; MINDATE is written as MIN.
      if (firstField)
      {
        if (functionName.equalsIgnoreCase("MINDATE"))
          sql.append("MIN(");
        else
          sql.append(functionName + "(");
        firstField = false;
      }
      sql.append(strColName);
    }
    sql.append(") ");
    sql.append(DescribeUtil.getAlias(function));
  }

  /**
   * Returns the part of the tree whose leaf conditions qualify their left column with tableName,
   * or null when there is none; for P, "P.x = 1 AND Q.y = 2" gives "P.x = 1".
   */
  private ExtractedCriteria extractCriteria(String tableName,
                                                   Expression expr)
      throws ApiException {
    if (expr == null) {
      return null;
    }

    ExtractedCriteria extracted = new ExtractedCriteria();

    // does this table appear in this expression or any of its sub-expressions
    extracted.tableName = tableName;

    if (expr instanceof CompoundCriteria) {
      CompoundCriteria bIntAnd = (CompoundCriteria) expr;
      ExtractedCriteria left = extractCriteria(tableName, bIntAnd.getLeft());
      ExtractedCriteria right = extractCriteria(tableName, bIntAnd.getRight());

      if (bIntAnd.getOperator() == LogicalOperator.And) {
        if (left != null && left.tableName.equals(tableName)) {
          if (right != null && right.tableName.equals(tableName)) {
            if (left.tableName.equals(tableName)
                && right.tableName.equals(tableName)) {
              // both sides refer to this table
              extracted.criteria = new CompoundCriteria(left.criteria,
                  LogicalOperator.And, right.criteria);
            } else {
              // some other combination of table1 and table2
              extracted = null;
            }
          } else if (left != null && left.tableName.equals(tableName)) {
            // only left is on table1
            extracted = left;
          } else {
            // only right is on table 1
            extracted = null;
          }
        } else if (right != null && right.tableName.equals(tableName)) {
          // only right is on table 1
          extracted = right;
        } else {
          // neither is on table 1
          extracted = null;
        }
      } else if (bIntAnd.getOperator() == LogicalOperator.Or) {
        /*
         * if and only if either both or none refer to the specified table can
         * the OR be kept.
         */
        if (left == null && right == null) {
          // An OR is kept only when both sides match, and mixing tables, e.g. "P.x = 1 OR Q.y =
          // 2", throws.
          extracted = null;
        } else if (left != null && right != null) {
          extracted.criteria = new CompoundCriteria(left.criteria, LogicalOperator.Or,
              right.criteria);
        } else {
          throw new ApiException(
              "InvalidJoinCriteria",
              "You cannot use the OR operator between conditions of two different tables.");
        }
      }
    } else // leaf condition
    {
      // Everything that is not a compound is read as a comparison, and isColumnNamed matches the
      // qualifier ignoring case.
      ComparisonExpr condExpr = (ComparisonExpr) expr;
      if (isColumnNamed(tableName, condExpr)) {
        extracted.criteria = condExpr;
      } else {
        extracted = null;
      }
    }

    return extracted;
  }

  /**
   * Drops join conditions from top-level AND chains; an OR subtree or a NOT is kept whole, so a
   * join condition inside one stays.
   */
  private Criteria removeJoinCriteria(Expression expr,
                                             ExpressionList<JoinClause> tables)
      throws ApiException {
    if (expr == null) {
      return null;
    }

    if (expr instanceof CompoundCriteria) {
      CompoundCriteria bIntAnd = (CompoundCriteria) expr;

      if (bIntAnd.getOperator() == LogicalOperator.And) {
        /*
         * Only top level AND conditions may be trimmed - the removal of an inner
         * join condition may impact the outcome of the complete set of
         * criteria.
         */
        Criteria left = removeJoinCriteria(bIntAnd.getLeft(), tables);
        Criteria right = removeJoinCriteria(bIntAnd.getRight(), tables);
        if (left == null) {
          return right;
        }

        if (right == null) {
          return left;
        }

        return new CompoundCriteria(left, LogicalOperator.And, right);
      }

      return (Criteria) expr;

    }

    if (expr instanceof NotCriteria) {
      return (Criteria) expr;
    }

    // assume leaf condition
    ComparisonExpr condExpr = (ComparisonExpr) expr;
    // With Q joined, "p.Id = q.PId AND p.Name = 'x'" reduces to "p.Name = 'x'".
    if (isRedundantJoin(condExpr, this.fromTables, tables)) {
      return null;
    }
    return condExpr;
  }

  /**
   * Walks top-level ANDs like removeJoinCriteria, but removes comparisons on excluded fields and
   * records their values.
   */
  private Criteria extractJoinFreeCriteria(Expression expr)
      throws ApiException {
    if (expr == null) {
      return null;
    }

    if (expr instanceof CompoundCriteria) {
      CompoundCriteria criteria = (CompoundCriteria) expr;
      if (criteria.getOperator() == LogicalOperator.And) {
        /*
         * Only top level AND conditions may be trimmed - the removal of an
         * inner join condition may impact the outcome of the complete set of
         * criteria.
         */
        Criteria left = extractJoinFreeCriteria(criteria
            .getLeft());
        Criteria right = extractJoinFreeCriteria(criteria
            .getRight());

        if (left == null) {
          return right;
        }

        if (right == null) {
          return left;
        }

        return new CompoundCriteria(left, LogicalOperator.And, right);
      }
      return (Criteria) expr;
    }

    if (expr instanceof NotCriteria) {
      return (Criteria) expr;
    }

    // assume leaf condition
    try {
      // A leaf must be a comparison with a column on the left and a value on the right; any
      // exception while reading it becomes a ParseException.
      ComparisonExpr condExpr = (ComparisonExpr) expr;
      String relationshipField = ((ColumnExpr) condExpr.getLeft()).getName();
      String relationshipValue = condExpr.getRight().getValue().getString(
          (String) null);

      if (excludedFields.containsKey(relationshipField.toLowerCase())) {
        capturedValues.put(relationshipField, relationshipValue);
        return null;
      }

      return condExpr;
    } catch (Exception ex) {
      throw new ParseException(ExceptionUtils.getMessage(ex));
    }

  }

  /**
   * Splits "T.col" on dots; in joins anything other than exactly two parts is an error.
   */
  private String[] splitColumnName(String columnName) throws ApiException {
    String[] columnNames = new String[0];
    if (columnName != null) {
      columnNames = StringUtil.split(columnName, true,".");
    }
    if (columnNames.length != 2 && isJoinQuery) {
      throw new ApiException("InvalidJoinColumn",
          "Column references in join queries should be of the form (Table|Alias).ColumnName. The name " + columnName + " is incorrect.");
    }

    return columnNames;
  }

  /**
   * Maps an alias to its table name, ignoring case; a name that matches no alias is returned
   * unchanged.
   */
  private static String resolveTableAlias(String desc,
                                    ExpressionList<QualifiedName> fromTables) {
    String resolvedTableName = desc;
    for (QualifiedName qName : fromTables) {
      if (qName.getAlias().equalsIgnoreCase(desc)) {
        resolvedTableName = qName.getName();
        break;
      }
    }
    return resolvedTableName;
  }

  /**
   * True only for a ColumnField on the left whose qualifier equals columnName, ignoring case.
   */
  private static boolean isColumnNamed(String columnName,
                                              ComparisonExpr condExpr)
      throws ApiException {
    boolean columnNamed = false;
    // true only if the left side is a column qualified with the given name
    if (condExpr.getLeft() instanceof ColumnField) {
      ColumnField column = (ColumnField) condExpr.getLeft();
      columnNamed = column.getTableName().equalsIgnoreCase(columnName);
    }
    return columnNamed;
  }
  
  private boolean isRedundantJoin(ComparisonExpr join, 
                                  ExpressionList<QualifiedName> tables,
                                  ExpressionList<JoinClause> joins) 
    throws ApiException {
    
    boolean isRedundant = false;
    
    // Only an unnegated equality between two qualified columns can be a join condition.
    if (join.getOperator() == ComparisonOperator.EQUAL) {
      Expression leftExpr = join.getLeft();
      Expression rightExpr = join.getRight();
      
      if (leftExpr instanceof ColumnField && rightExpr instanceof ColumnField) {
        if (!join.isNegated()) {
          try {
            ColumnInfo[] left = null;
            ColumnInfo[] right = null;
            String leftName = ((ColumnField) leftExpr).getTableName();
            String rightName = ((ColumnField) rightExpr).getTableName();
            String leftColumn = ((ColumnField) leftExpr).getName();
            String rightColumn = ((ColumnField) rightExpr).getName();
            
            if (leftName != null)  {
              // Both qualifiers must describe to non-null results before the join tables are
              // checked.
              left = describeFields(null,null,leftName);
            }
            if (rightName != null) {
              right = describeFields(null,null,rightName);  
            }
            
            if (left != null && right != null) {
              for (JoinClause joinClause: joins) {
                // this condition is on a join table
                if (leftName.equals(joinClause.getTableName()) || rightName.equals(joinClause.getTableName())) {
                  isRedundant = true;
                }
              }
            }
          }
          catch (Exception e) {
            throw new ParseException(ExceptionUtils.getMessage(e));
          }
        }
      }
    }
    
    return isRedundant;
  }

  private void appendCriteria(Criteria expression,
                                     StringBuilder outBuffer,
                                     Limitable selectQuery,
                                     boolean negation,
                                     boolean issoql) throws ApiException {
    // WHERE overload, with having fixed to false.
    appendCriteria(expression, outBuffer, selectQuery, negation, false, issoql);
  }

  /**
   * Renders a criteria tree, with NOT pushed down: NOT (a = 1 AND b = 2) becomes "((a != 1) OR (b
   * != 2))".
   */
  private void appendCriteria(Criteria expression,
                                     StringBuilder outBuffer,
                                     Limitable selectQuery,
                                     boolean negation,
                                     boolean having, boolean issoql)
      throws ApiException {

    if (expression == null) return;

    if (expression instanceof CompoundCriteria) {
      CompoundCriteria bIntAnd = (CompoundCriteria) expression;
      StringBuilder statement = new StringBuilder();
      StringBuilder left = new StringBuilder();
      StringBuilder right = new StringBuilder();

      // NOT (a AND b) is (NOT a OR NOT b), and the other way round
      appendCriteria((Criteria) bIntAnd.getLeft(), left,
          selectQuery, negation, having, issoql);
      appendCriteria((Criteria) bIntAnd.getRight(), right,
          selectQuery, negation, having, issoql);
      String andStmt = "";

      // The operator flips under negation: AND with negation gives OR, and OR with negation gives
      // AND.
      if ((bIntAnd.getOperator() == LogicalOperator.And) != negation) {
        andStmt = "AND";
      } else {
        andStmt = "OR";
      }

      // The connector appears only when both sides rendered; a single side is wrapped alone, e.g.
      // "((a = 1))".
      if (left.length() != 0 && right.length() != 0) {
        andStmt = " " + andStmt + " ";
      } else {
        andStmt = "";
      }

      if (left.length() != 0 || right.length() != 0) {
        statement.append("(").append(left).append(andStmt).append(right).append(
            ")");
      }

      // an OR with a missing side is dropped
      if ((bIntAnd.getOperator() == LogicalOperator.And) != negation
          || !StringUtil.isEmpty(andStmt)) {
        outBuffer.append(statement);
      }
    } else if (expression instanceof NotCriteria) {
      // capture the negation and invert
      appendCriteria((Criteria) ((NotCriteria) expression).getOperand(),
          outBuffer, selectQuery, !negation, having, issoql);
    } else {
      ComparisonExpr condExpr = (ComparisonExpr) expression;
      if (!having) {
        appendComparison(condExpr, outBuffer, negation, issoql);
      } else {
        appendHavingCriterion(condExpr, outBuffer);
      }
    }
  }

  private void appendHavingCriterion(ComparisonExpr condExpr,
                                            StringBuilder having)
      throws ApiException {
    /* Processing Function on the left side of the expression. */
    Expression originalLeft = condExpr.getLeft();
    // The left side must be an aggregate with exactly one column argument; values and * are
    // rejected.
    if (originalLeft instanceof FunctionExpr) {
      having.append(((FunctionExpr) originalLeft).getName());
      having.append("(");

      if (((FunctionExpr) originalLeft).getArguments().size() == 1) {
        Expression originalRight = ((FunctionExpr) originalLeft)
            .getArguments().get(0);
        if (originalRight instanceof AllColumns
            || originalRight instanceof BoundValue) {
          throw new ApiException(
              "sql:having",
              "The HAVING clause cannot aggregate functions with values/wildcards.");
        }

        ColumnExpr aggColumn = (ColumnExpr) ((FunctionExpr) originalLeft)
            .getArguments().get(0);
        String name = aggColumn.getName();
        // In joins the aggregated column is written as its path, e.g. "COUNT(a.Id) > 5" becomes
        // "COUNT(P.Id) > 5".
        if (isJoinQuery) {
          ResolvedColumn resolved = resolveColumn(aggColumn);
          name = resolved.qualifiedName;
        }
        having.append(name);
        having.append(")");

        // IS and IS NOT map to "= null" and "!= null"; other right-hand values are written as
        // read, without quoting.
        String operator = condExpr.getOperatorText();
        if (operator.equals("IS")) {
          having.append(" = null ");
        } else if (operator.equals("IS NOT")) {
          having.append(" != null ");
        } else {
          having.append(" ");
          having.append(condExpr.getOperatorText());
          having.append(" ");
          try {
            String fieldValueString = condExpr.getRight().getValue().getString(
                "");
            having.append(fieldValueString);
          } catch (Exception ex) {
            throw new ApiException("sql:having",
                ExceptionUtils
                    .getMessage(ex));
          }
        }
      } else {
        throw new ApiException(
            "sql:having",
            "The HAVING clause can only have aggregate funtions with one parameter in criteria.");
      }
    } else {
      throw new ApiException(
          "sql:having",
          "The HAVING clause can only have aggregate functions in the criteria.");
    }
  }
  
  /**
   * Writes "NAME(a, b)"; arguments that are not functions, columns or bound values are left out.
   */
  private void appendFunction(StringBuilder sql, FunctionExpr function) throws ApiException {
    String functionName = function.getName();
    sql.append(functionName + "(");
    
    for (int nextParm = 0; nextParm < function.getArguments().size(); nextParm++) {
      if (nextParm > 0) {
        sql.append(", ");
      }
          
      this.appendOperand(function.getArguments().get(nextParm), sql);              
    }
    
    sql.append(")");  
  }
  
  private void appendOperand(Expression parm, StringBuilder sql) throws ApiException {
    if (parm instanceof FunctionExpr) {
      this.appendFunction(sql, (FunctionExpr)parm);
    }
    else if (parm instanceof ColumnField) {
      ColumnField column = (ColumnField)parm;

      String name = column.getName();
      if (isJoinQuery) {
        ResolvedColumn resolved = resolveColumn(column);
        name = resolved.qualifiedName;
      }
      
      sql.append(name);
    }
    else if (parm instanceof BoundValue) {
      // Bound values are written as their literal text.
      sql.append(((BoundValue)parm).getLiteral());
    }
  }

  /**
   * Renders one comparison as "(column op value)", choosing quoting and formatting from the
   * column's described type.
   */
  private void appendComparison(ComparisonExpr condExpr,
                                       StringBuilder sql, boolean negation,
                                       boolean issoql)
      throws ApiException {

    if (condExpr == null) return;
    
    String column = condExpr.getLeftName();
    ResolvedColumn resolved = null;
    ColumnInfo[] columnInfos = null;
    boolean isFunction = false;
    boolean add = true;
    String functionName = null;
    ColumnInfo targetInfo = null;

    Expression originalLeft = condExpr.getLeft();
    // A function on the left is kept only when it is a date function; any other makes add false,
    // which drops the comparison or raises an error when issoql is set.
    if (originalLeft instanceof FunctionExpr) {
      StringBuilder functionNameBuilder = new StringBuilder();
      
      this.appendFunction(functionNameBuilder, (FunctionExpr)originalLeft);
      
      if (isDateFunction((FunctionExpr) originalLeft)) {
        functionName = ((FunctionExpr) originalLeft).getName();
        column = functionNameBuilder.toString();
        isFunction = true;
      } else {
        add = false;
      }
    } else {
      // In joins the column becomes its path, and the table named by its qualifier (or the base)
      // is described; otherwise the base table is described.
      if (isJoinQuery) {
        resolved = resolveColumn((ColumnExpr)condExpr.getLeft());
        String tableName = resolved.table;
        column = resolved.qualifiedName;
        columnInfos = describeFields(null,null,tableName);
      } else {
        column = condExpr.getLeftName();
        columnInfos = describeFields(null,null,statement.getTableName());
      }
    }

    // criteria on description are not sent
    if (column.equalsIgnoreCase("description")) {
      sql = new StringBuilder();
      add = false;
    }

    if (add) {
      sql.append("(");
      String operator = condExpr.getOperatorText();

      // NOT inverts a comparison: NOT a = 1 is a != 1
      String[] inverses = { "=", "!=", "<", ">=", ">", "<=" };
      int inverse = java.util.Arrays.asList(inverses).indexOf(operator);
      if (negation && inverse >= 0) {
        operator = inverses[inverse ^ 1];
      }

      // A negated LIKE is written as "(NOT col LIKE value)".
      if (operator.equals("LIKE") && negation) {
        sql.append("NOT ");
      }

      if ((operator.equals("IN") && negation)
          || operator.equals("NOT IN")) {
        operator = "NOT IN";
      }

      sql.append(column);
      // IS and IS NOT become "= null" or "!= null", swapped under negation.
      if (operator.equals("IS")) {
        if (!negation) {
          sql.append(" = null ");
        } else {
          sql.append(" != null ");
        }
      } else if (operator.equals("IS NOT")) {
        if (!negation) {
          sql.append(" != null ");
        } else {
          sql.append(" = null ");
        }
      } else {
        // Date functions except tolabel count as numbers, so their right-hand value is written
        // unquoted.
        String columnType = "string";
        /* Set column type to string for tolabel() */
        if (isFunction && !StringUtil.equalsIgnoreCase(functionName, "tolabel")) {
          columnType = "number";
        }
        boolean subQuery = false;
        boolean isInList = false;
        String rightExpr = null;

        if (!isFunction) {
          String columnNameFk = column;
          if (resolved != null)
            columnNameFk = resolved.column;

          // The int_dstype attribute of the matching describe entry, matched by bare column name,
          // sets the type used below.
          for (ColumnInfo info : columnInfos) {

            if (info.getName() != null
                && StringUtil.equalsIgnoreCase(info.getName(), columnNameFk)) {
              String columnTypeFk = info.getAttribute("int_dstype");

              if (columnTypeFk != null) {
                columnType = columnTypeFk.toLowerCase();
              }

              targetInfo = info;
              break;
            }
          }

          columnType = columnType.toLowerCase();

          try {
            Expression condRight = condExpr.getRight();
            // A subquery is built by a new mapper over that statement and written as "(SELECT cols
            // FROM T WHERE ...)"; the operator becomes IN and the type string, so nothing is
            // quoted.
            if (condRight instanceof SubqueryValue) {
              ReportQuery subqueryParsedSQL = ((SubqueryValue) condRight)
                  .getQuery();
              if (subqueryParsedSQL instanceof Limitable) {
                ColumnMapper builder = new ColumnMapper(
                    connectionSource,
                    (Limitable) subqueryParsedSQL);

                Connection connection = ((ResolveContext)connectionSource)
                    .getConnection((ParsedStatement) null);

                String whereClause = builder.buildWhereClause(issoql);
                String subSql = "(SELECT "
                    + builder.buildSelectColumns(connection,
                        subqueryParsedSQL)
                    + " FROM "
                    + subqueryParsedSQL.getTableName();
                if (whereClause != null
                    && !whereClause.equals("")) {
                  subSql = subSql
                      + " WHERE "
                      + builder.buildWhereClause(issoql);
                }
                subSql = subSql + ")";

                rightExpr = subSql;
                operator = "IN";
                columnType = "string";
                subQuery = true;
              }
            }

            // Plain values are read as trimmed text.
            if (rightExpr == null) {
              if (columnType.endsWith("datetime")
                  || columnType.endsWith("date")) {
                rightExpr = condExpr.getRight().getValue()
                    .getString("").trim();
              } else
              {
                rightExpr = condExpr.getRight().getValue()
                    .getString("").trim();
              }
            }
          } catch (Exception ex) {
            throw new ApiException("",
                ExceptionUtils
                    .getMessage(ex));
          }

          // Literal IN lists: non-date types give "(v1,v2)" with numbers raw and strings escaped;
          // date types become an OR chain, or an AND chain for NOT IN, of column equalities.
          if ((operator.equalsIgnoreCase("IN") || operator.equalsIgnoreCase("NOT IN"))
              && !subQuery) {
            isInList = true;
            boolean dateType = columnType.endsWith("datetime")
                || columnType.endsWith("date");
            boolean negateValue = operator.equalsIgnoreCase("NOT IN");

            StringBuffer fieldValueString = new StringBuffer();
            StringBuffer dateSql = new StringBuffer();

            if (!dateType) {
              fieldValueString.append("(");
            }

            try {
              if (condExpr.getRight() instanceof ValueList) {
                ValueList right2 = (ValueList) condExpr
                    .getRight();
                for (Expression right2Expr : right2.getValues()) {
                  BoundValue p = (BoundValue) right2Expr;
                  String value = p.getValue().getString("");

                  if (dateType) {
                    appendDateValue(dateSql, columnType,
                        value, negateValue, column);
                  } else {
                    if (dateSql.length() > 0) {
                      dateSql.append(",");
                    }

                    if (DataType.NUMBER == p.getValue()
                        .getType()) {
                      dateSql.append(value);
                    } else {
                      // After SqlEscaper.escape, any doubled single quote is replaced by a
                      // backslash-escaped quote.
                      dateSql
                          .append(SqlEscaper
                              .escape(value)
                              .replace("''",
                                  "\\'"));
                    }
                  }

                }
                fieldValueString.append(dateSql.toString());
              } else if (condExpr.getRight() instanceof ColumnField) {
                // Comparing with another column is rejected.
                throw new ParseException(
                    "The right criteria is a general column which does not supported in this version.");
              } else // single bound value
              {
                // A single value with IN is treated like a one-item list.
                BoundValue p = (BoundValue) condExpr.getRight();
                String value = p.getValue().getString("");

                if (dateType) {
                  appendDateValue(dateSql, columnType, value,
                      negateValue, column);
                  fieldValueString.append(dateSql);
                } else {
                  if (DataType.NUMBER == ((BoundValue) condExpr
                      .getRight()).getValue().getType()) {
                    fieldValueString.append(value);
                  } else {
                    fieldValueString.append(SqlEscaper.escape(
                        value).replace(
                        "''", "\\'"));
                  }
                }

              }

              if (!dateType) {
                fieldValueString.append(")");
              }
              rightExpr = fieldValueString.toString();
            } catch (Exception ex) {
              throw new ApiException("",
                  ExceptionUtils
                      .getMessage(ex));
            }
          }
        } else {
          try {
            rightExpr = condExpr.getRight().getValue().getString("").trim();
          } catch (Exception ex) {
            throw new ApiException("",
                ExceptionUtils
                    .getMessage(ex));
          }
        }
        // multi-select picklists use includes/excludes
        if ((operator.equals("IN") || operator.equals("NOT IN")
              || operator.equals("=") || operator.equals("!="))
            && targetInfo != null)
        {
          // Multi-select picklist columns use includes for IN or =, and excludes for NOT IN or !=.
          String targetType = targetInfo.getAttribute("sf_type");
          if (StringUtil.isEmpty(targetType) == false
              && targetType.equals("multipicklist"))
          {
            if (operator.equals("IN") || operator.equals("=")) operator = "includes";
            else                                               operator = "excludes";
          }
        }
        sql.append(" ").append(operator)
            .append(" ");

        if (columnType.endsWith("string") || columnType.endsWith("id")) {
          // If IN statement is present, previous code will return
          // rightExpr
          // surrounded by parenthesis.
          if (!(isInList || subQuery)) {
            // Empty string values are written as '' and others are escaped; lists and subqueries
            // are already formatted.
            if (StringUtil.isEmpty(rightExpr)) {
              rightExpr = "''";
            } else {
              rightExpr = SqlEscaper.escape(
                  rightExpr)
                  .replace("''", "\\'");
            }
          }
          
          String rightMatch = condExpr.getOperatorText();
          if ((   operator.equals("includes") 
               || operator.equals("excludes")) 
            && 
              (   rightMatch.equals("=") 
               || rightMatch.equals("!=")))
          {           
            // includes or excludes coming from = or != need list form, e.g. "(P.Tags includes
            // ('a'))".
            rightExpr = "(" + rightExpr + ")";
          }
          
          sql.append(rightExpr);
        } else if (columnType.endsWith("datetime")
            || columnType.endsWith("date")) {

          // For a date IN, everything after the opening "(" (column and operator) is removed, and
          // the OR chain already holding the column stands in its place.
          if (isInList) { // Date columns doesn't support IN statement in
                          // query.
                          // It's built with OR statements.
            sql
                .replace(sql.lastIndexOf("(") + 1,
                    sql.length(), "");
          } else {
            String tempStr = "";

            try {
              // Single date values are reformatted as date or date-time with zone; if parsing
              // fails the raw text is kept.
              DateParser dp = DateParser.parse(rightExpr,
                  false, true);

              if (columnType.endsWith("datetime"))
                tempStr = dp
                    .format("yyyy-MM-dd'T'HH:mm:sszzz");
              else if (columnType.endsWith("date"))
                tempStr = dp.format("yyyy-MM-dd");
            } catch (Exception ex) {

            }

            if (!tempStr.equals(""))
              rightExpr = tempStr;
          }
          sql.append(rightExpr);
        } else if (columnType.endsWith("boolean")) {
          // IN doesn't supported for booleans
          if (isInList) {
            // Booleans reject IN; any text not read as true becomes "false".
            throw new ApiException(
                "SFSQL",
                "The IN and NOT IN operators are supported with only string and number columns.");
          }
          boolean fieldValue = StringUtil.toBoolean(rightExpr, false);
          rightExpr = fieldValue ? "true" : "false";
          sql.append(rightExpr);
        } else {
          sql.append(rightExpr);
        }
      }

      sql.append(")");
    }

    // A dropped comparison is an error only when issoql is set; otherwise it is silently left out.
    if (!add && issoql) {
      throw new ApiException("Evaluation",
          "The specified criteria cannot be supported by SOQL.");
    }
  }

  private boolean isDateFunction(FunctionExpr function) {
    boolean isDate = false;
    for (String fn : SoqlKeywords.DATE_FUNCTIONS) {
      // Case-insensitive match against DATE_FUNCTIONS.
      if (StringUtil.equalsIgnoreCase(fn, function.getName())) {
        isDate = true;
        break;
      }
    }
    return isDate;
  }

  /**
   * Appends one "column = value" item, joined with OR, or "column != value" joined with AND when
   * negated, so NOT IN (x, y) gives "d != x AND d != y".
   */
  private void appendDateValue(StringBuffer sql,
                                      String columnType, String valueObj,
                                      boolean negateValue, String column) {
    String tempStr = "";
    try {
      DateParser dp = DateParser.parse(valueObj, false, true);

      if (columnType.endsWith("datetime"))
        tempStr = dp.format("yyyy-MM-dd'T'HH:mm:sszzz");

      else if (columnType.endsWith("date"))
        tempStr = dp.format("yyyy-MM-dd");
    } catch (ApiException le) {
    }
    // If parsing fails the raw value is kept, and empty values add nothing.
    if (!tempStr.equals(""))
      valueObj = tempStr;

    if (!StringUtil.isEmpty(valueObj)) {
      if (sql.length() > 0) {
        sql.append(negateValue ? " AND " : " OR ");
      }

      sql.append(column).append(negateValue ? " != " : " = ").append(
          valueObj);
    }
  }

  /**
   * Accepts only AND chains of comparisons on a replication time column using <, >, <= or >=, e.g.
   * "[time column] > a AND [time column] < b"; any OR or other leaf raises InvalidGetDeletedQuery.
   */
  private void checkGetDeleted(Criteria condExpr, ColumnInfo[] fieldInfos)
      throws ApiException {

    if (condExpr == null) return;

    if (condExpr instanceof CompoundCriteria) {
      CompoundCriteria bIntAnd = (CompoundCriteria) condExpr;
      // The left side is checked before the operator, so a left-side error is raised before an OR
      // is reported.
      checkGetDeleted((Criteria) bIntAnd.getLeft(),
          fieldInfos);

      switch (bIntAnd.getOperator()) {
        case Or:
          throw new ApiException(
              "InvalidGetDeletedQuery",
              "The GetDeleted query should be of the form: GETDELETED FROM TABLE WHERE [last updated column name] > DateTime AND [last updated column name] < DateTime;");

        default:
          checkGetDeleted((Criteria) bIntAnd.getRight(),
              fieldInfos);
          break;
      }
    } else // leaf condition
    {
      ComparisonExpr left = (ComparisonExpr) condExpr;

      String column = left.getLeftName();
      String operator = left.getOperatorText();

      String[] fieldNames = SoqlKeywords.CAPABILITIES
          .lookup(CapabilityKey.ReplicationTimeCheckColumns);
      boolean isVaildDateFiledName = false;
      if (fieldNames != null) {
        for (int i = 0; i < fieldNames.length; i++) {
          if (StringUtil.equalsIgnoreCase(column, fieldNames[i])) {
            isVaildDateFiledName = true;
            break;
          }
        }
      }

      if (isVaildDateFiledName) {
        if (operator.equals("<") || operator.equals(">")
            || operator.equals("<=") || operator.equals(">=")) {

          DateParser dp = null;
          String rExpr = null;
          String dateValue = "";
          try {
            rExpr = left.getRight().getValue().getString(
                (String) null);
          } catch (Exception ex) {
            throw new ApiException("",
                ExceptionUtils
                    .getMessage(ex));
          }

          // An unparsable date leaves the bound as an empty string, and later leaves overwrite
          // earlier bounds.
          try {
            dateValue = DateParser.parse(rExpr, false, true)
                .format("yyyy-MM-dd'T'HH:mm:sszzz");
          } catch (Exception e) {
          }

          if (operator.equals("<") || operator.equals("<="))
            this.endDate = dateValue;
          if (operator.equals(">") || operator.equals(">="))
            this.startDate = dateValue;
          return;
        }
      }

      throw new ApiException("InvalidGetDeletedQuery",
          "The GetDeleted query should be of the form: GETDELETED FROM TABLE WHERE [last updated column name] > DateTime AND [last updated column name] < DateTime;");

    }
  }

  /**
   * Read only by the groupability check in buildGroupByClause.
   */
  public void setFieldInfos(ColumnInfo[] columnInfo) {
    this.fieldInfos = columnInfo;
  }

  /**
   * Lowercase text before the first dot, e.g. "C.Name" gives "c"; a name with no dot, or one
   * starting with a dot, is returned whole.
   */
  private String getTableKey(String columnName) {
    int dot = columnName.indexOf(".");
    int splitchar = dot > 0 ? dot : columnName.length();

    return columnName.toLowerCase().substring(0, splitchar);

  }

  private String aliasFor(String field, int fieldtoprepend) {
    // A name of 25 characters is kept, while 26 or more gives "GroupField" plus the counter.
    if (field.length() <= 25) return field;
    else return "GroupField" + fieldtoprepend;
  }
  
  private ColumnInfo[] describeFields(String module, String table, String queriedTable) throws ApiException {
    Vector<String> tables = new Vector<String>();
    tables.add(queriedTable);

    Hashtable<String, ColumnInfo[]> tableDesc= describeTables(module,table,tables);
    // Returns null when the name is empty, because describeTables skips such names.
    return tableDesc.get(queriedTable.toLowerCase());
  }

  private Hashtable<String, ColumnInfo[]> describeTables(String module, String name, Vector<String> tables) throws ApiException {

    try {
      Hashtable<String, ColumnInfo[]> columnDetails = new Hashtable<String, ColumnInfo[]>();

      // Null or empty names are skipped, and keys are lowercased for case-insensitive lookups.
      for (String tableName: tables) {
        if (tableName != null && tableName.length() > 0) {
          ColumnInfo[] tableDetails = DescribeUtil.describeColumns(connectionSource, module, name, tableName);
          columnDetails.put(tableName.toLowerCase(),tableDetails);
        }
      }

      return columnDetails;
    } catch (Exception e) {
      // Any failure, including one from DescribeUtil, is wrapped as an ApiException with an empty
      // code.
      throw new ApiException("", ExceptionUtils.getMessage(e));
    }

  }
}

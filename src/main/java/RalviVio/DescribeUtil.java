package RalviVio;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Describes the data source's objects: their fields as ColumnInfos with the attributes the
 * query builder reads (sf_type, int_dstype, referenceto, relationshipName, namepointing,
 * other:isgroupable; on the first field also the object's childtables, childtableRelatedFields
 * and RelationshipNames, comma lists in step), and names aggregates.
 */
public final class DescribeUtil {
  /** The kind of a described item; none is told apart yet. */
  public enum Kind {
    UNKNOWN
  }

  private static final Map<String, ColumnInfo[]> DESCRIBED = new ConcurrentHashMap<String, ColumnInfo[]>();

  private DescribeUtil() {
  }

  /**
   * The fields of a table, asked of the service once per session (module and name are not
   * used by this data source).
   */
  public static ColumnInfo[] describeColumns(ConnectionSource settings, String module, String name,
      String table) throws FunctionException {
    try {
      return describeColumns(settings, table);
    } catch (FunctionException e) {
      // a session the service ended is made anew once, as SalesforceOperation.execute does
      if (ExceptionUtils.getMessage(e).contains("INVALID_SESSION_ID") && SessionUtils.reconnect(0, settings, null, null)) {
        return describeColumns(settings, table);
      }
      throw e;
    }
  }

  private static ColumnInfo[] describeColumns(ConnectionSource settings, String table) throws FunctionException {
    try {
      SalesforceSession session = SalesforceSession.get(settings);
      String key = session.getSessionId() + "|" + table.toLowerCase();
      ColumnInfo[] columns = DESCRIBED.get(key);
      if (columns == null) {
        columns = describe(session.call("describeSObject", "<urn:sObjectType>" + StringUtil.escapeXml(table)
            + "</urn:sObjectType>"));
        DESCRIBED.put(key, columns);
      }
      return columns;
    } catch (FunctionException e) {
      throw e;
    } catch (Exception e) {
      throw new FunctionException("describe", ExceptionUtils.getMessage(e));
    }
  }

  private static ColumnInfo[] describe(Element result) {
    String object = SalesforceSession.text(result, "name");
    List<String> childTables = new ArrayList<String>();
    List<String> childFields = new ArrayList<String>();
    List<String> relationships = new ArrayList<String>();
    List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
    for (Node n = result.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (!(n instanceof Element)) {
        continue;
      }
      Element e = (Element) n;
      if ("childRelationships".equals(e.getLocalName())) {
        childTables.add(SalesforceSession.text(e, "childSObject"));
        childFields.add(SalesforceSession.text(e, "field"));
        String relationship = SalesforceSession.text(e, "relationshipName");
        relationships.add(relationship == null ? "" : relationship);
      } else if ("fields".equals(e.getLocalName())) {
        String type = SalesforceSession.text(e, "type");
        String kind = kindOf(type);
        ColumnInfo c = new ColumnInfo(null, null, object, SalesforceSession.text(e, "name"), sqlType(kind), 0,
            true, "id".equals(type), false);
        c.setAttribute("sf_type", type);
        c.setAttribute("int_dstype", kind);
        c.setAttribute("other:isgroupable", SalesforceSession.text(e, "groupable"));
        c.setAttribute("namepointing", SalesforceSession.text(e, "namePointing"));
        StringBuilder references = new StringBuilder();
        for (Node r = e.getFirstChild(); r != null; r = r.getNextSibling()) {
          if ("referenceTo".equals(r.getLocalName())) {
            references.append(references.length() > 0 ? "," : "").append(r.getTextContent());
          }
        }
        if (references.length() > 0) {
          c.setAttribute("referenceto", references.toString());
          c.setAttribute("relationshipName", SalesforceSession.text(e, "relationshipName"));
        }
        columns.add(c);
      }
    }
    if (!columns.isEmpty()) {
      columns.get(0).setAttribute("childtables", String.join(",", childTables));
      columns.get(0).setAttribute("childtableRelatedFields", String.join(",", childFields));
      columns.get(0).setAttribute("RelationshipNames", String.join(",", relationships));
    }
    return columns.toArray(new ColumnInfo[0]);
  }

  /** The kind of value of a field type: string, id, boolean, int, double, date or datetime. */
  private static String kindOf(String type) {
    switch (type) {
      case "id": case "reference": return "id";
      case "boolean": return "boolean";
      case "int": return "int";
      case "double": case "currency": case "percent": return "double";
      case "date": return "date";
      case "datetime": return "datetime";
      default: return "string";
    }
  }

  private static int sqlType(String kind) {
    switch (kind) {
      case "boolean": return Types.BOOLEAN;
      case "int": return Types.INTEGER;
      case "double": return Types.DOUBLE;
      case "date": return Types.DATE;
      case "datetime": return Types.TIMESTAMP;
      default: return Types.VARCHAR;
    }
  }

  /** The fields of an object. */
  public static FieldDescription[] describeObject(ConnectionSource settings, String object) throws FunctionException {
    return describeColumns(settings, null, null, object);
  }

  /**
   * Makes the parameters of a statement the values its columns take: text given for a date or
   * time is read as one (in the format given, or as parse reads it).
   */
  public static void bindParameters(SqlStatement statement, ParameterList parameters, String dateTimeFormat) {
    for (Parameter p : parameters) {
      int type = p.getType();
      if ((type == Types.TIMESTAMP || type == Types.DATE) && p.getValue() instanceof String
          && !((String) p.getValue()).isEmpty()) {
        String text = (String) p.getValue();
        java.util.Date date;
        try {
          date = java.util.Date.from(java.time.OffsetDateTime.parse(text, java.time.format.DateTimeFormatter
              .ofPattern(dateTimeFormat.replace("zzz", "xxx").replace("fff", "SSS"))).toInstant());
        } catch (RuntimeException e) {
          DateParser parsed = DateParser.parse(text, false, false);
          date = parsed == null ? null : parsed.toDate();
        }
        if (date != null) {
          p.setValue(new java.sql.Timestamp(date.getTime()));
        }
      }
    }
  }

  public static Parameter findParameter(ParameterList parameters, String name) {
    return parameters.find(name);
  }

  /**
   * The name of an aggregate's result: its alias, or the function's name and its columns'
   * names joined by _, as COUNT_Id.
   */
  public static String getAlias(FunctionExpr function) {
    if (!StringUtil.isEmpty(function.getAlias())) {
      return function.getAlias();
    }
    StringBuilder alias = new StringBuilder(function.getName());
    for (Object argument : function.getArguments()) {
      if (argument instanceof ColumnField) {
        alias.append('_').append(((ColumnField) argument).getName());
      }
    }
    return alias.toString();
  }
}

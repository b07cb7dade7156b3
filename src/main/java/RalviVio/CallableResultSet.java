/*
 * Exposes the output parameters of a callable statement as named, readable columns. The
 * constructor turns each parameter with a non-zero direction into a column definition and picks a
 * value converter. getValue and getReturnValue read the raw value from the statement by the
 * column's index, then pass it through convert, which shapes it to the requested JDBC type.
 */
package RalviVio;

import java.sql.CallableStatement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CallableResultSet extends BaseResultSet implements ResultSetLike {
  private ParameterDefinition[] columns;
  private ValueConverter converter = null;

  public CallableResultSet(CallableStatement st, ParameterList params, JdbcConnector connector) throws Exception {
    super(st, connector);
    this.columns = buildColumns(params);
    // A converter supplied by the connector's source takes precedence; with no connector, or a
    // source that does not hold one, ValueConverter.DEFAULT is used.
    if (connector != null && connector.source instanceof ConverterHolder) {
      converter = ((ConverterHolder)connector.source).getConverter();
    } else {
      converter = ValueConverter.DEFAULT;
    }
  }

  @Override
  public ParameterDefinition[] getColumns() {
    return columns;
  }

  @Override
  public Object getValue(String name, int targetType) throws Exception {
    Object value = null;
    // Names match case-insensitively and the first match wins; an unknown name leaves value null,
    // which still goes through convert.
    for (int i = 0; i < columns.length; i++) {
      if (StringUtil.equalsIgnoreCase(name, columns[i].getName())) {
        value = statement.getObject(columns[i].getIndex());
        break;
      }
    }
    return convert(value, targetType);
  }

  @Override
  public Object getReturnValue(int targetType) throws Exception {
    Object value = null;
    // Parameter 1 is read only when the first column is an output named exactly RETURN_VALUE;
    // otherwise null is converted.
    if (columns.length > 0 && columns[0].getDirection() != 0 &&
      "RETURN_VALUE".equals(columns[0].getName())) {
      value = statement.getObject(1);
    }
    return convert(value, targetType);
  }

  private ParameterDefinition[] buildColumns(ParameterList params) {
    List collect = new ArrayList();
    if (params != null) {
      for (int i = 0; i < params.size(); i++) {
        Parameter p = params.get(i);
        // Input-only parameters are skipped, but i + 1 still counts them, so indexes stay JDBC
        // positions: for [in a, out b], b gets index 2.
        if (p.getDirection() != 0) {
          String param = p.getName();
          int type = p.getType();
          collect.add(new ParameterDefinition(i + 1, param, null, null,
            null, param, p.getDirection(), type, 2000, 2000, JdbcTypes.getTypeName(type),
            true, false, JdbcConnector.isSigned(type),
            null, null));
        }
      }
    }
    return collect.size() > 0 ? (ParameterDefinition[])collect.toArray(new ParameterDefinition[collect.size()]) :
      new ParameterDefinition[0];
  }

  protected Object convert(Object value, int targetType) throws Exception {
    if (value instanceof Date) {
      value = new DateParser((Date)value);
    }
    // VARCHAR returns the formatted string, -99 returns the raw value, and any other type formats
    // to a string and then parses that string into the target type.
    if (targetType == Types.VARCHAR) {
      return converter.format(value);
    } else if (targetType == -99) {
      return value;
    } else {
      String strValue = converter.format(value);
      return converter.parse(strValue, targetType, JdbcTypes.getTypeName(targetType));
    }
  }
}

/*
 * Keeps a row as lists of values per name in the inherited attributes map. Reads by name or index
 * turn the stored value into text. Writes by index pad the list with nulls. addField drops one
 * name or a group of names. apply fills in settings from a connection source only for names not
 * set yet, so values already in the row win.
 */
package RalviVio;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of named values kept as the attributes of a record.
 */
public class MapResultRow extends AttributeRecord implements ResultRow {
  @Override
  public String get(String name) {
    return getValue(name);
  }

  @Override
  public void setValue(String name, Object value) {
    // Replaces any earlier values of the name with a one-element list.
    List<Object> list = new java.util.Vector<Object>();
    list.add(value);
    attributes.put(name, list);
  }

  @Override
  public void put(String name, String value) {
    set(name, value);
  }

  @Override
  public String getField(String name, int index) {
    List<Object> list = attributes.get(name);
    // A name never set, or an index past the end of its list, reads as null rather than failing.
    Object v = list == null || index >= list.size() ? null : list.get(index);
    return v == null ? null : ValueConverter.DEFAULT.format(v);
  }

  @Override
  public void setField(String name, String value, int index) {
    List<Object> list = attributes.computeIfAbsent(name, n -> new java.util.Vector<Object>());
    // Pads with nulls so that set at the index cannot fail; for index 2 on an empty list, three
    // nulls are added first.
    while (list.size() <= index) {
      list.add(null);
    }
    list.set(index, value);
  }

  @Override
  public int getCount(String name) {
    return countValues(name);
  }

  @Override
  public List<String> getNames() {
    return new ArrayList<String>(attributes.keySet());
  }

  @Override
  public void addField(String group) {
    // A trailing * makes the group a case-insensitive prefix, so "Out*" removes "out1" and
    // "OUTER"; without it only the name itself goes, in any case.
    String prefix = group.endsWith("*") ? group.substring(0, group.length() - 1).toLowerCase() : null;
    // the null: flags empty the new: values, so they start afresh with them
    attributes.keySet().removeIf(n -> prefix == null ? n.equalsIgnoreCase(group) : n.toLowerCase().startsWith(prefix)
        || prefix.equals("new:") && n.toLowerCase().startsWith("null:"));
  }

  @Override
  public boolean isDone() {
    return StringUtil.toBoolean(get("done"), false);
  }

  @Override
  public void apply(ConnectionSource settings) {
    settings.getProperties().forEach((name, value) -> {
      if (!attributes.containsKey(name)) {
        set(name, value);
      }
    });
  }
}

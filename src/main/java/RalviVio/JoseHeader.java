package RalviVio;

import java.util.Vector;

/**
 * A JOSE header: the fields a subclass appends (appendFields), rendered as a JSON object by
 * toString.
 */
abstract class JoseHeader implements Cloneable {
  public void reset() {
  }

  /** Appends the fields of the header, in order. */
  protected abstract void appendFields(Vector fieldList);

  /** Appends a field: type 2 a string, 3 a number, 0 raw JSON. */
  protected void appendField(Vector fieldList, String name, String value, int type) {
    fieldList.add(new Object[] { name, value, type });
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  @Override
  public String toString() {
    Vector fields = new Vector();
    appendFields(fields);
    JsonDocument json = new JsonDocument(null, this);
    json.beginObject();
    for (Object o : fields) {
      Object[] f = (Object[]) o;
      json.put((String) f[0], (String) f[1], (Integer) f[2]);
    }
    json.endObject();
    return json.getText();
  }
}

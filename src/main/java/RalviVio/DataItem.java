package RalviVio;

import java.util.List;

/**
 * An item the data source describes: its text, its kind, its key column and its names.
 */
public interface DataItem {
  String getText();

  DescribeUtil.Kind getKind();

  FieldDescription getKey();

  List<String> getNames();

  void setText(String text);

  void setKind(DescribeUtil.Kind kind);

  void setKey(FieldDescription key);

  void setNames(List<String> names);
}

package RalviVio;

import java.util.ArrayList;
import java.util.List;

/**
 * A Reference of an XML signature: what it signs (the URI: "" for the whole document, "#id" for an
 * element), the transforms applied to it (with the PrefixList of an exclusive canonicalization),
 * and its digest.
 */
public class Reference {
  String uri = "";
  final List<String> transforms = new ArrayList<String>();
  String prefixes = "";
  String digestMethod = "";
  String digestValue = "";

  public Reference() {
  }

  public Reference(String uri) {
    this.uri = uri;
  }
}

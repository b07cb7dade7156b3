package RalviVio;

/**
 * An entry of an index: its id and its offset.
 */
class Element {
  int id;
  int offset;

  Element(int id, int offset) {
    this.id = id;
    this.offset = offset;
  }
}

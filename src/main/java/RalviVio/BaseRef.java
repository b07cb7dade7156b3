package RalviVio;

/**
 * A reference to a record at an offset of its owner's store, or standing alone without one.
 */
class BaseRef {
  protected RefOwner owner;
  protected int offset;

  BaseRef() {
  }

  BaseRef(RefOwner owner, int offset) {
    this.owner = owner;
    this.offset = offset;
  }
}

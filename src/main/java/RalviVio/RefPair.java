package RalviVio;

/**
 * A reference to the record at an offset of an owner's store, made from another reference.
 */
class RefPair extends BaseRef {
  RefPair(RefOwner owner, int offset) {
    super(owner, offset);
  }
}

/*
 * Reference to one long value, held in a field when there is no owner and otherwise at offset + 8
 * in the owner's storage.
 */
package RalviVio;

class RecordRef extends BaseRef {
  private long value;

  public RecordRef(RefOwner parent, int index) {
    super(parent, index);
  }

  public RecordRef() {
  }

  public long getValue() {
    if (owner == null) {
      return value;
    }
    return owner.readLong(offset + 8);
  }

  public void setValue(long value){
    if (owner == null) {
      this.value = value;
    } else {
      owner.writeLong(offset + 8, value);
    }
  }

  public static RefPair createRef(RecordRef ref) {
    return new RefPair(ref.owner, ref.offset);
  }

  public int advance(int incr) {
    // Records are 12 bytes apart, so offset 0 advanced by 2 becomes 24.
    offset += incr * 12;
    return offset;
  }
}

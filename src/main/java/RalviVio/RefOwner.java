package RalviVio;

/**
 * A store of records that references read and write by offset.
 */
interface RefOwner {
  long readLong(int offset);

  void writeLong(int offset, long value);
}

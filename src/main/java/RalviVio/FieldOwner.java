package RalviVio;

/**
 * What owns a field descriptor (FieldDef.owner); no member of it is called.
 */
public interface FieldOwner {
}

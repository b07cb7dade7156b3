package RalviVio;

/**
 * A child entry of a field descriptor (FieldDef.children); no member of it is called.
 */
public interface SubField {
}

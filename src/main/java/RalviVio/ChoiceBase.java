package RalviVio;

/**
 * One of several element types, chosen by the tag read; failed tells that it could not be read.
 */
public class ChoiceBase extends AsnElement {
  boolean failed;
}

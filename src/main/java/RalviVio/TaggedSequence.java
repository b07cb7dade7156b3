package RalviVio;

/**
 * The tagged value of a token.
 */
public class TaggedSequence extends AsnTaggedBody {
  public TaggedSequence(int tag) {
    super(tag);
  }
}

package RalviVio;

/**
 * A message digest (HashBase and its algorithms).
 */
public interface HashFunction {
}

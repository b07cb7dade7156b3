package RalviVio;

/**
 * Where a client's login stands.
 */
public enum HandshakeStage {
  SentScramble, Authenticated
}

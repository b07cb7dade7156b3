package RalviVio;

/**
 * Whether a session's bytes are plain, in a TLS handshake, or encrypted by TLS.
 */
public enum ChannelState {
  IDLE_STATE, HAND_SHAKE_STAGE, HAND_SHAKE_DONE_STAGE
}

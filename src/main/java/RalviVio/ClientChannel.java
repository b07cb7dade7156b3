package RalviVio;

/**
 * The channel to a client, which can switch to TLS.
 */
public interface ClientChannel {
  ChannelState getState();

  /**
   * Begins the TLS handshake with the client; later bytes are TLS records.
   */
  void startSsl() throws java.io.IOException;
}

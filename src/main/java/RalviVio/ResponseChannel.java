/*
 * Runs a session's bytes through TLS once it is switched on. startSsl must come before unwrap,
 * because unwrap uses the engine without checking it. unwrap keeps unfinished TLS records in a
 * buffer between calls and returns the decrypted application data. When the engine asks for its
 * own handshake records, unwrap answers through wrap, the same path write uses once an engine
 * exists. Every public method holds the object's lock, so the engine, that buffer and the state
 * change together.
 */
package RalviVio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

/**
 * A session's channel to its client: plain until the client asks for TLS, then TLS through an
 * SSLEngine made from the server's channel options. Bytes to the client leave through the
 * session's send.
 */
public class ResponseChannel implements ClientChannel {
  private final AbstractSession owner;
  private final AbstractServer.ChannelOptions options;
  private final AbstractSession sink;
  private SSLEngine engine;
  private ChannelState state = ChannelState.IDLE_STATE;
  /**
   * Holds client bytes the engine has not yet consumed, such as half of a TLS record, until the
   * next unwrap call; it starts empty.
   */
  private ByteBuffer incoming = ByteBuffer.allocate(0);

  public ResponseChannel(AbstractSession owner, AbstractServer.ChannelOptions options,
      AbstractSession sink) {
    this.owner = owner;
    this.options = options;
    this.sink = sink;
  }

  @Override
  public synchronized ChannelState getState() {
    return state;
  }

  @Override
  public synchronized void startSsl() throws IOException {
    // With no options or no SSL context, this throws before any engine is made, so write keeps
    // sending plain bytes.
    SSLContext context = options == null ? null : options.getSslContext();
    if (context == null) {
      throw new IOException("The server has no certificate for TLS.");
    }
    engine = context.createSSLEngine();
    engine.setUseClientMode(false);
    engine.setNeedClientAuth(options.isAuthenticateClients());
    engine.beginHandshake();
    state = ChannelState.HAND_SHAKE_STAGE;
  }

  /**
   * Takes TLS records from the client: handshake records are answered, and the application data
   * of the others is returned.
   */
  public synchronized byte[] unwrap(byte[] bytes, int offset, int length) throws IOException {
    // Puts the leftover bytes ahead of the new ones: 5 leftover and 100 new give one 105-byte
    // buffer, flipped for reading.
    ByteBuffer all = ByteBuffer.allocate(incoming.remaining() + length);
    all.put(incoming).put(bytes, offset, length).flip();
    incoming = all;
    // The output buffer starts at the session's application buffer size or twice the input length,
    // whichever is larger.
    ByteBuffer plain = ByteBuffer.allocate(Math.max(engine.getSession().getApplicationBufferSize(), length * 2));
    while (true) {
      SSLEngineResult.HandshakeStatus hs = engine.getHandshakeStatus();
      if (hs == SSLEngineResult.HandshakeStatus.NEED_TASK) {
        for (Runnable task = engine.getDelegatedTask(); task != null; task = engine.getDelegatedTask()) {
          task.run();
        }
      } else if (hs == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
        // Wrapping empty input makes the engine produce its next handshake record, which wrap
        // sends straight to the client.
        wrap(new byte[0], 0, 0);
      } else {
        SSLEngineResult r = engine.unwrap(incoming, plain);
        if (r.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
          // The decrypted bytes so far are copied into a buffer of twice the capacity, and the
          // loop tries the unwrap again.
          ByteBuffer larger = ByteBuffer.allocate(plain.capacity() * 2);
          plain.flip();
          plain = larger.put(plain);
        } else if (r.getStatus() != SSLEngineResult.Status.OK) {
          // Any status other than OK or overflow, such as an underflow on a partial record, ends
          // the loop; the unread bytes stay in incoming.
          break;
        }
      }
      if (state == ChannelState.HAND_SHAKE_STAGE
          && engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
        state = ChannelState.HAND_SHAKE_DONE_STAGE;
      }
      // The loop stops only when all input is consumed and the engine needs neither a wrap nor a
      // delegated task.
      if (!incoming.hasRemaining() && engine.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.NEED_WRAP
          && engine.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.NEED_TASK) {
        break;
      }
    }
    // Copies only the unread bytes into a fresh buffer, so the next call's remaining() counts just
    // those.
    incoming = ByteBuffer.wrap(Arrays.copyOfRange(incoming.array(), incoming.position(), incoming.limit()));
    return Arrays.copyOf(plain.array(), plain.position());
  }

  /**
   * Sends bytes to the client: encrypted once TLS is on, else as they are.
   */
  public synchronized void write(byte[] bytes, int offset, int length) {
    try {
      if (engine == null) {
        sink.send(Arrays.copyOfRange(bytes, offset, offset + length), 1);
      } else {
        wrap(bytes, offset, length);
      }
    } catch (SSLException e) {
      owner.onError(0, ExceptionUtils.getMessage(e));
    }
  }

  private void wrap(byte[] bytes, int offset, int length) throws SSLException {
    ByteBuffer in = ByteBuffer.wrap(bytes, offset, length);
    do {
      // A fresh packet-size buffer is used each pass; with empty input the do loop still runs
      // once, which is how handshake records get out.
      ByteBuffer out = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
      SSLEngineResult r = engine.wrap(in, out);
      if (out.position() > 0) {
        sink.send(Arrays.copyOf(out.array(), out.position()), 1);
      }
      // Bytes the engine produced are sent before a non-OK status is turned into an exception.
      if (r.getStatus() != SSLEngineResult.Status.OK) {
        throw new SSLException("TLS failed: " + r.getStatus());
      }
    } while (in.hasRemaining());
  }
}

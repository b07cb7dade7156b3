/*
 * Stand-in for the licence server that the trial-licence procedure asks: this program has no
 * licence server, and this one refuses every licence it is asked for (HTTP 403). Point the code
 * at it with the LicenseServerURL setting (getUrl()).
 */
package standin;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServer {
  private HttpServer server;

  public void start(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> {
      exchange.getRequestBody().readAllBytes();
      byte[] out = "The licence is refused.".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(403, out.length);
      try (OutputStream o = exchange.getResponseBody()) {
        o.write(out);
      }
    });
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  public String getUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/license";
  }
}

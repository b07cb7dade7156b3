/*
 * Parses the header block and takes the sender from From and the recipients from To, Cc and Bcc.
 * It then runs one SMTP exchange over a single socket: greeting, HELO, MAIL FROM, one RCPT TO per
 * recipient, DATA with the headers and body, then QUIT. Every reply must begin with the expected
 * code, or delivery stops with an ApiException of code 230; socket errors end the same way.
 */
package RalviVio;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Delivers a message to the mail server over SMTP: the sender and recipients come from its From,
 * To, Cc and Bcc headers. The server is the mail.smtp.host setting (a system property; the local
 * host by default) at mail.smtp.port (25 by default).
 */
class MessageSender {
  private static final Pattern ADDRESS = Pattern.compile("<([^>]+)>|([^\\s,<>\"]+@[^\\s,<>\"]+)");
  /**
   * May be null; when set, it is told the text length once delivery succeeds.
   */
  private final SmimeListener listener;

  MessageSender(SmimeListener listener) {
    this.listener = listener;
  }

  private static List<String> addresses(Vector headers, String... names) {
    List<String> list = new ArrayList<String>();
    for (Object o : headers) {
      HeaderLine h = (HeaderLine) o;
      for (String name : names) {
        if (h.getName().equalsIgnoreCase(name)) {
          Matcher m = ADDRESS.matcher(h.getValue());
          while (m.find()) {
            list.add(m.group(1) != null ? m.group(1) : m.group(2));
          }
        }
      }
    }
    return list;
  }

  void send(String headerBlock, InputStream body) {
    Vector headers = new Vector();
    HeaderList.add(headers, headerBlock);
    List<String> from = addresses(headers, "From");
    List<String> to = addresses(headers, "To", "Cc", "Bcc");
    if (from.isEmpty() || to.isEmpty()) {
      throw new ApiException(230, "The message has no sender or no recipient.");
    }
    String host = System.getProperty("mail.smtp.host", "localhost");
    int port = Integer.parseInt(System.getProperty("mail.smtp.port", "25"));
    try (Socket socket = new Socket(host, port)) {
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
      OutputStream out = socket.getOutputStream();
      reply(in, 220);
      command(in, out, "HELO " + java.net.InetAddress.getLocalHost().getHostName(), 250);
      // Only the first From address becomes the envelope sender.
      command(in, out, "MAIL FROM:<" + from.get(0) + ">", 250);
      for (String r : to) {
        command(in, out, "RCPT TO:<" + r + ">", 250);
      }
      command(in, out, "DATA", 354);
      StringBuilder text = new StringBuilder();
      for (Object o : headers) {
        HeaderLine h = (HeaderLine) o;
        // Bcc recipients were already given RCPT TO above; leaving their header out of the text
        // keeps them hidden from the others.
        if (!h.getName().equalsIgnoreCase("Bcc")) {
          text.append(h.getName()).append(": ").append(h.getValue()).append("\r\n");
        }
      }
      text.append("\r\n").append(new String(body.readAllBytes(), StandardCharsets.ISO_8859_1));
      // Limit -1 keeps trailing empty lines. Each line is sent with CRLF, and a leading dot is
      // doubled so the server does not read it as the end of the data.
      for (String line : text.toString().split("\r?\n", -1)) {
        out.write(((line.startsWith(".") ? "." : "") + line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
      }
      command(in, out, ".", 250);
      command(in, out, "QUIT", 221);
      if (listener != null) {
        // The count is the characters of the text before dot doubling, not the bytes written.
        listener.onProgress(text.length(), "Delivered");
      }
    } catch (IOException e) {
      throw new ApiException(230, "The message cannot be delivered: " + ExceptionUtils.getMessage(e));
    }
  }

  private static void command(BufferedReader in, OutputStream out, String line, int expected) throws IOException {
    out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
    out.flush();
    reply(in, expected);
  }

  private static void reply(BufferedReader in, int expected) throws IOException {
    String line;
    do {
      line = in.readLine();
      if (line == null) {
        throw new IOException("The mail server closed the connection.");
      }
    } while (line.length() > 3 && line.charAt(3) == '-');
    if (!line.startsWith(String.valueOf(expected))) {
      throw new ApiException(230, "The mail server refused the message: " + line);
    }
  }
}

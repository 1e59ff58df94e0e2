/*
 * Stand-in for the project's release service (the GitHub releases API that RuneUpdates asks),
 * which these machines can't reach. A plain program run in its own process: on loopback it is an
 * HTTP CONNECT proxy, so a JVM whose https.proxyHost/https.proxyPort point here reaches it under
 * the code's fixed address, and inside each tunnel it is the HTTPS server itself, its key taken
 * from the standard javax.net.ssl.keyStore settings (made with keytool by the build). GET
 * /repos/<repository>/releases/latest answers with the release JSON of the file the run names,
 * read on every request; any other path answers 404.
 *
 * java -Djavax.net.ssl.keyStore=... -Djavax.net.ssl.keyStorePassword=... -cp target/release
 *   ReleaseService <release.json> <owner/repository> [port]
 * prints "port N" once it listens, then a line per request.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class ReleaseService {
  public static void main(String[] args) throws Exception {
    Path release = Paths.get(args[0]);
    String latest = "/repos/" + args[1] + "/releases/latest";
    SSLSocketFactory tls = SSLContext.getDefault().getSocketFactory();
    ServerSocket server = new ServerSocket(args.length > 2 ? Integer.parseInt(args[2]) : 0, 50,
        InetAddress.getLoopbackAddress());
    System.out.println("port " + server.getLocalPort());
    System.out.flush();
    while (true) {
      Socket client = server.accept();
      new Thread(() -> serve(client, tls, release, latest)).start();
    }
  }

  private static void serve(Socket client, SSLSocketFactory tls, Path release, String latest) {
    try (Socket plain = client) {
      String[] connect = head(plain.getInputStream());
      if (!connect[0].equals("CONNECT")) {
        answer(plain.getOutputStream(), "405 Method Not Allowed", new byte[0]);
        return;
      }
      plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
      plain.getOutputStream().flush();
      // The client speaks only after the 200, so nothing of its handshake has been read yet.
      try (Socket secure = tls.createSocket(plain, null, true)) {
        String[] request = head(secure.getInputStream());
        boolean found = request[0].equals("GET") && request.length > 1 && request[1].equals(latest);
        System.out.println(connect[1] + " " + String.join(" ", request) + (found ? " 200" : " 404"));
        System.out.flush();
        if (found) answer(secure.getOutputStream(), "200 OK", Files.readAllBytes(release));
        else answer(secure.getOutputStream(), "404 Not Found", "{\"message\":\"Not Found\"}".getBytes(StandardCharsets.UTF_8));
      }
    } catch (IOException | RuntimeException failed) {
      System.out.println("failed: " + failed);
      System.out.flush();
    }
  }

  /** Reads a request head byte by byte up to its blank line and returns the request line's words. */
  private static String[] head(InputStream input) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    int c;
    while ((c = input.read()) != -1) {
      bytes.write(c);
      String text = bytes.toString(StandardCharsets.ISO_8859_1);
      if (text.endsWith("\r\n\r\n")) return text.substring(0, text.indexOf("\r\n")).split(" ");
    }
    throw new IOException("Connection closed before a request");
  }

  private static void answer(OutputStream output, String status, byte[] body) throws IOException {
    output.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: " +
        body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
    output.write(body);
    output.flush();
  }
}

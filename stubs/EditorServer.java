// Stand-in for the editor server, which can't be had here: a small working replacement on the JDK's
// com.sun.net.httpserver. It serves the pages main.html and beta.html from a folder, read at each
// request, so a changed file gives a new hash. Base: http://127.0.0.1:PORT/pocket
//   <base>/api.php?r=/api/editor/hash   the lowercase hex SHA-256 of main.html
//   <base>/api.php?r=/api/editor/html   main.html's bytes
//   <base>/beta/api.php?r=...           the same for beta.html
// Anything else, or a missing page, answers 404. Run: java stubs/EditorServer.java PORT FOLDER
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class EditorServer implements HttpHandler {
  final Path folder;

  EditorServer(Path folder) { this.folder = folder; }

  public static void main(String[] args) throws IOException {
    start(Integer.parseInt(args[0]), Path.of(args[1]));
    System.out.println("editor server at http://127.0.0.1:" + args[0] + "/pocket, pages from " + args[1]);
  }

  public static HttpServer start(int port, Path folder) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/pocket/", new EditorServer(folder));
    server.start();
    return server;
  }

  public void handle(HttpExchange x) throws IOException {
    String path = x.getRequestURI().getPath(), query = x.getRequestURI().getQuery();
    String channel = path.equals("/pocket/api.php") ? "main" : path.equals("/pocket/beta/api.php") ? "beta" : null;
    byte[] body = null;
    if (channel != null && Files.isRegularFile(folder.resolve(channel + ".html"))) {
      byte[] html = Files.readAllBytes(folder.resolve(channel + ".html"));
      if ("r=/api/editor/html".equals(query)) body = html;
      else if ("r=/api/editor/hash".equals(query)) {
        try { body = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(html)).getBytes(); }
        catch (NoSuchAlgorithmException e) { throw new IOException(e); }
      }
    }
    x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
    if (body != null) x.getResponseBody().write(body);
    x.close();
  }
}

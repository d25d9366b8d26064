// A stand-in for the unlock-code (licence) server named by R.string.unlock_api, for development
// and tests. It refuses every code: it answers 403 with a plain-text reason, never the app's
// success status 999. Plain Java 17, JDK only; not part of
// the app (the tests compile it).
// Run: java stubs/LicenceServer.java [port, 0 = a free port]

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

import static java.nio.charset.StandardCharsets.UTF_8;

public class LicenceServer {
  public static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", x -> {
      byte[] body = ("Unlock code refused for feature " + x.getRequestHeaders().getFirst("X-Unlock-Feature")
          + ": this licence server grants no codes.").getBytes(UTF_8);
      x.getRequestBody().readAllBytes();
      x.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
      x.sendResponseHeaders(403, body.length);
      x.getResponseBody().write(body);
      x.close();
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
    System.out.println("Licence stub listening on http://127.0.0.1:" + server.getAddress().getPort() + "/unlock");
  }
}

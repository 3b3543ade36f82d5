/*
 * Runs a small HTTP server on the loopback address for tests. Each request path is mapped onto a
 * folder: a folder comes back as an HTML list of links, a file as its bytes, and anything else as
 * 404. When credentials are given, each request must carry the matching Basic Authorization
 * header, or it gets 401 before any lookup. url() turns the port the system picked into a request
 * address.
 */
package testsupport;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Base64;

/** A web server on the loopback address that lists folders, optionally behind basic auth. */
public final class ListingServer {

    /** Serves dir at http://127.0.0.1:port/; with credentials "user:password", asks for them. */
    public static HttpServer start(final File dir, final String credentials) throws IOException {
        // Port 0 lets the system choose a free port, which url() reads back later; backlog 0 keeps
        // the system default queue length.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The request path is joined under dir, so "/" maps to dir itself and "/a/b.txt" to
            // dir/a/b.txt.
            File file = new File(dir, exchange.getRequestURI().getPath());
            byte[] body;
            int status = 200;
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Because this check comes first, a missing or wrong header gets 401 even for paths
            // that do not exist.
            if (credentials != null && !("Basic " + Base64.getEncoder().encodeToString(Fixtures.bytes(credentials))).equals(auth)) {
                status = 401;
                body = Fixtures.bytes("Unauthorized");
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"repo\"");
            } else if (file.isDirectory()) {
                StringBuilder html = new StringBuilder("<html><body><ul><li><a href=\"../\">../</a></li>");
                for (File entry : file.listFiles()) {
                    // Folders get a trailing slash so that their links resolve below the listing's
                    // own URL.
                    String name = entry.getName() + (entry.isDirectory() ? "/" : "");
                    html.append("<li><a href=\"").append(name).append("\">").append(name).append("</a></li>");
                }
                body = Fixtures.bytes(html.append("</ul></body></html>").toString());
            } else if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            } else {
                status = 404;
                body = Fixtures.bytes("Not Found");
            }
            exchange.getResponseHeaders().set("Server", "listing");
            // An empty file gives length 0, which HttpServer treats as a body of unknown length
            // sent in chunks.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }
}

// Stand-in for a Nexus 3 server: serves a folder as a Nexus 3 hosted repository on the loopback
// address, with the file and browse paths that ExternalRepositoryNexus3 reads. Paths named after
// the port are left out of the browse pages, as Nexus leaves out what it has not indexed yet.
//
//   nexus.Nexus3Server <folder> <repository name> [port] [unlisted path ...]
package nexus;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

public class Nexus3Server {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), args[1], args.length > 2 ? Integer.parseInt(args[2]) : 0,
                Arrays.asList(args).subList(Math.min(3, args.length), args.length));
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/repository/" + args[1] + "/");
    }

    public static HttpServer start(final File folder, String name, int port, final Collection<String> unlisted)
            throws IOException {
        final String repository = "/repository/" + name + "/";
        final String browse = "/service/rest/repository/browse/" + name + "/";
        // Port 0 lets the system pick a free port, which main prints. The server listens on the
        // loopback address only, while Nexus by default listens on all interfaces.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Every request method is answered as a read of the folder, so nothing can be uploaded. A
        // Nexus 3 hosted repository takes uploads by PUT.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = null;
            if (path.startsWith(repository)) {
                File file = inside(folder, path.substring(repository.length()));
                if (file != null && file.isFile()) {
                    body = Files.readAllBytes(file.toPath());
                }
            } else if (path.startsWith(browse) && path.endsWith("/")) {
                String relative = path.substring(browse.length());
                File dir = inside(folder, relative);
                if (dir != null && dir.isDirectory() && !unlisted.contains(relative)) {
                    body = page(dir, relative, unlisted);
                }
            }
            send(exchange, body);
        });
        server.start();
        return server;
    }

    private static File inside(File folder, String relative) throws IOException {
        File file = new File(folder, relative);
        return file.getCanonicalPath().startsWith(folder.getCanonicalPath()) ? file : null;
    }

    private static byte[] page(File dir, String relative, Collection<String> unlisted) {
        StringBuilder html = new StringBuilder("<html><body><h1>" + relative + "</h1><table>\n");
        String[] names = dir.list();
        Arrays.sort(names);
        for (String entry : names) {
            String link = new File(dir, entry).isDirectory() ? entry + "/" : entry;
            if (!unlisted.contains(relative + link)) {
                html.append("<tr><td><a href=\"").append(link).append("\">").append(entry).append("</a></td></tr>\n");
            }
        }
        return html.append("</table></body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Server", "Nexus/3 (stand-in)");
        if (body == null) {
            body = "Not Found".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, body.length);
        } else {
            exchange.sendResponseHeaders(200, body.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

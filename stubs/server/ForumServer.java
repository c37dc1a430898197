// Stand-in for the app's server, which cannot be had here: serves the API's calls from a data
// folder, /api/NAME from api/NAME.json and /images/NAME from images/NAME, on this machine only.
// Start: java stubs/server/ForumServer.java DATA_FOLDER PORT
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ForumServer {

    public static void main(String[] args) throws Exception {
        File root = new File(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean api = path.startsWith("/api/");
            File file = new File(root, path + (api ? ".json" : ""));
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", api ? "application/json" : "application/octet-stream");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        System.out.println("ForumServer serving " + root + " on port " + args[1]);
    }
}

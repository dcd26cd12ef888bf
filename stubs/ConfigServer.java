// A plain stand-in for the app's ad-config server, which these machines can't reach. It answers
// a POST to /NAME with 200 and the contents of FOLDER/NAME as JSON, or 404 where there is no such
// file, and prints each path with the form parameters it got.
// Start: java stubs/ConfigServer.java PORT FOLDER

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ConfigServer {

    public static void main(String[] args) throws Exception {
        Path folder = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            System.out.println(exchange.getRequestMethod() + " " + path + " " + URLDecoder.decode(form, StandardCharsets.UTF_8));
            Path file = folder.resolve(path.substring(1));
            byte[] body = new byte[0];
            int status = 404;
            if (Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
                status = 200;
                exchange.getResponseHeaders().set("Content-Type", "application/json");
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            exchange.close();
        });
        server.start();
        System.out.println("ConfigServer on http://127.0.0.1:" + args[0] + " serving " + folder);
    }
}

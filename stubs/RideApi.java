/*
 * Stands in for the ride backend, a server that can't be had here. Run as
 *     java stubs/RideApi.java PORT TOKEN FILE
 * it serves GET /driver/requests on 127.0.0.1: 401 unless the Authorization header is
 * "Bearer TOKEN", else 200 with FILE's content (a JSON array of requests), read anew on each
 * request, so requests can be added or removed by editing FILE while the app runs.
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class RideApi {
    public static void main(String[] args) throws Exception {
        String auth = "Bearer " + args[1];
        Path file = Path.of(args[2]);
        HttpServer server = HttpServer.create(
            new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/driver/requests", ex -> {
            byte[] body = auth.equals(ex.getRequestHeaders().getFirst("Authorization"))
                ? Files.readAllBytes(file) : null;
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(body == null ? 401 : 200, body == null ? -1 : body.length);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        System.out.println("Ride API stand-in on http://127.0.0.1:" + args[0] + "/driver/requests");
    }
}

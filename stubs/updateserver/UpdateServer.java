package updateserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for the app's update server (www.appserver.example), which cannot be had here. It
 * answers GET /app/uygulamakontrol.php?v=N with "1" when the newest version it was started with
 * is above N, else "0". Reach it through the JVM's http.proxyHost and http.proxyPort settings.
 * Run: java stubs/updateserver/UpdateServer.java PORT NEWEST_VERSION
 */
public class UpdateServer {

    /** Serves on this machine's loopback address; port 0 takes a free one. */
    public static HttpServer start(int port, int newestVersion) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/app/uygulamakontrol.php", exchange -> {
            String version = null;
            for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
                if (pair.startsWith("v=")) {
                    version = pair.substring(2);
                }
            }
            int status = 200;
            byte[] body;
            try {
                body = (newestVersion > Integer.parseInt(version) ? "1" : "0").getBytes();
            } catch (NumberFormatException e) {
                status = 400;
                body = "v must be a version number".getBytes();
            }
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("Update server on port " + server.getAddress().getPort() + ", newest version " + args[1]);
    }
}

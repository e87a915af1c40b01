/*
 * Stand-in for the ad server, an ad service that is not rebuilt here. It serves the creatives in
 * one folder by zone: GET /ad?zone=Z answers the first of Z.html, Z.xml and Z.json, with the
 * response headers listed one "Name: value" a line in Z.headers, or 204 when the zone has no ad.
 * GET /click and GET /event answer 200; any other path serves that file from the folder, else 404.
 * Each request is printed, so a run shows what the SDK sent. Left out of the jar.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServer {

    private static final String[] AD_FILES = {".html", ".xml", ".json"};

    /** Every request's URI, in the order they came. */
    public final List<String> requests = new CopyOnWriteArrayList<String>();

    private final HttpServer server;
    private final File folder;

    public AdServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    /** Arguments: port (8089) and folder (stubs/ads). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File folder = new File(args.length > 1 ? args[1] : "stubs/ads");
        new AdServer(port, folder).start();
        System.out.println("AdServer: serving " + folder + " on port " + port);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        System.out.println("AdServer: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
        requests.add(exchange.getRequestURI().toString());
        String path = exchange.getRequestURI().getPath();
        File body = null;
        int status = 200;
        if (path.equals("/ad")) {
            String zone = zoneOf(exchange.getRequestURI().getRawQuery());
            for (String ending : AD_FILES) {
                File file = new File(folder, zone + ending);
                if (body == null && file.isFile()) {
                    body = file;
                }
            }
            File headers = new File(folder, zone + ".headers");
            if (body == null) {
                status = 204;
            } else if (headers.isFile()) {
                for (String line : Files.readAllLines(headers.toPath(), StandardCharsets.UTF_8)) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        exchange.getResponseHeaders().add(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                    }
                }
            }
        } else if (!path.equals("/click") && !path.equals("/event")) {
            File file = new File(folder, path.substring(1));
            if (file.isFile()) {
                body = file;
            } else {
                status = 404;
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            byte[] bytes = Files.readAllBytes(body.toPath());
            exchange.sendResponseHeaders(status, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
        exchange.close();
    }

    private static String zoneOf(String query) throws IOException {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("zone=")) {
                    return URLDecoder.decode(pair.substring(5), "UTF-8");
                }
            }
        }
        return "";
    }
}

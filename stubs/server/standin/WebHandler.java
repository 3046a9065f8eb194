package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the retailer's web sites (news, discounts, wizards, info portal, the hit-on-web
 * products and the stores data): GET /web/<path> answers the file web/<path> beside this class,
 * a path that ends in / its index.html.
 */
class WebHandler implements HttpHandler {

    private static final File ROOT = new File(StandInServer.DATA, "web");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/web/".length());
        if (path.isEmpty() || path.endsWith("/")) {
            path += "index.html";
        }
        File file = new File(ROOT, path);
        if (path.contains("..") || !file.isFile()) {
            StandInServer.reply(exchange, 404, "text/plain; charset=utf-8", new byte[0]);
            return;
        }
        StandInServer.reply(exchange, 200, contentType(path), Files.readAllBytes(file.toPath()));
    }

    private static String contentType(String path) {
        if (path.endsWith(".html")) {
            return "text/html; charset=utf-8";
        }
        if (path.endsWith(".json")) {
            return "application/json; charset=utf-8";
        }
        if (path.endsWith(".png")) {
            return "image/png";
        }
        return "application/octet-stream";
    }
}

/*
 * Stand-in for the shop's web site that BelviNor shows from its home URL. It is not the shop: it
 * serves plain pages for the paths the browser reacts to, on loopback port 9090 (or the port
 * given as the first argument). Start it with: java stubs/ShopServer.java [port]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ShopServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9090;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ShopServer::handle);
        server.start();
        System.out.println("ShopServer on http://localhost:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String code = query == null ? "" : query.replaceAll(".*(?:search|code)=([^&]*).*", "$1");
        String body;
        int status = 200;
        if (path.equals("/")) {
            body = "<h1>Shop</h1><a href=\"/scan/\">Scan</a> <a href=\"/kiosk/receipt/\">Receipt</a> "
                    + "<a href=\"/registration\">Registration</a>";
        } else if (path.equals("/scan/")) {
            body = "<h1>Scan</h1><p>Scan your item.</p>";
        } else if (path.equals("/search")) {
            body = "<h1>Search</h1><p>Results for " + code + "</p>";
        } else if (path.equals("/registration") || path.equals("/registration/")) {
            body = "<h1>Registration</h1><p>Code " + code + "</p>";
        } else if (path.equals("/kiosk/receipt/")) {
            body = "<h1>Receipt</h1><p>1 x Item 12345 ... 9.99</p><p>Total 9.99</p><p>Thank you!</p>";
        } else if (path.equals("/kiosk/checkout/")) {
            body = "<h1>Checkout</h1><p>Please take your receipt.</p>";
        } else if (path.equals("/search/checkoutcomplete")) {
            body = "<h1>Checkout complete</h1><a href=\"/\">Home</a>";
        } else {
            status = 404;
            body = "<h1>Not found</h1>";
        }
        byte[] bytes = ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

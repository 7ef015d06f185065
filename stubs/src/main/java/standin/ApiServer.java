// Stand-in for the VPN-detection API and the Discord webhook: args PORT KEY [IP-PREFIX=COUNTRY[,proxy]]...
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ApiServer {
    public static void main(String[] args) throws IOException {
        start(args);
    }

    public static HttpServer start(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/detector", exchange -> {
            String query = "&" + exchange.getRequestURI().getQuery() + "&";
            if (!query.contains("&key=" + args[1] + "&")) {
                respond(exchange, 401, "");
                return;
            }
            String host = query.replaceFirst(".*&host=([^&]*)&.*|.*", "$1"), verdict = "Unknown";
            for (int i = 2; i < args.length; i++) {
                if (host.startsWith(args[i].split("=")[0])) {
                    verdict = args[i].split("=")[1];
                    break;
                }
            }
            respond(exchange, 200, "{\"country\": \"" + verdict.split(",")[0] + "\", \"is_proxy\": " + verdict.endsWith(",proxy") + "}");
        });
        // Unlike a real webhook service, which rejects an unknown or wrong token, this endpoint
        // accepts any path, method and body, prints the body and always answers 204.
        server.createContext("/webhook", exchange -> {
            System.out.println(new String(exchange.getRequestBody().readAllBytes()));
            respond(exchange, 204, "");
        });
        server.start();
        return server;
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes();
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}

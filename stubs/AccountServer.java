/*
 * Stand-in for the game's account server, which is not rebuilt here: a plain HTTP server on this machine, at the
 * SDK's account_server setting, that answers the SDK's binding and forget forms with {"code":…,"message":…}.
 * Accounts live in memory while it runs. Start: java -cp target/test-classes stubs.AccountServer 8380
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class AccountServer {
    private final Map<String, String> passwords = new HashMap<>();

    public static HttpServer start(int port) throws IOException {
        AccountServer accounts = new AccountServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] keyValue = pair.split("=", 2);
                form.put(keyValue[0], keyValue.length < 2 ? "" : URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
            byte[] answer = accounts.answer(exchange.getRequestURI().getPath(), form).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return server;
    }

    private synchronized String answer(String path, Map<String, String> form) {
        String id = form.getOrDefault("id", "");
        if (path.equals("/binding")) {
            if (form.getOrDefault("guestId", "").isEmpty()) {
                return json(1002, "No guest account to bind");
            }
            if (id.isEmpty() || passwords.containsKey(id)) {
                return json(1001, "User name already taken");
            }
            passwords.put(id, form.getOrDefault("pw", ""));
            return json(1000, "Account bound");
        }
        if (path.equals("/forget")) {
            return passwords.containsKey(id) ? json(1000, "Password sent") : json(1003, "Unknown user name");
        }
        return json(1004, "Unknown request");
    }

    private static String json(int code, String message) {
        return "{\"code\":" + code + ",\"message\":\"" + message + "\"}";
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }
}

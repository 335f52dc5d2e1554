package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app's servers, which can't be had here: one small HTTP server on this machine.
 * GET /config serves the remote settings file as it is. The accounts file has a line
 * "username,password,expiry date (yyyy-MM-dd),VPN server host" an account: GET /auth?username=..&password=..
 * answers "correct,host" for a matching account that has not expired, else a plain message;
 * GET /expire?username=.. answers that account's expiry date.
 * Run: java -cp target/classes backend.BackendServer PORT SETTINGS_FILE ACCOUNTS_FILE
 */
public final class BackendServer {
    public static HttpServer start(int port, Path settings, Path accounts) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/config", exchange -> reply(exchange, 200, Files.readString(settings)));
        server.createContext("/auth", exchange -> {
            Map<String, String> query = query(exchange);
            String[] account = account(accounts, query.get("username"));
            if (account == null || !account[1].equals(query.get("password")))
                reply(exchange, 200, "Wrong username or password");
            else if (LocalDate.parse(account[2]).isBefore(LocalDate.now()))
                reply(exchange, 200, "Account expired");
            else
                reply(exchange, 200, "correct," + account[3]);
        });
        server.createContext("/expire", exchange -> {
            String[] account = account(accounts, query(exchange).get("username"));
            if (account == null) reply(exchange, 404, "");
            else reply(exchange, 200, account[2]);
        });
        server.start();
        return server;
    }

    private static String[] account(Path accounts, String username) throws IOException {
        for (String line : Files.readAllLines(accounts)) {
            String[] fields = line.split(",");
            if (fields.length == 4 && fields[0].equals(username)) return fields;
        }
        return null;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null)
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        return query;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of(args[1]), Path.of(args[2]));
    }
}

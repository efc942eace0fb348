// Replacement for the family portal (https://portal.example/) on this machine, for tests and runs.
// Sign-in is a plain stand-in: any non-blank user name gets a session. Tokens and birthdays are real.
// Start: java stubs/PortalStub.java PORT [members-file]  (lines "id,name,yyyy-mm-dd"; default stubs/members.csv)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PortalStub {
    static final Map<String, String> sessions = new ConcurrentHashMap<>(); // session id -> user
    static final Map<String, String> tokens = new ConcurrentHashMap<>(); // Android token -> session id

    public static void main(String[] args) throws IOException {
        Path members = Path.of(args.length > 1 ? args[1] : "stubs/members.csv");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/login", exchange -> {
            String user = form(exchange).getOrDefault("user", "");
            if (user.isBlank()) {
                send(exchange, 400, "user required");
                return;
            }
            String session = UUID.randomUUID().toString();
            sessions.put(session, user);
            exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
            send(exchange, 200, "signed in as " + user);
        });
        server.createContext("/logout", exchange -> {
            String session = session(exchange);
            sessions.remove(session);
            tokens.values().removeIf(session::equals);
            send(exchange, 200, "signed out");
        });
        server.createContext("/api/android/token", exchange -> {
            String session = session(exchange);
            if (!sessions.containsKey(session) || form(exchange).getOrDefault("clientId", "").isBlank()) {
                send(exchange, 401, "{\"error\":\"not signed in\"}");
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, session);
            send(exchange, 200, "{\"token\":\"" + token + "\"}");
        });
        server.createContext("/api/android/birthdays", exchange -> {
            String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            if (!tokens.containsKey(auth.replaceFirst("^Bearer ", ""))) {
                send(exchange, 401, "{\"error\":\"unknown token\"}");
                return;
            }
            LocalDate today = LocalDate.now();
            List<String[]> upcoming = new ArrayList<>();
            for (String line : Files.readAllLines(members)) {
                String[] fields = line.split(",");
                if (fields.length < 3) continue;
                LocalDate born = LocalDate.parse(fields[2].trim());
                LocalDate next = born.withYear(today.getYear());
                if (next.isBefore(today)) next = born.withYear(today.getYear() + 1);
                long days = ChronoUnit.DAYS.between(today, next);
                if (days <= 30) upcoming.add(new String[] {fields[0].trim(), fields[1].trim(), next.toString(), String.valueOf(days)});
            }
            upcoming.sort(Comparator.comparingInt(item -> Integer.parseInt(item[3])));
            List<String> json = new ArrayList<>();
            for (String[] item : upcoming) {
                json.add(String.format("{\"id\":\"%s\",\"name\":\"%s\",\"nextBirthday\":\"%s\",\"birthdayDays\":%s}",
                        item[0], item[1].replace("\\", "\\\\").replace("\"", "\\\""), item[2], item[3]));
            }
            send(exchange, 200, "[" + String.join(",", json) + "]");
        });
        server.start();
        System.out.println("Portal replacement on http://localhost:" + args[0] + "/");
    }

    static String session(HttpExchange exchange) {
        String cookies = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
        for (String cookie : cookies.split(";\\s*")) {
            if (cookie.startsWith("session=")) return cookie.substring("session=".length());
        }
        return "";
    }

    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) fields.put(parts[0], URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        return fields;
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}

// Replacement for the family portal (https://portal.example/) on this machine, for tests and runs.
// Sign-in is a plain stand-in: every sign-in gets a session. Tokens and birthdays are worked out for real.
// Start: java stubs/PortalStub.java PORT [members-file]  (lines "id,name,yyyy-mm-dd"; default stubs/members.csv)
import com.sun.net.httpserver.*;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class PortalStub {
    static final Set<String> sessions = ConcurrentHashMap.newKeySet();
    static final Map<String, String> tokens = new ConcurrentHashMap<>(); // Android token -> session

    public static void main(String[] args) throws IOException {
        Path members = Path.of(args.length > 1 ? args[1] : "stubs/members.csv");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/login", exchange -> {
            String session = UUID.randomUUID().toString();
            sessions.add(session);
            exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
            send(exchange, 200, "signed in");
        });
        server.createContext("/logout", exchange -> {
            String session = session(exchange);
            sessions.remove(session);
            tokens.values().removeIf(session::equals);
            send(exchange, 200, "signed out");
        });
        server.createContext("/api/android/token", exchange -> {
            String session = session(exchange);
            String body = new String(exchange.getRequestBody().readAllBytes());
            if (!sessions.contains(session) || !body.matches("clientId=.+")) {
                send(exchange, 401, "{}");
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, session);
            send(exchange, 200, "{\"token\":\"" + token + "\"}");
        });
        server.createContext("/api/android/birthdays", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !tokens.containsKey(auth.replace("Bearer ", ""))) {
                send(exchange, 401, "{}");
                return;
            }
            LocalDate today = LocalDate.now();
            TreeMap<String, String> upcoming = new TreeMap<>(); // soonest first
            for (String line : Files.readAllLines(members)) {
                String[] fields = line.split(",");
                if (fields.length < 3) continue;
                LocalDate born = LocalDate.parse(fields[2].trim());
                LocalDate next = born.withYear(today.getYear());
                if (next.isBefore(today)) next = born.withYear(today.getYear() + 1);
                long days = next.toEpochDay() - today.toEpochDay();
                if (days <= 30) upcoming.put(String.format("%02d %s", days, fields[0]), String.format(
                        "{\"id\":\"%s\",\"name\":\"%s\",\"nextBirthday\":\"%s\",\"birthdayDays\":%d}",
                        fields[0].trim(), fields[1].trim().replace("\"", "\\\""), next, days));
            }
            send(exchange, 200, "[" + String.join(",", upcoming.values()) + "]");
        });
        server.start();
    }

    static String session(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        for (String cookie : String.valueOf(cookies).split(";\\s*")) {
            if (cookie.startsWith("session=")) return cookie.substring(8);
        }
        return "";
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}

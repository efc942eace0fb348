// Replacement for the portal https://portal.example/ on this machine; its sign-in is a plain stand-in.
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
        server.createContext("/", exchange -> {
            var headers = exchange.getRequestHeaders();
            String session = String.valueOf(headers.getFirst("Cookie")).replaceAll(".*session=([^;]*).*", "$1");
            String token = String.valueOf(headers.getFirst("Authorization")).replace("Bearer ", "");
            String body = new String(exchange.getRequestBody().readAllBytes()), answer = "{}";
            int status = 200;
            switch (exchange.getRequestURI().getPath()) {
                case "/login" -> {
                    session = UUID.randomUUID().toString();
                    sessions.add(session);
                    exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
                }
                case "/logout" -> {
                    sessions.remove(session);
                    tokens.values().removeIf(session::equals);
                }
                case "/api/android/token" -> {
                    if (sessions.contains(session) && body.matches("clientId=.+")) {
                        token = UUID.randomUUID().toString();
                        tokens.put(token, session);
                        answer = "{\"token\":\"" + token + "\"}";
                    } else status = 401;
                }
                case "/api/android/birthdays" -> {
                    if (tokens.containsKey(token)) answer = birthdays(members); else status = 401;
                }
            }
            var bytes = answer.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    // The members whose next birthday is within 30 days, soonest first.
    static String birthdays(Path members) throws IOException {
        var today = LocalDate.now();
        var upcoming = new TreeMap<String, String>();
        for (String line : Files.readAllLines(members)) {
            var fields = line.split(",");
            if (fields.length < 3) continue;
            var born = LocalDate.parse(fields[2].trim());
            var next = born.withYear(today.getYear());
            if (next.isBefore(today)) next = born.withYear(today.getYear() + 1);
            long days = next.toEpochDay() - today.toEpochDay();
            if (days <= 30) upcoming.put(String.format("%02d %s", days, fields[0]), String.format(
                    "{\"id\":\"%s\",\"name\":\"%s\",\"nextBirthday\":\"%s\",\"birthdayDays\":%d}",
                    fields[0].trim(), fields[1].trim().replace("\"", "\\\""), next, days));
        }
        return "[" + String.join(",", upcoming.values()) + "]";
    }
}

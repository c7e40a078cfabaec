// Stand-in for the Twilio Lookup v1 service (which these machines can't reach), JDK only, on loopback.
// Run: java stubs/TwilioLookup.java PORT SID TOKEN CARRIERS_FILE
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;

/**
 * Answers GET /v1/PhoneNumbers/{number}: 401 unless HTTP Basic auth is SID:TOKEN, 404 unless the
 * number is "+" and 8 to 15 digits, else 200 with "phone_number" and, with Type=carrier and a
 * matching prefix in the carriers file (lines "prefix type name", the longest prefix wins),
 * "carrier": {"name", "type"}.
 */
public class TwilioLookup {

    private static final String PATH = "/v1/PhoneNumbers/";

    public static HttpServer start(int port, String sid, String token, Path carriersFile) throws IOException {
        List<String> carriers = Files.readAllLines(carriersFile, StandardCharsets.UTF_8);
        String auth = "Basic " + Base64.getEncoder().encodeToString((sid + ":" + token).getBytes(StandardCharsets.UTF_8));

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, exchange -> {
            String number = exchange.getRequestURI().getPath().substring(PATH.length());
            if (!auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 401, "{\"status\": 401, \"message\": \"Authenticate\"}");
            } else if (!"GET".equals(exchange.getRequestMethod()) || !number.matches("\\+[0-9]{8,15}")) {
                reply(exchange, 404, "{\"status\": 404, \"message\": \"The requested resource was not found\"}");
            } else {
                String carrier = "";
                String query = exchange.getRequestURI().getQuery();
                if (query != null && List.of(query.split("&")).contains("Type=carrier")) {
                    carrier = carrierOf(carriers, number.substring(1));
                }
                // Real Lookup v1 replies also include country_code, national_format and url; this
                // stub sends only phone_number and, when asked, carrier.
                reply(exchange, 200, "{\"phone_number\": \"" + number + "\"" + carrier + "}");
            }
        });
        server.start();
        return server;
    }

    /** The carrier object of the longest matching prefix, as a JSON member, or "" with no match. */
    static String carrierOf(List<String> carriers, String digits) {
        String[] best = null;
        for (String line : carriers) {
            String[] fields = line.trim().split("\\s+", 3);
            if (fields.length == 3 && digits.startsWith(fields[0]) && (best == null || fields[0].length() > best[0].length())) {
                best = fields;
            }
        }
        if (best == null) {
            return "";
        }
        // Twilio's carrier object also has mobile_country_code, mobile_network_code and
        // error_code; here it has only name and type.
        return ", \"carrier\": {\"name\": \"" + best[2].replace("\\", "\\\\").replace("\"", "\\\"")
                + "\", \"type\": \"" + best[1] + "\"}";
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], Paths.get(args[3]));
        System.out.println("Twilio Lookup stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }
}

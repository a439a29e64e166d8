/*
 * Replacement for the school's web service, which cannot be had here. It answers the app's calls
 * GetCompanyDetails and Login from school.properties beside it, giving out a new random token on
 * each accepted login, and prints each call. From the project's root:
 *   java stubs/school/SchoolService.java [port]
 */
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;

public class SchoolService {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port);
        System.out.println("School web service replacement listening on port " + port);
    }

    public static HttpServer start(int port) throws IOException {
        Properties data = new Properties();
        try (FileReader reader = new FileReader("stubs/school/school.properties")) {
            data.load(reader);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = new TreeMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] parts = (pair + "=").split("=", -1);
                form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
            String company = "company." + form.get("_strCompanyCode");
            String given = form.remove("_strPassword");
            String path = exchange.getRequestURI().getPath();
            String answer;
            if (path.equals("/GetCompanyDetails")) {
                answer = data.getProperty(company + ".linkName") == null ? json(false, "Unknown company code.")
                        : json(true, "", "linkName", data.getProperty(company + ".linkName"),
                                "linkURL", data.getProperty(company + ".linkURL"));
            } else if (path.equals("/Login")) {
                String password = data.getProperty(company + ".user." + form.get("_strUserName"));
                answer = password == null || !password.equals(given)
                        ? json(false, "Invalid user name or password.")
                        : json(true, "", "authenticationToken", UUID.randomUUID().toString());
            } else {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            System.out.println(path + " " + form + " -> " + answer);
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** A JSON answer: success, message, then the given names and values. */
    private static String json(boolean success, String message, String... pairs) {
        StringBuilder out = new StringBuilder("{\"success\":" + success + ",\"message\":" + quote(message));
        for (int i = 0; i < pairs.length; i += 2) {
            out.append(",\"").append(pairs[i]).append("\":").append(quote(pairs[i + 1]));
        }
        return out.append('}').toString();
    }

    private static String quote(String value) {
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}

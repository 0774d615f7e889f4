package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the vendor's update server, which can't be had. It answers MyServiceIntent's POST
 * (opt=chkVer, pkgName, curVer, swid) with "code%%features", the newest version code and features
 * that its data file gives for that package (keys "package.code" and "package.features"), read at
 * each request; a package the file doesn't name gets an empty reply, a request without those fields
 * a 400. Run: java -cp target/classes updateserver.UpdateServer DATA_FILE PORT
 */
public class UpdateServer {

    public static HttpServer start(final String dataFile, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                Map<String, String> form = parseForm(exchange);
                if (!"chkVer".equals(form.get("opt")) || isBlank(form.get("pkgName"))
                        || isBlank(form.get("curVer")) || isBlank(form.get("swid"))) {
                    reply(exchange, 400, "opt=chkVer, pkgName, curVer and swid are required");
                    return;
                }
                Properties versions = new Properties();
                try (InputStream in = new FileInputStream(dataFile)) {
                    versions.load(in);
                }
                String pkg = form.get("pkgName");
                String code = versions.getProperty(pkg + ".code");
                reply(exchange, 200, code == null ? "" : code + "%%" + versions.getProperty(pkg + ".features", ""));
            } catch (IOException e) {
                reply(exchange, 500, e.toString());
            }
        });
        server.start();
        return server;
    }

    private static Map<String, String> parseForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        if (!"POST".equals(exchange.getRequestMethod())) {
            return form;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        start(args[0], Integer.parseInt(args[1]));
        System.out.println("Update server on http://127.0.0.1:" + args[1] + "/updates/proc.php");
    }
}

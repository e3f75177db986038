/*
 * A stand-in for the forum server, which can't be had here. POST /upload?pic=PATH&thumb=PATH stores the bytes under
 * PATH in DIR and answers "1"; the SOAP call bbsforumpublish at /forum.asmx answers JSON with info "500", the ids
 * that it was sent and the points and experience of its settings, or info "400" when bbsforumid or userid is missing.
 * Run: java stubs/ForumServer.java PORT DIR [POINTS EXPERIENCE]; the tests call start.
 */
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForumServer {

    public static HttpServer start(int port, File dir, int points, int experience) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/upload", exchange -> {
            Matcher pic = Pattern.compile("pic=([^&]*)").matcher(exchange.getRequestURI().getRawQuery());
            pic.find();
            File file = new File(dir, URLDecoder.decode(pic.group(1), UTF_8));
            file.getParentFile().mkdirs();
            Files.copy(exchange.getRequestBody(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            answer(exchange, "text/plain", "1");
        });
        server.createContext("/forum.asmx", exchange -> {
            Map<String, String> params = new HashMap<>();
            Matcher m = Pattern.compile("<(\\w+)>([^<]*)</\\1>")
                    .matcher(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            while (m.find()) {
                params.put(m.group(1), m.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                        .replace("&#39;", "'").replace("&amp;", "&"));
            }
            String json = "{\"info\":\"400\"}";
            if (!params.getOrDefault("bbsforumid", "").isEmpty() && !params.getOrDefault("userid", "").isEmpty()) {
                json = "{\"info\":\"500\",\"data\":{\"bbsforumid\":" + string(params.get("bbsforumid"))
                        + ",\"replyid\":" + string(params.get("replyid")) + ",\"userid\":" + string(params.get("userid"))
                        + ",\"type\":" + string(params.get("type")) + ",\"add_jifen\":" + points
                        + ",\"add_empiric\":" + experience + "}}";
            }
            answer(exchange, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                    + "<bbsforumpublishResponse xmlns=\"http://tempuri.org/\"><bbsforumpublishResult>"
                    + json.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                    + "</bbsforumpublishResult></bbsforumpublishResponse></soap:Body></soap:Envelope>");
        });
        server.start();
        return server;
    }

    private static String string(String value) {
        return value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void answer(HttpExchange exchange, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 0,
                args.length > 3 ? Integer.parseInt(args[3]) : 0);
        System.out.println("Forum server stand-in on http://127.0.0.1:" + args[0] + ", storing under " + args[1]);
    }
}

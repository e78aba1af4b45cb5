/*
 * Stands in for the notification server: an HTTP server on a loopback port picked by the system
 * that answers every path with a canned body and queues each request for inspection. The
 * constructor starts it and points the JVM's http.proxyHost and http.proxyPort at it, so plain
 * HTTP requests to any host arrive here. stop must be called to free the port and clear those
 * properties before the next instance is made. Tests set bodies with answer and read requests back
 * in order with next.
 */
package ir.obvilin.tapesh;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The notification server's side in tests: on the loopback address, reached through http.proxyHost. */
class FakeNotifyServer {

    static class Request {
        final String script;
        final Map<String, String> params = new HashMap<>();

        Request(URI uri) throws IOException {
            // The script is whatever follows the last slash of the path, so a request to
            // /api/CheckNewNotify.php is keyed as CheckNewNotify.php.
            script = uri.getPath().substring(uri.getPath().lastIndexOf('/') + 1);
            if (uri.getRawQuery() != null) {
                for (String pair : uri.getRawQuery().split("&")) {
                    String[] nameValue = pair.split("=", 2);
                    // Each pair is split on its first = only, so values may themselves contain =.
                    // A bare name maps to an empty string, and a repeated name keeps its last
                    // value.
                    params.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
                }
            }
        }
    }

    /** What each script or file answers, by its name; "{}" when none is given. */
    final Map<String, byte[]> answers = new ConcurrentHashMap<>();
    final LinkedBlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    private final HttpServer server;

    FakeNotifyServer() throws IOException {
        // Port 0 lets the system choose a free port, which is read back below for the proxy
        // setting.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            Request request = new Request(exchange.getRequestURI());
            requests.add(request);
            byte[] body = answers.getOrDefault(request.script, "{}".getBytes(StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
    }

    void answer(String script, String json) {
        answers.put(script, json.getBytes(StandardCharsets.UTF_8));
    }

    /** The next request to this script, skipping others; null when none comes within five seconds. */
    Request next(String script) throws InterruptedException {
        // Requests for other scripts are taken off the queue and discarded, so a test must ask for
        // scripts in the order the service sends them.
        for (Request request; (request = requests.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (request.script.equals(script)) {
                return request;
            }
        }
        return null;
    }

    void stop() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}

/*
 * Stand-in for the RSS feed host, which can't be reached from here: a small HTTP proxy on 127.0.0.1
 * and a free port. With the JVM's http.proxyHost and http.proxyPort pointing at it (useAsProxy), a
 * request for one of the two feed URLs that DownloadAndParse names gets the RSS 2.0 file beside this
 * one; any other URL gets 404.
 */
package feedhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class FeedHost {
    private static final Map<String, String> FEEDS = new HashMap<String, String>();
    static {
        FEEDS.put("http://feeds.feedburner.com/LatestNhsEmployersNews", "stubs/feedhost/news.xml");
        FEEDS.put("http://feeds.feedburner.com/NhsEmployersPublications", "stubs/feedhost/publications.xml");
    }

    private final HttpServer server;

    public FeedHost() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** Points the JVM's standard HTTP proxy setting at this host. */
    public FeedHost useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String file = FEEDS.get(exchange.getRequestURI().toString());
        byte[] body = file == null ? new byte[0] : Files.readAllBytes(Paths.get(file));
        exchange.getResponseHeaders().set("Content-Type", "application/rss+xml; charset=utf-8");
        exchange.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}

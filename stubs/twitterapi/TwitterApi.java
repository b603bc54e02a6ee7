/*
 * Stand-in for Twitter's API, a sign-in service that can't be reached from here: an HTTP server on
 * 127.0.0.1 and a free port answering the calls twitter4j makes for the app, once useForTwitter4j
 * has pointed twitter4j's settings at it. OAuth: a request token that keeps the callback it was
 * given; a sign-in page that sends the browser on to that callback with the token and a verifier of
 * its own making; an access token only for a verifier it issued. Then statuses/user_timeline.json,
 * only for access tokens it issued, from the tweets in tweets.json beside this file, and the
 * profile pictures those tweets name. Signatures are not checked.
 */
package twitterapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class TwitterApi {
    private static final Pattern HEADER_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final HttpServer server;
    private final String base;
    /** Keyed by request token: the callback it was asked with, and the verifier the sign-in page gave. */
    private final Map<String, String> callbacks = new ConcurrentHashMap<String, String>();
    private final Map<String, String> verifiers = new ConcurrentHashMap<String, String>();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();

    public TwitterApi() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/oauth/request_token", this::requestToken);
        server.createContext("/oauth/authenticate", this::signIn);
        server.createContext("/oauth/access_token", this::accessToken);
        server.createContext("/1.1/statuses/user_timeline.json", this::userTimeline);
        server.createContext("/profile_images/", this::profileImage);
        server.start();
    }

    /** Points twitter4j's own settings at this server. */
    public TwitterApi useForTwitter4j() {
        System.setProperty("twitter4j.restBaseURL", base + "/1.1/");
        System.setProperty("twitter4j.oauth.requestTokenURL", base + "/oauth/request_token");
        System.setProperty("twitter4j.oauth.authenticationURL", base + "/oauth/authenticate");
        System.setProperty("twitter4j.oauth.accessTokenURL", base + "/oauth/access_token");
        return this;
    }

    private void requestToken(HttpExchange exchange) throws IOException {
        String token = UUID.randomUUID().toString();
        callbacks.put(token, params(exchange).get("oauth_callback"));
        send(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID()
                + "&oauth_callback_confirmed=true");
    }

    private void signIn(HttpExchange exchange) throws IOException {
        String token = params(exchange).get("oauth_token");
        String callback = token == null ? null : callbacks.get(token);
        if (callback == null) {
            send(exchange, 401, "Unknown request token");
            return;
        }
        String verifier = UUID.randomUUID().toString();
        verifiers.put(token, verifier);
        exchange.getResponseHeaders().set("Location", callback + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
        send(exchange, 302, "");
    }

    private void accessToken(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        String verifier = verifiers.remove(String.valueOf(params.get("oauth_token")));
        if (verifier == null || !verifier.equals(params.get("oauth_verifier"))) {
            send(exchange, 401, "Invalid verifier");
            return;
        }
        String token = UUID.randomUUID().toString();
        accessTokens.add(token);
        // Every access token here comes back with the same user_id 1 and screen_name reader,
        // whoever signed in; Twitter's access_token reply names the account that actually
        // authorised the app.
        send(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID()
                + "&user_id=1&screen_name=reader");
    }

    private void userTimeline(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        if (!accessTokens.contains(params.get("oauth_token"))) {
            send(exchange, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
            return;
        }
        // This stub reads only screen_name, count and page from the timeline request. Twitter's
        // user_timeline also honours user_id, since_id, max_id and similar filters, which are
        // ignored here, so results are never narrowed by them.
        String name = String.valueOf(params.get("screen_name")).replaceFirst("^@", "");
        // The count is not capped in this stub. Twitter's user_timeline returns at most 200 tweets
        // per call, however large a count is asked for.
        int count = params.containsKey("count") ? Integer.parseInt(params.get("count")) : 20;
        int page = params.containsKey("page") ? Integer.parseInt(params.get("page")) : 1;
        try {
            String json = new String(Files.readAllBytes(Paths.get("stubs/twitterapi/tweets.json")), "UTF-8");
            JSONArray all = new JSONArray(json.replace("{base}", base));
            JSONArray timeline = new JSONArray();
            int skip = (page - 1) * count;
            for (int i = 0; i < all.length() && timeline.length() < count; i++) {
                JSONObject tweet = all.getJSONObject(i);
                if (tweet.getJSONObject("user").getString("screen_name").equalsIgnoreCase(name) && skip-- <= 0)
                    timeline.put(tweet);
            }
            send(exchange, 200, timeline.toString());
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    private void profileImage(HttpExchange exchange) throws IOException {
        Path file = Paths.get("stubs/twitterapi", Paths.get(exchange.getRequestURI().getPath()).getFileName().toString());
        if (!Files.isRegularFile(file)) {
            send(exchange, 404, "");
            return;
        }
        // Every profile picture is labelled image/png here, whatever format the file holds.
        // Twitter's image host sends each picture's own type, such as JPEG.
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        send(exchange, 200, Files.readAllBytes(file));
    }

    /** The query, the form body and the OAuth header's parameters of a request, decoded. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
        for (String pairs : new String[] { query == null ? "" : query, body }) {
            for (String pair : pairs.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null) {
            Matcher m = HEADER_PARAM.matcher(authorization);
            while (m.find()) params.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, text.getBytes("UTF-8"));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}

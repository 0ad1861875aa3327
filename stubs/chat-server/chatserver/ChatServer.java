/*
 * Stand-in for the app's chat server, which can't be had: a small HTTP server on 127.0.0.1 that
 * answers the app's requests with the XML nodes XmlRequestThread parses, keeping users, posts,
 * messages, points and files in memory, so that what one request stores the next one reads.
 * It imports nothing of the app: its names for paths, params and tags are the neutral names
 * ("k<n>") that stubs/native-lib gives the app's hidden strings, and the plain names the app
 * sends under its own member names.
 */
package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class ChatServer {
    /** A request's handler: reads the params, writes the reply's nodes. */
    public interface Route {
        void answer(ChatServer server, Map<String, String> params, Reply reply) throws IOException;
    }

    /** One user; the index and key are the login the app sends back with every request. */
    public static final class User {
        public final String index;
        public final String key;
        public final String account;
        public String nickName = "";
        public String gender = "0";
        public String age = "0";
        public String subjectIndex = "-1";
        public String subject = "";
        public String latitude = "0";
        public String longitude = "0";
        public String pushToken = "";
        /** the profile photo's file name; k308 means none */
        public String photo = "k308";
        public int points = 0;
        /** the level the login sends: 5 and up may block and delete any post, 10 and up sees positions */
        public int level = 0;
        /** the time of the user's last request */
        public long lastSeen = System.currentTimeMillis();

        User(String index, String account) {
            this.index = index;
            this.key = "key" + index;
            this.account = account;
        }
    }

    final HttpServer http;
    public final String url;
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    /** users by index */
    public final Map<String, User> users = new ConcurrentHashMap<>();
    private final AtomicInteger lastIndex = new AtomicInteger(100);
    /** the config reply's values; a test may change them (k240 is the newest app version) */
    public final Map<String, String> config = new LinkedHashMap<>();
    /** every request received, by name ("k103"), with its params: the last one wins */
    public final Map<String, Map<String, String>> lastRequest = new ConcurrentHashMap<>();
    /** the messages between users */
    public final Conversations conversations = new Conversations();
    /** the more tab's events (More): each row's second line, title, icon, type and info */
    public final List<String[]> events = new CopyOnWriteArrayList<>();
    public final Board board;
    /** the uploaded pictures and videos */
    public final Uploads uploads = new Uploads();

    private ChatServer(String url) throws IOException {
        URI uri = URI.create(url);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", uri.getPort()), 0);
        this.url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        // requests are answered side by side, as a server does: the app may hold one download open while it asks again
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.createContext("/", this::handle);
        Startup.register(this);
        Messages.register(this);
        Near.register(this);
        More.register(this);
        board = Board.register(this);
        Uploads.register(this);
    }

    /** Starts on the address of the setting chat.server.url (default http://127.0.0.1:18080/). */
    public static ChatServer start() throws IOException {
        ChatServer server = new ChatServer(System.getProperty("chat.server.url", "http://127.0.0.1:18080/"));
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
    }

    public void route(String name, Route route) {
        routes.put(name, route);
    }

    public User newUser(String account) {
        User user = new User(String.valueOf(lastIndex.incrementAndGet()), account);
        users.put(user.index, user);
        return user;
    }

    public User userByAccount(String account) {
        for (User user : users.values()) {
            if (user.account.equals(account)) return user;
        }
        return null;
    }

    /** The user a request's login (k212 index, k213 key) names, or null. */
    public User login(Map<String, String> params) {
        User user = users.get(params.getOrDefault("k212", ""));
        if (user == null || !user.key.equals(params.get("k213"))) return null;
        user.lastSeen = System.currentTimeMillis();
        return user;
    }

    /** The reply to a request whose login is unknown: the fail node whose result means "not logged in". */
    public static void notLoggedIn(Reply reply) {
        reply.text("k288", "k288");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1).replace(".php", "");
        Map<String, String> params = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        lastRequest.put(name, params);
        Reply reply = new Reply();
        Route route = routes.get(name);
        int status = 200;
        if (route == null) {
            status = 404;
        } else {
            route.answer(this, params, reply);
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    static Map<String, String> form(String body) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.put(key, value);
        }
        return params;
    }

    /** A reply: a sequence of top-level nodes, each posted to the app as one message. */
    public static final class Reply {
        private final StringBuilder xml = new StringBuilder();
        private String type = "text/xml; charset=utf-8";

        /** A node whose children are the given name/value pairs (null values are left out). */
        public Reply node(String tag, String... pairs) {
            xml.append('<').append(tag).append('>');
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                if (pairs[i + 1] != null) text(pairs[i], pairs[i + 1]);
            }
            xml.append("</").append(tag).append('>');
            return this;
        }

        /** A node holding only text: the app reads it as the reply's result. */
        public Reply text(String tag, String value) {
            xml.append('<').append(tag).append('>').append(escape(value)).append("</").append(tag).append('>');
            return this;
        }

        /** A web page instead of nodes, for the app's web views. */
        public Reply page(String title, String body) {
            type = "text/html; charset=utf-8";
            xml.append("<html><head><title>").append(escape(title)).append("</title></head><body>").append(escape(body)).append("</body></html>");
            return this;
        }

        private static String escape(String s) {
            return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }

        @Override
        public String toString() {
            return xml.toString();
        }
    }
}

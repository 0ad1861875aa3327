/*
 * Part of the chat server stand-in (see ChatServer): the start-up requests: the config reply, the
 * profile, login, the location report and the push token.
 */
package chatserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

final class Startup {
    private Startup() {
    }

    static void register(ChatServer server) {
        Map<String, String> config = server.config;
        config.put("k238", "1");     // the oldest app version still served
        config.put("k239", "1");     // server status: open
        config.put("k240", "1");     // the newest app version
        for (int n = 241; n <= 248; n++) config.put("k" + n, "1");   // features on
        for (int n = 250; n <= 262; n++) config.put("k" + n, "10");  // limits and costs
        // videos: the tiers' sizes in MB (k251-253) and costs (k254-256), the largest sent in MB (k257, shown k258)
        String[] video = {"1", "5", "10", "10", "20", "30", "50", "50"};
        for (int n = 251; n <= 258; n++) config.put("k" + n, video[n - 251]);
        config.put("k263", "chat-server stand-in");
        server.route("k10", Startup::config);
        server.route("k104", Startup::profile);
        server.route("k103", Startup::login);
        server.route("k101", Startup::location);
        server.route("k102", Startup::pushToken);
    }

    /** The startup config reply (k228): versions, status, flags, limits, and this server's address. */
    static void config(ChatServer server, Map<String, String> params, ChatServer.Reply reply) {
        String[] pairs = new String[(server.config.size() + 3) * 2];
        int i = 0;
        for (Map.Entry<String, String> e : server.config.entrySet()) {
            pairs[i++] = e.getKey();
            pairs[i++] = e.getValue();
        }
        for (String key : new String[]{"k264", "k265", "k266"}) {
            pairs[i++] = key;
            pairs[i++] = server.url;
        }
        reply.node("k228", pairs);
    }

    /** Stores the profile under the account (k229) and logs its user in. */
    static void profile(ChatServer server, Map<String, String> params, ChatServer.Reply reply) {
        String account = params.getOrDefault("k229", "");
        if (account.isEmpty()) {
            ChatServer.notLoggedIn(reply);
            return;
        }
        ChatServer.User user = server.userByAccount(account);
        if (user == null) user = server.newUser(account);
        // the app URL-encodes the nickname and subject before its request encodes them again
        user.nickName = URLDecoder.decode(params.getOrDefault("k270", ""), StandardCharsets.UTF_8);
        user.gender = params.getOrDefault("k215", "0");
        user.age = params.getOrDefault("k216", "0");
        user.subjectIndex = params.getOrDefault("k271", "-1");
        user.subject = URLDecoder.decode(params.getOrDefault("k272", ""), StandardCharsets.UTF_8);
        loginReply(user, reply);
    }

    /** Logs in the account's user; an unknown account is sent back to the profile page (k279). */
    static void login(ChatServer server, Map<String, String> params, ChatServer.Reply reply) {
        ChatServer.User user = server.userByAccount(params.getOrDefault("k229", ""));
        if (user == null) {
            reply.node("k279");
            return;
        }
        user.latitude = params.getOrDefault("k223", user.latitude);
        user.longitude = params.getOrDefault("k224", user.longitude);
        loginReply(user, reply);
    }

    private static void loginReply(ChatServer.User user, ChatServer.Reply reply) {
        reply.node("k267", "k268", user.index, "k269", user.key, "k270", user.nickName,
                "k215", user.gender, "k216", user.age, "k271", user.subjectIndex,
                "k272", user.subject.isEmpty() ? null : user.subject,
                "k273", String.valueOf(user.level), "k275", user.photo);
        // the profile photo's name, which the write page offers as a post's picture
        if (!user.photo.equals("k308")) reply.text("k388", user.photo);
    }

    static void location(ChatServer server, Map<String, String> params, ChatServer.Reply reply) {
        ChatServer.User user = server.login(params);
        if (user == null) {
            ChatServer.notLoggedIn(reply);
            return;
        }
        user.latitude = params.getOrDefault("k223", user.latitude);
        user.longitude = params.getOrDefault("k224", user.longitude);
    }

    /** Keeps the new push token and confirms it (k278), which the app then stores. */
    static void pushToken(ChatServer server, Map<String, String> params, ChatServer.Reply reply) {
        ChatServer.User user = server.login(params);
        if (user == null) {
            ChatServer.notLoggedIn(reply);
            return;
        }
        user.pushToken = params.getOrDefault("k204", "");
        reply.text("k278", user.pushToken);
    }
}

/*
 * Part of the chat server stand-in (see ChatServer): the talk board. Posts are kept in memory;
 * the list (k105) pages them newest first, filtered by distance or author; the write (k106)
 * stores one; the delete (k107) removes the author's own post, or any post at level 5 and up;
 * the block (k111) hides a user's posts from the list; reports (k138) are Messages' route.
 */
package chatserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Board {
    /** Posts a list page holds. */
    public static final int PAGE = 10;

    /** One post; picture is a stored file's name, k308 for none. */
    public static final class Post {
        public final String no;
        public final ChatServer.User author;
        public final String text;
        public final String picture;
        final double latitude;
        final double longitude;
        final long time = System.currentTimeMillis();

        Post(String no, ChatServer.User author, String text, String picture, double latitude, double longitude) {
            this.no = no;
            this.author = author;
            this.text = text;
            this.picture = picture;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    /** newest last */
    public final List<Post> posts = new CopyOnWriteArrayList<>();
    /** user indexes whose posts the list leaves out */
    public final Set<String> blocked = ConcurrentHashMap.newKeySet();
    private int lastNo = 0;

    static Board register(ChatServer server) {
        Board board = new Board();
        server.route("k105", board::list);
        server.route("k106", board::write);
        server.route("k107", board::delete);
        server.route("k111", board::block);
        return board;
    }

    /** Adds a post as the write request does. */
    public synchronized Post add(ChatServer.User author, String text, String picture, double latitude, double longitude) {
        Post post = new Post(String.valueOf(++lastNo), author, text, picture, latitude, longitude);
        posts.add(post);
        return post;
    }

    /** km between two points */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    private static double number(Map<String, String> params, String key) {
        try {
            return Double.parseDouble(params.getOrDefault(key, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * One page: a cmdBoardItem node a post, then cmdBoardListEnd holding the next page, or 0 when
     * the first page holds them all (or none), -1 when a later page ends the list.
     * Filters (keyFilterType): 0 all, 1 local (50 km), 2 town (5 km), 3 near (1 km), 10 mine.
     */
    void list(ChatServer server, Map<String, String> params, ChatServer.Reply reply) {
        ChatServer.User user = server.login(params);
        if (user == null) {
            ChatServer.notLoggedIn(reply);
            return;
        }
        double lat = number(params, "k223"), lng = number(params, "k224");
        String filter = params.getOrDefault("keyFilterType", "0");
        double range = filter.equals("1") ? 50 : filter.equals("2") ? 5 : filter.equals("3") ? 1 : -1;
        List<Post> shown = new ArrayList<>();
        for (int i = posts.size() - 1; i >= 0; i--) {
            Post post = posts.get(i);
            if (blocked.contains(post.author.index)) continue;
            if (filter.equals("10") && post.author != user) continue;
            if (range >= 0 && distance(lat, lng, post.latitude, post.longitude) > range) continue;
            shown.add(post);
        }
        int page = Math.max(0, (int) number(params, "keyNextPage"));
        int from = Math.min(page * PAGE, shown.size()), to = Math.min(from + PAGE, shown.size());
        SimpleDateFormat clock = new SimpleDateFormat("MM-dd HH:mm");
        for (Post post : shown.subList(from, to)) {
            reply.node("cmdBoardItem", "k212", post.author.index, "keyBoardNo", post.no, "k406", post.text,
                    "keyMessage", String.format("%.1fkm", distance(lat, lng, post.latitude, post.longitude)),
                    "keyNickName", post.author.nickName, "keyViewCount", post.author.gender,
                    "keyReplyCount", post.author.age, "keyWriteTime", clock.format(new Date(post.time)),
                    "keyImageFile", post.picture, "keyFileCode", post.author.photo,
                    "k223", String.valueOf(post.latitude), "k224", String.valueOf(post.longitude));
        }
        reply.text("cmdBoardListEnd", to < shown.size() ? String.valueOf(page + 1) : page == 0 ? "0" : "-1");
    }

    /** Stores a post (the app URL-encodes the text before its request encodes it again). */
    void write(ChatServer server, Map<String, String> params, ChatServer.Reply reply) {
        ChatServer.User user = server.login(params);
        if (user == null) {
            ChatServer.notLoggedIn(reply);
            return;
        }
        String text = URLDecoder.decode(params.getOrDefault("paramMessage", ""), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            reply.text("actionTalkWrite", "fail");
            return;
        }
        String picture = params.getOrDefault("paramImage", "");
        add(user, text, picture.isEmpty() ? "k308" : picture, number(params, "k223"), number(params, "k224"));
        reply.text("actionTalkWrite", "resultSuccess");
    }

    void delete(ChatServer server, Map<String, String> params, ChatServer.Reply reply) {
        ChatServer.User user = server.login(params);
        if (user == null) {
            ChatServer.notLoggedIn(reply);
            return;
        }
        boolean admin = number(params, "paramLoginRetries") >= 5;
        for (Post post : posts) {
            if (post.no.equals(params.get("paramUserId")) && (admin || post.author == user)) posts.remove(post);
        }
    }

    void block(ChatServer server, Map<String, String> params, ChatServer.Reply reply) {
        if (server.login(params) == null) {
            ChatServer.notLoggedIn(reply);
            return;
        }
        String target = params.getOrDefault("keyBlockNo", "");
        if (server.users.containsKey(target)) blocked.add(target);
        reply.text("cmdBlock", target);
    }
}

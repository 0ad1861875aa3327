/*
 * Part of the chat server stand-in (see ChatServer): the conversations of the messages tab and the
 * chat room: the conversation list, a room's history, sending (points spent by the config's cost),
 * reading, deleting, friend states and reports. Messages live in server.conversations.
 */
package chatserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Messages {
    /** conversations in one page of the list */
    static final int PAGE = 20;

    private Messages() {
    }

    static void register(ChatServer server) {
        server.route("k122", Messages::list);
        server.route("k121", Messages::history);
        server.route("k126", Messages::newMessages);
        server.route("k124", Messages::send);
        server.route("k123", Messages::read);
        server.route("k120", Messages::delete);
        server.route("k131", Messages::setFriend);
        server.route("k138", Messages::report);
    }

    /** The conversation list, newest first, a page from the offset k319; k330 1 keeps the lovers only. */
    static void list(ChatServer server, Map<String, String> params, ChatServer.Reply reply) {
        ChatServer.User user = server.login(params);
        if (user == null) {
            ChatServer.notLoggedIn(reply);
            return;
        }
        Conversations store = server.conversations;
        boolean lovers = "1".equals(params.get("k330"));
        // the last message of each conversation, newest conversation first
        Map<String, Conversations.Message> last = new LinkedHashMap<>();
        List<Conversations.Message> mine = store.of(user.index);
        for (int i = mine.size() - 1; i >= 0; i--) {
            String other = mine.get(i).partner(user.index);
            if (!last.containsKey(other) && (!lovers || store.friendType(user.index, other) == 1)) {
                last.put(other, mine.get(i));
            }
        }
        List<String> partners = new ArrayList<>(last.keySet());
        // back from a room (k331): only that conversation's row, to refresh it
        String room = params.getOrDefault("k331", "0");
        boolean refresh = !room.equals("0") && !room.isEmpty();
        int from = refresh ? 0 : parse(params.get("k319"));
        reply.text("k330", lovers ? "1" : "0");
        int to = refresh ? partners.size() : Math.min(from + PAGE, partners.size());
        for (int i = from; i < to; i++) {
            String other = partners.get(i);
            if (refresh && !other.equals(room)) continue;
            Conversations.Message m = last.get(other);
            ChatServer.User partner = server.users.get(other);
            int unread = 0;
            for (Conversations.Message each : store.between(user.index, other)) {
                if (each.receiver.equals(user.index) && !each.read) unread++;
            }
            reply.node("k332", "k212", other, "k270", partner == null ? "" : partner.nickName,
                    "k275", partner == null ? "k308" : partner.photo,
                    "k215", partner == null ? "0" : partner.gender, "k216", partner == null ? "0" : partner.age,
                    "k218", m.time.substring(0, 16), "k221", m.content,
                    "k328", String.valueOf(store.friendType(user.index, other)),
                    // the adapter shows k282 as the unread count and ranks rows by k333, k222; a push
                    // (k222 its message's id) updates the row only when its k222 is higher
                    "k282", String.valueOf(unread), "k333", String.valueOf(m.id), "k222", String.valueOf(m.id),
                    "k304", distance(params, partner));
        }
        // a conversation deleted meanwhile (in its room): the delete result, which drops its row
        if (refresh && store.between(user.index, room).isEmpty()) reply.text("k336", room);
        // the unread total of all conversations, for the badges
        int total = 0;
        for (Conversations.Message each : mine) {
            if (each.receiver.equals(user.index) && !each.read) total++;
        }
        reply.text("k282", String.valueOf(total));
        if (refresh) return;
        int next = from + PAGE;
        // more: the next page's offset; 0 no more; -1 asked past the end
        reply.text("k334", next < partners.size() ? String.valueOf(next) : from > 0 && from >= partners.size() ? "-1" : "0");
        reply.text("k335", String.valueOf(partners.size()));
    }

    /** A page of a room's messages older than lastMsgId, sent oldest first for the app to store. */
    static void history(ChatServer server, Map<String, String> params, ChatServer.Reply reply) {
        ChatServer.User user = server.login(params);
        if (user == null) {
            ChatServer.notLoggedIn(reply);
            return;
        }
        String other = params.getOrDefault("targetIndex", "");
        int before = parse(params.get("lastMsgId"));
        int count = parse(params.get("msgCount"));
        List<Conversations.Message> older = new ArrayList<>();
        for (Conversations.Message m : server.conversations.between(user.index, other)) {
            if (m.id < before) older.add(m);
        }
        for (Conversations.Message m : older.subList(Math.max(0, older.size() - count), older.size())) {
            chatItem(reply, user, m, "save");
        }
        reply.node("chatItemsDone");
    }

    /**
     * The unread messages the sender (senderIndex) sent, for the open room to store: the room has
     * shown the pushed one already, and its next history page reads them. chatItemsDone ends them:
     * the room then reports the stored ones read.
     */
    static void newMessages(ChatServer server, Map<String, String> params, ChatServer.Reply reply) {
        ChatServer.User user = server.login(params);
        if (user == null) {
            ChatServer.notLoggedIn(reply);
            return;
        }
        for (Conversations.Message m : server.conversations.between(user.index, params.getOrDefault("senderIndex", ""))) {
            if (m.receiver.equals(user.index) && !m.read) chatItem(reply, user, m, "save");
        }
        reply.node("chatItemsDone");
    }

    private static void chatItem(ChatServer.Reply reply, ChatServer.User user, Conversations.Message m, String mode) {
        reply.node("chatItem", "chatIndex", String.valueOf(m.id), "k212", m.partner(user.index), "date", m.time,
                "k221", m.content, "read", m.read ? "1" : "0", "type", "0", "k220", String.valueOf(m.type),
                "send", m.sender.equals(user.index) ? "1" : "0", "mode", mode);
    }

    /**
     * Sends a message (k220 type, k221 URL-encoded content) to k301. Each costs the config's k250
     * points; the room (k302 "chat") is answered with the message to show and sendResult, a note
     * with k342. Without the points the result is k343; to a user who blocked the sender, fail.
     */
    static void send(ChatServer server, Map<String, String> params, ChatServer.Reply reply) {
        ChatServer.User user = server.login(params);
        if (user == null) {
            ChatServer.notLoggedIn(reply);
            return;
        }
        String kind = "chat".equals(params.get("k302")) ? "sendResult" : "k342";
        String to = params.getOrDefault("k301", "");
        int cost = parse(server.config.get("k250"));
        if (!server.users.containsKey(to) || server.conversations.friendType(to, user.index) == 2) {
            reply.text(kind, "fail");
            return;
        }
        if (user.points < cost) {
            reply.text(kind, "k343");
            return;
        }
        user.points -= cost;
        Conversations.Message m = server.conversations.send(user.index, to, parse(params.get("k220")),
                URLDecoder.decode(params.getOrDefault("k221", ""), StandardCharsets.UTF_8));
        if (kind.equals("sendResult")) chatItem(reply, user, m, "modeShow");
        reply.node("actionSelectedCount", "keyMessage", String.valueOf(user.points));
        reply.text(kind, "k327");
    }

    /** Reads the messages of targetIndex from readTo to readFrom (readMode readRange), or all. */
    static void read(ChatServer server, Map<String, String> params, ChatServer.Reply reply) {
        ChatServer.User user = server.login(params);
        if (user == null) {
            ChatServer.notLoggedIn(reply);
            return;
        }
        if ("readRange".equals(params.get("readMode"))) {
            server.conversations.read(user.index, params.getOrDefault("targetIndex", ""),
                    parse(params.get("readTo")), parse(params.get("readFrom")));
            return;
        }
        server.conversations.read(user.index, null, 0, 0);
        reply.text("k337", "end");
    }

    /** Deletes the conversation with k301 for the user (-1: all); answers the list and the room. */
    static void delete(ChatServer server, Map<String, String> params, ChatServer.Reply reply) {
        ChatServer.User user = server.login(params);
        if (user == null) {
            ChatServer.notLoggedIn(reply);
            return;
        }
        String other = params.getOrDefault("k301", "");
        server.conversations.delete(user.index, other.equals("-1") ? null : other);
        reply.text("k336", other);
        reply.text("deleteResult", "k327");
    }

    /** Sets the user's friend state of targetIndex (k328: 0 none, 1 lover, 2 blocked). */
    static void setFriend(ChatServer server, Map<String, String> params, ChatServer.Reply reply) {
        ChatServer.User user = server.login(params);
        if (user == null) {
            ChatServer.notLoggedIn(reply);
            return;
        }
        String type = params.getOrDefault("k328", "0");
        server.conversations.friends.put(user.index + "/" + params.getOrDefault("targetIndex", ""), parse(type));
        reply.text("friendStatus", type);
    }

    /** Keeps a report (reporterName, k302 type, reportedIndex, reportedName; names URL-encoded). */
    static void report(ChatServer server, Map<String, String> params, ChatServer.Reply reply) {
        ChatServer.User user = server.login(params);
        if (user == null) {
            ChatServer.notLoggedIn(reply);
            return;
        }
        String reported = params.getOrDefault("reportedIndex", "");
        if (!server.users.containsKey(reported)) {
            reply.text("reportResult", "fail");
            return;
        }
        Map<String, String> report = new java.util.HashMap<>(params);
        report.put("reportedName", URLDecoder.decode(params.getOrDefault("reportedName", ""), StandardCharsets.UTF_8));
        synchronized (server.conversations.reports) {
            server.conversations.reports.add(report);
        }
        reply.text("reportResult", "k327");
    }

    private static String distance(Map<String, String> params, ChatServer.User partner) {
        if (partner == null) return "??km";
        double lat1 = Math.toRadians(parse2(params.get("k223"))), lon1 = Math.toRadians(parse2(params.get("k224")));
        double lat2 = Math.toRadians(parse2(partner.latitude)), lon2 = Math.toRadians(parse2(partner.longitude));
        double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin((lon2 - lon1) / 2), 2);
        return String.format(java.util.Locale.ROOT, "%.1fkm", 6371 * 2 * Math.asin(Math.sqrt(a)));
    }

    private static int parse(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    private static double parse2(String value) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }
}

/*
 * Part of the chat server stand-in (see ChatServer): the more tab's requests: the event list and
 * the daily points event it names, the help and terms pages, the points purchase and the withdraw.
 */
package chatserver;

import java.time.LocalDate;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class More {
    private More() {
    }

    /** Points bought with each product the billing page sells (k142). */
    private static final Map<String, Integer> PRODUCTS = Map.of("point_100", 100, "vip_1", 1000);
    /** Points the daily event gives. */
    private static final int DAILY_POINTS = 10;

    static void register(ChatServer server) {
        server.events.add(new String[]{"10 points every day", "Daily points", "emptyIcon", "typeRequest", "attend.php"});
        server.events.add(new String[]{"What is new", "Notices", "emptyIcon", "typeWebView", server.url + "notice.php"});
        server.events.add(new String[]{"Rate the app", "Store", "emptyIcon", "typeLink", "market://details?id=kr.co.cyvaria.chat"});
        server.events.add(new String[]{"More points, a VIP mark", "VIP", "emptyIcon", "typePage", "infoVipBilling"});
        server.route("k141", More::events);
        // users who had today's points, by index and day
        Set<String> attended = ConcurrentHashMap.newKeySet();
        server.route("attend", (s, params, reply) -> attend(s, attended, params, reply));
        server.route("notice", (s, params, reply) -> reply.page("Notices", "No news yet."));
        server.route("k108", (s, params, reply) -> reply.page("Terms", "The terms of this service."));
        server.route("k109", (s, params, reply) -> reply.page("Help", "How to use this app."));
        // the order ids whose points were given
        Set<String> orders = ConcurrentHashMap.newKeySet();
        server.route("k142", (s, params, reply) -> buy(s, orders, params, reply));
        server.route("k143", More::withdraw);
    }

    /** One event_item node a row: its second line, title (k406), icon, type and info. */
    static void events(ChatServer server, Map<String, String> params, ChatServer.Reply reply) {
        for (String[] row : server.events) {
            reply.node("event_item", "keyItemId", row[0], "k406", row[1], "keyDistrict", row[2], "keyType", row[3], "keyInfo", row[4]);
        }
    }

    /** The daily points event: once a day, the user's new points (actionCount) and a toast. */
    static void attend(ChatServer server, Set<String> attended, Map<String, String> params, ChatServer.Reply reply) {
        ChatServer.User user = server.login(params);
        if (user == null) {
            ChatServer.notLoggedIn(reply);
            return;
        }
        if (!attended.add(user.index + " " + LocalDate.now())) {
            reply.text("actionToast", "Today's points were given already.");
            return;
        }
        user.points += DAILY_POINTS;
        reply.text("actionCount", String.valueOf(user.points));
        reply.text("actionToast", DAILY_POINTS + " points added.");
    }

    /** A paid purchase (keyProductId, keyOrderId): the product's points, once an order (actionCount). */
    static void buy(ChatServer server, Set<String> orders, Map<String, String> params, ChatServer.Reply reply) {
        ChatServer.User user = server.login(params);
        if (user == null) {
            ChatServer.notLoggedIn(reply);
            return;
        }
        Integer points = PRODUCTS.get(params.getOrDefault("keyProductId", ""));
        String order = params.getOrDefault("keyOrderId", "");
        if (points == null || order.isEmpty() || !orders.add(order)) {
            reply.text("actionToast", "Unknown purchase.");
            return;
        }
        user.points += points;
        reply.text("actionCount", String.valueOf(user.points));
    }

    /** Forgets the user (k386); an unknown login is refused. */
    static void withdraw(ChatServer server, Map<String, String> params, ChatServer.Reply reply) {
        ChatServer.User user = server.login(params);
        if (user == null) {
            ChatServer.notLoggedIn(reply);
            return;
        }
        server.users.remove(user.index);
        reply.node("k386");
    }
}

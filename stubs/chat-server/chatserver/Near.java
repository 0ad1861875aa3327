/*
 * Part of the chat server stand-in (see ChatServer): the nearby users page (k110). Reports of a
 * user (k138) and notes to a user (k124) are the conversation routes of Messages.
 */
package chatserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class Near {
    /** users a page of the nearby list holds */
    static final int PAGE = 20;
    /** the time filter keeps the users seen within this time */
    static final long RECENT = 24 * 60 * 60 * 1000L;

    private Near() {
    }

    static void register(ChatServer server) {
        server.route("k110", Near::nearList);
    }

    /** Kilometres between two positions (haversine). */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    /**
     * One page of the other users with a position, nearest first: a node per user, then the next
     * page's number (-1 when this was the last). Gender filter -1 is everyone, 0 or 1 one gender;
     * time filter 1 keeps the users seen recently.
     */
    static void nearList(ChatServer server, Map<String, String> params, ChatServer.Reply reply) {
        ChatServer.User me = server.login(params);
        if (me == null) {
            ChatServer.notLoggedIn(reply);
            return;
        }
        double lat = Double.parseDouble(params.getOrDefault("k223", me.latitude));
        double lon = Double.parseDouble(params.getOrDefault("k224", me.longitude));
        String gender = params.getOrDefault("keyGenderFilter", "-1");
        boolean recent = "1".equals(params.get("keyTimeFilter"));
        int page = Integer.parseInt(params.getOrDefault("keyPage", "0"));
        long now = System.currentTimeMillis();

        List<ChatServer.User> found = new ArrayList<>();
        List<Double> km = new ArrayList<>();
        for (ChatServer.User user : server.users.values()) {
            if (user == me || ("0".equals(user.latitude) && "0".equals(user.longitude))) continue;
            if (!"-1".equals(gender) && !gender.equals(user.gender)) continue;
            if (recent && now - user.lastSeen > RECENT) continue;
            found.add(user);
        }
        found.sort(Comparator.comparingDouble(u -> distance(lat, lon, Double.parseDouble(u.latitude), Double.parseDouble(u.longitude))));
        int end = Math.min(found.size(), (page + 1) * PAGE);
        for (ChatServer.User user : found.subList(Math.min(page * PAGE, end), end)) {
            double d = distance(lat, lon, Double.parseDouble(user.latitude), Double.parseDouble(user.longitude));
            reply.node("actionNearUser", "k212", user.index, "keyPhoto", user.photo, "keyName", user.nickName,
                    "keyGender", user.gender, "keyAge", user.age, "keySubjectIndex", user.subjectIndex,
                    "keySubject", user.subject.isEmpty() ? null : user.subject,
                    "keyDistance", String.format("%.1fkm", d),
                    "keyTime", ((now - user.lastSeen) / 60000) + "분 전");
        }
        reply.text("actionNextPage", end < found.size() ? String.valueOf(page + 1) : "-1");
    }
}

/*
 * Part of the chat server stand-in: the data of the push the server sends through Firebase
 * messaging when one user writes to another, under the keys the app's FCMService reads. There is
 * no Firebase here: the host hands it to the app as a RemoteMessage.
 */
package chatserver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Push {
    private Push() {
    }

    /** A message from one user to another: type 0 text, 1 picture, 2 video (content is the file). */
    public static Map<String, String> message(ChatServer.User from, int type, String content) {
        Map<String, String> data = new LinkedHashMap<>();
        data.put("k209", "k364");
        data.put("k212", from.index);
        data.put("k214", from.nickName);
        data.put("k215", from.gender);
        data.put("k216", from.age);
        data.put("k217", from.photo);
        data.put("k218", from.photo);
        data.put("k219", "1");
        data.put("k220", String.valueOf(type));
        data.put("k221", content);
        data.put("k222", "0");
        data.put("k421", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        return data;
    }
}

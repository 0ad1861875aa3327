/*
 * Part of the chat server stand-in: the data of the push the server sends through Firebase
 * messaging when one user writes to another, under the keys the app's FCMService reads. There is
 * no Firebase here: the host hands it to the app as a RemoteMessage.
 */
package chatserver;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Push {
    private Push() {
    }

    /** The push of a stored message from one user to another; k222 is its id, as in the conversation list. */
    public static Map<String, String> message(ChatServer.User from, Conversations.Message message) {
        Map<String, String> data = new LinkedHashMap<>();
        data.put("k209", "k364");
        data.put("k212", from.index);
        data.put("k214", from.nickName);
        data.put("k215", from.gender);
        data.put("k216", from.age);
        data.put("k217", from.photo);
        data.put("k218", from.photo);
        data.put("k219", "1");
        data.put("k220", String.valueOf(message.type));
        data.put("k221", message.content);
        data.put("k222", String.valueOf(message.id));
        data.put("k421", message.time);
        return data;
    }
}

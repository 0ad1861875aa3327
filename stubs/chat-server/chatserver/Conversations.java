/*
 * Part of the chat server stand-in (see ChatServer): the message store, the messages between
 * users (notes and chat messages alike), with the friend states and reports that go with them.
 */
package chatserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Conversations {
    /** One message; type 0 text, 1 picture, 2 video (the content is then the file's name). */
    public static final class Message {
        public final int id;
        public final String sender;
        public final String receiver;
        public final int type;
        public final String content;
        /** yyyy-MM-dd HH:mm:ss */
        public final String time;
        public boolean read;
        /** a user who deleted the conversation no longer sees it */
        boolean deletedBySender, deletedByReceiver;

        Message(int id, String sender, String receiver, int type, String content, String time) {
            this.id = id;
            this.sender = sender;
            this.receiver = receiver;
            this.type = type;
            this.content = content;
            this.time = time;
        }

        /** The other user of the conversation, seen from user. */
        public String partner(String user) {
            return sender.equals(user) ? receiver : sender;
        }

        boolean visibleTo(String user) {
            return sender.equals(user) ? !deletedBySender : receiver.equals(user) && !deletedByReceiver;
        }
    }

    private final List<Message> messages = new ArrayList<>();
    private int lastId = 0;
    /** friend states: "user/other" → 1 lover, 2 blocked (none: 0) */
    public final Map<String, Integer> friends = new ConcurrentHashMap<>();
    /** reports received: each the report request's params, the reported name decoded */
    public final List<Map<String, String>> reports = new ArrayList<>();

    /** Stores a message now. */
    public synchronized Message send(String sender, String receiver, int type, String content) {
        return send(sender, receiver, type, content, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
    }

    public synchronized Message send(String sender, String receiver, int type, String content, String time) {
        Message message = new Message(++lastId, sender, receiver, type, content, time);
        messages.add(message);
        return message;
    }

    /** The messages between user and other that user sees, oldest first. */
    public synchronized List<Message> between(String user, String other) {
        List<Message> list = new ArrayList<>();
        for (Message m : messages) {
            if (m.visibleTo(user) && m.partner(user).equals(other)) list.add(m);
        }
        return list;
    }

    /** Every message user sees, oldest first. */
    public synchronized List<Message> of(String user) {
        List<Message> list = new ArrayList<>();
        for (Message m : messages) {
            if (m.visibleTo(user)) list.add(m);
        }
        return list;
    }

    /** Deletes user's side of the conversation with other (null: all of user's conversations). */
    public synchronized void delete(String user, String other) {
        for (Message m : messages) {
            if (other != null && !m.partner(user).equals(other)) continue;
            if (m.sender.equals(user)) m.deletedBySender = true;
            if (m.receiver.equals(user)) m.deletedByReceiver = true;
        }
    }

    /** Marks read the messages other sent user with ids from..to (null: all of them, any sender). */
    public synchronized void read(String user, String other, int from, int to) {
        for (Message m : messages) {
            if (m.receiver.equals(user) && (other == null || m.sender.equals(other) && m.id >= from && m.id <= to)) m.read = true;
        }
    }

    public int friendType(String user, String other) {
        return friends.getOrDefault(user + "/" + other, 0);
    }
}

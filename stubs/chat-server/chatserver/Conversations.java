/*
 * Part of the chat server stand-in (see ChatServer): the message store. One list of the messages
 * between users (notes and chat messages alike); the note, chat and conversation routes store and
 * read through it.
 */
package chatserver;

import java.util.ArrayList;
import java.util.List;

public final class Conversations {
    /** One message from sender to receiver; type 0 text, 1 image, 2 video. */
    public static final class Message {
        public final int id;
        public final String sender;
        public final String receiver;
        public final String type;
        public final String content;
        public final long time;
        public boolean read;

        Message(int id, String sender, String receiver, String type, String content, long time) {
            this.id = id;
            this.sender = sender;
            this.receiver = receiver;
            this.type = type;
            this.content = content;
            this.time = time;
        }
    }

    private final List<Message> messages = new ArrayList<>();

    public synchronized Message add(String sender, String receiver, String type, String content) {
        Message message = new Message(messages.size() + 1, sender, receiver, type, content, System.currentTimeMillis());
        messages.add(message);
        return message;
    }

    /** Every message the user sent or received, oldest first. */
    public synchronized List<Message> of(String user) {
        List<Message> found = new ArrayList<>();
        for (Message m : messages) {
            if (m.sender.equals(user) || m.receiver.equals(user)) found.add(m);
        }
        return found;
    }
}

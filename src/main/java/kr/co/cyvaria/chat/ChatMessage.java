package kr.co.cyvaria.chat;

/**
 * One row of the chat list. rowType: -1 a date row, other negatives a system message, 0 or more a
 * chat message. imageType: 0 text, 1 image, 2 video. isMine: 0 friend, 1 own.
 */
public final class ChatMessage {
    int chatIndex;
    String photoUrl;
    int rowType;
    int imageType;
    int isMine;
    int avatarId;
    String nickName;
    String content;
    String time;
    boolean read;

    public ChatMessage(int chatIndex, String photoUrl, int rowType, int imageType, int isMine, int avatarId, String nickName, String content, String time, boolean read) {
        this.chatIndex = chatIndex;
        this.photoUrl = photoUrl;
        this.rowType = rowType;
        this.imageType = imageType;
        this.isMine = isMine;
        this.avatarId = avatarId;
        this.nickName = nickName;
        this.content = content;
        this.time = time;
        this.read = read;
    }
}

/*
 * Holds the data for one row of the chat message list in package-visible fields, which
 * UserItemView reads when it builds that row. The constructor fills every field except enabled and
 * updated: enabled starts true and updated starts false.
 */
package kr.co.cyvaria.chat;

public final class MessageItem {
    String photoPath; 
    String nickname;
    String userIndex;
    int gender;
    int age;
    int friendType;
    String time;
    String distance;
    String content;
    int unreadCount;
    boolean flag;
    int extraCount;
    int extraIndex;
    boolean enabled = true;
    boolean confirmed;
    boolean updated;


    public MessageItem(String path, String userIndex, String nickname, int gender, int age, int friendType, String time, String content, int unreadCount, boolean flag, String distance, int extraCount, int extraIndex, boolean confirmed) {
        this.photoPath = path;
        this.userIndex = userIndex;
        this.nickname = nickname;
        this.gender = gender;
        this.age = age;
        this.friendType = friendType;
        this.time = time;
        this.content = content;
        this.unreadCount = unreadCount;
        this.flag = flag;
        this.distance = distance;
        this.extraCount = extraCount;
        this.extraIndex = extraIndex;
        this.confirmed = confirmed;
    }
    
}

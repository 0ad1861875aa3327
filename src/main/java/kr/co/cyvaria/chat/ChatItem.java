package kr.co.cyvaria.chat;

/**
 * One list row. userId and userNickname start as "0", not null.
 */
public final class ChatItem {
   int subType;
   String userId = "0";
   String userNickname = "0";
   String picture;
   String photo;
   String distance;
   String name;
   String time;
   String content;
   double latitude = 0.0D;
   double longitude = 0.0D;
   int typeCode;
   boolean hasButton;
}

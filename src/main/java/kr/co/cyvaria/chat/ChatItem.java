package kr.co.cyvaria.chat;

/**
 * One list row. userId and ownerId start as "0", not null.
 */
public final class ChatItem {
   int age;
   String userId = "0";
   String ownerId = "0";
   String picture;
   String photo;
   String distance;
   String name;
   String time;
   String content;
   double latitude = 0.0D;
   double longitude = 0.0D;
   int gender;
   boolean hasButton;
}

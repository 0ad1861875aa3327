package kr.co.cyvaria.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Relays each pushed message (keyCode4, sent by FCMService) as two broadcasts, keyCode7 for
 * MessageFragment and keyCode3 for an open ChattingRoomPage. Both carry the same eleven extras, so
 * a new field must be added to both lists; the room's also carries the send time.
 */
public final class ForwardReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {

        // Only globals.keyCode4 is handled; any other action is ignored.
        if (intent.getAction().equals(globals.keyCode4)) {
            String senderUserIndex = intent.getStringExtra(indexs_list.lookupKey212);
            String nickName = intent.getStringExtra(indexs_list.lookupKey214);
            // Absent extras fall back to the defaults NotificationReceiver uses: gender 0, age 20,
            // picture flag 1, message type and extra flag 0.
            int gender = intent.getIntExtra(indexs_list.lookupKey215, 0);
            int age = intent.getIntExtra(indexs_list.lookupKey216, 20);

            String photoPath = intent.getStringExtra(indexs_list.lookupKey217);
            String thumbPath = intent.getStringExtra(indexs_list.lookupKey218);
            int pictureFlag = intent.getIntExtra(indexs_list.lookupKey219, 1);
            int messageType = intent.getIntExtra(indexs_list.lookupKey220, 0);
            String content = intent.getStringExtra(indexs_list.lookupKey221);
            int extraFlag = intent.getIntExtra(indexs_list.lookupKey222, 0);

            if (globals.foregroundCount > 0) {
                int buffLength = globals.serverMessage.length();
            }

            Intent icIntentForward = new Intent(globals.keyCode7);

            // Both outgoing intents are tagged lookupKey364, whatever the incoming intent held.
            icIntentForward.putExtra(indexs_list.lookupKey202, indexs_list.lookupKey364);
            icIntentForward.putExtra(indexs_list.lookupKey212, senderUserIndex);
            icIntentForward.putExtra(indexs_list.lookupKey214, nickName);
            icIntentForward.putExtra(indexs_list.lookupKey215, gender);
            icIntentForward.putExtra(indexs_list.lookupKey216, age);
            icIntentForward.putExtra(indexs_list.lookupKey217, photoPath);
            icIntentForward.putExtra(indexs_list.lookupKey218, thumbPath);
            icIntentForward.putExtra(indexs_list.lookupKey219, pictureFlag);
            icIntentForward.putExtra(indexs_list.lookupKey220, messageType);
            icIntentForward.putExtra(indexs_list.lookupKey221, content);
            icIntentForward.putExtra(indexs_list.lookupKey222, extraFlag);

            // sendBroadcast returns without waiting for receivers, so receivers of the two
            // broadcasts may run in any order.
            context.sendBroadcast(icIntentForward);

            Intent icIntentResponse = new Intent(globals.keyCode3);

            icIntentResponse.putExtra(indexs_list.lookupKey202, indexs_list.lookupKey364);
            icIntentResponse.putExtra(indexs_list.lookupKey212, senderUserIndex);
            icIntentResponse.putExtra(indexs_list.lookupKey214, nickName);
            icIntentResponse.putExtra(indexs_list.lookupKey215, gender);
            icIntentResponse.putExtra(indexs_list.lookupKey216, age);
            icIntentResponse.putExtra(indexs_list.lookupKey217, photoPath);
            icIntentResponse.putExtra(indexs_list.lookupKey218, thumbPath);
            icIntentResponse.putExtra(indexs_list.lookupKey219, pictureFlag);
            icIntentResponse.putExtra(indexs_list.lookupKey220, messageType);
            icIntentResponse.putExtra(indexs_list.lookupKey221, content);
            icIntentResponse.putExtra(indexs_list.lookupKey222, extraFlag);
            icIntentResponse.putExtra(indexs_list.sendTime, intent.getStringExtra(indexs_list.lookupKey421));

            context.sendBroadcast(icIntentResponse);

        }
    }
}

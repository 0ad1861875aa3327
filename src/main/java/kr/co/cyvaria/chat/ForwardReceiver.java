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
            String param_senderUserIndex = intent.getStringExtra(indexs_list.lookupKey212);
            String param_nickName = intent.getStringExtra(indexs_list.lookupKey214);
            // Absent extras fall back to the defaults NotificationReceiver uses: gender 0, age 20,
            // picture flag 1, message type and extra flag 0.
            int param_gender = intent.getIntExtra(indexs_list.lookupKey215, 0);
            int param_age = intent.getIntExtra(indexs_list.lookupKey216, 20);

            String param_photoPath = intent.getStringExtra(indexs_list.lookupKey217);
            String param_thumbPath = intent.getStringExtra(indexs_list.lookupKey218);
            int param_pictureFlag = intent.getIntExtra(indexs_list.lookupKey219, 1);
            int param_messageType = intent.getIntExtra(indexs_list.lookupKey220, 0);
            String param_content = intent.getStringExtra(indexs_list.lookupKey221);
            int param_extraFlag = intent.getIntExtra(indexs_list.lookupKey222, 0);

            if (globals.queueSize > 0) {
                int buffLength = globals.serverMessage.length();
            }

            Intent icIntentForward = new Intent(globals.keyCode7);

            // Both outgoing intents are tagged lookupKey364, whatever the incoming intent held.
            icIntentForward.putExtra(indexs_list.lookupKey202, indexs_list.lookupKey364);
            icIntentForward.putExtra(indexs_list.lookupKey212, param_senderUserIndex);
            icIntentForward.putExtra(indexs_list.lookupKey214, param_nickName);
            icIntentForward.putExtra(indexs_list.lookupKey215, param_gender);
            icIntentForward.putExtra(indexs_list.lookupKey216, param_age);
            icIntentForward.putExtra(indexs_list.lookupKey217, param_photoPath);
            icIntentForward.putExtra(indexs_list.lookupKey218, param_thumbPath);
            icIntentForward.putExtra(indexs_list.lookupKey219, param_pictureFlag);
            icIntentForward.putExtra(indexs_list.lookupKey220, param_messageType);
            icIntentForward.putExtra(indexs_list.lookupKey221, param_content);
            icIntentForward.putExtra(indexs_list.lookupKey222, param_extraFlag);

            // sendBroadcast returns without waiting for receivers, so receivers of the two
            // broadcasts may run in any order.
            context.sendBroadcast(icIntentForward);

            Intent icIntentResponse = new Intent(globals.keyCode3);

            icIntentResponse.putExtra(indexs_list.lookupKey202, indexs_list.lookupKey364);
            icIntentResponse.putExtra(indexs_list.lookupKey212, param_senderUserIndex);
            icIntentResponse.putExtra(indexs_list.lookupKey214, param_nickName);
            icIntentResponse.putExtra(indexs_list.lookupKey215, param_gender);
            icIntentResponse.putExtra(indexs_list.lookupKey216, param_age);
            icIntentResponse.putExtra(indexs_list.lookupKey217, param_photoPath);
            icIntentResponse.putExtra(indexs_list.lookupKey218, param_thumbPath);
            icIntentResponse.putExtra(indexs_list.lookupKey219, param_pictureFlag);
            icIntentResponse.putExtra(indexs_list.lookupKey220, param_messageType);
            icIntentResponse.putExtra(indexs_list.lookupKey221, param_content);
            icIntentResponse.putExtra(indexs_list.lookupKey222, param_extraFlag);
            icIntentResponse.putExtra(indexs_list.sendTime, intent.getStringExtra(indexs_list.lookupKey421));

            context.sendBroadcast(icIntentResponse);

            int queueSize = globals.queueSize;

        }
    }
}

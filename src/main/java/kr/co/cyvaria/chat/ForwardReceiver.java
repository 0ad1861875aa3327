package kr.co.cyvaria.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Relays each receiveAction broadcast as two broadcasts, forwardAction and responseAction. Both
 * carry the same eleven extras, so a new field must be added to both lists.
 */
public final class ForwardReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {

        // Only globals.receiveAction is handled; any other action is ignored.
        if (intent.getAction().equals(globals.receiveAction)) {
            String param_senderUserIndex = intent.getStringExtra(indexs_list.lookupKey212);
            String param_receiverUserIndex = intent.getStringExtra(indexs_list.keyReceiverIndex);
            // Absent extras fall back to defaults: client type 0, message type 20, gender 1, age
            // and subject id 0.
            int param_textClientType = intent.getIntExtra(indexs_list.keyClientType, 0);
            int param_messageType = intent.getIntExtra(indexs_list.keyMessageType, 20);

            String param_receiverNickName = intent.getStringExtra(indexs_list.keyNickName);
            String param_receiverRegion = intent.getStringExtra(indexs_list.keyRegion);
            int param_receiverGender = intent.getIntExtra(indexs_list.keyType, 1);
            int param_receiverAge = intent.getIntExtra(indexs_list.keyAge, 0);
            String param_senderDistrict = intent.getStringExtra(indexs_list.keyDistrict);
            int param_subjectId = intent.getIntExtra(indexs_list.keySubjectId, 0);

            if (globals.queueSize > 0) {
                int buffLength = globals.serverMessage.length();
            }

            Intent icIntentForward = new Intent(globals.forwardAction);

            // Both outgoing intents are tagged actionForward, whatever the incoming intent held.
            icIntentForward.putExtra(indexs_list.lookupKey202, indexs_list.actionForward);
            icIntentForward.putExtra(indexs_list.lookupKey212, param_senderUserIndex);
            icIntentForward.putExtra(indexs_list.keyReceiverIndex, param_receiverUserIndex);
            icIntentForward.putExtra(indexs_list.keyClientType, param_textClientType);
            icIntentForward.putExtra(indexs_list.keyMessageType, param_messageType);
            icIntentForward.putExtra(indexs_list.keyNickName, param_receiverNickName);
            icIntentForward.putExtra(indexs_list.keyRegion, param_receiverRegion);
            icIntentForward.putExtra(indexs_list.keyType, param_receiverGender);
            icIntentForward.putExtra(indexs_list.keyAge, param_receiverAge);
            icIntentForward.putExtra(indexs_list.keyDistrict, param_senderDistrict);
            icIntentForward.putExtra(indexs_list.keySubjectId, param_subjectId);

            // sendBroadcast returns without waiting for receivers, so receivers of the two
            // broadcasts may run in any order.
            context.sendBroadcast(icIntentForward);

            Intent icIntentResponse = new Intent(globals.responseAction);

            icIntentResponse.putExtra(indexs_list.lookupKey202, indexs_list.actionForward);
            icIntentResponse.putExtra(indexs_list.lookupKey212, param_senderUserIndex);
            icIntentResponse.putExtra(indexs_list.keyReceiverIndex, param_receiverUserIndex);
            icIntentResponse.putExtra(indexs_list.keyClientType, param_textClientType);
            icIntentResponse.putExtra(indexs_list.keyMessageType, param_messageType);
            icIntentResponse.putExtra(indexs_list.keyNickName, param_receiverNickName);
            icIntentResponse.putExtra(indexs_list.keyRegion, param_receiverRegion);
            icIntentResponse.putExtra(indexs_list.keyType, param_receiverGender);
            icIntentResponse.putExtra(indexs_list.keyAge, param_receiverAge);
            icIntentResponse.putExtra(indexs_list.keyDistrict, param_senderDistrict);
            icIntentResponse.putExtra(indexs_list.keySubjectId, param_subjectId);

            context.sendBroadcast(icIntentResponse);

            int queueSize = globals.queueSize;

        }
    }
}

/*
 * Turns incoming Firebase data messages and token refreshes into app broadcasts. Each message
 * first reloads config, then registers a NotificationReceiver once per service instance when
 * globals.foregroundCount is not positive. A payload with a lookupKey209 field is either a
 * sign-out, forwarded as a plain broadcast on keyCode3, or a chat message whose fields are copied
 * into an ordered broadcast on keyCode4. New tokens also go out on keyCode3.
 */
package kr.co.cyvaria.chat;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

/**
 * Firebase 관련 정의 클래스
 *
 */
public class FCMService extends FirebaseMessagingService {
	// 브로드캐스트 리시버
	NotificationReceiver receiver = null;

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
    	// Runs first, so foregroundCount and the other globals read below are loaded.
    	globals.initializeConfig(this);
    	// A receiver is registered at most once per service instance, and only while
    	// globals.foregroundCount is zero or below.
    	if(globals.foregroundCount <= 0 && this.receiver == null){
    		this.receiver = new NotificationReceiver();
    		this.receiver.register(getApplicationContext());
    	}
        try {
        	String userId;
        	String nickName;
        	String photoPath;
        	String content;
            // getData() is a string map, so every value arrives as a JSON string; a missing key or
            // unparseable number makes a getter throw, and the catch below drops the whole
            // message.
            JSONObject payload = new JSONObject(remoteMessage.getData());

            // A payload without the lookupKey209 key sends no broadcast.
            if(payload.has(indexs_list.lookupKey209) == true){
            	String type = payload.getString(indexs_list.lookupKey209);
            	// A sign-out push is rebroadcast as the close command (lookupKey207) on keyCode3 and
            	// returns before any other field is read.
            	if(type != null && type.equals(indexs_list.signOut_Android)){
            		String msg = payload.getString(indexs_list.lookupKey292);
            		Intent intent = new Intent(globals.keyCode3);
            		intent.putExtra(indexs_list.lookupKey202, indexs_list.lookupKey207);
            		intent.putExtra(indexs_list.lookupKey293, msg);
            		sendBroadcast(intent);
            		return;
            	}

            	userId = payload.getString(indexs_list.lookupKey212);
            	// An empty sender id is replaced by "0", which MsgPopupPage can still parse as an
            	// integer.
            	if(userId == null || userId.length() <= 0){
            		userId = "0";
            	}
            	nickName = payload.getString(indexs_list.lookupKey214);
            	if(nickName == null){
            		return;
            	}

            	// getInt converts a numeric string such as "25" to 25; a non-numeric value throws.
            	int sex = payload.getInt(indexs_list.lookupKey215);
            	int age = payload.getInt(indexs_list.lookupKey216);
            	photoPath = payload.getString(indexs_list.lookupKey217);
            	String thumbPath = payload.getString(indexs_list.lookupKey218);
            	int messageType = payload.getInt(indexs_list.lookupKey220);
            	content = payload.getString(indexs_list.lookupKey221);
            	int extraFlag = payload.getInt(indexs_list.lookupKey222);
            	String dateTime = payload.getString(indexs_list.lookupKey421);

            	String pictureFlagValue = payload.getString(indexs_list.lookupKey219);
            	// pictureFlag stays 1 when no value is present. A non-numeric value throws and drops the
            	// message.
            	int pictureFlag = 1;
            	if(pictureFlagValue != null){
            		pictureFlag = Integer.parseInt(pictureFlagValue);
            	}
            	if(content == null){
            		return;
            	}

            	// The extras below use the same keys that MsgPopupPage reads from its intent.
            	Intent intent = new Intent();
			    intent.setAction(globals.keyCode4);
				// 유저 ID 설정
            	intent.putExtra(indexs_list.lookupKey212, userId);
				// 유저 이름 설정
            	intent.putExtra(indexs_list.lookupKey214, nickName);
				// 유저 성별 설정
            	intent.putExtra(indexs_list.lookupKey215, sex);
				// 유저 나이 설정
            	intent.putExtra(indexs_list.lookupKey216, age);
            	intent.putExtra(indexs_list.lookupKey218, thumbPath);
            	intent.putExtra(indexs_list.lookupKey217, photoPath);
            	intent.putExtra(indexs_list.lookupKey219, pictureFlag);
            	intent.putExtra(indexs_list.lookupKey220, messageType);								// 메시지 유형 설정
            	intent.putExtra(indexs_list.lookupKey221, content);
            	intent.putExtra(indexs_list.lookupKey222, extraFlag);
            	intent.putExtra(indexs_list.lookupKey421, dateTime);
            	// Ordered delivery lets receivers run one at a time by priority, and any of them
            	// may abort the broadcast before lower ones see it.
            	sendOrderedBroadcast(intent, null);
            }
        } catch(Exception e){
            e.printStackTrace();
        }

    }

	@Override
	public final void onNewToken(String token) {
		// Every refreshed token is broadcast at once as a lookupKey204 action with the token under
		// lookupKey210.
		Intent intent = new Intent(globals.keyCode3);
	  	intent.putExtra(indexs_list.lookupKey202, indexs_list.lookupKey204);
	  	intent.putExtra(indexs_list.lookupKey210, token);
	  	sendBroadcast(intent);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}

}

/*
 * Handles chat-message broadcasts with action globals.keyCode4. It reads the message fields from
 * extras and looks up the chat's confirm state in ChatDatabaseHelper. Then, depending on the
 * global flags, globals.foregroundCount and the lock state, it shows an in-app toast, broadcasts a
 * keyCode3 update, posts a system notification, opens MsgPopupPage over the lock screen and raises
 * the unread badge. While foregroundCount is positive it stops after the toast and update step.
 * Any exception ends processing silently, and the broadcast is aborted on every path.
 */
package kr.co.cyvaria.chat;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class NotificationReceiver extends BroadcastReceiver {

    /**
     * Registered at runtime; the priority only orders receivers when the sender uses an ordered
     * broadcast, which abortBroadcast below also relies on.
     */
    public final void register(Context context) {
        IntentFilter filter = new IntentFilter();

        filter.addAction(globals.keyCode4);
        filter.setPriority(1);

        context.registerReceiver(this, filter);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(globals.keyCode4)) {
            try {
                String chatId = intent.getStringExtra(indexs_list.lookupKey212);
                String nickName = intent.getStringExtra(indexs_list.lookupKey214);

                // Defaults used when extras are missing: sex 0, age 20, msgIndicator 1, msgType 0,
                // msgBold 0.
                int sex = intent.getIntExtra(indexs_list.lookupKey215, 0);
                int age = intent.getIntExtra(indexs_list.lookupKey216, 20);

                String content = intent.getStringExtra(indexs_list.lookupKey221);

                String photoPath = intent.getStringExtra(indexs_list.lookupKey217);
                String thumbPath = intent.getStringExtra(indexs_list.lookupKey218);

                int msgIndicator = intent.getIntExtra(indexs_list.lookupKey219, 1);
                int msgType = intent.getIntExtra(indexs_list.lookupKey220, 0);
                int msgBold = intent.getIntExtra(indexs_list.lookupKey222, 0);

                String reserveTime = intent.getStringExtra(indexs_list.lookupKey421);
                // The helper is opened, queried and closed here, so nothing below holds the
                // database. A null or non-numeric chatId makes Integer.valueOf throw, which skips
                // straight to the catch and the final abortBroadcast.
                ChatDatabaseHelper dbHelper = new ChatDatabaseHelper(context);
                dbHelper.loadAllSettings();
                boolean hasConfirm = dbHelper.hasChatConfirm(Integer.valueOf(chatId));
                dbHelper.close();

                int color = tools.getLevelColor(context, sex);

                KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                // The toast needs an unlocked device, a chatId other than globals.serverMessage,
                // and the flag for the current state. That flag is notifyPromo when
                // foregroundCount > 0; otherwise both notifyNews and notifyEvent must be on.
                // Example: in the background with notifyNews on and notifyEvent off, no toast
                // appears.
                if (!keyguardManager.inKeyguardRestrictedInputMode() && !chatId.equals(globals.serverMessage) && (
                    (globals.foregroundCount > 0 && globals.notifyPromo) || (globals.foregroundCount <= 0 && globals.notifyNews && globals.notifyEvent))
                ) {
                    MyNetworkImageView imageView;
                    TextView textView;

                    View layout = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.design_toast_msg, null);

                    imageView = (MyNetworkImageView) layout.findViewById(R.id.iv_toast_msg_Photo);
                    textView = (TextView) layout.findViewById(R.id.tv_toast_msg_NickName);
                    textView.setText(nickName);
                    textView.setTextColor(color);
                    textView = (TextView) layout.findViewById(R.id.tv_toast_msg_SexAge);
                    textView.setText(" " + tools.getGenderAgeText(context, sex, age));
                    textView.setTextColor(color);
                    textView = (TextView) layout.findViewById(R.id.tv_toast_msg_Content);
                    MyNetworkImageView ivPicture = (MyNetworkImageView) layout.findViewById(R.id.iv_toast_msg_Picture);

                    // The shared image loader must be set up before the setImageUrl calls below
                    // pass tools.imageLoader.
                    tools.initImageLoader(context.getApplicationContext());
                    // With no confirm record, or when photoPath equals lookupKey308, the avatar
                    // shows the launcher icon and loads no URL. Otherwise it loads photoPath from
                    // the image server, with the gender icon as placeholder and error image.
                    if (!hasConfirm || indexs_list.lookupKey308.equals(photoPath)) {
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setDefaultImageResId(R.mipmap.ic_launcher);
                        imageView.setErrorImageResId(R.mipmap.ic_launcher);
                        imageView.setImageUrl(null, null);
                    } else {
                        int imageResId = tools.getGenderIcon(sex);
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setDefaultImageResId(imageResId);
                        imageView.setErrorImageResId(imageResId);
                        imageView.setImageUrl(globals.imageServerUrl + indexs_list.lookupKey295 + "/" + photoPath, tools.imageLoader);
                    }

                    // notifyVibrate (the Preview box in OptionPage) controls what is revealed. If
                    // it is off or msgType is 0, a text line is shown, holding the real content
                    // only when a confirm record exists too. Otherwise a picture is shown: msgType
                    // 1 loads from the image server, and any other type loads a PNG name derived
                    // from content on the media server.
                    if (msgType == 0 || !globals.notifyVibrate) {
                        ivPicture.setVisibility(View.GONE);
                        textView.setVisibility(View.VISIBLE);
                        textView.setText(hasConfirm && globals.notifyVibrate ? ChatListItem.identity(content) : context.getResources().getString(R.string.msg_new_msg));
                    } else {
                        ivPicture.setVisibility(View.VISIBLE);
                        textView.setVisibility(View.GONE);
                        ivPicture.setCornerRadius(0.0f);

                        if (msgType == 1) {
                            String pictureUrl = globals.imageServerUrl + indexs_list.lookupKey296 + "/" + content;
                            ivPicture.setImageUrl(pictureUrl, tools.imageLoader);
                        } else {
                            String pictureUrl = globals.mediaServerUrl + indexs_list.lookupKey296 + "/" + tools.toPngName(content);
                            ivPicture.setImageUrl(pictureUrl, tools.imageLoader);
                        }
                    }

                    Toast toast = new Toast(context.getApplicationContext());

                    toast.setGravity(Gravity.TOP, 0, 200);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setView(layout);
                    toast.show();
                }

                // A chatId of "0" sends no update. Any other id sends keyCode3 with the two fixed
                // extras, whether or not the toast appeared.
                if (!chatId.equals("0")) {
                    Intent mIntent = new Intent(globals.keyCode3);

                    mIntent.putExtra(indexs_list.lookupKey202, indexs_list.lookupKey205);
                    mIntent.putExtra(indexs_list.lookupKey290, "1");

                    context.sendBroadcast(mIntent);
                }

                // With a positive foreground count, the toast and update are all that happen: the
                // broadcast is aborted and the method returns before the notification, popup and
                // badge steps.
                if (globals.foregroundCount > 0) {
                    abortBroadcast();
                    return;
                }

                String title = String.format(
                    context.getResources().getString(R.string.msg_title),
                    tools.getNameGenderAgeText(context, nickName, sex, age)
                );

                if (globals.notifyNews) {
                    String body;

                    // The body reveals content only when there is a confirm record and the Preview
                    // flag is on. Then msgType 1 and 2 get fixed picture and video labels, and any
                    // other type gets the text through ChatListItem.identity. Otherwise the body
                    // is the generic new-message line.
                    if (!hasConfirm || !globals.notifyVibrate)
                        body = context.getResources().getString(R.string.msg_new_msg);
                    else if (msgType == 1)
                        body = context.getResources().getString(R.string.msg_picture);
                    else if (msgType == 2)
                        body = context.getResources().getString(R.string.msg_video);
                    else
                        body = ChatListItem.identity(content);

                    // A tap starts MainPage in a fresh task with the same message extras as
                    // received; reserveTime is added only to the popup intent below.
                    Intent resultIntent = new Intent(context, MainPage.class);

                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    resultIntent.putExtra(indexs_list.lookupKey212, chatId);
                    resultIntent.putExtra(indexs_list.lookupKey214, nickName);
                    resultIntent.putExtra(indexs_list.lookupKey215, sex);
                    resultIntent.putExtra(indexs_list.lookupKey216, age);
                    resultIntent.putExtra(indexs_list.lookupKey217, photoPath);
                    resultIntent.putExtra(indexs_list.lookupKey218, thumbPath);
                    resultIntent.putExtra(indexs_list.lookupKey219, msgIndicator);
                    resultIntent.putExtra(indexs_list.lookupKey220, msgType);
                    resultIntent.putExtra(indexs_list.lookupKey221, content);
                    resultIntent.putExtra(indexs_list.lookupKey222, msgBold);

                    // With request code 0 and FLAG_UPDATE_CURRENT, each new message overwrites the
                    // extras of the same pending intent.
                    PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    Notification notification;

                    // Below Android O the builder takes no channel. From O on, the notification
                    // must go to a channel; createNotificationChannel creates it, or leaves it as
                    // is if it already exists.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                        android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(context)
                            .setContentTitle(title)
                            .setContentText(body)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setAutoCancel(true);
                        builder.setContentIntent(resultPendingIntent);
                        notification = builder.build();

                        // Sound follows notifyChat (the Sound box) and vibration follows
                        // notifyCall (the Vibration box).
                        if (globals.notifyChat)
                            notification.defaults |= Notification.DEFAULT_SOUND;
                        if (globals.notifyCall)
                            notification.defaults |= Notification.DEFAULT_VIBRATE;
                        // Fixed id 0, so each new message replaces the previous notification
                        // instead of adding another.
                        notificationManager.notify(0, notification);
                    } else {
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        NotificationChannel notificationChannel = new NotificationChannel(
                            "channel_msg",
                            context.getResources().getString(R.string.setting_notify),
                            NotificationManager.IMPORTANCE_DEFAULT
                        );

                        notificationManager.createNotificationChannel(notificationChannel);

                        android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(context, notificationChannel.getId())
                            .setContentTitle(title)
                            .setContentText(body)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setAutoCancel(true);
                        builder.setContentIntent(resultPendingIntent);
                        notification = builder.build();

                        if (globals.notifyChat)
                            notification.defaults |= Notification.DEFAULT_SOUND;
                        if (globals.notifyCall)
                            notification.defaults |= Notification.DEFAULT_VIBRATE;
                        notificationManager.notify(0, notification);
                    }
                }

                // The lock-screen popup needs a locked device plus notifyNews and notifySound (the
                // LockPopup box). Its content extra carries the computed body rather than the raw
                // content.
                if (keyguardManager.inKeyguardRestrictedInputMode() && globals.notifyNews && globals.notifySound) {
                    String body;

                    if (!hasConfirm || !globals.notifyVibrate)
                        body = context.getResources().getString(R.string.msg_new_msg);
                    else if (msgType == 1)
                        body = context.getResources().getString(R.string.msg_picture);
                    else if (msgType == 2)
                        body = context.getResources().getString(R.string.msg_video);
                    else
                        body = ChatListItem.identity(content);

                    Intent keyguardIntent = new Intent(context, MsgPopupPage.class);

                    // NEW_TASK is needed to start an activity from a receiver context. CLEAR_TOP
                    // clears anything above an existing MsgPopupPage in the task.
                    keyguardIntent.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                    );

                    keyguardIntent.putExtra(indexs_list.lookupKey212, chatId);
                    keyguardIntent.putExtra(indexs_list.lookupKey214, nickName);
                    keyguardIntent.putExtra(indexs_list.lookupKey215, sex);
                    keyguardIntent.putExtra(indexs_list.lookupKey216, age);
                    keyguardIntent.putExtra(indexs_list.lookupKey217, photoPath);
                    keyguardIntent.putExtra(indexs_list.lookupKey218, thumbPath);
                    keyguardIntent.putExtra(indexs_list.lookupKey219, msgIndicator);
                    keyguardIntent.putExtra(indexs_list.lookupKey220, msgType);
                    keyguardIntent.putExtra(indexs_list.lookupKey221, body);
                    keyguardIntent.putExtra(indexs_list.lookupKey222, msgBold);
                    keyguardIntent.putExtra(indexs_list.lookupKey421, reserveTime);

                    context.startActivity(keyguardIntent);
                }

                // init runs on every message before the singleton's count is read. After the
                // increment, the count is stored with setUnreadCount and then broadcast.
                BadgeManager.getInstance().init(context);
                BadgeManager badgeManager = BadgeManager.getInstance();
                badgeManager.unreadCount++;
                // keep the badge count from going negative
                if (badgeManager.unreadCount < 0)
                    badgeManager.unreadCount = 0;
                badgeManager.setUnreadCount(context, badgeManager.unreadCount);
                BadgeManager.getInstance().broadcastBadge(context);
            } catch (Exception e) {
                // do nothing
            }
            // Also reached after an exception, so every path that does not return earlier aborts
            // the broadcast here.
            abortBroadcast();
        }
    }
}

/*
 * Hands push payloads to the app's messaging service and checks the app's response in each state.
 * In the background with a locked screen it notifies and starts the message popup; with the app
 * open it updates the message list and badges and shows a toast. In an open room it adds the line
 * and marks it read, and a sign-out payload finishes the main page. push stores each message on
 * the test server before delivering the payload built from it, so later server reads (unread
 * totals, read flags) agree with the push.
 */
package kr.co.cyvaria.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import chatserver.ChatServer;
import chatserver.Conversations;
import chatserver.Push;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTest {
    /** the app's user */
    private ChatServer.User mina;

    @Before
    public void appUser() {
        // Every test starts with the receiving user on the server, and loggedIn stores that user's
        // account so launch logs in.
        mina = server.newUser("mina@example.com");
        mina.nickName = "Mina";
    }

    /**
     * Turns vibration back on, because the first test turns it off through the option page.
     */
    @After
    public void vibrationBackOn() {
        // the settings live in globals too, which outlast one test
        globals.notifyCall = true;
    }

    private ChatServer.User sender() {
        ChatServer.User joon = server.newUser("joon@example.com");
        joon.nickName = "Joon";
        joon.gender = "1";
        joon.age = "27";
        return joon;
    }

    /** The app's user, logged in on the talk tab. */
    private MainPage loggedIn() throws InterruptedException {
        // The account is stored before launch so start-up logs in, and the talk tab appearing
        // marks that login is done.
        globals.loginAccount = "mina@example.com";
        ChatDatabaseHelper db = new ChatDatabaseHelper(app);
        db.saveLoginAccount();
        db.close();
        MainPage main = launch("mina@example.com");
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_view) instanceof TalkFragment);
        return main;
    }

    /** The push as the host hands it to the app's messaging service. */
    private static void deliver(Map<String, String> data) {
        RemoteMessage message = new RemoteMessage.Builder("app@fcm.googleapis.com").setData(data).build();
        // A fresh service instance receives each payload through a direct onMessageReceived call.
        // Idling then runs the notifications, broadcasts and UI work that the call posted.
        Robolectric.buildService(FCMService.class).create().get().onMessageReceived(message);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A message to the app's user, stored on the stand-in and pushed as the stand-in builds it. */
    private Conversations.Message push(ChatServer.User from, String text) {
        // The message is stored before it is pushed, so server-side counts include it. It is
        // returned so a test can poll its read flag.
        Conversations.Message message = server.conversations.send(from.index, mina.index, 0, text);
        deliver(Push.message(from, message));
        return message;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The count of the last launcher badge update the app broadcast. */
    private int launcherBadge() {
        // Scans broadcasts from newest to oldest for the badge-update action and returns its count
        // extra. -1 means none was sent or the extra was missing.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (app.getString(R.string.str_bg_update).equals(sent.get(i).getAction()))
                return sent.get(i).getIntExtra(app.getString(R.string.str_bdg_cnt), -1);
        }
        return -1;
    }

    @Test
    public void aMessageInTheBackgroundNotifiesAndItsLockScreenPopupOpensTheRoom() throws Exception {
        ChatServer.User joon = sender();
        // the settings: sound on, vibration off
        ActivityController<OptionPage> options = Robolectric.buildActivity(OptionPage.class).setup();
        ((CheckBox) options.get().findViewById(R.id.cb_setting_Vibration)).performClick();
        options.pause().stop().destroy();
        // The keyguard is put in restricted input mode, and with it set the test expects the popup
        // activity to be started.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        BadgeManager.getInstance().init(app);
        // The base count is read after init, so the expected badge is that base plus one.
        int badge = BadgeManager.getInstance().unreadCount;

        push(joon, "hello");

        Notification notification = notifications().get(0);
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString().contains("Joon"));
        assertEquals(app.getString(R.string.msg_new_msg), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((notification.defaults & Notification.DEFAULT_SOUND) != 0);
        assertEquals(0, notification.defaults & Notification.DEFAULT_VIBRATE);
        assertEquals(badge + 1, launcherBadge());

        Intent popupIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(MsgPopupPage.class.getName(), popupIntent.getComponent().getClassName());
        MsgPopupPage popup = Robolectric.buildActivity(MsgPopupPage.class, popupIntent).setup().get();
        assertEquals("Joon", ((TextView) popup.findViewById(R.id.tv_msg_popup_NickName)).getText().toString());
        // OK starts MainPage with the sender's index under lookupKey212 and finishes the popup.
        popup.findViewById(R.id.btn_msg_popup_Ok).performClick();
        Intent room = shadowOf(popup).getNextStartedActivity();
        assertEquals(MainPage.class.getName(), room.getComponent().getClassName());
        assertEquals(joon.index, room.getStringExtra(indexs_list.lookupKey212));
        assertTrue(popup.isFinishing());
    }

    @Test
    public void messagesWhileTheAppIsOpenUpdateTheirRowsAndCountEachOneAlsoAfterARestart() throws Exception {
        ChatServer.User joon = sender();
        ChatServer.User hana = server.newUser("hana@example.com");
        hana.nickName = "Hana";
        // One unread message exists before login, so the badge starts at "1" and the three pushes
        // raise it to 4.
        server.conversations.send(joon.index, mina.index, 0, "hi");
        MainPage main = loggedIn();
        main.findViewById(R.id.tab_btn_msg).performClick();
        TextView badge = main.findViewById(R.id.tv_tab_msg_unread);
        // Joon's row and the server's unread total
        waitFor(() -> "1".equals(badge.getText().toString()));
        MessageFragment messages = (MessageFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_view);

        push(joon, "how are you");
        push(joon, "still there?");
        push(hana, "hello");

        assertEquals("4", badge.getText().toString());
        assertEquals(4, launcherBadge());
        // Rows are newest first: Hana's single message is on top, and Joon's row holds his last
        // text with 1 + 2 = 3 unread.
        MessageItem newest = messages.adapter.items.get(0), listed = messages.adapter.items.get(1);
        assertEquals("Hana", newest.nickname);
        assertEquals("hello", newest.content);
        assertEquals(1, newest.unreadCount);
        assertEquals(joon.index, listed.userIndex);
        assertEquals("still there?", listed.content);
        assertEquals(3, listed.unreadCount);
        // the app is open: a toast with the sender (the "normal popup" setting), no notification
        assertEquals("Hana", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast_msg_NickName)).getText().toString());
        assertTrue(notifications().isEmpty());

        // the user leaves the app and starts it again: the badge starts from the server's total
        mainPage.pause().stop().destroy();
        MainPage again = loggedIn();
        again.findViewById(R.id.tab_btn_msg).performClick();
        waitFor(() -> "4".equals(((TextView) again.findViewById(R.id.tv_tab_msg_unread)).getText().toString()));
        assertEquals(4, launcherBadge());
    }

    @Test
    public void aMessageForTheOpenRoomShowsInItWithoutNotifyingAndEndsRead() throws Exception {
        ChatServer.User joon = sender();
        MainPage main = loggedIn();
        // the room as the message list opens it
        Intent open = new Intent(main, ChattingRoomPage.class)
                .putExtra(indexs_list.lookupKey212, joon.index).putExtra(indexs_list.lookupKey214, "Joon")
                .putExtra(indexs_list.lookupKey215, 1).putExtra(indexs_list.lookupKey216, 27)
                .putExtra(indexs_list.lookupKey217, joon.photo).putExtra(indexs_list.lookupKey328, 0)
                .putExtra(indexs_list.lookupKey329, 1);
        // The room is opened with the same extras as in the message list; lookupKey212 carries the
        // index of the user the push names as sender.
        ActivityController<ChattingRoomPage> room = Robolectric.buildActivity(ChattingRoomPage.class, open).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Toasts left from the room's setup are cleared, so the later check sees only what the
        // push caused.
        ShadowToast.reset();

        Conversations.Message hello = push(joon, "hello");

        boolean shown = false;
        for (ChatMessage line : room.get().chatAdapter.items) shown |= "hello".equals(line.content);
        assertTrue(shown);
        // no message toast (the room's own load may still end in a toast of its own)
        for (Toast toast : shadowOf(app).getShownToasts()) {
            // Only message toasts have the nickname view, so toasts without a custom view pass the
            // check.
            assertNull(toast.getView() == null ? null : toast.getView().findViewById(R.id.tv_toast_msg_NickName));
        }
        assertTrue(notifications().isEmpty());
        // the room stores it and reports it read
        waitFor(() -> hello.read);
        room.pause().stop().destroy();
    }

    @Test
    public void theServersSignOutPushClosesTheApp() throws Exception {
        MainPage main = loggedIn();
        assertFalse(main.isFinishing());

        // A payload whose k209 value is signOut_Android makes the open main page finish.
        deliver(Map.of("k209", "signOut_Android", "k292", "signed in on another phone"));

        assertTrue(main.isFinishing());
    }
}

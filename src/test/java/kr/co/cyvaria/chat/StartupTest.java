/*
 * Checks the app's start-up path against the test chat server. A stored account logs in and
 * reaches the talk tab, while a new or unknown account goes to the profile page. Position fixes
 * and new push tokens reach the server, and a stopped server or a higher version config ends in
 * dialogs. The app's own broadcasts and the back key act on the main page. knownUser prepares the
 * server user and the stored account that launch reads, and onTalkTab signals that login has
 * finished.
 */
package kr.co.cyvaria.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import adlibserver.AdlibServer;
import chatserver.ChatServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartupTest extends AppTest {

    private static boolean onTalkTab(MainPage main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_view) instanceof TalkFragment;
    }

    /** A user the server knows and whose account the app has stored. */
    private ChatServer.User knownUser(String account) {
        // The account is saved to the database here, so knownUser must run before launch.
        ChatServer.User user = server.newUser(account);
        user.nickName = "Mina";
        globals.loginAccount = account;
        ChatDatabaseHelper db = new ChatDatabaseHelper(app);
        db.saveLoginAccount();
        db.close();
        return user;
    }

    @Test
    public void startsLogsInAndShowsTheTalkTab() throws Exception {
        ChatServer.User user = knownUser("mina@example.com");
        MainPage main = launch("mina@example.com");

        waitFor(() -> onTalkTab(main));
        // Login fills the globals with the server's index, key and nickname, and with the server
        // URL.
        assertEquals(user.index, globals.myUserIndex);
        assertEquals(user.key, globals.myUserKey);
        assertEquals("Mina", globals.myNickname);
        assertEquals(server.url, globals.serverUrl);
    }

    @Test
    public void firstRunAsksForTheProfileAndSendsIt() throws Exception {
        MainPage main = launch("new@example.com");

        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ActivityController<ProfilePage> profile = Robolectric.buildActivity(ProfilePage.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup();
        ((EditText) profile.get().findViewById(R.id.et_profile_NickName)).setText("Joon");
        ((EditText) profile.get().findViewById(R.id.et_profile_Age)).setText("27");
        ((RadioButton) profile.get().findViewById(R.id.rb_profile_Male)).setChecked(true);
        profile.get().findViewById(R.id.btn_profile_Save).performClick();
        waitFor(() -> profile.get().isFinishing());

        // The result is handed back by hand because the profile page runs in its own controller.
        shadowOf(main).receiveResult(new Intent(main, ProfilePage.class), shadowOf(profile.get()).getResultCode(),
                shadowOf(profile.get()).getResultIntent());
        waitFor(() -> onTalkTab(main));
        // The server user now holds the nickname and age that were sent, both as strings.
        ChatServer.User user = server.userByAccount("new@example.com");
        assertEquals("Joon", user.nickName);
        assertEquals("27", user.age);
        assertEquals(user.index, globals.myUserIndex);
        // the next start logs in with the stored account
        assertEquals("new@example.com", globals.loginAccount);
    }

    @Test
    public void reportsAChangedPosition() throws Exception {
        ChatServer.User user = knownUser("mina@example.com");
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // GPS is off and network is on, so the network poll is the only source of fixes.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        MainPage main = launch("mina@example.com");
        waitFor(() -> onTalkTab(main));

        android.location.Location fix = new android.location.Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(37.5);
        fix.setLongitude(127.0);
        fix.setTime(System.currentTimeMillis());
        // the network poll listens for a fix for a while after each tick
        waitFor(() -> {
            // The fix is sent again on every check because the listener exists only for part of
            // each poll. The coordinates reach the server as the strings "37.5" and "127.0".
            locations.simulateLocation(fix);
            return "37.5".equals(user.latitude);
        });
        assertEquals("127.0", user.longitude);
    }

    @Test
    public void sendsANewPushTokenOnce() throws Exception {
        ChatServer.User user = knownUser("mina@example.com");
        MainPage main = launch("mina@example.com");
        waitFor(() -> onTalkTab(main));

        FCMService fcm = Robolectric.buildService(FCMService.class).create().get();
        fcm.onNewToken("token-1");
        waitFor(() -> "token-1".equals(globals.pushToken));
        assertEquals("token-1", user.pushToken);
        // Clearing the recorded requests lets the second call with the same token show that it
        // sends nothing.
        server.lastRequest.clear();
        fcm.onNewToken("token-1");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(server.lastRequest.isEmpty());
    }

    @Test
    public void anAccountTheServerDoesNotKnowGoesBackToTheProfile() throws Exception {
        knownUser("gone@example.com");
        // The account stays stored but the server forgets it, so launch returns to the profile
        // page and clears the stored account.
        server.users.clear();
        MainPage main = launch("gone@example.com");

        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        assertEquals(ProfilePage.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals("", globals.loginAccount);
    }

    @Test
    public void noServerEndsTheAppWithItsDialog() throws Exception {
        // With the server stopped, start-up shows the connection-error dialog, and OK finishes the
        // main page.
        server.stop();
        MainPage main = launch("mina@example.com");

        waitFor(() -> dialogText(R.id.tv_dialog_okcancel_Message) != null);
        assertEquals(app.getString(R.string.err_connection_faild), dialogText(R.id.tv_dialog_okcancel_Message));
        ((OkCancelDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).findViewById(R.id.btn_dlg_OkCancelOk).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aNewerServerVersionOffersTheUpdate() throws Exception {
        knownUser("mina@example.com");
        // With k240 set to a large value, start-up shows the main_update_new dialog yet still
        // continues to the talk tab.
        server.config.put("k240", "999999");
        MainPage main = launch("mina@example.com");

        waitFor(() -> dialogText(R.id.tv_dialog_okcancel_Message) != null);
        assertEquals(app.getString(R.string.main_update_new), dialogText(R.id.tv_dialog_okcancel_Message));
        // the update is only offered: the start goes on
        waitFor(() -> onTalkTab(main));
    }

    @Test
    public void actsOnTheAppsOwnBroadcasts() throws Exception {
        knownUser("mina@example.com");
        MainPage main = launch("mina@example.com");
        waitFor(() -> onTalkTab(main));
        TextView badge = main.findViewById(R.id.tv_tab_msg_unread);

        // a new message arrived (NotificationReceiver): the unread badge counts it
        app.sendBroadcast(new Intent(globals.keyCode3).putExtra(indexs_list.lookupKey202, indexs_list.lookupKey205));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("1", badge.getText().toString());

        // the close command ends the app
        app.sendBroadcast(new Intent(globals.keyCode3).putExtra(indexs_list.lookupKey202, indexs_list.lookupKey207));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backPressedTwiceLeaves() throws Exception {
        knownUser("mina@example.com");
        AdlibServer.start().fill = false;
        MainPage main = launch("mina@example.com");
        waitFor(() -> onTalkTab(main));

        // The first back press only shows the toast_back toast, and the second one finishes the
        // page.
        main.onBackPressed();
        assertEquals(app.getString(R.string.toast_back), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}

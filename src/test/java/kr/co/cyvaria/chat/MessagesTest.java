package kr.co.cyvaria.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import chatserver.ChatServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends AppTest {
    private ChatServer.User me;

    /** Logs in a known user and opens the messages tab once its list has arrived. */
    private MessageFragment messagesTab() throws Exception {
        globals.addressLine = me.account;
        ChatDatabaseHelper db = new ChatDatabaseHelper(app);
        db.saveAddressLine();
        db.close();
        MainPage main = launch(me.account);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_view) instanceof TalkFragment);
        server.lastRequest.remove("k122");
        main.findViewById(R.id.tab_btn_msg).performClick();
        waitFor(() -> server.lastRequest.containsKey("k122"));
        MessageFragment tab = (MessageFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_view);
        waitFor(() -> tab.noMsgView.getVisibility() == View.VISIBLE || tab.adapter.getCount() > 0);
        return tab;
    }

    private ChatServer.User user(String account, String nickName) {
        ChatServer.User user = server.newUser(account);
        user.nickName = nickName;
        return user;
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private static View row(MessageFragment tab, int i) {
        return tab.adapter.getView(i, null, tab.listView);
    }

    @Test
    public void listsConversationsWithUnreadFriendTypeAndDistanceThenFiltersAndPages() throws Exception {
        me = user("mina@example.com", "Mina");
        ChatServer.User joon = user("joon@example.com", "Joon");
        joon.latitude = "0.1";
        for (int i = 0; i < 20; i++) server.conversations.send(user("u" + i, "U" + i).index, me.index, 0, "hello " + i);
        server.conversations.send(joon.index, me.index, 0, "hi");
        server.conversations.send(joon.index, me.index, 0, "are you there?");
        server.conversations.friends.put(me.index + "/" + joon.index, 1);

        MessageFragment tab = messagesTab();
        waitFor(() -> tab.adapter.getCount() == 20);
        View first = row(tab, 0);
        assertTrue(text(first, R.id.tv_msg_NickName).contains("Joon"));
        assertEquals("2", text(first, R.id.tv_msg_Unread));
        assertEquals("친구", text(first, R.id.tv_msg_FriendType));
        assertEquals("11.1km", text(first, R.id.tv_msg_Distance));
        assertEquals(app.getString(R.string.msg_new_msg), text(first, R.id.tv_msg_Content));
        assertEquals("", text(row(tab, 1), R.id.tv_msg_FriendType));

        // the footer loads the next page
        assertEquals(1, tab.listView.getFooterViewsCount());
        tab.listView.performItemClick(tab.footerView, 20, -1);
        waitFor(() -> tab.adapter.getCount() == 21);
        assertTrue(text(row(tab, 20), R.id.tv_msg_NickName).contains("U0"));

        tab.loversButton.performClick();
        waitFor(() -> tab.adapter.getCount() == 1);
        assertTrue(text(row(tab, 0), R.id.tv_msg_NickName).contains("Joon"));
    }
}

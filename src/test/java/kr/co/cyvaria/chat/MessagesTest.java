/*
 * Robolectric tests of the messages tab and the chatting room it opens, run against the test's
 * `server` from AppTest. Each test sets `me`, fills the server with users and conversations, then
 * logs in and opens the tab through messagesTab. It then clicks through the list, its dialogs and
 * the room, using waitFor to poll until each asynchronous reply has changed the views. Assertions
 * check the rows and the room's rows, and also the server's conversations, the local t_msg table
 * and the picture files in app storage. openRoom records the room it builds, so leaveRoom can stop
 * it after the test.
 */
package kr.co.cyvaria.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import chatserver.ChatServer;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends AppTest {
    /**
     * The logged-in user; each test sets it before calling messagesTab, which reads its account.
     */
    private ChatServer.User me;
    /**
     * Set only by openRoom, so it stays null in tests that never open a room, and leaveRoom checks
     * for that.
     */
    private ActivityController<ChattingRoomPage> room;

    @After
    public void leaveRoom() {
        // the room holds the app's timers until it stops
        if (room != null) room.pause().stop().destroy();
    }

    /** Logs in a known user and opens the messages tab once its list has arrived. */
    private MessageFragment messagesTab() throws Exception {
        // The login account is stored locally before launch, so the main page starts with a
        // logged-in user.
        globals.loginAccount = me.account;
        ChatDatabaseHelper db = new ChatDatabaseHelper(app);
        db.saveLoginAccount();
        db.close();
        MainPage main = launch(me.account);
        // The talk tab is the first fragment the main page shows; switching tabs before it arrives
        // would race the launch.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_view) instanceof TalkFragment);
        // Dropping any earlier k122 request lets the next wait see only the request that this tab
        // click sends.
        server.lastRequest.remove("k122");
        main.findViewById(R.id.tab_btn_msg).performClick();
        waitFor(() -> server.lastRequest.containsKey("k122"));
        MessageFragment tab = (MessageFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_view);
        // Either the empty view or at least one row marks the list as arrived, so this wait works
        // with and without conversations.
        waitFor(() -> tab.noMsgView.getVisibility() == View.VISIBLE || tab.adapter.getCount() > 0);
        return tab;
    }

    /**
     * Creates a server user with the given account and sets its nick name; callers read its index
     * and account.
     */
    private ChatServer.User user(String account, String nickName) {
        ChatServer.User user = server.newUser(account);
        user.nickName = nickName;
        return user;
    }

    /**
     * A hidden view reads as "", so an expected "" means the field is not shown, not that it holds
     * empty text.
     */
    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /**
     * Builds a fresh view for position i from the adapter, so it does not depend on which rows the
     * list has laid out.
     */
    private static View row(MessageFragment tab, int i) {
        return tab.adapter.getView(i, null, tab.listView);
    }

    @Test
    public void listsConversationsWithUnreadFriendTypeAndDistanceThenFiltersAndPages() throws Exception {
        me = user("mina@example.com", "Mina");
        ChatServer.User joon = user("joon@example.com", "Joon");
        joon.latitude = "0.1";
        // Twenty users send one message each, then Joon sends two, so Joon's conversation is the
        // newest, with 2 unread, and there are 21 conversations.
        for (int i = 0; i < 20; i++) server.conversations.send(user("u" + i, "U" + i).index, me.index, 0, "hello " + i);
        server.conversations.send(joon.index, me.index, 0, "hi");
        server.conversations.send(joon.index, me.index, 0, "are you there?");
        // The friends entry is keyed "me/joon", and its value 1 is what the row shows as 친구.
        server.conversations.friends.put(me.index + "/" + joon.index, 1);

        MessageFragment tab = messagesTab();
        // Only 20 of the 21 conversations come on the first page; the 21st is reached only through
        // the footer.
        waitFor(() -> tab.adapter.getCount() == 20);
        View first = row(tab, 0);
        assertTrue(text(first, R.id.tv_msg_NickName).contains("Joon"));
        assertEquals("2", text(first, R.id.tv_msg_Unread));
        assertEquals("친구", text(first, R.id.tv_msg_FriendType));
        // A latitude of 0.1 reads as 11.1km, the length of a tenth of a degree of latitude.
        assertEquals("11.1km", text(first, R.id.tv_msg_Distance));
        // The content column shows the new-message string rather than Joon's last text.
        assertEquals(app.getString(R.string.msg_new_msg), text(first, R.id.tv_msg_Content));
        assertEquals("", text(row(tab, 1), R.id.tv_msg_FriendType));

        // the footer loads the next page
        assertEquals(1, tab.listView.getFooterViewsCount());
        // Position 20 is one past the last row, where the footer sits.
        tab.listView.performItemClick(tab.footerView, 20, -1);
        waitFor(() -> tab.adapter.getCount() == 21);
        // U0's conversation is the oldest, so it is the one the second page brings.
        assertTrue(text(row(tab, 20), R.id.tv_msg_NickName).contains("U0"));

        // The filter leaves only Joon's conversation, the one with a friends entry.
        tab.loversButton.performClick();
        waitFor(() -> tab.adapter.getCount() == 1);
        assertTrue(text(row(tab, 0), R.id.tv_msg_NickName).contains("Joon"));
    }

    /**
     * Clicks the given button on the latest dialog, failing first if that dialog is no longer
     * showing.
     */
    private static void press(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(button).performClick();
    }

    /**
     * Counts the rows of the local t_msg table that match where; a null where counts every row.
     */
    private long localRows(String where) {
        ChatDatabaseHelper db = new ChatDatabaseHelper(app);
        long count = DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "t_msg", where);
        db.close();
        return count;
    }

    /**
     * Polls until the latest toast reads the given string resource.
     */
    private void waitForToast(int id) throws InterruptedException {
        String text = app.getString(id);
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void readsAllThenDeletesOneConversationThenAll() throws Exception {
        me = user("mina@example.com", "Mina");
        ChatServer.User joon = user("joon@example.com", "Joon");
        ChatServer.User sora = user("sora@example.com", "Sora");
        server.conversations.send(joon.index, me.index, 0, "hi");
        // Sora's message is sent last, so her conversation is the newest.
        server.conversations.send(sora.index, me.index, 0, "hello");
        MessageFragment tab = messagesTab();
        waitFor(() -> tab.adapter.getCount() == 2);

        tab.getView().findViewById(R.id.btn_msg_sub_ReadAll).performClick();
        press(R.id.btn_dlg_OkCancelOk);
        waitForToast(R.string.msg_read_ok);
        // Reading everything refreshes the list, which keeps both rows.
        waitFor(() -> tab.adapter.getCount() == 2);
        assertEquals("", text(row(tab, 0), R.id.tv_msg_Unread));
        // The read mark reaches the server as well as the row.
        assertTrue(server.conversations.between(me.index, joon.index).get(0).read);

        // Sora's is the newest: the first row; her rows and pictures here go with it
        app.openFileOutput("msgimg_" + sora.index + "_2.png", Context.MODE_PRIVATE).close();
        app.openFileOutput("msgimg_" + joon.index + "_1.png", Context.MODE_PRIVATE).close();
        ChatDatabaseHelper db = new ChatDatabaseHelper(app);
        // A single local row for Sora, so any local row left after the delete would show it was
        // kept.
        db.saveMessage(2, sora.index, "2026-12-01 10:00:00", 0, 1, 0, 0, "hello");
        db.close();
        // The long-click listener is called directly on row 0, which asks to delete that
        // conversation.
        tab.listView.getOnItemLongClickListener().onItemLongClick(tab.listView, row(tab, 0), 0, 0);
        press(R.id.btn_dlg_OkCancelOk);
        waitForToast(R.string.msg_delete_ok);
        assertEquals(1, tab.adapter.getCount());
        assertEquals(joon.index, tab.adapter.items.get(0).userIndex);
        assertTrue(server.conversations.between(me.index, sora.index).isEmpty());
        // Sora's row was the only local one, so zero rows shows it went with her conversation.
        assertEquals(0, localRows(null));
        assertFalse(Arrays.asList(app.fileList()).contains("msgimg_" + sora.index + "_2.png"));
        // Only pictures named after Sora's index go; Joon's stays.
        assertTrue(Arrays.asList(app.fileList()).contains("msgimg_" + joon.index + "_1.png"));

        tab.getView().findViewById(R.id.btn_msg_sub_EraseAll).performClick();
        press(R.id.btn_dlg_OkCancelOk);
        waitFor(() -> tab.noMsgView.getVisibility() == View.VISIBLE);
        assertEquals(0, tab.adapter.getCount());
        // Erasing all empties every conversation of Mina on the server, and the next line shows
        // Joon's picture is removed too.
        assertTrue(server.conversations.of(me.index).isEmpty());
        assertFalse(Arrays.asList(app.fileList()).contains("msgimg_" + joon.index + "_1.png"));
    }

    /** Opens the first conversation of the tab, agreeing to the consent dialog: the room, its history loaded. */
    private ChattingRoomPage openRoom(MessageFragment tab) throws Exception {
        // Clicking a conversation first asks for consent to read it.
        tab.listView.performItemClick(row(tab, 0), 0, 0);
        assertEquals(app.getString(R.string.msg_read_confirm_title), dialogText(R.id.tv_dialog_okcancel_Title));
        press(R.id.btn_dlg_OkCancelOk);
        // Robolectric records started activities instead of launching them, so the room is built
        // from the intent the tab started.
        room = Robolectric.buildActivity(ChattingRoomPage.class,
                shadowOf(tab.getActivity()).getNextStartedActivity()).setup();
        ChattingRoomPage page = room.get();
        waitFor(() -> page.chatAdapter.getCount() > 0);
        return page;
    }

    private static View chatRow(ChattingRoomPage room, int i) {
        return room.chatAdapter.getView(i, null, room.chatList);
    }

    @Test
    public void opensARoomWhoseHistoryLoadsWithDateRowsAndPagesBack() throws Exception {
        me = user("mina@example.com", "Mina");
        ChatServer.User joon = user("joon@example.com", "Joon");
        // Even i goes from Joon to Mina and odd i from Mina to Joon; i below 10 falls on the first
        // day at 13:i minutes.
        for (int i = 0; i < 35; i++) {
            String day = i < 10 ? "2026-12-01" : "2026-12-02";
            server.conversations.send(i % 2 == 0 ? joon.index : me.index, i % 2 == 0 ? me.index : joon.index, 0,
                    "line " + i, String.format("%s 13:%02d:00", day, i));
        }
        ChattingRoomPage room = openRoom(messagesTab());

        // the newest 30: five of the first day, its date row first
        assertEquals(30, localRows(null));
        assertEquals(32, room.chatAdapter.getCount());
        assertEquals("2026년 12월 01일 화요일", text(chatRow(room, 0), R.id.tv_chat_Date));
        assertEquals("line 5", text(chatRow(room, 1), R.id.tv_chat_MyContent));
        assertEquals("line 6", text(chatRow(room, 2), R.id.tv_chat_Content));
        assertEquals("Joon", text(chatRow(room, 2), R.id.tv_chat_NickName));
        assertEquals("오후 1:06", text(chatRow(room, 2), R.id.tv_chat_Time));
        assertEquals("2026년 12월 02일 수요일", text(chatRow(room, 6), R.id.tv_chat_Date));
        // the stored messages were read
        assertTrue(server.conversations.between(me.index, joon.index).get(34).read);
        assertFalse(server.conversations.between(me.index, joon.index).get(4).read);

        // The load-more view brings the five older lines, which gives 35 messages and two date
        // rows, 37 rows.
        room.chatList.performItemClick(room.loadMoreView, 0, -1);
        waitFor(() -> room.chatAdapter.getCount() == 37);
        assertEquals(35, localRows(null));
        assertEquals("2026년 12월 01일 화요일", text(chatRow(room, 0), R.id.tv_chat_Date));
        assertEquals("line 0", text(chatRow(room, 1), R.id.tv_chat_Content));
        // Nothing older is left, so the load-more view hides.
        assertEquals(View.GONE, room.loadMoreView.getVisibility());
    }

    @Test
    public void sendsATextShownWithItsTimeAndUnreadMarkSpendingPoints() throws Exception {
        me = user("mina@example.com", "Mina");
        me.points = 15;
        ChatServer.User joon = user("joon@example.com", "Joon");
        server.conversations.send(joon.index, me.index, 0, "hi");
        // Joon has read Mina's answer: it carries no unread mark
        server.conversations.send(me.index, joon.index, 0, "yes?").read = true;
        ChattingRoomPage room = openRoom(messagesTab());
        // Row 2 is Mina's read answer.
        assertEquals("", text(chatRow(room, 2), R.id.tv_chat_Unread));

        // The spaces around the text are trimmed, while the & stays.
        room.inputField.setText("  hello & bye ");
        room.sendButton.performClick();
        // The sent message is added as a fourth row.
        waitFor(() -> room.chatAdapter.getCount() == 4);
        View sent = chatRow(room, 3);
        assertEquals("hello & bye", text(sent, R.id.tv_chat_MyContent));
        assertTrue(text(sent, R.id.tv_chat_MyTime).matches("오[전후] \\d+:\\d\\d"));
        // Joon has not read the new message yet, so it shows 1.
        assertEquals("1", text(sent, R.id.tv_chat_Unread));
        waitForToast(R.string.chat_sent_ok);
        // Joon's view of the conversation holds the text as its third message.
        assertEquals("hello & bye", server.conversations.between(joon.index, me.index).get(2).content);
        // One send spent 10 of the 15 points, and globals.selectedCount follows the remaining 5.
        assertEquals(5, me.points);
        assertEquals(5, globals.selectedCount);
        // The two received messages and the sent one are stored locally.
        assertEquals(3, localRows(null));

        // not enough points left: the no-points dialog, nothing sent
        room.inputField.setText("again");
        room.sendButton.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof NoPointDialog);
        // With 5 points left the send is refused, and Joon's view keeps its three messages.
        assertEquals(3, server.conversations.between(joon.index, me.index).size());
    }

    @Test
    public void friendStatesReportCopyAndDeleteFromTheRoom() throws Exception {
        me = user("mina@example.com", "Mina");
        ChatServer.User joon = user("joon@example.com", "Joon");
        server.conversations.send(joon.index, me.index, 0, "hi there");
        MessageFragment tab = messagesTab();
        ChattingRoomPage room = openRoom(tab);

        // Each button sets the friend type on the server: 1 for friend, 0 after undoing, 2 for
        // blocked.
        room.loverButton.performClick();
        waitFor(() -> "친구".contentEquals(room.friendTypeText.getText()));
        assertEquals(1, server.conversations.friendType(me.index, joon.index));
        room.friendButton.performClick();
        // After the friend is undone, the lover button shows again.
        waitFor(() -> room.loverButton.getVisibility() == View.VISIBLE);
        assertEquals(0, server.conversations.friendType(me.index, joon.index));
        room.blockButton.performClick();
        waitFor(() -> "차단".contentEquals(room.friendTypeText.getText()));
        assertEquals(2, server.conversations.friendType(me.index, joon.index));

        room.etcButton.performClick();
        press(R.id.btn_dlg_popup_report);
        String reported = String.format(app.getString(R.string.chat_report_ok), "Joon");
        waitFor(() -> reported.equals(ShadowToast.getTextOfLatestToast()));
        // The report carries Joon's index and name.
        assertEquals(joon.index, server.conversations.reports.get(0).get("reportedIndex"));
        assertEquals("Joon", server.conversations.reports.get(0).get("reportedName"));

        // a long press on a message copies it
        room.chatList.getOnItemLongClickListener().onItemLongClick(room.chatList, chatRow(room, 1), 2, 1);
        press(R.id.btn_dlg_chat_copy);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hi there", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // A picture file for Joon is made, so the room's delete can be seen removing it.
        app.openFileOutput("msgimg_" + joon.index + "_1.png", Context.MODE_PRIVATE).close();
        room.deleteButton.performClick();
        press(R.id.btn_dlg_OkCancelOk);
        waitFor(room::isFinishing);
        // Deleting from the room empties only Mina's side; Joon's copy keeps its one message.
        assertTrue(server.conversations.between(me.index, joon.index).isEmpty());
        assertEquals(1, server.conversations.between(joon.index, me.index).size());
        assertEquals(0, localRows(null));
        assertFalse(Arrays.asList(app.fileList()).contains("msgimg_" + joon.index + "_1.png"));

        // back on the messages tab, its refresh of that one conversation drops the row
        mainPage.pause().stop().restart().start().resume();
        waitFor(() -> tab.adapter.getCount() == 0);
    }

    @Test
    public void anUnknownLoginIsToldToLogIn() throws Exception {
        me = user("mina@example.com", "Mina");
        MessageFragment tab = messagesTab();
        // Clearing the server's users after the tab loads makes the next request come from a login
        // the server no longer knows.
        server.users.clear();

        tab.loversButton.performClick();
        waitForToast(R.string.toast_not_login);
    }
}

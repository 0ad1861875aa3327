/*
 * Drives the near tab through Robolectric against the test chat server. nearTab logs in a user,
 * places 23 others at known distances and last-seen times, and opens the tab in list mode with the
 * all filter on and the time sort off. The tests then act through click and read rows through row.
 * click idles the main looper and waits out any showing ProgressDialog, so each assertion after it
 * sees the finished server reply. The tests cover paging and filters, reporting from rows and grid
 * cells, and notes that either spend points or lead to billing.
 */
package kr.co.cyvaria.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import chatserver.ChatServer;
import chatserver.Conversations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NearTest extends AppTest {
    /**
     * The logged-in user, set by nearTab. user() places the others north of its latitude, so this
     * must be set before user() runs.
     */
    private ChatServer.User me;
    /**
     * The launched main page, also set by nearTab. Tests use it to switch tabs and to read the
     * activities it started.
     */
    private MainPage main;

    /** Logs in as a known user with these points, places others around and opens the near tab. */
    private NearFragment nearTab(int points) throws Exception {
        // The account is saved to the database before launch, so launch logs in with it.
        me = server.newUser("mina@example.com");
        me.nickName = "Mina";
        me.points = points;
        globals.loginAccount = me.account;
        ChatDatabaseHelper db = new ChatDatabaseHelper(app);
        db.saveLoginAccount();
        db.close();
        main = launch(me.account);
        // Login ends on the talk tab, so waiting for it keeps the seeding and the near click from
        // racing the start-up.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_view) instanceof TalkFragment);
        // the others, farther each and seen earlier each, made in reverse order
        for (int i = 21; i >= 1; i--) user("W" + i, "1", i * 0.01).lastSeen -= i * 60000L;
        // Man has gender "0", so the girl filter later drops him. At 0.005 he sits between Old
        // (0.001) and W1 (0.01), which makes the nearest-first order Old, Man, W1 … W21.
        user("Man", "0", 0.005);
        // Old is the nearest user but was last seen two days ago. Under the time sort, W1 (one
        // minute back) therefore leads instead.
        user("Old", "1", 0.001).lastSeen = System.currentTimeMillis() - 2 * DAY;
        click(main.findViewById(R.id.tab_btn_near));
        NearFragment near = (NearFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_view);
        // Selecting list view and the all filter, and turning the time sort off, gives every test
        // the same starting order.
        click(MainPage.listViewButton);
        click(near.allButton);
        // The time button toggles, so it is clicked only when it is already selected.
        if (near.timeButton.isSelected()) click(near.timeButton);
        return near;
    }

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private ChatServer.User user(String name, String gender, double north) {
        ChatServer.User user = server.newUser(name + "@example.com");
        user.nickName = name;
        user.gender = gender;
        user.age = "30";
        // Only the latitude is offset and the longitude is copied, so a larger north always means
        // a user farther away.
        user.latitude = String.valueOf(Double.parseDouble(me.latitude) + north);
        user.longitude = me.longitude;
        return user;
    }

    /** Clicks and lets the app finish what the click started (its loading dialog closes). */
    private static void click(View view) throws InterruptedException {
        view.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Idling runs the queued main-thread work, and the wait covers replies that finish while
        // the loading dialog is still showing.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
    }

    private static List<String> names(NearListAdapter adapter) {
        List<String> names = new ArrayList<>();
        // Reads the adapter's items rather than its views, so rows that are not yet laid out are
        // counted too.
        for (NearItem item : adapter.items) names.add(item.nickName);
        return names;
    }

    /** The shown row (list or grid) of the user called name. */
    private static NearItemView row(ViewGroup list, String name) {
        // Only the children the view has laid out are searched, so an off-screen row must be
        // scrolled in first, as the W10 check does.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // List rows and grid cells use different nickname ids, and whichever id is present
            // picks the one to read. Matching the name plus a space keeps "W1" from matching "W10"
            // to "W19".
            if (child instanceof NearItemView && ((TextView) child.findViewById(child.findViewById(R.id.tv_near_NickNameSexAge) != null
                    ? R.id.tv_near_NickNameSexAge : R.id.tv_photo_NickNameSexAge)).getText().toString().startsWith(name + " ")) {
                return (NearItemView) child;
            }
        }
        throw new AssertionError(name + " not shown");
    }

    @Test
    public void listsNearbyUsersNearestFirstWithFiltersPagesAndGrid() throws Exception {
        NearFragment near = nearTab(0);

        // The first page holds 20 of the 23 users: Old, Man, then W1 to W18, so index 19 is W18.
        List<String> page = names(near.listAdapter);
        assertEquals(20, page.size());
        assertEquals(List.of("Old", "Man", "W1", "W2"), page.subList(0, 4));
        assertEquals("W18", page.get(19));
        // the footer row asks for the next page, the last one removes it
        int footer = near.listView.getCount() - 1;
        // Clicking the footer's position loads the remaining 3 users (20 + 3 = 23), with W21 last
        // at index 22. Because that was the last page, the footer is removed.
        near.listView.performItemClick(near.footerView, footer, near.listView.getItemIdAtPosition(footer));
        waitFor(() -> near.listAdapter.items.size() == 23);
        assertEquals("W21", near.listAdapter.items.get(22).nickName);
        assertEquals(0, near.listView.getFooterViewsCount());

        // W1's photo, kept by the server, in the list's row and the grid's cell
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        // A 40 by 30 PNG is put in the server's uploads and named as W1's photo, so W1's image
        // view can load a real bitmap.
        server.uploads.files.put("k296/w1.png", png.toByteArray());
        server.userByAccount("W1@example.com").photo = "w1.png";
        // The girl filter keeps only gender "1", so Man drops out and Old, then W1, lead nearest
        // first.
        click(near.girlButton);
        assertEquals(List.of("Old", "W1"), names(near.listAdapter).subList(0, 2));
        waitFor(() -> loaded(row(near.listView, "W1").findViewById(R.id.iv_near_Photo)) != null);
        // With the time sort on, W1 (one minute back) leads. W10 was moved 10 × 60000 ms back, so
        // its row shows the ten-minute text.
        click(near.timeButton);
        assertEquals("W1", near.listAdapter.items.get(0).nickName);
        // rows scrolled into view show their own user's time
        near.listView.scrollListBy(near.listView.getHeight());
        assertEquals("10분 전", ((TextView) row(near.listView, "W10").findViewById(R.id.tv_near_Time)).getText().toString());

        // The grid keeps the same filters and loads its own first page of 20.
        click(MainPage.gridViewButton);
        assertEquals(View.VISIBLE, near.gridView.getVisibility());
        assertEquals(20, near.gridAdapter.items.size());
        waitFor(() -> loaded(row(near.gridView, "W1").findViewById(R.id.iv_photo_Photo)) != null);
        // More loads the rest, which puts W21 at index 20. nextPage becomes "-1" once nothing is
        // left.
        click(near.moreButton);
        assertEquals("W21", near.gridAdapter.items.get(20).nickName);
        assertEquals("-1", near.nextPage);
        // The last request recorded under k110 carries both filters as "1".
        Map<String, String> asked = server.lastRequest.get("k110");
        assertEquals("1", asked.get("keyGenderFilter"));
        assertEquals("1", asked.get("keyTimeFilter"));
    }

    @Test
    public void reportsANearbyUserFromTheRowButtonAndTheGridNickname() throws Exception {
        NearFragment near = nearTab(0);
        ChatServer.User w1 = server.userByAccount("W1@example.com");

        // With the report switch on, the row's message button opens a confirm dialog with the
        // report text instead of the note dialog.
        MainPage.reportSwitch.performClick();
        NearItemView row = row(near.listView, "W1");
        row.findViewById(R.id.btn_near_Message).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.report_board), dialogText(R.id.tv_dialog_okcancel_Message));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_dlg_OkCancelOk));
        // Once confirmed, W1 leaves the loaded list, and the server keeps the report with W1's
        // index, the near category and the reporter's nickname.
        waitFor(() -> !names(near.listAdapter).contains("W1"));
        assertEquals(app.getString(R.string.report_ok), ShadowToast.getTextOfLatestToast());
        Map<String, String> report = server.conversations.reports.get(0);
        assertEquals(w1.index, report.get("reportedIndex"));
        assertEquals("reportCategoryNear", report.get("keyCategory"));
        assertEquals("Mina", report.get("reporterName"));

        // a reported user stays out of the next pages; in the grid the nickname reports
        click(MainPage.gridViewButton);
        assertFalse(names(near.gridAdapter).contains("W1"));
        MainPage.reportSwitch.performClick();
        // In a grid cell, the report is started by the nickname text rather than a button.
        row(near.gridView, "W2").findViewById(R.id.tv_photo_NickNameSexAge).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_dlg_OkCancelOk));
        waitFor(() -> !names(near.gridAdapter).contains("W2"));
        // The second report is stored at index 1, after W1's.
        assertEquals(server.userByAccount("W2@example.com").index, server.conversations.reports.get(1).get("reportedIndex"));

        // W1 reported on the talk board too: the app remembers both reports
        server.board.add(w1, "by W1", "k308", 0, 0);
        click(main.findViewById(R.id.tab_btn_talk));
        TalkFragment talk = (TalkFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_view);
        click(MainPage.listViewButton);
        waitFor(() -> talk.listAdapter.items.size() == 1);
        // The long-click listener is called directly for position 0 to open the talk tab's report
        // dialog.
        talk.listView.getOnItemLongClickListener().onItemLongClick(talk.listView, talk.listAdapter.getView(0, null, talk.listView), 0, 0);
        click(talk.reportDialog.findViewById(R.id.btn_dlg_OkCancelOk));
        waitFor(() -> talk.listAdapter.items.isEmpty());
        click(main.findViewById(R.id.tab_btn_near));
        NearFragment again = (NearFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_view);
        click(MainPage.listViewButton);
        // The near list must not be empty, so the check cannot pass on an empty load, and W1 must
        // still be absent after both reports.
        assertFalse(names(again.listAdapter).isEmpty() || names(again.listAdapter).contains("W1"));
    }

    /** Opens the note dialog from W1's row in the near list. */
    private SendMessageDialog noteDialog(NearFragment near) throws InterruptedException {
        row(near.listView, "W1").findViewById(R.id.btn_near_Message).performClick();
        return (SendMessageDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void sendsANoteThatSpendsPointsAndReachesTheReceiver() throws Exception {
        // The user starts with 25 points. The notice shows the cost of 10, so one send leaves 25 −
        // 10 = 15.
        NearFragment near = nearTab(25);
        ChatServer.User w1 = server.userByAccount("W1@example.com");
        SendMessageDialog dialog = noteDialog(near);
        assertTrue(dialog.isShowing());
        assertEquals(String.format(app.getString(R.string.sendmsg_notice), 10), dialog.noticeView.getText().toString());

        // an empty note is refused before anything is sent
        EditText content = dialog.findViewById(R.id.et_dialog_send_msg_Content);
        // A whitespace-only text counts as empty: the input prompt toast appears and no request is
        // recorded under k124.
        content.setText("  ");
        dialog.findViewById(R.id.btn_dlg_SendMsgOk).performClick();
        assertEquals(app.getString(R.string.sendmsg_input_msg), ShadowToast.getTextOfLatestToast());
        assertNull(server.lastRequest.get("k124"));

        content.setText("안녕, W1 & co");
        click(dialog.findViewById(R.id.btn_dlg_SendMsgOk));
        waitFor(() -> !dialog.isShowing());
        assertEquals(app.getString(R.string.sendmsg_send_ok), ShadowToast.getTextOfLatestToast());
        // The server stores the note for W1 with the sender's index and the text unchanged,
        // including the comma and ampersand.
        Conversations.Message note = server.conversations.of(w1.index).get(0);
        assertEquals(me.index, note.sender);
        assertEquals("안녕, W1 & co", note.content);
        assertEquals(15, me.points);
        // the send's reply brought the points the next note dialog shows
        assertEquals(String.format(app.getString(R.string.point_remaining), "15"), noteDialog(near).pointView.getText().toString());
    }

    @Test
    public void withoutPointsANoteOffersBilling() throws Exception {
        // 5 points are below the 10 a note costs, so sending opens the billing offer instead.
        NearFragment near = nearTab(5);
        SendMessageDialog dialog = noteDialog(near);
        ((EditText) dialog.findViewById(R.id.et_dialog_send_msg_Content)).setText("hello");
        click(dialog.findViewById(R.id.btn_dlg_SendMsgOk));
        waitFor(() -> dialogText(R.id.tv_dialog_okcancel_Message) != null);
        assertEquals(app.getString(R.string.sendmsg_no_point_bill), dialogText(R.id.tv_dialog_okcancel_Message));
        // Nothing is stored and the points stay at 5.
        assertTrue(server.conversations.of(me.index).isEmpty());
        assertEquals(5, me.points);

        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dlg_OkCancelOk).performClick();
        // OK starts BillingPage. Building that page from the same intent and pressing buy shows
        // the unpaid status.
        Intent billing = shadowOf(main).getNextStartedActivity();
        assertEquals(BillingPage.class.getName(), billing.getComponent().getClassName());
        BillingPage page = Robolectric.buildActivity(BillingPage.class, billing).setup().get();
        page.findViewById(R.id.btn_billing_Buy).performClick();
        assertEquals(app.getString(R.string.pay_unpaid), ((TextView) page.findViewById(R.id.tv_billing_Status)).getText().toString());
    }
}

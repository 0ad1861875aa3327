package kr.co.cyvaria.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import chatserver.ChatServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TalkTest extends AppTest {
    private ChatServer.User me;
    private ChatServer.User joon;
    private MainPage main;

    @Before
    public void users() {
        // the board's view and filter are kept for the process: what an earlier test left
        TalkFragment.viewMode = TalkItemView.TYPE_TALK;
        TalkFragment.filterType = 0;
        me = server.newUser("mina@example.com");
        me.nickName = "Mina";
        joon = server.newUser("joon@example.com");
        joon.nickName = "Joon";
        globals.addressLine = me.account;
        ChatDatabaseHelper db = new ChatDatabaseHelper(app);
        db.saveAddressLine();
        db.close();
    }

    /** The talk tab once its first page is in. */
    private TalkFragment talk() throws Exception {
        if (main == null) main = launch(me.account);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_view) instanceof TalkFragment);
        TalkFragment talk = (TalkFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_view);
        waitFor(() -> server.lastRequest.containsKey("k105"));
        waitFor(() -> !loading());
        return talk;
    }

    /** Taps a view and waits for the board's reply. */
    private void tap(View view) throws Exception {
        server.lastRequest.remove("k105");
        view.performClick();
        waitFor(() -> server.lastRequest.containsKey("k105"));
        waitFor(() -> !loading());
    }

    private static boolean loading() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof android.app.ProgressDialog && dialog.isShowing();
    }

    private static List<String> texts(List<ChatItem> items) {
        List<String> texts = new ArrayList<>();
        for (ChatItem item : items) texts.add(item.content);
        return texts;
    }

    @Test
    public void browsesListAndGridWithFiltersAndPaging() throws Exception {
        server.board.add(joon, "far", "k308", 1.0, 0);
        server.board.add(joon, "local", "k308", 0.3, 0);
        server.board.add(joon, "town", "k308", 0.03, 0);
        server.board.add(me, "mine", "k308", 0, 0);
        for (int i = 1; i <= 8; i++) server.board.add(joon, "near " + i, "k308", 0, 0);
        TalkFragment talk = talk();
        ListView list = talk.listView;
        assertEquals(10, talk.listAdapter.items.size());
        assertEquals("near 8", talk.listAdapter.items.get(0).content);
        assertEquals(1, list.getFooterViewsCount());

        // "view more" at the list's end: the last page, and the list says it ends
        server.lastRequest.remove("k105");
        list.performItemClick(talk.footerView, 10, list.getItemIdAtPosition(10));
        waitFor(() -> talk.listAdapter.items.size() == 12 && !loading());
        assertEquals("far", talk.listAdapter.items.get(11).content);
        assertEquals(0, list.getFooterViewsCount());
        assertEquals(app.getString(R.string.toast_no_more), ShadowToast.getTextOfLatestToast());

        tap(talk.nearButton);
        assertEquals(9, talk.listAdapter.items.size());
        tap(talk.townButton);
        assertEquals("town", talk.listAdapter.items.get(9).content);
        tap(talk.localButton);
        assertEquals(10, talk.listAdapter.items.size());
        assertEquals(1, list.getFooterViewsCount());
        tap(talk.mineButton);
        assertEquals(List.of("mine"), texts(talk.listAdapter.items));
        assertEquals(0, list.getFooterViewsCount());

        // the grid pages with its "more" button
        tap(talk.allButton);
        tap(MainPage.gridViewButton);
        assertEquals(View.VISIBLE, talk.gridView.getVisibility());
        assertEquals(10, talk.gridAdapter.items.size());
        assertTrue(talk.hasMore);
        tap(talk.moreButton);
        assertEquals(12, talk.gridAdapter.items.size());
        assertFalse(talk.hasMore);
        tap(MainPage.listViewButton);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(10, talk.listAdapter.items.size());

        // an empty board
        server.board.posts.clear();
        tap(talk.allButton);
        assertTrue(talk.listAdapter.items.isEmpty());
        assertEquals("0", talk.nextPage);
    }
}

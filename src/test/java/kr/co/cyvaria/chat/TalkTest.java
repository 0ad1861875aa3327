/*
 * Robolectric tests that drive the talk tab of MainPage against the in-process chat server. Each
 * test seeds posts on server.board, launches the tab as Mina, then taps buttons, list rows and
 * dialogs. It checks the adapters, the toasts and the requests the server recorded. Most steps
 * wait the same way: drop the "k105" entry from server.lastRequest, act, then wait until that
 * entry is back and no progress dialog shows. The write page is built by hand from the intent the
 * tab starts, and its result is fed back to the tab. A small content provider lets a picked
 * gallery uri resolve to a real file.
 */
package kr.co.cyvaria.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import chatserver.ChatServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TalkTest extends AppTest {
    /**
     * Mina, the logged-in user; every test launches the tab as her.
     */
    private ChatServer.User me;
    private ChatServer.User joon;
    /**
     * Launched lazily by talk() and reused for the rest of the test; JUnit makes a new instance
     * per test, so it starts null in each one.
     */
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
        // The login is set globally and written through ChatDatabaseHelper before any activity
        // launches; the helper is closed right after writing.
        globals.loginAccount = me.account;
        ChatDatabaseHelper db = new ChatDatabaseHelper(app);
        db.saveLoginAccount();
        db.close();
    }

    /** The talk tab once its first page is in. */
    private TalkFragment talk() throws Exception {
        // Only the first call launches; later calls in the same test return the already shown tab
        // without relaunching.
        if (main == null) main = launch(me.account);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_view) instanceof TalkFragment);
        TalkFragment talk = (TalkFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_view);
        // The first page counts as in once the server has recorded a k105 request and no progress
        // dialog is showing.
        waitFor(() -> server.lastRequest.containsKey("k105"));
        waitFor(() -> !loading());
        return talk;
    }

    /** Taps a view and waits for the board's reply. */
    private void tap(View view) throws Exception {
        // Clearing the key first stops a k105 left by an earlier load from ending the wait at
        // once.
        server.lastRequest.remove("k105");
        view.performClick();
        waitFor(() -> server.lastRequest.containsKey("k105"));
        waitFor(() -> !loading());
    }

    /**
     * Only the latest dialog is checked, and it must be a showing ProgressDialog; an OK/cancel
     * dialog on top makes this false.
     */
    private static boolean loading() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof android.app.ProgressDialog && dialog.isShowing();
    }

    /**
     * Post contents in adapter order, so whole lists compare with List.of.
     */
    private static List<String> texts(List<ChatItem> items) {
        List<String> texts = new ArrayList<>();
        for (ChatItem item : items) texts.add(item.content);
        return texts;
    }

    @Test
    public void browsesListAndGridWithFiltersAndPaging() throws Exception {
        // Twelve posts whose fourth argument is 1.0, 0.3 and 0.03 for the first three and 0 for
        // the rest. The filter buttons below split them into 9, 10 and 11 posts. Posts added later
        // are listed earlier.
        server.board.add(joon, "far", "k308", 1.0, 0);
        server.board.add(joon, "local", "k308", 0.3, 0);
        server.board.add(joon, "town", "k308", 0.03, 0);
        server.board.add(me, "mine", "k308", 0, 0);
        for (int i = 1; i <= 8; i++) server.board.add(joon, "near " + i, "k308", 0, 0);
        TalkFragment talk = talk();
        ListView list = talk.listView;
        // A page holds 10 of the 12 posts; "near 8", added last, leads, and the footer stays
        // because more remain.
        assertEquals(10, talk.listAdapter.items.size());
        assertEquals("near 8", talk.listAdapter.items.get(0).content);
        assertEquals(1, list.getFooterViewsCount());

        // "view more" at the list's end: the last page, and the list says it ends
        server.lastRequest.remove("k105");
        // Position 10 is the footer, one past the ten rows.
        list.performItemClick(talk.footerView, 10, list.getItemIdAtPosition(10));
        // 10 + the 2 left = 12; "far", added first, ends the list and the footer is removed.
        waitFor(() -> talk.listAdapter.items.size() == 12 && !loading());
        assertEquals("far", talk.listAdapter.items.get(11).content);
        assertEquals(0, list.getFooterViewsCount());
        assertEquals(app.getString(R.string.toast_no_more), ShadowToast.getTextOfLatestToast());

        // Only posts with 0 match here: "mine" plus the eight "near" posts make 9.
        tap(talk.nearButton);
        assertEquals(9, talk.listAdapter.items.size());
        // Adding the 0.03 post gives 10; "town" is older than the nine others, so it sits at index
        // 9.
        tap(talk.townButton);
        assertEquals("town", talk.listAdapter.items.get(9).content);
        tap(talk.localButton);
        // With the 0.3 post there are 11 matches, more than one page of 10, so the footer comes
        // back.
        assertEquals(10, talk.listAdapter.items.size());
        assertEquals(1, list.getFooterViewsCount());
        // Only Mina's post matches, which fits on one page, so no footer.
        tap(talk.mineButton);
        assertEquals(List.of("mine"), texts(talk.listAdapter.items));
        assertEquals(0, list.getFooterViewsCount());

        // the grid pages with its "more" button
        tap(talk.allButton);
        tap(MainPage.gridViewButton);
        assertEquals(View.VISIBLE, talk.gridView.getVisibility());
        assertEquals(10, talk.gridAdapter.items.size());
        // The cell is built straight from the adapter rather than taken from the laid-out grid.
        View cell = talk.gridAdapter.getView(0, null, talk.gridView);
        assertEquals("Joon", ((android.widget.TextView) cell.findViewById(R.id.tv_picture_nickname)).getText().toString());
        // 10 of the 12 posts are shown, so more pages remain; after "more" all 12 are in and
        // hasMore turns false.
        assertTrue(talk.hasMore);
        tap(talk.moreButton);
        assertEquals(12, talk.gridAdapter.items.size());
        assertFalse(talk.hasMore);
        // Back in the list, the first page of 10 is loaded again.
        tap(MainPage.listViewButton);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(10, talk.listAdapter.items.size());

        // an empty board
        server.board.posts.clear();
        tap(talk.allButton);
        assertTrue(talk.listAdapter.items.isEmpty());
        // An empty reply leaves no rows and nextPage at "0".
        assertEquals("0", talk.nextPage);

        // a login the server no longer knows
        server.users.remove(me.index);
        // Mina's index is gone from server.users, so this load ends in the not-logged-in toast.
        tap(talk.allButton);
        assertEquals(app.getString(R.string.toast_not_login), ShadowToast.getTextOfLatestToast());
    }

    /** The write page the talk tab's write button opens. */
    private TalkWritePage openWrite(TalkFragment talk) {
        // Robolectric records the started activity without running it, so the write page is built
        // from that intent here.
        talk.writeButton.performClick();
        return Robolectric.buildActivity(TalkWritePage.class, shadowOf(main).getNextStartedActivityForResult().intent)
                .setup().get();
    }

    /** Sends the text and hands the page's result back to the talk tab, which reloads. */
    private void send(TalkFragment talk, TalkWritePage page, String text) throws Exception {
        ((EditText) page.findViewById(R.id.et_barod_Write)).setText(text);
        // The send is over once the page finishes.
        page.findViewById(R.id.btn_barod_WriteSend).performClick();
        waitFor(page::isFinishing);
        server.lastRequest.remove("k105");
        // The hand-built page's result does not reach main by itself, so its result code is passed
        // to the tab here, and the tab's reload is awaited.
        shadowOf(main).receiveResult(new Intent(main, TalkWritePage.class), shadowOf(page).getResultCode(), null);
        waitFor(() -> server.lastRequest.containsKey("k105") && !loading());
    }

    /** The phone's gallery: its content uris name the pictures' files. */
    public static final class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A single row whose DATA column holds the uri's path, which is the file's absolute
            // path.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{uri.getPath()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the named file read-only; a missing file throws FileNotFoundException.
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The gallery's pick of a picture file. */
    private static Intent picked(File file) {
        // The absolute path starts with "/", so the uri's path equals the file's path.
        return new Intent().setData(Uri.parse("content://media" + file.getAbsolutePath()));
    }

    /** A picture file of the given size, as a gallery or camera leaves it. */
    private static File picture(File file, int width, int height) throws Exception {
        // A solid blue ARGB_8888 bitmap of the given size, saved as PNG; PNG is lossless, so the
        // quality argument of 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void writesPostsWithoutOrWithAPhoto() throws Exception {
        Robolectric.setupContentProvider(Gallery.class, "media");
        // Set before launch, so the login reply can carry the profile photo.
        me.photo = "me.jpg";
        TalkFragment talk = talk();
        TalkWritePage page = openWrite(talk);
        // an empty text is refused by the page
        page.findViewById(R.id.btn_barod_WriteSend).performClick();
        assertEquals(app.getString(R.string.boardwrite_input_talk), ShadowToast.getTextOfLatestToast());
        // The refused send never reached the server: no k106 request was recorded.
        assertFalse(server.lastRequest.containsKey("k106"));
        send(talk, page, "hello board");
        assertEquals("hello board", talk.listAdapter.items.get(0).content);
        // Without a chosen photo, the post's picture is "k308", the same value the seeded posts
        // use.
        assertEquals("k308", talk.listAdapter.items.get(0).picture);

        // the profile photo as the post's picture
        page = openWrite(talk);
        // This checkbox makes the profile photo, "me.jpg", the post's picture.
        page.findViewById(R.id.cb_use_img).performClick();
        send(talk, page, "my face");
        assertEquals("me.jpg", talk.listAdapter.items.get(0).picture);

        // a photo from the gallery is uploaded first; a photo too large is refused
        page = openWrite(talk);
        page.findViewById(R.id.btn_barod_WritePhoto).performClick();
        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A text file cannot be decoded as an image, so the pick ends in the photo error toast.
        File text = new File(app.getCacheDir(), "note.txt");
        java.nio.file.Files.write(text.toPath(), "not a picture".getBytes());
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, picked(text));
        assertEquals(app.getString(R.string.toast_err_photo_mem), ShadowToast.getTextOfLatestToast());
        // Resetting keeps the next assertion from passing on the earlier toast.
        ShadowToast.reset();
        page.findViewById(R.id.btn_barod_WritePhoto).performClick();
        pick = shadowOf(page).getNextStartedActivityForResult().intent;
        // 90000 by 1 pixels is refused with the same toast, and no bitmap is kept.
        File huge = picture(new File(app.getCacheDir(), "huge.png"), 90000, 1);
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, picked(huge));
        assertEquals(app.getString(R.string.toast_err_photo_mem), ShadowToast.getTextOfLatestToast());
        assertNull(page.bitmap);
        page.findViewById(R.id.btn_barod_WritePhoto).performClick();
        pick = shadowOf(page).getNextStartedActivityForResult().intent;
        // A 40 by 30 picture is accepted; the camera cancel below has to leave it in place.
        File photo = picture(new File(app.getCacheDir(), "photo.png"), 40, 30);
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, picked(photo));
        // the camera opened and cancelled: the gallery's photo stays
        page.findViewById(R.id.btn_barod_WriteCamera).performClick();
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        send(talk, page, "with a photo");
        ChatItem post = talk.listAdapter.items.get(0);
        assertEquals("with a photo", post.content);
        // The gallery photo was uploaded under "k296/" plus the post's picture name, and the
        // stored bytes are not empty.
        assertTrue(server.uploads.files.get("k296/" + post.picture).length > 0);

        // a camera photo
        page = openWrite(talk);
        page.findViewById(R.id.btn_barod_WriteCamera).performClick();
        Intent camera = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Returning RESULT_OK with no data, the page has to read the photo from
        // tools.cameraImageFile, so the file is written before the result.
        picture(tools.cameraImageFile, 30, 40);
        shadowOf(page).receiveResult(camera, Activity.RESULT_OK, null);
        send(talk, page, "from the camera");
        post = talk.listAdapter.items.get(0);
        assertEquals("from the camera", post.content);
        // Two uploads: the gallery photo and this camera photo; the text-only and profile-photo
        // posts uploaded nothing.
        assertEquals(2, server.uploads.files.size());
        assertTrue(server.uploads.files.containsKey("k296/" + post.picture));
    }

    /** Row i of the list as the list shows it. */
    private static TalkItemView row(TalkFragment talk, int i) {
        // A fresh view from the adapter with no view to reuse, not the row on screen.
        return (TalkItemView) talk.listAdapter.getView(i, null, talk.listView);
    }

    /** Long-presses row i as the list passes it on. */
    private static void longPress(TalkFragment talk, int i) {
        ListView list = talk.listView;
        // Calls the list's long-click listener directly, with the arguments a ListView would pass.
        list.getOnItemLongClickListener().onItemLongClick(list, row(talk, i), i, list.getItemIdAtPosition(i));
    }

    private static void ok(OkCancelDialog dialog) {
        dialog.findViewById(R.id.btn_dlg_OkCancelOk).performClick();
    }

    @Test
    public void reportedPostsLeaveTheListAndTheirAuthorsStayHidden() throws Exception {
        ChatServer.User sora = server.newUser("sora@example.com");
        ChatServer.User hana = server.newUser("hana@example.com");
        // Newest first the list reads: Joon's, Sora's, Mina's, Hana's, so row 0 is Joon's post.
        server.board.add(hana, "by hana", "k308", 0, 0);
        server.board.add(me, "mine", "k308", 0, 0);
        server.board.add(sora, "by sora", "k308", 0, 0);
        server.board.add(joon, "by joon", "k308", 0, 0);
        TalkFragment talk = talk();

        // a long press on Joon's post
        longPress(talk, 0);
        assertEquals(app.getString(R.string.report_board), dialogText(R.id.tv_dialog_okcancel_Message));
        ok(talk.reportDialog);
        waitFor(() -> talk.listAdapter.items.size() == 3);
        assertEquals(app.getString(R.string.report_ok), ShadowToast.getTextOfLatestToast());
        Map<String, String> report = server.conversations.reports.get(0);
        // The report records the reporter's and the reported user's indexes and the category
        // "talk".
        assertEquals(List.of(me.index, joon.index, "talk"), List.of(report.get("k212"), report.get("reportedIndex"), report.get("keyCategory")));

        // the report switch turns Sora's row button into a report button
        MainPage.reportSwitch.performClick();
        // After Joon's post is gone, row 0 is Sora's.
        Button button = row(talk, 0).findViewById(R.id.btn_msg_send);
        assertEquals(app.getString(R.string.report_msg_btn), button.getText().toString());
        button.performClick();
        waitFor(() -> talk.reportDialog != null && talk.reportDialog.isShowing());
        ok(talk.reportDialog);
        waitFor(() -> talk.listAdapter.items.size() == 2);
        assertEquals(sora.index, server.conversations.reports.get(1).get("reportedIndex"));

        // in the grid the nickname reports
        tap(MainPage.gridViewButton);
        // The two posts left after the two reports, newest first; cell 1 is Hana's.
        assertEquals(List.of("mine", "by hana"), texts(talk.gridAdapter.items));
        MainPage.reportSwitch.performClick();
        talk.gridAdapter.getView(1, null, talk.gridView).findViewById(R.id.tv_picture_nickname).performClick();
        waitFor(() -> talk.reportDialog.isShowing());
        ok(talk.reportDialog);
        waitFor(() -> talk.gridAdapter.items.size() == 1);
        assertEquals(hana.index, server.conversations.reports.get(2).get("reportedIndex"));

        // the server lists them still; the app remembers whom it reported
        tap(MainPage.listViewButton);
        assertEquals(List.of("mine"), texts(talk.listAdapter.items));
    }

    @Test
    public void deletesMyOwnPost() throws Exception {
        // Joon's post, added last, is row 0; Mina's is row 1.
        server.board.add(me, "mine", "k308", 0, 0);
        server.board.add(joon, "by joon", "k308", 0, 0);
        TalkFragment talk = talk();
        // another's post offers a message, mine a delete
        Button theirs = row(talk, 0).findViewById(R.id.btn_msg_send);
        assertEquals(app.getString(R.string.talk_write_msg), theirs.getText().toString());
        Button mine = row(talk, 1).findViewById(R.id.btn_msg_send);
        assertEquals(app.getString(R.string.talk_delete_talk), mine.getText().toString());

        mine.performClick();
        assertEquals(app.getString(R.string.talk_delete_talk_msg), dialogText(R.id.tv_dialog_okcancel_Message));
        // The delete dialog has no field on the tab, so the latest dialog is taken.
        ok((OkCancelDialog) ShadowDialog.getLatestDialog());
        // Both the tab and the server lose the post.
        waitFor(() -> talk.listAdapter.items.size() == 1 && server.board.posts.size() == 1);
        assertEquals("by joon", server.board.posts.get(0).text);
    }

    @Test
    public void anAdminBlocksAUserAndDeletesAnyPost() throws Exception {
        ChatServer.User sora = server.newUser("sora@example.com");
        server.board.add(sora, "by sora", "k308", 0, 0);
        server.board.add(joon, "by joon", "k308", 0, 0);
        // the login reply sends the user's level: an admin's
        me.level = 5;
        TalkFragment talk = talk();

        // For an admin the long press opens the block dialog, which names the user in brackets,
        // instead of the report dialog.
        longPress(talk, 0);
        assertEquals("[Joon]", dialogText(R.id.tv_dialog_okcancel_Message));
        ok(talk.blockDialog);
        waitFor(() -> server.board.blocked.contains(joon.index));
        // After the reload, Joon's post is gone from the list.
        tap(talk.allButton);
        assertEquals(List.of("by sora"), texts(talk.listAdapter.items));

        // An admin gets delete even on another user's post.
        Button delete = row(talk, 0).findViewById(R.id.btn_msg_send);
        assertEquals(app.getString(R.string.talk_delete_talk), delete.getText().toString());
        delete.performClick();
        ok((OkCancelDialog) ShadowDialog.getLatestDialog());
        // The list is empty, yet the server keeps one post: Joon's, which was blocked rather than
        // deleted.
        waitFor(() -> talk.listAdapter.items.isEmpty() && server.board.posts.size() == 1);
        // The last k107 request carried the level, 5, under paramLoginRetries.
        assertEquals("5", server.lastRequest.get("k107").get("paramLoginRetries"));
    }

    @Test
    public void showsAPostsPictureAndItsAuthorsPhotoInTheListAndTheGrid() throws Exception {
        // One uploaded 40 by 30 PNG is both Joon's photo and the post's picture.
        server.uploads.files.put("k296/102_1.png", java.nio.file.Files.readAllBytes(picture(new File(app.getCacheDir(), "view.png"), 40, 30).toPath()));
        joon.photo = "102_1.png";
        server.board.add(joon, "a view", "102_1.png", 0, 0);
        TalkFragment talk = talk();
        // The row on screen, not row(), since images load asynchronously into the laid-out view.
        View row = talk.listView.getChildAt(0);
        waitFor(() -> loaded(row.findViewById(R.id.iv_picture)) != null && loaded(row.findViewById(R.id.iv_board_Photo)) != null);
        // The picture view holds the uploaded 40-pixel-wide bitmap.
        assertEquals(40, loaded(row.findViewById(R.id.iv_picture)).getWidth());

        tap(MainPage.gridViewButton);
        waitFor(() -> talk.gridView.getChildCount() == 1 && loaded(talk.gridView.getChildAt(0).findViewById(R.id.iv_picture_Picture)) != null);
    }

    @Test
    public void opensAPostsPictureAndItsAuthorsPhoto() throws Exception {
        joon.photo = "joon.jpg";
        server.board.add(joon, "a view", "view.jpg", 0, 0);
        TalkFragment talk = talk();
        TalkItemView row = row(talk, 0);

        row.findViewById(R.id.iv_picture).performClick();
        Intent picture = shadowOf(main).getNextStartedActivity();
        // The picture opens with its file name and lookupKey295 under lowResKey.
        assertEquals("view.jpg", picture.getStringExtra(indexs_list.fileNameKey));
        assertEquals(indexs_list.lookupKey295, picture.getStringExtra(indexs_list.lowResKey));
        PictureViewPage page = Robolectric.buildActivity(PictureViewPage.class, picture).setup().get();
        // The page's path is the image server url plus lookupKey296 and the file name.
        assertEquals(globals.imageServerUrl + indexs_list.lookupKey296 + "/view.jpg", page.filePath);

        // The author's photo opens the same picture page, with the photo's file name.
        row.findViewById(R.id.iv_board_Photo).performClick();
        Intent photo = shadowOf(main).getNextStartedActivity();
        assertEquals(PictureViewPage.class.getName(), photo.getComponent().getClassName());
        assertEquals("joon.jpg", photo.getStringExtra(indexs_list.fileNameKey));
    }
}

package kr.co.cyvaria.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;

import chatserver.ChatServer;
import chatserver.Conversations;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MediaTest extends AppTest {
    private ChatServer.User me, joon;
    private ActivityController<ChattingRoomPage> room;

    /** The host's gallery: a picked item is a content URI whose file it opens and whose path it tells. */
    public static final class Gallery extends ContentProvider {
        static File file;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{file.getAbsolutePath()});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @After
    public void leaveRoom() {
        if (room != null) room.pause().stop().destroy();
    }

    /** Mina's room with Joon, opened from the messages tab as a user does. */
    private ChattingRoomPage openRoom() throws Exception {
        me = server.newUser("mina@example.com");
        me.nickName = "Mina";
        me.points = 100;
        joon = server.newUser("joon@example.com");
        joon.nickName = "Joon";
        server.conversations.send(joon.index, me.index, 0, "hi");
        globals.addressLine = me.account;
        ChatDatabaseHelper db = new ChatDatabaseHelper(app);
        db.saveAddressLine();
        db.close();
        MainPage main = launch(me.account);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_view) instanceof TalkFragment);
        main.findViewById(R.id.tab_btn_msg).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_view) instanceof MessageFragment);
        MessageFragment tab = (MessageFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_view);
        waitFor(() -> tab.adapter.getCount() > 0);
        tab.listView.performItemClick(tab.adapter.getView(0, null, tab.listView), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dlg_OkCancelOk).performClick();
        room = Robolectric.buildActivity(ChattingRoomPage.class, shadowOf(tab.getActivity()).getNextStartedActivity()).setup();
        ChattingRoomPage page = room.get();
        waitFor(() -> page.chatAdapter.getCount() > 0);
        return page;
    }

    /** Picks an item of the room's menu: what the room starts for a result. */
    private ShadowActivity.IntentForResult menu(ChattingRoomPage page, int item) {
        page.etcButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
        return shadowOf(page).getNextStartedActivityForResult();
    }

    private static File image(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Waits for the room's newest message to Joon of the type, then for its row to show it. */
    private Conversations.Message sent(ChattingRoomPage page, int type) throws Exception {
        waitFor(() -> {
            List<Conversations.Message> all = server.conversations.between(joon.index, me.index);
            return all.get(all.size() - 1).type == type;
        });
        List<Conversations.Message> all = server.conversations.between(joon.index, me.index);
        waitFor(() -> page.chatAdapter.getCount() == 3);
        return all.get(all.size() - 1);
    }

    /** The room's own picture row once its download has replaced the loading placeholder. */
    private static Bitmap thumbnail(ChattingRoomPage page) throws Exception {
        Bitmap[] shown = new Bitmap[1];
        waitFor(() -> {
            // the image loader hands its answers on after a short delay of the main clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (int i = 0; i < page.chatList.getChildCount(); i++) {
                View view = page.chatList.getChildAt(i).findViewById(R.id.iv_chat_MyPicture);
                if (view != null && view.getVisibility() == View.VISIBLE && ((ChattingListImage) view).getDrawable() instanceof BitmapDrawable) {
                    shown[0] = ((BitmapDrawable) ((ChattingListImage) view).getDrawable()).getBitmap();
                    if (shown[0].getWidth() > 48) return true;
                }
            }
            return false;
        });
        return shown[0];
    }

    @Test
    public void sendsAPhotoFromTheGalleryShownAsAThumbnail() throws Exception {
        ChattingRoomPage page = openRoom();
        Gallery.file = image(new File(app.getCacheDir(), "gallery/photo.jpg"), 3000, 1000);
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");

        ShadowActivity.IntentForResult pick = menu(page, R.id.btn_dlg_popup_photo);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/1")));

        Conversations.Message message = sent(page, 1);
        // scaled to half: 3000 is over the 2500 the app allows
        Bitmap stored = BitmapFactory.decodeByteArray(server.uploads.files.get("k296/" + message.content), 0,
                server.uploads.files.get("k296/" + message.content).length);
        assertEquals(1500, stored.getWidth());
        assertEquals(500, stored.getHeight());
        // the room shows it from the server, fitted to the row
        Bitmap shown = thumbnail(page);
        assertEquals(shown.getWidth(), 3 * shown.getHeight());
    }
}

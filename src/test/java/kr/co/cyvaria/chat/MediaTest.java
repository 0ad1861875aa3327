/*
 * Drives the chat room's media flows through the app's own screens: sending a photo from a gallery
 * provider or the camera, sending a video the server may refuse or that may be too large, saving a
 * received video for points, and viewing, zooming and saving a received picture. Each test puts
 * users and messages on the server, opens the room through the launcher and the messages tab, then
 * taps menu items and feeds activity results, polling with waitFor while server answers arrive on
 * other threads. Gallery.file must be set before a pick is answered, and videoButton, filled by
 * saveDialog, is tapped again by later steps.
 */
package kr.co.cyvaria.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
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
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import chatserver.ChatServer;
import chatserver.Conversations;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MediaTest extends AppTest {
    /**
     * Null until users() runs; openRoom creates them only when me is still null, so a helper can
     * queue messages first.
     */
    private ChatServer.User me, joon;
    /**
     * Kept so leaveRoom can take the room through pause, stop and destroy after each test.
     */
    private ActivityController<ChattingRoomPage> room;
    /**
     * A one-element array so saveDialog's lambda can store the found button and later steps can
     * tap it again.
     */
    private final View[] videoButton = new View[1];

    /** The host's gallery: a picked item is a content URI whose file it opens and whose path it tells. */
    public static final class Gallery extends ContentProvider {
        /**
         * Static because the provider is created by Robolectric, not by the test; it must be
         * assigned before the app reads a picked URI.
         */
        static File file;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{file.getAbsolutePath()});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the same file read-only for any URI and mode.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @After
    public void leaveRoom() {
        // JUnit runs this subclass @After before AppTest's, so the room closes before the main
        // page and the server stop.
        if (room != null) room.pause().stop().destroy();
    }

    private void users() {
        me = server.newUser("mina@example.com");
        me.nickName = "Mina";
        // 100 points: the middle-tier save costs 20, which the save test checks as 80 remaining.
        me.points = 100;
        joon = server.newUser("joon@example.com");
        joon.nickName = "Joon";
        // A type 0 message from joon to me gives the messages tab a row to open and the room at
        // least one message.
        server.conversations.send(joon.index, me.index, 0, "hi");
    }

    /** Mina's room with Joon, opened from the messages tab as a user does. */
    private ChattingRoomPage openRoom() throws Exception {
        if (me == null) users();
        // The account is saved in the app's database before launch, so the launched app finds it.
        globals.loginAccount = me.account;
        ChatDatabaseHelper db = new ChatDatabaseHelper(app);
        db.saveLoginAccount();
        db.close();
        MainPage main = launch(me.account);
        // MainPage first shows TalkFragment; clicking the tab before that could be overridden by
        // it.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_view) instanceof TalkFragment);
        main.findViewById(R.id.tab_btn_msg).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_view) instanceof MessageFragment);
        MessageFragment tab = (MessageFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_view);
        // The conversation list fills from the server on another thread.
        waitFor(() -> tab.adapter.getCount() > 0);
        tab.listView.performItemClick(tab.adapter.getView(0, null, tab.listView), 0, 0);
        // Tapping the row opens a confirm dialog; its OK button starts the room activity, whose
        // intent is read from the tab's activity.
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
        // Returns the next start-for-result, or null if the item started nothing.
        return shadowOf(page).getNextStartedActivityForResult();
    }

    private static File image(File file, int width, int height) throws Exception {
        // Writes a solid red JPEG of the given size at quality 90, creating its folder first.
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
            // The initial message guarantees the list is never empty, so the last index is valid.
            return all.get(all.size() - 1).type == type;
        });
        List<Conversations.Message> all = server.conversations.between(joon.index, me.index);
        // Waits until the room's list holds three rows, so the new message's row is present.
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
                // A bitmap 48 pixels wide or less is taken as the placeholder, and polling goes
                // on.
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
        // 3000 by 1000, wider than the app allows, so the upload is scaled.
        Gallery.file = image(new File(app.getCacheDir(), "gallery/photo.jpg"), 3000, 1000);
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");

        ShadowActivity.IntentForResult pick = menu(page, R.id.btn_dlg_popup_photo);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/1")));

        // Type 1 is a photo message, as the camera step also checks.
        Conversations.Message message = sent(page, 1);
        // scaled to half: 3000 is over the 2500 the app allows
        Bitmap stored = BitmapFactory.decodeByteArray(server.uploads.files.get("k296/" + message.content), 0,
                server.uploads.files.get("k296/" + message.content).length);
        assertEquals(1500, stored.getWidth());
        assertEquals(500, stored.getHeight());
        // the room shows it from the server, fitted to the row
        Bitmap shown = thumbnail(page);
        // The 3:1 shape survives fitting: for 1500 by 500, the shown width is three times its
        // height.
        assertEquals(shown.getWidth(), 3 * shown.getHeight());

        // the camera writes its photo to the file the app asked for
        ShadowActivity.IntentForResult camera = menu(page, R.id.btn_dlg_popup_camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertTrue(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT) != null);
        // Writes the photo where the app told the camera to; the result carries no data, as with a
        // camera writing to EXTRA_OUTPUT.
        image(tools.cameraImageFile, 200, 100);
        shadowOf(page).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // Four rows, one more than after the gallery photo; sent() can't be used here because the
        // earlier type 1 message is already last and its check would hold at once.
        waitFor(() -> page.chatAdapter.getCount() == 4);
        List<Conversations.Message> all = server.conversations.between(joon.index, me.index);
        Conversations.Message photo = all.get(all.size() - 1);
        assertEquals(1, photo.type);
        // 200 is under the limit, so the width arrives unchanged.
        assertEquals(200, BitmapFactory.decodeByteArray(server.uploads.files.get("k296/" + photo.content), 0,
                server.uploads.files.get("k296/" + photo.content).length).getWidth());
    }

    private static void waitForToast(String text) throws InterruptedException {
        // Compares text first, so a null latest toast simply fails the check.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Asks to send a video: the room's pick once the server allows it. */
    private ShadowActivity.IntentForResult videoPick(ChattingRoomPage page) throws Exception {
        page.etcButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dlg_popup_video).performClick();
        ShadowActivity.IntentForResult[] pick = new ShadowActivity.IntentForResult[1];
        // Each poll takes the next started activity; anything other than a PICK is discarded and
        // polling continues.
        waitFor(() -> (pick[0] = shadowOf(page).getNextStartedActivityForResult()) != null
                && Intent.ACTION_PICK.equals(pick[0].intent.getAction()));
        return pick[0];
    }

    @Test
    public void sendsAVideoTheServerAllowsWithItsProgressUnlessTooLarge() throws Exception {
        ChattingRoomPage page = openRoom();
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
        // While joon's index is in noVideo, asking to send a video only brings the refusal toast
        // and no pick.
        server.uploads.noVideo.add(joon.index);
        page.etcButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dlg_popup_video).performClick();
        waitForToast(app.getString(R.string.chat_err_video_version_to));
        server.uploads.noVideo.clear();

        // as large as the config's largest video (k257, 50 MB) is too large (a sparse file: only its length counts)
        Gallery.file = new File(app.getCacheDir(), "gallery/long.mp4");
        Gallery.file.getParentFile().mkdirs();
        try (RandomAccessFile file = new RandomAccessFile(Gallery.file, "rw")) {
            file.setLength(50L * 1024 * 1024);
        }
        ShadowActivity.IntentForResult pick = videoPick(page);
        assertEquals("video/*", pick.intent.getType());
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/2")));
        waitFor(() -> app.getString(R.string.video_send_fail).equals(dialogText(R.id.tv_dialog_SendVideoTitle)));
        // 50 MB is shown as "50 M" in the too-big message.
        assertEquals(String.format(app.getString(R.string.video_err_too_big), "50 M"), dialogText(R.id.tv_dialog_SendVideoMessage));
        // The server's last request has no k151 value, so the oversized file never reached the
        // server.
        assertEquals(null, server.lastRequest.get("k151"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dlg_SendVideoCancel).performClick();

        byte[] video = new byte[100000];
        Arrays.fill(video, (byte) 7);
        // Replaces the sparse 50 MB file with 100000 bytes of 7, well under the limit.
        Files.write(Gallery.file.toPath(), video, StandardOpenOption.TRUNCATE_EXISTING);
        pick = videoPick(page);
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/2")));
        // Taken right after the result, while the upload is still running.
        VideoSendDialog dialog = (VideoSendDialog) ShadowDialog.getLatestDialog();
        Conversations.Message message = sent(page, 2);
        // After success the bar stands at 100 and the dialog has closed.
        assertEquals(100, dialog.progressBar.getProgress());
        assertFalse(dialog.isShowing());
        assertTrue(message.content.endsWith(".mp4"));
        // The stored upload matches the picked bytes exactly.
        assertArrayEquals(video, server.uploads.files.get("k296/" + message.content));

        // cancelled while it uploads: nothing is sent
        int count = server.conversations.between(joon.index, me.index).size();
        pick = videoPick(page);
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/2")));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dlg_SendVideoCancel).performClick();
        // About two seconds of idling (50 times 40 ms) give a cancelled upload time to finish if
        // it wrongly went on; waitFor can't be used for something that must not happen.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(40);
        }
        assertEquals(count, server.conversations.between(joon.index, me.index).size());
    }

    @Test
    public void aPhotoOrVideoTheServerNeverGetsShowsItsFailure() throws Exception {
        ChattingRoomPage page = openRoom();
        Gallery.file = image(new File(app.getCacheDir(), "gallery/photo.jpg"), 200, 100);
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
        // The pick is taken while the server runs, since it appears only after the server allows
        // the video; stopping the server afterwards makes both uploads fail.
        ShadowActivity.IntentForResult video = videoPick(page);
        server.stop();
        ShadowActivity.IntentForResult photo = menu(page, R.id.btn_dlg_popup_photo);
        shadowOf(page).receiveResult(photo.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/1")));
        // The photo fails with a toast, the video with the send dialog's failure title.
        waitForToast(app.getString(R.string.chat_err_send_photo));
        shadowOf(page).receiveResult(video.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/2")));
        waitFor(() -> app.getString(R.string.video_send_fail).equals(dialogText(R.id.tv_dialog_SendVideoTitle)));
    }

    /** Opens the room with Joon's video message of a stored file and taps its button: the save dialog. */
    private VideoSaveDialog saveDialog(String file) throws Exception {
        // users() runs first so this type 2 message is on the server before openRoom, which then
        // reuses the same users.
        users();
        server.conversations.send(joon.index, me.index, 2, file);
        ChattingRoomPage page = openRoom();
        waitFor(() -> page.chatAdapter.getCount() == 3);
        View[] button = videoButton;
        waitFor(() -> {
            for (int i = 0; i < page.chatList.getChildCount(); i++) {
                View view = page.chatList.getChildAt(i).findViewById(R.id.btn_chat_Video);
                // Keeps the last visible video button among the rows on screen.
                if (view != null && view.getVisibility() == View.VISIBLE) button[0] = view;
            }
            return button[0] != null;
        });
        button[0].performClick();
        return (VideoSaveDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void savesAReceivedVideoAfterItsCostThenPlaysIt() throws Exception {
        // Mounted storage lets the save proceed; the other save test removes it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the config's middle tier: 5 MB and up (k252) costs 20 points (k255)
        byte[] video = new byte[5 * 1024 * 1024];
        Arrays.fill(video, (byte) 9);
        // The server serves the file under k296/ plus the message content.
        server.uploads.files.put("k296/102_9.mp4", video);
        VideoSaveDialog dialog = saveDialog("102_9.mp4");
        // The button shows the save label once the dialog knows the size and cost.
        waitFor(() -> app.getString(R.string.button_save).equals(dialogText(R.id.btn_dlg_SaveVideoCancel)));
        assertEquals(String.format(app.getString(R.string.video_cost), "5 M", "20 포인트"), dialogText(R.id.tv_dialog_SaveVideoMessage));

        dialog.findViewById(R.id.btn_dlg_SaveVideoCancel).performClick();
        waitFor(() -> !dialog.isShowing());
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertArrayEquals(video, viewed(play));
        // The save dialog's bar reaches 1000 once the download is done.
        assertEquals(1000, ((android.widget.ProgressBar) dialog.findViewById(R.id.pb_dialog_save_video)).getProgress());
        // 100 points less the 20-point cost leaves 80.
        waitFor(() -> me.points == 80);
        // saved: the button plays the kept file at once
        videoButton[0].performClick();
        assertArrayEquals(video, viewed(shadowOf(app).getNextStartedActivity()));
    }

    /** What a video viewer reads from the URI it was handed. */
    private byte[] viewed(Intent play) throws Exception {
        // the app's declared FileProvider, as a phone's process start creates it
        Robolectric.buildContentProvider(android.support.v4.content.FileProvider.class)
                .create(app.getPackageManager().resolveContentProvider("kr.co.cyvaria.chat.FileProvider", 0));
        // The viewer can read the URI only through this granted read permission.
        assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reads through the app's FileProvider; AppTest clears its root cache so each test's
        // folders are used.
        try (java.io.InputStream in = app.getContentResolver().openInputStream(play.getData())) {
            return in.readAllBytes();
        }
    }

    @Test
    public void noPointsAMissingFileOrNoStorageEndTheSave() throws Exception {
        // With storage removed the save ends with the no-storage message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        server.uploads.files.put("k296/102_9.mp4", new byte[1024 * 1024]);
        VideoSaveDialog dialog = saveDialog("102_9.mp4");
        waitFor(() -> app.getString(R.string.button_save).equals(dialogText(R.id.btn_dlg_SaveVideoCancel)));
        dialog.findViewById(R.id.btn_dlg_SaveVideoCancel).performClick();
        waitFor(() -> app.getString(R.string.err_no_storage).equals(dialogText(R.id.tv_dialog_SaveVideoMessage)));
        assertEquals(app.getString(R.string.video_save_fail), dialogText(R.id.tv_dialog_SaveVideoTitle));
        dialog.dismiss();

        // A 1 MB video costs 10 points, more than the 5 left, so a NoPointDialog opens.
        me.points = 5;
        videoButton[0].performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof NoPointDialog);
        assertEquals(String.format(app.getString(R.string.video_err_no_cash), "1 M", "10 포인트"), dialogText(R.id.tv_dialog_SaveVideoMessage));
        ShadowDialog.getLatestDialog().dismiss();

        // With the file gone from the server, the tap ends with the not-found message.
        server.uploads.files.clear();
        videoButton[0].performClick();
        waitFor(() -> app.getString(R.string.video_err_not_found).equals(dialogText(R.id.tv_dialog_SaveVideoMessage)));
    }

    /**
     * Builds an event with one pointer per x value, ids 0 upward, all at y 200.
     */
    private static MotionEvent touch(int action, float... xs) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xs[i];
            at[i].y = 200;
        }
        // Down and event times are 0, pressure and size 1, on source, device and edge flags 0.
        return MotionEvent.obtain(0, 0, action, xs.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Opens Joon's picture (1200x600) from its row in the room, once the row shows it: the viewer. */
    private ActivityController<PictureViewPage> openPicture(Bitmap[] row) throws Exception {
        users();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(1200, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // 1200 by 600 so the viewer's full picture is told apart from the row's scaled one by its
        // width.
        server.uploads.files.put("k296/102_5.jpg", jpeg.toByteArray());
        server.conversations.send(joon.index, me.index, 1, "102_5.jpg");
        ChattingRoomPage page = openRoom();
        View[] picture = new View[1];
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (int i = 0; i < page.chatList.getChildCount(); i++) {
                ChattingListImage view = page.chatList.getChildAt(i).findViewById(R.id.iv_chat_Picture);
                if (view != null && view.getVisibility() == View.VISIBLE && view.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() > 48) picture[0] = view;
            }
            return picture[0] != null;
        });
        // The row's bitmap is handed back so the viewer test can check it is shown first.
        row[0] = ((BitmapDrawable) ((ChattingListImage) picture[0]).getDrawable()).getBitmap();
        picture[0].performClick();
        // The controller is built but not created, so the caller chooses how far to drive its
        // lifecycle.
        return Robolectric.buildActivity(PictureViewPage.class, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void opensAPictureFullSizeAfterItsPreviewAndZoomsIt() throws Exception {
        Bitmap[] row = new Bitmap[1];
        // Only created, not started, so the view still holds the row's bitmap from the image
        // loader.
        ActivityController<PictureViewPage> viewer = openPicture(row).create();
        PictureViewPage view = viewer.get();
        // before the full picture arrives: the row's picture, which the image loader holds
        assertSame(row[0], ((BitmapDrawable) view.imageView.getDrawable()).getBitmap());
        viewer.start().postCreate(null).resume().visible();
        // The full picture loads once the viewer is started and resumed.
        waitFor(() -> view.bitmap != null);
        assertEquals(1200, view.bitmap.getWidth());
        assertEquals(view.bitmap, ((BitmapDrawable) view.imageView.getDrawable()).getBitmap());

        float[] before = new float[9];
        view.imageView.getImageMatrix().getValues(before);
        view.imageView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        // A second pointer goes down: fingers at 100 and 200, 100 apart.
        view.imageView.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200));
        // The fingers move to 50 and 250, 200 apart, so the pinch doubles the scale.
        view.imageView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 250));
        float[] after = new float[9];
        view.imageView.getImageMatrix().getValues(after);
        assertEquals(2 * before[Matrix.MSCALE_X], after[Matrix.MSCALE_X], 0.01f);
        viewer.pause().stop().destroy();
    }

    @Test
    public void savesAReceivedPictureToStorage() throws Exception {
        // Runs the full lifecycle at once; the save button shows after the full picture loads.
        ActivityController<PictureViewPage> viewer = openPicture(new Bitmap[1]).setup();
        PictureViewPage view = viewer.get();
        waitFor(() -> view.saveButton.getVisibility() == View.VISIBLE);
        view.saveButton.performClick();
        waitForToast(app.getString(R.string.toast_picture_saved));
        // Saved pictures go to a folder named after the app in external storage; exactly one is
        // expected.
        File[] saved = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name)).listFiles();
        assertEquals(1, saved.length);
        assertEquals(1200, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
        // a file that can't be written is no saved picture: the app's folder is a plain file here
        for (File f : saved) f.delete();
        saved[0].getParentFile().delete();
        // The folder is replaced by a plain file of the same name, so the next save can't write
        // and shows the no-storage toast.
        saved[0].getParentFile().createNewFile();
        view.saveButton.performClick();
        waitForToast(app.getString(R.string.err_no_storage));
        viewer.pause().stop().destroy();
    }
}

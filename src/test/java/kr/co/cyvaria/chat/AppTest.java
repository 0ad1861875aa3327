package kr.co.cyvaria.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.function.BooleanSupplier;

import adlibserver.AdlibServer;
import chatserver.ChatServer;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Runs the app as a phone would, against the chat server stand-in. */
public abstract class AppTest {
    protected ChatServer server;
    protected Application app;
    protected ActivityController<MainPage> mainPage;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // a phone's process start creates the app's declared content providers; Firebase's is one
        if (FirebaseApp.getApps(app).isEmpty()) {
            Robolectric.setupContentProvider(FirebaseInitProvider.class, "kr.co.cyvaria.chat.firebaseinitprovider");
        }
        server = ChatServer.start();
        // the app's ad managers reach the ad SDK's server: its stand-in
        AdlibServer ads = AdlibServer.start();
        ads.reset();
        System.setProperty("adlib.init.url", ads.base + "/init");
        // what an earlier test's run left in the process
        globals.loginAccount = "";
        globals.deviceAccount = "";
        globals.pushToken = "";
        // a new process: FileProvider's roots are worked out anew (each test has its own folders)
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // the count of started screens (an earlier test may leave one started): none, the app is in the background
        globals.foregroundCount = 0;
        // the image loader's answers wait on the main looper an earlier test left: a fresh loader
        if (tools.imageQueue != null) tools.imageQueue.stop();
        tools.imageLoader = null;
    }

    @After
    public void stopServer() {
        // the user leaves the app: its timers and receivers stop with it
        if (mainPage != null) mainPage.pause().stop().destroy();
        server.stop();
    }

    /** Lets the main looper run until done holds (the app's requests answer on other threads). */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The launcher with its permissions granted and the account picked: the MainPage it starts. */
    protected MainPage launch(String account) {
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.CAMERA", "android.permission.READ_PHONE_STATE", "android.permission.GET_ACCOUNTS");
        PermissionPage permissionPage = Robolectric.buildActivity(PermissionPage.class).setup().get();
        ShadowActivity shadow = shadowOf(permissionPage);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        if (picker != null) {
            shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("authAccount", account));
        }
        Intent main = shadow.getNextStartedActivity();
        while (shadow.getNextStartedActivityForResult() != null) {
            // the launcher's own starts: what the tests look for comes after them
        }
        mainPage = Robolectric.buildActivity(MainPage.class, main).setup();
        return mainPage.get();
    }

    /** The bitmap a picture view loaded from the server, or null while it shows a placeholder. */
    protected static android.graphics.Bitmap loaded(View view) {
        // the image loader hands its answers on after a short delay of the main clock
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        android.graphics.drawable.Drawable shown = ((android.widget.ImageView) view).getDrawable();
        return shown instanceof android.graphics.drawable.TransitionDrawable
                ? ((android.graphics.drawable.BitmapDrawable) ((android.graphics.drawable.TransitionDrawable) shown).getDrawable(1)).getBitmap() : null;
    }

    /** The text of view id in the last showing dialog that has one, or null. */
    protected static String dialogText(int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            View view = shown.get(i).isShowing() ? shown.get(i).findViewById(id) : null;
            if (view != null) return ((TextView) view).getText().toString();
        }
        return null;
    }
}

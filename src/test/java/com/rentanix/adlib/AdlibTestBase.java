package com.rentanix.adlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import adlibserver.AdlibServer;

import com.rentanix.adlib.config.ConfigManager;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The app's side of the ad SDK: an activity holding the ad container, the ad server stand-in. */
public abstract class AdlibTestBase {
    static final String KEY = "media-key";
    AdlibServer server;
    final List<AdUnit> units = new ArrayList<>();
    final List<ActivityController<Activity>> pages = new ArrayList<>();
    /** What the app's handlers heard: "what:obj". */
    final List<String> heard = new ArrayList<>();
    final Handler appHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            heard.add(msg.what + ":" + msg.obj);
        }
    };

    @Before
    public void startServer() throws Exception {
        server = AdlibServer.start();
        System.setProperty("adlib.init.url", server.base + "/init");
        server.reset();
        ConfigManager.reset();
    }

    /** As the app's onDestroy: its activities end, then their units are released. */
    @After
    public void release() {
        for (ActivityController<Activity> page : pages) page.pause().stop().destroy();
        for (AdUnit unit : units) unit.release();
    }

    /** A launch of the app's main screen with its ad container. */
    Activity launch() {
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
        pages.add(c);
        AdlibAdViewContainer container = new AdlibAdViewContainer(c.get());
        container.setId(kr.co.cyvaria.chat.R.id.adlib_ads);
        c.get().setContentView(container);
        return c.get();
    }

    /** A unit set up the way the app's ad managers set theirs up. */
    AdUnit unit(Activity activity) {
        AdUnit unit = new AdUnit(KEY);
        unit.setup(activity);
        units.add(unit);
        return unit;
    }

    /** Runs the main looper (and its clock) until the condition holds. */
    void await(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + "; heard " + heard);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    void awaitConfig(Activity activity) throws Exception {
        await("config and device id", () -> ConfigManager.getInstance().isConfigInitialized(activity, KEY)
                && ConfigManager.getInstance().udid != null);
    }

    /** The next activity the app started, or null. */
    static Intent nextStarted(Activity activity) {
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    /** What a browser does with a started VIEW intent: fetch its URL. */
    static void browse(Intent intent) throws Exception {
        InputStream in = new URL(intent.getData().toString()).openStream();
        in.readAllBytes();
        in.close();
    }

    /** The host's part: the web views of the tree finish loading their pages. */
    static void finishPages(View v, List<WebView> done) {
        if (v instanceof WebView && !done.contains(v)) {
            done.add((WebView) v);
            shadowOf((WebView) v).getWebViewClient().onPageFinished((WebView) v, "about:blank");
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) finishPages(((ViewGroup) v).getChildAt(i), done);
        }
    }
}

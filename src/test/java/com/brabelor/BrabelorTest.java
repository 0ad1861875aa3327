/*
 * Runs the offerwall SDK in Robolectric against an in-process ad server. The server is started
 * once for the whole class on a free port, and its address is published as a system property. The
 * tests call the API service for the user check, points, the ad list and completions. They check
 * that the offerwall activity loads the partner page and carries out the commands the page's links
 * raise as JavaScript alerts. They also check that error toasts appear only in debug, that a
 * completed-ad row binds, greys its thumbnail and opens its detail page, and that the pools reuse
 * and verify released objects. Each test works under its own customer id.
 */
package com.brabelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.util.Pools;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabelor.http.HttpManager;
import com.brabelor.http.api.AdSyncApiService;
import com.brabelor.http.api.CompleteItem;
import com.brabelor.http.api.ResAdList;
import com.brabelor.http.api.ResGetCheck;
import com.brabelor.http.api.ResSetPoint;
import com.brabelor.lib.AES_Util;
import com.brabelor.lib.CompleteHolder;
import com.brabelor.lib.FreePangPang;
import com.brabelor.lib.LogUtil;
import com.brabelor.lib.Utils;
import com.brabelor.pool.FactoryPools;
import com.brabelor.pool.StateVerifier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import brabelor.server.AdServer;

/** The offerwall SDK's jobs, run against its ad server stand-in (stubs/brabelor-server). */
@RunWith(RobolectricTestRunner.class)
public class BrabelorTest
{
    /**
     * Shared by every test: started before the first one and stopped after the last.
     */
    private static AdServer server;

    @BeforeClass
    public static void startServer() throws IOException
    {
        // Port 0 lets the server take any free port, which url() and port() then report.
        server = AdServer.start(0);
        // The address is published before any test builds a request.
        System.setProperty("brabelor.server.url", server.url());
    }

    @AfterClass
    public static void stopServer()
    {
        server.stop();
    }

    /** The README's example: the partner's headers, the user checked off the main thread, the offerwall opened with the advertising id. */
    static void openOfferwall(Activity activity, String custId, String adId)
    {
        // The header is set on the shared HttpManager before the service is taken from it.
        HttpManager.getInstance().setHeader(Collections.singletonMap("partner_id", "partner-7"));
        AdSyncApiService api = HttpManager.getInstance().getApiService();
        // The user check is a blocking network call, so it runs on a worker thread and only the
        // activity start returns to the UI thread. A failed check is logged and no activity
        // starts.
        new Thread(() -> {
            try
            {
                ResGetCheck user = api.getCheck(custId).execute().body();
                // The uid and publisher index from the check go into the intent along with the
                // customer id and advertising id.
                Intent intent = new Intent(activity, FreePangPang.class)
                        .putExtra(FreePangPang.ARG_CUST_ID, custId)
                        .putExtra(FreePangPang.ARG_UID_NUM, user.getUid())
                        .putExtra(FreePangPang.ARG_PUB_IDX, user.getPubIdx())
                        .putExtra(FreePangPang.ARG_ADVER_ID, adId);
                activity.runOnUiThread(() -> activity.startActivity(intent));
            } catch (IOException e)
            {
                Log.e("offerwall", "user check failed", e);
            }
        }).start();
    }

    private static AdSyncApiService api()
    {
        // The same header setup as openOfferwall, for tests that call the API directly.
        HttpManager.getInstance().setHeader(Collections.singletonMap("partner_id", "partner-7"));
        return HttpManager.getInstance().getApiService();
    }

    /** What the web view's engine does here: fetches a page with the cookie jar's cookies. */
    private static String load(String url) throws IOException
    {
        // Every request goes through the local server as an HTTP proxy, so a page on another host
        // name, such as the partner's, is still answered locally.
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.port()));
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(proxy);
        // Whatever cookies CookieManager holds for this URL are sent along, so the page sees the
        // cookies the offerwall stored.
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null)
            c.setRequestProperty("Cookie", cookie);
        try (InputStream in = c.getInputStream())
        {
            // The whole body is read and decoded as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the page's link with this id: its script's alert reaches the web view's chrome client. */
    private static String click(WebView web, String page, String id)
    {
        // Finds the anchor with this id whose href is javascript:alert('...') and captures the
        // alert text; for example, id="toast" href="javascript:alert('x')" gives x. If no such
        // link exists, the assertion fails with the id as its message.
        Matcher m = Pattern.compile("id=\"" + id + "\" href=\"javascript:alert\\('([^']*)'\\)").matcher(page);
        assertTrue(id, m.find());
        // The alert text goes straight to the chrome client's onJsAlert, as the engine would pass
        // it on that click, with a JsResult whose callback does nothing.
        shadowOf(web).getWebChromeClient().onJsAlert(web, shadowOf(web).getLastLoadedUrl(), m.group(1), new JsResult(r -> { }));
        // Returns the web view's last loaded URL, so callers can see a javascript: reply that the
        // SDK loaded back into the page.
        return shadowOf(web).getLastLoadedUrl();
    }

    /** The activity `from` started, once the main looper has run a start posted to it. */
    private static <T extends Activity> ActivityController<T> started(Class<T> type, Activity from) throws InterruptedException
    {
        // The start is posted from a worker thread, so the loop sleeps and drains the main looper
        // up to 250 times, about 5 seconds, until an intent appears.
        Intent next = shadowOf(from).getNextStartedActivity();
        for (int i = 0; i < 250 && next == null; i++)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(from).getNextStartedActivity();
        }
        // setup takes the activity through create, start and resume, and makes it visible.
        return Robolectric.buildActivity(type, next).setup();
    }

    @Test
    public void offerwallLoadsPartnerPageWithCookiesAndRunsItsCommands() throws Exception
    {
        Context app = RuntimeEnvironment.getApplication();
        Bundle meta = new Bundle();
        meta.putString("partner_id", "partner-7");
        // The package's metadata gets partner_id partner-7, the same id the HTTP header carries.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        // an id whose encrypted form has '+', '/' and '=', which the page's address carries encoded
        String uid = api().getCheck("cust-offerwall-1").execute().body().getUid();
        // 500 points are stored before opening, so the page heading can show them.
        api().setPoint(uid, 500).execute();
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        openOfferwall(caller, "cust-offerwall-1", "adid-1");
        ActivityController<FreePangPang> opened = started(FreePangPang.class, caller);
        FreePangPang wall = opened.get();
        WebView web = wall.findViewById(R.id.as2_sdk_webview);
        // The offerwall shows its loading toast as soon as it starts.
        assertEquals("페이지 로딩 중입니다", ShadowToast.getTextOfLatestToast());

        // The web view's address must be on the partner host; load then fetches that page through
        // the local server as the user would see it.
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://partner.offerwall.example/partner/index.php?pn="));
        String page = load(url);
        assertTrue(page, page.contains("<h1>" + uid + ": 500 P</h1>"));

        // Each click raises one alert command and the next assertion checks its effect: toast
        // shows the points, and clipboard copies the uid.
        click(web, page, "toast");
        assertEquals("500 P", ShadowToast.getTextOfLatestToast());
        click(web, page, "clipboard");
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(uid, clip.getPrimaryClip().getItemAt(0).getText().toString());
        click(web, page, "set_ad_1");
        // The set_ad reply appears only after a pause and resume, when setAdDone(1) is loaded back
        // into the page.
        opened.pause().resume();
        assertEquals("javascript:setAdDone(1);", shadowOf(web).getLastLoadedUrl());
        click(web, page, "market_1");
        // The market and browse commands each start an activity whose data is the store link or
        // the page's full address.
        assertEquals("market://details?id=com.example.puzzle", shadowOf(wall).getNextStartedActivity().getDataString());
        click(web, page, "browse");
        assertEquals(server.url() + "partner/cs.php", shadowOf(wall).getNextStartedActivity().getDataString());

        // Installing the package makes the installed check answer true.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.puzzle";
        shadowOf(app.getPackageManager()).installPackage(installed);
        assertEquals("javascript:confirm_coupon(true);", click(web, page, "installed_1"));
        click(web, page, "intent_1"); // installed, but with no launcher activity: nothing to start
        assertNull(shadowOf(wall).getNextStartedActivity());
        click(web, page, "packadd_1");
        // packadd records the package in the PackageList preferences as a size plus one PN_ entry
        // per index, here PL_size 1 and PN_0.
        SharedPreferences packages = app.getSharedPreferences("PackageList", Context.MODE_PRIVATE);
        assertEquals(1, packages.getInt("PL_size", 0));
        assertEquals("com.example.puzzle", packages.getString("PN_0", null));
        click(web, page, "popopen");
        // popopen stores "1" under PopupNo in the PopupData preferences.
        assertEquals("1", app.getSharedPreferences("PopupData", Context.MODE_PRIVATE).getString("PopupNo", null));
        assertEquals("javascript:setAdvertisingID('adid-1');", click(web, page, "advertising_id"));
        // The expected device id is built the way the page receives it: AES-encrypted, then
        // URL-encoded.
        String deviceId = URLEncoder.encode(AES_Util.encrypt(Utils.getDeviceId(app)), "UTF-8");
        assertEquals("javascript:setDeviceID('" + deviceId + "');", click(web, page, "device_id"));
        List<Boolean> allowed = new ArrayList<>(); // a page asks for the location: the user is asked
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://other.example", (o, allow, retain) -> allowed.add(allow));
        assertTrue(allowed.isEmpty());
        // Denying in the dialog and then running the main looper delivers allow=false to the
        // callback exactly once.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(false), allowed);
        click(web, page, "close");
        // The close command finishes the activity.
        assertTrue(wall.isFinishing());
    }

    @Test
    public void apiCallsAreAnsweredFromWhatTheServerStores() throws IOException
    {
        AdSyncApiService api = api();
        String uid = api.getCheck("cust-api").execute().body().getUid();
        // The same customer id gives the same uid on a second check.
        assertEquals(uid, api.getCheck("cust-api").execute().body().getUid());

        ResAdList list = api.getAdList(uid).execute().body();
        // A new user has two ads and no completions; the first ad's front point is the string
        // "300".
        assertEquals(2, list.getAdList().size());
        assertEquals("300", list.getAdList().get(0).getFrontPoint());
        assertTrue(list.getCompleteList().isEmpty());

        assertEquals(150, api.setPoint(uid, 150).execute().body().getPoint());
        assertEquals(150, api.getPoint(uid).execute().body().getPoint());
        // appStarted reports 1 only the first time for a package; a repeat for the same package
        // reports 0.
        assertEquals(1, api.appStarted(uid, "com.example.puzzle").execute().body().getFinal());
        assertEquals(0, api.appStarted(uid, "com.example.puzzle").execute().body().getFinal());
        assertEquals(1, api.actionCompleted(uid, 2).execute().body().getFinal());

        // After points were set to 150, the app was started and action 2 was completed, both ads
        // are in the complete list, and the 550 saved points are the 150 set here plus what the
        // two completions added.
        list = api.getAdList(uid).execute().body();
        assertTrue(list.getAdList().isEmpty());
        assertEquals(2, list.getCompleteList().size());
        assertEquals(550, list.getSavePoint());
        assertEquals(550, api.getPoint(uid).execute().body().getPoint());
    }

    @Test
    public void failedReplyIsShownByErrorToastOnlyInDebug() throws IOException
    {
        AdSyncApiService api = api();
        String uid = api.getCheck("cust-error").execute().body().getUid();
        // A negative amount comes back with result false.
        ResSetPoint res = api.setPoint(uid, -10).execute().body();
        assertFalse(res.getResult());
        Context app = RuntimeEnvironment.getApplication();
        Utils.showErrorToast(app, res);
        // Outside debug, showErrorToast shows nothing.
        assertEquals(0, ShadowToast.shownToastCount());
        LogUtil.setDebug(true);
        try
        {
            Utils.showErrorToast(app, res);
        } finally
        {
            // Debug is switched off again in finally so later tests run without it.
            LogUtil.setDebug(false);
        }
        // The toast shows the reply's code in brackets, followed by its message.
        assertEquals("[409] not enough points", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void completeHolderShowsCompletedAdGreyedAndOpensItsDetailPage() throws Exception
    {
        AdSyncApiService api = api();
        String uid = api.getCheck("cust-complete").execute().body().getUid();
        // Completing action 2 puts one ad in this user's complete list.
        api.actionCompleted(uid, 2).execute();
        ResAdList list = api.getAdList(uid).execute().body();
        CompleteItem item = list.getCompleteList().get(0);

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        View view = LayoutInflater.from(host).inflate(R.layout.as2_sdk_complete_item, null);
        CompleteHolder holder = new CompleteHolder(view, host);
        // On a click, the holder passes its detail URL and ad number to this listener, which opens
        // the offerwall on them.
        holder.setListener((detUrl, adNo) -> host.startActivity(new Intent(host, FreePangPang.class)
                .putExtra(FreePangPang.ARG_CUST_ID, "cust-complete")
                .putExtra(FreePangPang.ARG_DETAIL_URL, detUrl).putExtra(FreePangPang.ARG_AD_NO, adNo)));
        // Binding shows the title and the points joined to the list's point name, here 100 P.
        holder.bindCompleted(item, list.getPointName());
        assertEquals("Sign up for the newsletter", ((TextView) view.findViewById(R.id.ad_title)).getText().toString());
        assertEquals("100 P", ((TextView) view.findViewById(R.id.ad_point)).getText().toString());

        ImageView thumb = view.findViewById(R.id.img_thumbnail);
        // The thumbnail loads asynchronously, so the loop waits up to 250 rounds for a drawable.
        for (int i = 0; i < 250 && thumb.getDrawable() == null; i++)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // Picasso batches on the clock
        }
        Bitmap shown = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
        // One pixel near the corner is sampled to check the colour actually drawn.
        int c = shown.getPixel(4, 4);
        // the ad's blue 0x2050D0, by its luminance
        assertEquals(Color.rgb(80, 80, 80), c);

        // Clicking the row itself opens the detail page.
        view.performClick();
        FreePangPang detail = started(FreePangPang.class, host).get();
        WebView web = detail.findViewById(R.id.as2_sdk_webview);
        assertEquals(item.getDetUrl(), shadowOf(web).getLastLoadedUrl());
        assertTrue(load(item.getDetUrl()).contains("<h1>Sign up for the newsletter</h1>"));
        // The offerwall stores the opened ad number in the default preferences, followed by a bar.
        assertEquals("2|", PreferenceManager.getDefaultSharedPreferences(host).getString(FreePangPang.PREF_KEY_AD_NO, ""));
    }

    @Test
    public void factoryPoolsHandOutAndTakeBackObjects()
    {
        // The list pool empties a list when it is released, so the same instance comes back empty.
        Pools.Pool<List<String>> lists = FactoryPools.createListPool();
        List<String> list = lists.acquire();
        list.add("a");
        assertTrue(lists.release(list));
        assertSame(list, lists.acquire());
        assertTrue(list.isEmpty());

        // With a bound of one, a second acquire makes a new item and only the first release is
        // kept; the second release returns false.
        Pools.Pool<Item> items = FactoryPools.createBoundedPool(1, Item::new);
        Item a = items.acquire();
        Item b = items.acquire();
        assertNotSame(a, b);
        assertTrue(items.release(a));
        assertFalse(items.release(b));
        try
        {
            // A released item's verifier throws until the item is acquired again.
            a.getStateVerifier().throwIfReleased();
            fail();
        } catch (IllegalStateException expected)
        {
        }
        assertSame(a, items.acquire());
        // After being acquired again, the same item passes the check.
        a.getStateVerifier().throwIfReleased();
    }

    static final class Item implements FactoryPools.Poolable
    {
        /**
         * The debug verifier is the kind that throws for a released item, which the pool test
         * relies on.
         */
        private final StateVerifier verifier = new StateVerifier.DebugStateVerifier();

        @Override
        public StateVerifier getStateVerifier()
        {
            return verifier;
        }
    }
}

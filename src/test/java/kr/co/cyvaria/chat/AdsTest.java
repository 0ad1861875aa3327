package kr.co.cyvaria.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import adlibserver.AdlibServer;

import com.rentanix.adlib.AdlibAdViewContainer;
import com.rentanix.adlib.AdlibDialogActivity;
import com.rentanix.adlib.cache.view2.AdImageView;
import com.rentanix.adlib.config.ConfigManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdsTest extends AppTest {
    private AdlibServer adServer;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void freshAdServer() throws Exception {
        adServer = AdlibServer.start();
        adServer.reset();
        // as in a fresh process: the ad SDK has no config cached from an earlier test
        ConfigManager.reset();
    }

    @After
    public void adsOff() {
        // the user leaves the pages this test opened: their timer holds end with them
        for (ActivityController<?> page : opened) page.pause().stop().destroy();
        adServer.reset();
        globals.adMobBannerEnabled = globals.adMobInterstitialEnabled = globals.tadBannerEnabled = globals.tadInterstitialEnabled = false;
        globals.adlibBannerEnabled = globals.adlibInterstitialEnabled = globals.tabAdEnabled = false;
    }

    /** The page the app started, as the host runs it. */
    private <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> page = Robolectric.buildActivity(type, intent).setup();
        opened.add(page);
        return page.get();
    }

    /** A known user, with the server's config switching on the ad sources of keys. */
    private MainPage start(String... keys) throws Exception {
        for (String key : keys) server.config.put(key, "1");
        server.newUser("mina@example.com").nickName = "Mina";
        globals.loginAccount = "mina@example.com";
        ChatDatabaseHelper db = new ChatDatabaseHelper(app);
        db.saveLoginAccount();
        db.close();
        return launchApp();
    }

    /** The user launches the app: its talk tab. */
    private MainPage launchApp() throws InterruptedException {
        MainPage main = launch("mina@example.com");
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_view) instanceof TalkFragment);
        // what the launcher started (the account picker, this page) is behind us
        while (shadowOf(app).getNextStartedActivity() != null) ;
        return main;
    }

    /** The user presses back at the root until the app answers: a press within 2 s of an earlier one leaves at once. */
    private static void backAtRoot(MainPage main) {
        main.onBackPressed();
        if (shadowOf(main).peekNextStartedActivity() == null && !main.isFinishing()) main.onBackPressed();
    }

    /** Once the ad SDK has its config, the user leaves at the root with no ad ready, then launches the app again. */
    private MainPage leaveAndLaunchAgain(MainPage main) throws InterruptedException {
        waitFor(() -> ConfigManager.getInstance().isConfigInitialized(main, globals.adlibKey));
        backAtRoot(main);
        assertTrue(main.isFinishing());
        mainPage.pause().stop().destroy();
        assertNull(shadowOf(main).getNextStartedActivity());
        return launchApp();
    }

    /** waitFor, with the main looper's clock running: the ad SDK's timers are delayed messages. */
    private static void waitWithClock(java.util.function.BooleanSupplier done) throws InterruptedException {
        waitFor(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            return done.getAsBoolean();
        });
    }

    /** The banner slot's view of type, or null. */
    private static <T extends View> T inSlot(ViewGroup slot, Class<T> type) {
        for (int i = 0; i < slot.getChildCount(); i++) {
            if (type.isInstance(slot.getChildAt(i))) return type.cast(slot.getChildAt(i));
        }
        return null;
    }

    /** The host's part: the pages of the banner's web views (not in a window until shown) finish loading. */
    private static void finishPages(com.rentanix.adlib.AdUnit banner, List<WebView> done) throws Exception {
        java.lang.reflect.Field unit = com.rentanix.adlib.AdUnit.class.getDeclaredField("ad");
        java.lang.reflect.Field views = com.rentanix.adlib.AdViewBase.class.getDeclaredField("adViews");
        unit.setAccessible(true);
        views.setAccessible(true);
        for (Object v : new ArrayList<>((List<?>) views.get(unit.get(banner)))) finishPages((View) v, done);
    }

    /** The host's part: the web views of the tree finish loading their pages. */
    private static void finishPages(View v, List<WebView> done) {
        if (v instanceof WebView && !done.contains(v)) {
            done.add((WebView) v);
            shadowOf((WebView) v).getWebViewClient().onPageFinished((WebView) v, "about:blank");
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) finishPages(((ViewGroup) v).getChildAt(i), done);
        }
    }

    /** Changes to the More tab and back to the talk tab, as a user would. */
    private static void changeTabs(MainPage main) {
        main.findViewById(R.id.tab_btn_more).performClick();
        main.findViewById(R.id.tab_btn_talk).performClick();
    }

    /** The interstitial the app started: shown, then closed by its close button. */
    private static void showAndClose(Intent show) throws Exception {
        assertEquals(AdlibDialogActivity.class.getName(), show.getComponent().getClassName());
        ActivityController<AdlibDialogActivity> shown = Robolectric.buildActivity(AdlibDialogActivity.class, show).setup();
        ViewGroup ad = (ViewGroup) ((ViewGroup) shown.get().findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < ad.getChildCount(); i++) {
            if (ad.getChildAt(i) instanceof ImageView && !(ad.getChildAt(i) instanceof AdImageView)) ad.getChildAt(i).performClick();
        }
        waitFor(() -> shown.get().isFinishing());
        shown.pause().stop().destroy();
    }

    @Test
    public void bannerWaterfallAdlibFirstThenTadThenGms() throws Exception {
        MainPage main = start("k393", "k395", "k429");
        ViewGroup slot = main.findViewById(R.id.layout_main_ad);
        AdlibAdViewContainer adlib = main.findViewById(R.id.adlib_ads);
        View tad = inSlot(slot, com.skplanet.tad.AdView.class);
        View gms = inSlot(slot, com.google.android.gms.ads.AdView.class);
        List<WebView> pages = new ArrayList<>();

        // T ad has no fill and hands on to gms; the adlib banner, once received, hides both
        waitWithClock(() -> {
            try {
                finishPages(main.adManager.adlibBanner, pages);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return !pages.isEmpty() && gms.getVisibility() == View.GONE;
        });
        assertEquals(View.VISIBLE, adlib.getVisibility());
        assertEquals(View.VISIBLE, adlib.adViews.get(0).getVisibility());
        assertEquals(View.GONE, tad.getVisibility());

        // the chat room's banner: adlib fails, T ad fails, gms is left
        adServer.fill = false;
        // a room opened with the extras MessageFragment puts (a user and a name)
        Intent room = new Intent(main, ChattingRoomPage.class)
                .putExtra(indexs_list.lookupKey212, "7").putExtra(indexs_list.lookupKey214, "Joon");
        ChattingRoomPage page = open(ChattingRoomPage.class, room);
        ViewGroup roomSlot = page.findViewById(R.id.layout_chat_Ad);
        waitWithClock(() -> page.findViewById(R.id.adlib_ads).getVisibility() == View.GONE);
        waitWithClock(() -> inSlot(roomSlot, com.skplanet.tad.AdView.class).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, inSlot(roomSlot, com.google.android.gms.ads.AdView.class).getVisibility());
    }

    @Test
    public void interstitialOnTabChangeAndOnBackThenTheAppLeaves() throws Exception {
        MainPage main = start("k430", "k249");
        // the first tab change finds no ad ready and asks for one
        changeTabs(main);
        waitFor(() -> main.interstitialAdManager.adlibInterstitial.isAdReady());
        changeTabs(main);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        showAndClose(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());

        // back at the root: the first press only warns, the second shows the ad, closing it leaves
        waitFor(() -> main.interstitialAdManager.adlibInterstitial.isAdReady());
        main.onBackPressed();
        main.onBackPressed();
        Intent backAd = shadowOf(main).getNextStartedActivity();
        assertNotNull(backAd);
        assertFalse(main.isFinishing());
        showAndClose(backAd);
        waitFor(main::isFinishing);
    }

    @Test
    public void exitAdTheConfigOrdersShowsWhenTheUserLeaves() throws Exception {
        adServer.positions = "[\"@exit\"]";
        // the banner's unit, set up first, is the SDK's listener: the unit that shows the exit ad.
        // The first launch's exit attempt (no ad yet) lets the SDK's timer preload on the next.
        MainPage main = leaveAndLaunchAgain(start("k429", "k430"));
        waitFor(() -> main.adManager.adlibBanner.isAdReady() && main.interstitialAdManager.adlibInterstitial.isAdReady());
        backAtRoot(main);
        showAndClose(shadowOf(main).getNextStartedActivity());
        waitFor(main::isFinishing);

        // the host ends the finishing page: its pause shows the exit ad
        mainPage.pause().stop().destroy();
        mainPage = null;
        Intent exit = shadowOf(main).getNextStartedActivity();
        assertEquals(AdlibDialogActivity.class.getName(), exit.getComponent().getClassName());
        assertEquals("@exit", exit.getStringExtra("position"));
    }

    @Test
    public void closingTheBackAdOnASecondLaunchEndsTheApp() throws Exception {
        adServer.positions = "[\"@exit\"]";
        // the adlib banner off: the interstitial's unit is the SDK's listener. The app releases it
        // before it finishes; its exit attempt still lets the SDK's timer ready the next launch's ad.
        server.config.put("k429", "0");
        MainPage main = leaveAndLaunchAgain(start("k430"));
        waitFor(() -> main.interstitialAdManager.adlibInterstitial.isAdReady());
        backAtRoot(main);
        showAndClose(shadowOf(main).getNextStartedActivity());
        waitFor(main::isFinishing);
    }

    @Test
    public void everySourceFailingShowsNoBannerAndBackStillLeaves() throws Exception {
        adServer.adsEnabled = false;
        MainPage main = start("k393", "k394", "k395", "k396", "k429", "k430", "k249");
        ViewGroup slot = main.findViewById(R.id.layout_main_ad);
        waitFor(() -> main.findViewById(R.id.adlib_ads).getVisibility() == View.GONE);
        assertEquals(View.GONE, inSlot(slot, com.skplanet.tad.AdView.class).getVisibility());
        // what is left is the gms stand-in's banner: loaded with nothing, it takes no room
        slot.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        assertEquals(0, slot.getMeasuredHeight());

        changeTabs(main);
        Thread.sleep(1200);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());

        main.onBackPressed();
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void offerwallListsTheAdsWithTheirIconsAndJoinsOne() throws Exception {
        MainPage main = start();
        main.findViewById(R.id.tab_btn_more).performClick();
        waitFor(() -> main.findViewById(R.id.btn_billing) != null);
        main.findViewById(R.id.btn_billing).performClick();
        BillingPage billing = open(BillingPage.class, shadowOf(main).getNextStartedActivity());
        billing.findViewById(R.id.btn_billing_Free).performClick();
        NASWallActivity wall = open(NASWallActivity.class, shadowOf(billing).getNextStartedActivity());

        ListView list = wall.getListView();
        waitFor(() -> list.getChildCount() == 2
                && ((ImageView) list.getChildAt(0).findViewById(R.id.iv_ad_icon)).getDrawable() != null
                && ((ImageView) list.getChildAt(1).findViewById(R.id.iv_ad_icon)).getDrawable() != null);
        assertEquals("Campaign one", ((TextView) list.getChildAt(0).findViewById(R.id.tv_ad_title)).getText().toString());
        assertEquals("[CPE] Reach level 5", ((TextView) list.getChildAt(1).findViewById(R.id.tv_ad_mission)).getText().toString());

        list.performItemClick(list.getChildAt(0), 0, 0);
        waitFor(() -> shadowOf(wall).peekNextStartedActivity() != null);
        Intent store = shadowOf(wall).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=campaign1", store.getDataString());
        // a campaign joined before is refused
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("[-20001]"));
    }
}

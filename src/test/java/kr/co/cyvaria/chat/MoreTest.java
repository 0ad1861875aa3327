/*
 * Robolectric tests of the more tab and the pages it leads to: its events, help and terms, web
 * pages with their link handling, withdrawal, settings, profile editing and billing. openMoreTab
 * creates a user on the test server, logs it in and waits until the event list matches
 * server.events. open builds each started page from its intent after checking that the intent
 * names that page class, and it keeps the controller so leavePages can stop the page. resetProcess
 * puts the billing flag and the globals flags back to their defaults, both after each test and
 * when a test relaunches the app as a new process.
 */
package kr.co.cyvaria.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import billing.Billing;
import chatserver.ChatServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MoreTest extends AppTest {
    /**
     * Set by openMoreTab, and replaced when a test relaunches the app.
     */
    private MainPage main;
    private ChatServer.User user;
    /**
     * Every controller built by open, to be stopped after the test.
     */
    private final List<ActivityController<?>> pages = new ArrayList<>();

    @After
    public void leavePages() {
        // the user leaves each page: its onStop gives back the app's shared timers
        for (ActivityController<?> page : pages) page.pause().stop().destroy();
        // The billing flag and the globals flags outlive the pages, so they return to their
        // defaults for the next test.
        resetProcess();
    }

    private void resetProcess() {
        Billing.setPaid(false);
        // The defaults have every notify flag on and isVerified off.
        globals.notifyChat = globals.notifyCall = globals.notifyNews = globals.notifyEvent = true;
        globals.notifyPromo = globals.notifySound = globals.notifyVibrate = true;
        globals.isVerified = false;
    }

    private Fragment tab() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_view);
    }

    /** A known user logs in and opens the more tab; its event list arrives. */
    private MoreFragment openMoreTab() throws Exception {
        user = server.newUser("mina@example.com");
        user.nickName = "Mina";
        user.gender = "1";
        user.age = "25";
        globals.loginAccount = user.account;
        ChatDatabaseHelper db = new ChatDatabaseHelper(app);
        db.saveLoginAccount();
        db.close();
        main = launch(user.account);
        waitFor(() -> tab() instanceof TalkFragment);
        main.findViewById(R.id.tab_btn_more).performClick();
        // The tab counts as open only once the MoreFragment's list holds as many items as
        // server.events.
        waitFor(() -> tab() instanceof MoreFragment && ((MoreFragment) tab()).adapter.getCount() == server.events.size());
        return (MoreFragment) tab();
    }

    private <T extends Activity> T open(Class<T> page, Intent intent) {
        // Fails at once if the started intent names another page.
        assertEquals(page.getName(), intent.getComponent().getClassName());
        // setup takes the page through create, start and resume, so its views and first requests
        // are in place.
        ActivityController<T> controller = Robolectric.buildActivity(page, intent).setup();
        pages.add(controller);
        return controller.get();
    }

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static String loadedUrl(Activity page, int id) {
        return shadowOf((WebView) page.findViewById(id)).getLastLoadedUrl();
    }

    private void clickEvent(MoreFragment more, int position) {
        ListView list = more.listView;
        // Builds the row view for the position and clicks it, with the position also given as id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void eventsDoWhatTheirTypeSays() throws Exception {
        MoreFragment more = openMoreTab();
        assertEquals("Daily points", ((MoreItem) more.adapter.getItem(0)).title);

        // a request: the server gives the day's points once
        clickEvent(more, 0);
        // The daily event adds 10 points, and globals.selectedCount follows the new total.
        waitFor(() -> "10 points added.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(10, user.points);
        assertEquals(10, globals.selectedCount);

        // a web page in WebViewPage
        clickEvent(more, 1);
        WebViewPage page = open(WebViewPage.class, shadowOf(main).getNextStartedActivity());
        assertEquals("Notices", text(page, R.id.tv_title));
        // The notice page loads from server.url.
        assertEquals(server.url + "notice.php", loadedUrl(page, R.id.wv_common));

        // a link
        clickEvent(more, 2);
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The link opens the market page for the package kr.co.cyvaria.chat.
        assertEquals("market://details?id=kr.co.cyvaria.chat", link.getDataString());

        // the VIP billing page
        clickEvent(more, 3);
        BillingPage billing = open(BillingPage.class, shadowOf(main).getNextStartedActivity());
        assertEquals(app.getString(R.string.pay_title_vip), text(billing, R.id.tv_title));
    }

    @Test
    public void helpAndTermsPagesLoadTheServersPages() throws Exception {
        MoreFragment more = openMoreTab();
        more.helpButton.performClick();
        HelpPage help = open(HelpPage.class, shadowOf(main).getNextStartedActivity());
        // The help URL joins server.url, k109.php?k401 and globals.keyCode12.
        assertEquals(server.url + "k109.php?k401" + globals.keyCode12, loadedUrl(help, R.id.wv_help));

        // The three arrays run in parallel: index i pairs a button with its title resource and its
        // URL; the second and third URLs add k4022 and k4023.
        int[] buttons = {R.id.btn_help_Terms, R.id.btn_help_Terms2, R.id.btn_help_Terms3};
        int[] titles = {R.string.title_terms, R.string.title_terms_2, R.string.title_terms_3};
        String[] urls = {"k108.php?k401" + globals.keyCode12, "k108.php?k4022&k401" + globals.keyCode12,
                "k108.php?k4023&k401" + globals.keyCode12};
        for (int i = 0; i < 3; i++) {
            help.findViewById(buttons[i]).performClick();
            WebViewPage page = open(WebViewPage.class, shadowOf(help).getNextStartedActivity());
            assertEquals(app.getString(titles[i]), text(page, R.id.tv_title));
            assertEquals(server.url + urls[i], loadedUrl(page, R.id.wv_common));
        }
    }

    private WebViewPage webPage() {
        // Builds a WebViewPage directly from extras, without a click, with notice.php as its URL.
        Intent intent = new Intent(app, WebViewPage.class)
                .putExtra("k406", "Event").putExtra("k421", server.url + "notice.php");
        return open(WebViewPage.class, intent);
    }

    @Test
    public void webPageScriptAndLinks() throws Exception {
        openMoreTab(); // the app is up, its key tables read, before one of its web pages opens
        // Clearing the launcher's own starts lets the later checks read only the starts made by
        // the web page.
        shadowOf(app).clearNextStartedActivities(); // the launcher's own starts
        // the page's script hands its result to the bridge, which returns it to the caller
        WebViewPage page = webPage();
        WebView web = page.findViewById(R.id.wv_common);
        ((WebViewPage.JsBridge) shadowOf(web).getJavascriptInterface(app.getString(R.string.str_a_itfc))).cpResult("1");
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // The result comes back under the k287 extra, with RESULT_OK.
        assertEquals("1", shadowOf(page).getResultIntent().getStringExtra("k287"));

        page = webPage();
        web = page.findViewById(R.id.wv_common);
        // An intent URI that names scheme game and package com.example.game.
        String appLink = "intent://open#Intent;scheme=game;package=com.example.game;end";
        // an app that is not installed is offered in the market
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, appLink));
        assertEquals("market://details?id=com.example.game", shadowOf(page).getNextStartedActivity().getDataString());
        // an installed one is opened
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        // Installing a PackageInfo in the shadow package manager makes the package count as
        // installed.
        shadowOf(app.getPackageManager()).installPackage(game);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, appLink);
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals("game://open", opened.getDataString());
        assertEquals("com.example.game", opened.getPackage());
        // a market link goes to the market
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=com.example.other");
        assertEquals("market://details?id=com.example.other", shadowOf(page).getNextStartedActivity().getDataString());
        // a link that names no app is opened by whatever app takes its scheme; one that can't be read opens nothing
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "intent://open#Intent;scheme=game;end"));
        assertEquals("game://open", shadowOf(page).getNextStartedActivity().getDataString());
        // Without its ;end the intent URI cannot be read, so it is still taken but nothing starts.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "intent://open#Intent;scheme=game"));
        assertNull(shadowOf(page).getNextStartedActivity());
        // a page's own links and redirects load in the page
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.url + "event.php"));
    }

    /**
     * Opens help, presses withdraw and checks the confirm message, leaving the dialog open for the
     * caller to answer.
     */
    private HelpPage confirmWithdraw() throws Exception {
        MoreFragment more = openMoreTab();
        more.helpButton.performClick();
        HelpPage help = open(HelpPage.class, shadowOf(main).getNextStartedActivity());
        help.withdrawButton.performClick();
        assertEquals(app.getString(R.string.withdraw_confirm), dialogText(R.id.tv_dialog_okcancel_Message));
        return help;
    }

    /**
     * Reports whether loadSetting finds the stored login account.
     */
    private static boolean accountStored(android.content.Context context) {
        ChatDatabaseHelper db = new ChatDatabaseHelper(context);
        boolean stored = db.loadSetting(db.loginAccountId);
        db.close();
        return stored;
    }

    @Test
    public void withdrawForgetsTheUserClearsTheDataAndEndsTheApp() throws Exception {
        HelpPage help = confirmWithdraw();
        // The file is made before confirming, so its removal can be checked after.
        app.openFileOutput("msgimg_key_5.png", 0).close();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dlg_OkCancelOk).performClick();

        waitFor(help::isFinishing);
        assertEquals(app.getString(R.string.withdraw_ok), ShadowToast.getTextOfLatestToast());
        assertNull(server.userByAccount("mina@example.com"));
        // Withdrawal empties the user index and the stored login.
        assertEquals("", globals.myUserIndex);
        assertFalse(accountStored(app));
        assertFalse(java.util.Arrays.asList(app.fileList()).contains("msgimg_key_5.png"));
        // back on the main page, the app ends
        mainPage.pause().resume();
        assertTrue(main.isFinishing());
    }

    @Test
    public void withdrawTheServerRefusesKeepsEverything() throws Exception {
        HelpPage help = confirmWithdraw();
        // the server no longer knows this login
        server.users.remove(user.index);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dlg_OkCancelOk).performClick();

        waitFor(() -> app.getString(R.string.toast_not_login).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(help.isFinishing());
        // After the refusal the user index and the stored account are both kept.
        assertEquals(user.index, globals.myUserIndex);
        assertTrue(accountStored(app));
    }

    @Test
    public void settingsSurviveARestartAndRefreshTheTab() throws Exception {
        MoreFragment more = openMoreTab();
        more.settingButton.performClick();
        // Settings open for a result, and the same intent is later used to deliver that result.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        OptionPage option = open(OptionPage.class, intent);
        // the boxes that depend on the first one, before it
        for (int id : new int[]{R.id.cb_setting_Sound, R.id.cb_setting_Vibration, R.id.cb_setting_NotiPopup,
                R.id.cb_setting_LockPopup, R.id.cb_setting_Preview, R.id.cb_setting_NormalPopup,
                R.id.cb_setting_SendEnter, R.id.cb_setting_Notification}) {
            // Each box is clicked once, so each one flips from its current state.
            option.findViewById(id).performClick();
        }
        boolean[] flipped = {globals.notifyChat, globals.notifyCall, globals.notifyEvent, globals.notifySound,
                globals.notifyVibrate, globals.notifyPromo, globals.isVerified, globals.notifyNews};
        // The expected outcome is every notify flag off and isVerified on.
        assertEquals("[false, false, false, false, false, false, true, false]", java.util.Arrays.toString(flipped));

        // back on the tab, the event list is asked for again
        server.events.add(new String[]{"Until Sunday", "Lucky draw", "emptyIcon", "typeLink", "https://example.com/"});
        // Delivering the option page's result code to the main page makes the tab ask for its
        // events again.
        shadowOf(main).receiveResult(intent, shadowOf(option).getResultCode(), null);
        waitFor(() -> more.adapter.getCount() == 5);
        assertEquals("Lucky draw", ((MoreItem) more.adapter.getItem(4)).title);

        // a new process starts with the defaults and reads the stored settings
        mainPage.pause().stop().destroy();
        // The flags go back to their defaults first, so after the relaunch their values can only
        // come from the stored settings.
        resetProcess();
        main = launch(user.account);
        waitFor(() -> tab() instanceof TalkFragment);
        assertEquals(java.util.Arrays.toString(flipped), java.util.Arrays.toString(new boolean[]{globals.notifyChat,
                globals.notifyCall, globals.notifyEvent, globals.notifySound, globals.notifyVibrate, globals.notifyPromo,
                globals.isVerified, globals.notifyNews}));
    }

    @Test
    public void profileEditReachesTheServer() throws Exception {
        MoreFragment more = openMoreTab();
        more.profileButton.performClick();
        ProfilePage profile = open(ProfilePage.class, shadowOf(main).getNextStartedActivity());
        assertEquals("Mina", text(profile, R.id.et_profile_NickName));
        // The user's gender "1" checks the female button.
        assertTrue(profile.femaleButton.isChecked());

        ((EditText) profile.findViewById(R.id.et_profile_NickName)).setText("Mina K");
        profile.subjectView.performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_dialog_SubjectContent)).setText("Hello there");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dlg_SubjectOk).performClick();
        assertEquals("Hello there", text(profile, R.id.tv_profile_Subject));
        profile.findViewById(R.id.btn_profile_Save).performClick();

        waitFor(profile::isFinishing);
        assertEquals("Mina K", user.nickName);
        assertEquals("Hello there", user.subject);
        // The age is not edited and stays "25" on the server.
        assertEquals("25", user.age);
        assertEquals("Mina K", globals.myNickname);
    }

    @Test
    public void pointsArriveOnlyForAPaidPurchase() throws Exception {
        MoreFragment more = openMoreTab();
        more.billingButton.performClick();
        BillingPage billing = open(BillingPage.class, shadowOf(main).getNextStartedActivity());
        assertEquals(app.getString(R.string.pay_title), text(billing, R.id.tv_title));

        // the billing service takes no payment
        billing.findViewById(R.id.btn_billing_Buy).performClick();
        // While the billing service reports no payment, the status reads unpaid and no k142
        // request reaches the server.
        assertEquals(app.getString(R.string.pay_unpaid), text(billing, R.id.tv_billing_Status));
        assertFalse(server.lastRequest.containsKey("k142"));

        Billing.setPaid(true);
        billing.findViewById(R.id.btn_billing_Buy).performClick();
        assertEquals(app.getString(R.string.pay_paid), text(billing, R.id.tv_billing_Status));
        // A paid purchase adds 100 points, and globals.selectedCount follows.
        waitFor(() -> globals.selectedCount == 100);
        assertEquals(100, user.points);
        // The remaining-points text is formatted with "100".
        assertEquals(String.format(app.getString(R.string.point_remaining), "100"), text(billing, R.id.tv_billing_Point));
    }
}

/*
 * An Activity that shows the offerwall in a WebView. onCreate reads the intent extras and the
 * app's manifest meta-data, picks the dev or live host, writes cookies through setCookies, then
 * builds the start URL and loads it. The chrome client turns page alerts, confirms and location
 * requests into native dialogs, but hands alerts that Utils recognizes as app commands to Utils
 * instead. WebViewExtend keeps navigation inside the WebView and records the current URL, which
 * onBackPressed uses. onResume passes a finished ad number from Utils back to the page.
 */
package com.brabelor.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brabelor.R;

public class FreePangPang extends Activity {

    /**
     * Host parts joined in onCreate: a test launch uses HOME_HOST_DEV + DOMAIN_DEV, otherwise
     * HOME_HOST + DOMAIN; the blind page uses DOMAIN over https.
     */
    public static final String DOMAIN = "offerwall.example";
    public static final String DOMAIN_DEV = "partner.offerwall-dev.example";
    public static final String HOME_HOST = "http://partner.";
    public static final String HOME_HOST_DEV = "http://dev.";
    /**
     * Intent extra keys read by onCreate and setCookies; whoever launches this Activity must use
     * these names.
     */
    public static final  String ARG_PARTNER_ID = "com.brabelor.partner_no";
    public static final  String ARG_CUST_ID    = "com.brabelor.cust_id";
    public static final  String ARG_PUB_IDX    = "com.brabelor.pub_idx";
    public static final  String ARG_DETAIL_URL = "com.brabelor.det_url";
    public static final  String ARG_TITLE      = "com.brabelor.title";
    public static final  String ARG_MARKET     = "com.brabelor.market";
    public static final  String ARG_AD_NO      = "com.brabelor.ad_no";
    public static final String ARG_TEST    = "com.brabelor.test";
    public static final String ARG_BLIND    = "com.brabelor.blind";
    public static final String ARG_UID_NUM    = "com.brabelor.uid_num";
    public static final String ARG_TITLE_COLOR    = "com.brabelor.title_color";
    public static final String ARG_ADVER_ID = "com.brabelor.advertising_id";
    public static final String ARG_DEVICE_ID = "com.brabelor.device_id";

    private WebView mWebView;
    private ProgressBar mProgressBar;
    private ProgressDialog progress = null;
    /**
     * Holds the most recently shown JS or location dialog so onDestroy can dismiss it; each new
     * dialog replaces the reference.
     */
    private Dialog dialog = null;
    /**
     * Set in onPageStarted; it stays null until the first page starts loading, and while it is
     * null Back closes the Activity.
     */
    private String current_url = null;
    private Utils utils;

    /**
     * Default-preferences key under which setCookies appends each ad number, ending each one with
     * "|".
     */
    public static final String PREF_KEY_AD_NO = "key_ad_no";

    /**
     * Writes cookies for domain, which is the host URL chosen in onCreate. The customer id cookie
     * goes through AES_Util.encrypt; if that throws, only that cookie is skipped. A missing extra
     * becomes the text "null" through string concatenation.
     */
    private void setCookies(String partner_no, String domain) {
        CookieManager cookieManager = CookieManager.getInstance();
        Intent intent = getIntent();
        cookieManager.setCookie(domain, "FPP_Partner=" + partner_no);
        try {
            cookieManager.setCookie(domain, "FPP_CustID=" + AES_Util.encrypt(intent.getStringExtra(ARG_CUST_ID)));
        }catch (Exception e){
            e.printStackTrace();
        }
        cookieManager.setCookie(domain, "FPP_PubIdx=" + intent.getStringExtra(ARG_PUB_IDX));
        cookieManager.setCookie(domain, "FPP_Title=" + intent.getStringExtra(ARG_TITLE));
        cookieManager.setCookie(domain, "FPP_SdkVer=5.2.9");
        cookieManager.setCookie(domain, "FPP_UidNum=" + intent.getStringExtra(ARG_UID_NUM));
        cookieManager.setCookie(domain, "FPP_Title_Color=" + intent.getStringExtra(ARG_TITLE_COLOR));

        LogUtil.d("intent.getStringExtra(ARG_TITLE_COLOR) = " + intent.getStringExtra(ARG_TITLE_COLOR));

        // A missing ad number extra defaults to -1, so the cookie becomes FreePP_AD_-1=1 and -1 is
        // appended to the stored list.
        int ad_id = intent.getIntExtra(ARG_AD_NO, -1);
        cookieManager.setCookie(domain, "FreePP_AD_" + ad_id + "=1");

        // 광고 번호를 "|" 구분 목록으로 누적 저장
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // No duplicate check: with "12|" stored and ad 34, the value becomes "12|34|", and opening
        // ad 34 again gives "12|34|34|".
        String ad_no_string = pref.getString(PREF_KEY_AD_NO, "");
        ad_no_string = ad_no_string+ad_id+"|";
        pref.edit().putString(PREF_KEY_AD_NO,ad_no_string).apply();
    }

    @Override
    public void onBackPressed() {
        LogUtil.d("onBackPressed current_url:" + current_url);

        // Back walks WebView history only off the main page; on a URL containing cpn_main.php,
        // before any page has started, or with no history left, the Activity closes.
        if (current_url != null && current_url.indexOf("cpn_main.php") < 0) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);

        // requestFeature must run before setContentView, or the framework throws.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.as2_sdk_ad_detail);

        mProgressBar = findViewById(R.id.as2_sdk_progress);
        mWebView = findViewById(R.id.as2_sdk_webview);

        // Utils is given the WebView. onJsAlert and onResume consult it later, and onDestroy
        // destroys it.
        utils = new Utils(this, getPackageManager(), mWebView);

        String fpp_url = "";

        String cust_id = "";
        String cust_id_enc = "";

        String title_color = "";

        Intent intent = getIntent();
        cust_id = intent.getStringExtra(ARG_CUST_ID);
        String title = intent.getStringExtra(ARG_TITLE);
        String market = intent.getStringExtra(ARG_MARKET);
        boolean isTest = intent.getBooleanExtra(ARG_TEST, false);
        boolean isBlind = intent.getBooleanExtra(ARG_BLIND, false);
        // Saves the advertising id extra under pref_key_adver_id; if the extra is missing,
        // putString(null) removes the key.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("pref_key_adver_id", intent.getStringExtra(ARG_ADVER_ID)).apply();

        LogUtil.d("cust_id = " + cust_id);

        String partner_no = "";
        String partner_key = "";

        // With no meta-data bundle, getString runs on null and the caught NullPointerException
        // leaves partner_no and title_color as empty strings; a key missing from the bundle gives
        // null instead.
        try {
            Bundle appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            partner_no = appInfo.getString("partner_id");
            title_color = appInfo.getString("title_bar_color");
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e("Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            LogUtil.e("Failed to load meta-data, NullPointer: " + e.getMessage());
        }

        String host_url = "";
        if (isTest) {
            host_url = HOME_HOST_DEV + DOMAIN_DEV;
        } else {
            host_url = HOME_HOST + DOMAIN;
        }

        // Cookies for host_url are set before the start URL is built and loaded.
        setCookies(partner_no, host_url);

        // Any exception while encrypting or building the URL closes the Activity before the
        // WebView is configured or loaded.
        try {
            String partner_no_enc = AES_Util.encrypt(partner_no);
            cust_id_enc = AES_Util.encrypt(cust_id);
            partner_key = AES_Util.encrypt(partner_no, true);

            // There are three start pages. A blind launch goes to a fixed user page, and a
            // non-empty detail URL extra is loaded as given. Otherwise the partner index page gets
            // the encrypted partner number, key and customer id, plus the title, title colour and
            // market, each URL-encoded.
            if(isBlind) {
                fpp_url = "https://partner." + DOMAIN + "/2015/html/user.html";
            }else {
                String argDetUrl = intent.getStringExtra(ARG_DETAIL_URL);
                LogUtil.d("argDetUrl = " + argDetUrl);
                if (TextUtils.isEmpty(argDetUrl)) {
                    fpp_url = host_url + "/partner/index.php" + "?pn=" + Uri.encode(partner_no_enc)
                            + "&key=" + Uri.encode(partner_key)
                            + "&ci=" + Uri.encode(cust_id_enc)
                            + "&ti=" + Uri.encode(title)
                            + "&sdk_ver=5.2.9"
                            + "&title_bar_color=" + Uri.encode(title_color)
                            + "&market=" + Uri.encode(market);
                } else {
                    fpp_url = argDetUrl;
                }
            }

            LogUtil.e("cust_id_enc=[" + cust_id_enc + "]");
            LogUtil.d("onCreate fpp_url: " + fpp_url);

        } catch (Exception e1) {
            e1.printStackTrace();
            finish();
            return;
        }

        // JavaScript must be on for the alert and confirm handlers below to fire; LOAD_NO_CACHE
        // sends every load to the network.
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Together with setInitialScale(1) below, these let the page zoom out to fit the screen
        // width.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLoadsImagesAutomatically(true);

        // setMixedContentMode exists only from Lollipop, so older versions skip it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){

            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        }

        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setInitialScale(1);

        // Location permissions are stored in an app-private directory named geolocation.
        webSettings.setGeolocationDatabasePath(getApplicationContext().getDir("geolocation", Context.MODE_PRIVATE).getPath());
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                AlertDialog.Builder b = new AlertDialog.Builder(FreePangPang.this);
                b.setTitle("알림").setMessage(origin + " 에서 위치 정보를 사용하려고 합니다.").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback.invoke(origin, true, false);
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback.invoke(origin, false, false);
                    }
                }).setCancelable(false);
                dialog = b.create();
                dialog.show();
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

                // App-command alerts go to utils.doAlert and are confirmed at once with no dialog,
                // so the page's alert call returns immediately.
                if(utils.isAppCommand(message)){
                    LogUtil.e("AppCommand: " + message);

                    LogUtil.e("AppCommand=[" + message + "]");

                    utils.doAlert();
                    result.confirm();

                    return true;
                }

                // Other alerts show a non-cancelable dialog, so the JsResult is confirmed only
                // through OK and the page's script waits until then.
                AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());
                b.setTitle("알림").setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                }).setCancelable(false);
                dialog = b.create();
                dialog.show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                LogUtil.d("message = " + message);

                // OK makes the page's confirm() return true and Cancel makes it return false; the
                // dialog cannot be dismissed any other way.
                AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());
                b.setTitle("알림").setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                }).setCancelable(false);
                dialog = b.create();
                dialog.show();
                return true;
            }

            // Mirrors WebView load progress, from 0 to 100, into the bar.
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                mProgressBar.setProgress(progress);
            }

        });
        mWebView.setWebViewClient(new WebViewExtend());
        mWebView.requestFocus(View.FOCUS_DOWN);

        mWebView.loadUrl(fpp_url);

        Toast.makeText(mWebView.getContext(), "페이지 로딩 중입니다", Toast.LENGTH_SHORT).show();

    }

    @Override
    protected void onDestroy() {

        // Open dialogs are dismissed first. The WebView is then emptied and destroyed before
        // utils, which was handed that WebView, is destroyed.
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        if (mWebView != null) {
            mWebView.removeAllViews();;
            mWebView.destroy();
        }

        if (utils!=null){
            utils.destroy();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Replaces the exit animation with slide_out_bottom whenever the Activity pauses.
        this.overridePendingTransition(0, R.anim.slide_out_bottom);

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A non-empty ad number from Utils goes to the page unquoted, so 42 yields
        // javascript:setAdDone(42);. It is then cleared, so each number is delivered once.
        String adDoneNo = utils.getAdNo();

        if(!TextUtils.isEmpty(adDoneNo)){
            mWebView.loadUrl("javascript:setAdDone("+adDoneNo+");");

            utils.setAdNo("");

        }
    }

    /**
     * WebViewClient that tracks page state for the Activity and keeps link loads in the same
     * WebView.
     */
    private class WebViewExtend extends WebViewClient {
        @Override
        public void onLoadResource(WebView view, String url) {
            LogUtil.d("onLoadResource url: " + url);
        }

        /**
         * Hides the progress bar once a page finishes; nothing in this class makes it visible
         * again.
         */
        public void onPageFinished(WebView view, String url) {
            LogUtil.d("onPageFinished url:" + url);

            super.onPageFinished(view, url);
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            mProgressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (view == null) return;

            LogUtil.d("onPageStarted url: " + url);

            // onBackPressed reads this to decide between history and closing.
            current_url = url;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            LogUtil.d("onReceivedError description: " + description);

            // A failed load closes the progress dialog if one is showing; the progress bar is left
            // as it is.
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }

            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            LogUtil.d("onScaleChanged newScale: " + newScale);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link is loaded into this same WebView and true is returned, which skips the
            // WebView's default handling of the link.
            LogUtil.d("shouldOverrideUrlLoading fpp_url: " + url);

            view.loadUrl(url);
            return true;
        }
    }

    ;
}

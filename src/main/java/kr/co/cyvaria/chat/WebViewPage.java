/*
 * Shows a web page whose title, URL and optional POST body come from the launching intent's
 * extras, in a WebView with JavaScript enabled. A JavaScript bridge lets the page report a result
 * string, which is returned to the caller with RESULT_OK, and the page then closes. WebClient
 * keeps http and https links inside the WebView. It hands intent: and market: links to other apps
 * or to the store, and blocks all other schemes.
 */
package kr.co.cyvaria.chat;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.net.URISyntaxException;

public class WebViewPage extends Activity {

  private WebView webView;

  public void onCreate(Bundle savedInstanceState) {

    Intent intent;
    Bundle extra;
    String title, url, postData;

    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    setContentView(R.layout.webview_page);
    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.new_title);

    intent = getIntent();
    // The launching intent must carry extras holding the title and URL keys.
    extra = intent.getExtras();
    title = extra.getString(indexs_list.lookupKey406);
    url = extra.getString(indexs_list.lookupKey421);
    postData = extra.getString(indexs_list.extraPostData);

    ((TextView)findViewById(R.id.tv_title)).setText(title);

    this.webView = (WebView)findViewById(R.id.wv_common);
    this.webView.getSettings().setSavePassword(false);
    this.webView.getSettings().setAppCacheEnabled(false);
    this.webView.getSettings().setJavaScriptEnabled(true);
    this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);  // 자바에서 윈도우를 열어도 괜찮다.
    this.webView.getSettings().setSupportMultipleWindows(false);  // 웹멀티 윈도우 사용 안 함
    this.webView.setWebViewClient(new WebClient());
    this.webView.setWebChromeClient(new WebChromeClient());
    // Page script reaches JsBridge under the name stored in R.string.str_a_itfc.
    this.webView.addJavascriptInterface(new JsBridge(this), getString(R.string.str_a_itfc));  // 자바스크립트와의 통신 인터페이스를 추가

    // A non-empty postData is sent as a POST body, encoded with the platform default charset;
    // otherwise the URL is loaded with a GET.
    if (postData != null && postData.isEmpty() == false)
      this.webView.postUrl(url, postData.getBytes());
    else this.webView.loadUrl(url);

    if (globals.secureScreens) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    return;
  }

  protected void onStart() {

    super.onStart();
    MainPage.acquireTimers();
  }

  protected void onStop() {

    super.onStop();
    MainPage.releaseTimers();
  }

  /**
   * Page script calls cpResult. The string it passes is returned to the caller under lookupKey287,
   * and the page closes.
   */
  public final class JsBridge {

    Activity activity = null;

    public JsBridge(Activity activity) {
      this.activity = activity;
    }

    @JavascriptInterface
    public final void cpResult(String result) {

      Intent intent;
      result.equals("0");

      intent = new Intent();
      intent.putExtra(indexs_list.lookupKey287, result);
      activity.setResult(RESULT_OK, intent);
      activity.finish();
    }
  }

  final class WebClient extends WebViewClient {

    /**
     * Adding BROWSABLE and clearing the component and selector means only activities that accept
     * browser links can handle the intent. Returns null when the URL cannot be parsed.
     */
    private Intent parseIntent(String url) {

      try {
        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        return intent;
      } catch (URISyntaxException e) {
        e.printStackTrace();
      }

      return null;
    }

    /**
     * Returns true only when package info is found for the intent's package; an unknown package
     * returns false.
     */
    private Boolean isAppInstalled(Intent intent, final Context context) {

      Boolean result = false;

      try {
        if (intent != null && context.getPackageManager().getPackageInfo(intent.getPackage(), PackageManager.GET_ACTIVITIES) != null)
          result = true;
      } catch (final PackageManager.NameNotFoundException e) {
        e.printStackTrace();
        result = false;
      }

      return result;
    }

    @Override public final boolean shouldOverrideUrlLoading(final WebView view, String url) {

      Intent intent = parseIntent(url);
      if (url.matches("^intent:?\\w*://\\S+$")) {

        // A URL containing "activity_billing" after its first character closes this page instead
        // of launching anything.
        if (url.indexOf("activity_billing") > 0) {
          finish();
          return true;
        }
        if (intent == null) return true;
        // An intent that names a package which is neither installed nor launchable opens that
        // package's store page instead.
        if (intent.getPackage() != null && !isAppInstalled(intent, view.getContext())) {

          Context c = view.getContext();
          boolean launchable = intent != null && c.getPackageManager().getLaunchIntentForPackage(intent.getPackage()) != null;

          if (!launchable) {
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + intent.getPackage())));
            return true;
          }
        }
        try {
          view.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
          e.printStackTrace();
        }
        return true;
      }
      else if (url.matches("^market://\\S+$")) view.getContext().startActivity(intent);
      else if (url.startsWith("http://") || url.startsWith("https://")) return false;

      return true;
    }
  }
}

/*
 * Shows a title-less popup on a transparent background that holds a WebView with JavaScript on;
 * its OK button dismisses it.
 */
package kr.co.cyvaria.chat;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public final class NoticeDialog extends Dialog {
	Context context;
	WebView webView;
	String content;
	String url;

	public NoticeDialog(Context context) {
		super(context);
		this.context = context;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notice_popup);

		getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
		((Button) findViewById(R.id.btnDlgPopupOk)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NoticeDialog.this.dismiss();
			}
		});

		webView = (WebView) findViewById(R.id.wv_notice_popup);
		// Password saving and the app cache are off. Scripts may open windows, but multiple-window
		// support is off, so window.open loads in this same WebView.
		webView.getSettings().setSavePassword(false);
		webView.getSettings().setAppCacheEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setSupportMultipleWindows(false);
		// Setting any WebViewClient, even NoticeWebViewClient with no overrides, keeps link loads
		// inside this WebView instead of handing them to another app.
		webView.setWebViewClient(new NoticeWebViewClient());
		webView.setWebChromeClient(new WebChromeClient());
	}

	final class NoticeWebViewClient extends WebViewClient {
		private NoticeWebViewClient() {
		}
	}
}

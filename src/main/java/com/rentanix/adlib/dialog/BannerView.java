/*
 * Builds a dialog view that loads the campaign page, scrolled to the dialog's anchor, into a
 * fixed-size centred web view, with a close button laid over its top-right corner. Links the page
 * opens are kept out of the web view and, like a tap on the close button, become handler messages.
 * The page path is read from DialogManager's campaignPage when the view is built, and nothing is
 * sent until setHandler has given it a handler.
 */
package com.rentanix.adlib.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rentanix.adlib.config.ConfigManager;

import java.lang.ref.WeakReference;

/**
 * A promo dialog: the campaign page (at the dialog's anchor) in a w x h dp frame, and a close
 * button. The handler hears 10 to close, and 20 with the URL of a link the user followed
 * ("adlib://close" in the page closes as well).
 */
public final class BannerView extends FrameLayout {
    /**
     * A weak reference to the web view; the strong reference is this frame's own child list.
     */
    public WeakReference<WebView> webViewRef;
    /**
     * The close button, the last child added.
     */
    public View childView;
    private Handler handler;

    public BannerView(Context context, String type, String dialogId, int w, int h) {
        super(context);
        WebView web = new WebView(context);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("adlib://close")) send(10, null);
                else send(20, url);
                return true;
            }
        });
        // Width and height arrive in dp and are converted to pixels, so the frame keeps the same
        // physical size on any screen density.
        LayoutParams lp = new LayoutParams(ConfigManager.dpToPx(context, w), ConfigManager.dpToPx(context, h));
        lp.gravity = Gravity.CENTER;
        addView(web, lp);
        web.loadUrl("file://" + DialogManager.getInstance().campaignPage + "#" + dialogId);
        webViewRef = new WeakReference<WebView>(web);

        TextView close = new TextView(context);
        close.setText("X");
        close.setTextColor(Color.WHITE);
        close.setBackgroundColor(Color.DKGRAY);
        close.setGravity(Gravity.CENTER);
        // A 32 dp square, drawn above the web view because it is added after it.
        int size = ConfigManager.dpToPx(context, 32);
        LayoutParams cp = new LayoutParams(size, size);
        cp.gravity = Gravity.TOP | Gravity.RIGHT;
        close.setLayoutParams(cp);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                send(10, null);
            }
        });
        addView(close);
        childView = close;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Messages are dropped while no handler is set. The URL travels in Message.obj and is null for
     * a close.
     */
    private void send(int what, String url) {
        if (handler != null) handler.sendMessage(Message.obtain(handler, what, url));
    }
}

/*
 * A WebView with JavaScript on, built on the application context, that clears a static callback
 * field of the hidden BrowserFrame class when destroyed. The field is looked up once by reflection
 * when the class loads; if that lookup fails, destroy only calls the superclass.
 */
package com.rentanix.adlib.cache.view2;

import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.rentanix.adlib.log.AdLogger;

import java.lang.reflect.Field;

public final class AdWebView extends WebView {

    private  static Field callbackField;

    static {
        try {
            Class<?> browserFrame = Class.forName("android.webkit.BrowserFrame");
            callbackField = browserFrame.getDeclaredField("sConfigCallback");
            callbackField.setAccessible(true);
        } catch (Exception e) {}
    }

    public AdWebView(Context context) {
        super(context.getApplicationContext());

        setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);

        // setWebContentsDebuggingEnabled is static, so this turns on debugging for every WebView
        // in the process, not just this one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && AdLogger.getInstance().isDebugEnabled()) {
            setWebContentsDebuggingEnabled(true);
        }
    }

    @Override
    public final void destroy() {
        super.destroy();

        try {
            if (callbackField != null) {
                callbackField.set(null, null);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

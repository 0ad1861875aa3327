/*
 * Checks server-configured promo dialogs across launches and the app's exit. The server defines d1
 * at @start and d2 at @exit, each with a maximum of 1. The first launch must start d1 and close
 * its downloaded page file, and a link in d1's page must open and be counted as a click. Leaving
 * must start d2, and a later launch must start neither.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.rentanix.adlib.dialog.BannerView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PromoDialogTest extends AdlibTestBase {

    @Test
    public void promoDialogsShowAtTheirPositionsUpToTheirMaximum() throws Exception {
        server.dialogs = "[{\"did\":\"d1\",\"pos\":\"@start\",\"cond\":\"x\",\"max\":1,\"pct\":100},"
                + "{\"did\":\"d2\",\"pos\":\"@exit\",\"cond\":\">=1\",\"max\":1,\"pct\":100}]";
        Activity first = launch();
        AdUnit unit = unit(first);
        Intent[] started = new Intent[1];
        await("start dialog", () -> (started[0] = nextStarted(first)) != null);
        assertEquals("d1", started[0].getStringExtra("did"));
        // Polls for up to 50 × 20 ms = 1 s for the process to stop holding a file whose path
        // contains /dlg_.
        for (int i = 0; i < 50 && pageOpen(); i++) Thread.sleep(20); // the download thread closes it after its report
        assertFalse("the downloaded page is closed", pageOpen());

        Activity dialog = Robolectric.buildActivity(AdlibDialogActivity.class, started[0]).setup().get();
        BannerView view = (BannerView) ((android.view.ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        WebView page = view.webViewRef.get();
        // The test stands in for the page following its link by handing the server's click URL to
        // the web view client, which must start an intent that the browse step fetches.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, server.base + "/click?ad=d1");
        await("link opened", () -> (started[0] = nextStarted(dialog)) != null);
        browse(started[0]);
        assertEquals(1, server.clicks.get());

        // The activity finishes before the unit pauses, which is the order the app uses when it
        // leaves.
        first.finish();
        unit.pause(first);
        await("exit dialog", () -> (started[0] = nextStarted(first)) != null);
        assertEquals("d2", started[0].getStringExtra("did"));

        Activity second = launch();
        unit(second);
        long end = System.currentTimeMillis() + 2000;
        // Two seconds of looper time pass with no dialog started, because each dialog's maximum of
        // 1 has been used.
        await("a while", () -> System.currentTimeMillis() > end);
        assertNull(nextStarted(second));
    }

    /**
     * Resolves each of this process's open descriptors in /proc/self/fd to its target path.
     */
    private static boolean pageOpen() throws java.io.IOException {
        for (File fd : new File("/proc/self/fd").listFiles())
            if (fd.getCanonicalPath().contains("/dlg_")) return true;
        return false;
    }
}

/*
 * Drives one banner unit against the local ad server from its first banner to a click. The test
 * plays the host's part by finishing each web page the unit creates, and polls the handler's heard
 * list until it reports message 1 with object ADLIB. It then checks that the banner and its newest
 * page are visible and that the page got the server's markup. After that it waits for the schedule
 * to swap that page for another, clicks the new one, and checks that the click is reported, opened
 * and counted by the server.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.rentanix.adlib.banner.BannerView;
import com.rentanix.adlib.banner.page.BannerPageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerTest extends AdlibTestBase {

    @Test
    public void bannerRotatesInItsContainerAndReportsReceivedAndClicked() throws Exception {
        Activity activity = launch();
        AdUnit banner = unit(activity);
        // With a three-second setting, the timing check below expects the next page to arrive no
        // sooner than 1.8 s after the first one was seen.
        server.bannerSec = 3;
        banner.setBannerHandler(appHandler);
        banner.start();
        AdlibAdViewContainer container = activity.findViewById(kr.co.cyvaria.chat.R.id.adlib_ads);
        List<WebView> pages = new ArrayList<>();

        await("first banner", () -> {
            // This runs inside the poll because the unit's web views appear only after an ad
            // arrives, and nothing else calls their onPageFinished; the pages list keeps each view
            // from being finished twice.
            for (AdView3 v : banner.ad.adViews) finishPages(v, pages);
            return heard.contains("1:ADLIB");
        });
        BannerView view = (BannerView) container.adViews.get(0);
        assertEquals(View.VISIBLE, view.getVisibility());
        // The last child is the page added most recently.
        BannerPageView page = (BannerPageView) view.getChildAt(view.getChildCount() - 1);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertTrue(shadowOf(pages.get(0)).getLastLoadDataWithBaseURL().data.contains("Banner ad"));

        long shown = System.currentTimeMillis();
        await("the schedule's next banner", () -> {
            for (AdView3 v : banner.ad.adViews) finishPages(v, pages);
            // The next banner counts as in once a second web view has been finished and the banner
            // holds one child that is not the first page, so the old page has been removed.
            return pages.size() >= 2 && view.getChildCount() == 1 && view.getChildAt(0) != page;
        });
        assertTrue(System.currentTimeMillis() - shown > 1800);

        ((BannerPageView) view.getChildAt(0)).performClick();
        await("click", () -> heard.contains("2:ADLIB"));
        // The server counts the click only after something fetches the VIEW intent's URL, which is
        // the browser's part that browse plays.
        Intent open = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        browse(open);
        assertEquals(1, server.clicks.get());
    }
}

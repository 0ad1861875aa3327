/*
 * Runs an interstitial end to end: the test preloads it and shows it, then finds its image and
 * close button in the dialog, clicks the image and closes the dialog. Robolectric does not run a
 * started activity, so the test builds AdlibDialogActivity from the captured intent and ends it
 * with the host's lifecycle calls. Each step is checked through the handler's heard messages and
 * the server's impression and click counts. A second test loads an image ad straight into an
 * AdView2 in test mode through ImageAdLoader.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.rentanix.adlib.cache.view2.AdImageView;
import com.rentanix.adlib.render.image.ImageAdLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest extends AdlibTestBase {

    @Test
    public void interstitialIsPreloadedShownClickedAndClosed() throws Exception {
        Activity activity = launch();
        AdUnit inters = unit(activity);
        inters.setInterstitialHandler(appHandler);
        awaitConfig(activity);
        inters.preload();
        await("preloaded", () -> heard.contains("1:ADLIBr"));
        // isAdReady is checked only after message 1 has been heard.
        assertTrue(inters.isAdReady());

        inters.showNow();
        Intent show = nextStarted(activity);
        assertEquals(AdlibDialogActivity.class.getName(), show.getComponent().getClassName());
        ActivityController<AdlibDialogActivity> shown = Robolectric.buildActivity(AdlibDialogActivity.class, show).setup();
        // The ad's root is the first child of the content frame.
        ViewGroup ad = (ViewGroup) ((ViewGroup) shown.get().findViewById(android.R.id.content)).getChildAt(0);
        AdImageView image = null;
        ImageView close = null;
        for (int i = 0; i < ad.getChildCount(); i++) {
            // The ad image is tested first, so only a plain ImageView child is taken as the close
            // button.
            if (ad.getChildAt(i) instanceof AdImageView) image = (AdImageView) ad.getChildAt(i);
            else if (ad.getChildAt(i) instanceof ImageView) close = (ImageView) ad.getChildAt(i);
        }
        // image is assigned in the loop, so the lambda needs this copy, which is effectively
        // final.
        AdImageView shownImage = image;
        await("the ad's image and impression", () -> shownImage.getDrawable() != null && server.impressions.get() == 1);
        // By the time the image and exactly one impression are in, message 8528 must already have
        // been heard.
        assertTrue(heard.contains("8528:ADLIBr"));

        image.performClick();
        await("click", () -> heard.contains("2:ADLIBr"));
        browse(nextStarted(activity));
        assertEquals(1, server.clicks.get());

        assertNotNull(close);
        // The close click only finishes the dialog; the 8527 message is awaited after the test has
        // paused, stopped and destroyed it.
        close.performClick();
        await("finish", () -> shown.get().isFinishing());
        shown.pause().stop().destroy();
        await("closed", () -> heard.contains("8527:ADLIBr"));
    }

    @Test
    public void imageLayoutInTestModeShowsTheAdsImage() throws Exception {
        Activity activity = launch();
        AdUnit unit = unit(activity);
        awaitConfig(activity);
        AdView2 layout = new AdView2(activity);
        layout.setTestMode(true);
        ImageAdLoader loader = new ImageAdLoader(activity, unit.ad, 2, 0, 0, false);
        // The loader's layout and media key are set before startLoad, and the test waits for the
        // layout's adLoaded flag.
        loader.imageLayout = layout;
        loader.loader.mediaKey = KEY;
        loader.startLoad();
        await("the ad's image", () -> layout.adLoaded);
    }
}

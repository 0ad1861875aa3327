/*
 * Checks the start and exit interstitials that the server's positions list orders. The start test
 * leaves once the config has been saved, expects a @start ad on the second launch, and expects no
 * ad and no new ad request on a third launch. The exit test preloads an ad, leaves, and expects an
 * AdlibDialogActivity intent with position @exit.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start and exit interstitials, as the config orders them. */
@RunWith(RobolectricTestRunner.class)
public class StartExitTest extends AdlibTestBase {

    /** The app leaves the way MainPage does: finishing, then its onPause pauses the unit. */
    void leave(Activity activity, AdUnit unit) {
        // Finishing first means the unit sees a finishing activity when it is paused.
        activity.finish();
        unit.pause(activity);
    }

    Intent awaitStarted(Activity activity) throws Exception {
        // The lambda cannot assign a local variable, so the one-slot array carries the started
        // intent out of the poll.
        Intent[] started = new Intent[1];
        await("an ad activity", () -> (started[0] = nextStarted(activity)) != null);
        return started[0];
    }

    @Test
    public void startAdShowsFromTheSavedConfigOncePerDay() throws Exception {
        server.positions = "[\"@start\"]";
        Activity first = launch();
        unit(first);
        // The first launch only waits for the config and leaves; the start ad comes on the next
        // launch from the saved config.
        awaitConfig(first);
        leave(first, units.get(0));

        Activity second = launch();
        unit(second);
        Intent start = awaitStarted(second);
        assertEquals("@start", start.getStringExtra("position"));
        Robolectric.buildActivity(AdlibDialogActivity.class, start).setup();
        leave(second, units.get(1));

        // The count is taken after the second launch, so any request the third launch makes would
        // show up in the final assertion.
        int requests = server.adRequests.get();
        Activity third = launch();
        unit(third);
        long end = System.currentTimeMillis() + 2000;
        await("a while", () -> System.currentTimeMillis() > end);
        assertNull(nextStarted(third));
        assertEquals(requests, server.adRequests.get());
    }

    @Test
    public void exitAdShowsWhenOneIsPreloaded() throws Exception {
        server.positions = "[\"@exit\"]";
        Activity activity = launch();
        AdUnit inters = unit(activity);
        inters.setInterstitialHandler(appHandler);
        awaitConfig(activity);
        inters.preload();
        await("preloaded", () -> heard.contains("1:ADLIBr"));
        // The ad is ready before the test leaves, and the exit ad is started from the activity
        // that is leaving.
        leave(activity, inters);
        Intent exit = awaitStarted(activity);
        assertEquals(AdlibDialogActivity.class.getName(), exit.getComponent().getClassName());
        assertEquals("@exit", exit.getStringExtra("position"));
    }
}

/*
 * Checks how the SDK behaves when the local ad server refuses, switches ads off or sends odd
 * settings. Each test sets the server's switches before it launches, then asserts on the handler's
 * "what:obj" entries and on the server's request and impression counters. It counts requests from
 * after the config arrives, so requests made at setup are not included.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.rentanix.adlib.config.ConfigManager;
import com.rentanix.adlib.log.HttpRequestTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorPathsTest extends AdlibTestBase {

    @Test
    public void noAdIsNotAskedForAgainWithinTheServersInterval() throws Exception {
        // With fill off the server answers without an ad, and the handler hears -1 with ADLIBr.
        server.fill = false;
        Activity activity = launch();
        AdUnit inters = unit(activity);
        inters.setInterstitialHandler(appHandler);
        awaitConfig(activity);
        int before = server.adRequests.get();
        inters.preload();
        await("no ad", () -> heard.contains("-1:ADLIBr"));
        assertEquals(before + 1, server.adRequests.get());
        // The refusal reports the same "-1:ADLIBr", so the list is cleared first to tell the
        // second answer apart from the first.
        heard.clear();
        inters.preload();
        await("refused", () -> heard.contains("-1:ADLIBr"));
        // The count is still one above the start, so the second preload was refused without a
        // request.
        assertEquals(before + 1, server.adRequests.get());
    }

    @Test
    public void configWithNoListenerAndPostWithNoParamsReportSuccess() throws Exception {
        Activity activity = launch();
        // The listener is null, yet the handler still gets message 2 with the config's JSON, so
        // the check matches the prefix "2:{".
        ConfigManager.getInstance().loadConfig(activity, KEY, null, appHandler);
        await("config stored", () -> heard.stream().anyMatch(h -> h.startsWith("2:{")));
        assertEquals("ok", HttpRequestTask.executeSync(server.base + "/imp", null, HttpRequestTask.HttpMethod.POST));
        new HttpRequestTask(appHandler).execute(server.base + "/imp", null, HttpRequestTask.HttpMethod.POST);
        await("sent", () -> heard.contains("2:ok"));
        // One impression from the synchronous POST plus one from the task makes 2, and both pass
        // null params.
        assertEquals(2, server.impressions.get());
    }

    @Test
    public void configThatDisablesAdsRequestsNone() throws Exception {
        server.adsEnabled = false;
        Activity activity = launch();
        AdUnit unit = unit(activity);
        unit.setBannerHandler(appHandler);
        unit.setInterstitialHandler(appHandler);
        unit.start();
        awaitConfig(activity);
        int before = server.adRequests.get();
        // The banner fails as -2 with a null object and the interstitial as -1, and the request
        // count stays at its value from after the config.
        await("banner failure", () -> heard.contains("-2:null"));
        unit.preload();
        await("interstitial failure", () -> heard.contains("-1:ADLIBr"));
        assertEquals(before, server.adRequests.get());
    }

    @Test
    public void interstitialScheduleReportsAllFailedWhenItsLastEntryIsSkipped() throws Exception {
        server.fill = false;
        // The test never calls preload or start, so setting up the unit alone must lead to the
        // 8526 message under no fill and this two-entry schedule.
        server.isetting = "[\"7\",\"99\"]";
        Activity activity = launch();
        AdUnit inters = unit(activity);
        inters.setInterstitialHandler(appHandler);
        await("all failed", () -> heard.contains("8526:null"));
    }
}

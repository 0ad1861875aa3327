/*
 * Stand-in for the NAS Wall offerwall SDK (com.nextapps.naswall), not the real one. There is no
 * offerwall server here: the campaign list comes back empty, and joining a campaign fails. Results
 * reach the listener on the main looper.
 */
package com.nextapps.naswall;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public final class NASWall {

    /** Joining failed for a reason other than an ended or an already joined campaign. */
    private static final int JOIN_FAILED = -1;

    public interface OnAdListListener {
        void OnError(int retCode);

        void OnSuccess(ArrayList<NASWallAdInfo> list);
    }

    public interface OnJoinAdListener {
        void OnError(NASWallAdInfo adInfo, int retCode);

        void OnSuccess(NASWallAdInfo adInfo, String pkgName);
    }

    private NASWall() {
    }

    /** Nothing to set up: there is no server to register with. */
    public static void init(Context context, boolean testMode) {
    }

    public static void getAdList(Context context, String userData, final OnAdListListener listener) {
        if (listener == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.OnSuccess(new ArrayList<NASWallAdInfo>());
            }
        });
    }

    public static void joinAd(Context context, final NASWallAdInfo adInfo, final OnJoinAdListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.OnError(adInfo, JOIN_FAILED);
            }
        });
    }
}

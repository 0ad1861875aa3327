/*
 * Stand-in for the NAS Wall offerwall SDK (com.nextapps.naswall), not the real one. There is no
 * offerwall server here: the wall lists two plain campaigns built in memory, and serves their icons
 * (a solid square each) itself over HTTP on 127.0.0.1. Joining a campaign hands back its store
 * link; joining it again is refused as already joined. Results reach the listener on the main
 * looper.
 */
package com.nextapps.naswall;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public final class NASWall {

    /** The campaign was joined before. */
    private static final int ALREADY_JOINED = -20001;

    private static HttpServer iconServer;
    private static final Set<String> joined = new HashSet<String>();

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

    /** Starts the icon server once. */
    public static synchronized void init(Context context, boolean testMode) {
        if (iconServer != null)
            return;
        try {
            iconServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            iconServer.createContext("/icon/", exchange -> {
                Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
                icon.eraseColor(exchange.getRequestURI().getPath().endsWith("1") ? Color.BLUE : Color.GREEN);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                icon.compress(Bitmap.CompressFormat.PNG, 100, png);
                exchange.sendResponseHeaders(200, png.size());
                OutputStream out = exchange.getResponseBody();
                out.write(png.toByteArray());
                out.close();
            });
            iconServer.start();
        } catch (java.io.IOException e) {
            iconServer = null;
        }
    }

    public static void getAdList(Context context, String userData, final OnAdListListener listener) {
        if (listener == null)
            return;
        init(context, false);
        final ArrayList<NASWallAdInfo> list = new ArrayList<NASWallAdInfo>();
        if (iconServer != null) {
            String icons = "http://127.0.0.1:" + iconServer.getAddress().getPort() + "/icon/";
            list.add(new NASWallAdInfo("1", "Campaign one", "CPI", "Install and open", 100, "P", icons + "1"));
            list.add(new NASWallAdInfo("2", "Campaign two", "CPE", "Reach level 5", 300, "P", icons + "2"));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.OnSuccess(list);
            }
        });
    }

    public static void joinAd(Context context, final NASWallAdInfo adInfo, final OnJoinAdListener listener) {
        final boolean first;
        synchronized (joined) {
            first = joined.add(adInfo.getId());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (first)
                    listener.OnSuccess(adInfo, "market://details?id=campaign" + adInfo.getId());
                else
                    listener.OnError(adInfo, ALREADY_JOINED);
            }
        });
    }
}

package com.rentanix.adlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rentanix.adlib.config.ConfigManager;
import com.rentanix.adlib.dialog.DialogItem;
import com.rentanix.adlib.dialog.DialogManager;
import com.rentanix.adlib.log.DownloadHandle;
import com.rentanix.adlib.log.DownloadTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * State the ad views share: the platform table, the launch count, the storage folder and the
 * promo dialog campaign.
 */
public final class AdConfig {
    private static AdConfig instance;

    /**
     * The platform keys of the schedule and the views that show them: the package's own banner
     * ("7", house ads "711") and the empty slot ("-1").
     */
    private static final String[][] PLATFORMS = {
            {"7", "com.rentanix.adlib.banner.BannerView", "ADLIB"},
            {"711", "com.rentanix.adlib.banner.BannerView", "HOUSE"},
            {"-1", "com.rentanix.adlib.AdView3", "EMPTY"},
    };

    public Context applicationContext;
    public boolean disabled = false;
    public int launchCount = 0;
    /** Where the current campaign's dialog page is downloaded from. */
    public String dlgUrl;

    public static AdConfig getInstance() {
        if (instance == null) instance = new AdConfig();
        return instance;
    }

    public static String getVersion() {
        return "1.0";
    }

    /** The view class for a platform key, "" for a key the table does not hold. */
    public String getPlatformClassName(String key) {
        String[] p = platform(key);
        return p == null ? "" : p[1];
    }

    public String getPlatformName(String key) {
        String[] p = platform(key);
        return p == null ? key : p[2];
    }

    private static String[] platform(String key) {
        for (String[] p : PLATFORMS) {
            if (p[0].equals(key)) return p;
        }
        return null;
    }

    /** Counts this launch; the dialogs' conditions ("<=N", ">=N", "=N") compare against it. */
    public void prepare(Context context) {
        launchCount = (int) ConfigManager.getInstance().getLong(context, "launch", "count") + 1;
        ConfigManager.getInstance().putLong(context, "launch", "count", launchCount);
    }

    /** The SDK's folder, once StartWork has made it; null before. */
    public String getStoragePath() {
        if (applicationContext == null) return null;
        File dir = new File(applicationContext.getFilesDir(), "adlib");
        return dir.isDirectory() ? dir.getAbsolutePath() : null;
    }

    public String readFile(String path) throws Exception {
        FileInputStream in = new FileInputStream(path);
        try {
            byte[] data = new byte[(int) new File(path).length()];
            int off = 0, n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) off += n;
            return new String(data, "UTF-8");
        } finally {
            in.close();
        }
    }

    public void writeFile(String path, String text) {
        try {
            FileOutputStream out = new FileOutputStream(path);
            out.write(text.getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
        }
    }

    /** The downloaded page of a campaign. */
    public File campaignFile(String campaign) {
        String dir = getStoragePath();
        return dir == null ? null : new File(dir, "dlg_" + ConfigManager.md5(campaign) + ".html");
    }

    /**
     * Stores a new campaign for the key and downloads its dialog page from dlgUrl; the dialogs are
     * refreshed once the page is in place.
     */
    public void saveCampaign(final String key, String campaign) {
        final Context context = applicationContext;
        File file = campaignFile(campaign);
        if (context == null || file == null || dlgUrl == null) return;
        ConfigManager.getInstance().putString(context, "campaign", key, campaign);
        Handler done = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 4) DialogManager.getInstance().refreshDialogs(context, key, true);
            }
        };
        DownloadHandle handle = new DownloadHandle();
        handle.thread = new Thread(new DownloadTask(handle, dlgUrl, file.getAbsolutePath(), done));
        handle.thread.start();
    }

    /** A dialog can be shown once the config named it and its campaign page is downloaded. */
    public boolean isDialogReady(String dialogId) {
        DialogManager dm = DialogManager.getInstance();
        if (dm.campaignPage == null) return false;
        for (DialogItem item : dm.dialogs) {
            if (item.dialogId.equals(dialogId)) return true;
        }
        return false;
    }

    /** The start work that may leave the main thread: making the storage folder. */
    public static final class StartWork implements Runnable {
        final AdConfig adConfig;
        final Context context;

        public StartWork(AdConfig adConfig, Context context) {
            this.adConfig = adConfig;
            this.context = context;
        }

        @Override
        public void run() {
            new File(context.getFilesDir(), "adlib").mkdirs();
        }
    }
}

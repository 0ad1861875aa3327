package com.rentanix.adlib.dialog;

import android.content.Context;
import android.os.Handler;

import com.rentanix.adlib.AdConfig;
import com.rentanix.adlib.config.ConfigManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

/**
 * The positions the config orders ads at, read from the schedule's "inters" text:
 * {"interstitial": ["@start", "@exit"], "dialogs": [{"did", "pos", "cond", "max", "pct"}]}.
 */
public final class DialogManager {
    private static DialogManager instance;
    /** Told 10 once, when the dialogs are first ready: the start dialog may show. */
    public Handler listener;
    public final ArrayList<DialogItem> dialogs = new ArrayList<DialogItem>();
    private final ArrayList<String> interstitialPositions = new ArrayList<String>();
    /** The downloaded page of the current campaign, null until it is in place. */
    public String campaignPage;

    public static DialogManager getInstance() {
        if (instance == null) instance = new DialogManager();
        return instance;
    }

    public void parseDialogs(String inters) {
        dialogs.clear();
        interstitialPositions.clear();
        try {
            JSONObject o = new JSONObject(inters);
            JSONArray positions = o.optJSONArray("interstitial");
            for (int i = 0; positions != null && i < positions.length(); i++) {
                interstitialPositions.add(positions.getString(i));
            }
            JSONArray list = o.optJSONArray("dialogs");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject d = list.getJSONObject(i);
                DialogItem item = new DialogItem();
                item.dialogId = d.getString("did");
                item.position = d.getString("pos");
                item.condition = d.optString("cond", "x");
                item.maxShows = d.optInt("max", 1);
                item.percent = d.optInt("pct", 100);
                dialogs.add(item);
            }
        } catch (Exception e) {
        }
    }

    public boolean isInterstitialPosition(String position) {
        return interstitialPositions.contains(position);
    }

    /** The dialogs ordered at a position, null when there are none. */
    public ArrayList<DialogItem> getDialogs(String position) {
        ArrayList<DialogItem> list = new ArrayList<DialogItem>();
        for (DialogItem item : dialogs) {
            if (item.position.equals(position)) list.add(item);
        }
        return list.isEmpty() ? null : list;
    }

    public static int getShownCount(Context context, String dialogId) {
        return (int) ConfigManager.getInstance().getLong(context, "dlg_shown", dialogId);
    }

    public void recordShown(Context context, String dialogId) {
        ConfigManager.getInstance().putLong(context, "dlg_shown", dialogId, getShownCount(context, dialogId) + 1);
    }

    /**
     * Takes up the key's saved campaign once its page is on disk (just downloaded, or kept from an
     * earlier launch) and then lets the start dialog show.
     */
    public void refreshDialogs(Context context, String key, boolean downloaded) {
        String campaign = ConfigManager.getInstance().getTaggedString(context, "campaign", key);
        File file = campaign.equals("") ? null : AdConfig.getInstance().campaignFile(campaign);
        if (file == null || !file.exists()) return;
        campaignPage = file.getAbsolutePath();
        Handler l = listener;
        listener = null;
        if (l != null) l.sendEmptyMessage(10);
    }
}

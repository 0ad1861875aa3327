package com.rentanix.adlib.config;

import android.content.Context;
import android.os.AsyncTask;

import com.rentanix.adlib.AdvertisingIdProvider;
import com.rentanix.adlib.DefaultIds;
import com.rentanix.adlib.log.AdLogger;

/**
 * Reads the advertising id off the main thread. udid falls back to the DefaultIds default when the
 * id is null or empty. Only a non-empty id is saved under "gaid".
 */
public final class ConfigManager$2 extends AsyncTask<Object, Void, String> {

    final ConfigManager configManager;
    final Context context;

    public ConfigManager$2(ConfigManager configManager, Context context) {
        this.configManager = configManager;
        this.context = context;
    }

    @Override
    protected String doInBackground(Object... params) {
        String gaid = AdvertisingIdProvider.getInstance().getAdvertisingId(context);

        AdLogger.getInstance().logDebug(getClass(), gaid);
        if (gaid == null || gaid.equals("")) {
            configManager.udid = DefaultIds.getInstance().defaultId;
        } else {
            configManager.udid = gaid;
        }

        if (gaid != null && !gaid.equals("")) {
            configManager.saveString(context, "gaid", gaid);
        }

        return gaid;
    }
}

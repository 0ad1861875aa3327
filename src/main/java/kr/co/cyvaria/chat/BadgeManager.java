/*
 * Keeps the app's unread count for a launcher badge, stores it in the default SharedPreferences
 * under "unread_main", and broadcasts it. init must run first. It loads the stored count and finds
 * this app's launcher activity, and until it has run, setUnreadCount changes only the in-memory
 * count. broadcastBadge then sends the package, the launcher activity and the count in one intent.
 */
package kr.co.cyvaria.chat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;

import java.util.Iterator;
import java.util.List;

public final class BadgeManager {
   private static BadgeManager instance = null;
   private SharedPreferences prefs;
   /**
    * Stays "" until init runs, and becomes null if init finds no launcher activity in this
    * package; broadcastBadge sends it either way.
    */
   public String launcherActivityName = "";
   private boolean initialized = false;
   private boolean pendingSave = false;

   int unreadCount;

   public static BadgeManager getInstance() {
      if (instance == null) {
         instance = new BadgeManager();
      }
      return instance;
   }

   private void loadPrefs(Context context) {
      prefs = PreferenceManager.getDefaultSharedPreferences(context);
      // Every call marks pendingSave, so in setUnreadCount the write depends only on initialized.
      pendingSave = true;
   }

   public void init(Context context) {
      if (initialized)
         return;

      loadPrefs(context);
      unreadCount = prefs.getInt("unread_main", 0);
      pendingSave = false;
      initialized = true;

      // Queries the MAIN/LAUNCHER activities of installed apps and keeps the class name of the
      // first one whose package matches this app.
      Intent mainIntent = new Intent(Intent.ACTION_MAIN);
      mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
      String cname = null;
      List<ResolveInfo> pkgAppsList = context.getPackageManager()
              .queryIntentActivities( mainIntent, 0);
      Iterator<ResolveInfo> iter = pkgAppsList.iterator();
      while (iter.hasNext()) {
         ResolveInfo resolveInfo = iter.next();
         String activity = resolveInfo.activityInfo.applicationInfo.packageName;
         if (activity.equals(context.getPackageName())) {
            cname = resolveInfo.activityInfo.name;
            break;
         }
      }
      launcherActivityName = cname;
   }

   public void setUnreadCount(Context context, int count) {
      loadPrefs(context);
      // Because loadPrefs has just set pendingSave, this writes whenever init has run, and commit
      // writes synchronously on the calling thread. Before init the count is kept in memory only.
      if (initialized && pendingSave) {
         SharedPreferences.Editor editor = prefs.edit();
         editor.putInt("unread_main", count);
         editor.commit();
      }
      pendingSave = false;
      unreadCount = count;
   }

   public void broadcastBadge(Context context) {
      Intent broadcast = new Intent(context.getString(R.string.str_bg_update));
      broadcast.putExtra(context.getString(R.string.str_bdg_p_name), context.getPackageName());
      broadcast.putExtra(context.getString(R.string.str_bdg_c_name), launcherActivityName);
      broadcast.putExtra(context.getString(R.string.str_bdg_cnt), unreadCount);
      context.sendBroadcast(broadcast);
   }
}

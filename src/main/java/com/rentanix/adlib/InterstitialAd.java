/*
 * Runs a full-screen interstitial ad unit on Android. initialize restores the cached config and
 * may request a fresh one. onSchedule stores the schedule JSON and then calls loadSchedule, which
 * walks the ad ids in keys through showNextAd; each request's Handler callback moves on to the
 * next id after a failure. A Timer posts to the main looper to keep preloadedAd fresh, and
 * showInterstitialActivity or launchDialog open AdlibDialogActivity with that ad or with a
 * scheduled dialog. pauseAds, resumeAds and release bracket the activity lifecycle, and they share
 * context, preloadedAd, workHandler, selectedIndex and the timers with the callbacks.
 */
package com.rentanix.adlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rentanix.adlib.config.ConfigManager;
import com.rentanix.adlib.render.image.ImageAdLoader;
import com.rentanix.adlib.render.image.ImageAdLoaderStarter;
import com.rentanix.adlib.render.interstitial.InterstitialActivityRequest;
import com.rentanix.adlib.render.interstitial.InterstitialViewRequest;
import com.rentanix.adlib.dialog.DialogItem;
import com.rentanix.adlib.dialog.DialogManager;
import com.rentanix.adlib.log.AdLogger;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields such as context, preloadedAd, keys, selectedIndex, paused and the timers are inherited,
 * not declared here. pauseAds, resumeAds, release and both loadAd methods lock on this instance.
 */
public final class InterstitialAd extends AdViewBase {

	/**
	 * adlibKey keeps its inherited value, so when it is null initialize skips the whole
	 * stored-config block.
	 */
	public InterstitialAd(){
		initialized = false;
	}

	public InterstitialAd(String key){
		super();
		initialized = false;
		adlibKey = key;
	}

	// Requests a new preloaded ad once the cached one is older than 10 minutes.
	private void refreshPreload() {
		if (preloadedAd != null) {
			// A missing or unreadable adDate leaves adTime at 0, so the cached ad counts as
			// expired and is dropped.
			long adTime = 0L;
			try {
				adTime = preloadedAd.getLong("adDate");
			} catch (Exception e) {
			}

			// The limit is 600000 ms. An ad fetched 9 minutes ago is kept and no request is made;
			// one fetched 11 minutes ago is cleared and fetched again.
			if (new Date().getTime() - adTime <= 10 * 60 * 1000) {
				return;
			}
			preloadedAd = null;
		}

		// This Handler binds to the calling thread's looper. startTimer calls refreshPreload only
		// from a Runnable posted to the main looper, so results arrive on the main thread. Only a
		// success replaces the cache; a failure leaves it null.
		Handler rHandler = new Handler() {
			public final void handleMessage(Message msg) {
				if (msg.what == 1) { // success
					preloadedAd = (JSONObject) msg.obj;
				}
			}
		};
		if(context != null){
			new InterstitialViewRequest(context, InterstitialAd.this, true).start(rHandler);
		}
	}

	private void loadDynamicAd(int type, int width, int height, Handler handler) {
		if (context != null) {
			boolean isInterstitial = type == 2;
			// randomPercent yields 1..100. With a limit of 30, draws 31..100 (about 70%) report -1
			// "ADLIBr" unless ignoreRate is set. Type 2 uses the interstitial rate and every other
			// type uses the banner rate.
			int rate = randomPercent();
			int limit = isInterstitial ? ConfigManager.getInstance().adConfig.getInterstitialRate() : ConfigManager.getInstance().adConfig.getBannerRate();
			if (!ignoreRate && rate > limit) {
				if (handler != null) {
					handler.sendMessage(Message.obtain(handler, -1, "ADLIBr"));
				}
				return;
			}

			ImageAdLoader loader = new ImageAdLoader(context, this, type, width, height, ignoreRate);
			if (!loader.loading) {
				loader.loading = true;
				loader.handler = handler;
				loader.contentView = null;
				if (loader.config != null) {
					loader.mediaKey = loader.config.getAdlibKey();
				}
				// With no media key or no context the loader reports failure at once instead of
				// querying.
				if (loader.mediaKey != null && loader.context != null) {
					loader.loader.mediaKey = loader.mediaKey;
					AdLogger.getInstance().logDebug(loader.getClass(), "------------query (Dynamic View) -----------");
					if (ConfigManager.getInstance().isConfigInitialized(loader.context, loader.mediaKey)) {
						loader.startLoad();
						return;
					}
					// configuration is not ready yet, retry shortly
					new Handler().postDelayed(new ImageAdLoaderStarter(loader), 500L);
				} else {
					loader.notifyFailure();
				}
			}
		}
	}

	/**
	 * Uniform in 1..100 inclusive. Callers test "rate <= percent", so a percent of 100 always
	 * passes and 0 never does.
	 */
	static int randomPercent() {
		int rate = new Random().nextInt(100);
		return rate+1;
	}
	
	private void startTimer() {
		// Cancelling first means refreshTimer is always null at the next check, so each call
		// restarts the schedule and resets lastShownTime.
		cancelTimer();
		
		if(refreshTimer == null){
			lastShownTime = new Date().getTime();
			refreshTask = new TimerTask() {
				public final void run() {
					if (context == null) {
						return;
					}
					// The TimerTask runs on the Timer's own thread. The work is posted to the main
					// looper because refreshPreload creates a Handler and touches shared state.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public final void run() {
							long delaytime = ConfigManager.getInstance().adConfig.getPreloadCheck() * 1000;
							// Within delaytime of the timer start the refresh always runs; after
							// that it runs only if an interstitial was shown within delaytime.
							// Example: a preloadCheck of 300 gives 300000 ms, so refreshes
							// continue for 5 minutes and then only while shows keep happening.
							boolean isContinued = (new Date().getTime() < lastShownTime+delaytime ? true : isShownWithin(delaytime));
							
							AdLogger.getInstance().logInfo(getClass(), 
									"[mIntersTask] isPauseInterstitial : "+paused+", isContinued : "+isContinued);
							
							// pauseAds sets paused without cancelling this timer, so ticks during
							// a pause do nothing.
							if (!paused && isContinued) {
								refreshPreload();
							}
						}
					});
				}
			};
			
			refreshTimer = new Timer();
			preloadInterval = ConfigManager.getInstance().adConfig.getPreloadInterval();
			// Runs once at once and then every getPreloadInterval() seconds.
			refreshTimer.schedule(refreshTask, 0, preloadInterval * 1000);
		}
	}
	
	/**
	 * A cancelled java.util.Timer cannot take new tasks, so the reference is dropped and
	 * startTimer builds a new one.
	 */
	private void cancelTimer(){
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer.purge();
			refreshTimer = null;
		}
		refreshTask = null;
	}
	
	public void release() {
		synchronized (this) {
			try {
				cancelTimer();
				
				destroy();
				// Timer tasks and posted runnables check context for null, so clearing it makes
				// any pending tick return early.
				context = null;
				cancelDynamicAdTimer();
				
				adWidth = 0;
				adHeight = 0;
				dynamicAdInterval = 0;
				eventHandler = null;
				
				ConfigManager.getInstance().clearAdListener(this);
			} catch (Exception e) {
				AdLogger.getInstance().reportException(getClass(), e);
			}
		}
	}

	@Override
	protected void initialize(Context context) {
		// If this instance is the registered ad listener, DialogManager's start-dialog listener is
		// bound to this instance and context.
		ConfigManager listenerManager = ConfigManager.getInstance();
		if(listenerManager.isAdListener(this)){
			DialogManager.getInstance().listener = new ConfigManager.StartDialogHandler(listenerManager, this, context);
		}

		ConfigManager manager = ConfigManager.getInstance();
		String key = adlibKey;
		if (key != null) {
			try {
				if (!key.equals("")) {
					String saved = "";
					if (!key.equals("")) {
						saved = manager.getTaggedString(context, "config_data", key);
					}
					AdLogger.getInstance().logDebug(manager.getClass(), key + " - saved config data : " + saved);
					// The saved config is parsed twice, each time in its own try, so a failure in
					// parseConfig does not prevent the xschedule step.
					if (!saved.equals("")) {
						try {
							JSONObject obj = new JSONObject(saved);
							ConfigManager.getInstance().parseConfig(context, obj, key, this);
						} catch (JSONException e) {
						}
						try {
							JSONObject obj = new JSONObject(saved);
							if (!obj.isNull("xschedule")) {
								onSchedule(obj.getString("xschedule"));
							}
						} catch (Exception e) {
						}
					}
					long updateTime = ConfigManager.getInstance().getLong(context, "config_data_utime", key);
					long interval = ConfigManager.getInstance().getLong(context, "config_data_interval", key);
					// The refresh interval is in seconds and is clamped to 1..3600. A stored 0 or
					// 7200 becomes 600, so a config older than 10 minutes is requested again.
					if (interval <= 0L || interval > 3600L) {
						interval = 600L;
					}
					boolean upToDate = false;
					// Stored data counts as current only when it exists and updateTime lies within
					// the interval. Otherwise a new request goes out with a RetryHandler.
					if (!saved.equals("") && updateTime > 0L) {
						if (updateTime > new Date().getTime() - interval * 1000L) {
							AdLogger.getInstance().logDebug(manager.getClass(), "Already you got config information.");
							upToDate = true;
						} else {
							AdLogger.getInstance().logDebug(manager.getClass(), "You need to get config information.");
						}
					}
					if (!upToDate) {
						ConfigManager.RetryHandler configHandler = new ConfigManager.RetryHandler(manager, context, key, this);
						ConfigManager.getInstance().requestConfig(context, key, this, configHandler, false);
					}
				}
			} catch (Exception e) {
			}
		}

		ConfigManager startManager = ConfigManager.getInstance();
		try {
			// A pending start ad is posted 500 ms later, and only when today's allowance is unused
			// and "@start" is an interstitial position. If the allowance is used, workHandler gets
			// -1 instead.
			if (startManager.isAdListener(this) && startManager.pendingStart) {
				if (isAvailableToday()) {
					if (DialogManager.getInstance().isInterstitialPosition("@start")) {
						new Handler().postDelayed(new ConfigManager.StartAdTask(startManager, context, this), 500L);
					}
				} else {
					if (workHandler != null) {
						workHandler.sendMessage(Message.obtain(workHandler, -1,
								"The first interstitial ad of today was already used."));
					}
					AdLogger.getInstance().logInfo(getClass(), "DID_ERROR : The first interstitial ad of today was already used.");
				}
			}
		} catch (Exception e) {
		}

		// The preload timer is started at init only if an interstitial was shown within
		// getPreloadDisplay() seconds.
		if (isShownWithin(ConfigManager.getInstance().adConfig.getPreloadDisplay() * 1000)) {
			startTimer();
		}
	}

	public void preload(Handler handler) {
		// Manual preloading turns off preloadEnabled. isAdReady then ignores the ad's age, and
		// showInterstitialActivity neither restarts the timer nor notifies uiHandler.
		preloadEnabled = false;
		uiHandler = handler;
		Handler rHandler = new Handler() {
			public final void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					preloadedAd = (JSONObject) msg.obj;
					if (uiHandler != null) {
						uiHandler.sendMessage(Message.obtain(uiHandler, 1, "ADLIBr"));
					}
					break;
				case -1:
					preloadedAd = null;
					if (uiHandler != null) {
						uiHandler.sendMessage(Message.obtain(uiHandler, -1, "ADLIBr"));
					}
					// uiHandler is dropped only after a failure. After a success it stays set so
					// that showNow can register it.
					uiHandler = null;
					break;
				}
			}
		};
		// With no context no request is made and uiHandler is never notified.
		if (context == null) {
			return;
		}
		new InterstitialViewRequest(context, this, false).start(rHandler);
	}
	
	// Evaluates a launch count condition such as "x", "<=N", ">=N" or "=N".
	private static boolean matchesLaunchCondition(String condition) {
        boolean result = false;
        int targetValue;
        // "<" and ">" parse from index 2, which fits "<=N" and ">=N"; "=" parses from index 1. An
        // unparsable number leaves -1. Example: "<=3" with launchCount 2 is true. Any other first
        // character gives false, and an empty or null condition throws.
        String operator = condition.substring(0, 1);
        if (operator.equals("x")) {
        	result = true;
        }
        else if (operator.equals("<")) {
        	targetValue = -1;
			try {
				targetValue = Integer.parseInt(condition.substring(2));
			}
			catch (Exception e) {
			}
			if (AdConfig.getInstance().launchCount <= targetValue) {
				result = true;
			}
        }
        else if (operator.equals(">")) {
        	targetValue = -1;
			try {
				targetValue = Integer.parseInt(condition.substring(2));
			}
			catch (Exception e) {
			}
			if (AdConfig.getInstance().launchCount >= targetValue) {
				result = true;
			}
        }
        else if (operator.equals("=")) {
        	targetValue = -1;
			try {
				targetValue = Integer.parseInt(condition.substring(1));
			}
			catch (Exception e) {
			}
			if (AdConfig.getInstance().launchCount == targetValue) {
				result = true;
			}
        }
        return result;
	}
	
	public boolean showIfAvailable(Context context, String location) {
		boolean result = false;
		ArrayList<DialogItem> array = DialogManager.getInstance().getDialogs(location);
		if (array != null) {
			// Items are tried in list order. The first item that passes its condition, is still
			// below maxShows, wins its random draw and is ready gets launched. Example: percent 30
			// passes on draws 1..30.
			for (int i = 0; i < array.size(); i++) {
				DialogItem item = array.get(i);
				String dialogid = item.dialogId;
				if (matchesLaunchCondition(item.condition)) {

					// The shown count uses the context passed in, while launchDialog uses the
					// field context.
					int showed = DialogManager.getShownCount(context, dialogid);
					if (showed < item.maxShows) {
						int rate = randomPercent();
						if (rate <= item.percent) {
							if (AdConfig.getInstance().isDialogReady(item.dialogId)) {
								launchDialog(item.dialogId);
								result = true;
								break; // only one ad will be shown.
							}
						}
					}
				}
			}
		}
		return result;
	}

	private void launchDialog(String dialogid) {
		if (context == null) {
			return;
		}
		// The show is recorded before the activity starts, so it counts toward maxShows even if
		// startActivity throws.
		DialogManager.getInstance().recordShown(context, dialogid);
		
		Bundle extras = new Bundle();
		extras.putString("type", "dialog");
		extras.putString("did", dialogid);

		Intent i = new Intent(context, AdlibDialogActivity.class);
		i.putExtras(extras);
		context.startActivity(i);
	}

	/**
	 * A stored time of 0 or less means never shown. Any exception also gives false. Example: msec
	 * 60000 with the last show 30 s ago gives true.
	 */
	private boolean isShownWithin(long msec) {
		try {
			long now = new Date().getTime();
			long lastTime = ConfigManager.getInstance().getLong(context, "showInterstitial_date", getAdlibKey());
			if (lastTime > 0 && (now - lastTime) < msec) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}
	
	private boolean showInterstitialActivity(final String pos) {
		// The timestamp is written before any check. Even a call that returns false therefore
		// counts as a show for isShownWithin and for the preload timer.
		ConfigManager.getInstance().putLong(context, "showInterstitial_date", getAdlibKey(), new Date().getTime());
		// The daily limit applies only to the "@start" and "@exit" positions; showNow passes ""
		// and skips it.
		if ((pos.equals("@start") || pos.equals("@exit")) && !isAvailableToday()) return false;

		if (!isAdReady()) {
			// When no ad is ready, the preload timer is restarted, except at exit, when preloading
			// is disabled, or when a cached ad exists but is not ready.
			if(preloadedAd == null && !pos.equals("@exit") && preloadEnabled){
				startTimer();
			}
			return false;
		}

		boolean result = false;
		int adMode = 0;
		String adData = null;
		try {
			// A failed read leaves adMode 0 and adData null, and the launch still proceeds with
			// them.
			adMode = preloadedAd.getInt("adMode");
			// ad mode 21 carries its ad data inline
			if (adMode == 21) {
				adData = preloadedAd.getJSONObject("adData").toString();
			}
		} catch (Exception e) {}
		
		try {
			if (preloadEnabled && uiHandler != null) {
				uiHandler.sendMessage(Message.obtain(uiHandler, 1, "ADLIBr"));
			}
			// The activity is launched only from an Activity context. Otherwise the method returns
			// false, although uiHandler may already have been told 1.
			if(context instanceof Activity){
				// The cached ad is consumed, so the next show needs a fresh preload.
				preloadedAd = null;
				
				if(!pos.equals("@exit") && preloadEnabled){
					startTimer();
				}
				
				Bundle extras = new Bundle();
				extras.putString("type", "interstitial");
				extras.putBoolean("isFull", true);
				extras.putString("position", pos);
				// this.toString() is passed as "amc", the same prefix that showNow uses to key
				// uiHandler in ConfigManager.handlers.
				extras.putString("amc", this.toString());
				extras.putBoolean("preload", true);
				extras.putString("mediaKey", getAdlibKey());
				extras.putInt("adMode", adMode);
				extras.putString("data", adData);
				
				Intent i = new Intent(context, AdlibDialogActivity.class);
				i.putExtras(extras);
				((Activity)context).startActivity(i);
				
				result = true;
			}
		}
		catch (Exception e) {
		}
		return result;
	}

	@Override
	public void onSchedule(String schedule) {
		try {
			JSONObject obj = new JSONObject(schedule);
			// The receive time is added as "now" before the schedule is stored.
			obj.put("now", new Date().getTime());
			
			schedule = obj.toString();

			// fails for a malformed schedule before anything is stored
			new JSONArray(obj.getString("setting"));
			
			// The whole schedule, including "now", is stored under "sch", where the loadAd methods
			// read it.
			ConfigManager.getInstance().putString(context, "sch", adlibKey, schedule);
			
			try {
				String isetting = obj.getString("isetting");
				ConfigManager.getInstance().putString(context, "isch", adlibKey, isetting);
			} catch (Exception e1) {
			}
			
			try {
				String inters = obj.getString("inters");
				DialogManager.getInstance().parseDialogs(inters);
			} catch (Exception e2) {
				// When "inters" is missing, the dialog list is rebuilt from an empty string.
				DialogManager.getInstance().parseDialogs("");
			}
			
			// dialog
			String currentDlg = obj.getString("dlg");
			if (!currentDlg.equals("")) {
				AdConfig.getInstance().dlgUrl = obj.getString("dlg_url");
				
				String savedDlg = ConfigManager.getInstance().getTaggedString(context, "campaign", adlibKey);
				// A new or changed campaign id is saved. An unchanged one only refreshes the
				// existing dialogs.
				if(savedDlg.equals("") || !currentDlg.equals(savedDlg)){
					AdConfig.getInstance().saveCampaign(adlibKey, currentDlg);
				}else{
					DialogManager.getInstance().refreshDialogs(context, adlibKey, false);
				}
			}
		} catch (Exception e) {
		}
		
		
		// Clearing adsCountEnabled lets the next loadAdWithoutSize or loadAdWithSize call rebuild
		// adEntries from the new schedule.
		adsCountEnabled = false;
		initialized = true;
		loadSchedule();
	}
	
	private boolean isAvailableToday() {
		boolean result = true;
		if (ConfigManager.getInstance().adConfig.hasDailyLimit()) { // 하루 노출 제한 설정
			String lastShownDate = ConfigManager.getInstance().getTaggedString(context, "inters_display_date", getAdlibKey());
			// A stored value counts only if it has 8 characters and equals today's yyyyMMdd
			// string. Null or other lengths leave today available.
			if (lastShownDate != null && lastShownDate.length() == 8) {
				String currentDateString = new SimpleDateFormat("yyyyMMdd").format(new Date());
				if(lastShownDate.equals(currentDateString)) {
					result = false;
				}
			}
		}
		return result;
	}

	@Override
	protected void loadAdWithoutSize() {
		synchronized (this) {
			// Once adsCountEnabled is set, calls do nothing until onSchedule clears the flag.
			if(adsCountEnabled) return;
			final String key = ConfigManager.getInstance().getTaggedString(context, "sch", adlibKey);
			if (key == null) return; // Not Initialized
			try {
				final JSONObject obj = new JSONObject(key);
				final JSONArray settings = obj.getJSONArray("setting");
				if (settings != null) {
					int sec = 0;
					pageIndex = 0;
					failCount = 0;
					adEntries.clear();

					// With optimization "Y", an entry ("7", 20) goes first. Example: one setting
					// {"aid":"a","sec":"30"} gives two entries and an ads count of 2. A missing
					// "optimization" key throws and returns early.
					if(obj.getString("optimization").equals("Y")){ // rank optimization
						adEntries.add(new AdEntry("7", 20));
					}
					
					for (int i = 0; i < settings.length(); i++) {
						final JSONObject temp = settings.getJSONObject(i);
						sec = Integer.parseInt(temp.get("sec").toString());
						adEntries.add(new AdEntry(temp.get("aid").toString(), sec));
					}
				}
			} catch (Exception e) {
				return;
			}

			if (adContainer != null) {
				adContainer.setAdsCount(adEntries.size());
			}
			adsCountEnabled = true;
		}
	}

	public void pauseAds(final Context context) {
		synchronized (this) {
			try {
				inBackground = true;
				paused = true;
				pauseAll();
				// Exit handling runs only when the Activity is finishing. The exit dialog and the
				// exit interstitial are tried one after the other, so both can be launched.
				if(context instanceof Activity && ((Activity)context).isFinishing()){
					ConfigManager configManager = ConfigManager.getInstance();
					try {
						if (configManager.isAdListener(this) && ((Activity)context).isFinishing()) {
							boolean dialogShown = showIfAvailable(context, "@exit");
							AdLogger.getInstance().logDebug(configManager.getClass(), "showEndDialog : "+dialogShown);
						}
					} catch (Exception e) {
					}
					
					ConfigManager exitManager = ConfigManager.getInstance();
					try {
						if (exitManager.isAdListener(this) && ((Activity)context).isFinishing()) {
							boolean shown = false;
							if (DialogManager.getInstance().isInterstitialPosition("@exit")) {
								shown = showInterstitialActivity("@exit");
								AdLogger.getInstance().logDebug(exitManager.getClass(), "showEndInterstitialAd : "+shown);
							}
							// The config state is reset at exit unless the exit interstitial was
							// actually launched.
							if (!shown) {
								ConfigManager.reset();
							}
						}
					} catch (Exception e) {
					}
				}
				stop();
				cancelDynamicAdTimer();
			} catch (Exception e) {
				AdLogger.getInstance().reportException(getClass(), e);
			}
		}
	}

	public void resumeAds(Context context) {
		synchronized (this) {
			try {
				inBackground = false;
				// The dynamic timer restarts only after a pause and with a known size; periods
				// below 10 seconds are raised, so dynamicAdInterval 3 repeats every 10 s.
				if (paused && adWidth > 0 && adHeight > 0) {
					if (dynamicAdInterval < 10) {
						dynamicAdInterval = 10;
					}
					cancelDynamicAdTimer();
					timerTask = new TimerTask() {
						public final void run() {
							if (InterstitialAd.this.context == null) {
								return;
							}
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								public final void run() {
									loadDynamicAd(adType, adWidth, adHeight, eventHandler);
								}
							});
						}
					};
					timer = new Timer();
					// The first run is immediate, then the task repeats every dynamicAdInterval
					// seconds. Each tick posts loadDynamicAd to the main thread.
					timer.schedule(timerTask, 0L, dynamicAdInterval * 1000);
				}
				paused = false;
				resumeAll();
				// The new context is set before onAttached, so the refresh thread it may start
				// sees the current context.
				this.context = context;
				onAttached();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				try {
					// After an OutOfMemoryError the preload timer is stopped and the view
					// destroyed; the dynamic timer just created is left running.
					cancelTimer();
					destroy();
				} catch (Exception e1) {
					AdLogger.getInstance().reportException(getClass(), e1);
				}
			} catch (Exception e) {
				AdLogger.getInstance().reportException(getClass(), e);
			}
		}
	}
	
	private void cancelDynamicAdTimer(){
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
		timerTask = null;
	}

	@Override
	protected void loadAdWithSize() {
		synchronized (this) {
			if(adsCountEnabled) return;
			String key = ConfigManager.getInstance().getTaggedString(context, "sch", adlibKey);
			if (key == null) return; // Not Initialized
			try {
				final JSONObject obj = new JSONObject(key);
				final JSONArray settings = obj.getJSONArray("setting");
				if (settings != null) {
					int sec = 0;
					pageIndex = 0;
					nextRequestTime = 0;
					failCount = 0;
					adEntries.clear();

					for (int i = 0; i < settings.length(); i++) {
						final JSONObject temp = settings.getJSONObject(i);
						String aid = temp.getString("aid");
						if(aid.equals("7") || aid.equals("711")){
							sec = Integer.parseInt(temp.get("sec").toString());
							adEntries.add(new AdEntry(aid, sec));
						}
					}
				}
			} catch (Exception e) {
				return;
			}
			if (adContainer != null) {
				adContainer.setAdsCount(adEntries.size());
			}
			adsCountEnabled = true;
		}
	}

	@Override
	protected void onAttached() {
		// A RefreshThread is started only with a container and when no thread is already running.
		if(adContainer != null && refreshThread == null){
			try {
				// nextRequestTime is reset unless the current key is "-100", "7" or "711". A null
				// currentKey throws, and the catch resets it as well.
				if(!currentKey.equals("-100") && !currentKey.equals("7") && !currentKey.equals("711")){
					nextRequestTime = 0;
				}
			} catch (Exception e) {
				nextRequestTime = 0;
			}
			refreshThread = new RefreshThread();
			refreshThread.start();
		}
	}
	
	public void enablePreload(){
		preloadEnabled = true;
		// The timer's first tick runs at once, so a preload begins right away if the show-time
		// window allows it.
		startTimer();
	}
	
	public boolean isAdReady() {
		if (context == null) { // "Not Initialized";
			return false;
		} else if (!ConfigManager.getInstance().isNetworkAvailable(context)) {
			return false;
		}
		
		if(preloadedAd == null){
			return false;
		}
		
		if(!preloadEnabled){
			return true;
		}
		
		long adTime = 0L;
		try {
			adTime = preloadedAd.getLong("adDate");
		} catch (Exception e) {
		}

		// The age limit applies only while preloading is enabled; with preloadEnabled false any cached
		// ad counts as ready.
		if (new Date().getTime() - adTime > 10 * 60 * 1000) {
			preloadedAd = null;
			return false;
		}
		return true;
	}
	
	public boolean showNow(){
		if(uiHandler != null){
			ConfigManager manager = ConfigManager.getInstance();
			String listenerKey = this.toString()+"_preload";
			Handler handler = uiHandler;
			try {
				manager.handlers.put(listenerKey, handler);
			} catch (Exception e) {
			}
		}
		// The empty position bypasses the daily limit and the "@exit" exclusions in
		// showInterstitialActivity.
		return showInterstitialActivity("");
	}

	protected void showNextAd(final boolean isFull, final boolean preload) {
		int size;
		// Entries that cannot be used are skipped by advancing selectedIndex. The first usable one
		// sends a single request and returns; its Handler calls back into this method after a
		// failure.
		while((size = keys.size()) > 0 && ((selectedIndex < size) )){
			scheduleUnread = false;

			final String aid = keys.get(selectedIndex);
			Method loader = null;
			if(aid.equals("7")){
				// Example: with an interstitial rate of 40, draws of 41..100 (60%) skip entry "7".
				if(randomPercent()> ConfigManager.getInstance().adConfig.getInterstitialRate()) {
					selectedIndex++;
					continue;
				}
			}else if(aid.equals("711")){
			}else{
				loader = findInterstitialLoader(aid);
				if(loader == null) {
					selectedIndex++;
					continue;
				}
			}
			Handler handler = new Handler(){

				@Override
				public final void handleMessage(Message msg) {
					String message = (String)msg.obj;
					switch(msg.what){
					case -1:
						AdLogger.getInstance().logInfo(getClass(), "DID_ERROR : "+message);
						if(workHandler != null){
							workHandler.sendMessage(Message.obtain(workHandler, -1, message));
							// Sent here once the failed entry was the last one (after the loop
							// below once the rest are skipped), so workHandler hears 8526 a
							// single time and is then dropped.
							if(selectedIndex >= keys.size()){
								// no more ads left in the schedule
								workHandler.sendEmptyMessage(8526);
								workHandler = null;
							}
						}
						showNextAd(isFull, preload);
						break;
					case 1:
						if(workHandler != null){
							workHandler.sendMessage(Message.obtain(workHandler, 1, message));
						}
						break;
					// 8527 is forwarded once, and then workHandler is dropped so later results go
					// nowhere.
					case 8527:
						if(workHandler != null){
							workHandler.sendMessage(Message.obtain(workHandler, 8527, message));
							workHandler = null;
						}
						break;
					}
				}
			};
			
			if(context == null){
				return;
			}
			
			try {
				if(aid.equals("7")){
					final InterstitialActivityRequest req = new InterstitialActivityRequest(context, this, false, false);
					req.start(handler, isFull, preload);
				}else if(aid.equals("711")){
					final InterstitialActivityRequest req = new InterstitialActivityRequest(context, this, true, false);
					req.start(handler, isFull, preload);
				}else{
					loader.invoke(this, context, handler, getAdlibKey());
				}
			} catch (Exception e) {
				AdLogger.getInstance().logInfo(InterstitialAd.this.getClass(), 
						"[mIntersTask] nextInterstitial : "+e);
				// This message is queued and handled only after selectedIndex++ below, so the
				// retry starts at the next entry.
				handler.sendMessage(Message.obtain(handler, -1, "[mIntersTask] nextInterstitial : "+e));
			}

			selectedIndex++;
			
			return;
		}
		// every entry left was skipped, so no request will report the end of the schedule
		if(size > 0 && selectedIndex >= size && workHandler != null){
			workHandler.sendEmptyMessage(8526);
			workHandler = null;
		}
	}
	
	private Method findInterstitialLoader(final String aid) {
		String platform = AdConfig.getInstance().getPlatformClassName(aid);
		// An empty platform name is reported only when workHandler is set. Otherwise
		// Class.forName("") fails and the "Empty" message is skipped too.
		if (platform.isEmpty() && workHandler != null) {
			workHandler.sendMessage(Message.obtain(workHandler, -1, "[SubAdlibAdView BindPlatform Error] "+AdConfig.getInstance().getPlatformName(aid)));
			return null;
		}
		try {
			final Class<?> c = Class.forName(platform);
			final Class<?>[] types = { Context.class, Handler.class, String.class };
			try {
				// Only a public loadInterstitial(Context, Handler, String) is accepted, because
				// showNextAd invokes it with exactly those arguments.
				return c.getMethod("loadInterstitial", types);
			} catch (NoSuchMethodException e) {
				AdLogger.getInstance().reportException(getClass(), e);
			}
		} catch (ClassNotFoundException e) {
			AdLogger.getInstance().reportException(getClass(), e);
		}
		
		if(workHandler != null){
			workHandler.sendMessage(Message.obtain(workHandler, -1, "[SubAdlibAdView Empty] "+AdConfig.getInstance().getPlatformName(aid)));
		}
		return null;
	}
	
	private void loadSchedule(){
		// Runs only while scheduleUnread is set; with no stored schedule the flag is set again but the
		// current keys are still tried.
		if(scheduleUnread){
			scheduleUnread = false;
			String schedule = ConfigManager.getInstance().getTaggedString(context, "isch", adlibKey);
			
			if (schedule != null && !schedule.equals("")) {
				// keys and selectedIndex are reset before parsing. Malformed JSON can leave keys
				// partly filled, and the walk still starts from index 0.
				keys.clear();
				selectedIndex = 0;
				JSONArray intkeys;
				try {
					intkeys = new JSONArray(schedule);
					for(int i = 0; i < intkeys.length(); i++){
						keys.add(intkeys.getString(i));
					}
				} catch (JSONException e) {
				}
			}else{
				scheduleUnread = true;
			}
			// fullScreen and preload are the instance fields, passed into the handlers that
			// showNextAd builds.
			showNextAd(fullScreen, preload);
		}
	}

}

/*
 * Rotates ad network "platform" views inside one container view. A RefreshThread polls once a
 * second: it calls the subclass's sized or unsized load hook, then tick(), which waits for
 * nextRequestTime, takes the adEntries item at pageIndex, advances pageIndex cyclically and posts
 * the entry's numeric key to messageHandler. loadPlatformCore turns that key into a view, gives it
 * a result Handler and calls load(). The result handler reports to callbackHandler, moves on with
 * loadNext on failure and swaps the shown view on success. setup must run before start; the first
 * instance to register as ConfigManager's listener also sets up the device id, user agent, image
 * loader and reporting.
 */
package com.rentanix.adlib;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.rentanix.adlib.b.a.a.a.DiskCache;
import com.rentanix.adlib.b.a.a.b.FileNameGenerator;
import com.rentanix.adlib.b.a.b.a.CacheWrapper;
import com.rentanix.adlib.b.a.b.a.MemoryCache;
import com.rentanix.adlib.b.b.DisplayOptions;
import com.rentanix.adlib.b.b.ExecutorFactory;
import com.rentanix.adlib.b.b.ImageLoader;
import com.rentanix.adlib.b.b.ImageLoaderConfig;
import com.rentanix.adlib.b.b.b.ImageDecoder;
import com.rentanix.adlib.b.b.d.ResourceDownloader;
import com.rentanix.adlib.b.c.DiskCacheDir;
import com.rentanix.adlib.b.c.ImageLog;
import com.rentanix.adlib.b.c.KeyComparator;
import com.rentanix.adlib.c.AdlibSettings;
import com.rentanix.adlib.c.ReportManager;
import com.rentanix.adlib.config.AdState;
import com.rentanix.adlib.config.ConfigManager;
import com.rentanix.adlib.banner.BannerView;
import com.rentanix.adlib.log.AdLogger;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONObject;

public abstract class AdViewBase {
   
   /**
    * Shared by every instance: counts consecutive platform failures and is reset to 0 on any
    * success or once it reaches (or has passed) this instance's adEntries size.
    */
   public static int failCount = 0;
   
   /**
    * Polling thread; stop() interrupts it and drops the reference, and its run loop ends on
    * interruption.
    */
   protected RefreshThread  refreshThread;
   /**
    * setup calls initialize only when this is non-null; loadPlatformCore hands it to every
    * platform view before loading.
    */
   protected String         adlibKey;
   protected Context        context    = null;
   public int               adType     = AdType.TYPE_1;
   public boolean           testMode   = false;
   private boolean           started    = false;
   protected Handler        uiHandler  = null;
   protected Handler        workHandler  = null;
   protected boolean         preloadEnabled  = false;
   /**
    * Key of the view now shown in the container, changed only by a received result; "-100" means
    * none, and destroy restores it.
    */
   protected String         currentKey = "-100";
   /**
    * Key whose load() was started last; results at codes 0 and 1 from any other key are ignored as
    * stale.
    */
   protected String         loadedKey  = "-100";
   protected AdlibAdViewContainer        adContainer = null;
   /**
    * Seconds; when non-zero scheduleNext uses it instead of the current entry's delay.
    */
   protected int            refreshInterval = 0;
   /**
    * Index into adEntries of the entry tick will request next; it wraps to 0 after the last entry
    * and is reset to 0 after any success.
    */
   protected int            pageIndex       = 0;
   /**
    * Epoch milliseconds before which tick does nothing; 0 means request on the next tick.
    */
   protected long           nextRequestTime = 0L;
   /**
    * Milliseconds, the delay of the entry tick took last (its delay field times 1000).
    */
   protected long           currentDelay    = 0L;
   /**
    * Seconds to wait after every entry has failed before the rotation is tried again.
    */
   protected long           defaultDelay    = 10L;
   /**
    * View added by showBackfill when no platform view is visible and removed by hideBackfill on
    * success.
    */
   protected View           backfillView    = null;
   protected boolean        adsCountEnabled = false;
   /**
    * Ordered rotation list walked by tick; its size is also the failure limit for failCount.
    */
   protected ArrayList<AdEntry> adEntries   = new ArrayList<AdEntry>();
   protected ArrayList<String> keys         = new ArrayList<String>();
   protected int selectedIndex         = -1;
   
   protected ArrayList<String> pendingKeys = new ArrayList<String>();
   protected ArrayList<String> failedKeys = new ArrayList<String>();
   
   protected int currentPlatform         = -1;
   
   protected Timer     timer     = null;
   protected TimerTask timerTask = null;
   protected int       maxRetries   = 1;

   protected int adWidth = 0;
   protected int adHeight= 0;
   
   protected int dynamicAdInterval = 0;
   
   protected Handler eventHandler = null;
   
   protected boolean initialized = false;
   
   /**
    * Every view created so far; platform views are found here by class name, and pauseAll,
    * resumeAll and destroy walk it.
    */
   protected ArrayList<AdView3> adViews = new ArrayList<AdView3>();
   
   /**
    * Built-in views keyed by "7", "711" or "-1"; views made by reflection are not entered here.
    */
   protected Hashtable<String, AdView3> adViewsByKey = new Hashtable<String, AdView3>();
   
   /**
    * Receives -1 or 1 only for results of key "7".
    */
   protected Handler startHandler    = null;
   /**
    * Gets -1 with a platform name or error text on each failure, -2 once every entry has failed in
    * a row, 1 on a received ad and 2 on a click.
    */
   protected Handler callbackHandler = null;
   
   protected boolean fullScreen = true;
   protected boolean preload = false;
   
   protected boolean paused = false;
   
   protected int preloadInterval = 600;
	
	protected JSONObject preloadedAd = null;
	
	protected Timer refreshTimer = null;
	protected TimerTask refreshTask = null;
	
	protected long lastRequestTime = 0L;

	protected JSONObject responseJson = null;
    
    /**
     * When both width and height are non-zero, the sized load hook and sized BannerView
     * constructors are used; start resets both to 0.
     */
    protected int width = 0;
    protected int height = 0;
    
    /**
     * When false, the rotation stops after one success or after the request for the last entry.
     */
    protected boolean stopOnEmpty = true;
    
    protected AdlibSettings config = null;
    
    /**
     * Consecutive ticks that found no network; RefreshThread quits at 3, and tick resets it on the
     * first tick with a network.
     */
    private int errorCount = 0;
    
	protected boolean inBackground = false;
	
	protected boolean adEnabled = false;
	
	public AdState state = new AdState();
	
	/**
	 * The config that ConfigManager.parseConfig last gave this listener.
	 */
	public com.rentanix.adlib.config.AdConfig adlibInfo = null;
	
	protected boolean ignoreRate = false;
	
	protected long lastShownTime = 0L;
	
	/**
	 * True until InterstitialAd.loadSchedule has read a stored interstitial schedule.
	 */
	protected boolean scheduleUnread = true;
	
    // turns a platform key posted as message code into a platform load
    private Handler messageHandler = new Handler() {
        
        @Override
        public final void handleMessage (Message msg) { 
            try {
            	// tick posts the key parsed as an int, so e.g. "711" arrives as what 711 and is
            	// turned back into the same string; any failure in loading is dropped here.
            	String nextKey = Integer.toString(msg.what);
            	 
            	AdViewBase.this.loadPlatformCore(nextKey);
            } catch(Exception e) {
            	
            }
            
        }
        
    };
   
   /**
    * Sized lookup for built-in keys: "7" gives a plain BannerView and "711" one built with the
    * flag true. For any other key nv stays null; Hashtable.put rejects a null value, so the
    * exception is caught and null is returned, which loadPlatformCore reports as an empty
    * platform.
    */
   private AdView3 getOrCreateAdView(String type, int width, int height) {
	   if(this.adViewsByKey.containsKey(type)) {
		   return this.adViewsByKey.get(type);
	   } else {
		   AdView3 nv = null;
    	   try {
    		   if(type.equals("7")) {
    			   nv = new BannerView(context, this, width, height, false);
    		   } else if(type.equals("711")) {
    			   nv = new BannerView(context, this, width, height, true);
    		   }
    		   this.adViewsByKey.put(type, nv);
    		   this.adViews.add(nv);
    	   } catch(Exception e) {
    		   e.printStackTrace();
    	   }
	   
	       return nv;
       }
   }
         
	/**
	 * Integer ad type constants; adType starts at TYPE_1.
	 */
	public static final class AdType {
	    
	    public final static int TYPE_1    =  1;
	    public final static int TYPE_2    =  2;
	    public final static int TYPE_3    =  3;
	    public final static int TYPE_4    =  4;
	    
	    private final static int ALL[] = {
	        TYPE_1, TYPE_2, TYPE_3, TYPE_4
	    };
	 
	    protected AdType () {
	        
	    }
	}
    
    /**
     * Called from setup, only when adlibKey is non-null.
     */
    protected abstract void initialize(Context context);
    
    public final void setRefreshInterval(int interval) {
    	this.refreshInterval = interval;
    }    
    
    public final void setCallbackHandler(Handler callbackHandler) {
    	this.callbackHandler = callbackHandler;
    }
    
    /**
     * RefreshThread calls loadAdWithSize when width and height are both non-zero and
     * loadAdWithoutSize otherwise.
     */
    protected abstract void loadAdWithoutSize();
    protected abstract void loadAdWithSize();
	
    /**
     * Called by start after the container is found or when an existing one is restarted.
     */
    protected abstract void onAttached();
    
    public void onSchedule(String schedule) {}
    
    /**
     * Synchronized on this so that setup and start do not interleave; every exception is reported
     * through AdLogger rather than thrown.
     */
    public final void setup(Context context) {
    	
    	synchronized (this) {
	       
	        try {
		        this.context = context;
		        
		        /* 
		         * Set Application Context
		         */
		        AdConfig adConfig = AdConfig.getInstance();
		        
		        // The application context is stored only for a non-null context; later steps check
		        // this.context themselves.
		        if(context != null)
		        	adConfig.applicationContext = context.getApplicationContext();
		        
		        AdLogger.getInstance().checkDebugMode(context);
	
		        ConfigManager cm = ConfigManager.getInstance();
		        
		        String gaid = cm.getString(this.context, "gaid");
		        // A stored advertising id replaces udid only when it is non-empty.
		        if(gaid != null && !gaid.equals("")) cm.udid = gaid;
		        
		        // Only the first instance to register becomes the listener; later setups skip the
		        // global block and go straight to initialize.
		        if(cm.adListener == null) {
		        	cm.adListener = this;
		        
		        	cm.pendingStart = true;
		        
		        	ReportManager.getInstance().start();
		        	
		        	// started is set before the work begins, so this block is skipped whenever the
		        	// flag is already true.
		        	if(!ConfigManager.getInstance().started) {
		        		ConfigManager configManager = ConfigManager.getInstance();
		        		configManager.started = true;
		        		
		        		// restore the device id from the stored file or preferences, or create a new one
		        		DefaultIds ids = DefaultIds.getInstance();
		        		// break loadId skips the preference lookup and the file rewrite when the
		        		// stored file already holds a valid id.
		        		loadId: {
		        			if(ids.randomUUID == null) {
		        				String storagePath = AdConfig.getInstance().getStoragePath();
		        				if(storagePath != null) {
		        					String uuidPath = storagePath + "/uuid.dat";
		        					try {
		        						String stored = AdConfig.getInstance().readFile(uuidPath);
		        						AdLogger.getInstance().logInfo(null, "opendUdidValue : ".concat(String.valueOf(stored)));
		        						// Only a 32-character value is accepted; any other length
		        						// or a read error falls through to the preferences.
		        						if(stored.length() == 32) {
		        							ids.randomUUID = stored;
		        							break loadId;
		        						}
		        					} catch(Exception e) {
		        						
		        					}
		        				}
		        				// Preferences come second; if they have no id either, a fresh UUID
		        				// is hashed with DefaultIds.md5 and saved.
		        				ids.randomUUID = ConfigManager.getInstance().getString(this.context, "randomUUID");
		        				if(ids.randomUUID == null || ids.randomUUID.equals("")) {
		        					String newUuid = UUID.randomUUID().toString();
		        					ids.randomUUID = DefaultIds.md5(newUuid);
		        					AdLogger.getInstance().logInfo(null, "randomUUIDNew : ".concat(String.valueOf(newUuid)));
		        					AdLogger.getInstance().logInfo(null, "randomUUIDNew Md5 : " + ids.randomUUID);
		        					ConfigManager.getInstance().saveString(this.context, "randomUUID", ids.randomUUID);
		        				}
		        				// The file is written with whichever id was chosen, so the next
		        				// start can read it from the file.
		        				if(storagePath != null) {
		        					String uuidPath = storagePath + "/uuid.dat";
		        					AdConfig.getInstance().writeFile(uuidPath, ids.randomUUID);
		        				}
		        			}
		        			AdLogger.getInstance().logInfo(null, "randomUUID : " + ids.randomUUID);
		        		}
		        		
		        		AdLogger.getInstance().logInfo(configManager.getClass(), DefaultIds.getInstance().randomUUID);
		        	
		        		// The advertising id task, the start work thread and prepare all run after
		        		// the device id is settled, since they follow it in this block.
		        		new ConfigManager.AdvertisingIdTask(configManager, this.context).execute();
		        	
		        		new Thread(new AdConfig.StartWork(AdConfig.getInstance(), this.context)).start();
		        	
		        		AdConfig.getInstance().prepare(this.context);
		        	}
		        
		        	try {
		       
		            	if(this.context != null && cm.agent == null) {
		            	
		            		// WebSettings.getDefaultUserAgent exists from API 17; older versions
		            		// read it from a throwaway WebView, which is destroyed at once.
		            		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
		            			cm.agent =WebSettings.getDefaultUserAgent(this.context);
		            		} else {
		            			WebView webview = new WebView(this.context);
		            			cm.agent = webview.getSettings().getUserAgentString();
		            			webview.destroy();
		            		}
		            	}
		       
		        	} catch (Exception e) {
		        		AdLogger.getInstance().logException(cm.getClass(), e);
		        	}
		        
		        	try {
		       
		            	// The image loader is configured once, only while it has no configuration.
		            	if(this.context != null && ImageLoader.getInstance().configuration == null) {
		            	
		            		File cacheDir = null;
		            	
		            		try {
		            			// Prefers an "image" folder under the cache path; if it cannot be
		            			// made or an error occurs, DiskCacheDir supplies a directory.
		            			String file_path = ConfigManager.getCacheFilePath(this.context) + "/image";
		            			cacheDir = new File(file_path);
		            			if (!cacheDir.exists()) {
		            				cacheDir.mkdirs();
		            			}
		            			if(!cacheDir.exists()) {
		            				cacheDir = DiskCacheDir.getDirectory(this.context, true);
		            			}
		            		} catch(Exception ef) {
		            			cacheDir = DiskCacheDir.getDirectory(this.context, true);
		            		}
		            
		            		DisplayOptions.DisplayOptionsBuilder optionsBuilder = new DisplayOptions.DisplayOptionsBuilder();
		            		optionsBuilder.cacheInMemory = true;
		            		optionsBuilder.cacheOnDisk = true;
		            		DisplayOptions defaultOptions = optionsBuilder.build();
		                	
		            		ImageLoaderConfig.ImageLoaderConfigBuilder builder = new ImageLoaderConfig.ImageLoaderConfigBuilder(this.context);
		            		builder.defaultDisplayOptions = defaultOptions;
		            		
		            		DiskCache diskCache = new DiskCache(cacheDir);
		            		// diskCache is set directly, so any size, file count or name generator
		            		// already on the builder would be overridden; the warnings report that
		            		// overlap.
		            		if(builder.diskCacheSize > 0L || builder.diskCacheFileCount > 0) {
		            			ImageLog.warn("diskCache(), diskCacheSize() and diskCacheFileCount calls overlap each other");
		            		}
		            		if(builder.fileNameGenerator != null) {
		            			ImageLog.warn("diskCache() and diskCacheFileNameGenerator() calls overlap each other");
		            		}
		            		builder.diskCache = diskCache;
		            		
		            		// fill the builder's unset parts with defaults
		            		if(builder.taskExecutor == null) {
		            			builder.taskExecutor = ExecutorFactory.createExecutor(builder.threadPoolSize, builder.threadPriority, builder.tasksProcessingType);
		            		} else {
		            			builder.customExecutor = true;
		            		}
		            		if(builder.cachedTaskExecutor == null) {
		            			builder.cachedTaskExecutor = ExecutorFactory.createExecutor(builder.threadPoolSize, builder.threadPriority, builder.tasksProcessingType);
		            		} else {
		            			builder.customCachedExecutor = true;
		            		}
		            		if(builder.diskCache == null) {
		            			if(builder.fileNameGenerator == null) {
		            				builder.fileNameGenerator = new FileNameGenerator();
		            			}
		            			builder.diskCache = ExecutorFactory.createDiskCache(builder.context, builder.fileNameGenerator, builder.diskCacheSize, builder.diskCacheFileCount);
		            		}
		            		if(builder.memoryCache == null) {
		            			Context builderContext = builder.context;
		            			int memoryCacheSize = builder.memoryCacheSize;
		            			if(memoryCacheSize == 0) {
		            				// an eighth of the app's memory class, the large one when the app asks for a large heap
		            				ActivityManager activityManager = (ActivityManager)builderContext.getSystemService(Context.ACTIVITY_SERVICE);
		            				int memoryClass = activityManager.getMemoryClass();
		            				// One eighth of the memory class in bytes; e.g. a memory class
		            				// of 64 gives 64 * 1048576 / 8 = 8388608 bytes. The large
		            				// class is used only from API 11 when the app requests a large
		            				// heap.
		            				memoryCacheSize = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
		            						&& (builderContext.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0
		            						? activityManager.getLargeMemoryClass() : memoryClass) * 1048576 / 8;
		            			}
		            			builder.memoryCache = new MemoryCache(memoryCacheSize);
		            		}
		            		// With denyMultipleSizes the memory cache is wrapped with
		            		// KeyComparator.
		            		if(builder.denyMultipleSizes) {
		            			builder.memoryCache = new CacheWrapper(builder.memoryCache, new KeyComparator());
		            		}
		            		if(builder.downloader == null) {
		            			builder.downloader = new ResourceDownloader(builder.context);
		            		}
		            		if(builder.decoder == null) {
		            			builder.decoder = new ImageDecoder(builder.writeLogs);
		            		}
		            		if(builder.defaultDisplayOptions == null) {
		            			builder.defaultDisplayOptions = new DisplayOptions.DisplayOptionsBuilder().build();
		            		}
		            		ImageLoaderConfig config = new ImageLoaderConfig(builder);
	            	
		                	ImageLoader.getInstance().init(config);
		            	}
		        	} catch (Exception e) {
		        		AdLogger.getInstance().logException(cm.getClass(), e);
		        	}
		        	
		        	try {
		        		// Reading the operator name is best effort; any failure leaves operatorName
		        		// unchanged.
		        		TelephonyManager teleMgr = (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);
		        		cm.operatorName = teleMgr.getNetworkOperatorName();
		        		AdLogger.getInstance().logInfo(cm.getClass(), "getNETWORKCountryIso:"+teleMgr.getNetworkCountryIso());
		        		AdLogger.getInstance().logInfo(cm.getClass(), "getSimCountryIso:"+teleMgr.getSimCountryIso());
		        	} catch(Exception e) {
		        	
		        	}
		        }
	       
		        // Runs on every setup with a key, including instances that were not the first
		        // listener.
		        if(this.adlibKey != null) {
		        	this.initialize(context);
		        }
	    	} catch (Exception e) {
	    		AdLogger.getInstance().reportException(getClass(), e);
	    	}
    	}
   }
    
    public final String getAdlibKey() {
    	return this.adlibKey;
    }
    
    /**
     * Banner keys "7" and "711" keep nextRequestTime so the refresh time set by scheduleNext
     * survives; for other keys it is zeroed so a restart requests at once. The thread is then
     * interrupted and dropped.
     */
    public final void stop() {
        try {
        	if(currentKey.equals("7") || currentKey.equals("711")) {
        		
        	} else {
        		nextRequestTime = 0L;
        	}
        } catch(Exception e) {
        	nextRequestTime = 0L;
        }
        if (this.refreshThread != null) {
        	
            this.refreshThread.interrupt();
        
            this.refreshThread = null;
        }
    }
    
    /**
     * Forwards pause to every created view, attached or not.
     */
    public final void pauseAll() {
    	int cnt = this.adViews.size();
    	for(int i=0;i<cnt;i++) {
            this.adViews.get(i).onPause();
    	}
    }
    
    public final void resumeAll() {
    	int cnt = this.adViews.size();
    	for(int i=0;i<cnt;i++) {
            this.adViews.get(i).onResume();
    	}
    }
    
    /**
     * Stops polling first so no tick runs during teardown, then empties the container and removes
     * it from its parent, then detaches and destroys every created view. Keys and timing are reset
     * so a later start begins again with the first entry.
     */
    public final void destroy() {
    	if(this.adContainer != null) {
    		this.stop();
    		ViewGroup parentViewGroup = (ViewGroup)this.adContainer.getParent();
    		if(parentViewGroup != null)
    			parentViewGroup.removeView(this.adContainer);
    		AdlibAdViewContainer container = this.adContainer;
    		int viewCnt = container.adViews.size();
    		if(viewCnt > 0) {
    			for(int i=0;i<viewCnt;i++) {
    				container.adViews.get(i).clearViews();
    			}
    		}
    		container.removeAllViews();
    		container.adViews.clear();
    		this.adContainer = null;
    	}
    	int cnt = this.adViews.size();
    	for(int i=0;i<cnt;i++) {
            AdView3 nv = this.adViews.get(i);
            if(nv.attached == true) {
    		  	ViewGroup parentViewGroup = (ViewGroup)nv.getParent();
    		  	if(parentViewGroup != null)
    		  		parentViewGroup.removeView(nv);
    		  	nv.attached = false;
            }
            nv.onDestroy();
    	}
    	this.adViews.clear();
    	this.adViewsByKey.clear();
        
    	this.currentKey = "-100";
    	this.loadedKey = "-100";
    	
    	this.pageIndex  = 0;

    	this.nextRequestTime = 0L;
    	this.currentDelay = 0L;
    }
    
    /**
     * Zeroing nextRequestTime makes tick take the next entry at once, on the calling thread; tick
     * is synchronized, so this waits for any tick in progress.
     */
    public final void loadNext() {
      this.nextRequestTime = 0L;  
      this.tick();
    	
    }
    
    /**
     * e.g. refreshInterval 30 gives now + 30000 ms; with 0 the current entry's delay is used
     * instead.
     */
    public final void scheduleNext() {
    	long current = (new Date()).getTime();
        this.nextRequestTime = current + (this.refreshInterval != 0 ? (this.refreshInterval * 1000) : this.currentDelay);     
    }
    
    /**
     * Requires a context from setup; width and height are cleared so the unsized path is used
     * until a subclass sets them.
     */
    public final void start() {
    	synchronized (this) {
    		if(this.context == null) return;
    		
    		this.width = 0;
    		this.height = 0;
    		
    		// An existing container means a restart: polling is stopped, the next tick is made due
    		// and onAttached runs again.
    		if(this.adContainer != null) {
    			this.stop();
    			this.nextRequestTime = 0L;
    			this.onAttached();
    			return;
    		}
    		
    		// The container is looked up by a fixed resource id in the activity's layout; with a
    		// non-Activity context it stays null and nothing is started.
    		if(this.context instanceof Activity) {
    			this.adContainer = (AdlibAdViewContainer)((Activity)this.context).findViewById(kr.co.cyvaria.chat.R.id.adlib_ads);
    			if(this.adsCountEnabled) {
    				this.adContainer.setAdsCount(this.adEntries.size());
    			}
    			this.onAttached();
    		}
    	}
    }
    
	public final boolean isInBackground() {
		return this.inBackground;
	}
	
	public final boolean isEnabled() {
		return this.adEnabled;
	}
	
	/**
	 * One rotation step: key must be an integer string for tick to parse, and delay is in seconds.
	 */
	public final class AdEntry {
    	
    	public String key;
    	public int    delay;
    	
    	public AdEntry(String key, int delay) {
    		this.key    = key;
    		this.delay  = delay;
    	}
    }
	
	/**
	 * Waits 500 ms before the first pass, then loops once a second until interrupted, until any
	 * exception, or until three ticks in a row find no network.
	 */
	public final class RefreshThread extends Thread {
		
		RefreshThread() {
			
		}
		
		@Override
		public final void run() {
			try {
				Thread.sleep(500L);
				while(!isInterrupted()) {
					try {
						// give up after repeated network errors
						if(errorCount >= 3) {
							errorCount = 0;
							interrupt();
							return;
						}
						// tick runs only once a container exists, so loading before start does not
						// advance the rotation.
						if(width != 0 && height != 0) {
							loadAdWithSize();
						} else {
							loadAdWithoutSize();
						}
						if(adContainer != null) {
							tick();
						}
						Thread.sleep(1000L);
					} catch(InterruptedException e) {
						interrupt();
						return;
					}
				}
			} catch(InterruptedException e) {
				interrupt();
			} catch(Exception e) {
				interrupt();
			}
		}
	}
	
	/**
	 * Reuses a view whose class name matches exactly; otherwise creates one through a public
	 * constructor taking a Context. Any reflection failure is printed and null is returned, which
	 * the caller reports as an empty platform.
	 */
	private AdView3 getOrCreatePlatformView(String className) {
		int cnt = this.adViews.size();
		for(int i=0;i<cnt;i++) {
			AdView3 nv = this.adViews.get(i);
			if(nv.getClass().getName().equals(className)) {
				return nv;
			}
		}
		
		AdView3 nv = null;
		try {
			nv = (AdView3)Class.forName(className).getConstructor(Context.class).newInstance(this.context);
			this.adViews.add(nv);
		} catch(ClassNotFoundException e) {
			e.printStackTrace();
		} catch(NoSuchMethodException e) {
			e.printStackTrace();
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		} catch(InstantiationException e) {
			e.printStackTrace();
		} catch(IllegalAccessException e) {
			e.printStackTrace();
		} catch(InvocationTargetException e) {
			e.printStackTrace();
		}
		return nv;
	}
	
	/**
	 * Unsized lookup for built-in keys: "7" and "711" give BannerViews and "-1" a placeholder
	 * whose load does nothing. Any other key leaves nv null, so the Hashtable put throws, the
	 * exception is caught and null is returned.
	 */
	private AdView3 getOrCreateDefaultAdView(String type) {
		if(this.adViewsByKey.containsKey(type)) {
			return this.adViewsByKey.get(type);
		}
		
		AdView3 nv = null;
		try {
			if(type.equals("7")) {
				nv = new BannerView(this.context, this, false);
			}
			if(type.equals("711")) {
				nv = new BannerView(this.context, this, true);
			} else if(type.equals("-1")) {
				nv = new AdView3(this.context) {
					@Override
					public final void load() {
						
					}
				};
			}
			this.adViewsByKey.put(type, nv);
			this.adViews.add(nv);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return nv;
	}
	
	/**
	 * Called on messageHandler's thread. It resolves the key, binds a result handler and starts
	 * the load. When the key is unknown or no view can be made, it counts a failure and either
	 * tries the next entry or, once all have failed, waits defaultDelay and shows the backfill.
	 */
	private void loadPlatformCore(final String key) {
		AdLogger.getInstance().logInfo(getClass(), "loadPlatformCore : " + key + " / " + this.pageIndex);
		
		String className = AdConfig.getInstance().getPlatformClassName(key);
		
		// An empty class name means AdConfig knows no platform for this key, which counts as a
		// failure.
		if(className.equals("")) {
			if(this.callbackHandler != null) {
				this.callbackHandler.sendMessage(Message.obtain(this.callbackHandler, -1, "[SubAdlibAdView BindPlatform Error] " + AdConfig.getInstance().getPlatformName(key)));
			}
			// e.g. with 3 entries and failCount 0, the first failure makes it 1 and loadNext runs;
			// the third makes it 3, so -2 is sent, the count resets and execution falls through to
			// the backfill below.
			if(++AdViewBase.failCount < this.adEntries.size()) {
				this.loadNext();
				return;
			}
			if(this.callbackHandler != null) {
				this.callbackHandler.sendEmptyMessage(-2);
			}
			AdViewBase.failCount = 0;
		} else {
			AdView3 adView;
			// Keys "7", "77", "-1" and "711" are built-in views; every other key is a platform
			// class created by name.
			if(!key.equals("7") && !key.equals("77") && !key.equals("-1") && !key.equals("711")) {
				adView = this.getOrCreatePlatformView(className);
			} else if(this.width != 0 && this.height != 0) {
				adView = this.getOrCreateAdView(key, this.width, this.height);
			} else {
				adView = this.getOrCreateDefaultAdView(key);
			}
			
			if(adView != null) {
				adView.setAdlibKey(this.adlibKey);
				adView.setPlatformName(AdConfig.getInstance().getPlatformName(key));
				
				final AdView3 platformView = adView;
				try {
					// receives the platform's result: -1 failed, 0 received, 1 ready to show, 2 clicked
					Handler listener = new Handler() {
						
						@Override
						public final void handleMessage(Message msg) {
							// Created inside messageHandler's handleMessage, so it runs on the
							// same Looper as the rest of the rotation.
							AdLogger.getInstance().logInfo(getClass(), "handleMessage : " + pageIndex + " / " + msg.what);
							
							switch(msg.what) {
							case -1:
								try {
									AdlibAdViewContainer container = adContainer;
									// The failing view is hidden only if it is not the one on
									// screen, so a failed refresh of the shown platform leaves it
									// visible.
									if(!container.currentKey.equals(key)) {
										platformView.setVisibility(View.GONE);
										platformView.clearViews();
									}
									if(key.equals("7")) {
										if(startHandler != null) {
											startHandler.sendEmptyMessage(-1);
										}
										if(callbackHandler != null) {
											callbackHandler.sendMessage(Message.obtain(callbackHandler, -1, "ADLIB"));
										}
									} else if(callbackHandler != null) {
										callbackHandler.sendMessage(Message.obtain(callbackHandler, -1, AdConfig.getInstance().getPlatformName(key)));
									}
									// Once every entry has failed in a row, the rotation waits
									// defaultDelay seconds and shows the backfill instead of
									// calling loadNext.
									if(++AdViewBase.failCount >= adEntries.size()) {
										if(callbackHandler != null) {
											callbackHandler.sendEmptyMessage(-2);
										}
										AdViewBase.failCount = 0;
										long now = (new Date()).getTime();
										nextRequestTime = now + defaultDelay * 1000L;
										showBackfill();
										return;
									}
									loadNext();
									return;
								} catch(Exception e) {
									// Any exception here, such as a missing container, still moves
									// the rotation on.
									loadNext();
									break;
								}
							case 0:
								try {
									if(!key.equals(loadedKey)) {
										return;
									}
									// After a success the rotation starts again from the first
									// entry.
									pageIndex = 0;
									if(key.equals("7")) {
										if(startHandler != null) {
											startHandler.sendEmptyMessage(1);
										}
										if(callbackHandler != null) {
											callbackHandler.sendMessage(Message.obtain(callbackHandler, 1, "ADLIB"));
										}
										// Only key "7" reschedules through scheduleNext; other
										// keys keep the time tick set from the entry's delay.
										scheduleNext();
									} else if(callbackHandler != null) {
										callbackHandler.sendMessage(Message.obtain(callbackHandler, 1, AdConfig.getInstance().getPlatformName(key)));
									}
									AdViewBase.failCount = 0;
									// The container switches only when the key changes; a repeat
									// success from the shown platform leaves views as they are.
									if(!currentKey.equals(key)) {
										currentKey = key;
										adContainer.setCurrentView(platformView, key);
										hideBackfill();
									}
									if(!stopOnEmpty) {
										stop();
									}
								} catch(Exception e) {
									
								}
								return;
							case 1:
								try {
									// Ready-to-show is ignored for stale loads and for the
									// platform already current.
									if(!key.equals(loadedKey)) {
										return;
									}
									if(currentKey.equals(key)) {
										return;
									}
									AdlibAdViewContainer container = adContainer;
									if(!container.currentKey.equals(key)) {
										platformView.setVisibility(View.GONE);
										// A view is added to the container only once; attached
										// prevents adding it twice and destroy uses it to detach.
										if(!platformView.attached) {
											if(container.vAlign != null && !container.vAlign.equals("")) {
												platformView.setVAlign(container.vAlign);
											}
											container.addView(platformView);
											platformView.attached = true;
										}
										int size = container.adViews.size();
										if(size > 0) {
											container.bringChildToFront(container.adViews.get(size - 1));
										}
										platformView.setVisibility(View.VISIBLE);
									}
								} catch(Exception e) {
									
								}
								return;
							case 2:
								try {
									if(key.equals("7")) {
										if(callbackHandler != null) {
											callbackHandler.sendMessage(Message.obtain(callbackHandler, 2, "ADLIB"));
											return;
										}
									} else if(callbackHandler != null) {
										callbackHandler.sendMessage(Message.obtain(callbackHandler, 2, AdConfig.getInstance().getPlatformName(key)));
									}
									return;
								} catch(Exception e) {
									break;
								}
							default:
								break;
							}
						}
					};
					// loadedKey is set before load() so a result delivered during load already
					// passes the stale-key check.
					if(platformView != null) {
						platformView.setListener(listener);
						this.loadedKey = key;
						platformView.load();
					}
					return;
				} catch(Exception e) {
					e.printStackTrace();
					return;
				}
			}
			
			// Reached when no view could be made for a known key; it is counted like any other
			// failure.
			if(this.callbackHandler != null) {
				this.callbackHandler.sendMessage(Message.obtain(this.callbackHandler, -1, "[SubAdlibAdView Empty] " + AdConfig.getInstance().getPlatformName(key)));
			}
			if(++AdViewBase.failCount < this.adEntries.size()) {
				this.loadNext();
				return;
			}
			if(this.callbackHandler != null) {
				this.callbackHandler.sendEmptyMessage(-2);
			}
			AdViewBase.failCount = 0;
		}
		
		// Reached only after every entry has failed in a row, since both failure paths return
		// early otherwise.
		this.nextRequestTime = (new Date()).getTime() + this.defaultDelay * 1000L;
		this.showBackfill();
	}
	
	/**
	 * Adds the backfill only if no child is tagged "adlibBackfill" and no AdView3 child is
	 * visible; if backfillView carries that tag, it is never added twice.
	 */
	private void showBackfill() {
		
		if(this.adContainer == null) return;
		
		// check adlib has view
		int adViewCnt = this.adContainer.getChildCount();
		
		for(int i=0;i<adViewCnt;i++) {

			View child = this.adContainer.getChildAt(i);
			String key = (String)child.getTag();
			if(key != null && key.equals("adlibBackfill")) return;
			
			if(child instanceof AdView3 && child != null && child.getVisibility() == View.VISIBLE)
				return;
		}
        if(this.backfillView != null)
        	this.adContainer.addView(this.backfillView);
	}
	
	private void hideBackfill() {
        if(this.backfillView != null)
        	this.adContainer.removeView(this.backfillView);
	}
    
    /**
     * Synchronized so RefreshThread and loadNext cannot take the same entry twice or corrupt
     * pageIndex.
     */
    private synchronized void tick() {
    	long now = (new Date()).getTime();
    	
    	if(now >= this.nextRequestTime) {
    		int nextIndex = this.pageIndex;
    		
    		// With no network it counts an error, retries in five seconds, reports "Network Error"
    		// and shows the backfill.
    		if(!ConfigManager.getInstance().hasNetworkInfo(this.context)) {
    			this.errorCount++;
    			this.nextRequestTime = now + 5000L;
    			if(this.callbackHandler != null) this.callbackHandler.sendMessage(Message.obtain(this.callbackHandler, -1, "Network Error"));
    			this.showBackfill();
    			return;
    		}
    		this.errorCount = 0;
    		
    		// An empty list, or one shorter than pageIndex, only delays the next try by five
    		// seconds.
    		if(this.adEntries.size() <= nextIndex) {
    			this.nextRequestTime = now + 5 * 1000L;
    			return;
    		}
    		
    		if(this.adEntries.size() > nextIndex) {
    			AdEntry entry = this.adEntries.get(nextIndex);
    			
    			// e.g. with delays 10, 20 and 30 and pageIndex 2, currentDelay becomes 30000,
    			// nextIndex 3 equals the size so pageIndex wraps to 0, and the next request is due
    			// 30 s later.
    			this.currentDelay = (long)(entry.delay * 1000);
    			nextIndex++;
    			if(this.adEntries.size() > nextIndex) {
    				this.pageIndex = nextIndex;
    			} else {
    				this.pageIndex = 0;
    			}
    			
    			this.nextRequestTime = now + this.currentDelay;
    			String key = entry.key;
    			
    			if(this.context != null) {
    				// The key travels as the message code; a non-numeric key makes
    				// Integer.parseInt throw out of tick.
    				this.messageHandler.sendEmptyMessage(Integer.parseInt(key));
    			}
       	    	
       	    	// With stopOnEmpty false, polling stops after the request for the last entry is
       	    	// posted.
       	    	if(!this.stopOnEmpty && this.pageIndex == 0) {
       	    		this.stop();
       	    	}
       	    	return;
    		} else {
    			this.pageIndex = 0;
    		}
    	}
    }
}

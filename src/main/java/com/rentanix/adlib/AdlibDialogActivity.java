/*
 * Shows a full-screen ad in its own activity. It shows either an interstitial, built as an
 * AdBannerView from JSON passed in the intent, or a dialog-style BannerView sized to the screen
 * minus margins. onCreate reads the intent extras, builds and wires the view, and posts numbered
 * messages carrying adSource to a callback handler looked up in ConfigManager. onResume re-arms
 * the back-key delay and, for interstitials with an expiry, schedules an automatic finish that
 * onPause cancels. onDestroy tears down the banner's web view.
 */
package com.rentanix.adlib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rentanix.adlib.b.b.ImageLoader;
import com.rentanix.adlib.b.b.e.ImageViewAware;
import com.rentanix.adlib.config.ConfigManager;
import com.rentanix.adlib.banner2.AdBannerView;
import com.rentanix.adlib.dialog.BannerView;
import com.rentanix.adlib.log.AdLogger;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class AdlibDialogActivity extends Activity {
	private String adType;
	private String dialogId;
	private BannerView bannerView;
	private AdBannerView interstitialView = null;
	
	/**
	 * Back presses are swallowed until the runnable posted in onResume sets this after
	 * backDelaySec.
	 */
	private boolean backEnabled = false;
	boolean adClicked = false;
	/**
	 * Read from the "backSec" extra and passed unchanged as the postDelayed delay, which Handler
	 * treats as milliseconds.
	 */
	private int backDelaySec = 0;
	private ImageView closeButton;
	private Handler callbackHandler = null;
	/**
	 * Sent as the message object of every callback: "HOUSE" when the isHouse extra is true,
	 * otherwise "ADLIBr".
	 */
	private String adSource = "ADLIBr";

	/**
	 * Auto-finish timer posted in onResume and removed in onPause, so it never fires while the
	 * activity is paused.
	 */
	private Handler dismissHandler;
	private Runnable dismissRunnable;
	
	/**
	 * Integer division truncates; e.g. 1080 px at density 3.0 gives 360 dp.
	 */
	private int pxToDp(int px) {
		return (int) (px / Float.valueOf(getResources().getDisplayMetrics().density));
    }
	
	/**
	 * Fades the visible ad out over 200 ms and finishes only after the same 200 ms, so the
	 * animation can play; for an interstitial with no view it just waits, then finishes.
	 */
	protected final void dismiss() {
		final Animation a = new AlphaAnimation(1.00f, 0.00f);
		a.setDuration(200);

		if(adType.equals("interstitial")){
			if(this.interstitialView!=null){
				this.interstitialView.setAnimation(a);
				this.interstitialView.setVisibility(android.view.View.GONE);
			}
		}else{
			bannerView.setAnimation(a);
			bannerView.setVisibility(android.view.View.GONE);
		}
		
        new Handler().postDelayed(new Runnable(){
           public void run() {
        	   finish();
           }
        }, 200);
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
	private boolean preload = false;
	private String mediaKey = null;

	/**
	 * Only mode 21 builds an interstitial view; for any other mode interstitialView stays null,
	 * the bindAd call throws inside the try, resultBind stays false and the activity ends up
	 * finishing.
	 */
	private int adMode = 0;
	
	/**
	 * When true, onDestroy resets ConfigManager.
	 */
	private boolean exitPosition = false;
	
	/**
	 * expTime is a lifetime in milliseconds from the intent; expireTime is the absolute deadline
	 * derived from it at the end of onCreate.
	 */
	private long expTime = 0;
	private long expireTime = 0;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.adType = this.getIntent().getStringExtra("type");
		this.dialogId = this.getIntent().getStringExtra("did");

		boolean isHouseInters = this.getIntent().getBooleanExtra("isHouse", false);
		this.adSource = isHouseInters ? "HOUSE" : "ADLIBr";

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// With no type, a dialog id alone is enough to show a dialog; with neither, the activity
		// finishes immediately.
		if(this.adType==null){
			if(this.dialogId!=null){
				this.adType = "dialog";
			}else{
				finish();
				if (this.callbackHandler != null) {
					this.callbackHandler.sendMessage(Message.obtain(this.callbackHandler, 8527, this.adSource));
				}
				return;
			}
		}
		
		if(this.adType.equals("interstitial")){
			
			this.preload = this.getIntent().getBooleanExtra("preload", false);
			this.adMode = this.getIntent().getIntExtra("adMode", 0);
			
			String adData = this.getIntent().getStringExtra("data");
			this.mediaKey = this.getIntent().getStringExtra("mediaKey");
			
			String amc = this.getIntent().getStringExtra("amc");
			String position = this.getIntent().getStringExtra("position");
			this.expTime = this.getIntent().getLongExtra("expTime", 0);
			// Start and exit placements record today's date as yyyyMMdd under inters_display_date
			// for the media key, and get no callback handler.
			if(position!=null && (position.equals("@start") || position.equals("@exit"))){
				if(position.equals("@exit")){
					this.exitPosition = true;
				}
				if(this.mediaKey!=null){
					SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
					ConfigManager.getInstance().putString(this, "inters_display_date", this.mediaKey, format.format(new Date()));
				}
			}else{
				if(amc!=null){
					if(preload) {
						this.callbackHandler = ConfigManager.getInstance().getHandler(amc + "_preload");
					}else{
						this.callbackHandler = ConfigManager.getInstance().getHandler(amc);
					}
				}
			}

			boolean resultBind = false;
			if(adData!=null){
				JSONObject ad = null;
				try {
					// Mode 21 locks portrait before the view is built, so it lays out in that
					// orientation.
					if (this.adMode == 21) {
						this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						
						interstitialView = new AdBannerView(this, mediaKey);
						ad = new JSONObject(adData);
					}
					resultBind = interstitialView.bindAd(ad);
				} catch (Exception e) {
				}
			}
			
			// On a failed bind the view is released and nulled, which sends the later branch down
			// the finish path.
			if(resultBind){
				
				if (this.adMode == 21) {
					if(this.interstitialView!=null){
						if (this.adMode == 21) {
							this.interstitialView.layoutToMax(true);
							this.interstitialView.loadContent();
						}
					
						this.interstitialView.setAdClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								adClicked = true;

								if (callbackHandler != null) {
									AdlibDialogActivity.this.callbackHandler.sendMessage(Message.obtain(AdlibDialogActivity.this.callbackHandler, 2, adSource));
								}
							}
						});
					}

		            WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
		            wmlp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		            wmlp.dimAmount = 0.85f;
		            getWindow().setAttributes(wmlp);
		            
				}

				this.backDelaySec = this.getIntent().getIntExtra("backSec", 0);
				
			}else{
				if(interstitialView!=null){
					interstitialView.release();
					interstitialView = null;
				}
			}
		}else{
            // Dialogs get a lighter dim, 0.7, than interstitials, 0.85.
            WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
            wmlp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            wmlp.dimAmount = 0.7f;
            getWindow().setAttributes(wmlp);
		}

		// Margins are picked from raw pixel sizes but subtracted from dp sizes; e.g. 1080x1920 px
		// at density 3 gives dW 80 and dH 100, so w = 360-80 = 280 and h = 640-100 = 540.
		if(!this.adType.equals("interstitial")){
			int absWidth = ConfigManager.getInstance().getScreenWidth(this);
			int absHeight = ConfigManager.getInstance().getScreenHeight(this);
			
			int dW = 0;
			int dH = 0;
			
			if(absWidth>=1000){
				dW = 80;
			}else if(absWidth>=700){
				dW = 50;
			}else{
				dW = 25;
			}
			
			if(absHeight>=1000){
				dH = 100;
			}else if(absHeight>=700){
				dH = 70;
			}else{
				dH = 40;
			}
			
			int w = pxToDp(absWidth) - dW;
			int h = pxToDp(absHeight) - dH;
			

			// If AdConfig does not report the dialog as ready, bannerView stays null and the
			// activity finishes below.
			if(AdConfig.getInstance().isDialogReady(dialogId)){
				bannerView = new BannerView(this, this.adType, this.dialogId, w, h);
			}
		}

		// Receives actions from BannerView: 10 fades out and closes, 20 opens the URL with a plain
		// VIEW intent, and 30 and 40 add the BROWSABLE category; adClicked is set only when
		// startActivity succeeds, and failures are swallowed.
		final Handler adHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String url;
				Intent intent;
				try {
					switch(msg.what){
						case 10:
							dismiss();
							break;
						case 20:
							url = (String) msg.obj;
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							try{
								startActivity(intent);
								adClicked = true;
							}catch(Exception e){
							}
							break;
						case 30:
						case 40:
							url = (String) msg.obj;
							intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							intent.addCategory(Intent.CATEGORY_BROWSABLE);
							intent.setData(Uri.parse(url));
							try{
								startActivity(intent);
								adClicked = true;
							}catch(Exception e){
							}
							break;
					}
				} catch (Exception e) {
				}
			}
		};
		
		if(this.adType.equals("interstitial")){
			if(interstitialView != null){
				closeButton = new ImageView(this);										 
																	 
				// Close button is a 32 dp square pinned top-right with 20 dp margins.
				FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(ConfigManager.getInstance().dpToPx(this, 32), ConfigManager.getInstance().dpToPx(this, 32));
				closeLp.gravity = android.view.Gravity.RIGHT;
				closeLp.topMargin = ConfigManager.getInstance().dpToPx(this, 20);
				closeLp.rightMargin = ConfigManager.getInstance().dpToPx(this, 20);
				closeButton.setLayoutParams(closeLp);
				try {
					ImageLoader.getInstance().displayImage("assets://adlib/adlib_btn_close.png", new ImageViewAware(closeButton), null);
				} catch (Exception e) {
					AdLogger.getInstance().logException(ConfigManager.getInstance().getClass(), e);
				}
				
				// Dims the button to half alpha while pressed and restores it on release;
				// returning false lets the click listener still fire.
				closeButton.setOnTouchListener(new android.view.View.OnTouchListener(){
					public boolean onTouch(View v, MotionEvent event) {
						
						switch (event.getAction() & MotionEvent.ACTION_MASK) {
							case MotionEvent.ACTION_DOWN:
								v.setAlpha(0.5f);
								break;
							case MotionEvent.ACTION_UP:
								v.setAlpha(1.0f);
								break;
							default:
								break;
						}
						return false;
					}
				});
				
				closeButton.setOnClickListener(new android.view.View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// Same fade-then-finish as dismiss(), acting on the interstitial view,
						// which exists only in mode 21.
						if (adMode == 21) {
							final Animation a = new AlphaAnimation(1.00f, 0.00f);
							a.setDuration(200);
							interstitialView.setAnimation(a);
							interstitialView.setVisibility(android.view.View.GONE);
					        new Handler().postDelayed(new Runnable(){
					           public void run() {
					           	finish();
					           }
					        }, 200);
						}
					   }
					}
				);
				// Adding the button as a child of the ad view keeps it drawn over the ad content.
				interstitialView.addView(closeButton);
				
				setContentView(interstitialView, new ViewGroup.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
				
				// Brief fade-in from 0.5 to full alpha over 100 ms when the interstitial appears.
				AlphaAnimation appearAnimation  = new AlphaAnimation(0.5f, 1.0f); 
				appearAnimation.setDuration(100);
				
				AnimationSet set = new AnimationSet(false); 
				set.addAnimation(appearAnimation); 

				interstitialView.setAnimation(set);
			}else{
				finish();
				if (this.callbackHandler != null) {
					this.callbackHandler.sendMessage(Message.obtain(this.callbackHandler, 8527, this.adSource));
				}
			}
		}else{
			if(bannerView != null){
				bannerView.setHandler(adHandler);
				setContentView(bannerView, new ViewGroup.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
			}else{
				finish();
				if (this.callbackHandler != null) {
					this.callbackHandler.sendMessage(Message.obtain(this.callbackHandler, 8527, this.adSource));
				}
			}
		}
		
		if(this.adType.equals("interstitial")){
			if (this.callbackHandler != null) {
				this.callbackHandler.sendMessage(Message.obtain(this.callbackHandler, 8528, this.adSource));
			}
			
			// E.g. expTime 30000 sets the deadline 30 s after creation, however long the activity
			// is later paused.
			if(this.expTime>0) {
				this.expireTime = new Date().getTime() + this.expTime;
			}
		}
	}

	@Override
	protected void onDestroy() {
		try{
			// Removes and destroys the web view so it does not outlive the activity; each step is
			// wrapped so a failure cannot skip super.onDestroy.
			if(this.bannerView != null){
				BannerView bannerView = this.bannerView;
				// Detach and destroy the banner's web view
				if(bannerView.webViewRef != null){
					bannerView.removeView(bannerView.childView);
					if(bannerView.webViewRef.get() != null){
						bannerView.removeView(bannerView.webViewRef.get());
						bannerView.webViewRef.get().removeAllViews();
						bannerView.webViewRef.get().destroy();
						bannerView.webViewRef.clear();
					}
					bannerView.childView = null;
					bannerView.webViewRef = null;
				}
			}
		}catch(Exception e){
		}
		
		try{
			if(this.exitPosition){
				ConfigManager.getInstance().reset();
			}
		}catch(Exception e){
		}
		
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back is always consumed, so the activity can close only through dismiss() once
				// the delay has passed.
				if(this.backEnabled){
					dismiss();
				}
				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	protected void onPause(){
		// Stops the pending auto-finish; onResume reposts it with only the time remaining.
		if(this.adType.equals("interstitial")){
			try {
				if (this.dismissHandler != null) {
					this.dismissHandler.removeCallbacks(this.dismissRunnable);
				}
			} catch (Exception e) {
			}
		}

		// Only a real exit, not a plain pause, reports 8527 for interstitials.
		if(this.isFinishing()){
			if (this.adType.equals("interstitial")) {
				try {
					if (this.callbackHandler != null) {
						this.callbackHandler.sendMessage(Message.obtain(this.callbackHandler, 8527, this.adSource));
					}
				} catch (Exception e) {
				}
			}
		}

		super.onPause();
	}
	
	@Override
	protected void onResume(){
		try{
			// Reset on every resume, so the back delay restarts each time the activity returns.
			this.backEnabled = false;
			new Handler().postDelayed(new Runnable(){
				public void run() {
					backEnabled = true;
				}
			}, backDelaySec);
		}catch(Exception e){
		}

		super.onResume();

		if(this.adType.equals("interstitial")){
			if(this.expTime>0) {
				final long curTime = new Date().getTime();
				// E.g. a 30 s deadline resumed 12 s after creation gives 18000 ms; a deadline
				// already passed finishes at once.
				final long delay = this.expireTime - curTime;
				if(delay > 0) {
					this.dismissRunnable = new Runnable() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									finish();
								}
							});
						}
					};

					this.dismissHandler = new Handler();
					this.dismissHandler.postDelayed(this.dismissRunnable, delay);
				}else{
					finish();
				}
			}else{
				// Without an expiry, coming back after a click closes the interstitial.
				if(this.adClicked){
					finish();
				}
			}
		}
		
    }

}

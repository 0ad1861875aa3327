/*
 * Runs up to three interstitial ad providers side by side, gmsInterstitial, tadInterstitial and
 * adlibInterstitial, each built only when its globals flag is on. After an ad is closed, its
 * provider loads another one, and tadInterstitial retries a no-fill every five seconds. When
 * closeRequested is set, the next close calls closeAds instead, which lets every provider go and
 * finishes the host activity. Callers try providers through the show methods, and each reports
 * whether an ad was shown.
 */
package kr.co.cyvaria.chat;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.rentanix.adlib.AdUnit;
import com.skplanet.tad.AdInterstitial;
import com.skplanet.tad.AdInterstitialListener;
import com.skplanet.tad.AdRequest;

import java.util.Timer;
import java.util.TimerTask;

public final class InterstitialAdManager {
   Activity activity;
   int adCount = 0;
   AdInterstitial tadInterstitial;
   AdUnit adlibInterstitial;
   com.google.android.gms.ads.InterstitialAd gmsInterstitial;
   /**
    * When true, the next ad close from any provider tears all providers down and finishes the
    * activity instead of loading another ad.
    */
   boolean closeRequested = false;
   com.google.android.gms.ads.AdRequest gmsAdRequest;
      private com.google.android.gms.ads.AdListener adListener = new com.google.android.gms.ads.AdListener() {
         public void onAdLoaded() { }

         public void onAdFailedToLoad(int errorCode) { }

         // Reuses the same gmsAdRequest to load the next ad, so one can be ready for the next
         // show.
         public void onAdClosed() {
            if (closeRequested) {
               gmsInterstitial = null;
               closeAds();
            } else {
               if (gmsInterstitial != null) {
                  gmsInterstitial.loadAd(gmsAdRequest);
               }
            }
         }
      };

   Timer retryTimer;
   /**
    * Counts no-fill retries over the object's life and is never reset here, so at most 100 retries
    * happen in total.
    */
   int retryCount = 0;
   private AdInterstitialListener interstitialListener = new AdInterstitialListener() {
            // Reloads on dismiss so the next show finds an ad; if the reload throws, the ad is
            // destroyed and dropped, so later calls skip this provider.
            @Override
            public void onAdDismissScreen() {
               if (closeRequested) {
                  closeAds();
               } else {
                  if (tadInterstitial != null) {
                     try {
                        tadInterstitial.loadAd(null);
                     } catch (Exception e) {
                        e.printStackTrace();
                        tadInterstitial.destroyAd();
                        tadInterstitial = null;
                     }
                  }
               }
            }

            @Override
            public void onAdFailed(AdRequest.ErrorCode error) {
               // Only NO_FILL is retried. For example, with retryCount at 99 one more retry is
               // scheduled and the count reaches 100, after which the next failure destroys the
               // ad. Any other error code destroys it at once.
               if (error == AdRequest.ErrorCode.NO_FILL
                  && tadInterstitial != null && retryCount < 100) {
                  // A new Timer per retry, ended once its task has run. retryTimer keeps the
                  // latest one so onAdLoaded can cancel it while it is pending.
                  final Timer timer = new Timer();
                  retryTimer = timer;
                  retryTimer.schedule(
                     new TimerTask() {
                        @Override
                        public void run() {
                           // Checked again because a failed load or closeAds may have dropped the
                           // ad during the 5 s wait.
                           if (tadInterstitial != null) {
                              try {
                                 tadInterstitial.loadAd(null);
                              } catch (Exception e) {
                                 e.printStackTrace();
                                 tadInterstitial.destroyAd();
                                 tadInterstitial = null;
                              }
                           }
                           timer.cancel();
                           retryTimer = null;
                        }
                     }, 5000); // 5 seconds
                  retryCount++;
               } else {
                  if (tadInterstitial != null) {
                     tadInterstitial.destroyAd();
                     tadInterstitial = null;
                  }
               }
            }

            @Override
            public void onAdLeaveApplication() { }

            @Override
            public void onAdLoaded() {
               // Cancels a pending retry, since a load has already succeeded.
               if (retryTimer != null) {
                  retryTimer.cancel();
               }
            }

            @Override
            public void onAdPresentScreen() { }

            @Override
            public void onAdWillLoad() { }
         };

   public InterstitialAdManager(Activity activity) {
      this.activity = activity;

      if (globals.adlibInterstitialEnabled) {
         adlibInterstitial = new AdUnit(globals.adlibKey);
         adlibInterstitial.setup(this.activity);

         adlibInterstitial.testMode = globals.adlibTestMode;
         adlibInterstitial.setInterstitialHandler(new Handler() {
               public void handleMessage(Message msg) {
                  String data;
                  switch (msg.what) {
                     case 8526: { // all ads failed
                        data = "";
                        Log.d("ADLIBr", "[Interstitial] All Failed.");
                        break;
                     }
                     case -1: { // ad failed
                        data = (String) msg.obj;
                        Log.d("ADLIBr", "[Interstitial] onFailedToReceiveAd " + data);
                        break;
                     }
                     case 1: { // got ad
                        data = (String) msg.obj;
                        Log.d("ADLIBr", "[Interstitial] onReceiveAd " + data);
                        break;
                     }
                     case 8527: { // user pressed close
                        data = (String) msg.obj;
                        Log.d("ADLIBr", "[Interstitial] onClosedAd " + data);
                        // Same close rule as the other providers: tear down when closeRequested,
                        // otherwise preload the next ad.
                        if (closeRequested) {
                           closeAds();
                        } else {
                           adlibInterstitial.preload();
                        }
                        break;
                     }
                  }
               }
         });
      }

      if (globals.adMobInterstitialEnabled) {
         gmsInterstitial = new com.google.android.gms.ads.InterstitialAd(this.activity);
         gmsInterstitial.setAdUnitId(globals.adMobUnitId);
         gmsInterstitial.setAdListener(adListener);
         gmsAdRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
         // Loads at once so an ad can be ready by the first show; tadInterstitial below is only
         // configured, and its loading starts from reloadAd.
         gmsInterstitial.loadAd(gmsAdRequest);
      }

      if (globals.tadInterstitialEnabled) {
         tadInterstitial = new AdInterstitial(activity);
         tadInterstitial.setClientId(globals.tadClientId);
         tadInterstitial.setSlotNo(3);
         // Auto-close is off both on idle and after the user leaves the app, so the ad stays until
         // it is dismissed.
         tadInterstitial.setAutoCloseWhenNoInteraction(false);
         tadInterstitial.setAutoCloseAfterLeaveApplication(false);
         tadInterstitial.setListener(interstitialListener);
      }
   }

   /**
    * Starts a tadInterstitial load whose outcome arrives through interstitialListener. A throw is
    * only logged and the ad is kept, unlike the listener paths, which drop it.
    */
   public void reloadAd() {
      if (tadInterstitial != null) {
         try {
            tadInterstitial.loadAd(null);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Unlike showTadIfReady, this discards tadInterstitial when it is not ready or showing throws;
    * after that, every TAD call and listener reload skips it.
    */
   boolean tryShowTad() {
      if (tadInterstitial != null) {
         if (tadInterstitial.isReady()) {
            try {
               tadInterstitial.showAd();
               return true;
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
         // either the ad is not ready or something went wrong with showing the ad
         // if interstitial is not ready then discard it.
         tadInterstitial = null;
      }
      return false;
   }

   /**
    * Leaves tadInterstitial in place when it is not ready, so a load still in flight can be shown
    * on a later call.
    */
   boolean showTadIfReady() {
      if (tadInterstitial != null && tadInterstitial.isReady()) {
         try {
            tadInterstitial.showAd();
            return true;
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
      return false;
   }

   /**
    * When no ad is ready, starts a preload and returns false, so a later call can show the loaded
    * ad.
    */
   boolean showAdlib() {
      if (adlibInterstitial != null) {
         if (adlibInterstitial.isAdReady()) {
            adlibInterstitial.showNow();
            return true;
         } else {
            adlibInterstitial.preload();
         }
      }
      return false;
   }

   /**
    * Same as showAdlib, but any exception from the library is logged and reported as false.
    */
   boolean safeShowAdlib() {
      if (adlibInterstitial != null) {
         try {
            return showAdlib();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
      return false;
   }

   /**
    * Lets every provider go and then finishes the host activity. adlibInterstitial is released but
    * keeps its reference, so the show methods must not be called after this.
    */
   void closeAds() {
      gmsInterstitial = null;
      if (tadInterstitial != null) {
         tadInterstitial.destroyAd();
         tadInterstitial = null;
      }
      if (adlibInterstitial != null) {
         adlibInterstitial.release();
      }
      activity.finish();
   }
}

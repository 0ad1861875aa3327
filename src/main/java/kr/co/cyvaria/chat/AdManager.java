/*
 * Places up to three banner networks (AdMob, T ad, Adlib) into the host activity's layout, chosen
 * by flags in globals, and switches visibility so that normally only one network is on screen. The
 * constructor sets them up in that order. Each later enabled network pauses and hides the earlier
 * ones. At run time the T ad listener and the Adlib handler read the shared view fields to swap
 * banners: a received ad hides its rivals, and a failure hands the slot back. The host forwards
 * lifecycle events through pauseAds, resumeAds and destroyAds.
 */
package kr.co.cyvaria.chat;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.rentanix.adlib.AdlibAdViewContainer;
import com.rentanix.adlib.AdUnit;
import com.skplanet.tad.AdListener;
import com.skplanet.tad.AdRequest;
import com.skplanet.tad.AdView;

public final class AdManager {

  /**
   * Each ad field stays null while its network is disabled, and is nulled again by destroyAds;
   * every method checks for null before use.
   */
  com.google.android.gms.ads.AdView adMobView;
  AdUnit adlibBanner;
  AdlibAdViewContainer adlibContainer;
  AdView skAdView;

  private Activity activity;

  /**
   * Swaps the T ad view and the AdMob view. A loaded T ad is shown and AdMob is paused and hidden;
   * a failed T ad is hidden and AdMob is resumed as the fallback. It is attached only when T ad is
   * enabled, so skAdView is set whenever it fires.
   */
  private AdListener adListener = new AdListener() {

    public final void onAdClicked() {}
    public final void onAdDismissScreen() {}
    public final void onAdExpandClosed() {}
    public final void onAdExpanded() {}

    public final void onAdFailed(AdRequest.ErrorCode errorCode) {

      if (skAdView.getVisibility() == View.VISIBLE) skAdView.setVisibility(View.GONE);
      // isShown also looks at ancestor visibility, so resume runs only when the AdMob banner is
      // not already on screen.
      if (adMobView != null && adMobView.isShown() == false) {
        adMobView.setVisibility(View.VISIBLE);
        adMobView.resume();
      }
    }

    public final void onAdLeaveApplication() {}

    public final void onAdLoaded() {

      if (skAdView.getVisibility() != View.VISIBLE) skAdView.setVisibility(View.VISIBLE);
      if (adMobView != null && adMobView.isShown() == true) {
        adMobView.pause();
        adMobView.setVisibility(View.GONE);
      }
    }

    public final void onAdPresentScreen() {}
    public final void onAdResizeClosed() {}
    public final void onAdResized() {}
    public final void onAdWillLoad() {}
  };

  /**
   * resourceID must name a RelativeLayout in the activity's current content view; both the AdMob
   * and T ad views are added to it. The Adlib container is instead looked up by the fixed id
   * R.id.adlib_ads.
   */
  public AdManager(Activity activ, int resourceID) {

    activity = activ;
    if (globals.adMobBannerEnabled) {

      adMobView = new com.google.android.gms.ads.AdView(activity);
      adMobView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
      adMobView.setAdUnitId(globals.adMobUnitId);
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      params.addRule(RelativeLayout.CENTER_HORIZONTAL);
      ((RelativeLayout)activ.findViewById(resourceID)).addView(adMobView, params);
      adMobView.setVisibility(View.VISIBLE);

      com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
      adMobView.loadAd(adRequest);
    }
    else {
      if (adMobView != null) {
        adMobView.setVisibility(View.GONE);
        adMobView.destroy();
        adMobView = null;
      }
    }

    if (globals.tadBannerEnabled) {

      // T ad takes priority at startup: AdMob stays loaded but paused and hidden until the T ad
      // listener reports a failure.
      if (adMobView != null) {
        adMobView.pause();
        adMobView.setVisibility(View.GONE);
      }

      this.skAdView = new AdView(activ);
      this.skAdView.setClientId(globals.tadClientId);  // <---- 발급키 입력 (필수)
      this.skAdView.setSlotNo(2);                    // <---- 슬롯 번호 설정

      this.skAdView.setAnimationType(AdView.AnimationType.ROTATE3D_180_VERTICAL);  // 광고 애니메이션 설정
      this.skAdView.setRefreshInterval(20);  // 광고 자동 갱신 설정(광고 갱신 시기 - 20초)
      this.skAdView.setUseBackFill(true);    // 백필 광고 사용
      this.skAdView.setTestMode(false);  // 테스트 모드 설정(true:테스트, false:실사용)

      this.skAdView.setVisibility(View.VISIBLE);

      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      params.addRule(RelativeLayout.CENTER_HORIZONTAL);
      ((RelativeLayout)activ.findViewById(resourceID)).addView(skAdView, params);

      // The listener is attached after the view is in the layout, so its first callback can change
      // visibility straight away.
      this.skAdView.setListener(adListener);
    }
    else {
      if (this.skAdView != null) {
        this.skAdView.setVisibility(View.GONE);
        this.skAdView.destroyAd();
        this.skAdView = null;
      }
    }

    if (globals.adlibBannerEnabled) {

      // Adlib takes priority over both others: T ad is stopped, not just hidden, and AdMob is
      // paused.
      if (skAdView != null) {
        skAdView.stopAd();
        skAdView.setVisibility(View.GONE);
      }
      if (adMobView != null) {
        adMobView.pause();
        adMobView.setVisibility(View.GONE);
      }

      adlibBanner = new AdUnit(globals.adlibKey);
      adlibBanner.setup(activity);
      adlibBanner.testMode = globals.adlibTestMode;

      // Message codes: 1 means a banner arrived, -1 means one source failed, -2 means all failed.
      // Any other code, or an exception while reading msg.obj, counts as not received.
      adlibBanner.setBannerHandler(new Handler() {
        public final void handleMessage(Message msg) {

          // true only when the adlib banner was received
          boolean isReceived = true;

          try {
            switch (msg.what) {

              case 1: {

                isReceived = true;
                Log.i("ADLIBr", "[Banner] onReceiveAd " + (String)msg.obj);
                break;
              }
              case -1: {

                isReceived = false;
                Log.i("ADLIBr", "[Banner] onFailedToReceiveAd " + (String)msg.obj);
                break;
              }
              case -2: {

                isReceived = false;
                Log.i("ADLIBr", "[Banner] All Failed.");
                break;
              }
              default: isReceived = false; break;
            }
          } catch (Exception e) {
            isReceived = false;
          }

          if (isReceived) {

            if (skAdView != null) {
              skAdView.stopAd();
              skAdView.setVisibility(View.GONE);
            }

            if (adMobView != null) {
              adMobView.pause();
              adMobView.setVisibility(View.GONE);
            }

            if (adlibContainer.getVisibility() != View.VISIBLE) {
              adlibContainer.setVisibility(View.VISIBLE);
            }
          }
          else if (adlibContainer.getVisibility() == View.VISIBLE) {
            adlibContainer.setVisibility(View.GONE);

            if (skAdView != null) {
              try {
                // Restarts T ad so it can fill the slot. Its listener then chooses between T ad
                // and AdMob based on whether the load succeeds.
                skAdView.loadAd(null);
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          }
        }
      });

      // The handler reads adlibContainer, which is assigned here before start(), so banner
      // messages find the field set.
      adlibContainer = (AdlibAdViewContainer)activ.findViewById(R.id.adlib_ads);
      adlibContainer.setVisibility(View.VISIBLE);
      adlibBanner.start();
    }
  }

  /**
   * Only AdMob and Adlib follow the activity lifecycle here; T ad is controlled separately through
   * stopSkAd and reloadSkAd.
   */
  public final void pauseAds() {

    if (adMobView != null) adMobView.pause();
    if (adlibBanner != null) adlibBanner.pause(activity);

    return;
  }

  public final void resumeAds() {

    if (adMobView != null) adMobView.resume();
    if (adlibBanner != null) adlibBanner.resume(activity);

    return;
  }

  public final void reloadSkAd() {

    if (skAdView != null) {
      try {
        skAdView.loadAd(null);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return;
  }

  public final void stopSkAd() {

    if (skAdView != null) skAdView.stopAd();
    return;
  }

  /**
   * Fields are nulled after teardown, so a second call, or a later pause or resume, does nothing.
   */
  public final void destroyAds() {

    if (adMobView != null) {
      adMobView.destroy();
      adMobView.setVisibility(View.GONE);
      adMobView = null;
    }
    if (skAdView != null) {
      skAdView.destroyAd();
      skAdView.setVisibility(View.GONE);
      skAdView = null;
    }
    if (adlibBanner != null) {
      adlibContainer.setVisibility(View.GONE);
      adlibBanner.release();
      adlibBanner = null;
    }

    return;
  }
}

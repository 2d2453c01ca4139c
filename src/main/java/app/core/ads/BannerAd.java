/*
 * Shows a single AppLovin MAX banner along the bottom of the screen and tells the game when it is
 * shown, clicked or closed. init stores the activity and an optional container, creates the
 * MaxAdView, starts its load, then works out the banner size. Two flags decide visibility: hidden
 * is true while the view has no loaded ad, and dismissed is true while the game has not asked for
 * the banner. show() and onAdLoaded both go through updateVisibility, which does all view work on
 * the UI thread and attaches the view to a parent the first time it is made visible.
 */
package app.core.ads;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import app.core.analytics.AdEventTracker;
import app.core.log.SdkLogger;

import cn.net.solvono.sharetracesdk.TaichiTool;
import cn.net.solvono.sharetracesdk.bridge.SDKCallbackManager;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;

/**
 * sharetrace
 * <p>
 * Manage the banner ad
 */
public class BannerAd {
    private static final String TAG = "ShareTraceBannerAd";
    /**
     * Created eagerly; every caller shares this one instance and its state through getInstance().
     */
    private static BannerAd instance = new BannerAd();

    private Activity activity = null;
    private ViewGroup container = null;
    /**
     * Null until loadBanner succeeds; hideBanner and updateVisibility do nothing while it is null.
     */
    private MaxAdView adView;
    /**
     * Stays empty until setUnitId; loadBanner builds no view while it is empty, so setUnitId must
     * come before init.
     */
    private String unitId = "";
    /**
     * True while the current view has no loaded ad; set for each new view and after a failed load,
     * cleared in onAdLoaded.
     */
    private boolean hidden = true;
    /**
     * True until show() is called, and again after hideBanner(); while false, the banner should
     * appear.
     */
    private boolean dismissed = true;

    //Banner width
    private int width;
    //Banner height
    private int height;

    private BannerAd() {}

    /**
     * Builds a new MaxAdView for unitId on the stored activity, wires its listeners and starts a
     * load; the view is not attached to any parent here.
     */
    private void loadBanner(){
        if (TextUtils.isEmpty(unitId)) {
            SdkLogger.getInstance().logError(TAG, "unit is is empty");
            return;
        }
        // The new view has no ad until onAdLoaded, so a show() call made before then waits for it.
        hidden = true;
        // banner ad listener
        adView = new MaxAdView(unitId, activity);
        adView.setListener(new MaxAdViewAdListener() {
            @Override
            public void onAdExpanded(MaxAd ad) {
                SdkLogger.getInstance().logError(TAG, "onAdExpanded:" + ad.getAdUnitId());
                AdEventTracker.getInstance().trackAdImpression("banner_onAdExpanded",ad);
            }

            @Override
            public void onAdCollapsed(MaxAd ad) {
                SdkLogger.getInstance().logError(TAG, "onAdCollapsed:" + ad.getAdUnitId());
                AdEventTracker.getInstance().trackAdImpression("banner_onAdCollapsed",ad);
            }

            @Override
            public void onAdLoaded(MaxAd ad) {
                SdkLogger.getInstance().logError(TAG, "onAdLoaded--" + ad.getAdUnitId());
                hidden = false;
                // show the banner only if showing was already requested
                if (!dismissed) {
                    // Passing true keeps updateVisibility from sending onBannerShow. For example,
                    // show() while hidden only sets the view GONE; when the ad later loads, this
                    // call attaches and reveals it without that callback.
                    updateVisibility(true);
                }
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                AdEventTracker.getInstance().trackAdImpression("banner_onAdHidden",ad);
                SdkLogger.getInstance().logError(TAG, "onAdHidden:" + ad.getAdUnitId());
                // A banner hidden by the SDK is treated as a close: the view goes GONE, dismissed
                // is set and the game gets onBannerClose.
                hideBanner();
            }

            @Override
            public void onAdClicked(MaxAd ad) {
                AdEventTracker.getInstance().trackAdImpression("banner_onAdClicked",ad);
                SdkLogger.getInstance().logError(TAG, "onAdClicked:" + ad.getAdUnitId());
                // Clicks reach the game as onBannerClicked with an empty payload.
                SDKCallbackManager.getInstance().callbackToGame("onBannerClicked","");
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                if (error != null) {
                    AdEventTracker.getInstance().trackAdError("banner_onAdLoadFailed",error);
                    SdkLogger.getInstance().logError(TAG, "load_failed--" + adUnitId + "::" + error.getCode() + "::" + error.getMessage()+"::"+error.getAdLoadFailureInfo());
                }
                // A failed load leaves hidden set, so a later show() keeps the view GONE; no new
                // load is started here.
                hidden = true;
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                AdEventTracker.getInstance().trackAdImpression("banner_onAdDisplayed",ad);
                SdkLogger.getInstance().logError(TAG, "onAdDisplayed:" + ad.getAdUnitId());
                // Each displayed banner is reported to TaichiTool as an impression, and its
                // revenue goes to both the threshold and total reports.
                TaichiTool.getInstance().reportImpression(ad);
                TaichiTool.getInstance().reportThreshold(ad.getRevenue());
                TaichiTool.getInstance().reportTotal(ad.getRevenue());
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                if (error != null) {
                    AdEventTracker.getInstance().trackAdError("banner_onAdDisplayFailed",error);
                    SdkLogger.getInstance().logError(TAG, "onAdDisplayFailed:" + ad.getAdUnitId() + "::" + error.getCode() + "::" + error.getMessage() + "::" + error.getWaterfall());
                }
            }
        });
        adView.loadAd();
        adView.setRevenueListener(new MaxAdRevenueListener() {
            @Override
            public void onAdRevenuePaid(MaxAd ad) {
                SdkLogger.getInstance().logError(TAG, "onAdRevenuePaid:" + ad.getAdUnitId());
                AdEventTracker.getInstance().trackAdImpression("banner_onAdRevenuePaid",ad);
            }
        });
    }

    /**
     * set banner ad unit id
     *
     * @param unitId unit id
     */
    public BannerAd setUnitId(String unitId) {
        this.unitId = unitId;
        return this;
    }

    /**
     * show banner ad
     */
    public void show() {
        dismissed = false;
        // Passing false lets updateVisibility send onBannerShow, but only when this call is the
        // one that first attaches the view.
        updateVisibility(false);
    }

    /**
     * hide banner ad
     */
    public void hideBanner() {
        if (adView != null) {
            // The flag change, visibility and callback run on the UI thread; when called from
            // another thread they happen later, so dismissed may still be false when this returns.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissed = true;
                    adView.setVisibility(View.GONE);
                    SDKCallbackManager.getInstance().callbackToGame("onBannerClose","");
                }
            });
        }
    }

    public static BannerAd getInstance() {
        return instance;
    }

    private boolean hasActivity() {
        return activity != null;
    }

    /**
     * Must run after setUnitId; calling it again builds a fresh view and load and replaces the
     * adView reference.
     */
    public void init(Activity activity,ViewGroup container){
        this.activity = activity;
        this.container = container;
        loadBanner();
        // Full screen width in pixels; the height is 90 dp on tablets and 50 dp otherwise,
        // converted to pixels. Both are read only when the view is first attached inside
        // updateVisibility.
        width = activity.getResources().getDisplayMetrics().widthPixels;
        height =  AppLovinSdkUtils.dpToPx(activity, AppLovinSdkUtils.isTablet(activity) ? 90 : 50);
    }


    /**
     * Does nothing until init has set an activity and built a view. Otherwise it hides or shows
     * the view by hidden alone; callers check dismissed themselves.
     */
    private void updateVisibility(boolean silent) {
        if (adView == null || !hasActivity()) return;
        if (hidden) {// hide banner
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adView.setVisibility(View.GONE);
                }
            });
        } else {// show banner
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adView.setVisibility(View.VISIBLE);
                    // Once attached, later calls only make the view visible and return before the
                    // callback, so onBannerShow is sent at most once per view.
                    if(adView.getParent() != null)
                        return;
                    if(container != null){
                        // The parent type picks the layout params: bottom gravity for a
                        // FrameLayout, ALIGN_PARENT_BOTTOM for a RelativeLayout, and
                        // bottom-centred FrameLayout params for any other container.
                        if ( container instanceof FrameLayout){
                            FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(
                                    width,
                                    height,
                                    Gravity.BOTTOM);
                            container.addView(adView, adParams);
                        }
                        else if(container instanceof RelativeLayout){
                            RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
                                    width,
                                    height);
                            adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            container.addView(adView, adParams);
                        }
                        else {
                            FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(
                                    width,
                                    height);
                            adParams.bottomMargin = 0;
                            adParams.gravity = (Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
                            container.addView(adView, adParams);
                        }
                    }
                    else {
                        // Without a container the banner is added over the activity's content,
                        // bottom-centred.
                        FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(
                                width,
                                height);
                        adParams.bottomMargin = 0;
                        adParams.gravity = (Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
                        activity.addContentView(adView,adParams);
                    }
                    if(!silent){
                        SDKCallbackManager.getInstance().callbackToGame("onBannerShow","");
                    }
                }
            });

        }
    }

}

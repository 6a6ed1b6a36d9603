/*
 * Sends named events to Firebase Analytics through one lazily created, process-wide instance. The
 * public static strings are the event names that callers pass to logEvent or logEventWithParams,
 * while logAdClicks picks one of the ads_clicks names itself from a click count. The constructor
 * is private, so getInstance is the only way to get an instance. The Firebase handle and the
 * Context used later to read the stored advertising id both come from the first getInstance call.
 */
package app.util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.album.SettingsStore;

public class AnalyticsTracker {

    static public String eventWebpageScreenshot = "webpage_screenshot";

    static public String eventClickPaint = "click_paint";
    static public String eventClickMosaic = "click_mosaic";
    static public String eventClickAddText = "click_add_text";
    static public String eventClickSticker = "click_sticker";
    static public String eventClickRotate = "click_rotate";
    static public String eventClickCrop = "click_crop";
    static public String eventApplyPaint = "apply_paint";
    static public String eventApplyMosaic = "apply_mosaic";
    static public String eventApplyAddText = "apply_add_text";
    static public String eventApplySticker = "apply_sticker";
    static public String eventApplyRotate = "apply_rotate";
    static public String eventApplyCrop = "apply_crop";

    static public String eventEditSave = "edit_save";

    static public String eventPlayVideo = "play_video";
    static public String eventAdsClicks5 = "ads_clicks_5";
    static public String eventAdsClicks10 = "ads_clicks_10";
    static public String eventAdsClicks20 = "ads_clicks_20";
    static public String eventAdsClicks50 = "ads_clicks_50";
    static public String eventClickRemoveAds = "click_remove_ads";
    static public String eventClickPay = "click_pay";
    static public String eventShowMain = "show_main";
    static public String eventShowScreenshotActivity = "show_screenshot_activity";
    static public String eventShowScreenshotDialog = "show_screenshot_dialog";
    static public String eventClickHelp = "click_help";
    static public String eventClickStart = "click_start";

    static public String eventOverlayScreenshot = "overlay_screenshot";
    static public String eventNotifyScreenshot = "notify_screenshot";
    static public String eventNotifyRecording = "notify_recording";
    static public String eventShakeScreenshot = "shake_screenshot";
    static public String eventQsScreenshot = "qs_screenshot";
    static public String eventRecordFinish = "record_finish";
    static public String eventQsRecord = "qs_record";

    static public String eventShareScreenshot = "share_screenshot";
    static public String eventEditScreenshot = "edit_screenshot";
    static public String eventDeleteScreenshot = "delete_screenshot";
    static public String eventHomeScreenshot = "home_screenshot";
    static public String eventViewScreenshot = "view_screenshot";
    static public String eventVEditScreenshot = "v_edit_screenshot";
    static public String eventVShareScreenshot = "v_share_screenshot";
    static public String eventVDeleteScreenshot = "v_delete_screenshot";

    static public String eventClickWebpage = "click_webpage";

    /**
     * Created by the first getInstance call and returned to every later caller.
     */
    public static AnalyticsTracker instance = null;

    private Context context;

    private FirebaseAnalytics analytics;

    private AnalyticsTracker(Context context) {
        this.context = context;
        analytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Synchronized so that two threads calling at once cannot both see null and build two
     * instances. Once the instance exists, the context passed by later callers is ignored.
     */
    public static synchronized AnalyticsTracker getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsTracker(context);
        }
        return instance;
    }

    public void logEvent(String eventName) {
        // An empty Bundle is sent so the event goes out with no parameters.
        analytics.logEvent(eventName, new Bundle());
    }

    public void logEventWithParams(String eventName, Bundle params) {
        analytics.logEvent(eventName, params);
    }

    /**
     * Buckets the running click count: 5 to 9 logs ads_clicks_5, 10 to 19 logs ads_clicks_10, 20
     * to 49 logs ads_clicks_20, and 50 or more logs ads_clicks_50. Each of these also sets the
     * AdHighRisk user property to the bucket's lower bound. Counts below 5 log nothing. For
     * example, 12 clicks logs ads_clicks_10 with ad_clicks=12 and sets AdHighRisk to "10".
     */
    public void logAdClicks(int totalClicks) {
        Bundle params = new Bundle();
        params.putInt("ad_clicks", totalClicks);
        // Each bucketed event carries the stored advertising id under "aid" next to the raw count.
        String aId = SettingsStore.getInstance(context).getGaId();
        params.putString("aid", aId);
        if (totalClicks >= 5 && totalClicks < 10) {
            analytics.logEvent(eventAdsClicks5, params);
            //Set the ad_high_risk user property based on the total clicks.
            analytics.setUserProperty("AdHighRisk", "5");
        } else if (totalClicks >= 10 && totalClicks < 20) {
            analytics.logEvent(eventAdsClicks10, params);
            //Set the ad_high_risk user property based on the total clicks.
            analytics.setUserProperty("AdHighRisk", "10");
        } else if (totalClicks >= 20 && totalClicks < 50) {
            analytics.logEvent(eventAdsClicks20, params);
            //Set the ad_high_risk user property based on the total clicks.
            analytics.setUserProperty("AdHighRisk", "20");
        } else if (totalClicks >= 50) {
            analytics.logEvent(eventAdsClicks50, params);
            //Set the ad_high_risk user property based on the total clicks.
            analytics.setUserProperty("AdHighRisk", "50");
        }
    }
}

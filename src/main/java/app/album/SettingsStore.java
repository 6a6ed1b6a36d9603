/*
 * Wraps the default SharedPreferences in a process-wide singleton, with typed getters and setters
 * that each use a fixed key and their own default. All setters write through one shared Editor and
 * apply asynchronously. The class also keeps a per-day ad click counter. recordAdClick and
 * shouldShowInterstitial both compare the stored click time with now by calendar day, reset the
 * count when the day has changed, and report certain totals to AnalyticsTracker. Several static
 * fields hold values that live only in memory and are not stored in preferences.
 */
package app.album;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

import app.util.AnalyticsTracker;
import app.util.ScreenshotLog;

public class SettingsStore {
    /**
     * Updated together with the stored "im" key by setImFlag; isIm reads the preference, not this
     * field.
     */
    private static boolean imFlag;
    private static SettingsStore instance;
    private Context context;
    /**
     * One Editor is reused by every setter. Each put is followed by apply, so the value is visible
     * in memory at once and reaches disk in the background.
     */
    private SharedPreferences.Editor editor;
    private SharedPreferences prefs;
    public static boolean showAdsFlag = true;
    /**
     * Daily click threshold shared by recordAdClick and shouldShowInterstitial; at the default of
     * 10, interstitials stop after the tenth click of a day.
     */
    public static long adClickLimit = 10;
    /**
     * Read by isGaidBlockedOrDisabled; when false, the app is blocked no matter what the stored
     * blacklist flag says.
     */
    public static boolean canUseApp = true;
    public static boolean appLovinEnabled;

    /**
     * Private, so instances come only from getInstance.
     */
    private SettingsStore(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.editor = this.prefs.edit();
    }

    /**
     * True when both millisecond times fall in the same year and day of year in the default time
     * zone. For example, 23:59 on one day and 00:01 on the next differ in day of year, so the
     * result is false. A stored time of 0 falls in 1970 and so does not match a present-day time.
     */
    public static boolean isSameDay(long today, long firstDay) {

        Calendar todayCalendar = Calendar.getInstance();
        todayCalendar.setTimeInMillis(today);

        Calendar firstDayCalendar = Calendar.getInstance();
        firstDayCalendar.setTimeInMillis(firstDay);

        int todayYear = todayCalendar.get(Calendar.YEAR);
        int firstDayYear = firstDayCalendar.get(Calendar.YEAR);

        int todayDay = todayCalendar.get(Calendar.DAY_OF_YEAR);
        int firstDayDay = firstDayCalendar.get(Calendar.DAY_OF_YEAR);

        return ((todayYear == firstDayYear) && (todayDay == firstDayDay));
    }

    /**
     * Keeps the first context passed for the life of the process, and later calls ignore their
     * argument. synchronized stops two threads from each building an instance.
     */
    public static synchronized SettingsStore getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsStore(context);
        }
        return instance;
    }

    /**
     * 0 means no click day has been stored yet.
     */
    public long getTodayAdClickTime() {
        return this.prefs.getLong("today_ad_click_time", 0);
    }

    public int getTodayAdClicks() {
        return this.prefs.getInt("today_ad_clicks", 0);
    }

    public int getVersionCode() {
        return this.prefs.getInt("version_code", 0);
    }

    public int getVideoSizePercentage() {
        return this.prefs.getInt("video_size_percentage", 100);
    }

    public boolean hasOpenSettings() {
        return this.prefs.getBoolean("has_open_settings", false);
    }

    /**
     * Tests only the y key, while the x and y positions are saved by separate setters.
     */
    public boolean hasOverlayIconPosition() {
        return this.prefs.contains("overlay_icon_y");
    }

    public boolean hasRate() {
        return this.prefs.getBoolean("has_rate", false);
    }

    public boolean shouldShowHelp() {
        return this.prefs.getBoolean("show_help", false);
    }

    public boolean hasShowRate() {
        return this.prefs.getBoolean("has_show_rate", false);
    }

    /**
     * Combines the stored blacklist flag with the in-memory canUseApp, which starts as true in
     * each new process.
     */
    public boolean isGaidBlockedOrDisabled() {

        ScreenshotLog.logError("isGAIDInBlackList()=" + isGaidInBlacklist() + "CAN_USE_APP =  "+canUseApp);

        return isGaidInBlacklist()||!canUseApp;
    }

    public boolean isGaidInBlacklist() {
        return this.prefs.getBoolean("gaid_in_blacklist", false);
    }

    public boolean isNoCaptureStatusBar() {
        return this.prefs.getBoolean("no_capture_status_bar", false);
    }

    public void setDoScreenshot(boolean save) {
        this.editor.putBoolean("do_screenshot", save).apply();
    }

    public void setEnterMainCount(int enterMainCount) {
        this.editor.putInt("enter_main_count", enterMainCount).apply();
    }

    public void setGaId(String gaid) {
        this.editor.putString("ga_id", gaid).apply();
    }

    public void setGaidInBlacklist(boolean flag) {
        this.editor.putBoolean("gaid_in_blacklist", flag).apply();
    }

    public void setHideRecordingIcon(boolean flag) {
        this.editor.putBoolean("hide_recording_icon", flag).apply();
    }

    /**
     * Records the first-run time once. A stored 0 counts as unset, so later calls leave an
     * existing value alone.
     */
    public void saveInstallTimeIfAbsent() {
        long installTime = this.prefs.getLong("InstallTime", 0);
        if (installTime == 0) {
            this.editor.putLong("InstallTime", System.currentTimeMillis()).apply();
        }
    }

    public void setImFlag(boolean save) {
        this.editor.putBoolean("im", save).apply();
        imFlag = save;
    }

    public void setQsEnable(boolean save) {
        this.editor.putBoolean("qs_enable", save).apply();
    }

    public void setRecordQsEnable(boolean flag) {
        this.editor.putBoolean("record_qs_enable", flag).apply();
    }

    public void setLastInterstitialAdShowTime(long time) {
        this.editor.putLong("LastInterstitialAdShowTime", time).apply();
    }

    public void setLastRemindUpgradeTime(long time) {
        this.editor.putLong("LastRemindUpgradeTime", time).apply();
    }

    public void setLatestVersionCode(long latestVersionCode) {
        this.editor.putLong("LatestVersionCode", latestVersionCode).apply();
    }

    public void setMaxRecordTime(int maxRecordTime) {
        this.editor.putInt("max_record_time", maxRecordTime).apply();
    }

    /**
     * Counts one ad click for today. On a new day, or when no day is stored yet, the counter
     * restarts at 1 with the click time set to now. Otherwise the total is incremented and
     * reported when it reaches adClickLimit, 20 or 50, so with the default limit the 10th, 20th
     * and 50th clicks of a day are reported.
     */
    public void recordAdClick() {

        int todayAdClicks = getTodayAdClicks();
        long currentTime = Calendar.getInstance().getTimeInMillis();
        long todayAdClickTime = getTodayAdClickTime();

        /*
         * Count today's ad clicks and report certain totals
         */
        if (isSameDay(currentTime, todayAdClickTime)) {
            int todayAdClicksNew = todayAdClicks + 1;
            ScreenshotLog.logErrorWithTag("AdClick", "setTodayAdClicks=" + todayAdClicksNew);
            setTodayAdClicks(todayAdClicksNew);
            if (todayAdClicksNew == adClickLimit) {
                AnalyticsTracker.getInstance(context).logAdClicks(todayAdClicksNew);
            }
            else if (todayAdClicksNew == 20) {
                AnalyticsTracker.getInstance(context).logAdClicks(todayAdClicksNew);
            }
            else if (todayAdClicksNew == 50) {
                AnalyticsTracker.getInstance(context).logAdClicks(todayAdClicksNew);
            }
        } else {
            //new day is coming or Application install first time and enter it
            setTodayAdClickTime(currentTime);
            setTodayAdClicks(1);
        }
    }

    public void setNoCaptureStatusBar(boolean flag) {
        this.editor.putBoolean("no_capture_status_bar", flag).apply();
    }

    /**
     * Allows an interstitial never when isIm is set, and otherwise only while today's clicks are
     * below adClickLimit. When the stored day is not today, it first reports the old total if that
     * total stayed under the limit, then resets the count to 0 for now and allows the ad. For
     * example, with 3 clicks stored on an earlier day it calls logAdClicks(3), stores 0 and
     * returns true; on first run the stored time is 0, so a total of 0 is reported.
     */
    public boolean shouldShowInterstitial() {
        if (isIm()) {
            return false;
        }

        long now = Calendar.getInstance().getTimeInMillis();

        int todayAdClicks = getTodayAdClicks();

        long todayAdClickTime = getTodayAdClickTime();

        if (!isSameDay(now, todayAdClickTime)) {
            if (todayAdClicks < adClickLimit) {

                AnalyticsTracker.getInstance(context).logAdClicks(todayAdClicks);
            }
            setTodayAdClickTime(now);
            // After this reset, recordAdClick sees the same day and counts up from 0.
            setTodayAdClicks(0);
            return true;
        } else if (todayAdClicks < adClickLimit) {
            return true;
        }

        return false;
    }

    public void setHasOpenSettings(boolean flag) {
        this.editor.putBoolean("has_open_settings", flag).apply();
    }

    public boolean isDoScreenshot() {
        return this.prefs.getBoolean("do_screenshot", false);
    }

    public void setOverlayIconOn(boolean save) {
        this.editor.putBoolean("overlay_icon_on", save).apply();
    }

    public int getEnterMainCount() {
        return this.prefs.getInt("enter_main_count", 0);
    }

    public void setOverlayIconX(int x) {
        this.editor.putInt("overlay_icon_x", x).apply();
    }

    public String getGaId() {
        return this.prefs.getString("ga_id", "");
    }

    public void setOverlayIconY(int y) {
        this.editor.putInt("overlay_icon_y", y).apply();
    }

    public boolean isHideRecordingIcon() {
        return this.prefs.getBoolean("hide_recording_icon", false);
    }

    public void setPlaySound(boolean save) {
        this.editor.putBoolean("play_sound", save).apply();
    }

    /**
     * Returns the caller's default until saveInstallTimeIfAbsent has stored a time.
     */
    public long getInstallTime(long defaultInstallTime) {
        return this.prefs.getLong("InstallTime", defaultInstallTime);
    }

    public void setHasRate(boolean flag) {
        this.editor.putBoolean("has_rate", flag).apply();
    }

    public void setRecordAppAudio(boolean flag) {
        this.editor.putBoolean("record_app_audio", flag).apply();
    }

    public boolean isIm() {
        return this.prefs.getBoolean("im", false);
    }

    public void setRecordAudio(boolean save) {
        this.editor.putBoolean("record_audio", save).apply();
    }

    public boolean isQsEnable() {
        return this.prefs.getBoolean("qs_enable", false);
    }

    public void setScreenshotOn(boolean save) {
        this.editor.putBoolean("screenshot_on", save).apply();
    }

    public boolean isRecordQsEnable() {
        return this.prefs.getBoolean("record_qs_enable", false);
    }

    public void setShakeOn(boolean save) {
        this.editor.putBoolean("shake_on", save).apply();
    }

    public long getLastInterstitialAdShowTime() {
        return this.prefs.getLong("LastInterstitialAdShowTime", 0);
    }

    public void setShakeStopRecording(boolean save) {
        this.editor.putBoolean("shake_stop_recording", save).apply();
    }

    public long getLastRemindUpgradeTime() {
        return this.prefs.getLong("LastRemindUpgradeTime", 0);
    }

    public void setShowCamera(boolean show) {
        this.editor.putBoolean("show_camera", show).apply();
    }

    public long getLatestVersionCode() {
        return this.prefs.getLong("LatestVersionCode", 0);
    }

    public void setShowHelp(boolean show) {
        this.editor.putBoolean("show_help", show).apply();
    }

    public int getMaxRecordTime() {
        return this.prefs.getInt("max_record_time", 5);
    }

    public void setHasShowRate(boolean flag) {
        this.editor.putBoolean("has_show_rate", flag).apply();
    }

    public boolean isOverlayIconOn() {
        return this.prefs.getBoolean("overlay_icon_on", false);
    }

    public void setShowTouches(boolean save) {
        this.editor.putBoolean("show_touches", save).apply();
    }

    public int getOverlayIconX() {
        return this.prefs.getInt("overlay_icon_x", 0);
    }

    public void setTodayAdClickTime(long time) {
        this.editor.putLong("today_ad_click_time", time).apply();
    }

    public int getOverlayIconY() {
        return this.prefs.getInt("overlay_icon_y", 0);
    }

    public void setTodayAdClicks(int clicks) {
        this.editor.putInt("today_ad_clicks", clicks).apply();
    }

    /**
     * One of the few flags that default to true, along with screenshot_on and shake_on.
     */
    public boolean isPlaySound() {
        return this.prefs.getBoolean("play_sound", true);
    }

    public void setVersionCode(int versionCode) {
        this.editor.putInt("version_code", versionCode).apply();
    }

    public boolean isRecordAppAudio() {
        return this.prefs.getBoolean("record_app_audio", false);
    }

    public void setVideoSizePercentage(int sizePercentage) {
        this.editor.putInt("video_size_percentage", sizePercentage).apply();
    }

    public boolean isRecordAudio() {
        return this.prefs.getBoolean("record_audio", false);
    }

    public boolean isScreenshotOn() {
        return this.prefs.getBoolean("screenshot_on", true);
    }

    public boolean isShakeOn() {
        return this.prefs.getBoolean("shake_on", true);
    }

    public boolean isShakeStopRecording() {
        return this.prefs.getBoolean("shake_stop_recording", false);
    }

    public boolean isShowCamera() {
        return this.prefs.getBoolean("show_camera", false);
    }

    public boolean isShowTouches() {
        return this.prefs.getBoolean("show_touches", false);
    }


}

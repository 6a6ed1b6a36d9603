/*
 * Sets up process-wide state when the app starts. It stores the application context in a static
 * field, loads three capture sounds into one SoundPool, resets some stored counters after a
 * version change, and starts the ads, analytics and billing singletons. On API 26 to 28 only, it
 * also registers in-process receivers for FTP server broadcasts. The advertising ID is fetched on
 * a background thread and saved to settings. The busy flag is shared with MainService, whose shake
 * handler skips capturing while it is set.
 */
package com.lanlera.screenshot;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.lanlera.backup.swiftp.RequestStartStopReceiver;
import com.lanlera.backup.swiftp.gui.FsNotification;
import com.lanlera.billing.BillingClientLifecycle;

import app.base.BaseApplication;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import app.album.SettingsStore;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.AnalyticsTracker;
import app.util.ScreenshotLog;

public class MainApplication extends BaseApplication {
    /**
     * Assigned in onCreate, so getAppContext returns null until the application has been created.
     */
    public static Context appContext;
    private RequestStartStopReceiver startStopReceiver;
    private FsNotification fsNotification;
    private SoundPool soundPool;
    /**
     * These ids come from SoundPool.load. Loading continues in the background, but the ids can be
     * passed to play right away.
     */
    private int cameraClickSoundId;
    private int camStartSoundId;
    private int camStopSoundId;
    /**
     * Read through isBusy by MainService's shake listener, which takes no screenshot while this is
     * true.
     */
    private boolean busy = false;

    public static Context getAppContext() {
        return MainApplication.appContext;
    }

    private static void logAdmobStatus(InitializationStatus status) {
        ScreenshotLog.logErrorWithTag("Admob", "admob init " + status.toString());
    }

    public BillingClientLifecycle getBillingClientLifecycle() {
        return BillingClientLifecycle.getInstance(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // Up to three sounds can play at once on the music stream. The last argument is the
        // sample-rate converter quality.
        soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        cameraClickSoundId = soundPool.load(this, R.raw.camera_click, 1);
        camStartSoundId = soundPool.load(this, R.raw.cam_start, 1);
        camStopSoundId = soundPool.load(this, R.raw.cam_stop, 1);

        // Stays 0 if the package lookup throws, and in that case no setting is changed.
        int version = 0;

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionCode;
            // Example: stored code 40 and installed code 45 clears the enter count and the rate
            // flag, and because 40 < 41 it also clears the open-settings flag. A stored 42 keeps
            // the open-settings flag.
            if (version != SettingsStore.getInstance(this).getVersionCode()) {
                // App was updated: reset the per-version state.
                SettingsStore.getInstance(this).setEnterMainCount(0);
                SettingsStore.getInstance(this).setHasShowRate(false);
                if (SettingsStore.getInstance(this).getVersionCode() < 41) {
                    SettingsStore.getInstance(this).setHasOpenSettings(false);
                }
                // Written last because the < 41 check above must read the old stored value. Once
                // the new code is saved, later launches skip this block.
                SettingsStore.getInstance(this).setVersionCode(version);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Initialization runs asynchronously, and the listener only logs the resulting status.
        MobileAds.initialize(
                this,
                new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus status) {
                        logAdmobStatus(status);
                    }
                });
        // Sets ad audio to 60% of full volume.
        MobileAds.setAppVolume(0.6f);
        List<String> testDeviceIds = Arrays.asList("YOUR_TEST_DEVICE_ID_1", "YOUR_TEST_DEVICE_ID_2");
        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);
        AnalyticsTracker.getInstance(getApplicationContext());
        // Reads the store's purchases, so the VIP and im flags hold from the start.
        getBillingClientLifecycle();

        // Runs on API 26 inclusive up to 29 exclusive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Register the FTP server start/stop and state receivers
            startStopReceiver = new RequestStartStopReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.lanlera.screenshot.swiftp.ACTION_START_FTPSERVER");
            filter.addAction("com.lanlera.screenshot.swiftp.ACTION_STOP_FTPSERVER");
            // These are LocalBroadcastManager registrations, so only broadcasts sent inside this
            // process reach them. Start and stop requests go to startStopReceiver, and server
            // state changes go to fsNotification.
            LocalBroadcastManager.getInstance(appContext).registerReceiver(startStopReceiver, filter);

            fsNotification = new FsNotification();
            IntentFilter stateFilter = new IntentFilter();
            stateFilter.addAction("com.lanlera.screenshot.swiftp.FTPSERVER_STARTED");
            stateFilter.addAction("com.lanlera.screenshot.swiftp.FTPSERVER_STOPPED");
            LocalBroadcastManager.getInstance(appContext).registerReceiver(fsNotification, stateFilter);
        }

        // getAdvertisingIdInfo blocks and may not be called on the main thread, so it runs on a
        // separate thread.
        new Thread() {
            public void run() {
                registerAdvertisingId();
            }
        }.start();

    }

    /**
     * If any of the three caught exceptions is thrown, adInfo stays null and the stored ID is left
     * unchanged.
     */
    public void registerAdvertisingId() {
        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        }

        if (adInfo != null) {
            String gaid = adInfo.getId();
            SettingsStore.getInstance(appContext).setGaId(gaid);
        }
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * Arguments are: both channels at full volume, priority 1, no looping, normal rate. The sound
     * setting is read on every call, so changing it takes effect on the next capture.
     */
    public void playCameraClickSound() {
        if (SettingsStore.getInstance(this).isPlaySound()) {
            soundPool.play(cameraClickSoundId, 1, 1, 1, 0, 1f);
        }
    }

    public void playCamStartSound() {
        if (SettingsStore.getInstance(this).isPlaySound()) {
            soundPool.play(camStartSoundId, 1, 1, 1, 0, 1f);
        }
    }

    public void playCamStopSound() {
        if (SettingsStore.getInstance(this).isPlaySound()) {
            soundPool.play(camStopSoundId, 1, 1, 1, 0, 1f);
        }
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }
}

/*
 * Runs the quick-settings tile that starts a screenshot. onStartListening marks the tile active
 * and sets its label, and onClick ignores taps unless that label matches. If a stored consent
 * intent exists and storage permission isn't an issue, it launches ScreenshotActivity from Q on,
 * or below Q tells MainService to capture. In every other case it launches ScreenshotActivity,
 * which gathers the missing permissions. Adding or removing the tile records its state in
 * SettingsStore.
 */
package com.lanlera.screenshot;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import androidx.core.content.ContextCompat;

import app.album.ScreenshotUtils;
import app.album.SettingsStore;
import app.util.AnalyticsTracker;

public class ScreenshotTileService extends TileService {
    private Handler handler;

    private Context appContext;
    private boolean busy = false;

    /**
     * If the base binding throws a RuntimeException, it is printed and null is returned.
     */
    @Override
    public IBinder onBind(Intent intent) {
        try {
            return super.onBind(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onClick() {
        // Taps count only when the tile shows the label that onStartListening sets.
        if (getQsTile() != null) {
            if (!getQsTile().getLabel().equals(getString(R.string.screenshots_switch)))
                return;
        }

        if (busy)
            return;
        AnalyticsTracker.getInstance(appContext).logEvent(AnalyticsTracker.eventQsScreenshot);
        ScreenshotUtils.collapseStatusBar(getApplicationContext());

        // Fast path: consent was stored by an earlier grant, and from R on no storage permission
        // is needed.
        if (MainService.projectionIntent != null &&
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || 
                 BaseActivity.hasPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Intent it = new Intent(this, ScreenshotActivity.class);
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Below API 34 collapsing takes an Intent. From API 34 it takes an immutable
                // PendingIntent.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startActivityAndCollapse(it);
                } else {
                    startActivityAndCollapse(PendingIntent.getActivity(appContext, 0, it, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                }
            } else {
                // Below Q the capture happens inside MainService, started in the foreground with
                // command and delay extras.
                Intent it = new Intent(appContext, MainService.class);
                it.putExtra("command", 1);
                it.putExtra("delayTime", 600);
                ContextCompat.startForegroundService(appContext, it);
            }
            busy = false;
            return;
        }
        // Without stored consent, or without storage permission, the activity runs its full
        // permission chain.
        Intent i = new Intent(this, ScreenshotActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Above N the panel collapses as the activity starts. On N itself a plain startActivity is
        // used.
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.N) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startActivityAndCollapse(i);
            } else {
                startActivityAndCollapse(PendingIntent.getActivity(appContext, 0, i,
                        PendingIntent.FLAG_IMMUTABLE));
            }
        }else {
            startActivity(i);
        }
        busy = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        handler = new Handler();
    }

    @Override
    public void onStartListening() {
        Tile tile = this.getQsTile();
        if (tile != null) {
            tile.setState(Tile.STATE_ACTIVE);
            tile.setLabel(getString(R.string.screenshots_switch));
            tile.updateTile();
        }
    }

    @Override
    public void onStopListening() {

    }

    @Override
    public void onTileAdded() {
        // Records that the tile is in the panel. onTileRemoved clears it.
        SettingsStore.getInstance(appContext).setQsEnable(true);
    }

    @Override
    public void onTileRemoved() {
        SettingsStore.getInstance(appContext).setQsEnable(false);
    }

}

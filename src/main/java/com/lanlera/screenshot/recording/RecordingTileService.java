/*
 * Quick settings tile that starts a screen recording. While listening, the tile shows as active
 * with the record label. On Android Q and later a click opens ScreenshotActivity with isRecording
 * set; older versions collapse the status bar and send a command intent to MainService. Adding or
 * removing the tile stores that choice in SettingsStore.
 */
package com.lanlera.screenshot.recording;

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
import app.util.ScreenshotLog;

import com.lanlera.screenshot.MainService;
import com.lanlera.screenshot.R;
import com.lanlera.screenshot.ScreenshotActivity;

public class RecordingTileService extends TileService {

    private boolean busy = false;
    private Context context;
    private Handler handler;

    @Override
    public IBinder onBind(Intent intent) {
        try {
            // Any exception raised while binding yields null instead of crashing the service.
            return super.onBind(intent);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        context = getApplicationContext();
        handler = new Handler();
    }

    @Override
    public void onStartListening() {
        // getQsTile can return null, in which case the tile is not updated.
        Tile qsTile = getQsTile();
        if (qsTile != null) {
            qsTile.setState(Tile.STATE_ACTIVE);
            qsTile.setLabel(getString(R.string.screen_record));
            qsTile.updateTile();
        }
    }

    @Override
    public void onStopListening() {

    }

    @Override
    public void onClick() {
        // A click is ignored unless the tile still carries the record label; getQsTile is
        // dereferenced directly here.
        CharSequence label = getQsTile().getLabel();
        if (!label.equals(getString(R.string.screen_record))) {
            return;
        }

        if (busy)
            return;
        AnalyticsTracker.getInstance(context).logEvent(AnalyticsTracker.eventQsRecord);
        ScreenshotLog.logDebug("RecordTileService", "onClick state = " + Integer.toString(getQsTile().getState()) +getQsTile().getLabel());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent intent = new Intent(this, ScreenshotActivity.class);
            // NEW_TASK is needed to start an activity from a service context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("isRecording", true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // From API 34, startActivityAndCollapse takes a PendingIntent, and the plain
                // Intent overload is not allowed. FLAG_IMMUTABLE is required when targeting API 31
                // and up. Request code 1, as the notification's record button: the screenshot
                // button and tile use 0 for the same ScreenshotActivity intent.
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(context, 1,
                                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                startActivityAndCollapse(pendingIntent);
            } else {
                startActivityAndCollapse(intent);
            }

        } else {
            // Before Android Q there is no activity launch: the shade is collapsed by hand and
            // MainService handles the command in the foreground.
            ScreenshotUtils.collapseStatusBar(getApplicationContext());
            ContextCompat.startForegroundService(context, MainService.createCommandIntent(context, 2));
        }
    }

    @Override
    public void onTileAdded() {
        // Records that the record tile is in the user's quick settings.
        SettingsStore.getInstance(context).setRecordQsEnable(true);
    }

    @Override
    public void onTileRemoved() {
        // Clears that flag again when the user removes the tile.
        SettingsStore.getInstance(context).setRecordQsEnable(false);
    }

}

/*
 * The entry screen. It adds the album fragment once, counts visits, starts the service with
 * command 0, and shows the floating button when that is enabled and allowed. Extras are handled
 * both at creation and for each new intent: needShare shares a file by its media uri, and
 * fromNotify with pkgName opens a store listing. A WRITE_EXTERNAL_STORAGE grant starts the
 * screenshot screen.
 */
package com.lanlera.screenshot;

import android.Manifest;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import app.album.AdActivity;
import app.album.FloatingButton;
import app.album.PicAlbumFragment;

/**
 * Launcher: shows the album, keeps the notification service running and handles the extras other
 * screens send back (an edited image to share, a pushed store page).
 */
public class MainActivity extends AdActivity {
    public static boolean projectionReady;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Only on a fresh start. After recreation the fragment manager restores the album
        // fragment, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new PicAlbumFragment()).commit();
        }
        settings.setEnterMainCount(settings.getEnterMainCount() + 1);
        startService(MainService.createCommandIntent(this, 0));
        // Before API 23 the overlay permission is granted at install, so only newer versions check
        // canDrawOverlays.
        if (settings.isOverlayIconOn() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this))) {
            FloatingButton.getInstance(getApplicationContext()).show();
        }
        // From API 33 READ_EXTERNAL_STORAGE no longer grants media access, so it is requested only
        // below that level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        handleExtras(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent from here on.
        setIntent(intent);
        handleExtras(intent);
    }

    private void handleExtras(Intent intent) {
        if (intent.getBooleanExtra("needShare", false)) {
            String path = intent.getStringExtra("filePath");
            Uri uri = findImageUri(path);
            if (uri != null) {
                shareImage(uri);
            } else {
                // Not indexed yet (the editor's own scan may still run): scan it and share its uri.
                MediaScannerConnection.scanFile(this, new String[]{path}, null, (scanned, scannedUri) -> {
                    if (scannedUri != null) {
                        // The scan callback runs off the main thread, so sharing is moved to the
                        // UI thread. A null uri means the scan failed, and then nothing is shared.
                        runOnUiThread(() -> shareImage(scannedUri));
                    }
                });
            }
        }
        String pkg = intent.getStringExtra("pkgName");
        if (intent.getBooleanExtra("fromNotify", false) && pkg != null) {
            // If no app handles the market scheme, startActivity throws ActivityNotFoundException,
            // which is caught below.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void startScreenshot() {
        startActivity(new Intent(this, ScreenshotActivity.class));
    }

    @Override
    protected void onPermissionGranted(String permission) {
        // Only this permission leads on; other grants are ignored here.
        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
            startScreenshot();
        }
    }
}

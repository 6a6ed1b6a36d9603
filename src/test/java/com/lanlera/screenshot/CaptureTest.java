/*
 * Robolectric tests for the capture paths: the consent activity, the service command with stored
 * consent, shake detection, the floating button, the quick settings tile, and the ScreenshotDialog
 * preview that shares, deletes and edits images. Native graphics mode lets bitmaps really be
 * encoded and decoded, and FakeProjection and TileShadow are registered as shadows. setUp resets
 * singletons, installs the FakeMediaProvider whose rows the tests read back, and creates the
 * projection. It also clears MainService.projectionIntent, so a test has stored consent only if it
 * sets one.
 */
package com.lanlera.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.content.DialogInterface;
import android.graphics.Bitmap;

import androidx.appcompat.app.AlertDialog;

import app.album.FloatingButton;
import app.album.SettingsStore;

import com.lanlera.imageeditor.EditImageActivity;

import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;

import testing.FakeMediaProvider;
import testing.FakeProjection;
import testing.Singletons;
import testing.TileShadow;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {FakeProjection.class, TileShadow.class})
public class CaptureTest {
    private Application app;
    private FakeMediaProvider media;

    @Before
    public void setUp() {
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
        media = FakeMediaProvider.install();
        FakeProjection.create();
        // A null static projectionIntent means no stored consent, so captures go through
        // ScreenshotActivity.
        MainService.projectionIntent = null;
    }

    // Skips started activities until the ScreenshotDialog preview appears. It then checks the
    // first media row: its _data path is absolute, the saved file is non-empty, and the preview's
    // FileUri is an images content URI. Only the first row is read, so callers expect exactly one
    // capture.
    private void assertSavedAndPreviewed() {
        Intent preview = shadowOf(app).getNextStartedActivity();
        while (preview != null && !ScreenshotDialog.class.getName().equals(preview.getComponent().getClassName())) {
            preview = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(preview);
        ContentValues row = media.rows.values().iterator().next();
        assertEquals(row.getAsString("_data"), new File(row.getAsString("_data")).getAbsolutePath());
        assertTrue(new File(row.getAsString("_data")).length() > 0);
        assertTrue(preview.getStringExtra("FileUri").startsWith("content://media/external/images/media/"));
    }

    @Test
    public void notificationButtonCapturesThroughConsentAndShowsPreview() {
        MainService service = Robolectric.buildService(MainService.class).create().get();
        // Binding to MainService returns this service's binder, so the activity's bindService
        // reaches it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class), service.onBind(null));
        ScreenshotActivity activity = Robolectric.buildActivity(ScreenshotActivity.class,
                new Intent(app, ScreenshotActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
        // Idling lets the binding complete and the consent request be started.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 11 is the consent request that the activity starts.
        assertEquals(11, consent.requestCode);
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
        // After the grant, one second of looper time lets the delayed capture, save and preview
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The capture registered a callback on the projection's Mockito mock.
        verify(FakeProjection.projection).registerCallback(org.mockito.ArgumentMatchers.any(), org.mockito.ArgumentMatchers.any());
        assertSavedAndPreviewed();
        // The activity finishes once the capture is handed off.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serviceCommandCapturesWithStoredConsentLeavingOutTheStatusBar() {
        SettingsStore.getInstance(app).setNoCaptureStatusBar(true);
        // A non-null projectionIntent counts as stored consent, so no consent activity is needed.
        MainService.projectionIntent = new Intent();
        // Command 1 is the same command the floating button sends; delayTime 0 captures without a
        // wait.
        Robolectric.buildService(MainService.class, MainService.createCommandIntent(app, 1).putExtra("delayTime", 0))
                .create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSavedAndPreviewed();
        String saved = media.rows.values().iterator().next().getAsString("_data");
        int statusBar = app.getResources().getDimensionPixelSize(
                app.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        assertTrue(statusBar > 0);
        // The saved image height is the screen height minus the platform status_bar_height; for
        // example, an 800 px screen with a 24 px bar gives 776.
        assertEquals(app.getResources().getDisplayMetrics().heightPixels - statusBar,
                android.graphics.BitmapFactory.decodeFile(saved).getHeight());
    }

    private void shake(SensorManager sensors, Sensor accelerometer) throws InterruptedException {
        // Sends one accelerometer reading of 30 on the x axis to the service's listeners; three of
        // these count as the shake gesture.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{30f, 0f, 0f}).build());
        // the listener times shakes by the wall clock
        Thread.sleep(250);
    }

    @Test
    public void thirdShakeTriggersOneCapture() throws InterruptedException {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        Robolectric.buildService(MainService.class).create();
        shake(sensors, accelerometer);
        shake(sensors, accelerometer);
        // Two shakes are not enough, so no activity has started.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        shake(sensors, accelerometer);
        shadowOf(Looper.getMainLooper()).idle();
        // no stored consent: the capture goes through ScreenshotActivity, once
        assertEquals(ScreenshotActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A second empty queue check shows that the third shake started only one capture.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    private static MotionEvent touch(long down, long at, int action, float x, float y) {
        // Builds a touch event from its down time, event time, action and coordinates, with no
        // meta state.
        return MotionEvent.obtain(down, at, action, x, y, 0);
    }

    @Test
    public void floatingButtonDoubleTapCapturesAndDragStoresPosition() {
        FloatingButton.getInstance(app).show();
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // The floating icon is the first view added through the window manager.
        View icon = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().get(0);
        long t = SystemClock.uptimeMillis();
        icon.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 10, 10));
        icon.dispatchTouchEvent(touch(t, t + 50, MotionEvent.ACTION_UP, 10, 10));
        // A second down 150 ms after the first counts as a double tap and sends the capture
        // command.
        icon.dispatchTouchEvent(touch(t + 150, t + 150, MotionEvent.ACTION_DOWN, 10, 10));
        Intent command = shadowOf(app).getNextStartedService();
        assertEquals(1, command.getIntExtra("command", -1));
        assertEquals(0, command.getIntExtra("delayTime", -1));
        // The icon hides as the command is sent and shows again within 1.6 s of looper time.
        assertEquals(View.GONE, icon.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(View.VISIBLE, icon.getVisibility());

        // A down time well after the taps keeps this drag from being read as part of the double
        // tap.
        t = SystemClock.uptimeMillis() + 1000;
        int startX = ((WindowManager.LayoutParams) icon.getLayoutParams()).x;
        icon.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 100, 100));
        icon.dispatchTouchEvent(touch(t, t + 400, MotionEvent.ACTION_MOVE, 150, 180));
        icon.dispatchTouchEvent(touch(t, t + 500, MotionEvent.ACTION_UP, 150, 180));
        // Moving from x 100 to 150 shifts the icon by 50 px, and the new x is stored in the
        // settings.
        assertEquals(startX + 50, SettingsStore.getInstance(app).getOverlayIconX());
    }

    @Test
    public void tileClickStartsScreenshotActivity() {
        ScreenshotTileService tile = Robolectric.setupService(ScreenshotTileService.class);
        tile.onStartListening();
        // onStartListening sets the tile label.
        assertEquals(app.getString(R.string.screenshots_switch), tile.getQsTile().getLabel());
        tile.onClick();
        // The click starts ScreenshotActivity; TileShadow.started keeps the context it was started
        // from.
        Intent started = shadowOf(TileShadow.started).getSavedIntent();
        assertEquals(ScreenshotActivity.class.getName(), started.getComponent().getClassName());
        tile.onTileAdded();
        // Adding the tile turns the qs setting on, and removing it turns the setting off.
        assertTrue(SettingsStore.getInstance(app).isQsEnable());
        tile.onTileRemoved();
        assertFalse(SettingsStore.getInstance(app).isQsEnable());
    }

    // Writes a 4x4 JPEG to the app's external files directory and registers it as an image with
    // duration 0, returning its content URI.
    private Uri image(String name) throws Exception {
        File file = new File(app.getExternalFilesDir(null), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return media.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file, 0);
    }

    @Test
    public void previewSharesDeletesAndEditsTheShownImage() throws Exception {
        Uri first = image("a.jpg"), second = image("b.jpg");
        Intent intent = new Intent(app, ScreenshotDialog.class)
                .putStringArrayListExtra("FileUris", new ArrayList<>(Arrays.asList(first.toString(), second.toString())));
        ScreenshotDialog dialog = Robolectric.buildActivity(ScreenshotDialog.class, intent).setup().get();
        // The page indicator is visible when there is more than one image.
        assertEquals(View.VISIBLE, dialog.indicator.getVisibility());
        dialog.viewPager.setCurrentItem(1);

        dialog.findViewById(R.id.imgShare).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // Share uses the page that is showing, here the second image.
        assertEquals(second, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));

        // Returns to page 0 without animation and idles, so the delete acts on the first image.
        dialog.viewPager.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        dialog.findViewById(R.id.imgDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // lays the pager out again
        // Only the second image's row remains.
        assertEquals(1, media.rows.size());
        assertEquals(0, dialog.viewPager.getCurrentItem());
        assertEquals(1, dialog.viewPager.getAdapter().getCount());
        View shown = dialog.viewPager.getChildAt(0);
        // Scroll 0, left 0 and full alpha show that the remaining page is laid out in place and
        // not left mid-transition.
        assertEquals(0, dialog.viewPager.getScrollX());
        assertEquals(0, shown.getLeft());
        assertEquals(1f, shown.getAlpha(), 0f);
        assertEquals(1, ((TextView) dialog.findViewById(R.id.imgDelete)).getLineCount()); // 64 px wide

        dialog.findViewById(R.id.imgEdit).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(dialog).getNextStartedActivityForResult();
        assertEquals(EditImageActivity.class.getName(), edit.intent.getComponent().getClassName());
        // Edit now opens the only remaining image, the second one.
        assertEquals(second.toString(), edit.intent.getStringExtra(EditImageActivity.EXTRA_SOURCE));
        // The editor reports an edit with its output path, and the dialog answers by starting
        // MainActivity with needShare set and that path.
        shadowOf(dialog).receiveResult(edit.intent, Activity.RESULT_OK,
                new Intent().putExtra("image_is_edit", true).putExtra("extra_output", "/sdcard/edited.jpg"));
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("needShare", false));
        assertEquals("/sdcard/edited.jpg", home.getStringExtra("filePath"));
        dialog.onBackPressed();
        // Leaving the preview shows a toast telling where the images were saved.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Saved to /"));
    }

    @Test
    public void deletingALaterImageShowsAndSharesTheFirst() throws Exception {
        Uri first = image("a.jpg"), second = image("b.jpg"), third = image("c.jpg");
        Intent intent = new Intent(app, ScreenshotDialog.class).putStringArrayListExtra("FileUris",
                new ArrayList<>(Arrays.asList(first.toString(), second.toString(), third.toString())));
        ScreenshotDialog dialog = Robolectric.buildActivity(ScreenshotDialog.class, intent).setup().get();
        // Page 1 of three is showing when the delete is confirmed.
        dialog.viewPager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        dialog.findViewById(R.id.imgDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After deleting the middle image, the pager sits at index 0, and share then uses the
        // first image.
        assertEquals(0, dialog.viewPager.getCurrentItem());

        dialog.findViewById(R.id.imgShare).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(first, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
    }
}

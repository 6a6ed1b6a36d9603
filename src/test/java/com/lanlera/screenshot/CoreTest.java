/*
 * Robolectric tests that drive the app's main flows through their real entry points: launching
 * MainActivity, running MainService with the command intent the activity queues, feeding
 * permission results, delivering push messages to MyFirebaseMessagingService and clicking dialog
 * buttons. Outcomes are read only from Robolectric shadows and from SettingsStore. The shadows
 * read are the queues of started activities and services, posted notifications, the latest dialog
 * and the media scanner's saved paths. Singletons.reset runs before each test fetches the
 * application. Each dialog click is followed by idling the main looper, so work the click posts
 * has run before the started-activity queue is read.
 */
package com.lanlera.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import app.album.PicAlbumFragment;
import app.album.SettingsStore;

import com.google.firebase.messaging.RemoteMessage;
import com.lanlera.screenshot.views.RatingDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import testing.FakeMediaProvider;
import testing.Singletons;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    private Application app;

    @Before
    public void setUp() {
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void launcherShowsAlbumAndPostsPersistentNotification() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PicAlbumFragment);
        // One launch from the reset state leaves the count at 1; the rating test builds on this by
        // presetting 1 before its own launch.
        assertEquals(1, SettingsStore.getInstance(app).getEnterMainCount());

        // MainActivity queues a MainService start during setup; that exact intent, carrying
        // command 0, is replayed into a ServiceController so the service runs what the activity
        // asked for.
        Intent command = shadowOf(app).getNextStartedService();
        assertEquals(0, command.getIntExtra("command", -1));
        ServiceController<MainService> service = Robolectric.buildService(MainService.class, command).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(notification);
        // The notification's RemoteViews are inflated into a throwaway FrameLayout so the ids of
        // its three buttons can be looked up.
        android.view.View content = notification.contentView.apply(app, new FrameLayout(app));
        assertNotNull(content.findViewById(R.id.llScreenshot));
        assertNotNull(content.findViewById(R.id.llRecord));
        assertNotNull(content.findViewById(R.id.settings));
        // With FLAG_NO_CREATE, getActivity returns null unless a matching PendingIntent already
        // exists, so these lookups prove the notification built them; matching ignores extras, so
        // the two ScreenshotActivity intents are told apart only by request codes 0 and 1.
        int flags = PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE;
        assertNotNull(PendingIntent.getActivity(app, 0, new Intent(app, ScreenshotActivity.class), flags));
        assertNotNull(PendingIntent.getActivity(app, 1, new Intent(app, ScreenshotActivity.class), flags));
        assertNotNull(PendingIntent.getActivity(app, 0, new Intent(app, SettingsActivity.class), flags));

        // command 5 removes it, command 4 puts it back
        service.withIntent(MainService.createCommandIntent(app, 5)).startCommand(0, 2);
        // isForegroundStopped follows the latest foreground change, so after 5 then 4 it must read
        // false again.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        service.withIntent(MainService.createCommandIntent(app, 4)).startCommand(0, 3);
        assertFalse(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void editedImageIsSharedFromMainActivity() throws Exception {
        // The fake provider gives the file a content Uri, and the shared stream must be that Uri.
        FakeMediaProvider media = FakeMediaProvider.install();
        File file = new File(app.getExternalFilesDir(null), "edited.jpg");
        // Creates the file empty so it exists on disk before it is indexed.
        new FileOutputStream(file).close();
        Uri uri = media.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file, 0);

        Intent intent = new Intent(app, MainActivity.class).putExtra("needShare", true).putExtra("filePath", file.getAbsolutePath());
        Robolectric.buildActivity(MainActivity.class, intent).setup();

        // The share goes out wrapped in a chooser; the SEND intent is read back from its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));

        // This path was never added to the fake provider, so MainActivity has no Uri for it and
        // must pass it to the media scanner.
        String notIndexed = new File(app.getExternalFilesDir(null), "new.jpg").getAbsolutePath();
        Robolectric.buildActivity(MainActivity.class, new Intent(intent).putExtra("filePath", notIndexed)).setup();
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(notIndexed)); // shared once scanned
    }

    @Test
    public void deniedPermissionOffersAppSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric's application lacks RECORD_AUDIO by default, so the request reports false.
        assertFalse(activity.requestPermission(Manifest.permission.RECORD_AUDIO));
        // The result is fed in directly with request code 0, since no system prompt appears under
        // Robolectric.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        // Activities started during setup sit ahead in the queue, so they are skipped until the
        // app-details settings intent shows up; settings ends null if it never does.
        while (settings != null && !Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.getAction())) {
            settings = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(settings);
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void grantedPermissionContinuesToCapture() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Granting storage on request code 0 lets the capture go ahead, seen as ScreenshotActivity
        // being the next activity started.
        assertEquals(ScreenshotActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushMessageNotifiesUnlessItNamesAnotherInstalledApp() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Installing this package in the shadow PackageManager makes a message naming it post
        // nothing.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(app.getPackageManager()).installPackage(other);
        service.onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("pkgName", "com.example.other"),
                new RemoteMessage.Notification("Other", "body")));
        assertEquals(0, shadowOf(manager).size());

        service.onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("pkgName", "com.example.new"),
                new RemoteMessage.Notification("New app", "body")));
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertNotNull(manager.getNotificationChannel(notification.getChannelId())); // shown from Android 8
        // getSavedIntent exposes the Intent wrapped by the PendingIntent, so its target and extras
        // can be checked.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotify", false));
        assertEquals("com.example.new", open.getStringExtra("pkgName"));

        service.onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("pkgName", "com.example.newer"),
                new RemoteMessage.Notification("Newer app", "body")));
        // After a third message, the first listed notification carries the newer package, so the
        // tap target follows the latest message.
        open = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals("com.example.newer", open.getStringExtra("pkgName"));
        shadowOf(app).checkActivities(true); // no app for market:// links: the launcher still opens
        // With checkActivities on, Robolectric throws ActivityNotFoundException for intents
        // nothing resolves, so this launch must cope with the missing market handler and still
        // stay open.
        assertFalse(Robolectric.buildActivity(MainActivity.class, open).setup().get().isFinishing());
    }

    @Test
    public void ratingDialogShowsOnceFromTheSecondLaunch() {
        // Preset to 1 so that, with the launch adding one as the first test shows, this counts as
        // the second launch.
        SettingsStore.getInstance(app).setEnterMainCount(1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showRatingDialogIfNeeded();
        RatingDialog dialog = (RatingDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SettingsStore.getInstance(app).hasRate());
        // The market intent is found by its scheme, skipping any activity started before it.
        Intent market = shadowOf(app).getNextStartedActivity();
        while (market != null && !"market".equals(market.getScheme())) {
            market = shadowOf(app).getNextStartedActivity();
        }
        assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());

        // ShadowDialog.reset clears the latest dialog, so a null afterwards shows that the second
        // call opened no dialog.
        ShadowDialog.reset();
        activity.showRatingDialogIfNeeded();
        assertNull(ShadowDialog.getLatestDialog());
    }
}

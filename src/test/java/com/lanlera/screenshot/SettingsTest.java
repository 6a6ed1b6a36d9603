/*
 * Robolectric tests for SettingsActivity. Values stored in SettingsStore must show in its switches
 * and spinners on open. Toggling a control writes back to the store, and some switches also start
 * a service command, open the overlay permission screen, add or remove an overlay window, or
 * request a runtime permission. Every screen is opened through open(), which idles the main looper
 * so work posted during setup has run before anything is read.
 */
package com.lanlera.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.Switch;

import app.album.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import testing.Singletons;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;
    private SettingsStore settings;

    @Before
    public void setUp() {
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
        settings = SettingsStore.getInstance(app);
    }

    private SettingsActivity open() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Spinner selection callbacks are posted rather than run inline, so without this idle they
        // could land after the test has already changed values.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void screenShowsAndStoresEachValue() {
        // Non-default values are stored before opening so that stored values can be told apart
        // from defaults: 30, 75 percent and shake off.
        settings.setMaxRecordTime(30);
        settings.setVideoSizePercentage(75);
        settings.setShakeOn(false);
        SettingsActivity activity = open();
        assertEquals(30, settings.getMaxRecordTime()); // the spinners' first report keeps the stored values
        assertEquals(75, settings.getVideoSizePercentage());
        // switchView2 mirrors the shake setting stored off above, while switchView is checked with
        // nothing stored for it.
        assertFalse(activity.switchView2.isChecked());
        assertTrue(activity.switchView.isChecked());

        // Each listed switch is toggled once; the asserts below show every setting flipped, with
        // play sound ending false and the rest true.
        Switch[] switches = {activity.switchViewStatusBar, activity.switchView2, activity.switchView3, activity.switchTouch,
                activity.switchShakeStop, activity.switchHideRecordingIcon, activity.switchViewAppAudio};
        for (Switch control : switches) {
            control.toggle();
        }
        assertTrue(settings.isNoCaptureStatusBar());
        assertTrue(settings.isShakeOn());
        assertFalse(settings.isPlaySound());
        assertTrue(settings.isShowTouches());
        assertTrue(settings.isShakeStopRecording());
        assertTrue(settings.isHideRecordingIcon());
        assertTrue(settings.isRecordAppAudio());

        // Position 2 stores 15, so positions map to values through the spinner's list and are not
        // the values themselves.
        activity.spinnerMaxTime.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(15, settings.getMaxRecordTime());

        // A fresh activity must read back position 2 and the hidden-icon flag, proving both
        // outlive the first instance.
        SettingsActivity reopened = open();
        assertEquals(2, reopened.spinnerMaxTime.getSelectedItemPosition());
        assertTrue(reopened.switchHideRecordingIcon.isChecked());
    }

    @Test
    public void switchesRunTheirSideEffects() {
        SettingsActivity activity = open();
        activity.switchView.toggle();
        assertFalse(settings.isScreenshotOn());
        // Turning screenshots off starts a service intent with command 5 and turning them on again
        // starts one with 4, the pair CoreTest shows removing and restoring the notification.
        assertEquals(5, shadowOf(app).getNextStartedService().getIntExtra("command", -1));
        activity.switchView.toggle();
        assertEquals(4, shadowOf(app).getNextStartedService().getIntExtra("command", -1));

        activity.switchViewFloat.toggle(); // no overlay permission: settings page, switch back off
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(activity.switchViewFloat.isChecked());
        assertFalse(settings.isOverlayIconOn());

        // With overlay permission faked as granted, one window is added; the count is taken
        // relative to windowsBefore because other windows may already exist.
        ShadowSettings.setCanDrawOverlays(true);
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        int windowsBefore = windows.getViews().size();
        activity.switchViewFloat.toggle();
        assertTrue(settings.isOverlayIconOn());
        assertEquals(windowsBefore + 1, windows.getViews().size());
        activity.switchViewFloat.toggle();
        assertEquals(windowsBefore, windows.getViews().size());

        // The microphone switch only requests RECORD_AUDIO; the setting and the switch stay off
        // until the result arrives.
        activity.switchViewMic.toggle();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(settings.isRecordAudio());
        assertFalse(activity.switchViewMic.isChecked());
        // The permission is granted in the shadow before the result (0, PERMISSION_GRANTED) is
        // delivered, so the handler sees it whether it reads the grant array or checks the
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});
        assertTrue(settings.isRecordAudio());
        assertTrue(activity.switchViewMic.isChecked());
    }
}

/*
 * Ties each switch and spinner to SettingsStore. Switches that need a runtime permission or the
 * overlay grant store true only when it is already held, and the grant callbacks store and check
 * them later. Version checks hide the touch row from API 23 and show the app-audio row from API
 * 29.
 */
package com.lanlera.screenshot;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;

import app.album.FloatingButton;

import butterknife.ButterKnife;

import com.lanlera.screenshot.recording.DurationAdapter;

/**
 * Settings screen. Each control shows its stored value on open; only a user's change stores it
 * and runs its side effect.
 */
public class SettingsActivity extends BaseActivity {
    Switch switchView;
    Switch switchViewStatusBar;
    Switch switchView2;
    Switch switchView3;
    Switch switchViewFloat;
    Switch switchViewMic;
    Switch switchCamera;
    Switch switchTouch;
    Switch switchShakeStop;
    Switch switchHideRecordingIcon;
    Switch switchViewAppAudio;
    Spinner spinnerMaxTime;
    Spinner spinnerVideoSize;
    LinearLayout llTouch;
    View record_overlay_button;
    View llAudioApp;
    private DurationAdapter durationAdapter;
    private int[] videoSizes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // The view fields below are read only after this call.
        ButterKnife.bind(this);
        settings.setHasOpenSettings(true);
        // The show-touches option applies only below API 23, matching BaseRecorder, which writes
        // the system setting only there.
        llTouch.setVisibility(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? View.VISIBLE : View.GONE);
        // Capturing app audio needs API 29, so the row is hidden below that level.
        llAudioApp.setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? View.VISIBLE : View.GONE);

        bind(switchView, settings.isScreenshotOn(), (b, on) -> {
            settings.setScreenshotOn(on);
            startService(MainService.createCommandIntent(this, on ? 4 : 5));
        });
        bind(switchViewStatusBar, settings.isNoCaptureStatusBar(), (b, on) -> settings.setNoCaptureStatusBar(on));
        bind(switchView2, settings.isShakeOn(), (b, on) -> settings.setShakeOn(on));
        bind(switchView3, settings.isPlaySound(), (b, on) -> settings.setPlaySound(on));
        bind(switchViewFloat, settings.isOverlayIconOn(), (b, on) -> onFloatChanged(on));
        // Without the permission the switch goes back off; onPermissionGranted turns it on.
        bind(switchViewMic, settings.isRecordAudio(), (b, on) -> {
            // The && short-circuits, so turning the switch off never asks for the permission.
            // Turning it on stores whatever requestPermission returns.
            settings.setRecordAudio(on && requestPermission(Manifest.permission.RECORD_AUDIO));
            // If the stored value differs, setChecked fires this listener again with off, which
            // stores false and leaves the switch unchanged.
            b.setChecked(settings.isRecordAudio());
        });
        // Same pattern as the microphone switch. BaseRecorder shows the camera overlay only when
        // CAMERA is granted.
        bind(switchCamera, settings.isShowCamera(), (b, on) -> {
            settings.setShowCamera(on && requestPermission(Manifest.permission.CAMERA));
            b.setChecked(settings.isShowCamera());
        });
        bind(switchTouch, settings.isShowTouches(), (b, on) -> settings.setShowTouches(on));
        bind(switchShakeStop, settings.isShakeStopRecording(), (b, on) -> settings.setShakeStopRecording(on));
        bind(switchHideRecordingIcon, settings.isHideRecordingIcon(), (b, on) -> settings.setHideRecordingIcon(on));
        bind(switchViewAppAudio, settings.isRecordAppAudio(), (b, on) -> settings.setRecordAppAudio(on));

        durationAdapter = new DurationAdapter(this);
        spinnerMaxTime.setAdapter(durationAdapter);
        // The stored maximum is in minutes, since BaseRecorder multiplies it by 60 to compare it
        // with recorded seconds.
        spinnerMaxTime.setSelection(DurationAdapter.toSpinnerIndex(settings.getMaxRecordTime()));

        // The array holds plain percentages, so an entry of 50 is shown as "50%".
        videoSizes = getResources().getIntArray(R.array.video_size_percentages);
        ArrayAdapter<String> sizeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item);
        // Falls back to the first entry when the stored percentage is not in the array. With
        // duplicates, the last match wins.
        int selected = 0;
        for (int i = 0; i < videoSizes.length; i++) {
            sizeAdapter.add(videoSizes[i] + "%");
            if (videoSizes[i] == settings.getVideoSizePercentage()) {
                selected = i;
            }
        }
        spinnerVideoSize.setAdapter(sizeAdapter);
        spinnerVideoSize.setSelection(selected);
    }

    /**
     * Setting the checked state before the listener exists keeps the initial value from firing it.
     */
    private void bind(Switch control, boolean stored, CompoundButton.OnCheckedChangeListener listener) {
        control.setChecked(stored);
        control.setOnCheckedChangeListener(listener);
    }

    private void onFloatChanged(boolean on) {
        if (!on) {
            settings.setOverlayIconOn(false);
            FloatingButton.getInstance(getApplicationContext()).hide();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            switchViewFloat.setChecked(false);
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
        } else {
            settings.setOverlayIconOn(true);
            FloatingButton.getInstance(getApplicationContext()).show();
        }
    }

    @Override
    protected void onPermissionGranted(String permission) {
        // setChecked here fires the switch's listener again, which calls requestPermission once
        // more before storing.
        if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
            settings.setRecordAudio(true);
            switchViewMic.setChecked(true);
        } else if (Manifest.permission.CAMERA.equals(permission)) {
            settings.setShowCamera(true);
            switchCamera.setChecked(true);
        }
    }

    /**
     * The adapter's item is the stored value, the reverse of toSpinnerIndex.
     */
    void onMaxTimeSelected(int position) {
        settings.setMaxRecordTime(durationAdapter.getItem(position));
    }

    /**
     * position indexes videoSizes directly, because the spinner items were added in array order.
     */
    void onVideoSizePercentageSelected(int position) {
        settings.setVideoSizePercentage(videoSizes[position]);
    }
}

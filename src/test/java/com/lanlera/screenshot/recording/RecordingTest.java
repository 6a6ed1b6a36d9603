/*
 * Robolectric tests for screen recording. RecordingService is started with an OK projection result
 * and then driven by command intents, its timer, shake events and its overlay's stop button. The
 * MediaRecorder it configures is reached through reflection, and its notifications through the
 * shadow NotificationManager. Other tests build ScreenRecorder, the tile services and
 * CameraController directly. setUp resets singletons and then calls FakeProjection.create before
 * any service starts.
 */
package com.lanlera.screenshot.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.nullable;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.View;
import android.view.WindowManager;

import app.album.ScreenshotUtils;
import app.album.SettingsStore;
import app.model.MediaItem;

import com.lanlera.screenshot.MainApplication;
import com.lanlera.screenshot.PlayActivity;
import com.lanlera.screenshot.R;
import com.lanlera.screenshot.ScreenshotActivity;
import com.lanlera.screenshot.ScreenshotTileService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import testing.FakeProjection;
import testing.Singletons;
import testing.TileShadow;

/**
 * FakeProjection and TileShadow replace framework classes for every test in the class;
 * TileShadow.started is what the tile test reads back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FakeProjection.class, TileShadow.class})
public class RecordingTest {
    private Application app;
    private SettingsStore settings;

    @Before
    public void setUp() {
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
        settings = SettingsStore.getInstance(app);
        FakeProjection.create();
    }

    // Idles 200 ms of main-looper time after the start command so work the service posts on start
    // has run; every later time in the tests counts on top of these 200 ms.
    private ServiceController<RecordingService> start() {
        ServiceController<RecordingService> service = Robolectric.buildService(RecordingService.class,
                RecordingService.createStartIntent(app, Activity.RESULT_OK, new Intent())).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return service;
    }

    // Follows two private fields, both named recorder: the service's ScreenRecorder, then that
    // object's MediaRecorder; renaming either field makes getDeclaredField throw
    // NoSuchFieldException.
    private static MediaRecorder recorderOf(RecordingService service) throws Exception {
        Field recorder = RecordingService.class.getDeclaredField("recorder");
        recorder.setAccessible(true);
        Field media = ScreenRecorder.class.getDeclaredField("recorder");
        media.setAccessible(true);
        return (MediaRecorder) media.get(recorder.get(service));
    }

    // Looks up the notification posted under this fixed id, whose actions the pause and resume
    // steps read.
    private Notification recordingNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(99118822);
    }

    // Returns -1 when the action's intent carries no command extra.
    private static int command(Notification.Action action) {
        return shadowOf(action.actionIntent).getSavedIntent().getIntExtra("command", -1);
    }

    @Test
    public void startPauseResumeStopThroughCommands() throws Exception {
        settings.setRecordAudio(true);
        ServiceController<RecordingService> service = start();
        assertTrue(((MainApplication) app).isBusy());

        ShadowMediaRecorder recorder = shadowOf(recorderOf(service.get()));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(320, recorder.getVideoWidth());
        assertEquals(2000000, recorder.getVideoEncodingBitRate());
        assertEquals(0, recorder.getAudioSource()); // setting on, permission missing: no audio
        assertTrue(recorder.getOutputPath().startsWith(ScreenshotUtils.getRecordDir().getPath()));
        assertTrue(recorder.getOutputPath().endsWith(".mp4"));

        // The first action sends command 2 and the second sends command 1; their request codes
        // must differ, since PendingIntents whose intents differ only in extras would otherwise be
        // merged into one.
        Notification running = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(2, running.actions.length);
        assertEquals(2, command(running.actions[0]));
        assertEquals(1, command(running.actions[1]));
        assertNotEquals(shadowOf(running.actions[0].actionIntent).getRequestCode(),
                shadowOf(running.actions[1].actionIntent).getRequestCode());

        // Command 2 pauses; after a second of idling, the first action reads resume and sends 3.
        service.withIntent(new Intent(app, RecordingService.class).putExtra("command", 2)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(app.getString(R.string.resume), recordingNotification().actions[0].title);
        assertEquals(3, command(recordingNotification().actions[0]));

        // Command 3 resumes, and the first action's title turns back to pause.
        service.withIntent(new Intent(app, RecordingService.class).putExtra("command", 3)).startCommand(0, 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(app.getString(R.string.pause), recordingNotification().actions[0].title);

        // Command 1 stops the service itself and clears MainApplication's busy flag.
        service.withIntent(new Intent(app, RecordingService.class).putExtra("command", 1)).startCommand(0, 4);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(((MainApplication) app).isBusy());
    }

    @Test
    public void microphoneIsRecordedWithSettingAndPermission() throws Exception {
        settings.setRecordAudio(true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // At 50 percent the width is 160, against 320 under the stored default in the first test.
        settings.setVideoSizePercentage(50);
        ServiceController<RecordingService> service = start();
        ShadowMediaRecorder recorder = shadowOf(recorderOf(service.get()));
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(160, recorder.getVideoWidth());
    }

    @Test
    public void timerStopsAtTheMaximumTime() {
        settings.setMaxRecordTime(5);
        ServiceController<RecordingService> service = start();
        // With 5 minutes stored and 200 ms already idled by start, the clock reaches 298.2 s here,
        // still running, then 301.2 s below, stopped, so the stop falls between those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5 * 60 - 2));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void threeShakesStopWhenTheSettingIsOn() throws Exception {
        settings.setShakeStopRecording(true);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ServiceController<RecordingService> service = start();
        // Each event reports 30 on x and 0 on the other axes; three such events, 250 ms apart, are
        // enough to stop the service.
        for (int i = 0; i < 3; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{30f, 0f, 0f}).build());
            Thread.sleep(250); // the listener times shakes by the wall clock
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void overlayShowsAndItsStopButtonStops() {
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<RecordingService> service = start();
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = windows.getViews();
        // With overlay drawing allowed, the service adds exactly one window, its OverlayView.
        assertEquals(1, views.size());
        OverlayView overlay = (OverlayView) views.get(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two idled seconds read as 0:02, minutes then two-digit seconds.
        assertEquals("0:02", overlay.tvDuration.getText().toString());

        // The overlay's stop button both stops the service and removes its window.
        overlay.findViewById(R.id.overlay_stop_button).performClick();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(windows.getViews().isEmpty());
    }

    @Test
    public void savedVideoNotificationOpensPlayer() {
        // Built without the service and with a host whose callbacks do nothing, so only the
        // notification from notifyVideoSaved is observed.
        ScreenRecorder recorder = new ScreenRecorder(app, new ProjectionHost() {
            public void onStart() { }
            public void onStop() { }
            public void onResume() { }
            public void onPause() { }
            public void onRefresh() { }
            public void onShutdown() { }
        }, Activity.RESULT_OK, new Intent());
        MediaItem item = new MediaItem();
        item.uri = "content://media/external/video/media/7";
        item.duration = 3000;
        recorder.notifyVideoSaved(Uri.parse(item.uri), item, null);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) is the only notification posted in this test, and its tap intent must carry the
        // saved item inside "videoBundle".
        Intent open = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(PlayActivity.class.getName(), open.getComponent().getClassName());
        Bundle bundle = open.getBundleExtra("videoBundle");
        assertEquals(item.uri, ((MediaItem) bundle.getSerializable("video")).uri);
    }

    @Test
    public void recordingTileRoutesToScreenshotActivity() {
        // The screenshot tile is clicked first, and its PendingIntent is kept before the recording
        // tile overwrites TileShadow.started, so the two can be compared afterwards.
        ScreenshotTileService screenshotTile = Robolectric.setupService(ScreenshotTileService.class);
        screenshotTile.onStartListening();
        screenshotTile.onClick();
        PendingIntent screenshot = TileShadow.started;
        RecordingTileService tile = Robolectric.setupService(RecordingTileService.class);
        tile.onStartListening();
        tile.onClick();
        // The recording tile routes to ScreenshotActivity with isRecording set, rather than to a
        // recording component of its own.
        Intent started = shadowOf(TileShadow.started).getSavedIntent();
        assertEquals(ScreenshotActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("isRecording", false));
        assertFalse(shadowOf(screenshot).getSavedIntent().hasExtra("isRecording")); // not rewritten
        // Adding the tile stores that the recording quick-settings tile is enabled.
        tile.onTileAdded();
        assertTrue(settings.isRecordQsEnable());
    }

    @Test
    public void cameraOpensAgainAfterARefusedOpenAndAfterAClose() throws Exception {
        // CAMERA is granted so the controller gets as far as the camera manager; every camera
        // object here is a Mockito mock.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraManager manager = mock(CameraManager.class);
        CameraCharacteristics characteristics = mock(CameraCharacteristics.class);
        StreamConfigurationMap map = mock(StreamConfigurationMap.class);
        when(manager.getCameraIdList()).thenReturn(new String[]{"0"});
        when(manager.getCameraCharacteristics("0")).thenReturn(characteristics);
        when(characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)).thenReturn(map);
        when(characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)).thenReturn(90);
        when(map.getOutputSizes(SurfaceTexture.class)).thenReturn(new Size[]{new Size(640, 480)});
        CameraAccessException refused = new CameraAccessException(CameraAccessException.CAMERA_DISABLED);
        // openCamera is refused twice with CAMERA_DISABLED and then returns without calling back,
        // so the open callback is fired by hand below.
        doThrow(refused).doThrow(refused).doNothing()
                .when(manager).openCamera(anyString(), any(CameraDevice.StateCallback.class), nullable(Handler.class));
        // The controller reaches the mock manager through this context's CAMERA_SERVICE; any other
        // service falls through to the application.
        Context context = new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                return Context.CAMERA_SERVICE.equals(name) ? manager : super.getSystemService(name);
            }
        };
        SurfaceTexture texture = new SurfaceTexture(0);
        // The view is subclassed to return the prepared texture, so the controller finds a surface
        // without real rendering.
        CameraController controller = new CameraController(context, new AutoFitTextureView(context) {
            @Override
            public SurfaceTexture getSurfaceTexture() {
                return texture;
            }
        });

        // Three attempts in a row: refused, refused, then accepted, with the second one going
        // through openCameraUnchecked.
        controller.openCamera(480, 640);
        controller.openCameraUnchecked();
        controller.openCamera(480, 640); // a lock kept by a refused open would time out here
        ArgumentCaptor<CameraDevice.StateCallback> callback = ArgumentCaptor.forClass(CameraDevice.StateCallback.class);
        // The captor records each call's callback, and getValue returns the last one, from the
        // accepted open.
        verify(manager, times(3)).openCamera(anyString(), callback.capture(), nullable(Handler.class));
        CameraDevice device = mock(CameraDevice.class);
        when(device.createCaptureRequest(3)).thenThrow(refused); // no preview; the device is open
        // onOpened hands over a device whose capture request fails, leaving the controller holding
        // an open device with no preview.
        callback.getValue().onOpened(device);

        // After closeCamera, a texture becoming available must open the camera again, a fourth
        // openCamera call in total.
        controller.closeCamera();
        controller.surfaceTextureListener.onSurfaceTextureAvailable(texture, 480, 640);
        verify(manager, times(4)).openCamera(anyString(), any(CameraDevice.StateCallback.class), nullable(Handler.class));
    }
}

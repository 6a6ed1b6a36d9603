package com.lanlera.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = FakeProjection.class)
public class CaptureTest {
    private Application app;
    private FakeMediaProvider media;

    @Before
    public void setUp() {
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
        media = FakeMediaProvider.install();
        FakeProjection.create();
        MainService.projectionIntent = null;
    }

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
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class), service.onBind(null));
        ScreenshotActivity activity = Robolectric.buildActivity(ScreenshotActivity.class,
                new Intent(app, ScreenshotActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(11, consent.requestCode);
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        verify(FakeProjection.projection).registerCallback(org.mockito.ArgumentMatchers.any(), org.mockito.ArgumentMatchers.any());
        assertSavedAndPreviewed();
        assertTrue(activity.isFinishing());
    }
}

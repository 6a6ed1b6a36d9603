/*
 * Robolectric shadow of MediaProjectionManager that hands back the static projection, whatever
 * result it is given. create must run before the code under test asks for a projection. Its
 * Mockito mock answers every createVirtualDisplay call with a mock VirtualDisplay, and for a
 * display named screenshot it also paints one red frame into the given surface.
 */
package testing;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test helper: the system's MediaProjectionManager hands out {@link #projection}, a test double whose
 * screenshot display paints one red frame into the surface it is given.
 */
@Implements(MediaProjectionManager.class)
public class FakeProjection {
    public static MediaProjection projection;

    public static MediaProjection create() {
        projection = mock(MediaProjection.class);
        doAnswer(invocation -> {
            // Index 5 is the Surface in createVirtualDisplay's order: name, width, height, dpi,
            // flags, surface, callback, handler.
            Surface surface = invocation.getArgument(5);
            if ("screenshot".equals(invocation.getArgument(0))) {
                Canvas canvas = surface.lockCanvas(null);
                canvas.drawColor(Color.RED);
                surface.unlockCanvasAndPost(canvas);
            }
            return mock(VirtualDisplay.class);
        }).when(projection).createVirtualDisplay(anyString(), anyInt(), anyInt(), anyInt(), anyInt(), any(), any(), any());
        return projection;
    }

    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        // Null until create has run.
        return projection;
    }
}

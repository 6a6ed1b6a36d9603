package testing;

import android.app.PendingIntent;
import android.service.quicksettings.TileService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTileService;

/** Test helper: the system side of a tile click, which SDK 35 reaches through a PendingIntent. */
@Implements(TileService.class)
public class TileShadow extends ShadowTileService {
    public static PendingIntent started;

    @Implementation
    protected void startActivityAndCollapse(PendingIntent pendingIntent) {
        started = pendingIntent;
    }
}

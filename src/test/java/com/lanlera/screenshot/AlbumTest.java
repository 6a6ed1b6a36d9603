/*
 * Robolectric tests for the album list, the photo viewer and the video viewer. place() writes a
 * real JPEG into a directory, registers it with the FakeMediaProvider installed in setUp, and
 * returns a MediaItem that points at both the file and its content URI. Tests then either let
 * MainActivity scan the files into the day-grouped RecyclerView, or put items into the static
 * PicAlbumFragment.mediaList that PlayActivity pages through. The video tests reach the fragment's
 * private player field by reflection to read its state or swap in their own MediaPlayer.
 */
package com.lanlera.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.album.PicAlbumFragment;
import app.album.ScreenshotUtils;
import app.model.MediaItem;

import com.lanlera.imageeditor.EditImageActivity;
import com.lanlera.screenshot.recording.PlayVideoFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

import testing.FakeMediaProvider;
import testing.Singletons;

@RunWith(RobolectricTestRunner.class)
public class AlbumTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private Application app;
    private FakeMediaProvider media;

    @Before
    public void setUp() {
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
        media = FakeMediaProvider.install();
        // mediaList is static, so each test starts with a new empty list.
        PicAlbumFragment.mediaList = new ArrayList<>();
    }

    /**
     * Writes an 8x6 JPEG and backdates the file. It registers the file as an image or video row
     * with a 4000 ms duration, then copies the row id, URI, path, name, time and type into a
     * MediaItem. The id is parsed from the last segment of the returned URI.
     */
    private MediaItem place(File dir, String name, long modified, boolean video) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        file.setLastModified(modified);
        Uri uri = media.add(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file, 4000);
        MediaItem item = new MediaItem();
        item.id = Long.parseLong(uri.getLastPathSegment());
        item.uri = uri.toString();
        item.path = item.filePath = file.getAbsolutePath();
        item.name = file.getName();
        item.modified = modified;
        item.isVideo = video;
        item.duration = 4000;
        return item;
    }

    /**
     * Starts MainActivity and polls up to 100 times, 20 ms apart (about two seconds), until the
     * adapter has items; an empty album just runs out the loop. The list is then measured and laid
     * out at 320x470 so view holders exist for the position lookups.
     */
    private RecyclerView openAlbum() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(20); // the scan runs on its own thread
            // Idling applies results that the scan thread posted back to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 470);
        return list;
    }

    /**
     * Reads the section_text label of a row; tests use it only on header rows.
     */
    private static String text(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.section_text)).getText().toString();
    }

    @Test
    public void albumGroupsByDayAndOpensAPhoto() throws Exception {
        long now = System.currentTimeMillis();
        // Two screenshots from today, one recording three days back, and one file outside both
        // album directories that must not be listed.
        place(ScreenshotUtils.getScreenshotDir(), "a.jpg", now - 1000, false);
        place(ScreenshotUtils.getScreenshotDir(), "b.jpg", now - 2000, false);
        place(ScreenshotUtils.getRecordDir(), "c.mp4", now - 3 * DAY, true);
        place(app.getExternalFilesDir(null), "elsewhere.jpg", now, false);

        RecyclerView list = openAlbum();
        assertEquals(5, list.getAdapter().getItemCount()); // two headers, three items
        // The Today header counts its two photos.
        assertEquals("Today (2)", text(list, 0));
        View header = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(0, header.getLeft() + header.getTop()); // no grid offsets for a header row
        // Position 3 is the header for the older day, which holds the single video.
        assertTrue(text(list, 3).endsWith("(1)"));
        // The start button is hidden once the album has items.
        assertEquals(View.GONE, list.getRootView().findViewById(R.id.startBtn).getVisibility());

        // Position 2 is b.jpg: the header is at 0 and the newer a.jpg at 1.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        // Other activity starts may be queued first, so the loop steps through them until it
        // reaches the PlayActivity intent.
        while (!PlayActivity.class.getName().equals(open.getComponent().getClassName())) {
            open = shadowOf(app).getNextStartedActivity();
        }
        assertEquals("b.jpg", ((MediaItem) open.getSerializableExtra("photo")).name);
    }

    @Test
    public void emptyAlbumShowsStartButton() throws Exception {
        RecyclerView list = openAlbum();
        // With no media, openAlbum waits out its whole polling loop, and the start button is
        // shown.
        assertEquals(View.VISIBLE, list.getRootView().findViewById(R.id.startBtn).getVisibility());
    }

    @Test
    public void photoViewerPagesSharesEditsDetailsAndDeletes() throws Exception {
        long now = System.currentTimeMillis();
        MediaItem first = place(ScreenshotUtils.getScreenshotDir(), "a.jpg", now, false);
        MediaItem second = place(ScreenshotUtils.getScreenshotDir(), "b.jpg", now - 1000, false);
        // The list order is first, then second, so second sits at index 1.
        PicAlbumFragment.mediaList.add(first);
        PicAlbumFragment.mediaList.add(second);

        PlayActivity activity = Robolectric.buildActivity(PlayActivity.class,
                new Intent(app, PlayActivity.class).putExtra("photo", second)).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // Opening on the second item puts the pager on index 1.
        assertEquals(1, pager.getCurrentItem());

        activity.findViewById(R.id.imgShare).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // Share starts a chooser whose wrapped intent carries the item's content URI as
        // EXTRA_STREAM.
        assertEquals(Uri.parse(second.uri), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));

        activity.findViewById(R.id.imgEdit).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(EditImageActivity.class.getName(), edit.getComponent().getClassName());
        // Edit starts EditImageActivity for a result, passing the item's content URI string as the
        // source.
        assertEquals(second.uri, edit.getStringExtra(EditImageActivity.EXTRA_SOURCE));

        activity.findViewById(R.id.imgDetails).performClick();
        View details = ShadowDialog.getLatestDialog().findViewById(R.id.tvSolution);
        // The details dialog shows the 8x6 size that place() encoded.
        assertEquals("8 x 6", ((TextView) details).getText().toString());

        activity.findViewById(R.id.imgDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work that the confirmed delete posts to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(second.path).exists());
        // Only the current item's file is removed; the pager drops to one page and the other file
        // stays.
        assertEquals(1, pager.getAdapter().getCount());
        assertTrue(new File(first.path).exists());
    }

    @Test
    public void deleteWithNoPhotosLeftDoesNothing() throws Exception {
        // The item is never added to mediaList, so the viewer has no page for it, and confirming
        // delete leaves the file in place.
        MediaItem gone = place(ScreenshotUtils.getScreenshotDir(), "gone.jpg", System.currentTimeMillis(), false);
        PlayActivity activity = Robolectric.buildActivity(PlayActivity.class,
                new Intent(app, PlayActivity.class).putExtra("photo", gone)).setup().get();
        activity.findViewById(R.id.imgDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(gone.path).exists());
    }

    /**
     * Reads the private player by reflection; a null player counts as not playing.
     */
    private static boolean playing(PlayVideoFragment fragment) throws Exception {
        Field player = PlayVideoFragment.class.getDeclaredField("player");
        player.setAccessible(true);
        return player.get(fragment) != null && ((MediaPlayer) player.get(fragment)).isPlaying();
    }

    @Test
    public void videoViewerShowsDurationAndTogglesPlayback() throws Exception {
        MediaItem video = place(ScreenshotUtils.getRecordDir(), "v.mp4", System.currentTimeMillis(), true);
        // Registers a 4000 ms duration for the item's URI so ShadowMediaPlayer can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(video.uri)), new ShadowMediaPlayer.MediaInfo(4000, 0));
        PlayActivity activity = Robolectric.buildActivity(PlayActivity.class,
                new Intent(app, PlayActivity.class).putExtra("video", video)).setup().get();
        // 4000 ms is shown as minutes and seconds, 0:04.
        assertEquals("0:04", ((TextView) activity.findViewById(R.id.tvDuration)).getText().toString());
        // The seek bar's maximum is the duration in milliseconds.
        assertEquals(4000, activity.getSeekBar().getMax());

        PlayVideoFragment fragment = (PlayVideoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        // No real surface exists, so the test calls the texture callback itself to start preparing
        // playback.
        fragment.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        // Polls up to 100 times, 10 ms apart, until preparation has finished and playback has
        // begun.
        for (int i = 0; i < 100 && !playing(fragment); i++) {
            Thread.sleep(10); // prepare runs on its own thread
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(playing(fragment));
        // Each click on the control toggles between pause and play.
        activity.findViewById(R.id.control).performClick();
        assertFalse(playing(fragment));
        activity.findViewById(R.id.control).performClick();
        assertTrue(playing(fragment));
    }

    @Test
    public void videoSurfaceGoneBeforePrepareStillReleasesThePlayer() throws Exception {
        MediaItem video = place(ScreenshotUtils.getRecordDir(), "v.mp4", System.currentTimeMillis(), true);
        PlayActivity activity = Robolectric.buildActivity(PlayActivity.class,
                new Intent(app, PlayActivity.class).putExtra("video", video)).setup().get();
        PlayVideoFragment fragment = (PlayVideoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        fragment.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        // A player whose stop() throws, as a player still in the idle state does.
        MediaPlayer unprepared = new MediaPlayer() {
            @Override
            public void stop() {
                throw new IllegalStateException("stop in state IDLE"); // as a device's player does
            }
        };
        Field player = PlayVideoFragment.class.getDeclaredField("player");
        player.setAccessible(true);
        // Swaps this player in by reflection, as if the surface went away before prepare
        // completed.
        player.set(fragment, unprepared);
        // The callback still returns true even though stop() threw; true tells TextureView to
        // release the texture.
        assertTrue(fragment.onSurfaceTextureDestroyed(null));
        // The END state shows that the player was released despite the exception.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(unprepared).getState());
    }
}

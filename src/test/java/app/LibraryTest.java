package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.cache.file.FileCache;
import app.util.BitmapUtils;
import app.util.TimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import testing.FakeMediaProvider;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void fileCacheWritesUnderTheGeneratedNameAndFallsBackToTheReserve() throws Exception {
        FileCache cache = new FileCache(new File(context.getCacheDir(), "images"));
        byte[] data = {1, 2, 3};
        assertTrue(cache.write("http://example.org/a.png", new ByteArrayInputStream(data), null));
        File stored = cache.get("http://example.org/a.png");
        assertEquals(String.valueOf("http://example.org/a.png".hashCode()), stored.getName());
        assertArrayEquals(data, Files.readAllBytes(stored.toPath()));

        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        assertTrue(cache.writeBitmap("bitmap", bitmap));
        assertTrue(bitmap.isRecycled());
        assertTrue(cache.get("bitmap").length() > 0);

        File blocker = new File(context.getCacheDir(), "blocker");
        blocker.createNewFile();
        File reserve = new File(context.getCacheDir(), "reserve");
        FileCache fallback = new FileCache(new File(blocker, "images"), reserve,
                com.nostra13.universalimageloader.core.DefaultConfigurationFactory.createFileNameGenerator());
        assertTrue(fallback.write("key", new ByteArrayInputStream(data), null));
        assertEquals(reserve, fallback.get("key").getParentFile());
    }

    @Test
    public void sampledDecodeFollowsTheExifRotation() throws Exception {
        File file = new File(context.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        Bitmap bitmap = BitmapUtils.decodeSampledBitmap(context, null, file.getPath(), 100, 0);
        assertEquals(50, bitmap.getWidth());
        assertEquals(100, bitmap.getHeight());
    }

    /** Hands out real descriptors of one file and keeps them. */
    public static class DescriptorProvider extends FakeMediaProvider {
        static File file;
        static final List<ParcelFileDescriptor> opened = new ArrayList<>();

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            opened.add(descriptor);
            return descriptor;
        }
    }

    @Test
    public void decodeOfAContentUriClosesItsDescriptor() throws Exception {
        // No image in it: Robolectric's ExifInterface cannot read a provider's descriptor.
        DescriptorProvider.file = new File(context.getCacheDir(), "shared.jpg");
        Files.write(DescriptorProvider.file.toPath(), new byte[]{1, 2, 3});
        Robolectric.setupContentProvider(DescriptorProvider.class, "descriptors");
        BitmapUtils.decodeSampledBitmap(context, Uri.parse("content://descriptors/shared.jpg"), null, 100, 0);
        assertEquals(1, DescriptorProvider.opened.size());
        assertFalse(DescriptorProvider.opened.get(0).getFileDescriptor().valid());
    }

    @Test
    public void durationsPastAnHourShowPaddedMinutes() {
        assertEquals("1:02:03", TimeFormatter.formatDuration(3723000));
        assertEquals("1:03", TimeFormatter.formatDuration(63999));
    }
}

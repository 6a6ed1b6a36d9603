/*
 * Decodes images from a file path, or from a content Uri on API 29 and later, shrinking them at
 * decode time and turning them upright from their EXIF orientation. decodeSampledBitmap first
 * reads only the bounds, then picks an integer sample size from the requested size and decodes the
 * pixels. It then hands the result to readExifRotation and rotateBitmap. getThumbBitmap builds on
 * it to make thumbnails, cutting a centered square out of tall images.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;

public class BitmapUtils {
    /**
     * Decode Bitmap from File or Uri
     * @param reqWidth the required image width
     * @param reqHeight the required image height. 0 will ignore the height, and limit by the reqWidth.
     */
    public static Bitmap decodeSampledBitmap(Context ctx, Uri uri, String filePath, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only pass: it fills outWidth and outHeight without allocating pixels, so the
        // sample size can be chosen before the real decode.
        options.inJustDecodeBounds = true;
        FileDescriptor fd = null;

        // RGB_565 stores 2 bytes per pixel instead of 4 and has no alpha channel, so transparency
        // is lost.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        Bitmap bitmap = null;
        ParcelFileDescriptor parcelFileDescriptor = null;
        // On API 29+ a content Uri is read through a file descriptor. The same fd is reused for
        // the real decode and for the EXIF read, then closed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && uri != null) {
            // If opening the Uri throws IOException, fd stays null, so the later decodes and the
            // EXIF read go through filePath instead.
            try {
                parcelFileDescriptor =
                        ctx.getContentResolver().openFileDescriptor(uri, "r");
                fd = parcelFileDescriptor.getFileDescriptor();
                BitmapFactory.decodeFileDescriptor(fd, null, options);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else
            BitmapFactory.decodeFile(filePath, options);

        // Replacing 0 with the real height makes the height ratio 1, so only the width limits
        // sampling.
        if (reqHeight == 0) reqHeight = options.outHeight;
        ScreenshotLog.logErrorWithTag("ImageUtils", "opts.outWidth=" + options.outWidth + "*" + options.outHeight);
        // Sampling applies only when the image is larger than requested in either dimension;
        // otherwise the image is decoded at full size.
        if (reqHeight < options.outHeight || reqWidth < options.outWidth) {
            // Sample by the larger of the width and height ratios
            final int widthRatio = options.outWidth / reqWidth;
            final int heightRatio = options.outHeight / reqHeight;
            // Takes the larger ratio so that both dimensions fit. For example, a 1080x2400 image
            // with reqWidth 270 and reqHeight 0 gives widthRatio 4 and heightRatio 1, so
            // inSampleSize is 4 and the result is about 270x600. BitmapFactory rounds sample sizes
            // down to a power of two, so a ratio of 3 acts as 2.
            options.inSampleSize = widthRatio > heightRatio ? widthRatio : heightRatio;
            options.inJustDecodeBounds = false;
            ScreenshotLog.logErrorWithTag("ImageUtils", "opts.outWidth=" + options.outWidth + "*" + options.outHeight
                    + " inSampleSize=" + options.inSampleSize);
            if (fd != null)
                bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);
            else
                bitmap = BitmapFactory.decodeFile(filePath, options);
        } else {
            options.inJustDecodeBounds = false;
            if (fd != null)
                bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);
            else
                bitmap = BitmapFactory.decodeFile(filePath, options);
        }

        // Apply the EXIF rotation
        if (bitmap != null) {
            // The orientation is read from the same source that was decoded: the descriptor when
            // one was opened, otherwise the path.
            int rotation = readExifRotation(fd, filePath);
            bitmap = rotateBitmap(rotation, bitmap);
        }
        // The descriptor is closed only here, after readExifRotation has finished using fd.
        if (parcelFileDescriptor != null) {
            try {
                parcelFileDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Decode a thumbnail, cropping tall images to a centered square
     */
    public static Bitmap getThumbBitmap(Context ctx, String filePath, int expectWidth) {
        // No Uri is passed, so this always decodes from filePath, limited by width with the height
        // left free.
        Bitmap bitmap = decodeSampledBitmap(ctx, null, filePath, expectWidth, 0);
        if (bitmap != null) {
            // Images at least twice as tall as expectWidth are cut to a width-by-width square
            // around the vertical center. For example, a 270x600 bitmap gives startY = 300 - 135 =
            // 165 and keeps rows 165 to 434.
            if (bitmap.getHeight() >= expectWidth * 2) {
                int startX = 0;
                int startY = bitmap.getHeight() / 2 - bitmap.getWidth()/2;
                Bitmap centerBmp = Bitmap.createBitmap(bitmap, startX, startY,
                        bitmap.getWidth(), bitmap.getWidth());
                // The full-height bitmap is released at once, since only the square copy is
                // returned.
                bitmap.recycle();
                bitmap = centerBmp;
            }
            ScreenshotLog.logErrorWithTag("ImageUtils", "getThumbBitmap="+bitmap.getWidth() + "x"+bitmap.getHeight());
        }
        return bitmap;
    }

    /**
     * Read the exif orientation
     */
    public static int readExifRotation(FileDescriptor fd, String path) {
        ExifInterface exif = null;
        int rotation = 0;
        try {
            // ExifInterface accepts a FileDescriptor only from API 24; below that, or when fd is
            // null, it opens the path.
            if (fd != null) {// 10.0
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    exif = new ExifInterface(fd);
            }
            if (exif == null)
                exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Only the three plain rotations map to degrees. Normal, mirrored and unknown
            // orientations, and any IOException, leave the result at 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rotation;
    }

    /**
     * Rotate the Bitmap
     */
    public static Bitmap rotateBitmap(int degree, Bitmap bm) {
        // Zero or negative degrees return the input bitmap untouched.
        if (degree > 0) {
            Matrix matrix = new Matrix();

            matrix.setRotate(degree);
            // Filtering is on for smoother edges; for 90 and 270 degrees the width and height
            // swap.
            Bitmap tmpBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
            if (tmpBitmap != null) {
                // The caller's bitmap is recycled once the rotated copy exists, so only the
                // returned bitmap stays usable.
                bm.recycle();
                bm = tmpBitmap;
            }
        }
        return bm;
    }
}

/*
 * Static helpers for the capture app. They control the status bar panels through reflection, build
 * the ongoing notification with its capture, record and settings buttons, choose storage folders,
 * save bitmaps as JPEG, format sizes and look up paths and packages. buildNotification creates its
 * channel first on Android 8.0 and up, and it sends button taps either to ScreenshotActivity or to
 * MainService depending on the Android version. The methods share no state beyond the system
 * services they look up.
 */
package app.album;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.util.ScreenshotLog;

import com.lanlera.screenshot.MainService;
import com.lanlera.screenshot.R;
import com.lanlera.screenshot.ScreenshotActivity;
import com.lanlera.screenshot.SettingsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ScreenshotUtils {
	public static void cancelNotification(Context context) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels only the notification posted with id 1.
		notificationManager.cancel(1);
	}

	public static void collapseStatusBar(Context context) {

		// StatusBarManager is not part of the public SDK, so its methods are looked up by name.
		// Any failure, such as a missing method or a refused call, is printed and otherwise
		// ignored.
		Object service = context.getSystemService("statusbar");
		if (service == null) return;
		try {
			Class<?> statusBarManager = Class.forName("android.app.StatusBarManager");
			Method collapse = null;
			// On API 16 and below the code uses the method named collapse; on newer versions it
			// uses collapsePanels.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
				collapse = statusBarManager.getMethod("collapse");
			} else {
				collapse = statusBarManager.getMethod("collapsePanels");
			}
			collapse.setAccessible(true);
			collapse.invoke(service);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	//create notification channel (Android 8.0 and up)
	public static void createNotificationChannel(Context context) {
		//create notification channel
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// This id must match the channel id that buildNotification passes to its builder.
		String id = "channel1";
		String name = "Screenshot";
		int importance = NotificationManager.IMPORTANCE_DEFAULT;
		NotificationChannel mChannel = new NotificationChannel(id, name, importance);
		mChannel.enableLights(false);
		mChannel.setShowBadge(false);
		mChannel.setSound(null,null);
		// Once a channel exists, creating it again with the same id does not reset its sound,
		// lights or badge settings.
		notificationManager.createNotificationChannel(mChannel);
	}

	public static void expandNotifications(Context context) {
		Object service = context.getSystemService("statusbar");
		if (service == null) return;
		try {
			Class<?> statusBarManager = Class.forName("android.app.StatusBarManager");
			Method expand = null;
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
				// Same lookup as collapseStatusBar; on newer versions it opens the notification
				// shade.
				expand = statusBarManager.getMethod("expand");
			} else {
				expand = statusBarManager.getMethod("expandNotificationsPanel");
			}
			expand.setAccessible(true);
			expand.invoke(service);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void expandSettings(Context context) {
		Object service = context.getSystemService("statusbar");
		if (service == null) return;
		try {
			Class<?> statusBarManager = Class.forName("android.app.StatusBarManager");
			Method expand = null;
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
				// On API 16 and below there is no separate settings method, so this falls back to
				// the same expand call.
				expand = statusBarManager.getMethod("expand");
			} else {
				expand = statusBarManager.getMethod("expandSettingsPanel");
			}
			expand.setAccessible(true);
			expand.invoke(service);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static String currentTimestamp() {
		// Fourteen digits, from the year down to the seconds, in the device's default time zone.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	public static String formatFileSize(long fileS) {//convert bytes to KB MB GB ...
		DecimalFormat df = null;
		String fileSizeString = "";
		// Each unit starts at a decimal threshold, but the division uses powers of 1024. For
		// example, 1500 bytes gives 1.46, shown as "1 KB"; 2000000 gives 1.907, shown as "1.9 MB";
		// 1500000000 gives 1.397, shown as "1.40 GB". Negative input stays in this first branch,
		// for example "-5 B".
		if (fileS < 1000) {
			fileSizeString = fileS + " B";
		}
		else if (fileS >= 1000 && fileS < 1024000) {
			df = new DecimalFormat("#");
			fileSizeString = df.format((double) fileS / 1024) + " KB";
		}
		else if (fileS >= 1024000 && fileS < 1048576000) {
			df = new DecimalFormat("#.0");
			fileSizeString = df.format((double) fileS / (1024 * 1024)) + " MB";
		}
		else {
			df = new DecimalFormat("#.00");
			fileSizeString = df.format((double) fileS / (1024 * 1024 * 1024)) + " GB";
		}
		return fileSizeString;
	}

	// get real file path from media URI
	public static String getPathFromMediaUri(Context context, Uri photoUri) {
		String path = null;
		String[] columns = { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA };

		// Returns null when the query gives no cursor or no rows; otherwise it returns the first
		// row's DATA column.
		Cursor cursor = context.getContentResolver().query(photoUri, columns, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					int column_index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
					path = cursor.getString(column_index);
					ScreenshotLog.logErrorWithTag("getPathFromMediaUri", "cursor=" + cursor.getCount());
					ScreenshotLog.logErrorWithTag("getPathFromMediaUri", "uri=" + photoUri);
					ScreenshotLog.logErrorWithTag("getPathFromMediaUri", "path=" + path);

				}
			} finally {
				// The cursor is closed in finally, even when reading a row throws.
				cursor.close();
			}
		}
		return path;
	}


	/**
	 * The rows a capture leaves out at the top: the status bar's height when the setting asks for
	 * it, otherwise 0. getIdentifier returns 0 when the resource is absent, which also gives 0.
	 */
	public static int excludedStatusBarHeight(Context context) {
		if (SettingsStore.getInstance(context).isNoCaptureStatusBar()) {
			int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (id > 0) {
				return context.getResources().getDimensionPixelSize(id);
			}
		}
		return 0;
	}

	/**
	 * The only instance method here. It creates the whole folder tree; on Android 10 and up
	 * getScreenshotDir does not create the folder itself.
	 */
	public void prepare() {
		File dir = getScreenshotDir();
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	public static File getScreenshotDir() {
		File dir;
		// Android 10 and up use DCIM/Screenshots. Older versions use Pictures/Screenshots, created
		// here with mkdir, which makes only the last level and returns false if the parent is
		// missing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Screenshots");
		} else {
			dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
			if (!dir.exists()) {
				dir.mkdir();
			}
		}
		return dir;
	}

	public static File getRecordDir() {
		File dir;
		// The folder choice is the reverse of getScreenshotDir: Pictures on Android 10 and up,
		// DCIM before that. This method never creates the folder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
		} else {
			dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Screenshots");
		}
		return dir;
	}

	//check package is installed
	public static boolean isPackageInstalled(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		boolean installed = false;
		try {
			// Flags 0 request no extra detail, since only existence matters. NameNotFoundException
			// means the package is not installed.
			pm.getPackageInfo(packageName, 0);
			installed = true;
		}
		catch (PackageManager.NameNotFoundException ex) {
			ex.printStackTrace();
			installed = false;
		}
		return installed;
	}

	/**
	 * Always writes JPEG at quality 100. A failed compress, or an exception while opening or
	 * compressing, gives false. An exception from close is thrown to the caller.
	 */
	public static boolean saveBitmapToUri(Context context, Bitmap b, Uri uri) throws IOException {
		if (b == null) { return false; }
		boolean result = false;
		OutputStream out = null;
		try {
			out = context.getContentResolver().openOutputStream(uri);
			result = b.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (out != null) {
				out.close();
			}
		}
		return result;
	}

	public static boolean saveBitmapToFile(Context context, Bitmap b, File file) throws IOException {
		if (b == null) { return false; }
		boolean result = false;
		OutputStream out = null;
		try {
			// FileOutputStream truncates an existing file, so an older image at this path is
			// overwritten from the start.
			if (!file.exists()) {
				file.createNewFile();
			}
			out = new FileOutputStream(file);
			result = b.compress(Bitmap.CompressFormat.JPEG, 100, out);

		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (out != null) {
				out.close();
			}
		}
		return result;
	}

	public static Notification buildNotification(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createNotificationChannel(context);
		}

		RemoteViews remoteViews;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_layout_s);
		} else {
			remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
		}

		Intent intentScreenshotButton;
		Intent intentSettingsButton;

		NotificationManagerCompat.from(context);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel1");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			intentScreenshotButton = new Intent(context, ScreenshotActivity.class);
			intentScreenshotButton.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// On Android 10 and up the capture button opens ScreenshotActivity in a new task;
			// older versions send command 1 straight to MainService.
			remoteViews.setOnClickPendingIntent(R.id.llScreenshot, PendingIntent.getActivity(context, 0, intentScreenshotButton, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		} else {
			intentScreenshotButton = new Intent(context, MainService.class);
			intentScreenshotButton.putExtra("command", 1);
			remoteViews.setOnClickPendingIntent(R.id.llScreenshot, PendingIntent.getService(context, 0, intentScreenshotButton, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			Intent intentRecordButton = new Intent(context, ScreenshotActivity.class);
			intentRecordButton.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intentRecordButton.putExtra("isRecording", true);
			// On Android 10 and up this intent differs from the capture intent only in its extras,
			// which PendingIntent matching ignores. Request code 1 keeps the two apart; otherwise
			// FLAG_UPDATE_CURRENT would replace the capture button's extras.
			remoteViews.setOnClickPendingIntent(R.id.llRecord, PendingIntent.getActivity(context, 1, intentRecordButton, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		} else {
			Intent intentRecordButton = new Intent(context, MainService.class);
			intentRecordButton.putExtra("command", 2);
			remoteViews.setOnClickPendingIntent(R.id.llRecord, PendingIntent.getService(context, 1, intentRecordButton, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}

		intentSettingsButton = new Intent(context, SettingsActivity.class);
		// SINGLE_TOP together with CLEAR_TOP reuses a SettingsActivity already in the task instead
		// of stacking another one.
		intentSettingsButton.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 is also used by the capture button, but the target class differs, so the
		// two PendingIntents stay separate.
		remoteViews.setOnClickPendingIntent(R.id.settings, PendingIntent.getActivity(context, 0, intentSettingsButton, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

		// The same RemoteViews object serves as the content view, the custom view and the big
		// view.
		builder.setContentTitle(context.getString(R.string.app_name))
				.setContent(remoteViews)
				.setCustomContentView(remoteViews)
				.setCustomBigContentView(remoteViews)
				.setOngoing(true)
				.setWhen(System.currentTimeMillis())
				.setColor(context.getResources().getColor(R.color.colorAccent))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setPriority(Notification.PRIORITY_HIGH)
				.setSound(null)
				.setSmallIcon(R.drawable.notify_icon);
		Notification n = builder.build();
		// This is an assignment, not an OR, so the notification carries only FLAG_ONGOING_EVENT,
		// whatever flags build() had set.
		n.flags = Notification.FLAG_ONGOING_EVENT;
		return n;
	}
}

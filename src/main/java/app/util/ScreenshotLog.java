package app.util;

import android.util.Log;

/**
 * Easy logging.
 *
 */
public class ScreenshotLog {
    /** Set this to true if we are running as a debuggable app. */
    protected static boolean debugEnabled;


    /**
     * Helper for building the log message to be emitted showing the method where the log call is
     * called from.
     *
     * i.e:
     *    android.view.View.isOpaque(): Good fences ...
     */
    protected static String buildLogMessage(String message) {
        // Frame 0 is this method, 1 the public log method and 2 its caller. Calling this from a
        // deeper helper would name the wrong method.
        final StackTraceElement trace = new Throwable().fillInStackTrace().getStackTrace()[2];
        return trace.getClassName() + "." + trace.getMethodName() + "(): " + message;
    }

    public static void logLong(String message) {
        if (debugEnabled) {
            String logString = buildLogMessage(message);
            // The message is logged in 1000-character chunks to stay under logcat's line limit.
            // Example: 2500 characters print as 0-1000, 1000-2000 and 2000-2500. An exact multiple
            // of 1000 ends with an empty chunk.
            for (int i = 0; i <= logString.length() / 1000; i++) {
                int start = i * 1000;
                int end = (i + 1) * 1000;
                end = end > logString.length() ? logString.length() : end;
                Log.d("Screenshot", logString.substring(start, end));
            }
        }
    }

    /* Logging via standard android mechanism. */
    public static void logDebug(String tag, String message) {
        if (debugEnabled) {
            Log.d(tag, message);
        }
    }

    public static void logError(String message) {
        if (debugEnabled) {
            Log.e("Screenshot", buildLogMessage(message));
        }
    }
    public static void logErrorWithTag(final String tag, String message) {
        if (debugEnabled) {
            Log.e(tag, message);
        }
    }
    public static void logInfo(String message) {
        if (debugEnabled) {
            Log.i("Screenshot", buildLogMessage(message));
        }
    }

    public static void logVerbose(String message) {
        if (debugEnabled) {
            Log.v("Screenshot", buildLogMessage(message));
        }
    }

    public static void logWarning(String message) {
        if (debugEnabled) {
            Log.w("Screenshot", buildLogMessage(message));
        }
    }

}

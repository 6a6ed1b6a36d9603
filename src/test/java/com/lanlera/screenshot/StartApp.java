/*
 * Turns the -Dstart value into a class name, builds an Intent with extras parsed from -Dextras,
 * and runs the component through Robolectric's activity or service lifecycle. Afterwards it
 * reports the activity's view tree and drains and prints every queued activity start, service
 * start and notification. Native graphics mode makes drawing the decor view render real pixels
 * into the bitmap.
 */
package com.lanlera.screenshot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.FileOutputStream;

/**
 * The start command (README), not a test: starts the component named by -Dstart as Android would,
 * prints what it shows and starts, and writes target/start.png. Left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // A bare or dot-led name gets the package prefix, so "MainActivity" and
        // ".recording.RecordingService" become com.lanlera.screenshot.MainActivity and
        // com.lanlera.screenshot.recording.RecordingService; a dotted name not starting with
        // "com." is prefixed too, and a name starting with "com." is kept as given.
        String name = System.getProperty("start", "MainActivity");
        if (!name.contains(".") || name.startsWith(".")) {
            name = "com.lanlera.screenshot" + (name.startsWith(".") ? "" : ".") + name;
        } else if (!name.startsWith("com.")) {
            name = "com.lanlera.screenshot." + name;
        }
        Context app = RuntimeEnvironment.getApplication();
        Class<?> component = Class.forName(name);
        Intent intent = new Intent(app, component);
        // Entries are comma-separated, and "i:command=4,b:needShare=true,filePath=/x" yields an
        // int, a boolean and a string extra; entries without "=" are skipped, including the empty
        // default. The split is at the first "=", so a value may itself contain one, and a bad int
        // throws NumberFormatException.
        for (String extra : System.getProperty("extras", "").split(",")) {
            if (!extra.contains("=")) continue;
            String key = extra.substring(0, extra.indexOf('=')), value = extra.substring(extra.indexOf('=') + 1);
            if (key.startsWith("i:")) intent.putExtra(key.substring(2), Integer.parseInt(value));
            else if (key.startsWith("b:")) intent.putExtra(key.substring(2), Boolean.parseBoolean(value));
            else intent.putExtra(key, value);
        }
        // root stays null for a service or any other class, so only activities are printed and
        // drawn.
        View root = null;
        if (Activity.class.isAssignableFrom(component)) {
            Activity activity = Robolectric.buildActivity(component.asSubclass(Activity.class), intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            root = activity.getWindow().getDecorView();
        } else if (Service.class.isAssignableFrom(component)) {
            Robolectric.buildService(component.asSubclass(Service.class), intent).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (root != null) {
            print(root, "");
            // createBitmap rejects a zero width or height, so a view that was never laid out still
            // yields a 1 by 1 image.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and FileOutputStream throws if no
            // target directory exists there.
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("PNG: target/start.png");
        }
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        // Each getNext call removes the intent from Robolectric's queue, so each loop prints every
        // start once and ends at null.
        for (Intent started; (started = shadowApp.getNextStartedActivity()) != null; ) {
            System.out.println("activity started: " + started);
        }
        for (Intent started; (started = shadowApp.getNextStartedService()) != null; ) {
            System.out.println("service started: " + started);
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            System.out.println("notification: " + n + " title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE));
        }
    }

    /**
     * Prints one line per view, indented two spaces deeper per level, with the class name, the
     * resource entry name, any TextView text and a non-visible state, then recurses into the
     * children in order.
     */
    private static void print(View view, String indent) {
        String id = "";
        try {
            // getId() > 0 skips views without an id; an id with no resource entry throws, which is
            // swallowed and leaves id empty.
            if (view.getId() > 0) id = view.getResources().getResourceEntryName(view.getId());
        } catch (Exception ignored) {
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Visible views get no marker, so only GONE and INVISIBLE show up in the output.
        String visibility = view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? " GONE" : " INVISIBLE";
        System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text + visibility);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}

/*
 * Shows a capture icon as a system overlay window that can be dragged over other apps. One shared
 * instance builds the icon and its window layout from stored settings. show and hide add the icon
 * to the WindowManager and remove it, and a visible flag makes repeated calls do nothing. A drag
 * moves the window and saves its final position on release; a double tap hides the icon briefly
 * while asking MainService for a capture.
 */
package app.album;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lanlera.screenshot.MainService;
import com.lanlera.screenshot.R;

public class FloatingButton {
    /**
     * Single shared instance. The context passed to the first getInstance call is kept for its
     * whole life, and contexts passed to later calls are ignored.
     */
    private static FloatingButton instance;

    private WindowManager.LayoutParams layoutParams;
    private Context context = null;
    private GestureDetector gestureDetector;
    private ImageView iconView = null;
    /**
     * Tracks whether the icon is attached, so that addView and removeView each run only once per
     * change of state.
     */
    private boolean visible = false;
    private WindowManager windowManager;
    private SettingsStore settings;
    /**
     * Shows the icon again after a double-tap capture. It is created on the thread that builds the
     * instance and posts to that thread.
     */
    private Handler handler = new Handler();

    private FloatingButton(Context context) {
        this.context = context;
        settings = SettingsStore.getInstance(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        iconView = new ImageView(context);
        iconView.setImageResource(R.drawable.ic_float_capture);

        setupLayoutParams();
        setupGestures();
    }

    public static synchronized FloatingButton getInstance(Context context) {
        if (instance == null) {
            instance = new FloatingButton(context);
        }
        return instance;
    }

    private void setupGestures() {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The icon is hidden first so that it stays out of the capture, then shown again
                // 1500 ms later.
                iconView.setVisibility(View.GONE);
                Intent intent = new Intent(context, MainService.class);
                // Command 1 is the same value the notification's screenshot button sends to
                // MainService on older Android versions; delayTime 0 asks for no wait.
                intent.putExtra("command", 1);
                intent.putExtra("delayTime", 0);
                context.startService(intent);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        iconView.setVisibility(View.VISIBLE);
                    }
                }, 1500);
                return false;
            }
        });

        iconView.setOnTouchListener(new View.OnTouchListener() {
            private float lastRawX;
            private float lastRawY;
            private float deltaX;
            private float deltaY;

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // Each event goes to the gesture detector first so that double taps are
                // recognised, and then the same event is used for dragging.
                gestureDetector.onTouchEvent(e);
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Records the start point so that the first MOVE measures its step from
                        // the touch-down position.
                        lastRawX = e.getRawX();
                        lastRawY = e.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Raw coordinates are screen-based, so they stay valid while the window
                        // itself moves. Each MOVE shifts the window by the whole pixels of the step
                        // since the previous event; the fraction is kept for the next one.
                        deltaX = e.getRawX() - lastRawX;
                        deltaY = e.getRawY() - lastRawY;
                        // Example: lastRawX is 100 and the event is at 103.7, so deltaX is 3.7 and
                        // the window moves 3. lastRawX becomes 103, and an event at 104.2 then
                        // gives 1.2.
                        lastRawX += (int) deltaX;
                        lastRawY += (int) deltaY;

                        moveView((int) deltaX, (int) deltaY);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // The position is saved only when the touch ends, so a drag writes the
                        // settings once rather than on every move.
                        settings.setOverlayIconX(layoutParams.x);
                        settings.setOverlayIconY(layoutParams.y);
                        break;
                }
                return false;
            }
        });
    }

    private void setupLayoutParams() {
        try {
            Display display = windowManager.getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);

            int screenHeight = displayMetrics.heightPixels;

            layoutParams = new WindowManager.LayoutParams();
            // Apps on Android 8.0 and up must use TYPE_APPLICATION_OVERLAY for overlay windows;
            // older versions use TYPE_SYSTEM_ALERT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }
            // The window neither takes key focus nor blocks touches outside its bounds, so the app
            // underneath stays usable.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            // With START|TOP gravity, x and y are offsets from the top-left corner, which is how
            // both the saved values and moveView treat them.
            layoutParams.gravity = Gravity.START | Gravity.TOP;
            // x always comes from the settings. y falls back to half the screen height when no
            // position is stored, for example 1000 on a display 2000 pixels high.
            layoutParams.x = settings.getOverlayIconX();
            if (settings.hasOverlayIconPosition()) {
                layoutParams.y = settings.getOverlayIconY();
            } else {
                layoutParams.y = screenHeight / 2;
            }
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.format = PixelFormat.TRANSPARENT;
        }
        catch (Exception e) {
            // Any exception is printed and not rethrown, so the constructor still finishes.
            e.printStackTrace();
        }
    }

    private void moveView(int dx, int dy) {
        layoutParams.x += dx;
        layoutParams.y += dy;
        // Called only from the drag handler, which gets touch events only while the icon is
        // attached to the window manager.
        windowManager.updateViewLayout(iconView, layoutParams);
    }

    public void hide() {
        if (visible) {
            visible = false;
            windowManager.removeView(iconView);
        }
    }

    public void show() {
        if (!visible) {
            visible = true;
            windowManager.addView(iconView, layoutParams);
        }
    }
}

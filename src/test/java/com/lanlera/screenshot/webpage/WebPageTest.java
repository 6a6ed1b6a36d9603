/*
 * Robolectric tests that drive WebPageActivity as a user would: type an address and press Go,
 * report the page as fully loaded, then tap the capture button. The PageSize shadow gives the
 * WebView a chosen page size, so each test decides whether the page fits in one image or must be
 * split. setUp resets static singletons and installs a FakeMediaProvider before building the
 * activity, so saved images land in its rows. awaitPreview then polls for the preview activity
 * that is started once saving has finished.
 */
package com.lanlera.screenshot.webpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.lanlera.screenshot.R;
import com.lanlera.screenshot.ScreenshotDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import testing.FakeMediaProvider;
import testing.Singletons;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPageTest.PageSize.class)
public class WebPageTest {

    /** Robolectric's WebView measures nothing: this gives it a page size. */
    @Implements(WebView.class)
    public static class PageSize extends ShadowWebView {
        /**
         * Static, so a test sets the size before capturing; a value stays set for later tests, so
         * every test that depends on the height assigns it first.
         */
        static int width = 320;
        static int height = 2000;

        @Implementation
        protected int getContentHeight() {
            return height;
        }

        @Implementation
        protected float getScale() {
            // Scale 1 means no zoom, so the reported height needs no scaling.
            return 1f;
        }

        @Implementation
        protected int computeHorizontalScrollRange() {
            return width;
        }
    }

    private Application app;
    private FakeMediaProvider media;
    private WebPageActivity activity;

    @Before
    public void setUp() {
        // Runs before the activity is built so that the activity does not pick up app singletons
        // made under a previous test's Application.
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
        media = FakeMediaProvider.install();
        activity = Robolectric.buildActivity(WebPageActivity.class).setup().get();
    }

    private void go(String address) {
        EditText editText = activity.findViewById(R.id.editText);
        editText.setText(address);
        // Triggers the field's editor-action listener, as the keyboard's Go key would.
        editText.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    private void loadAndCapture() {
        go("example.org");
        WebView webView = activity.findViewById(R.id.webView);
        // Progress 100 marks the load as finished. The capture button appears only after a delay,
        // which the 600 ms idle runs through, as addressLoadsOverHttpsAndShowsTheHost checks.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        activity.findViewById(R.id.fab).performClick();
    }

    private Intent awaitPreview() throws InterruptedException {
        // Up to 200 rounds with 20 ms sleeps, about 4 seconds, before giving up.
        for (int i = 0; i < 200; i++) {
            // Runs tasks posted to the main thread each round, so an activity start posted there
            // after saving can take place.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(20); // the slices are saved on a worker thread
        }
        throw new AssertionError("no preview");
    }

    @Test
    public void addressLoadsOverHttpsAndShowsTheHost() {
        go("");
        WebView webView = activity.findViewById(R.id.webView);
        assertNull(shadowOf(webView).getLastLoadedUrl());
        go("http://example.org/page");
        // An http address is loaded as https, and the field then shows only the host.
        assertEquals("https://example.org/page", shadowOf(webView).getLastLoadedUrl());
        assertEquals("example.org", ((EditText) activity.findViewById(R.id.editText)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void pageThatFitsSavesOneImage() throws Exception {
        // A 2000-pixel page fits one image, so the preview opens without a split dialog and one
        // file is saved.
        PageSize.height = 2000;
        loadAndCapture();
        Intent preview = awaitPreview();
        assertEquals(ScreenshotDialog.class.getName(), preview.getComponent().getClassName());
        assertEquals(1, preview.getStringArrayListExtra("FileUris").size());
        assertEquals(1, media.rows.size());
    }

    @Test
    public void longPageAsksThenSavesEverySlice() throws Exception {
        PageSize.height = 10000;
        loadAndCapture();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // At 10000 pixels the activity offers 3 slices, and the message must match the string
        // resource formatted with 3.
        assertEquals(activity.getString(R.string.split_screenshot_message, 3), ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Accepting the split saves all slices and then opens the preview.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent preview = awaitPreview();
        assertEquals(3, preview.getStringArrayListExtra("FileUris").size());
        assertEquals(3, media.rows.size());
    }
}

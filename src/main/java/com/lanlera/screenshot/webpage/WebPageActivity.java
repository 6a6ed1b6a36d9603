/*
 * Loads a web page typed into a URL field and saves it as one or more JPEG screenshots. When the
 * floating button is pressed, the current page scale and content height are recorded and
 * countSlices works out how many bitmaps are needed. The user confirms in a dialog when there is
 * more than one; otherwise SaveSlicesTask starts at once. The task renders the WebView into
 * bitmaps through captureSlices, saves each one and opens ScreenshotDialog with the saved URIs.
 * The URL field switches between showing the host and editing the full URL. currentUrl is shared
 * by that field, the WebViewClient and loadCurrentUrl.
 */
package com.lanlera.screenshot.webpage;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lanlera.screenshot.BaseActivity;
import com.lanlera.screenshot.MainService;
import com.lanlera.screenshot.R;
import com.lanlera.screenshot.ScreenshotDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.album.ScreenshotUtils;
import app.util.AnalyticsTracker;
import app.util.SerialAsyncTask;

public class WebPageActivity extends BaseActivity {
    private FloatingActionButton fab;
    private MyWebView webView;
    private ProgressBar progressBar;

    /**
     * Created with the activity on the main thread and used to hide the progress bar after a
     * delay.
     */
    private Handler uiHandler = new Handler();
    /**
     * Content height as reported by getContentHeight at button press, before scaling; multiplying
     * it by pageScale gives pixels.
     */
    private int contentHeight;
    /**
     * Tracks zoom through onScaleChanged and is overwritten with getScale when a capture starts.
     */
    private float pageScale = 1.0f;
    /**
     * Set in initViews to three times the real display width.
     */
    private int maxSliceWidth;
    /**
     * Set in initViews to three times the real display height, but never below 4096.
     */
    private int maxSliceHeight;
    /**
     * Lower bound for the scaled width, or for the height when cutting across; initViews lowers it
     * to the display width on narrower screens.
     */
    private int minSliceSize = 420;

    private EditText urlEditText;
    private ImageView clearButton;
    private ImageView refreshButton;
    private boolean showingHost = true;
    private String currentUrl;

    /**
     * Uses the same sizing as countSlices, so the number of bitmaps matches the number shown in
     * the split dialog. Example on a 1080x2340 display (maxSliceHeight 7020), with w=1080 and
     * h=100000: fitting gives width 75, which is under 420. Rescaling by 420/1080 then gives a
     * height of 38888, which makes 6 slices of 6481 rows.
     */
    private List<Bitmap> captureSlices() {
        ArrayList<Bitmap> slices = new ArrayList<>();
        int w = webView.getContentWidth();
        Log.e("WebPageActivity", "w=" + w + " width=" + webView.getWidth() + " contentHeight=" + contentHeight + " mScale=" + pageScale);
        // Converts the content height to on-screen pixels at the current zoom.
        int h = (int) (contentHeight * pageScale);
        float scale = 1.0f;
        // Picks the smaller of the height and width fit ratios, so the whole page would fit one
        // maximum-size bitmap.
        if (h > maxSliceHeight) {
            scale = (float) maxSliceHeight / h;
        }
        if (w > maxSliceWidth) {
            float widthScale = (float) maxSliceWidth / w;
            if (widthScale < scale) {
                scale = widthScale;
            }
        }
        int scaledWidth = (int) (w * scale);
        int scaledHeight = (int) (h * scale);

        boolean cutHorizontally = true; // true: slices follow each other down the page; false: across it
        // A very long page fitted this way becomes too narrow, so width is forced up to
        // minSliceSize. Its height can then exceed maxSliceHeight, which is what produces more
        // than one slice.
        if (scaledWidth < minSliceSize) {
            scale = (float) minSliceSize / (float) w;
            scaledWidth = (int) (w * scale);
            scaledHeight = (int) (h * scale);
        } else if (scaledHeight < minSliceSize) {
            scale = (float) minSliceSize / (float) h;
            scaledWidth = (int) (w * scale);
            scaledHeight = (int) (h * scale);
            cutHorizontally = false;
        }

        // Ceiling division: 38888 over 7020 gives 5 with a remainder, so 6.
        int numSlices;
        if (cutHorizontally) {
            numSlices = scaledHeight / maxSliceHeight;
            if (scaledHeight % maxSliceHeight > 0) {
                numSlices++;
            }
            // Each slice takes an equal share of the scaled height.
            scaledHeight = scaledHeight / numSlices;
        } else {
            numSlices = scaledWidth / maxSliceWidth;
            if (scaledWidth % maxSliceWidth > 0) {
                numSlices++;
            }
            scaledWidth = scaledWidth / numSlices;
        }
        if (numSlices == 1) {
            // RGB_565 uses two bytes per pixel and has no alpha channel, halving the memory of
            // ARGB_8888.
            Bitmap s = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(s);
            canvas.scale(scale, scale);
            // Drawing beyond the visible area depends on enableSlowWholeDocumentDraw having been
            // called in onCreate.
            webView.draw(canvas);
            slices.add(s);
        } else {
            for (int c = 0; c < numSlices; c++) {
                if (cutHorizontally) {
                    Bitmap s = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(s);
                    // Translate comes before scale, so the offset is in bitmap pixels. Slice c
                    // shows scaled rows starting at c times the slice height.
                    canvas.translate(0f, -scaledHeight * c);
                    canvas.scale(scale, scale);
                    webView.draw(canvas);
                    slices.add(s);
                } else {
                    Bitmap s = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(s);
                    // The same as the vertical case, but stepping across the page by one slice
                    // width per column.
                    canvas.translate(-scaledWidth * c, 0f);
                    canvas.scale(scale, scale);
                    webView.draw(canvas);
                    slices.add(s);
                }
            }
        }
        return slices;
    }


    private void initViews() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // getRealSize includes the system bars, so the limits use the full panel size.
        display.getRealSize(size);
        int displayWidth = size.x;
        int displayHeight = size.y;
        if (displayWidth < minSliceSize) {
            minSliceSize = displayWidth;
        }
        maxSliceWidth = displayWidth * 3;
        maxSliceHeight = displayHeight * 3;
        if (maxSliceHeight < 4096) {
            maxSliceHeight = 4096;
        }
        webView = findViewById(R.id.webView);

        urlEditText = findViewById(R.id.editText);
        clearButton = findViewById(R.id.clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearUrlText();
            }
        });

        refreshButton = findViewById(R.id.refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadPage();
            }
        });

        progressBar = findViewById(R.id.progressBar);

        // The button stays hidden until ProgressChromeClient sees progress 100. This needs fab to
        // be assigned before initViews runs, as onCreate does.
        fab.setVisibility(View.GONE);
        setupWebView();

        urlEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    currentUrl = urlEditText.getText().toString();
                    if (!TextUtils.isEmpty(currentUrl)) {
                        if (!currentUrl.startsWith("http://") && !currentUrl.startsWith("https://")) {
                            currentUrl = "https://" + currentUrl;
                        } else if (currentUrl.startsWith("http://")) {
                            currentUrl = currentUrl.replaceFirst("http://", "https://");
                        }

                        // Loads the page, switches the field back to showing the host and hides
                        // the keyboard. GO is consumed even when the field is empty.
                        loadCurrentUrl();
                        showUrlHost();
                        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    return true;
                }
                return false;
            }
        });
        urlEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.e("onFocusChange", "hasFocus=" + hasFocus);
                // Focus and click both enter edit mode. The showingHost guard there keeps a second
                // call from resetting the text and selection.
                if (hasFocus) {
                    enterUrlEditMode();
                }
            }
        });
        urlEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterUrlEditMode();
            }
        });
    }

    /**
     * Shows the bar while loading. At 100 it fills the bar, then after 500 ms hides it and reveals
     * the screenshot button.
     */
    public class ProgressChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView webView, int progress) {
            if (progress == 100) {
                progressBar.setProgress(progress);
                uiHandler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                fab.setVisibility(View.VISIBLE);
                            }
                        }, 500);
            } else {
                // A new load after the bar was hidden makes it visible again.
                if (progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(progress);
            }
            super.onProgressChanged(webView, progress);
        }
    }


    private void setupWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new ProgressChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            private boolean firstLoad = true;

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Every navigation, including redirects and links, replaces currentUrl and turns
                // the field back into the host display.
                currentUrl = url;
                showUrlHost();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links with http or https schemes load in this WebView. Any other scheme returns
                // true, so the WebView does not load it.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    currentUrl = url;
                    return false;
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e("WebPageActivity", "errorCode=" + errorCode + " onReceivedError=" + failingUrl + " description=" + description);
                // When a cleartext http load is refused, the same URL is retried over https.
                if (failingUrl.startsWith("http://")) {
                    if (description.contains("ERR_CLEARTEXT_NOT_PERMITTED")) {
                        failingUrl = failingUrl.replaceFirst("http://", "https://");
                        currentUrl = failingUrl;
                        loadCurrentUrl();
                    }
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Only a toast is shown here; the handler is not called.
                Toast.makeText(context, getString(R.string.no_safe_https), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                super.onScaleChanged(view, oldScale, newScale);
                Log.e("WebPageActivity", "oldScale=" + oldScale + " newScale=" + newScale);
                // Keeps pageScale current while the user zooms.
                pageScale = newScale;
            }
        });
    }

    private void loadCurrentUrl() {
        // Does nothing when no URL is set. Cache and history are cleared before every load, so
        // Back only reaches pages opened since the last typed URL or refresh.
        if (!TextUtils.isEmpty(currentUrl)) {
            webView.clearCache(true);
            webView.clearHistory();
            Map<String, String> extraHeaders = new HashMap<>();
            // Tells the server that the client prefers https responses.
            extraHeaders.put("Upgrade-Insecure-Requests", "1");
            webView.loadUrl(currentUrl, extraHeaders);
        }
    }

    /**
     * Repeats the sizing in captureSlices up to the slice count. The two must change together, or
     * the dialog would announce a different number than gets saved.
     */
    private int countSlices() {
        int w = webView.getContentWidth();
        Log.e("WebPageActivity", "w=" + w + " width=" + webView.getWidth() + " contentHeight=" + contentHeight + " mScale=" + pageScale);
        int h = (int) (contentHeight * pageScale);
        float scale = 1.0f;
        if (h > maxSliceHeight) {
            scale = (float) maxSliceHeight / h;
        }
        if (w > maxSliceWidth) {
            float widthScale = (float) maxSliceWidth / w;
            if (widthScale < scale) {
                scale = widthScale;
            }
        }
        int scaledWidth = (int) (w * scale);
        int scaledHeight = (int) (h * scale);

        boolean cutHorizontally = true; // true: slices follow each other down the page; false: across it
        if (scaledWidth < minSliceSize) {
            scale = (float) minSliceSize / (float) w;
            scaledWidth = (int) (w * scale);
            scaledHeight = (int) (h * scale);
        } else if (scaledHeight < minSliceSize) {
            scale = (float) minSliceSize / (float) h;
            scaledWidth = (int) (w * scale);
            scaledHeight = (int) (h * scale);
            cutHorizontally = false;
        }

        int numSlices;
        if (cutHorizontally) {
            numSlices = scaledHeight / maxSliceHeight;
            if (scaledHeight % maxSliceHeight > 0) {
                numSlices++;
            }

        } else {
            numSlices = scaledWidth / maxSliceWidth;
            if (scaledWidth % maxSliceWidth > 0) {
                numSlices++;
            }
        }
        return numSlices;
    }


    private void showUrlHost() {
        urlEditText.clearFocus();
        urlEditText.setCursorVisible(false);
        // Callers set currentUrl before calling, because the field shows only the host parsed from
        // it.
        Uri uri = Uri.parse(currentUrl);
        String host = uri.getHost();
        urlEditText.setText(host);
        clearButton.setVisibility(View.GONE);
        refreshButton.setVisibility(View.VISIBLE);
        showingHost = true;
    }

    private void enterUrlEditMode() {
        if (showingHost) {
            urlEditText.setCursorVisible(true);
            // Selects the whole URL so that typing replaces it.
            if (currentUrl != null) {
                urlEditText.setText(currentUrl);
                urlEditText.setSelection(0, currentUrl.length());
            }
            clearButton.setVisibility(View.VISIBLE);
            refreshButton.setVisibility(View.GONE);
            showingHost = false;
        }
    }

    protected void clearUrlText() {
        urlEditText.setText("");
    }

    protected void reloadPage() {
        loadCurrentUrl();
    }

    /**
     * onPreExecute shows a dialog that cannot be cancelled. doInBackground captures and saves the
     * slices and publishes each saved URI, which onProgressUpdate collects into fileUris.
     * onPostExecute then opens ScreenshotDialog with that list, or shows an error toast.
     */
    class SaveSlicesTask extends SerialAsyncTask<Void, String, String> {
        ArrayList<String> fileUris = new ArrayList<>();
        /**
         * Only marks that at least one slice was saved; its value becomes the task result.
         */
        String firstFileUri;

        ProgressDialog pd;

        @Override
        protected String doInBackground(Void... params) {
            String fileUri = null;
            try {
                List<Bitmap> slices = captureSlices();
                if (slices != null && slices.size() > 0) {
                    // Called once, before the first slice is saved.
                    screenshotStore.prepare();
                    for (int index = 0; index < slices.size(); index++) {
                        Uri uri = null;
                        try {
                            // The slice index keeps names distinct within one capture.
                            String fileName = ScreenshotUtils.currentTimestamp() + "_" + index + ".jpg";

                            uri = MainService.saveBitmapToStorage(context, slices.get(index), fileName);
                            try {
                                // Frees each bitmap's pixels once it is saved. A failed recycle is
                                // only logged, and the loop goes on to the next slice.
                                slices.get(index).recycle();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A slice that was not saved is skipped; the others still are.
                        if (uri == null) {
                            continue;
                        }
                        if (firstFileUri == null) {
                            firstFileUri = uri.toString();
                        }
                        // Hands the URI to onProgressUpdate, which adds it to fileUris.
                        publishProgress(uri.toString());
                    }
                    // Stays null when nothing was captured or every save failed, which makes
                    // onPostExecute show the error toast.
                    fileUri = firstFileUri;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return fileUri;
        }

        @Override
        protected void onPostExecute(String fileUri) {
            pd.dismiss();
            if (fileUri != null) {
                Intent intent = new Intent(WebPageActivity.this, ScreenshotDialog.class);
                // Holds only the slices whose save returned a URI.
                intent.putStringArrayListExtra("FileUris", fileUris);
                startActivity(intent);
            } else {
                Toast.makeText(context, getString(R.string.error), Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            if (values[0] != null) {
                fileUris.add(values[0]);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(WebPageActivity.this);
            pd.setIndeterminate(true);
            pd.setCancelable(false);
            pd.setMessage(getString(R.string.handing));
            pd.show();
        }
    }

    /**
     * There is only an OK button, so closing the dialog any other way cancels the capture.
     */
    public void showSplitDialog(int numSlices) {
        AlertDialog.Builder builder = new AlertDialog.Builder(WebPageActivity.this);
        builder.setTitle(R.string.tips);
        builder.setMessage(getString(R.string.split_screenshot_message, numSlices));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new SaveSlicesTask().executeOnPool();
            }
        });
        builder.create().show();
    }

    @Override
    public void onBackPressed() {
        // Steps back through the page history before leaving the activity.
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView inflates the WebView, because whole-document drawing has
        // to be enabled before any WebView is created.
        WebView.enableSlowWholeDocumentDraw();
        setContentView(R.layout.activity_web_page);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Takes a snapshot of the zoom and content height at the moment of the press, so
                // countSlices and captureSlices work from the same values.
                pageScale = webView.getScale();
                contentHeight = webView.getContentHeight();
                webView.setCapturing(true);

                AnalyticsTracker.getInstance(context).logEvent(AnalyticsTracker.eventWebpageScreenshot);

                int slices = countSlices();
                // More than one slice asks the user to confirm first; a single slice is saved at
                // once.
                if (slices > 1) {
                    showSplitDialog(slices);
                } else {
                    new SaveSlicesTask().executeOnPool();
                }
            }
        });
        initViews();
    }
}

/*
 * Shows one or more saved images in a ViewPager and lets the user share, delete, edit them or go
 * home. The list comes from a "FileUri" or "FileUris" extra, and currentUri follows the page on
 * screen, which every action uses. If the doScreenshot setting was already on when the screen
 * opened and shouldShowAd returns true, share, delete and edit are stored in pendingAction and run
 * from onAdClosed instead. Delete tries the content resolver first, then the file path, and then
 * shrinks the list and resets the pager. An edit that the editor confirms is handed to
 * MainActivity for sharing, and this screen closes.
 */
package com.lanlera.screenshot;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.album.AdActivity;
import app.album.ScreenshotUtils;
import app.album.SettingsStore;
import app.util.AnalyticsTracker;
import app.util.ScreenshotLog;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.lanlera.imageeditor.EditImageActivity;
import com.lanlera.screenshot.views.ViewPagerIndicator;

import app.pager.PageTransformer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ScreenshotDialog extends AdActivity {
    private ImagePagerAdapter adapter;
    protected LinearLayout bottomLayout;
    /**
     * The setting's value as read in onCreate, before it is forced on. False means actions run at
     * once during this visit.
     */
    private boolean doScreenshot;
    /**
     * 0 means nothing is waiting. Otherwise it holds the view id of the button whose action waits
     * for the ad to close. onAdClosed also handles -1, as finish plus the saved toast.
     */
    private int pendingAction = 0;
    protected ViewPagerIndicator indicator;
    /**
     * The URI of the page on screen, which every action uses.
     */
    private String currentUri;
    /**
     * Backs the adapter: page positions index into this list.
     */
    private List<String> uris;
    protected ViewPager viewPager;

    /**
     * "FileUri" wins if both extras are present. If neither is present, currentUri keeps its
     * earlier value. On a first call that value is null, so the screen closes and MainActivity
     * opens.
     */
    private void handleIntent(Intent intent) {
        if (intent.hasExtra("FileUri")) {
            currentUri = intent.getStringExtra("FileUri");
            uris = new ArrayList<>();
            uris.add(currentUri);
        } else if (intent.hasExtra("FileUris")) {
            uris = intent.getStringArrayListExtra("FileUris");
            currentUri = uris.get(0);
        }

        AnalyticsTracker.getInstance(context).logEvent(AnalyticsTracker.eventShowScreenshotDialog);
        if (TextUtils.isEmpty(currentUri)) {
            finish();
            Intent it = new Intent(context, MainActivity.class);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(it);
        } else {
            setupViewPager();
        }
    }

    private void onShareClick(View view) {
        shareCurrent();
    }

    private void onDeleteClick(View view) {
        deleteCurrent();
    }

    private void onEditClick(View view) {
        editCurrent();
    }

    private void onHomeClick(View view) {
        goHome();
    }

    /**
     * Shows the message through startAdDialog with no further arguments.
     */
    private void showToast(String message) {
        startAdDialog(message, null, null);
    }

    /**
     * Appends the file path resolved from currentUri to the saved message.
     */
    private void showSavedToast() {
        Toast.makeText(context, getString(R.string.saved_toast) + ScreenshotUtils.getPathFromMediaUri(context, Uri.parse(currentUri)), Toast.LENGTH_LONG).show();
    }

    /**
     * The edited copy goes into the screenshot directory, named by the current timestamp plus
     * ".jpg". Request 30123 is matched in onActivityResult.
     */
    private void openEditor() {
        File file = new File(ScreenshotUtils.getScreenshotDir(), ScreenshotUtils.currentTimestamp() + ".jpg");
        startActivityForResult(EditImageActivity.createIntent(context, currentUri, ScreenshotUtils.getPathFromMediaUri(context, Uri.parse(currentUri)), file.getPath()), 30123);
    }

    private void shareFile() {
        shareImage(Uri.parse(currentUri));
    }

    /**
     * Builds a new adapter on each call. The indicator, and its listener that moves currentUri,
     * appear only for more than one image. A single image keeps the currentUri that handleIntent
     * set.
     */
    private void setupViewPager() {
        adapter = new ImagePagerAdapter();
        viewPager.setAdapter(adapter);
        viewPager.setPageTransformer(true, new PageTransformer());
        if (uris.size() > 1) {
            indicator.setVisibility(View.VISIBLE);
            indicator.setupWithViewPager(viewPager);
            indicator.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    currentUri = uris.get(position);
                }
            });
        } else {
            indicator.setVisibility(View.GONE);
        }
    }

    /**
     * Delete, edit and share share one pattern: record the action while an ad is due, otherwise
     * run it at once.
     */
    public void deleteCurrent() {
        if (doScreenshot && shouldShowAd()) {
            pendingAction = R.id.imgDelete;
        } else {
            confirmDelete(currentUri);
        }
    }

    public void editCurrent() {
        AnalyticsTracker.getInstance(context).logEvent(AnalyticsTracker.eventEditScreenshot);
        if (doScreenshot && shouldShowAd()) {
            pendingAction = R.id.imgEdit;
        } else {
            openEditor();
        }
    }

    /**
     * Unlike the other actions, going home never waits for an ad.
     */
    public void goHome() {
        AnalyticsTracker.getInstance(context).logEvent(AnalyticsTracker.eventHomeScreenshot);
        this.startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    public void shareCurrent() {
        AnalyticsTracker.getInstance(context).logEvent(AnalyticsTracker.eventShareScreenshot);
        if (doScreenshot && shouldShowAd()) {
            pendingAction = R.id.imgShare;
        } else {
            shareFile();
        }
    }

    @Override
    protected void onAdClosed() {
        // Delete also needs the activity to be alive. The reset below makes a recorded action run at
        // most once.
        if (pendingAction == R.id.imgDelete) {
            if (alive)
                confirmDelete(currentUri);
        } else if (pendingAction == R.id.imgShare) {
            shareFile();
        } else if (pendingAction == R.id.imgEdit) {
            openEditor();
        } else if (pendingAction == -1) {
            finish();
            showSavedToast();
        }
        // Reset after any branch, including when no action matched.
        pendingAction = 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Intent shareIntent;
        // The screen closes only when the editor reports an actual edit. The edited file's path is
        // then passed to MainActivity for sharing.
        if (requestCode == 30123 && resultCode == RESULT_OK && data.getBooleanExtra("image_is_edit", false)) {
            // "extra_output" carries the edited file's path back from the editor.
            String path = data.getStringExtra("extra_output");
            shareIntent = new Intent(this, MainActivity.class);
            shareIntent.putExtra("needShare", true);
            shareIntent.putExtra("filePath", path);
            startActivity(shareIntent);
            finish();
        }
    }

    /**
     * Shows where the image was saved before the normal back handling closes the screen.
     */
    @Override
    public void onBackPressed() {
        showSavedToast();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.screenshot_dialog);
        bottomLayout = findViewById(R.id.llBottom);
        indicator = findViewById(R.id.viewPagerIndicator);
        viewPager = findViewById(R.id.viewPager);
        findViewById(R.id.imgShare).setOnClickListener(v -> onShareClick(v));
        findViewById(R.id.imgDelete).setOnClickListener(v -> onDeleteClick(v));
        findViewById(R.id.imgEdit).setOnClickListener(v -> onEditClick(v));
        findViewById(R.id.imgHome).setOnClickListener(v -> onHomeClick(v));

        // The real size includes the system bars. Example: 1080x2400 with an 80 px status bar
        // gives width 864 and height (2400 − 80) × 0.8 = 1856.
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        int width = (int) (size.x * 0.8);
        int statusbarHeight = ScreenshotUtils.excludedStatusBarHeight(this);
        int height = (int) ((size.y - statusbarHeight) * 0.8);
        // If the setting was off, it is switched on for later visits. This visit still runs
        // actions without waiting for an ad.
        doScreenshot = SettingsStore.getInstance(context).isDoScreenshot();
        if (!doScreenshot) {
            SettingsStore.getInstance(context).setDoScreenshot(true);
        }
        viewPager.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        // The bottom bar matches the pager width and wraps its height.
        ViewGroup.LayoutParams bottomParams = bottomLayout.getLayoutParams();
        bottomParams.width = width;
        bottomParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        bottomLayout.setLayoutParams(bottomParams);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent replaces the list on display and rebuilds the pager.
        handleIntent(intent);
    }

    /**
     * Removal from the list happens only after a confirmed delete. A failed delete with images
     * left still sends the pager back to the first page. When the last image is removed, a success
     * message shows and the screen closes.
     */
    public void confirmDelete(final String uri) {
        AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(this);
        confirmDialogBuilder.setTitle(R.string.delete);
        confirmDialogBuilder.setMessage(R.string.delete_pic_message);
        confirmDialogBuilder.setNegativeButton(android.R.string.cancel, null);
        confirmDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                AnalyticsTracker.getInstance(context).logEvent(AnalyticsTracker.eventDeleteScreenshot);
                boolean deleted = false;
                try {
                    // A count above zero from the content resolver counts as deleted. Otherwise
                    // the file behind the URI is deleted directly, if a path can be resolved and
                    // the file exists.
                    deleted = getContentResolver().delete(Uri.parse(uri), null, null) > 0;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!deleted) {
                    String path = ScreenshotUtils.getPathFromMediaUri(context, Uri.parse(uri));
                    if (path != null) {
                        File f = new File(path);
                        ScreenshotLog.logErrorWithTag("ScreenshotDialog", "delete file=" + path);
                        if (f.exists()) {
                            deleted = f.delete();
                        }
                    }
                }
                if (deleted) {
                    uris.remove(uri);
                }
                if (uris.size() == 0) {
                    adapter.notifyDataSetChanged();
                    showToast(getString(R.string.delete_pic_success));
                    finish();
                } else {
                    currentUri = uris.get(0);
                    adapter.notifyDataSetChanged();
                    viewPager.setAdapter(adapter); // re-lays the pages from the first, so the transformer shows it
                    if (uris.size() > 1) {
                        indicator.notifyDataSetChanged();
                    } else {
                        indicator.setVisibility(View.GONE);
                    }
                }
            }
        });

        confirmDialogBuilder.create().show();
    }

    /**
     * Page keys are the URI strings themselves. Each page view is tagged with the same string
     * instance, so all matching uses ==.
     */
    public class ImagePagerAdapter extends PagerAdapter {

        /**
         * Removes every child view tagged with the page's key.
         */
        public void destroyItem(ViewGroup container, int position, Object object) {
            for (int i = 0; i < container.getChildCount(); i++) {
                View childView = container.getChildAt(i);
                if (childView.getTag() == object)
                    container.removeView(childView);
            }
        }

        public int getCount() {
            return uris.size();
        }

        /**
         * Gives a key's current index, or POSITION_NONE once its URI is removed, so the pager
         * drops that page after notifyDataSetChanged. Example: with [a, b, c], deleting b moves c
         * to 1 and gives b POSITION_NONE.
         */
        public int getItemPosition(Object item) {
            String filePath = (String) item;
            if (uris.contains(filePath)) {
                return uris.indexOf(filePath);
            }
            return POSITION_NONE;
        }

        /**
         * Inflates a page, tags it with its URI, attaches it and loads the image. The URI string
         * returned is the key that isViewFromObject and getItemPosition receive.
         */
        public Object instantiateItem(ViewGroup container, int position) {
            View v = getLayoutInflater().inflate(R.layout.pic_layout, container, false);
            v.setTag(uris.get(position));
            SubsamplingScaleImageView imageView = v.findViewById(R.id.wivPhoto);
            ((ViewPager) container).addView(v);
            imageView.setImage(ImageSource.uri(uris.get(position)));
            return uris.get(position);
        }

        /**
         * The test compares identity. It works because the tag and the key are the same element
         * read from uris.
         */
        public boolean isViewFromObject(View view, Object object) {
            return view.getTag() == object;
        }

        /**
         * Each page fills the whole pager width.
         */
        public float getPageWidth(int position) {
            return 1;
        }
    }

}

/*
 * Shows one photo or video full screen, hosting PicGalleryFragment or PlayVideoFragment as chosen
 * from the start intent's extras. The bottom-bar buttons call the fragment's edit, share, delete
 * and details actions. When shouldShowAd returns true, the action is saved in pendingMenuAction
 * and runs from onAdClosed instead. Controls and system bars are switched through runnables posted
 * with 300 ms delays on one shared handler. Controls also auto-hide 3 seconds after playback
 * starts. The video fragment reads its seek bar and duration views through the getters.
 */
package com.lanlera.screenshot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import app.album.AdActivity;
import app.album.BaseFragment;
import app.album.PicGalleryFragment;

import app.model.MediaItem;

import app.util.AnalyticsTracker;

public class PlayActivity extends AdActivity {

    private ActionBar actionBar;
    protected FrameLayout fragmentContainer;
    protected LinearLayout bottomBar;
    /**
     * Shown only for videos, as set at the end of onCreate.
     */
    protected LinearLayout progressLayout;
    protected AppCompatSeekBar seekBar;
    protected TextView currentDurationView;
    protected TextView durationView;
    BaseFragment mediaFragment;
    /**
     * Holds the view id of the button waiting on an ad. 0 means nothing is waiting, and it is
     * reset to 0 after each ad closes.
     */
    private int pendingMenuAction = 0;
    /**
     * Decides which way toggleControls goes. It is updated by showControls and hideControls but
     * not by setBottomBarVisible.
     */
    private boolean controlsVisible = true;
    private final Runnable hideUiRunnable =
            new Runnable() {
                @Override
                @SuppressLint("InlinedApi")
                public void run() {
                    // Hides the status and navigation bars, with content laid out behind them.
                    // With IMMERSIVE, an edge swipe brings the bars back.
                    fragmentContainer.setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LOW_PROFILE
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
                }
            };

    private final Runnable showControlsRunnable =
            new Runnable() {
                @Override
                public void run() {
                    if (actionBar != null) {
                        actionBar.show();
                    }
                    if (mediaFragment != null) {
                        mediaFragment.onControlsShown();
                    }
                    bottomBar.setVisibility(View.VISIBLE);
                }
            };

    /**
     * A single handler holds all three runnables, so removeCallbacks can cancel a pending show,
     * hide or auto-hide.
     */
    private final Handler handler = new Handler();
    private final Runnable autoHideRunnable =
            new Runnable() {
                @Override
                public void run() {
                    hideControls();
                }
            };

    /**
     * Extras are checked in this order: "video", then the "video" entry inside "videoBundle", then
     * "photo". An intent carrying both "video" and "photo" therefore shows the video. With none of
     * them, null is passed to PicGalleryFragment.newInstance.
     */
    private BaseFragment createMediaFragment() {
        Intent intent = this.getIntent();
        if (intent.hasExtra("video")) {
            MediaItem mediaItem = (MediaItem) intent.getSerializableExtra("video");
            return com.lanlera.screenshot.recording.PlayVideoFragment.newInstance(mediaItem);
        } else if (intent.hasExtra("videoBundle")) {
            Bundle bundle = intent.getBundleExtra("videoBundle");
            MediaItem mediaItem = (MediaItem) bundle.getSerializable("video");
            return com.lanlera.screenshot.recording.PlayVideoFragment.newInstance(mediaItem);
        }
        MediaItem mediaItem = (MediaItem) intent.getSerializableExtra("photo");
        return PicGalleryFragment.newInstance(mediaItem);
    }

    public static void startPhotoActivity(Activity context, MediaItem photo) {
        Intent intent = new Intent(context, PlayActivity.class);
        intent.putExtra("photo", photo);
        // The result comes back to the caller's onActivityResult with request code 123.
        context.startActivityForResult(intent, 123);
    }

    public static void startVideoActivity(Activity context, MediaItem video) {
        Intent intent = new Intent(context, PlayActivity.class);
        intent.putExtra("video", video);
        context.startActivityForResult(intent, 123);
    }

    @Override
    protected void onAdClosed() {
        if (this.pendingMenuAction == R.id.imgDelete) {
            // Runs the action that was deferred when the ad was shown, then clears it below so it
            // cannot run twice.
            mediaFragment.delete();
        } else if (this.pendingMenuAction == R.id.imgShare) {
            mediaFragment.share();
            // Set so that onResume offers the rating dialog when the user comes back.
            this.shareStarted = true;
        } else if (this.pendingMenuAction == R.id.imgEdit) {
            mediaFragment.edit();
        }
        this.pendingMenuAction = 0;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, so the window is configured before any
        // content is laid out.
        applyWindowFlags();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pic_view_layout);
        setTitle("");

        this.fragmentContainer = this.findViewById(R.id.fragment);
        this.bottomBar = this.findViewById(R.id.llBottom);
        this.progressLayout = this.findViewById(R.id.llProgress);
        this.seekBar = this.findViewById(R.id.seekBar);
        this.currentDurationView = this.findViewById(R.id.tvCurrentDuration);
        this.durationView = this.findViewById(R.id.tvDuration);
        this.findViewById(R.id.imgEdit).setOnClickListener(this::onClickMenu);
        this.findViewById(R.id.imgShare).setOnClickListener(this::onClickMenu);
        this.findViewById(R.id.imgDelete).setOnClickListener(this::onClickMenu);
        this.findViewById(R.id.imgDetails).setOnClickListener(this::onClickMenu);
        // Lays content out behind the system bars while they are still shown.
        this.fragmentContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.actionBar = this.getSupportActionBar();
        this.actionBar.setDisplayHomeAsUpEnabled(true);

        // After a recreation the fragment manager restores the existing fragment. Looking it up
        // instead of adding a new one avoids stacking a second fragment.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            this.mediaFragment = this.createMediaFragment();
            transaction.replace(R.id.fragment, this.mediaFragment);
            transaction.commit();
        } else {
            this.mediaFragment = (BaseFragment) this.getSupportFragmentManager().findFragmentById(R.id.fragment);
        }
        if (this.mediaFragment instanceof PicGalleryFragment) {
            this.progressLayout.setVisibility(View.GONE);
        } else {
            this.progressLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cleared before the dialog is offered, so it appears at most once per share.
        if (this.shareStarted) {
            this.shareStarted = false;
            this.showRatingDialogIfNeeded();
        }
    }

    protected void applyWindowFlags() {
        // Below API 19 the window is left as it is. On API 19 and 20 only a translucent status bar
        // is set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;

        // On API 21+ the translucent flags are cleared and the window draws the bar backgrounds
        // itself.
        Window window = this.getWindow();
        // Clear the translucent status and navigation flags
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        // Add the flag to request drawing the system bar backgrounds
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // Set the status bar to the background color
        window.setStatusBarColor(this.getResources().getColor(R.color.back_bg));

        // Make the navigation bar transparent
        window.setNavigationBarColor(Color.TRANSPARENT);
    }

    @SuppressLint("InlinedApi")
    public void showControls() {
        // System bars come back at once. The action bar and bottom bar follow 300 ms later. A hide
        // still pending is cancelled, so calling hide and then show within 300 ms leaves the bars
        // visible.
        this.fragmentContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        controlsVisible = true;
        handler.removeCallbacks(hideUiRunnable);
        handler.postDelayed(showControlsRunnable, 300);
    }

    public void hideControls() {
        // App controls disappear at once and the system bars follow 300 ms later. A show still
        // pending is cancelled.
        if (actionBar != null) {
            actionBar.hide();
        }
        if (mediaFragment != null) {
            mediaFragment.onControlsHidden();
        }
        bottomBar.setVisibility(View.GONE);
        controlsVisible = false;
        handler.removeCallbacks(showControlsRunnable);
        handler.postDelayed(hideUiRunnable, 300);
    }


    public void setBottomBarVisible(boolean visible) {
        if (visible) bottomBar.setVisibility(View.VISIBLE);
        else bottomBar.setVisibility(View.GONE);
    }

    public void toggleControls() {
        if (this.controlsVisible) {
            this.hideControls();
        } else {
            this.showControls();
        }
    }

    public void onClickMenu(View v) {
        int id = v.getId();
        // Edit waits for an ad only for photos; video edits run immediately. Delete and share can
        // wait for an ad for either type. Details never waits. Analytics events are logged before
        // the ad check.
        if (id == R.id.imgEdit) {
            AnalyticsTracker.getInstance(this.context).logEvent(AnalyticsTracker.eventVEditScreenshot);
            if (this.mediaFragment instanceof PicGalleryFragment) {
                if (shouldShowAd()) {
                    this.pendingMenuAction = R.id.imgEdit;
                } else {
                    mediaFragment.edit();
                }
            } else {
                mediaFragment.edit();
            }
        } else if (id == R.id.imgDelete) {
            AnalyticsTracker.getInstance(this.context).logEvent(AnalyticsTracker.eventVDeleteScreenshot);
            if (shouldShowAd()) {
                this.pendingMenuAction = R.id.imgDelete;
            } else {
                mediaFragment.delete();
            }
        } else if (id == R.id.imgShare) {
            AnalyticsTracker.getInstance(this.context).logEvent(AnalyticsTracker.eventVShareScreenshot);
            if (shouldShowAd()) {
                this.pendingMenuAction = R.id.imgShare;
            } else {
                mediaFragment.share();
                this.shareStarted = true;
            }
        } else if (id == R.id.imgDetails) {
            mediaFragment.showDetails();
        }
    }

    public void onPlaybackStarted() {
        // Each call restarts the 3000 ms timer. Example: starts at 0 s and at 2 s hide the
        // controls at 5 s.
        handler.removeCallbacks(autoHideRunnable);
        handler.postDelayed(autoHideRunnable, 3000);
    }

    public void onPlaybackStopped() {
        // Cancels a pending auto-hide, so the controls stay visible while playback is stopped.
        handler.removeCallbacks(autoHideRunnable);
    }

    public AppCompatSeekBar getSeekBar() {
        return seekBar;
    }

    public TextView getCurrentDurationView() {
        return currentDurationView;
    }

    public TextView getDurationView() {
        return durationView;
    }
}

/*
 * Plays one recorded video on a TextureView and offers delete, details, edit and share actions for
 * it. When the view's surface becomes available, a fresh MediaPlayer is built, and a background
 * thread attaches the surface and prepares the player. The prepared callback then either starts
 * playback or holds it, depending on the paused flag and saved position. While playing, a
 * main-looper handler polls the position every 50 ms into the host's seek bar and time label, and
 * user drags on the seek bar go straight to the player. When the surface is destroyed, the
 * position is recorded and the player is stopped and released, so each new surface gets its own
 * player.
 */
package com.lanlera.screenshot.recording;

import android.app.Activity;
import android.app.RecoverableSecurityException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSeekBar;

import com.lanlera.screenshot.R;

import java.io.File;

import app.album.BaseFragment;
import app.album.ScreenshotUtils;
import app.model.MediaItem;
import app.util.AnalyticsTracker;
import app.util.ScreenshotLog;
import app.util.TimeFormatter;

public class PlayVideoFragment extends BaseFragment implements TextureView.SurfaceTextureListener {

    /**
     * Request code for the consent screen started from delete(); onActivityResult matches it to
     * finish the deletion.
     */
    private static final int DELETE_REQUEST_CODE = 1024;

    /**
     * Reads the display size in pixels from the resource display metrics; updateVideoSize fits the
     * video inside this box.
     */
    public static Point getDisplaySize(final Context context) {
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        final int w = displayMetrics.widthPixels;
        final int h = displayMetrics.heightPixels;
        return new Point(w, h);
    }


    /**
     * Created per surface in setupPlayer and released in onSurfaceTextureDestroyed.
     */
    private MediaPlayer player;
    private TextView positionText;

    /**
     * Only builds the player and its listeners. Attaching the surface and the data source is left
     * to PrepareThread, which onSurfaceTextureAvailable starts right after this call.
     */
    private void setupPlayer() {
        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
            }
        });
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                // prepared gates the play/pause button, so taps before this point are ignored.
                prepared = true;
                // With looping on, playback wraps to the start instead of ending, so the
                // completion listener has nothing to do.
                mp.setLooping(true);
                // paused and position may come from onViewCreated's saved state or from
                // onSurfaceTextureDestroyed. A surface recreated after pausing therefore comes
                // back at the same spot without playing.
                if (!paused) {
                    mp.start();
                    controlButton.setImageResource(R.drawable.pause_button);
                    host.onPlaybackStarted();
                    mp.seekTo(position);
                    // Starts the 50 ms polling loop that keeps the seek bar and label in step with
                    // playback.
                    progressHandler.sendEmptyMessageDelayed(0, 50L);
                } else {
                    // While paused, only the label, the seek bar and the player position are
                    // restored; polling stays off until resumePlayback.
                    positionText.setText(TimeFormatter.formatDuration(position));
                    seekBar.setProgress(position);
                    mp.seekTo(position);
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Resetting returns the player to its idle state; returning false also makes the
                // player call its completion listener.
                mp.reset();
                return false;
            }
        });
    }


    /**
     * Sizes the TextureView to the largest rectangle with the video's aspect ratio that fits the
     * display. Example: a 1080x2400 video on a 1080x2160 screen gives scale = min(1080/1080,
     * 2160/2400) = 0.9, so the view becomes 972x2160.
     */
    private void updateVideoSize() {
        try {
            int width = player.getVideoWidth();
            int height = player.getVideoHeight();
            videoWidth = width;
            videoHeight = height;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        // Zero or the initial -1 means no video size is known yet, so the layout is left as it is.
        if (videoWidth > 0 && videoHeight > 0) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) textureView.getLayoutParams();

            Point size = getDisplaySize(getActivity());

            float scale = Math.min((float) size.x / videoWidth, (float) size.y / videoHeight);
            layoutParams.width = (int) (videoWidth * scale);
            layoutParams.height = (int) (videoHeight * scale);
            textureView.setLayoutParams(layoutParams);
        }
    }

    /**
     * The item travels in the arguments bundle so it survives fragment recreation; onCreate reads
     * it back under the same "path" key.
     */
    public static PlayVideoFragment newInstance(MediaItem mediaItem) {
        PlayVideoFragment fragment = new PlayVideoFragment();
        Bundle args = new Bundle();
        args.putSerializable("path", mediaItem);
        fragment.setArguments(args);
        return fragment;
    }

    private Callbacks callbacks;
    private MediaItem media;

    private TextView durationText;

    private AppCompatSeekBar seekBar;
    private TextureView textureView;
    private Surface surface;
    private ImageView controlButton;

    /**
     * Runs on the main looper so it can update views. Each message schedules the next one 50 ms
     * later for as long as player is non-null. pausePlayback, onDestroyView and
     * onSurfaceTextureDestroyed remove the pending message, which ends the loop.
     */
    private Handler progressHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            if (player != null) {
                try {
                    // Only a playing player updates position, so while paused or preparing the
                    // last stored value stays.
                    if (player.isPlaying()) {
                        position = player.getCurrentPosition();
                        positionText.setText(TimeFormatter.formatDuration(position));
                        seekBar.setProgress(position);
                    }
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }
                progressHandler.sendEmptyMessageDelayed(0, 50L);
            }

        }
    };

    /**
     * A tap anywhere on the fragment's root view asks the host to toggle its controls.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            host.toggleControls();
        }
    };
    private boolean prepared = false;
    /**
     * -1 marks an unknown video size until updateVideoSize reads one. position is in milliseconds,
     * the unit of getCurrentPosition and of the seek bar range.
     */
    private int videoWidth = -1, videoHeight = -1, position = 0;
    /**
     * Set by the user or by the lifecycle; onPrepared reads it to decide whether to start playing.
     */
    private boolean paused = false;

    /**
     * paused is set before the player is touched, so a player prepared later for a new surface
     * also stays paused. Removing message 0 stops the progress polling.
     */
    private void pausePlayback() {
        paused = true;
        if (player != null && player.isPlaying()) {
            player.pause();
        }
        controlButton.setImageResource(R.drawable.play_button);
        progressHandler.removeMessages(0);
    }

    /**
     * Calls start() without checking prepared; the control button calls this only once prepared is
     * true.
     */
    private void resumePlayback() {
        paused = false;
        if (player != null) {
            player.start();
        }
        controlButton.setImageResource(R.drawable.pause_button);
        host.onPlaybackStarted();
        // sendEmptyMessage runs the first poll at once rather than after 50 ms.
        progressHandler.sendEmptyMessage(0);
    }

    /**
     * Deletion first goes through the content resolver. On Android 10+ a
     * RecoverableSecurityException asks the user to confirm, and onActivityResult continues from
     * there. The direct file delete below runs when the resolver removed nothing or threw anything
     * else.
     */
    @Override
    public void delete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.delete);
        builder.setMessage(R.string.delete_pic_message);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean deleted = false;
                try {
                    // Any count above zero counts as success.
                    int i = context.getContentResolver().delete(Uri.parse(media.uri), null, null);
                    if (i > 0) {
                        deleted = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        // On Android 10+ the user has to confirm deleting media the app does not own
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            if (e instanceof RecoverableSecurityException) {
                                RecoverableSecurityException userAction =
                                        (RecoverableSecurityException)e;
                                IntentSender intentSender =
                                        userAction.getUserAction().getActionIntent().getIntentSender();
                                startIntentSenderForResult(intentSender, DELETE_REQUEST_CODE, null, 0, 0, 0, null);
                                // The consent screen ends the click here; its answer comes back
                                // in onActivityResult. Other exceptions go on to the file delete.
                                return;
                            }
                        }
                    } catch (IntentSender.SendIntentException ex) {
                        ex.printStackTrace();
                    }

                }

                if (!deleted) {
                    // Falls back to deleting the file at media.path directly.
                    deleted = new File(media.path).delete();
                }
                if (deleted) {
                    // On success the media scanner is given the path so the media index can catch
                    // up with the removal.
                    MediaScannerConnection.scanFile(context, new String[]{media.path}, null, null);
                    Toast.makeText(context, R.string.delete_pic_success, Toast.LENGTH_SHORT).show();
                    // Closing the activity leaves the screen of a video that is now gone.
                    getActivity().finish();
                } else {
                    Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.create().show();

    }


    /**
     * Fills the info layout from the file on disk and from the player's last known size; the size
     * shows -1 x -1 if updateVideoSize never got one. The date row is reused here to show the
     * formatted duration.
     */
    @Override
    public void showDetails() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.details);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.pic_info, null);
        TextView tvName = view.findViewById(R.id.tvName);
        TextView tvSolution = view.findViewById(R.id.tvSolution);
        TextView tvSize = view.findViewById(R.id.tvSize);
        TextView tvDate = view.findViewById(R.id.tvDate);
        File file = new File(media.path);
        tvName.setText(file.getName());
        tvSize.setText(ScreenshotUtils.formatFileSize(file.length()));
        tvSolution.setText(videoWidth + " x " + videoHeight);
        tvDate.setText(TimeFormatter.formatDuration(media.duration));
        tvDate.setVisibility(View.VISIBLE);
        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.create().show();
    }

    /**
     * If one specific external app is installed, the video's content URI is sent to it with read
     * permission. Otherwise that app's store page is opened, and a failure to resolve the store
     * link is only logged.
     */
    @Override
    public void edit() {
        Intent share = new Intent();
        share.setType("video/mp4");
        share.putExtra(Intent.EXTRA_STREAM, Uri.parse(media.uri));
        share.setAction(Intent.ACTION_SEND);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (ScreenshotUtils.isPackageInstalled(context, "com.lanlera.videocompress")) {
            share.setPackage("com.lanlera.videocompress");
            startActivity(Intent.createChooser(share, getString(R.string.edit)));
        } else {
            try {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lanlera.videocompress&referrer=utm_source%3DScreenshot%26utm_campaign%3DEditVideo"));
                startActivity(viewIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Offers the content URI through a chooser to any app that accepts video/mp4; the read grant
     * lets the receiver open it.
     */
    @Override
    public void share() {
        try {
            Intent share = new Intent();
            share.setType("video/mp4");
            Uri videoUri = Uri.parse(media.uri);
            ScreenshotLog.logErrorWithTag("PlayVideoFragment", videoUri.toString());
            share.putExtra(Intent.EXTRA_STREAM, videoUri);
            share.setAction(Intent.ACTION_SEND);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share, getString(R.string.share)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the play/pause button only during playback, so a paused video keeps its play button
     * visible.
     */
    @Override
    public void onControlsHidden() {
        if (player != null) {
            try {
                if (player.isPlaying()) {

                    controlButton.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onControlsShown() {
        controlButton.setVisibility(View.VISIBLE);
    }

    /**
     * Continues a delete after the user answered the consent screen. On approval the same resolver
     * delete is retried; a refusal shows the error toast. A retry that removes zero rows shows
     * nothing and keeps the activity open.
     */
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (requestCode == DELETE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    int i = context.getContentResolver().delete(Uri.parse(media.uri), null, null);
                    if (i > 0) {
                        Toast.makeText(context, R.string.delete_pic_success, Toast.LENGTH_SHORT).show();
                        getActivity().finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Reads back the item stored by newInstance.
            media = (MediaItem) getArguments().getSerializable("path");
        }
        AnalyticsTracker.getInstance(context).logEvent(AnalyticsTracker.eventPlayVideo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_play_video, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        progressHandler.removeMessages(0);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    /**
     * Leaving the screen also sets paused to true, so the paused state is what onSaveInstanceState
     * later records.
     */
    @Override
    public void onPause() {
        super.onPause();
        pausePlayback();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the ones read back in onViewCreated.
        outState.putBoolean("isPaused", paused);
        outState.putInt("currentPosition", position);
    }

    /**
     * Each new surface builds a fresh player. Preparation runs on PrepareThread so that the
     * blocking prepare() stays off the main thread.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        this.surface = new Surface(surface);
        ScreenshotLog.logErrorWithTag("PlayVideo", "onSurfaceTextureAvailable");
        setupPlayer();
        new PrepareThread().start();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        ScreenshotLog.logErrorWithTag("PlayVideo", "onSurfaceTextureDestroyed");
        this.surface.release();
        this.surface = null;
        try {
            // Saved so that onPrepared for the next surface can seek back to this point.
            position = player.getCurrentPosition();
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
        controlButton.setImageResource(R.drawable.play_button);
        // A surface recreated later therefore starts out paused.
        paused = true;
        try {
            // A player that never got prepared, or that onError reset, cannot stop.
            player.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        player.release();
        host.onPlaybackStopped();
        progressHandler.removeMessages(0);
        // Returning true lets the TextureView release the SurfaceTexture, since the player no
        // longer draws into it.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Wires this layout's views and takes shared widgets from the host; the seek bar range is the
     * item's duration. Saved state sets paused and position before any surface exists, and
     * therefore before any player exists.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        textureView = view.findViewById(R.id.videoview);
        controlButton = view.findViewById(R.id.control);

        textureView.setSurfaceTextureListener(this);
        view.setOnClickListener(clickListener);

        seekBar = host.getSeekBar();

        seekBar.setMax((int) media.duration);

        positionText = host.getCurrentDurationView();

        durationText = host.getDurationView();
        durationText.setText(TimeFormatter.formatDuration(media.duration));
        if (savedInstanceState != null) {
            paused = savedInstanceState.getBoolean("isPaused");
            position = savedInstanceState.getInt("currentPosition");
            positionText.setText(TimeFormatter.formatDuration(position));
        }
        // A view that has just been created has no prepared player yet.
        prepared = false;
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only user drags seek. setProgress calls from the polling loop arrive with
                // fromUser false and must not push the position back into the player.
                if (fromUser && player != null) {
                    try {
                        player.seekTo(progress);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        controlButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ignores taps until onPrepared has run, since start() on an unprepared player
                // throws.
                if (player != null && prepared) {
                    try {
                        if (player.isPlaying()) {
                            pausePlayback();
                        } else {
                            resumePlayback();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Declares no methods; the callbacks field is only cleared in onDetach.
     */
    public interface Callbacks {
    }

    /**
     * Attaches the surface, sets the data source and runs the blocking prepare(); the
     * OnPreparedListener then finishes setup. Any failure is only printed, which leaves prepared
     * false and the control button inactive.
     */
    private class PrepareThread extends Thread {
        // Taken on the main thread when the thread is created, so a later surface cannot swap them.
        private final MediaPlayer player = PlayVideoFragment.this.player;
        private final Surface surface = PlayVideoFragment.this.surface;

        @Override
        public void run() {
            try {
                player.setSurface(surface);
                player.setDataSource(context, Uri.parse(media.uri));
                int oldVideoWidth = player.getVideoWidth();
                int oldVideoHeight = player.getVideoHeight();
                player.prepare();

                // The size read before prepare() is compared with the stored size. On a
                // difference, updateVideoSize is posted to the UI thread, because layout params
                // may only change there.
                if (oldVideoWidth != videoWidth || oldVideoHeight != videoHeight) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateVideoSize();
                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

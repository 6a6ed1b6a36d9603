package com.lanlera.screenshot.recording;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlera.screenshot.R;

import butterknife.ButterKnife;

/** Floating recording controls: pause/resume, stop and the recorded time. */
public class OverlayView extends FrameLayout {
    View overlayView;
    ImageView stopView;
    ImageView pauseView;
    TextView tvDuration;
    private final BaseRecorder recorder;

    public OverlayView(Context context, BaseRecorder recorder) {
        super(context);
        this.recorder = recorder;
        inflate(context, R.layout.record_overlay, this);
        ButterKnife.bind(this);
    }

    void onPauseClicked() {
        if (recorder.state == BaseRecorder.RecordingState.RUNNING) {
            recorder.pauseRecording();
        } else if (recorder.state == BaseRecorder.RecordingState.PAUSED) {
            recorder.resumeRecording();
            recorder.listener.onResume();
        }
        showState(recorder.state);
    }

    void onStopClicked() {
        recorder.stopRecording();
    }

    void showState(BaseRecorder.RecordingState state) {
        pauseView.setImageResource(state == BaseRecorder.RecordingState.PAUSED ? R.drawable.play_button : R.drawable.pause_button);
    }
}

package com.lanlera.screenshot.recording;

import android.content.Context;
import android.content.Intent;

/**
 * The recorder used from API 29: the same MediaRecorder recording, with the projection callback
 * registered before capture starts (the service calls prepareRecorder itself only from API 30).
 */
public class ModernScreenRecorder extends ScreenRecorder {

    public ModernScreenRecorder(Context context, ProjectionHost projectionHost, int resultCode, Intent resultData) {
        super(context, projectionHost, resultCode, resultData);
    }

    @Override
    public void startRecording() {
        prepareRecorder();
        super.startRecording();
    }
}

/*
 * Declares seven callbacks for a recording's start, stop, pause, resume, refresh, shutdown and
 * surface resize.
 */
package com.lanlera.screenshot.recording;

public interface RecordingCallbacks {

    public void onStart();

    public void onStop();

    public void onResume();

    public void onPause();

    public void onRefresh();

    public void onShutdown();

    public void onSurfaceResized(int width, int height);
}

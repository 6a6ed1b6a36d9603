package com.lanlera.screenshot.recording;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.lanlera.screenshot.R;

import butterknife.ButterKnife;

/** Floating camera bubble shown while recording; it can switch cameras or be closed. */
public class CameraOverlayView extends FrameLayout {
    AutoFitTextureView autoFitTextureView;
    View llTop;
    View imgClose;
    View switchCamera;
    private final CameraController cameraController;

    public CameraOverlayView(Context context) {
        super(context);
        inflate(context, R.layout.camera_overlay, this);
        ButterKnife.bind(this);
        cameraController = new CameraController(context, autoFitTextureView);
        cameraController.startBackgroundThread();
        if (autoFitTextureView.isAvailable()) {
            cameraController.openCamera(autoFitTextureView.getWidth(), autoFitTextureView.getHeight());
        } else {
            autoFitTextureView.setSurfaceTextureListener(cameraController.surfaceTextureListener);
        }
        // The bar shows on a tap; the camera ids are known only once the camera has opened.
        llTop.setVisibility(GONE);
        autoFitTextureView.setOnClickListener(v -> {
            switchCamera.setVisibility(cameraController.hasBothCameras() ? VISIBLE : GONE);
            llTop.setVisibility(llTop.getVisibility() == VISIBLE ? GONE : VISIBLE);
        });
        switchCamera.setOnClickListener(v -> cameraController.switchCamera());
        imgClose.setOnClickListener(v -> ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).removeView(this));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cameraController.closeCamera();
        cameraController.stopBackgroundThread();
    }
}

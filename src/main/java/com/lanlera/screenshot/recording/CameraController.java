/*
 * Shows a live camera2 preview in an AutoFitTextureView. When the texture becomes available, the
 * surface listener calls openCamera. openCamera picks a camera and a preview size, fits the view
 * transform, and opens the device on the background handler. The device callback then builds a
 * repeating preview session. The int state means 1 closed, 2 opening and 3 opened, and a
 * one-permit semaphore pairs each open with its callback and with closeCamera.
 * startBackgroundThread sets the handler that both the open call and the repeating request pass to
 * camera2.
 */
package com.lanlera.screenshot.recording;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import app.util.ScreenshotLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class CameraController {
    private String frontCameraId;
    private String backCameraId;
    private String cameraId;
    /**
     * Set to 1 on close, error or disconnect, to 2 just before the open call, and to 3 once the
     * preview session has been requested.
     */
    private int state = 1;
    /**
     * One permit, taken before openCamera and released in stateCallback, or at once when the open
     * fails. closeCamera takes it too, so a close waits for any pending open to finish.
     */
    private Semaphore cameraOpenCloseLock = new Semaphore(1);
    private Context context;
    private CameraDevice cameraDevice;
    private Size previewSize;
    private AutoFitTextureView textureView;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder previewRequestBuilder;
    private CaptureRequest previewRequest;
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    private boolean flashAvailable;
    /**
     * Every branch releases the permit first, because openCamera leaves it held until the device
     * answers. On disconnect or error the device is closed and the state goes back to 1, so a
     * later surface event can reopen it.
     */
    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        public void onDisconnected(CameraDevice device) {
            cameraOpenCloseLock.release();
            device.close();
            cameraDevice = null;
            state = 1;
        }

        public void onError(CameraDevice device, int error) {
            cameraOpenCloseLock.release();
            device.close();
            cameraDevice = null;
            state = 1;
        }

        public void onOpened(CameraDevice device) {
            cameraOpenCloseLock.release();
            // Assigned before the session is built, because createCameraPreviewSession reads
            // cameraDevice.
            cameraDevice = device;
            createCameraPreviewSession();
            state = 3;
        }
    };
    /**
     * Public so the owner can attach it to the texture view. Opening only from state 1 keeps a
     * texture that reappears while the camera is opening or open from starting a second open.
     */
    public final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            if (1 == state)
                CameraController.this.openCamera(width, height);
        }

        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            // A resize only refits the matrix; the preview size chosen at open time stays.
            CameraController.this.configureTransform(width, height);
        }

        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // Returning true lets the view release the SurfaceTexture itself.
            return true;
        }

        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    public CameraController(Context context, AutoFitTextureView textureView) {
        this.context = context;
        this.textureView = textureView;
    }

    // Smallest size (by area) that is at least width x height, else the first choice.
    private static Size chooseOptimalSize(Size[] choices, int width, int height) {
        // Arrays.asList is backed by choices, so the sort reorders the array in place and the
        // choices[0] fallback is the smallest size by area. Example: 640x480, 1920x1080 and
        // 1280x720 for a 1000x700 request sort by area, skip 640x480 and return 1280x720; a
        // 4000x3000 request matches none and gets 640x480.
        List<Size> sizes = Arrays.asList(choices);
        Collections.sort(sizes, new CompareSizesByArea());
        Iterator<Size> iterator = sizes.iterator();

        Size size;
        do {
            if (!iterator.hasNext())
                return choices[0];

            size = iterator.next();
        } while (size.getWidth() < width || size.getHeight() < height);

        return size;
    }

    /**
     * Needs previewSize and cameraDevice to be set and is called from onOpened. The texture buffer
     * is sized to the chosen preview so frames fill it without a second scaling, and the
     * TEMPLATE_RECORD request targets only that one surface.
     */
    private void createCameraPreviewSession() {
        try {
            SurfaceTexture texture = this.textureView.getSurfaceTexture();
            texture.setDefaultBufferSize(this.previewSize.getWidth(), this.previewSize.getHeight());
            Surface surface = new Surface(texture);
            this.previewRequestBuilder = this.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            this.previewRequestBuilder.addTarget(surface);
            List<Surface> surfaces = Arrays.asList(surface);
            CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {
                public void onConfigureFailed(CameraCaptureSession session) {
                }

                public void onConfigured(CameraCaptureSession session) {
                    // If closeCamera ran before configuration finished, the device is null and the
                    // session is not kept.
                    if (CameraController.this.cameraDevice == null) return;
                    captureSession = session;

                    try {
                        // Continuous-video autofocus goes on the builder before build(); the
                        // repeating request keeps frames flowing until the session is closed.
                        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                        previewRequest = previewRequestBuilder.build();
                        captureSession.setRepeatingRequest(previewRequest, null, backgroundHandler);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            };

            this.cameraDevice.createCaptureSession(surfaces, sessionCallback, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets cameraId, previewSize, the view's aspect ratio and flashAvailable. Both exceptions are
     * only printed, so on failure these fields keep whatever values they held before.
     */
    private void setUpCameraOutputs(int width, int height) {
        CameraManager manager = (CameraManager) this.context.getSystemService(Context.CAMERA_SERVICE);

        try {
            String[] cameraIds = manager.getCameraIdList();
            int count = cameraIds.length;

            for (int index = 0; index < count; ++index) {
                String id = cameraIds[index];
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                // If several cameras share a facing, the last one listed wins, and external lenses
                // are skipped.
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    ScreenshotLog.logErrorWithTag("Camera2Utils", "back cameraId = " + id);
                    this.backCameraId = id;
                } else if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    ScreenshotLog.logErrorWithTag("Camera2Utils", "front cameraId = " + id);
                    this.frontCameraId = id;
                }
            }

            // Front is preferred, then back, then whatever camera is listed first.
            if (this.frontCameraId != null) {
                this.cameraId = this.frontCameraId;
            } else if (this.backCameraId != null) {
                this.cameraId = this.backCameraId;
            } else {
                this.cameraId = manager.getCameraIdList()[0];
            }

            CameraCharacteristics characteristics = manager.getCameraCharacteristics(this.cameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            int rotation = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            // The Integer is unboxed here, so a missing key throws a NullPointerException, which
            // the catch below absorbs.
            int sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            boolean swappedDimensions = false;
            // Rotations 0 and 180 are portrait-like and 90 and 270 are landscape-like. Width and
            // height are swapped when the sensor is mounted across the display. Example: a
            // 1080x1920 view with a 90° sensor asks for 1920x1080.
            switch (rotation) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    if (sensorOrientation == 90 || sensorOrientation == 270) {
                        swappedDimensions = true;
                    }
                    break;
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    if (sensorOrientation == 0 || sensorOrientation == 180) {
                        swappedDimensions = true;
                    }
                    break;
                default:
                    Log.e("Camera2", "Display rotation is invalid: " + rotation);
            }

            if (swappedDimensions) {
                int swap = height;
                height = width;
                width = swap;
            }

            // A null stream map also lands in the NullPointerException catch, leaving previewSize
            // unchanged.
            this.previewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class), width, height);
            // Height and width go in reverse order, so the view takes the preview's ratio turned a
            // quarter turn: a 1920x1080 preview gives the view 1080:1920.
            this.textureView.setAspectRatio(this.previewSize.getHeight(), this.previewSize.getWidth());
            Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            // A missing key counts as no flash.
            this.flashAvailable = available != null ? available : false;
            return;
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    /**
     * Depends on setUpCameraOutputs having filled both ids; before the first open it returns
     * false.
     */
    public boolean hasBothCameras() {
        if (!TextUtils.isEmpty(this.backCameraId) && !TextUtils.isEmpty(this.frontCameraId)) {
            return true;
        }

        return false;
    }

    public void closeCamera() {
        try {
            // Blocks until any pending open has released the permit in its callback. The session
            // is closed before the device that owns it.
            this.cameraOpenCloseLock.acquire();

            if (this.captureSession != null) {
                this.captureSession.close();
                this.captureSession = null;
            }

            if (this.cameraDevice != null) {
                this.cameraDevice.close();
                this.cameraDevice = null;
            }
            // Closed, so the next surface-available event opens the camera again.
            this.state = 1;
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            this.cameraOpenCloseLock.release();
        }

    }

    /**
     * Maps the preview buffer onto the view, and does nothing until previewSize is set. For
     * ROTATION_90 and ROTATION_270 the matrix first maps the view onto the centred, swapped buffer
     * rect. It then scales by the larger ratio so the preview fills the view, and rotates by
     * (rotation - 2) * 90, which is -90° for ROTATION_90 (1) and 90° for ROTATION_270 (3). Example
     * scale: a 1920x1080 view and a 1280x720 preview give max(1.5, 1.5) = 1.5. ROTATION_0 leaves
     * the identity matrix.
     */
    public void configureTransform(int viewWidth, int viewHeight) {
        if (this.textureView != null && this.previewSize != null) {
            int rotation = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            Matrix matrix = new Matrix();
            float width = viewWidth;
            float height = viewHeight;
            RectF viewRect = new RectF(0.0F, 0.0F, width, height);
            RectF bufferRect = new RectF(0.0F, 0.0F, this.previewSize.getHeight(), this.previewSize.getWidth());
            float centerX = viewRect.centerX();
            float centerY = viewRect.centerY();
            if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
                bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
                matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
                float scale = Math.max(height / this.previewSize.getHeight(), width / this.previewSize.getWidth());
                matrix.postScale(scale, scale, centerX, centerY);
                matrix.postRotate((rotation - 2) * 90, centerX, centerY);
            } else if (Surface.ROTATION_180 == rotation) {
                matrix.postRotate(180.0F, centerX, centerY);
            }

            this.textureView.setTransform(matrix);
        }

    }

    public void openCamera(int width, int height) {
        // Without the CAMERA permission, or while an open is already in flight, the call returns
        // silently.
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (this.state == 2)
            return;


        // Setup and transform run before the permit is taken, so they also run when the wait later
        // times out.
        this.setUpCameraOutputs(width, height);
        this.configureTransform(width, height);
        CameraManager manager = (CameraManager) this.context.getSystemService(Context.CAMERA_SERVICE);

        try {
            // Waits up to 2.5 s for a previous open or close to finish; a timeout surfaces as a
            // RuntimeException.
            if (!this.cameraOpenCloseLock.tryAcquire(2500L, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }

            // State 2 is set before the call, so the surface listener and switchCamera hold off
            // until stateCallback settles it.
            this.state = 2;
            // The permit stays held until stateCallback runs on the background handler.
            manager.openCamera(this.cameraId, this.stateCallback, this.backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            // No callback will come, so the lock is given back here. Going back to 1 lets a later
            // surface event retry the open.
            this.cameraOpenCloseLock.release();
            this.state = 1;
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
        }

    }

    /**
     * Reopens the current cameraId without setUpCameraOutputs, configureTransform or any state
     * change, so the previous previewSize and matrix are reused. The state stays at whatever
     * closeCamera left (1) until onOpened sets 3.
     */
    public void openCameraUnchecked() {
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        CameraManager manager = (CameraManager) this.context.getSystemService(Context.CAMERA_SERVICE);
        try {
            if (!this.cameraOpenCloseLock.tryAcquire(2500L, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }

            manager.openCamera(this.cameraId, this.stateCallback, this.backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            // As in openCamera, no callback follows a failed open, so the permit is returned here.
            this.cameraOpenCloseLock.release();
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
        }

    }

    public void startBackgroundThread() {
        // The thread's looper receives the device callbacks and the repeating preview requests.
        this.backgroundThread = new HandlerThread("CameraBackground");
        this.backgroundThread.start();
        this.backgroundHandler = new Handler(this.backgroundThread.getLooper());
    }

    /**
     * Must follow startBackgroundThread, because backgroundThread is dereferenced directly.
     * quitSafely lets messages already queued run before the loop ends; the fields are cleared
     * only once join returns.
     */
    public void stopBackgroundThread() {
        this.backgroundThread.quitSafely();

        try {
            this.backgroundThread.join();
            this.backgroundThread = null;
            this.backgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * Ignored while an open is in flight. The method toggles between the front and back ids,
     * closing before reopening; a cameraId that matches neither id, such as the first-listed
     * fallback, leaves everything as is.
     */
    public void switchCamera() {
        if (state == 2)
            return;

        if (this.cameraId.equals(frontCameraId)) {
            cameraId = backCameraId;
            closeCamera();
            openCameraUnchecked();
        } else if (this.cameraId.equals(backCameraId)) {
            cameraId = frontCameraId;
            closeCamera();
            openCameraUnchecked();
        }
    }

    /**
     * Sorts sizes in ascending order by pixel area. The products are taken as long so that neither
     * they nor their difference can overflow, and signum reduces the difference to -1, 0 or 1.
     */
    static class CompareSizesByArea implements Comparator<Size> {
        CompareSizesByArea() {
        }

        public int compare(Size lhs, Size rhs) {
            return Long.signum((long) lhs.getWidth() * (long) lhs.getHeight() - (long) rhs.getWidth() * (long) rhs.getHeight());
        }
    }
}

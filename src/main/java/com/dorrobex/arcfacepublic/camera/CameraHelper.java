/*
 * Drives one legacy android.hardware.Camera for live preview. The Builder collects the view size,
 * screen rotation, camera id, mirror flag, TextureView and listener, and build fixes them in a new
 * helper. Call init to become the view's surface listener, then start to open and configure the
 * camera; every preview frame then goes to the listener's onPreview, and release stops the camera
 * and reports onCameraClosed. start, release and surface arrival synchronize on the helper, so
 * mCamera is set and cleared by one caller at a time. start never throws: any failure reaches
 * onCameraError instead.
 */
package com.dorrobex.arcfacepublic.camera;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;

import java.io.IOException;

/**
 * Opens one camera, previews it on a TextureView and hands each NV21 frame to its listener.
 */
public class CameraHelper implements Camera.PreviewCallback, TextureView.SurfaceTextureListener {
    /**
     * Null before start and after release. Both start and release key off it, so repeating either
     * call does nothing.
     */
    private Camera mCamera;
    private final Point previewViewSize;
    private final int rotation;
    private final int specificCameraId;
    private final boolean isMirror;
    private final TextureView previewDisplayView;
    private final CameraListener cameraListener;

    private CameraHelper(Builder builder) {
        previewViewSize = builder.previewViewSize;
        rotation = builder.rotation;
        specificCameraId = builder.specificCameraId;
        isMirror = builder.isMirror;
        previewDisplayView = builder.previewDisplayView;
        cameraListener = builder.cameraListener;
    }

    /**
     * A surface that arrives after start still gets the preview.
     */
    public void init() {
        previewDisplayView.setSurfaceTextureListener(this);
    }

    public synchronized void start() {
        if (mCamera != null) {
            return;
        }
        try {
            // Valid ids run from 0 to the camera count minus 1. A larger id goes to onCameraError
            // instead of being opened.
            if (specificCameraId >= Camera.getNumberOfCameras()) {
                throw new RuntimeException("no camera " + specificCameraId);
            }
            mCamera = Camera.open(specificCameraId);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(specificCameraId, info);
            // For example, a back camera mounted at 90 with rotation 1 gives (90 - 90 + 360) % 360
            // = 0.
            int displayOrientation = displayOrientation(info);
            mCamera.setDisplayOrientation(displayOrientation);
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setPreviewFormat(ImageFormat.NV21);
            // Begins with the camera's current preview size and switches only to a supported size
            // that is strictly closer, so on a tie the earlier size is kept.
            Camera.Size previewSize = parameters.getPreviewSize();
            for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                // For a 320x240 view, 352x288 is 32 + 48 = 80 away while 320x240 is 0 away and
                // wins.
                if (distance(size) < distance(previewSize)) {
                    previewSize = size;
                }
            }
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            mCamera.setParameters(parameters);
            // If the surface is not ready yet, preview starts without a texture and
            // onSurfaceTextureAvailable attaches one later.
            if (previewDisplayView.isAvailable()) {
                mCamera.setPreviewTexture(previewDisplayView.getSurfaceTexture());
            }
            // The callback is set before startPreview so that the very first frame reaches the
            // listener.
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
            cameraListener.onCameraOpened(mCamera, specificCameraId, displayOrientation, isMirror);
        } catch (Exception e) {
            cameraListener.onCameraError(e);
        }
    }

    // The camera turns with the screen; a front camera's image is mirrored, so it turns the other way.
    private int displayOrientation(Camera.CameraInfo info) {
        // rotation counts quarter turns of the screen, so 1 becomes 90 degrees.
        int degrees = rotation * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // For example, a front camera at 270 with rotation 0 gives (360 - 270) % 360 = 90, and
            // with rotation 1 gives (360 - 0) % 360 = 0.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    private int distance(Camera.Size size) {
        // The sum of the width and height differences from the view; smaller means a closer fit.
        return Math.abs(size.width - previewViewSize.x) + Math.abs(size.height - previewViewSize.y);
    }

    public synchronized void release() {
        if (mCamera != null) {
            // The callback is cleared first so that no frame reaches the listener while the camera
            // is being torn down. onCameraClosed fires only when a camera was open.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            cameraListener.onCameraClosed();
        }
    }

    @Override
    public void onPreviewFrame(byte[] nv21, Camera camera) {
        // Not synchronized, so frames pass to the listener without waiting for start or release.
        cameraListener.onPreview(nv21, camera);
    }

    @Override
    public synchronized void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        try {
            if (mCamera != null) {
                mCamera.setPreviewTexture(surface);
            }
        } catch (IOException e) {
            cameraListener.onCameraError(e);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Unset fields keep Java defaults: rotation 0, camera 0 and no mirroring. start reads the view
     * size, the view and the listener, so those three need to be set.
     */
    public static final class Builder {
        private Point previewViewSize;
        private int rotation;
        private int specificCameraId;
        private boolean isMirror;
        private TextureView previewDisplayView;
        private CameraListener cameraListener;

        public Builder previewViewSize(Point previewViewSize) {
            this.previewViewSize = previewViewSize;
            return this;
        }

        public Builder rotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public Builder specificCameraId(int specificCameraId) {
            this.specificCameraId = specificCameraId;
            return this;
        }

        public Builder isMirror(boolean isMirror) {
            this.isMirror = isMirror;
            return this;
        }

        public Builder previewOn(TextureView previewDisplayView) {
            this.previewDisplayView = previewDisplayView;
            return this;
        }

        public Builder cameraListener(CameraListener cameraListener) {
            this.cameraListener = cameraListener;
            return this;
        }

        public CameraHelper build() {
            return new CameraHelper(this);
        }
    }
}

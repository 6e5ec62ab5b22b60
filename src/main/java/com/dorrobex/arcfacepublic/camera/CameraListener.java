/*
 * Callbacks through which CameraHelper reports its camera: opening with its display orientation,
 * each NV21 preview frame, closing and errors.
 */
package com.dorrobex.arcfacepublic.camera;

import android.hardware.Camera;

/**
 * What CameraHelper tells of its camera.
 */
public interface CameraListener {
    void onCameraOpened(Camera camera, int cameraId, int displayOrientation, boolean isMirror);

    void onPreview(byte[] nv21, Camera camera);

    void onCameraClosed();

    void onCameraError(Exception e);

    void onCameraConfigurationChanged(int cameraID, int displayOrientation);
}

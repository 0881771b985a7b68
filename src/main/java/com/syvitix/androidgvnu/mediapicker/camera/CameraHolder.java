/*
 * Opens the camera at a given index with its preview turned 90 degrees, and returns null after
 * logging any failure.
 */
package com.syvitix.androidgvnu.mediapicker.camera;

import android.hardware.Camera;

import com.syvitix.androidgvnu.mediapicker.utils.Loggable;

public class CameraHolder {
    public static Camera getCamera(int index) {
        try {
            Camera cam = Camera.open(index);
            cam.setDisplayOrientation(90);
            return cam;
        } catch (Throwable e) {
            Loggable.Error("Cannot open camera", e);
        }
        return null;
    }
}

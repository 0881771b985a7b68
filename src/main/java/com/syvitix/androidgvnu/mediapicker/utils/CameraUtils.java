/*
 * Keeps one pending photo file in static state across the capture round trip. launchCamera names
 * the file and hands it to the camera app; after the result, getCurrentPhotoFile,
 * addImageToGallery and deleteImage all act on that same file. Only one capture can be pending,
 * and a new launch replaces the previous name.
 */
package com.syvitix.androidgvnu.mediapicker.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.syvitix.androidgvnu.mediapicker.providers.ResourceProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shots through the system camera: the picker names the file in the camera folder, the camera app
 * writes it, and a media scan adds it to the gallery.
 */
public class CameraUtils {
    /**
     * Null when no capture is pending or the launch failed; being static, it is lost if the
     * process is restarted.
     */
    private static File currentPhotoFile;

    public static boolean getDeviceHasCamera() {
        return ResourceProvider.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * The folder the gallery shows as the camera album.
     */
    public static File getCameraFolder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
    }

    /**
     * Starts the camera app for request 100, to write its shot to a new file in the camera
     * folder.
     */
    public static void launchCamera(Activity activity) {
        File folder = getCameraFolder();
        // The result is ignored, as mkdirs also returns false for a folder that already exists.
        folder.mkdirs();
        // Second precision: two launches within the same second get the same name.
        currentPhotoFile = new File(folder, "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(currentPhotoFile));
        try {
            activity.startActivityForResult(intent, 100);
        } catch (Throwable x) {
            Loggable.Error("Cannot launch camera", x);
            // Reset so a failed launch leaves no pending file.
            currentPhotoFile = null;
        }
    }

    /**
     * The shot, once the camera app has written it; null before.
     */
    public static File getCurrentPhotoFile() {
        // length is 0 for a missing file, so a shot not yet written reads as null.
        return currentPhotoFile != null && currentPhotoFile.length() > 0 ? currentPhotoFile : null;
    }

    public static void deleteImage() {
        if (currentPhotoFile != null)
            currentPhotoFile.delete();
        // Cleared even when delete fails.
        currentPhotoFile = null;
    }

    public static void addImageToGallery(Context context) {
        if (currentPhotoFile != null)
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(currentPhotoFile)));
    }

    /**
     * True when the memory card can be read; with allowReadOnly false, only when it can also be
     * written.
     */
    public static boolean isExternalStorageMounted(boolean allowReadOnly) {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || (allowReadOnly && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }
}

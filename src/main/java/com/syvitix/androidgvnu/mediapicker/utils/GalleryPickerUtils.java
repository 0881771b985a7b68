/*
 * Static state and helpers shared by the picker. Filter support is probed once and cached.
 * invokeGetAlbums runs its MediaStore query on LocalImageLoader's queue, groups the rows into
 * AlbumEntry objects by bucket and posts them through callbacks. The instance methods are
 * animation and input helpers built on ViewPropertyAnimator and StateListDrawable; instance()
 * lazily creates the one shared object for them.
 */
package com.syvitix.androidgvnu.mediapicker.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.StateSet;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.syvitix.androidgvnu.R;
import com.syvitix.androidgvnu.mediapicker.GalleryPickerActivity;
import com.syvitix.androidgvnu.mediapicker.entries.ActionCallback;
import com.syvitix.androidgvnu.mediapicker.entries.AlbumEntry;
import com.syvitix.androidgvnu.mediapicker.entries.ImageEntry;
import com.syvitix.androidgvnu.mediapicker.providers.ResourceProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The picker's shared helpers: the open activity, the album query, the views' animations, and the
 * work queue (LocalImageLoader's, so StrictCache's map stays on one thread).
 */
public class GalleryPickerUtils {
    private static final int CAPTION_MAX_LENGTH = 140;

    public static GalleryPickerActivity sharedInstance;
    private static GalleryPickerUtils instance;
    /**
     * Null until the first getAreFiltersSupported call, then the cached answer.
     */
    private static Boolean filtersSupported;

    /**
     * Does nothing, but setting it makes a view clickable, so it takes taps that would reach views
     * below.
     */
    public static final View.OnClickListener emptyOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * synchronized so that threads racing the first call still get one object.
     */
    public static synchronized GalleryPickerUtils instance() {
        if (instance == null)
            instance = new GalleryPickerUtils();
        return instance;
    }

    public static void setViewNotFocusable(View view) {
        view.setFocusable(false);
        view.setFocusableInTouchMode(false);
    }

    public static int getThumbnailAnimationDuration() {
        return 220;
    }

    /**
     * Filters render through OpenGL ES 2.0: true when the device has it.
     */
    public static boolean getAreFiltersSupported() {
        if (filtersSupported == null) {
            ActivityManager manager = (ActivityManager) ResourceProvider.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 is 2.0.
            filtersSupported = manager.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
        }
        return filtersSupported;
    }

    /**
     * A device that gives an app 32 MB or less.
     */
    public static boolean getIsDeviceShitty() {
        ActivityManager manager = (ActivityManager) ResourceProvider.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        // getMemoryClass is the per-app heap limit in megabytes.
        return manager.getMemoryClass() <= 32;
    }

    public static void showFiltersToast() {
        Toast.makeText(ResourceProvider.getApplicationContext(), R.string.picker_no_filters, Toast.LENGTH_SHORT).show();
    }

    /**
     * A "file://" uri as a path; any other string as it is.
     */
    public static String getFilePath(String path) {
        return path != null && path.startsWith("file://") ? Uri.parse(path).getPath() : path;
    }

    /**
     * Close errors are logged, not thrown, so it can run in cleanup after another failure.
     */
    public static void closeCursor(Cursor cursor) {
        try {
            if (cursor != null)
                cursor.close();
        } catch (Throwable x) {
            Loggable.Error("Cannot close cursor", x);
        }
    }

    public void invoke(Runnable action) {
        LocalImageLoader.instance().invoke(action);
    }

    public void bounce(View view, boolean reverse) {
        bounce(view, reverse, null);
    }

    /**
     * Swells the view (shrinks it when reverse), runs atMiddle at the turn and brings it back.
     */
    public void bounce(final View view, boolean reverse, final Runnable atMiddle) {
        // Each half lasts 80 ms, 160 ms in all, and scales by 15 percent.
        final float scale = reverse ? 0.85f : 1.15f;
        view.animate().scaleX(scale).scaleY(scale).setDuration(80).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (atMiddle != null)
                    atMiddle.run();
                // The listener is cleared, or the one set above would fire again when the return
                // animation ends.
                view.animate().scaleX(1).scaleY(1).setDuration(80).setListener(null);
            }
        });
    }

    /**
     * Keeps a caption to one line of at most 140 characters.
     */
    public void clearTextInput(EditText field, String text) {
        // A line break or tab becomes a space, so a line break between a and b gives a b.
        String clean = text.replaceAll("[\\r\\n\\t]", " ");
        if (clean.length() > CAPTION_MAX_LENGTH)
            clean = clean.substring(0, CAPTION_MAX_LENGTH);
        // Only changed text is written back, so passing this method's own output does nothing; the
        // cursor moves to the end only then.
        if (!clean.equals(text)) {
            field.setText(clean);
            field.setSelection(clean.length());
        }
    }

    public boolean getHardAnimationsEnabled() {
        return Build.VERSION.SDK_INT >= 14;
    }

    public void scale(View view, float scale, int duration) {
        // setListener(null) drops a listener left on this view's animator by an earlier bounce or
        // fade.
        view.animate().scaleX(scale).scaleY(scale).setDuration(duration).setListener(null);
    }

    public void fade(View view, float from, float to, int duration, final Runnable end) {
        // Alpha jumps to from before animating, which is why fadeOut passes the current alpha.
        view.setAlpha(from);
        view.animate().alpha(to).setDuration(duration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (end != null)
                    end.run();
            }
        });
    }

    public void fadeIn(View view, Runnable end, int duration) {
        // Made visible first, at alpha 0, so the fade can be seen; fadeOut leaves visibility as it
        // is.
        view.setVisibility(View.VISIBLE);
        fade(view, 0, 1, duration, end);
    }

    public void fadeOut(View view, Runnable end, int duration) {
        fade(view, view.getAlpha(), 0, duration, end);
    }

    public void setAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }

    public void setSelector(View view) {
        setSelector(view, false, 0x33ffffff);
    }

    /**
     * A background of the colour while the view is pressed; with fading, it fades out on release.
     */
    public void setSelector(View view, boolean fading, int color) {
        StateListDrawable selector = new StateListDrawable();
        // Only the exit fade is set, so a press shows the colour at once and only release fades.
        if (fading)
            selector.setExitFadeDuration(200);
        selector.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(color));
        // The wildcard matches every state, and the first match wins, so it must come after the
        // pressed state.
        selector.addState(StateSet.WILD_CARD, new ColorDrawable(0));
        view.setBackgroundDrawable(selector);
    }

    /**
     * Reads the device's images off the UI thread and posts them as albums, one per folder
     * (bucket), newest first, the camera album first of all; null when they can't be read. Then
     * posts the bucket ids {camera album, app camera album}, -1 where there is none: the app keeps
     * its shots in the camera album, so the second is always -1.
     */
    public void invokeGetAlbums(final ContentResolver resolver, final ActionCallback<List<AlbumEntry>> albumsCallback, final ActionCallback<Integer[]> camerasCallback) {
        invoke(new Runnable() {
            @Override
            public void run() {
                List<AlbumEntry> albums = null;
                Integer[] cameras = new Integer[]{-1, -1};
                Cursor cursor = null;
                try {
                    // The loop reads columns by position: 0 id, 1 path, 2 orientation, 3 bucket
                    // id, 4 bucket name, so the projection order must not change. Rows come newest
                    // taken first.
                    cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME}, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
                    if (cursor != null) {
                        String cameraFolder = CameraUtils.getCameraFolder().getAbsolutePath();
                        LinkedHashMap<Integer, AlbumEntry> buckets = new LinkedHashMap<Integer, AlbumEntry>();
                        while (cursor.moveToNext()) {
                            int id = cursor.getInt(0);
                            String path = cursor.getString(1);
                            int bucketId = cursor.getInt(3);
                            // A row without a path is skipped entirely: it neither starts an album
                            // nor joins one.
                            if (path == null)
                                continue;
                            AlbumEntry album = buckets.get(bucketId);
                            if (album == null) {
                                // An album is made from its first row, which is its newest, and
                                // gets that row's image id.
                                album = new AlbumEntry(bucketId, cursor.getString(4), id);
                                // Exact path comparison: only files directly in DCIM/Camera match,
                                // not files in its subfolders.
                                if (cameraFolder.equals(new File(path).getParent())) {
                                    album.setIsCamera(true);
                                    cameras[0] = bucketId;
                                }
                                buckets.put(bucketId, album);
                            }
                            ImageEntry image = new ImageEntry(id, path, cursor.getInt(2));
                            image.setBucketId(bucketId);
                            album.addImage(image);
                        }
                        // LinkedHashMap keeps insertion order, so albums are ordered by their
                        // newest image.
                        albums = new ArrayList<AlbumEntry>(buckets.values());
                        if (cameras[0] != -1) {
                            AlbumEntry camera = buckets.get(cameras[0]);
                            // Moved to the front; the other albums keep their order.
                            albums.remove(camera);
                            albums.add(0, camera);
                        }
                        for (int i = 0; i < albums.size(); i++) {
                            // Runs after all images are added; setHasNext marks every album but
                            // the last.
                            albums.get(i).updateCounter();
                            if (i < albums.size() - 1)
                                albums.get(i).setHasNext();
                        }
                    }
                } catch (Throwable x) {
                    Loggable.Error("Cannot read albums", x);
                    // Any failure posts null albums, though cameras may already hold a bucket id
                    // found before it.
                    albums = null;
                }
                // Runs on both success and failure, since the catch takes every Throwable.
                closeCursor(cursor);
                // Both callbacks always fire, albums first, whatever the outcome.
                albumsCallback.post(albums);
                camerasCallback.post(cameras);
            }
        });
    }
}

/*
 * Loads gallery images and their thumbnails off the calling thread and hands the results to
 * ActionCallback objects, using the in-memory caches first. Thumbnail requests go through the main
 * queue into a bounded blocking queue that one dedicated loop drains, dropping old tasks when a
 * limit is set. Full-image requests go to a shared blocking queue drained by six worker queues.
 * getBitmapByPath does the actual file decoding for both paths, picking a sample size from
 * getSampleSize and rotating by the entry's orientation. When decoding fails, a generated
 * placeholder bitmap stands in for the image.
 */
package com.syvitix.androidgvnu.mediapicker.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import com.syvitix.androidgvnu.mediapicker.entries.ActionCallback;
import com.syvitix.androidgvnu.mediapicker.entries.BitmapEntry;
import com.syvitix.androidgvnu.mediapicker.entries.CancellableRunnable;
import com.syvitix.androidgvnu.mediapicker.entries.ImageDataEntry;
import com.syvitix.androidgvnu.mediapicker.entries.ImageEntry;
import com.syvitix.androidgvnu.mediapicker.gl.ImageProcessor;
import com.syvitix.androidgvnu.mediapicker.providers.ActivityClassProvider;
import com.syvitix.androidgvnu.mediapicker.providers.AssetsProvider;
import com.syvitix.androidgvnu.mediapicker.providers.LangProvider;
import com.syvitix.androidgvnu.mediapicker.providers.LruCacheProvider;
import com.syvitix.androidgvnu.mediapicker.providers.ResourceProvider;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Semaphore;

public class LocalImageLoader extends Loggable {
    private static LocalImageLoader instance;
    /**
     * Creates the single shared loader lazily on the first call, which also starts its two
     * dispatch queues.
     */
    public static LocalImageLoader instance() {
        return instance != null ? instance : (instance = new LocalImageLoader());
    }
    /**
     * Work posted here runs on the main loader queue, which is also where the thumbnail queue is
     * set up and fed.
     */
    public void invoke(Runnable action) {thread.postRunnable(action,0);}
    public void invoke(Runnable action, int delay) {thread.postRunnable(action,delay);}
    public DispatchQueue getQueue() {return thread;}

    /**
     * Values of zero or below mean no limit, because the drop check in the thumbnail loop only
     * applies when the limit is positive.
     */
    private int thumbnailTasksLimit = -1;

    /**
     * The new limit is written on the loader queue, so it is applied in order with thumbnail
     * dispatches that are already queued.
     */
    public void setThumbTasksLimit(final int limit) {
        invoke(new Runnable() {
            @Override
            public void run() {
                thumbnailTasksLimit = limit;
            }
        });
    }

    public int getThumbTasksLimit() {
        return thumbnailTasksLimit;
    }

    /**
     * Called only from the loader queue, so the init flag is checked and set on one thread and the
     * loop is started at most once.
     */
    private void initThumbQueue() {
        if(!thumbload_inited) {
            DispatchQueue queue = new DispatchQueue("ThumbnailLoadQueue");
            queue.start();

            // The loop blocks on take() and runs tasks one at a time in arrival order, so
            // thumbnails are decoded serially on this one queue.
            queue.postRunnable(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            CancellableRunnable task = thumbTasks.take();
                            if (task == null) break;
                            // Drop tasks while the queue is over the limit
                            if (thumbnailTasksLimit > 0 && thumbTasks.size() + 1 >= thumbnailTasksLimit) {
                                task.cancel();
                                continue;
                            }
                            task.toRunnable().run();
                        }
                    } catch (Throwable thr) {
                        Error("Error in thumbnail loop", thr);
                    }
                }
            }, 0);
            thumbload_inited = true;
        }
    }
    private boolean thumbload_inited = false;
    private boolean highload_inited = false;

    /**
     * Capacity is 1000 pending thumbnail tasks; offer() returns false when it is full and the task
     * is then not queued.
     */
    private ArrayBlockingQueue<CancellableRunnable> thumbTasks = new ArrayBlockingQueue<>(1000);

    /**
     * Capacity is 500 pending full-image tasks, shared by all six worker queues.
     */
    private ArrayBlockingQueue<Runnable> highloadTasks = new ArrayBlockingQueue<>(500);

    /**
     * Goes through the loader queue so the thumbnail loop is created before the first task is
     * offered.
     */
    private void dispatchThumbnail(final CancellableRunnable task) {
        invoke(new Runnable() {
            @Override
            public void run() {
                initThumbQueue();
                thumbTasks.offer(task);
            }
        });
    }

    /**
     * Main loader queue; it runs the init of the thumbnail loop, limit changes and filter preview
     * loading.
     */
    private DispatchQueue thread = new DispatchQueue("ImagePickerThumbQueue");
    /**
     * Queue that sets up the worker pool, feeds highloadTasks and runs the delayed warning of
     * synchronous loads.
     */
    private DispatchQueue highloadThread;
    private LocalImageLoader() {
        thread.start();

        highloadThread = new DispatchQueue("ImagePickerDiskQueue");
        highloadThread.start();
    }

    /**
     * Thumbnail sizing values, computed once from screen density on the first thumbnail request.
     */
    private boolean use_small_thumb;
    private int use_thumb_size, use_thumb_sample_size, use_thumb_small_sample_size;
    private boolean use_small_thumb_inited = false;
    /**
     * Answers from memory through callback.exec when the key is cached, otherwise queues a decode
     * task that reports through callback.post.
     */
    public void getThumbnailForImage(final ImageEntry image, final boolean isList, final ActionCallback<Object> callback) {
        if (!use_small_thumb_inited) {
            use_thumb_size = ActivityClassProvider.dp(146, 2.5f);
            use_small_thumb = use_thumb_size < 192;

            // The sample sizes aim MediaStore mini thumbnails at about 512 pixels down to the
            // thumbnail size; for example, a thumbnail size of 365 gives ceil(512 / 365) = 2, and
            // the half-size variant gives ceil(512 / 182.5) = 3.
            use_thumb_sample_size = (int) Math.max(Math.ceil(512.0f / use_thumb_size), 1);
            use_thumb_small_sample_size = (int) Math.max(Math.ceil((512.0f / (use_thumb_size / 2.0f))), 1);
            use_small_thumb_inited = true;
        }
        // The key flag is false for alternate thumbnails and for list items when the large
        // thumbnail is in use, and true otherwise, so small and large variants are cached under
        // separate keys.
        final String cacheKey = image.getCacheKey(image.getUseAlternateThumb() ? false : (isList && use_small_thumb) || !isList);
        if (!postThumbnailFromMemcache(cacheKey, image.getUseAlternateThumb(), callback)) {
            dispatchThumbnail(new CancellableRunnable() {
                @Override
                public void run() {
                    long loadStartTime = System.currentTimeMillis();
                    ImageDataEntry entry = new ImageDataEntry(image.getImageId());
                    if (image.getIsTemp()) entry.setIsTemp(true);
                    // The cache is checked again on the worker, since an earlier task with the
                    // same key may have filled it after this task was queued.
                    if (LruCacheProvider.instance().isCached(cacheKey)) {
                        entry.setBitmap(LruCacheProvider.instance().get(cacheKey));
                    } else {
                        // Temporary images have no MediaStore entry, so they are decoded from
                        // their file path: at the full thumbnail size for list items when large
                        // thumbnails are used, else at 96.
                        if (image.getIsTemp()) {
                            BitmapEntry bitmap;
                            if (!use_small_thumb && isList) {
                                bitmap = getBitmapByPath(image.getPath(), use_thumb_size, image);
                            } else {
                                bitmap = getBitmapByPath(image.getPath(), 96, image);
                            }
                            if (!bitmap.getFailed() && bitmap.get() != null) {
                                entry.setBitmap(bitmap.get());
                            }
                        } else {
                            Bitmap bitmap = null;
                            // Grid-free (non-list) requests and list requests with small
                            // thumbnails first try the micro thumbnail, which needs no sample
                            // size.
                            boolean use_small_thumb = !isList || (isList && LocalImageLoader.this.use_small_thumb);
                            if (use_small_thumb) {
                                bitmap = MediaStore.Images.Thumbnails.getThumbnail(ResourceProvider.getApplicationContext().getContentResolver(), image.getImageId(), MediaStore.Images.Thumbnails.MICRO_KIND, null);
                            }
                            // Falls back to the mini thumbnail, scaled down by the sample size
                            // worked out above for the chosen variant.
                            if (bitmap == null) {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inSampleSize = use_small_thumb ? use_thumb_small_sample_size : use_thumb_sample_size;
                                bitmap = MediaStore.Images.Thumbnails.getThumbnail(ResourceProvider.getApplicationContext().getContentResolver(), image.getImageId(), MediaStore.Images.Thumbnails.MINI_KIND, options);
                            }

                            BitmapEntry bitmapEntry = new BitmapEntry(bitmap);
                            rotateImage(image, bitmapEntry);
                            entry.setBitmap(bitmapEntry.get());
                        }
                        // A missing bitmap is replaced by the shared thumbnail placeholder and is
                        // not stored under this image's key, so the next request tries again.
                        if (entry.getBitmap() == null) {
                            entry.setBitmap(getFailedBitmap(-1));
                        } else {
                            LruCacheProvider.instance().put(cacheKey, entry.getBitmap());
                        }
                    }
                    entry.setLoadedIn((int)(System.currentTimeMillis() - loadStartTime));
                    callback.post(entry);
                }
            });
        }
    }

    /**
     * Posts directly onto the disk queue; the action runs there, not on the worker pool.
     */
    public void invokeHighload(Runnable action) {highloadThread.postRunnable(action,0);}
    public void invokeHighload(Runnable action, int delay) {highloadThread.postRunnable(action,delay);}

    /**
     * Starts the six worker queues on the first call; because this runs on the disk queue, the
     * init flag is only read and written by that thread.
     */
    public void dispatchHighload(final Runnable task) {
        invokeHighload(new Runnable() {
            @Override
            public void run() {
                if(!highload_inited) {
                    for(int i = 0; i < 6; ++i) {
                        DispatchQueue thread = new DispatchQueue("ImagePickerDiskQueue#" + i);
                        thread.start();
                        thread.postRunnable(new Runnable() {
                            @Override
                            public void run() {

                            try {
                                while (true) {
                                    // Each worker blocks on the shared queue, so a task is run by
                                    // whichever worker takes it first and the tasks run up to six
                                    // at a time.
                                    Runnable task = highloadTasks.take();
                                    if(task == null) break;
                                    task.run();
                                }
                            } catch(Throwable t) {
                                Error(Thread.currentThread() + " error " + t.getClass().getSimpleName() + " " + t.getMessage(), t);
                            }

                            }
                        }, 0);
                    }
                    highload_inited = true;
                }
                // offer() returns false when 500 tasks are already waiting, and the task is then
                // not queued.
                highloadTasks.offer(task);
            }
        });
    }

    /**
     * Decodes the file in two passes: first only the bounds, to pick a sample size from the size
     * with sides swapped for rotated images, then the pixels at that sample size; dh is passed on
     * to getSampleSize as the target size.
     */
    public BitmapEntry getBitmapByPath(String path, int dh, ImageEntry image) {
        BitmapEntry entry = new BitmapEntry();
        try {
            // Any orientation other than 0 and 180 swaps width and height, so the sample size is
            // chosen for the image as it will be shown.
            boolean swap_sides = image == null ? false : (image.getOrientation() == 0 || image.getOrientation() == 180) ? false : true;
            File file = new File(GalleryPickerUtils.getFilePath(path));
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            int w = swap_sides ? options.outHeight : options.outWidth, h = swap_sides ? options.outWidth : options.outHeight,
                    sample_size = getSampleSize(w, h, dh), w_relation = w / sample_size, h_relation = h / sample_size;
            // Switching inJustDecodeBounds off makes the second decodeFile call return pixels
            // instead of only filling in the bounds.
            options.inSampleSize = sample_size;
            options.inJustDecodeBounds = false;
            options.inDither = true;
            options.inPurgeable = true;

            entry.set(BitmapFactory.decodeFile(file.getAbsolutePath(), options));

            // With dh of -1 the decoded size is recorded as the crop size; after the full decode,
            // outWidth and outHeight hold the sampled size, so a 4000x3000 file rotated by 90 with
            // sample size 4 gives a crop width of 750 and height of 1000.
            if (dh == -1 && image != null) {
                image.setCropWidth(swap_sides ? options.outHeight : options.outWidth);
                image.setCropHeight(swap_sides ? options.outWidth : options.outHeight);
            }

            rotateImage(image, entry);
        } catch (Throwable thr) {
            Error("Cannot get image", thr);
            entry.set(null);
        }
        // The placeholder and failed flag are set only when an ImageEntry is given; with a null
        // image a failed decode returns an entry holding null.
        if ((entry.get() == null) && image != null) {
            int thumbSize = ActivityClassProvider.getScreenMinSize();
            entry.set(getFailedBitmap(thumbSize));
            entry.setFailed();
        }
        return entry;
    }

    /**
     * Loads the image at the given size, then passes it through ImageProcessor styling; with sync
     * set, the calling thread blocks until the result is delivered through callback.exec.
     */
    public void getImage(final ImageEntry originalImage, final boolean noFilter, final boolean noEnhance, final ActionCallback<BitmapEntry> callback, final boolean sync, final int dh, final int context) {
        // Loading works on a new ImageEntry built from originalImage rather than on the caller's
        // entry.
        final ImageEntry image = new ImageEntry(originalImage);
        Runnable getter = new Runnable() {
            @Override
            public void run() {
                try {
                    String result = "" + image.toString() + ": ";
                    long loadStartTime = System.currentTimeMillis();
                    final BitmapEntry bitmap = getBitmapByPath(image.getPath(), dh, image);

                    // A failed decode skips styling and hands the placeholder entry straight to
                    // the callback.
                    if (bitmap.getFailed()) {
                        if (sync) callback.exec(bitmap);
                        else callback.post(bitmap);
                    } else {
                        if (image.getIsStyled() && image.getStyle().getIsCropped()) {
                            image.getStyle().getCropData();
                        }

                        // The styled bitmap replaces the decoded one in the same BitmapEntry
                        // before it is delivered.
                        ImageProcessor.instance().style(image, bitmap.get(), noFilter, noEnhance, new ActionCallback<Bitmap>() {
                            @Override
                            public void run(Bitmap data) {
                                bitmap.set(data);
                                if (sync) callback.exec(bitmap);
                                else callback.post(bitmap);
                            }
                        }, false, dh, context);
                    }

                } catch (Throwable thr) {
                    Error("Error.. Fuck :(", thr);
                    if (sync) callback.exec(null);
                    else callback.post(null);
                }
            }
        };

        if (sync) {
            // The permit count starts at zero, so acquire() below blocks until the worker releases
            // it.
            final Semaphore lock = new Semaphore(0);
            final String threadName = Thread.currentThread().getName();
            try {
                // The flag makes the release happen at most once and lets the delayed check see
                // whether loading has ended.
                final boolean[] unlock_executed = new boolean[]{false};
                final Runnable unlock = new Runnable() {
                    @Override
                    public void run() {
                        if (!unlock_executed[0]) {
                            lock.release();
                            unlock_executed[0] = true;
                        }
                    }
                };
                // The getter runs on a worker queue and the release follows it, so the semaphore
                // is released only after the callback has been called.
                dispatchHighload(new Runnable() {
                    @Override
                    public void run() {
                        getter.run();
                        unlock.run();
                    }
                });

                // Posts a check onto the disk queue for 10000 ms later that only logs a warning if
                // the load is still running by then.
                invokeHighload(new Runnable() {
                    @Override
                    public void run() {
                        if(!unlock_executed[0]) {
                            Loggable.Error("!!!WARNING!!! IMAGE GETTER IS STILL RUNNING IN 10 SECONDS ON %s THREAD", threadName);
                        }
                    }
                }, 10000);

                // Blocks the calling thread until the worker finishes the getter.
                lock.acquire();
            } catch (Throwable throwable) {
                Error("Cannot get image sync");
            }
        } else {
            dispatchHighload(getter);
        }
    }

    private static boolean deviceIsSamsung = false;
    private static boolean deviceIsSamsungInited = false;

    private String tryFixContentPath(String path) {
        path = path.substring("content://".length());
        if (path.contains("/")) {
            final String fix_attempt = path.substring(path.indexOf("/"));
            if (new File(fix_attempt).exists()) {
                return fix_attempt;
            }
        }
        return null;
    }

    /**
     * Builds an ImageEntry for a content or file URI: a content URI is first resolved to a file
     * path, then the path is looked up in MediaStore to decide between a gallery entry and a
     * temporary one; other schemes, or a content URI with no path found, return null.
     */
    public ImageEntry getImageByUri(Activity activity, Uri uri) {

        int bucket_id = 0;
        String filePath = null;
        int id = -1;
        int orientation = 0;

        Warn("Getting image by uri %s, scheme: %s file: %s", uri.getPath(), uri.getScheme(), uri.getLastPathSegment());
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = ResourceProvider.getApplicationContext().getContentResolver().query(uri, getMediaColumnsProjection(), null, null, null);
            // With no row for the URI, the path is taken from the URI text itself.
            if (cursor == null || cursor.getCount() == 0) {
                filePath = tryFixContentPath(uri.toString());
            } else {
                int data = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                int idi = cursor.getColumnIndex(BaseColumns._ID);
                int ori = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
                cursor.moveToFirst();
                if (idi != -1) {
                    cursor.getInt(idi);
                }
                filePath = cursor.getString(data);
                if (ori != -1) {
                    orientation = cursor.getInt(ori);
                }
                if (filePath == null) {
                    filePath = tryFixContentPath(uri.toString());
                } else if (!new File(filePath).exists()) {
                    String replace = null;
                    if ((replace = tryFixContentPath(uri.toString())) != null) {
                        filePath = replace;
                    } else {
                        String[] splitted = filePath.split("/");
                        replace = "";
                        for (String part: splitted) {
                            replace += (part.length() == 0 ? "" : "/" + Uri.encode(part));
                        }
                        if (new File(replace).exists()) filePath = replace;
                    }
                }
            }
            GalleryPickerUtils.closeCursor(cursor);
        }
        if (filePath != null || "file".equals(uri.getScheme())) {

            if (filePath == null) {
                filePath = GalleryPickerUtils.getFilePath(uri.toString());
            }

            boolean isTemp = true;
            // Looks up the file path in the external images table; a matching row makes the entry
            // a gallery image with its id and orientation, otherwise it stays temporary with id
            // -1.
            Cursor cursor2 = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, getMediaColumnsProjection(), MediaStore.MediaColumns.DATA + "=? ", new String[]{filePath}, null);
            Error("Getting content image by path result. Path: %s, count: %d", filePath, cursor2 != null ? cursor2.getCount() : 0);
            if (cursor2 != null && cursor2.moveToFirst()) {
                id = cursor2.getInt(cursor2.getColumnIndex(BaseColumns._ID));
                orientation = cursor2.getInt(cursor2.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
                isTemp = false;
            }
            GalleryPickerUtils.closeCursor(cursor2);

            ImageEntry entry = isTemp ? new ImageEntry(id, filePath, true, orientation) : new ImageEntry(id, filePath, orientation);
            if (bucket_id != 0) {
                entry.setBucketId(bucket_id);
            }
            // An orientation of 0 from MediaStore or the defaults is checked again against the
            // EXIF data of the file.
            if (orientation == 0) {
                setOrientationByPath(entry, new File(filePath));
            }
            return entry;
        }

        return null;
    }

    /**
     * Columns used by both lookups in getImageByUri.
     */
    private String[] getMediaColumnsProjection() {
        return new String[]{
                BaseColumns._ID,
                MediaStore.MediaColumns.DATA,
                MediaStore.Images.ImageColumns.ORIENTATION,
                "bucket_id"
        };
    }

    /**
     * Returns the power-free divisor for inSampleSize: with dh above zero, the longer side is
     * divided by dh; otherwise by the smaller of 1024 and the longer screen side; for example,
     * 4000x3000 with dh 1000 gives ceil(4.0) = 4, and with dh 0 on a 1080x1920 screen gives
     * ceil(4000 / 1024) = 4.
     */
    public int getSampleSize(int w, int h, int dh) {
        final DisplayMetrics metrics = ResourceProvider.getApplicationContext().getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        // Outside the branch below, the flag keeps the last device check result, which is false
        // until that branch first runs.
        boolean isSelfTakenPhoto = deviceIsSamsung;
        // For images that fit on the screen, the device check runs once, and the flag is true only
        // when the check does not match and the image is within 1300x780 in either direction.
        if (w <= screenWidth && h <= screenHeight || w <= screenHeight && w <= screenWidth) {
            if(!deviceIsSamsungInited) {
                String device = Build.DEVICE.toLowerCase();
                String manufacturer = Build.MANUFACTURER.toLowerCase();
                deviceIsSamsung = device.indexOf("samsung") != -1 || manufacturer.indexOf("samsung") != -1;
                deviceIsSamsungInited = true;
            }
            isSelfTakenPhoto = !deviceIsSamsung && (w <= 1300 && h <= 780 || w <= 780 && h <= 1300);
        }

        int sample_size = 1;
        if (dh > 0) {
            if (w > dh || h > dh) {
                // The flag picks floor over ceil, so those small images are sampled down less; for
                // example, 1300 with dh 500 gives 2 instead of 3.
                sample_size = (int) (isSelfTakenPhoto ? Math.floor((float) Math.max(w, h) / dh) : Math.ceil((float) Math.max(w, h) / dh));
            }
        } else {
            int maxSize = Math.min(1024, Math.max(metrics.widthPixels, metrics.heightPixels));
            if (dh > 0) {
                maxSize = Math.min(maxSize, dh);
            }
            if (w > maxSize || h > maxSize) {
                sample_size = (int) (isSelfTakenPhoto ? Math.floor((float) Math.max(w, h) / maxSize) : Math.ceil((float) Math.max(w, h) / maxSize));
            }
        }
        return sample_size;
    }

    /**
     * A thumbSize of -1 asks for the thumbnail placeholder, built at a fixed density size and
     * cached under its own key; any other size is built fresh each call and not cached.
     */
    private Bitmap getFailedBitmap(int thumbSize) {
        Bitmap bitmap = null;
        String cache_key = "thumb_error_image" + thumbSize;
        boolean is_thumb = thumbSize == -1;

        // A cached placeholder is reused only if it is still present and not recycled; otherwise
        // it is drawn again and put back in the cache.
        if (is_thumb && LruCacheProvider.instance().isCached(cache_key) && LruCacheProvider.instance().get(cache_key) != null && !LruCacheProvider.instance().get(cache_key).isRecycled()) {
            bitmap = LruCacheProvider.instance().get(cache_key);
        } else {
            boolean big_image = true;
            int tsize = 16;
            float sigma = ActivityClassProvider.dp(7);

            if (is_thumb) {
                thumbSize = ActivityClassProvider.dp(146);
                // The thumbnail variant uses a smaller text size than the full-size placeholder.
                tsize = 10;
            }
            bitmap = Bitmap.createBitmap(thumbSize, thumbSize, Bitmap.Config.RGB_565);

            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setColor(0xffffffff);
            p.setTextSize(ActivityClassProvider.dp(tsize));
            p.setTypeface(ActivityClassProvider.getDefaultTypeface());

            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(0xff111111);
            float ws = 0, hs = 0;
            if (big_image) {
                String text1 = LangProvider.getLocalizedString(49);
                String text2 = LangProvider.getLocalizedString(50);
                ws = p.measureText(text1, 0, text1.length());
                hs = p.measureText(text2, 0, text2.length());
                float fontSize = ActivityClassProvider.dp(tsize);
                // Each of the two text lines is centred horizontally from its measured width, with
                // baselines half a font size above and below the middle, both moved down by sigma.
                int center = (int) (thumbSize / 2.0f);
                canvas.drawText(text1, (int) (center - ws / 2.0f), (int) (center - fontSize / 2.0f + sigma), p);
                canvas.drawText(text2, (int) (center - hs / 2.0f), (int) (center + fontSize / 2.0f + sigma), p);
            } else {
                String text = LangProvider.getLocalizedString(48);
                ws = p.measureText(text, 0, text.length());
                canvas.drawText(text, (int) (thumbSize / 2.0f - ws / 2.0f), (int) (thumbSize / 2.0f + sigma), p);
            }
            if (is_thumb) LruCacheProvider.instance().put(cache_key, bitmap);
        }
        return bitmap;
    }

    /**
     * Scales the bitmap to fit inside a dh by dh square, keeping its aspect ratio; for example,
     * 400x200 with dh 100 gives a scale of 0.25 and a 100x50 result.
     */
    private Bitmap scaleThumbnail(int dh, Bitmap myBitmap) {
        final float scale = Math.min((float) dh / myBitmap.getWidth(), (float) dh / myBitmap.getHeight());

        int width = (int) (myBitmap.getWidth() * scale);
        int height = (int) (myBitmap.getHeight() * scale);

        return Bitmap.createScaledBitmap(myBitmap, width, height, true);
    }


    /**
     * A cached preview is delivered at once through callback.exec on the caller's thread;
     * otherwise it is loaded on the loader queue and delivered through callback.post.
     */
    public void getPreviewForFilter(final Context context, final int filter_id, final int dh, final ActionCallback<Object> callback) {
        final String key = LruCacheProvider.instance().getFilterPreviewCacheKey(filter_id);
        if (LruCacheProvider.instance().isCached(key)) {
            callback.exec(LruCacheProvider.instance().get(key));
        } else {
            invoke(new Runnable() {
                public void run() {
                    // The cache is checked again on the queue, since an earlier request for the
                    // same filter may have loaded it in the meantime.
                    if (LruCacheProvider.instance().isCached(key)) {
                        callback.post(LruCacheProvider.instance().get(key));
                    } else {
                        Bitmap bitmap = null;
                        AssetManager manager = context.getAssets();
                        boolean fail = false;
                        try {
                            // The asset path is the previews folder followed by the lowercased
                            // first field of the filter's row in ImageProcessor.Filters and a .jpg
                            // suffix.
                            String filename = AssetsProvider.getPreviewsFolder();
                            filename += ImageProcessor.Filters[filter_id][0].toLowerCase();
                            filename += ".jpg";
                            bitmap = BitmapFactory.decodeStream(manager.open(filename));
                        } catch (Throwable thr) {
                            fail = true;
                            bitmap = null;
                            Error("Cannot get preview for filter %d", thr, filter_id);
                        }
                        if (!fail) {
                            StrictCache.instance().cache(key, bitmap);
                        } else {
                            // On failure a placeholder of size dh is returned instead, and it is
                            // only cached when dh is -1.
                            bitmap = getFailedBitmap(dh);
                        }
                        callback.post(bitmap);
                    }
                }
            });
        }
    }

    /**
     * Returns true only when the callback was already run synchronously with a cached bitmap;
     * alternate thumbnails look in StrictCache first and fall back to the LRU cache.
     */
    private boolean postThumbnailFromMemcache(String key, boolean sc_is_using, ActionCallback<Object> callback) {
        if (sc_is_using) {
            if (StrictCache.instance().isCached(key)) {
                callback.exec(StrictCache.instance().get(key));
                return true;
            } else {
                Warn("Something went wrong: strict cache doesn't conatin the thumb with key: %s", key);
            }
        }
        if (LruCacheProvider.instance().isCached(key)) {
            callback.exec(LruCacheProvider.instance().get(key));
            return true;
        }
        return false;
    }

    /**
     * Maps the EXIF orientation tag to degrees; any other tag value, including mirrored ones and a
     * missing tag, becomes 0.
     */
    public void setOrientationByPath(ImageEntry image, File file) {
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            int orientation = 0;

            int orient = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            switch (orient) {
                case ExifInterface.ORIENTATION_NORMAL:
                    orientation = 0;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;
                default:
                    orientation = 0;
                    break;

            }

            image.setOrientation(orientation);

        } catch(Throwable thr) {
            Error("Cannot read orientation from EXIF", thr);
        }
    }

    /**
     * Replaces the bitmap in the entry with a copy rotated by the entry's orientation in degrees;
     * a null bitmap or an orientation of 0 leaves it as it is.
     */
    public void rotateImage(ImageEntry image, BitmapEntry bitmap) {
        if (image == null) {
            Warn("Image cannot be rotated, because it's null");
            return;
        }
        if (bitmap.get() != null && image != null && image.getOrientation() != 0) {
            Matrix matrix = new Matrix();
            matrix.preRotate(image.getOrientation());
            try {
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap.get(), 0, 0, bitmap.get().getWidth(), bitmap.get().getHeight(), matrix, false);
                bitmap.set(rotatedBitmap);
            } catch(Throwable thr) {
                Error("Cannot rotate bitmap", thr);
            }
        }
    }
}

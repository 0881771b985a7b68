/*
 * Applies stored image styles (crop, CLAHE enhancement and a GL filter) to bitmaps and builds
 * square thumbnails of the result. Work runs either on the caller's thread or on a single
 * "RendererQueue" dispatch thread, while the GL rendering itself goes through GLRenderer with
 * invoke_sync or invoke_async. The singleton keeps GL state between renders: filter contexts by
 * filter id, source textures by image key, and the last rendered key, whose change wipes both
 * caches so only one key's texture stays cached. style and applyStylesForBitmap run their steps in
 * the order crop, enhance, filter, and each step may recycle the bitmap it was given.
 */
package com.syvitix.androidgvnu.mediapicker.gl;

import android.graphics.Bitmap;

import com.syvitix.androidgvnu.mediapicker.entries.ActionCallback;
import com.syvitix.androidgvnu.mediapicker.entries.BitmapEntry;
import com.syvitix.androidgvnu.mediapicker.entries.ImageEntry;
import com.syvitix.androidgvnu.mediapicker.entries.StyleEntry;
import com.syvitix.androidgvnu.mediapicker.providers.ActivityClassProvider;
import com.syvitix.androidgvnu.mediapicker.utils.DispatchQueue;
import com.syvitix.androidgvnu.mediapicker.utils.GalleryPickerUtils;
import com.syvitix.androidgvnu.mediapicker.utils.LocalImageLoader;
import com.syvitix.androidgvnu.mediapicker.utils.Loggable;
import com.syvitix.androidgvnu.mediapicker.utils.StrictCache;

import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

public class ImageProcessor {
    /**
     * Context tags: a private filter() call counts itself in renderingCount, and the tag also
     * begins each image key, so one image yields separate keys per context.
     */
    public static final int CONTEXT_PRIVATE = 1;
    public static final int CONTEXT_PUBLIC = 2;
    /**
     * Single worker thread behind dispatch_sync and dispatch_async; the constructor starts it.
     */
    private DispatchQueue queue = new DispatchQueue("RendererQueue");
    /**
     * Each row's first element is the filter name and the rest are asset names; the row index is
     * the filter id that renderForBitmapWithKey uses. The first table (small screen with filters
     * supported) has 17 rows and lacks Luna and Mitra, so ids after Minerva differ between the
     * tables: Iris is 12 in the first and 13 in the second.
     */
    public static final String[][] Filters = ActivityClassProvider.getScreenMaxSize() <= 480 && GalleryPickerUtils.getAreFiltersSupported() ? new String[][]{
            new String[]{"Normal"},
            new String[]{"Pro", "filter_blackboard.jpg", "pro_overlaymap.png", "pro_map.png"},
            new String[]{"Horus", "filter_blackboard.jpg", "horus_overlaymap.png", "horus_map.png"},
            new String[]{"Latona", "latona_map.png", "latona_softlight.png", "latona_curves.png"},
            new String[]{"Aurora", "aurora_curves.png", "aurora_overlaymap.png", "aurora_vignettemap.png", "aurora_blowout.png", "aurora_map.png"},
            new String[]{"Liber", "liber_map.png", "liber_vignettemap.png"},
            new String[]{"Zaria", "zaria_map.png"},
            new String[]{"Vesta", "vesta_overlay.png", "vesta_softlight.png", "vesta_curves.png", "vesta_overlaymapwarm.png", "vesta_colorshift.png"},
            new String[]{"Fortuna", "fortuna_map.png", "fortuna_gradientmap.png", "fortuna_softlight.png"},
            new String[]{"Nox", "nox_map.png"},
            new String[]{"Veles", "veles_background.jpg", "veles_overlay.png", "veles_map.png"},
            new String[]{"Minerva", "minerva_map.png", "minerva_gradientmap.png", "minerva_softlight.png", "filter_metal.jpg"},
            new String[]{"Iris", "iris_edgeburn.jpg", "iris_gradientmap.png", "iris_softlight.png", "filter_metal.jpg"},
            new String[]{"Terra", "terra_map.png"},
            new String[]{"Genius", "genius_map.png", "genius_metal.jpg", "genius_softlight.png", "genius_curves.png"},
            new String[]{"Vesper", "vesper_map.png", "vesper_vignettemap.png"},
            new String[]{"Diana"}
    } : new String[][]{
            new String[]{"Normal"},
            new String[]{"Pro", "filter_blackboard.jpg", "pro_overlaymap.png", "pro_map.png"},
            new String[]{"Horus", "filter_blackboard.jpg", "horus_overlaymap.png", "horus_map.png"},
            new String[]{"Latona", "latona_map.png", "latona_softlight.png", "latona_curves.png"},
            new String[]{"Aurora", "aurora_curves.png", "aurora_overlaymap.png", "aurora_vignettemap.png", "aurora_blowout.png", "aurora_map.png"},
            new String[]{"Liber", "liber_map.png", "liber_vignettemap.png"},
            new String[]{"Zaria", "zaria_map.png"},
            new String[]{"Vesta", "vesta_overlay.png", "vesta_softlight.png", "vesta_curves.png", "vesta_overlaymapwarm.png", "vesta_colorshift.png"},
            new String[]{"Fortuna", "fortuna_map.png", "fortuna_gradientmap.png", "fortuna_softlight.png"},
            new String[]{"Nox", "nox_map.png"},
            new String[]{"Veles", "veles_background.jpg", "veles_overlay.png", "veles_map.png"},
            new String[]{"Minerva", "minerva_map.png", "minerva_gradientmap.png", "minerva_softlight.png", "filter_metal.jpg"},
            new String[]{"Luna"},
            new String[]{"Iris", "iris_edgeburn.jpg", "iris_gradientmap.png", "iris_softlight.png", "filter_metal.jpg"},
            new String[]{"Terra", "terra_map.png"},
            new String[]{"Genius", "genius_map.png", "genius_metal.jpg", "genius_softlight.png", "genius_curves.png"},
            new String[]{"Vesper", "vesper_map.png", "vesper_vignettemap.png"},
            new String[]{"Mitra", "filter_blackboard.jpg", "mitra_overlaymap.png", "mitra_map.png", "mitra_bigmap.png"},
            new String[]{"Diana"}
    };
    /**
     * Key of the source most recently rendered; a different key clears the GL caches, and filter()
     * reuses the loaded image data only when the key matches this one.
     */
    private String last_image_key;
    /**
     * Eager singleton, so the queue thread starts when the class is initialised.
     */
    private static ImageProcessor instance = new ImageProcessor();
    /**
     * Both maps are created lazily by renderForBitmapWithKey.
     */
    private HashMap<String, GLTexture> sourceTextures;
    private HashMap<Integer, GLFilterContext> filterContexts;
    /**
     * Counts private-context filter() calls in flight; null until the first such call.
     */
    private AtomicInteger renderingCount;
    private static final String LOGGING_TAG = "imagepicker_processor";

    public static ImageProcessor instance() {
        return instance;
    }

    private ImageProcessor() {
        queue.start();
    }

    private void log(String entry, Object... args) {
        Loggable.Log(LOGGING_TAG, String.format(entry, args));
    }

    /**
     * Blocks the caller until the runnable has finished on the queue, using a zero-permit
     * semaphore released at the end of the wrapped runnable. On the queue thread itself it only
     * posts and returns at once, since waiting there would block the one thread that has to run
     * the runnable.
     */
    public void dispatch_sync(final Runnable runnable) {
        if (Thread.currentThread() == queue) {
            dispatch_async(runnable);
        } else {
            final Semaphore lock = new Semaphore(0);
            dispatch_async(new Runnable() {
                @Override
                public void run() {
                    runnable.run();
                    lock.release();
                }
            });
            try {
                Loggable.ThreadBlock("ImageProcessor, near 98");
                lock.acquire();
            } catch (Throwable e) {
                Loggable.Error("Error invoking sync renderer", e);
            }
        }
    }

    public void dispatch_async(final Runnable runnable) {
        queue.postRunnable(runnable, 0);
    }

    /**
     * When the image has no style the callback gets the input bitmap right away. Otherwise fromUi
     * picks the thread: true runs the work on the queue and delivers with post, false runs it
     * inline and delivers with exec.
     */
    public void style(final ImageEntry image, final Bitmap bitmap, final boolean noFilter, final boolean noEnhance, final ActionCallback<Bitmap> callback, boolean fromUi, final int maximumSize, final int context) {
        if (!image.getIsStyled()) {
            callback.exec(bitmap);
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                log("STYLING STARTED - %s", image.toString());
                long totalMs = System.currentTimeMillis();
                // Holds the current bitmap; setterCallback swaps it after each step so the next
                // step reads the latest result.
                BitmapEntry entry = new BitmapEntry(bitmap);
                if (image.getIsStyled()) {
                    StyleEntry style = image.getStyle();

                    ActionCallback<Bitmap> setterCallback = new ActionCallback<Bitmap>() {
                        @Override
                        public void run(Bitmap value) {
                            entry.set(value);
                        }
                    };

                    // crop recycles the bitmap it receives when it makes a new one, so the
                    // pre-crop bitmap must not be used after this.
                    if (style.getIsCropped()) {
                        crop(entry.get(), style.getCropData(), setterCallback);
                    }
                    if (!noEnhance && style.getIsEnhanced()) {
                        setterCallback.exec(CLAHE.process(entry.get()));
                    }
                    // filter runs synchronously here and, because wasFiltered is true, takes its
                    // source from the image's loaded data when the key matches the last one, or
                    // else from disk, rather than from the bitmap passed in.
                    if (!noFilter && style.getIsFiltered()) {
                        filter(context, image, entry.get(), true, true, setterCallback, maximumSize);
                    }
                    // Caches the thumbnail of the final result before the callback receives it.
                    updateStyledThumb(entry.get(), image);
                } else {
                    Loggable.Error("not caching styled thumb");
                }
                if (fromUi) {
                    callback.post(entry.get());
                } else {
                    callback.exec(entry.get());
                }
                log("Styling completed in %dms for %s", (int) (System.currentTimeMillis() - totalMs), image.toString());
            }
        };

        if (fromUi) {
            dispatch_async(runnable);
        } else {
            runnable.run();
        }
    }

    public void updateStyledThumbAsync(final Bitmap bitmap, final ImageEntry image) {
        GalleryPickerUtils.instance().invoke(new Runnable() {
            @Override
            public void run() {
                updateStyledThumb(bitmap, image);
            }
        });
    }

    /**
     * Scales so the longer side is 219 pixels, cuts the centred square and caches it under the
     * image's cache key; a null or recycled bitmap removes that cache entry instead. Example:
     * 438x876 gives ratio min(0.5, 0.25)=0.25, so 109x219, then a 109x109 square starting at
     * y=109-54=55.
     */
    public void updateStyledThumb(Bitmap bitmap, ImageEntry image) {
        if (image != null) {
            if (bitmap != null && !bitmap.isRecycled()) {
                float width = bitmap.getWidth();
                float height = bitmap.getHeight();
                float sizeRequired = 219;
                float ratio = Math.min(sizeRequired / width, sizeRequired / height);
                width *= ratio;
                height *= ratio;
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, true);
                // crop the centered square
                if (bitmap.getWidth() >= bitmap.getHeight()) {
                    bitmap = Bitmap.createBitmap(
                            bitmap,
                            bitmap.getWidth() / 2 - bitmap.getHeight() / 2,
                            0,
                            bitmap.getHeight(),
                            bitmap.getHeight()
                    );
                } else {
                    bitmap = Bitmap.createBitmap(
                            bitmap,
                            0,
                            bitmap.getHeight() / 2 - bitmap.getWidth() / 2,
                            bitmap.getWidth(),
                            bitmap.getWidth()
                    );
                }
                StrictCache.instance().cache(image.getCacheKey(false), bitmap);
            } else {
                StrictCache.instance().remove(image.getCacheKey(false));
            }
        }
    }

    /**
     * True only when filters are supported and at least one private-context filter call has not
     * yet finished.
     */
    public boolean isRendering() {
        return GalleryPickerUtils.instance().getAreFiltersSupported() && renderingCount != null && renderingCount.get() > 0;
    }

    /**
     * Renders the image's filter and hands the result to callback, with exec when sync and post
     * otherwise. Private-context calls bump renderingCount here and drop it on the null-bitmap
     * return or after renderForBitmapWithKey returns or throws.
     */
    public void filter(final int context, final ImageEntry sourceImage, Bitmap sourceBitmap, boolean wasFiltered, final boolean sync, final ActionCallback<Bitmap> callback, final int maximumSize) {
        if (context == CONTEXT_PRIVATE) {
            if (renderingCount == null) {
                renderingCount = new AtomicInteger(1);
            } else {
                renderingCount.incrementAndGet();
            }
        }
        final ImageEntry image;
        if (sync) {
            image = sourceImage;
        } else {
            // The async path works on a new ImageEntry built from the source.
            image = new ImageEntry(sourceImage);
        }

        // The key joins context, image id, an enhance flag and the crop keys, e.g. "1_42_1_"
        // followed by the crop keys for a private, enhanced image 42; a change in any part makes
        // the render start from cleared caches.
        final String image_key = context + "_" + image.getImageId() + "_" + (image.getIsStyled() && image.getStyle(true).getIsEnhanced() ? "1" : "0") + "_" + image.getCropKeys();
        final BitmapEntry bitmapEntry = new BitmapEntry(sourceBitmap);

        Loggable.Error("Applying filter for key %s (last key was %s)", image_key, last_image_key == null ? "null" : last_image_key);

        final ActionCallback<Bitmap> bitmapCallback = new ActionCallback<Bitmap>() {
            @Override
            public void run(Bitmap value) {
                if (sync) {
                    callback.exec(value);
                } else {
                    callback.post(value);
                }
            }
        };

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (!GalleryPickerUtils.instance().getAreFiltersSupported()) {
                    bitmapCallback.exec(bitmapEntry.get());
                } else {
                    try {
                        renderForBitmapWithKey(image_key, image.getFilterId(), bitmapEntry, bitmapCallback);
                    } catch (Throwable e) {
                        Loggable.Error("I don't know, how it has happened", e);
                    }
                    if (context == CONTEXT_PRIVATE) {
                        renderingCount.decrementAndGet();
                    }
                }
            }
        };
        // A missing or already-filtered input is replaced: from the image's loaded data when the
        // key equals the last rendered key, else by a disk load through LocalImageLoader.
        if (sourceBitmap == null || wasFiltered) {
            if (compareKeys(image_key, last_image_key) && image.getIsLoaded()) {
                bitmapEntry.set(image.getImageData().get());
            } else {
                Loggable.Error("Getting image from disk");
                LocalImageLoader.instance().getImage(image, true, false, new ActionCallback<BitmapEntry>() {
                    @Override
                    public void run(BitmapEntry bitmapEntry1) {
                        bitmapEntry.set(bitmapEntry1 == null ? null : bitmapEntry1.get());
                    }
                }, true, maximumSize, context);
            }
        }
        // With no bitmap nothing can be rendered, so the count is undone and the callback gets
        // null.
        if (bitmapEntry.get() == null) {
            if (context == CONTEXT_PRIVATE) {
                renderingCount.decrementAndGet();
            }
            bitmapCallback.exec(null);
            return;
        }
        // The renderer is obtained for the bitmap's size before the runnable is handed to it.
        GLRenderer renderer = GLRenderer.instance(bitmapEntry.get().getWidth(), bitmapEntry.get().getHeight());
        if (sync) {
            renderer.invoke_sync(runnable, true);
        } else {
            renderer.invoke_async(runnable, true);
        }
    }

    /**
     * False when either key is null, so a cleared last_image_key never counts as a match.
     */
    private boolean compareKeys(String key1, String key2) {
        return key1 != null && key2 != null && key1.equals(key2);
    }

    /**
     * crop holds left, top, right and bottom, plus the limits for x+w and y+h. For example, {-10,
     * 20, 300, 220, 250, 400} gives x=0, y=20, w=min(310, 250)=250 and h=min(200, 380)=200. An
     * empty result passes the bitmap on untouched. Otherwise the input is recycled after the
     * callback gets the crop, unless the crop is the input itself, so callers must not reuse it.
     */
    public void crop(Bitmap bitmap, float[] crop, ActionCallback<Bitmap> callback) {
        int cropX = Math.max((int)crop[0], 0);
        int cropY = Math.max((int)crop[1], 0);
        int cropW = Math.min((int) (crop[2] - crop[0]), (int) (crop[4] - cropX));
        int cropH = Math.min((int) (crop[3] - crop[1]), (int) (crop[5] - cropY));
        if (cropW <= 0 || cropH <= 0) {
            callback.exec(bitmap);
        } else {
            Bitmap cropped = Bitmap.createBitmap(bitmap, cropX, cropY, cropW, cropH);
            callback.exec(cropped);
            if (cropped != bitmap) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Empties both maps on the queue without unloading any texture or filter context.
     */
    public void clearForOtherContext(final boolean recycleBitmapOnly) {
        dispatch_async(new Runnable() {
            @Override
            public void run() {
                clearTextures(true);
                clearFilters(true);
            }
        });
    }

    /**
     * Unloads the filter contexts but only forgets the source textures, without unloading them.
     */
    private void clear() {
        clearTextures(true);
        clearFilters(false);
    }

    public void clearCurrentContext() {
        dispatch_async(new Runnable() {
            @Override
            public void run() {
                clear();
            }
        });
    }

    /**
     * With recycleBitmapOnly true nothing is unloaded and the map is just emptied. Resetting
     * last_image_key makes the next key comparison in filter fail.
     */
    private void clearTextures(boolean recycleBitmapOnly) {
        last_image_key = null;
        if (sourceTextures != null) {
            try {
                Set<String> keys = sourceTextures.keySet();
                for (String key : keys) {
                    GLTexture texture = sourceTextures.get(key);
                    if (texture != null && !recycleBitmapOnly) {
                        texture.unload();
                    }
                }
                sourceTextures.clear();
            } catch (Throwable e) {
                Loggable.GLError("Cannot clear source textures", e);
            }
        }
    }

    /**
     * Same rule as clearTextures, applied to the filter contexts keyed by filter id.
     */
    private void clearFilters(boolean recycleBitmapOnly) {
        if (filterContexts != null) {
            try {
                Set<Integer> ids = filterContexts.keySet();

                for (Integer id : ids) {
                    GLFilterContext context = filterContexts.get(id);
                    if (context != null && !recycleBitmapOnly) {
                        context.unload();
                    }
                }
                filterContexts.clear();
            } catch (Throwable e) {
                Loggable.GLError("Cannot clear filters contexts", e);
            }
        }
    }

    /**
     * Called from runnables handed to GLRenderer. The filter context for filterId is built and
     * loaded once, then reused; the source texture is loaded from the bitmap unless one is cached
     * under key. It renders into a new target of the bitmap's size, reads the pixels back, and
     * caches the source texture under key only after a successful render.
     */
    private void renderForBitmapWithKey(String key, int filterId, BitmapEntry bitmap, ActionCallback<Bitmap> callback) {
        if (filterContexts == null) {
            filterContexts = new HashMap<Integer, GLFilterContext>();
        }
        if (sourceTextures == null) {
            sourceTextures = new HashMap<String, GLTexture>();
        }

        long time;

        time = System.currentTimeMillis();

        // A change of key clears both caches first, so textures and contexts from the previous
        // image are not reused.
        if (last_image_key != null && !last_image_key.equals(key)) {
            time = System.currentTimeMillis();
            clear();
        }
        last_image_key = key;

        GLFilterContext context = filterContexts.containsKey(filterId) ? filterContexts.get(filterId) : null;
        if (context == null) {
            time = System.currentTimeMillis();
            // filterId indexes Filters directly, so it has to fall within the active table's row
            // count.
            GLFilter filter = new GLFilter(Filters[filterId]);
            context = new GLFilterContext(filter);
            context.load();
            filterContexts.put(filterId, context);
        }

        GLTexture source = sourceTextures.containsKey(key) ? sourceTextures.get(key) : null;
        if (source == null) {
            time = System.currentTimeMillis();
            source = new GLTexture();
            source.loadWithImage(bitmap.get());
        }

        if (source != null) {
            int width = bitmap.get().getWidth();
            int height = bitmap.get().getHeight();
            GLTarget target = new GLTarget();
            time = System.currentTimeMillis();
            target.loadWithSize(width, height);
            time = System.currentTimeMillis();
            target.activate();
            time = System.currentTimeMillis();
            boolean rendered = context.renderForTexture(source.texture());

            // On failure all caches are cleared and the callback gets null, so the next call
            // rebuilds context and texture.
            if (!rendered) {
                clear();
                callback.exec(null);
            } else {
                time = System.currentTimeMillis();
                // The callback runs before the target is unloaded and before the source texture is
                // cached.
                Bitmap resultBitmap = target.targetTexture.readImage();
                callback.exec(resultBitmap);
                time = System.currentTimeMillis();
                target.unload();
                sourceTextures.put(key, source);
            }
        }
    }

    /**
     * A null bitmap, a null or unstyled style or a null callback skips all work, and the callback,
     * if any, gets the input. Otherwise the steps run on the queue; with async false the caller
     * waits through dispatch_sync, except on the queue thread, where dispatch_sync only posts.
     * Each step may recycle the bitmap it receives, so the caller must not reuse the input
     * afterwards.
     */
    public void applyStylesForBitmap(final Bitmap bitmap, final StyleEntry styleEntry, final ActionCallback<Bitmap> callback, final boolean async) {
        if (bitmap == null || styleEntry == null || !styleEntry.getIsStyled() || callback == null) {
            if (callback != null) {
                callback.exec(bitmap);
            }
            return;
        }
        Runnable block = new Runnable() {
            @Override
            public void run() {
                Bitmap result = bitmap;
                if (styleEntry.getIsCropped()) {
                    result = applyCropForBitmap(result, styleEntry.getCropData());
                }
                if (styleEntry.getIsEnhanced()) {
                    result = applyClaheForBitmap(result);
                }
                if (styleEntry.getIsFiltered()) {
                    result = applyFilterForBitmap(result, styleEntry.getFilterId(), styleEntry.getTextureKey());
                }
                if (async) {
                    callback.post(result);
                } else {
                    callback.exec(result);
                }
            }
        };
        if (async) {
            dispatch_async(block);
        } else {
            dispatch_sync(block);
        }
    }

    /**
     * Uses the same bounds as crop; missing data or an empty area logs a warning and returns the
     * input unchanged. A newly created bitmap replaces the input, which is then recycled.
     */
    private Bitmap applyCropForBitmap(Bitmap bitmap, float []cropData) {
        if (bitmap == null || bitmap.isRecycled() || cropData == null) {
            Loggable.IPWarn("Cannot apply crop for bitmap. Info: {bn: %s, br: %s, cn: %s}", Loggable.YN(bitmap == null), Loggable.YN(bitmap != null && bitmap.isRecycled()), Loggable.YN(cropData == null));
        } else {
            int x = Math.max((int)cropData[0], 0);
            int y = Math.max((int)cropData[1], 0);
            int w = Math.min((int)(cropData[2] - cropData[0]), (int)(cropData[4] - x));
            int h = Math.min((int) (cropData[3] - cropData[1]), (int) (cropData[5] - y));
            if (w <= 0 || h <= 0) {
                Loggable.IPWarn("Something went wrong while cropping a bitmap: %s", w <= 0 && h <= 0 ? "w <= 0 && h <= 0" : w <= 0 ? "w <= 0" : "h <= 0");
            } else {
                Bitmap result = Bitmap.createBitmap(bitmap, x, y, w, h);
                if (result != bitmap) {
                    bitmap.recycle();
                }
                bitmap = result;
            }
        }
        return bitmap;
    }

    /**
     * The input is recycled once CLAHE.process returns, and the processed bitmap is returned in
     * its place.
     */
    private Bitmap applyClaheForBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            Loggable.IPWarn("Cannot apply CLAHE for bitmap: bitmap is %s", bitmap == null ? "null" : "recycled");
        } else {
            Bitmap result = CLAHE.process(bitmap);
            bitmap.recycle();
            bitmap = result;
        }
        return bitmap;
    }

    /**
     * A null bitmap or a filter id of 0 (the first row of Filters) or below returns the input. The
     * key ends in System.nanoTime(), so a new call does not match the last key, and
     * renderForBitmapWithKey clears the GL caches and loads a fresh texture. The caller waits for
     * the render through invoke_sync.
     */
    private Bitmap applyFilterForBitmap(Bitmap bitmap, final int filter, String textureKey) {
        if (bitmap == null || filter <= 0) {
            Loggable.IPWarn("Cannot apply filter for bitmap: %s", bitmap == null ? "bitmap is null" : "filter id is normal or unknown: " + filter);
        } else {
            // renders as the filters strip does; without GL the bitmap passes through
            final BitmapEntry source = new BitmapEntry(bitmap);
            final BitmapEntry rendered = new BitmapEntry();
            final String key = CONTEXT_PUBLIC + "_" + textureKey + "_" + System.nanoTime();
            GLRenderer.instance(bitmap.getWidth(), bitmap.getHeight()).invoke_sync(new Runnable() {
                @Override
                public void run() {
                    if (!GalleryPickerUtils.getAreFiltersSupported()) {
                        rendered.set(source.get());
                    } else {
                        renderForBitmapWithKey(key, filter, source, new ActionCallback<Bitmap>() {
                            @Override
                            public void run(Bitmap value) {
                                rendered.set(value);
                            }
                        });
                    }
                }
            }, true);
            // A failed render leaves null here; the input is then recycled and null is returned.
            Bitmap result = rendered.get();
            if (result != bitmap)
                bitmap.recycle();
            bitmap = result;
        }
        return bitmap;
    }
}

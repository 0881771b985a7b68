/*
 * Runs a media picker that moves from a list of albums to a grid of one album's images and then to
 * a full-screen viewer, where images can be checked, cropped, filtered, captioned or enhanced
 * before their paths are returned as the activity result. onCreate reads the launching intent and
 * chooses the entry path: shared images open straight in the viewer or in a grid, an "edit_images"
 * list opens the viewer in edit mode, and anything else starts at the albums list. All screens
 * share one GalleryContext holding the albums fragment, the current grid fragment, the viewer
 * fragment, the current image and its index; fragment, footer and header callbacks update it and
 * drive navigation between levels. The view tree is built in code by initialize, which must run
 * before any method touching headerView, footerView, frameView, photoView or checkView. Leaving
 * goes through exit(boolean), which may show completion options and then builds the result intent
 * in exit(boolean, int, int[]).
 */
package com.syvitix.androidgvnu.mediapicker;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvitix.androidgvnu.R;
import com.syvitix.androidgvnu.mediapicker.entries.ActionCallback;
import com.syvitix.androidgvnu.mediapicker.entries.AlbumEntry;
import com.syvitix.androidgvnu.mediapicker.entries.AlbumsListCallback;
import com.syvitix.androidgvnu.mediapicker.entries.BitmapEntry;
import com.syvitix.androidgvnu.mediapicker.entries.GalleryContext;
import com.syvitix.androidgvnu.mediapicker.entries.IVCallback;
import com.syvitix.androidgvnu.mediapicker.entries.ImageEntry;
import com.syvitix.androidgvnu.mediapicker.entries.ImagesGridCallback;
import com.syvitix.androidgvnu.mediapicker.gallery.AlbumsListFragment;
import com.syvitix.androidgvnu.mediapicker.gallery.ImageViewerFragment;
import com.syvitix.androidgvnu.mediapicker.gallery.ImagesGridFragment;
import com.syvitix.androidgvnu.mediapicker.gallery.InlineUtils;
import com.syvitix.androidgvnu.mediapicker.gl.ImageProcessor;
import com.syvitix.androidgvnu.mediapicker.providers.ActivityClassProvider;
import com.syvitix.androidgvnu.mediapicker.providers.LangProvider;
import com.syvitix.androidgvnu.mediapicker.ui.FiltersListView;
import com.syvitix.androidgvnu.mediapicker.ui.GalleryPickerFooterView;
import com.syvitix.androidgvnu.mediapicker.ui.GalleryPickerHeaderView;
import com.syvitix.androidgvnu.mediapicker.ui.LocalImageView;
import com.syvitix.androidgvnu.mediapicker.ui.holders.AlbumViewHolder;
import com.syvitix.androidgvnu.mediapicker.ui.holders.ImageViewHolder;
import com.syvitix.androidgvnu.mediapicker.utils.CameraUtils;
import com.syvitix.androidgvnu.mediapicker.utils.GalleryPickerUtils;
import com.syvitix.androidgvnu.mediapicker.utils.LocalImageLoader;
import com.syvitix.androidgvnu.mediapicker.utils.Loggable;
import com.syvitix.androidgvnu.mediapicker.utils.OnClickTouchListener;
import com.syvitix.androidgvnu.mediapicker.utils.OnImageTouchListener;
import com.syvitix.androidgvnu.mediapicker.utils.SelectionContext;
import com.syvitix.androidgvnu.mediapicker.utils.StrictCache;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * dp, setStaticLocalContext and getStaticLocalContext are called here without a receiver, so they
 * come from ActivityClassProvider.
 */
public class GalleryPickerActivity extends ActivityClassProvider
{
    /**
     * Scale the grid shrinks to behind an opened viewer and grows back from to 1.0 on close; a
     * grid 1000 px wide is drawn 965 px wide while the viewer is up.
     */
    private static final float BACKGROUND_SCALE = 0.965f;

    private static final boolean DEBUG_OLD_SDK = false;

    /**
     * Bucket id given to a camera album that addNewImageToCameraAlbum creates locally when the
     * albums list never reported a camera bucket.
     */
    private static final int TEMP_CAMERA_ALBUM_ID = 0;

    /**
     * frameView hosts the albums list or the image grid, photoView hosts the viewer fragment,
     * contentView is the black root they are stacked in, and checkWrap is the touch area around
     * the big check icon.
     */
    private FrameLayout frameView, photoView, contentView, checkWrap;
    public GalleryPickerFooterView footerView;
    private GalleryPickerHeaderView headerView;
    private ImageView checkView;
    private FiltersListView filtersView;
    /**
     * True while a full image is loading or being reloaded for the cropper; goBack ignores presses
     * while it is set, and setIsBlocked passes the same state to the footer.
     */
    private boolean isBlocked;
    /**
     * Comes from the "no_thumbs" extra; when true, a completed exit clears the whole StrictCache
     * instead of keeping only the returned images' entries.
     */
    private boolean clearThumbsOnExit = false;
    /**
     * Set when the picker is started with images already supplied; goBack then skips the level
     * that was never built and exits instead of navigating to it.
     */
    public boolean noAlbumsList = false;
    public boolean noImagesGrid = false;

    private GalleryContext galleryContext = new GalleryContext();

    /**
     * Receives events from the viewer fragment and keeps the shared context, check icon, editor
     * actions and grid in step with the image on screen.
     */
    private IVCallback imageViewerCallback = new IVCallback()
    {
        public void onPositionChanged(int position, ImageEntry image)
        {
            // The context is updated before the early branches so that every later reader of
            // currentImage and currentImageIndex sees the new position, even when the image is
            // null.
            galleryContext.currentImage = image;
            galleryContext.currentImageIndex = position;
            if (image != null)
            {
                updateCheck(galleryContext.currentImage.getIsChecked(), checkView);
                updateEditorActions(image);
                // Passing the grid cell for the new position lets the viewer close back into the
                // right cell; getImageView returns null when no grid is open or the cell is not on
                // screen.
                if (galleryContext.currentViewerFragment != null)
                    galleryContext.currentViewerFragment.updateRect(getImageView(position));
            }
            else if (galleryContext.currentAlbumFragment != null)
                galleryContext.currentAlbumFragment.updateList();
        }
        public void onImageStyled(ImageEntry image)
        {
        }
        public void onDismiss()
        {
            backToGrid();
        }
        // Alpha 1.0 means the viewer fully covers the screen, so the grid frame is hidden; any
        // other value keeps it visible for the fade. The value 0.999 is passed only by
        // updateCurrentRect to force the frame visible without changing the check icon's alpha.
        public void onBackgroundUpdate(float alpha)
        {
            if (alpha == 1.0f)
                frameView.setVisibility(View.GONE);
            else
                frameView.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= 12 && alpha != 0.999f)
                checkView.setAlpha(alpha);
        }
    };

    private ImagesGridCallback imagesGridCallback = new ImagesGridCallback()
    {
        // Opening goes through loadAndOpenImage so the viewer only appears once the full bitmap is
        // ready.
        public void onImageOpened(int position, ImageEntry image, List<ImageEntry> images, LocalImageView imageView)
        {
            loadAndOpenImage(position, image, imageView, images);
        }
    };

    /**
     * Press feedback for the big check: a touch shrinks the icon to 83%, a cancel restores it over
     * 87 ms, and a completed tap toggles the current image's selection.
     */
    private View.OnTouchListener onCheckTouchListener = new OnClickTouchListener()
    {
        @TargetApi(11)
        @Override
        public void onTapStarted(View sender)
        {
            if (Build.VERSION.SDK_INT >= 11)
            {
                checkView.setScaleX(0.83f);
                checkView.setScaleY(0.83f);
            }
        }

        // The end listener sets the scale to exactly 1.0 after the animation; if starting the
        // animation throws, the scale is set directly so the icon never stays shrunk.
        private void returnScale()
        {
            if (Build.VERSION.SDK_INT >= 11)
            {
                try
                {
                    checkView.animate().scaleX(1.0f).scaleY(1.0f).setDuration(87).setListener(new Animator.AnimatorListener()
                    {
                        public void onAnimationCancel(Animator animation){ }

                        public void onAnimationEnd(Animator animation)
                        {
                            checkView.setScaleX(1.0f);
                            checkView.setScaleY(1.0f);
                        }

                        public void onAnimationRepeat(Animator animation){ }

                        public void onAnimationStart(Animator animation){ }
                    });
                }
                catch (Throwable ignored)
                {
                    checkView.setScaleX(1.0f);
                    checkView.setScaleY(1.0f);
                }
            }
        }

        @TargetApi(11)
        @Override
        public void onTapCanceled(View sender, boolean afterCompleted)
        {
            // When the tap already completed, onTapCompleted has handled the scale through a
            // bounce or returnScale, so it is not restored a second time here.
            if (!afterCompleted)
                returnScale();
        }

        @Override
        public void onTapCompleted(View sender)
        {
            sender.playSoundEffect(SoundEffectConstants.CLICK);
            // The selection result decides the new state rather than inverting the old icon, so a
            // refusal from SelectionContext leaves the icon unchecked.
            boolean checked = SelectionContext.performSelection(null, galleryContext.currentImage) == OnImageTouchListener.CheckConstants.CHECKED;
            updateCheck(checked, checkView);
            // The grid cell at the same index is updated too, so closing the viewer shows a
            // matching check on the thumbnail.
            SelectionContext.updateImageViewSelected(galleryContext.currentImageIndex, checked);
            if (checked)
                GalleryPickerUtils.instance().bounce(checkView, false);
            else
                returnScale();
        }
    }.setRequiredApiVersionForStateListeners(11).toOnTouchListener();

    /**
     * Callback for the cropper opened from the editor footer: apply bakes the crop into the image,
     * reset removes any stored crop.
     */
    private GalleryPickerFooterView.CropperCallback cropperCallback = new GalleryPickerFooterView.CropperCallback()
    {
        @Override
        public void onCropApply()
        {
            applyCrop();
        }

        @Override
        public void onCropReset()
        {
            resetCrop();
        }
    };

    /**
     * Callback for the square cropper that showOptions opens through getSquare before finishing:
     * apply exits with the saved option and the crop rectangle instead of changing the image.
     */
    private GalleryPickerFooterView.CropperCallback doneCropperCallback = new GalleryPickerFooterView.CropperCallback()
    {
        @Override
        public void onCropApply()
        {
            float[] coords = galleryContext.currentViewerFragment.getCropData();
            // Only the first six crop values (x1, y1, x2, y2, image width, image height) are
            // passed on, rounded to ints, so 10.6 becomes 11; the seventh value, the scale, is
            // dropped.
            int[] data = new int[6];
            for (int i = 0; i < data.length; ++i)
                data[i] = Math.round(coords[i]);
            exit(false, chosenOption, data);
        }

        @Override
        public void onCropReset()
        {
            resetCrop();
        }
    };

    /**
     * showingAlbum is true while a grid is shown and showingViewer while the viewer is up; goBack
     * reads both to decide which level to leave.
     */
    private boolean showingAlbum = false;
    public boolean showingViewer = false;
    /**
     * Marks a pending delayed retry scheduled by updateCurrentRect; backToGrid clears it and
     * forces the rect on the retry.
     */
    boolean isGoingBackToGrid = false;

    /**
     * Counts consecutive failures to find the grid cell for the close animation; -1 means no
     * pending misses, and it is reset to -1 whenever a rect is set or the thumb is dropped.
     */
    int rectUpdates = -1;
    /**
     * Remembered so onConfigurationChanged can tell a real orientation change from other
     * configuration changes.
     */
    private int currentOrientation;

    public GalleryPickerFooterView getFooterView()
    {
        return footerView;
    }

    public GalleryContext getGalleryContext()
    {
        return galleryContext;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The static context and GalleryPickerUtils.sharedInstance are pointed at this activity
        // before anything else; showRetryButton, for one, reaches the activity through
        // sharedInstance.
        setStaticLocalContext(this);
        GalleryPickerUtils.sharedInstance = this;

        ImageProcessor.instance().clearForOtherContext(false);

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Selection settings must be in SelectionContext before initialize runs, because
        // initialize reads getSingleMode to choose the footer mode and whether the check button is
        // added. A missing limit is passed as -1.
        SelectionContext.initialize(intent.getIntExtra("selection_limit", -1), intent.getBooleanExtra("single_mode", false), intent.getBooleanExtra("need_square", false));
        // Absent option extras are passed as null; showOptions later exits immediately when
        // getCompleteOptions yields null or an empty array.
        SelectionContext.setCompleteOptions(intent.hasExtra("complete_options") ? intent.getStringArrayListExtra("complete_options") : null, intent.hasExtra("complete_single_options") ? intent.getStringArrayListExtra("complete_single_options") : null);
        SelectionContext.setPreventStyling(intent.getBooleanExtra("prevent_styling", false));
        // The same extra also decides whether exit clears the entire cache.
        clearThumbsOnExit = intent.getBooleanExtra("no_thumbs", false);

        // The starting orientation is recorded here so the first configuration change can be
        // compared against it.
        currentOrientation = getResources().getConfiguration().orientation;

        // requestFeature must run before any content is set, and setContentView only happens
        // later, inside initialize.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // For a multi-image share, each Uri is resolved and marked checked, and unresolvable ones
        // are dropped. No images left cancels, exactly one opens the viewer, and two or more open
        // a grid of them.
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()))
        {
            List<ImageEntry> images = new ArrayList<>();
            List<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            for (Uri uri : list)
            {
                ImageEntry image = LocalImageLoader.instance().getImageByUri(this, uri);
                if (image != null)
                {
                    image.toggleChecked();
                    images.add(image);
                }
            }
            if (images.size() == 0)
            {
                exit(true);
                return;
            }
            if (images.size() == 1)
                initializeForViewer(0, images, false);
            else
                initializeAlbumWithImages(images);
        }
        else if (Intent.ACTION_SEND.equals(intent.getAction()))
        {
            // A single shared image opens straight in the viewer; if the Uri cannot be resolved
            // the picker cancels.
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            ImageEntry image = LocalImageLoader.instance().getImageByUri(this, uri);
            if (image != null)
            {
                List<ImageEntry> images = new ArrayList<>();
                images.add(image);
                initializeForViewer(0, images, false);
            }
            else
                exit(true);
        }
        else
        {
            // Edit mode: each path becomes an ImageEntry that is added to the selection, and
            // "edit_index" (default 0) chooses the image shown first. An empty list cancels at
            // once.
            if (intent.hasExtra("edit_images"))
            {
                ArrayList<String> paths = intent.getStringArrayListExtra("edit_images");
                if (paths.size() == 0)
                    exit(true);
                else
                {
                    List<ImageEntry> images = new ArrayList<>();
                    for (String path : paths)
                    {
                        ImageEntry image = new ImageEntry(path);
                        images.add(image);
                        SelectionContext.addImageToSelected(image);
                    }
                    SelectionContext.setEditModeEnabled(true, paths);
                    initializeForViewer(intent.getIntExtra("edit_index", 0), images, true);
                }
            }
            else
                initialize(true);
        }
    }

    /**
     * Builds the views without albums, then opens the image at position without animation and with
     * closing disabled, so the viewer is the only level.
     */
    private void initializeForViewer(int position, List<ImageEntry> images, boolean editMode)
    {
        Loggable.Error("Initializing " + images.size() + " images");
        SelectionContext.setSingleImageShowing(true);
        // Set before initialize because initialize reads the single mode when it builds the footer
        // and decides whether to add the check button.
        SelectionContext.setSingleModeEnabled(!editMode);
        noAlbumsList = true;
        noImagesGrid = true;
        initialize(false);
        openImage(position, images.get(position), null, images, false, false);
        // In edit mode every image starts selected, so the check is shown checked and the badge
        // shows the full count, for example 3 for three passed paths.
        if (editMode)
        {
            showCheck();
            updateCheck(true, checkView);
            footerView.setBadge(images.size(), false);
        }
    }

    /**
     * Shows the shared images as a grid with no albums list above it; the bucket id -1 marks it as
     * not tied to a real album.
     */
    private void initializeAlbumWithImages(List<ImageEntry> images)
    {
        noAlbumsList = true;
        showingAlbum = true;
        initialize(false);
        headerView.setTitle(18);
        galleryContext.currentAlbumFragment = new ImagesGridFragment();
        galleryContext.currentAlbumFragment.setAlbumData(-1, images);
        galleryContext.currentAlbumFragment.setCallback(imagesGridCallback);
        // SelectionContext is rebuilt from these images, which were already toggled checked in
        // onCreate, so the badge count below reflects them.
        SelectionContext.initialize(images);
        footerView.setBadge(SelectionContext.getSelectedCount(), false);
        footerView.setCompleteButtonType(2);
        navigateToFragment(galleryContext.currentAlbumFragment, frameView.getId(), false);
    }

    /**
     * Request code 100 is handled as the camera result. Orientation is unblocked first because it
     * was blocked just before the camera was launched from the header button.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        unblockOrientation();
        if (galleryContext != null && requestCode == 100)
        {
            // A canceled or failed capture removes the pending photo file through CameraUtils.
            if (resultCode != RESULT_OK)
                CameraUtils.deleteImage();
            else
            {
                // Registering the photo with the gallery and reading its orientation run through
                // GalleryPickerUtils.invoke, and only the album update, which touches views, is
                // posted back to the UI thread.
                GalleryPickerUtils.instance().invoke(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        final File file = CameraUtils.getCurrentPhotoFile();
                        if (file != null)
                        {
                            CameraUtils.addImageToGallery(GalleryPickerActivity.this);
                            final ImageEntry image = new ImageEntry(galleryContext.currentCameraBucketId, file.getAbsolutePath(), true, 0);
                            LocalImageLoader.instance().setOrientationByPath(image, file);
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    addNewImageToCameraAlbum(image);
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Builds the whole view tree in code. Children are added in the order frame, header, photo,
     * footer, then the check wrap in multi mode, so the check wrap is drawn on top; getFiltersView
     * relies on this order.
     */
    private void initialize(final boolean showAlbums)
    {
        headerView = new GalleryPickerHeaderView(this, new GalleryPickerHeaderView.Callback()
        {
            public void onBackPressed()
            {
                goBack();
            }
        });

        // The camera action is only added on devices that report a camera, and it is hidden again
        // when the picker starts without the albums list.
        if (CameraUtils.getDeviceHasCamera())
            headerView.addActionButton(272, R.drawable.pe_camera, new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // Orientation is fixed while the camera app runs so the activity is not
                    // recreated before onActivityResult arrives; onActivityResult unblocks it.
                    blockOrientation();
                    CameraUtils.launchCamera(GalleryPickerActivity.this);
                }
            });

        // The footer is created in mode 1 for single selection and mode 0 otherwise.
        footerView = new GalleryPickerFooterView(this, SelectionContext.getSingleMode() ? 1 : 0, new GalleryPickerFooterView.Callback()
        {
            @Override
            public void onCancelPressed()
            {
                // Without an open viewer, cancel leaves the picker as canceled; with one, it
                // behaves like back and steps out of the viewer.
                if (galleryContext == null || galleryContext.currentViewerFragment == null)
                    exit(true);
                else
                    goBack();
            }

            @Override
            public void onBigCancelPressed()
            {
                goBack();
            }

            @Override
            public void onBigCompletePressed()
            {
                onCompletePressed();
            }

            @Override
            public void onCompletePressed()
            {
                exit(false);
            }

            @Override
            public void onRetryPressed()
            {
                // A retry rebuilds the albums fragment from scratch and shows it again.
                showRetryButton(true);
                initializeAlbumsFragment();
                displayAlbums();
            }

            @Override
            public boolean getEditorActionsAvailable()
            {
                // Editing is offered only for an image whose bitmap finished loading and did not
                // fail.
                return galleryContext.currentImage != null && galleryContext.currentImage.getIsImageLoaded() && !galleryContext.currentImage.getIsImageFailed();
            }

            @Override
            public void onCropPressed()
            {
                prepareCropper(true, true);
            }

            @Override
            public boolean onFiltersPressed()
            {
                return getFiltersView().toggle(true);
            }

            @Override
            public void onTextPressed()
            {
                showCaptionBox();
            }

            @Override
            public void onEnhancePressed(boolean checked)
            {
                applyEnhance(checked);
            }
        });

        frameView = new FrameLayout(this);
        frameView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The 48 dp bottom padding keeps the list or grid above the footer; getFiltersView uses
        // the same 48 dp as its bottom margin.
        frameView.setPadding(0, 0, 0, dp(48));
        frameView.setId(257);
        GalleryPickerUtils.setViewNotFocusable(frameView);

        photoView = new FrameLayout(this);
        photoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        photoView.setId(256);
        photoView.setVisibility(View.GONE);

        contentView = new FrameLayout(this);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentView.setBackgroundColor(0xff000000);
        GalleryPickerUtils.setViewNotFocusable(contentView);

        checkWrap = new FrameLayout(this);
        // The 57 dp wrapper gives a larger touch area than the 37 dp icon centered in it.
        checkWrap.setLayoutParams(new FrameLayout.LayoutParams(dp(57), dp(57), Gravity.RIGHT));
        checkWrap.setOnTouchListener(onCheckTouchListener);
        checkWrap.setVisibility(View.GONE);

        checkView = new ImageView(this);
        checkView.setImageResource(R.drawable.pe_big_check);

        checkWrap.addView(checkView, new FrameLayout.LayoutParams(dp(37), dp(37), Gravity.CENTER));

        contentView.addView(frameView);
        contentView.addView(headerView);
        contentView.addView(photoView);
        contentView.addView(footerView);
        // The big check is only part of the layout in multi-selection mode; in single mode
        // checkWrap exists but is never attached.
        if (!SelectionContext.getSingleMode())
            contentView.addView(checkWrap);

        if (showAlbums)
        {
            initializeAlbumsFragment();
            displayAlbums();
        }
        else
            headerView.hideActionButton(272);
        setContentView(contentView);
    }

    /**
     * Can be called from any thread; the lookup and redraw are posted to the UI thread. Nothing
     * happens when the album's cell is not currently on screen or has no holder.
     */
    public void updateThumbnailForAlbum(final AlbumEntry album)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                int index = galleryContext.albumsFragment.getAlbumIndex(album);
                View view = getAlbumView(index);
                if (view != null)
                {
                    AlbumViewHolder holder = (AlbumViewHolder)view.getTag();
                    if (holder != null)
                        holder.updateImage(album.getPreview());
                }
            }
        });
    }

    /**
     * Redraws the grid cell at position with the grid fragment's first image; its caller here
     * passes 0 right after a camera photo is put at the front of the album.
     */
    public void updateThumbnailForImage(final int position)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (galleryContext.currentAlbumFragment != null)
                {
                    View view = getImageView(position);
                    if (view != null)
                    {
                        ImageViewHolder holder = (ImageViewHolder)view.getTag();
                        if (holder != null)
                            holder.updateImage(galleryContext.currentAlbumFragment.getImageAt(0));
                    }
                }
            }
        });
    }

    /**
     * Current image and album index are captured at call time, so a later change of the current
     * image does not redirect this refresh. The work is queued on the ImageProcessor queue first
     * and then posted to the UI thread, so it runs after processing already queued there.
     */
    public void updateThumbnail(final int position)
    {
        final ImageEntry image = galleryContext.currentImage;
        final int albumIndex = galleryContext.currentAlbumIndex;
        final Runnable action = new Runnable()
        {
            @Override
            public void run()
            {
                View view = getImageView(position);
                if (view != null)
                {
                    ImageViewHolder holder = (ImageViewHolder)view.getTag();
                    if (holder != null)
                        holder.updateImage(image);
                }
                // Position 0 also redraws the album's cell in the albums list, which shows that
                // same image.
                if (position == 0)
                {
                    view = getAlbumView(albumIndex);
                    if (view != null)
                    {
                        AlbumViewHolder holder = (AlbumViewHolder)view.getTag();
                        if (holder != null)
                            holder.updateImage(image);
                    }
                }
            }
        };
        ImageProcessor.instance().dispatch_async(new Runnable()
        {
            @Override
            public void run()
            {
                runOnUiThread(action);
            }
        });
    }

    /**
     * Created lazily on first use and inserted just below the footer. In single mode the root has
     * four children and the index is 4 - 1 = 3; in multi mode it has five and the index is 5 - 2 =
     * 3, keeping it under both footer and check.
     */
    public FiltersListView getFiltersView()
    {
        if (filtersView == null)
        {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(116), Gravity.BOTTOM);
            layoutParams.setMargins(0, 0, 0, dp(48));
            filtersView = new FiltersListView(this);
            contentView.addView(filtersView, contentView.getChildCount() - (SelectionContext.getSingleMode() ? 1 : 2), layoutParams);
        }
        return filtersView;
    }

    /**
     * Opens the crop frame on the current image. A stored crop is taken out of the style so the
     * viewer can show the uncropped image with the old rectangle. A non-null callback marks the
     * square-before-exit flow and selects footer values 6 and 2, otherwise the editor callback
     * with 7 and 5.
     */
    private void showCropper(boolean chosen, final GalleryPickerFooterView.CropperCallback callback)
    {
        final int index = galleryContext.currentImageIndex;
        final ImageEntry image = galleryContext.currentImage;
        final float[] coords = image.getIsStyled() && image.getStyle().getIsCropped() ? image.getStyle().removeCropData() : null;
        final Runnable block = new Runnable() {
            @Override
            public void run()
            {
                if (coords == null)
                    galleryContext.currentViewerFragment.applyEmptyCropDataToViewer();
                else
                    galleryContext.currentViewerFragment.applyCropDataToViewer(coords, image);
                galleryContext.currentViewerFragment.showCropper(coords != null);
                footerView.displayCropperAction(callback != null ? callback : cropperCallback, callback != null ? 6 : 7, callback != null ? 2 : 5);
                filtersView.updateForImageViewer(false);
                showBadge(true);
            }
        };
        // A reload is needed when a crop was stored, or when a chosen edit has processed the
        // image, so the crop frame works on a fresh bitmap. Input is blocked until it finishes;
        // neighbors are cleared and the style rechecked first.
        if (coords != null || (chosen && image.getIsStyled() && image.getStyle().getIsProcessed()))
        {
            galleryContext.currentViewerFragment.clearNeighborImages(index);
            image.checkStyleTopicality();
            setIsBlocked(true);
            reloadImage(index, image, true, new Runnable()
            {
                @Override
                public void run()
                {
                    setIsBlocked(false);
                    block.run();
                }
            }, true, image.getIsStyled() && image.getStyle().getIsCropped());
        }
        else
            block.run();
    }

    /**
     * Reloads the image's bitmap and then refreshes the viewer and thumbnails. resetContext clears
     * the processor's current context beforehand, and noInvalidateReset keeps the viewer's
     * invalidation prevention in place for the after runnable to handle.
     */
    private void reloadImage(final int index, final ImageEntry image, boolean isForCrop, final Runnable after, final boolean noInvalidateReset, final boolean resetContext)
    {
        if (resetContext)
            ImageProcessor.instance().clearCurrentContext();
        LocalImageLoader.instance().getImage(image, isForCrop, isForCrop, new ActionCallback<BitmapEntry>()
        {
            @Override
            public void run(BitmapEntry result)
            {
                // A missing bitmap leaves the old data on the image, but the steps below still run
                // so the blocked state is released through after.
                if (result != null && result.get() != null)
                    image.setImageData(result);
                // If the viewer closed during the load, nothing else is done, including the after
                // runnable.
                if (galleryContext.currentViewerFragment != null)
                {
                    if (!noInvalidateReset)
                        galleryContext.currentViewerFragment.setPreventInvalidateViewer(false);
                    if (after != null)
                        after.run();
                    // A styled image using an alternate thumb gets its thumb regenerated from the
                    // new bitmap; otherwise the cached thumb is evicted so it is rebuilt on the
                    // next draw.
                    if (result != null && image.getIsStyled() && image.getUseAlternateThumb())
                        ImageProcessor.instance().updateStyledThumbAsync(image.getImageData().get(), image);
                    else
                        StrictCache.instance().remove(image.getCacheKey(false));
                    updateThumbnail(galleryContext.currentImageIndex);
                    if (result != null)
                        galleryContext.currentViewerFragment.loadNeighborImages(index);
                }
            }
        }, false, -1, ImageProcessor.CONTEXT_PRIVATE);
    }

    /**
     * Closes the crop frame; an image with a processed style is reloaded so the viewer shows the
     * processed bitmap again instead of the raw one used while cropping.
     */
    private void hideCropper()
    {
        galleryContext.currentViewerFragment.hideCropper();
        footerView.hideCropperAction();
        if (galleryContext.currentImage.getIsStyled() && galleryContext.currentImage.getStyle().getIsProcessed())
            reloadImage(galleryContext.currentImageIndex, galleryContext.currentImage, false, null, false, false);
    }

    /**
     * Bakes the crop rectangle into the current image. The coordinates are stored in the style
     * before anything else so the reload and thumbnail steps see the crop.
     */
    private void applyCrop()
    {
        ImageProcessor.instance().clearCurrentContext();

        final int currentImageIndex = galleryContext.currentImageIndex;
        final ImageEntry image = galleryContext.currentImage;

        final float[] coords = galleryContext.currentViewerFragment.getCropData();
        image.getStyle(true).setCropped(coords);
        image.checkStyleTopicality();

        Loggable.Error("Crop image. 0x1: %f, 1y1: %f, 2x2: %f, 3y2: %f, 4w: %f, 5h: %f, scale: %f", coords[0], coords[1], coords[2], coords[3], coords[4], coords[5], coords[6]);

        galleryContext.currentViewerFragment.dropTouches();
        // A rectangle equal to the full image is treated as no crop: for a 1200 x 800 image, 0,0
        // to 1200,800 gives widths 1200 and 800 matching values 4 and 5, so it goes through
        // resetCrop instead.
        if (coords[2] - coords[0] == coords[4] && coords[3] - coords[1] == coords[5])
            resetCrop();
        else
        {
            galleryContext.currentViewerFragment.fadeCropper(new Runnable() {
                @Override
                public void run()
                {
                    footerView.hideCropperAction();
                    if (galleryContext.currentViewerFragment != null)
                    {
                        // Viewer redraws are held back while the crop runs, so the old bitmap is
                        // not redrawn half-replaced; the after runnable lifts the hold once the
                        // cropped bitmap is in place.
                        galleryContext.currentViewerFragment.setPreventInvalidateViewer(true);
                        final Runnable after = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // After the crop lands, the crop action is marked active, the
                                // viewer animates to the new bounds, a styled thumb is built and
                                // the cropper closes through prepareCropper.
                                footerView.updateEditorActionEnabled(321, true);
                                galleryContext.currentViewerFragment.setPreventInvalidateViewer(false);
                                galleryContext.currentViewerFragment.animateCrop();
                                ImageProcessor.instance().updateStyledThumbAsync(image.getImageData().get(), image);
                                prepareCropper(false, true);
                            }
                        };
                        final ActionCallback<Bitmap> callback = new ActionCallback<Bitmap>()
                        {
                            @Override
                            public void run(Bitmap result)
                            {
                                image.setImageData(result);
                                after.run();
                            }
                        };
                        Loggable.Error("Crop data set: %b, coords: %b", image.getIsStyled() && image.getStyle().getIsCropped(), coords == null);
                        ImageProcessor.instance().crop(image.getImageData().get(), coords, callback);
                    }
                }
            });
        }
    }

    /**
     * Removes the crop from the current image's style, marks the crop action inactive and evicts
     * the cached thumb so it is redrawn uncropped. The badge is shown again only when something is
     * selected.
     */
    private void resetCrop()
    {
        footerView.updateEditorActionEnabled(321, false);
        if (SelectionContext.getSelectedCount() > 0)
            footerView.updateBadgeVisible(true);
        galleryContext.currentImage.getStyle(true).setCropped(null);
        galleryContext.currentImage.checkStyleTopicality();
        StrictCache.instance().remove(galleryContext.currentImage.getCacheKey(false));
        prepareCropper(false, true);
    }

    /**
     * Shows or hides the crop frame, always on the UI thread because applyCrop reaches it from the
     * crop callback. chosen false means the square-before-exit flow, which uses
     * doneCropperCallback.
     */
    void prepareCropper(final boolean toShow, final boolean chosen)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Swiping between images is disabled while cropping. Note that showCheck(true)
                // fades the check out and showCheck(false) fades it in, so the check is hidden
                // while the cropper is open.
                galleryContext.currentViewerFragment.setSwitchEnabled(!toShow);
                showCheck(toShow);
                updateThumbnail(galleryContext.currentImageIndex);
                if (toShow)
                {
                    blockOrientation();
                    showCropper(chosen, !chosen ? doneCropperCallback : null);
                    getFiltersView().updateForImageViewer(false);
                }
                else
                {
                    unblockOrientation();
                    hideCropper();
                    getFiltersView().updateForImageViewer(true);
                    showBadge(false);
                }
            }
        });
    }

    /**
     * With at least one selected image, forCancel true hides the badge and false shows it; with
     * nothing selected the badge is left alone.
     */
    void showBadge(boolean forCancel)
    {
        if (SelectionContext.getSelectedCount() > 0)
            footerView.updateBadgeVisible(!forCancel);
    }

    /**
     * Adds or removes the enhance effect on the current image; nothing happens without an image or
     * an open viewer. Work is queued on the ImageProcessor queue while viewer redraws are held
     * back.
     */
    private void applyEnhance(final boolean doApply)
    {
        final ImageEntry image = galleryContext.currentImage;
        final int imageIndex = galleryContext.currentImageIndex;
        if (image == null || galleryContext.currentViewerFragment == null)
            return;
        getGalleryContext().currentViewerFragment.setPreventInvalidateViewer(true);
        ImageProcessor.instance().dispatch_async(new Runnable()
        {
            @Override
            public void run()
            {
                if (doApply)
                    InlineUtils.applyEnhance(GalleryPickerActivity.this, image, imageIndex);
                else
                {
                    // Removing clears the enhance flag in the style and reloads the bitmap so the
                    // remaining style is applied without it.
                    if (image.getIsStyled())
                    {
                        image.getStyle(true).setEnhanced(false);
                        image.checkStyleTopicality();
                    }
                    LocalImageLoader.instance().getImage(image, false, false, new ActionCallback<BitmapEntry>() {
                        @Override
                        public void run(BitmapEntry result)
                        {
                            if (result != null && result.get() != null)
                                image.setImageData(result);
                            if (galleryContext.currentViewerFragment != null)
                                galleryContext.currentViewerFragment.setPreventInvalidateViewer(false);
                            // The thumbnail is rebuilt from the new bitmap only when the image is
                            // still styled; otherwise null is passed.
                            InlineUtils.updateThumbnailForImage(image.getIsStyled() && result != null ? result.get() : null, imageIndex, image, GalleryPickerActivity.this);
                        }
                    }, false, -1, ImageProcessor.CONTEXT_PRIVATE);
                }
            }
        });
    }

    /**
     * Opens a dialog to add, change or remove the caption of the current image. When the filter
     * list is showing, the footer's filter button is updated first.
     */
    private void showCaptionBox()
    {
        if (filtersView.getIsShowing())
            footerView.updateFilterActionButton();

        // rawText is the existing caption, or null when the image has none.
        final String rawText = galleryContext.currentImage.getIsStyled() && galleryContext.currentImage.getStyle().getIsTexted() ? galleryContext.currentImage.getStyle().getText() : null;

        AlertDialog.Builder builder = new AlertDialog.Builder(getStaticLocalContext());
        builder.setTitle(LangProvider.getLocalizedString(8));

        int padding = dp(10);
        LinearLayout layout = new LinearLayout(getStaticLocalContext());
        layout.setPadding(padding, padding, padding, padding);

        final EditText textView = new EditText(getStaticLocalContext());
        textView.setHint(LangProvider.getLocalizedString(9));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        textView.setSingleLine(true);
        textView.setMaxLines(1);
        // Applies the typed caption only when it changes something: no caption yet, an empty
        // field, or text different from rawText. Existing "hi" retyped as "hi" does nothing;
        // clearing the field applies an empty caption.
        final Runnable applier = new Runnable()
        {
            @Override
            public void run()
            {
                String text = textView.getText().toString();
                boolean isChecked = text.length() > 0;
                if (galleryContext.currentImage != null && (!galleryContext.currentImage.getIsStyled() || !galleryContext.currentImage.getStyle().getIsTexted() || !isChecked || rawText == null || !rawText.equals(text)))
                    InlineUtils.applyTextToImage(GalleryPickerActivity.this, !galleryContext.currentImage.getIsStyled() || !galleryContext.currentImage.getStyle().getIsTexted(), text, galleryContext.currentImage);
            }
        };

        layout.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        builder.setView(layout);

        TextWatcher watcher = new TextWatcher()
        {
            // The flag stops re-entry, because clearTextInput may rewrite the field's text and
            // fire onTextChanged again.
            boolean blocked = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if (blocked)
                    return;
                blocked = true;
                String inputString = s.toString();
                if (inputString.length() > 0)
                    GalleryPickerUtils.instance().clearTextInput(textView, inputString);
                blocked = false;
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        };

        // Focus and the soft keyboard are requested on each layout pass of the field, so the
        // keyboard opens as soon as the dialog is laid out.
        textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                textView.requestFocus();
                InputMethodManager imm = (InputMethodManager) getStaticLocalContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(textView, 0);
            }
        });

        // The negative button removes an existing caption by applying empty text; an uncaptioned
        // image is left untouched.
        builder.setNegativeButton(LangProvider.getLocalizedString(10), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (galleryContext.currentImage.getIsStyled() && galleryContext.currentImage.getStyle().getIsTexted())
                    InlineUtils.applyTextToImage(GalleryPickerActivity.this, false, "", galleryContext.currentImage);
            }
        });

        builder.setPositiveButton(LangProvider.getLocalizedString(6), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                applier.run();
            }
        });

        // A one-element array lets listeners created before the dialog exists reach it later; it
        // is filled by builder.show.
        final AlertDialog[] dialog = new AlertDialog[1];

        // Runs once before the first draw and then removes itself. The existing caption is filled
        // in before the watcher is attached, so prefilling is not passed through clearTextInput,
        // and the cursor is put at the end.
        textView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                textView.getViewTreeObserver().removeOnPreDrawListener(this);

                if (galleryContext.currentImage != null && galleryContext.currentImage.getIsStyled() && galleryContext.currentImage.getStyle().getIsTexted()) {
                    textView.setText(rawText);
                    textView.setSelection(textView.getText().length());
                }

                textView.addTextChangedListener(watcher);
                textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // IME_ACTION_UNSPECIFIED with a key-down event covers Enter
                        // from a hardware keyboard. Every editor action is consumed.
                        if (actionId == EditorInfo.IME_ACTION_DONE || (actionId == EditorInfo.IME_ACTION_UNSPECIFIED && event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {
                            applier.run();
                            dialog[0].dismiss();
                        }
                        return true;
                    }
                });

                return true;
            }
        });

        dialog[0] = builder.show();
        // Taps outside do not close the dialog, so it closes only through its buttons, back or the
        // editor action.
        dialog[0].setCanceledOnTouchOutside(false);
    }

    /**
     * Public entry used by other classes; it always targets this activity's check icon.
     */
    public void updateCheck(boolean checked)
    {
        updateCheck(checked, checkView);
    }

    private void updateCheck(boolean checked, ImageView checkView)
    {
        checkView.setImageResource(checked ? R.drawable.pe_big_checked : R.drawable.pe_big_check);
    }

    /**
     * Each of the four editor flags is false for an unstyled image, and the filter list is moved
     * to the image's filter id; a null image leaves both untouched.
     */
    private void updateEditorActions(ImageEntry image)
    {
        if (image != null)
        {
            boolean styled = image.getIsStyled();
            footerView.updateEditorActionsEnabled(styled && image.getStyle().getIsFiltered(), styled && image.getStyle().getIsTexted(), styled && image.getStyle().getIsCropped(), styled && image.getStyle().getIsEnhanced());
            getFiltersView().update(image.getFilterId());
        }
    }

    /**
     * Creates a new albums fragment whose callback records the camera bucket id when it is found;
     * onActivityResult and addNewImageToCameraAlbum use it to place new photos.
     */
    private void initializeAlbumsFragment()
    {
        galleryContext.albumsFragment = new AlbumsListFragment();
        galleryContext.albumsFragment.setCallback(new AlbumsListCallback()
        {
            public void onCameraAlbumFound(int bucketId)
            {
                galleryContext.currentCameraBucketId = bucketId;
                galleryContext.currentCameraBucketFound = true;
            }

            public void onVKCameraAlbumFound(int bucketId)
            {
            }

            public void onAlbumChosen(int position, AlbumEntry album)
            {
                openAlbum(position, album, false);
            }
        });
    }

    /**
     * Adds a new camera photo: it is selected and the badge updated, placed first in the camera
     * album, the lists and thumbnails refreshed, and the viewer opened on it.
     */
    private void addNewImageToCameraAlbum(ImageEntry image)
    {
        if (SelectionContext.addImageToSelected(image))
        {
            updateCheck(true);
            footerView.setBadge(SelectionContext.getSelectedCount(), true);
        }

        // When no camera bucket was reported or its album cannot be found, a local camera album is
        // created with bucket id 0 and the photo's id, and recorded as the camera bucket for later
        // photos.
        AlbumEntry album = !galleryContext.currentCameraBucketFound ? null : galleryContext.albumsFragment.getAlbumByBucketId(galleryContext.currentCameraBucketId);
        if (album == null)
        {
            album = new AlbumEntry(TEMP_CAMERA_ALBUM_ID, LangProvider.getLocalizedString(20), image.getImageId());
            album.setIsCamera(true);
            galleryContext.albumsFragment.addAlbum(album);
            galleryContext.currentCameraBucketFound = true;
            galleryContext.currentCameraBucketId = TEMP_CAMERA_ALBUM_ID;
        }

        album.addImageToBeginning(image);

        galleryContext.albumsFragment.updateList();
        updateThumbnailForAlbum(album);
        if (galleryContext.currentAlbumFragment != null)
        {
            galleryContext.currentAlbumFragment.updateList();
            updateThumbnailForImage(0);
        }

        forceOpen(album, image);
    }

    /**
     * Leaving the grid drops the reference to its fragment, so getImageView returns null until
     * another album is opened.
     */
    private void setIsShowingAlbum(boolean showingAlbum)
    {
        this.showingAlbum = showingAlbum;
        if (!this.showingAlbum)
            galleryContext.currentAlbumFragment = null;
        updateBackButton(!this.showingAlbum);
    }

    /**
     * cancel true hides the back arrow and uses title 17; otherwise the arrow shows with title 19
     * in single mode or 18 in multi mode.
     */
    public void updateBackButton(boolean cancel)
    {
        headerView.setBackVisible(!cancel);
        headerView.setTitle(cancel ? 17 : (SelectionContext.getSingleMode() ? 19 : 18));
    }

    /**
     * Puts the header into albums-level state through the shared instance and passes the negated
     * flag to the footer's retry state.
     */
    public void showRetryButton(boolean isShowing)
    {
        GalleryPickerUtils.sharedInstance.updateBackButton(true);
        footerView.updateIsRetryShowing(!isShowing);
    }

    /**
     * While blocked, an empty click listener on photoView consumes taps on the viewer area; null
     * removes it again.
     */
    private void setIsBlocked(boolean isBlocked)
    {
        this.isBlocked = isBlocked;
        footerView.setIsBlocked(isBlocked);
        if(photoView != null)
            photoView.setOnClickListener(isBlocked ? GalleryPickerUtils.emptyOnClickListener : null);
    }

    /**
     * Replaces whatever fragment is in the container. Animations are set only when asked for and
     * on SDK 11 or later. A failing commit, such as one after state was saved, is logged and
     * swallowed, so navigation then simply does not happen.
     */
    public void navigateToFragment(Fragment fragment, int displayId, boolean animate)
    {
        FragmentTransaction transaction_fragment = getSupportFragmentManager().beginTransaction();
        if (animate && Build.VERSION.SDK_INT >= 11)
        transaction_fragment.setCustomAnimations(R.anim.scale_in, R.anim.scale_out);

        transaction_fragment.replace(displayId, fragment);
        try
        {
            transaction_fragment.commit();
        }
        catch (Throwable err)
        {
            Loggable.Error("Cannot navigate to fragment", err, new Object[0]);
        }
    }

    private void displayAlbums()
    {
        navigateToFragment(galleryContext.albumsFragment, frameView.getId(), false);
    }

    /**
     * Opens an album's grid; the camera action stays only for the camera album, and forceOpen
     * switches off the transition animation.
     */
    private void openAlbum(int position, AlbumEntry album, boolean forceOpen)
    {
        setIsShowingAlbum(true);
        galleryContext.currentAlbumIndex = position;

        if (!album.getIsCamera())
            headerView.hideActionButton(272);

        galleryContext.currentAlbumFragment = new ImagesGridFragment();
        galleryContext.currentAlbumFragment.setAlbumData(album.getBucketId(), album.getImages());
        galleryContext.currentAlbumFragment.setCallback(imagesGridCallback);
        navigateToFragment(galleryContext.currentAlbumFragment, frameView.getId(), !forceOpen);
    }

    /**
     * Closing on SDK 14 and later animates the viewer back into its grid cell and scales the grid
     * back to 1.0 before remover runs; older SDKs clear at once. remover shows the thumb, then 10
     * ms later empties photoView, shows the grid and clears the current image and viewer.
     */
    private void setIsShowingViewer(boolean isShowingViewer)
    {
        this.showingViewer = isShowingViewer;
        if (!this.showingViewer)
        {
            final Runnable remover = new Runnable()
            {
                public void run()
                {
                    galleryContext.currentViewerFragment.showThumb();
                    photoView.postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            photoView.removeAllViews();
                            photoView.setVisibility(View.GONE);
                            frameView.setVisibility(View.VISIBLE);
                            clearCurrentImage();

                            galleryContext.currentViewerFragment = null;
                        }
                    }, 10);
                }
            };
            if (Build.VERSION.SDK_INT >= 14)
            {
                galleryContext.currentViewerFragment.animateOut(getCurrentImageView(), remover);
                if (galleryContext.currentAlbumFragment != null && GalleryPickerUtils.instance().getHardAnimationsEnabled())
                    GalleryPickerUtils.instance().scale(galleryContext.currentAlbumFragment.getGridView(), 1.0f, GalleryPickerUtils.getThumbnailAnimationDuration());
            }
            else
            {
                galleryContext.currentViewerFragment.clearImages();
                remover.run();
                clearCurrentImage();
            }
        }
        // After the switch, the complete button is enabled inside the viewer or when anything is
        // selected, editor actions follow the viewer state, and the filter list is told whether
        // the viewer is showing.
        footerView.updateCompleteButtonEnabled(showingViewer || SelectionContext.getSelectedCount() > 0);
        footerView.showEditorAction(showingViewer);
        updateEditorActions(galleryContext.currentImage);
        getFiltersView().updateForImageViewer(showingViewer);
    }

    private View getAlbumView(int index)
    {
        return galleryContext.albumsFragment == null ? null : galleryContext.albumsFragment.getViewAt(index);
    }

    /**
     * Needs an open viewer, since it reads the viewer's current index.
     */
    private View getCurrentImageView()
    {
        return getImageView(galleryContext.currentViewerFragment.getCurrentIndex());
    }

    /**
     * An index of -1 together with a null image means no image is current.
     */
    private void clearCurrentImage()
    {
        galleryContext.currentImage = null;
        galleryContext.currentImageIndex = -1;
    }

    private View getImageView(int index)
    {
        return galleryContext.currentAlbumFragment == null ? null : galleryContext.currentAlbumFragment.getGridViewAt(index);
    }

    /**
     * Shows the viewer area and blocks input while the full bitmap loads. The load callback's UI
     * work is posted to the UI thread; on failure the block is lifted and the viewer area hidden
     * again.
     */
    private void loadAndOpenImage(final int position, final ImageEntry image, final View view, final List<ImageEntry> images)
    {
        photoView.setVisibility(View.VISIBLE);
        setIsBlocked(true);
        LocalImageLoader.instance().getImage(image, false, false, new ActionCallback<BitmapEntry>() {
            public void run(final BitmapEntry bitmap)
            {
                if (bitmap != null && bitmap.get() != null)
                    image.setImageData(bitmap);
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        if (view != null && view instanceof LocalImageView)
                            ((LocalImageView)view).hideOverlayView(false);
                        if (bitmap != null && bitmap.get() != null)
                            openImage(position, image, view == null ? null : view instanceof LocalImageView ? (View)view.getParent() : view, images, true, true);
                        else
                        {
                            setIsBlocked(false);
                            photoView.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }, false, -1, ImageProcessor.CONTEXT_PRIVATE);
    }

    /**
     * Creates a viewer on images at position and makes that image current. An empty list is
     * ignored. animate chooses the animated opening, and isCancelable false disables closing the
     * viewer.
     */
    private void openImage(int position, ImageEntry image, View imageCellView, List<ImageEntry> images, boolean animate, boolean isCancelable)
    {
        if (images.size() == 0)
            return;
        setIsBlocked(false);
        galleryContext.currentViewerFragment = new ImageViewerFragment();
        galleryContext.currentViewerFragment.setImages(images);
        galleryContext.currentViewerFragment.setCurrentIndex(position);

        galleryContext.currentImageIndex = position;
        galleryContext.currentImage = images.get(galleryContext.currentImageIndex);
        updateCheck(galleryContext.currentImage.getIsChecked(), checkView);

        galleryContext.currentViewerFragment.setCallback(imageViewerCallback);

        navigateToFragment(galleryContext.currentViewerFragment, photoView.getId(), false);

        if (Build.VERSION.SDK_INT >= 14)
        {
            // The third argument is true when no animation is wanted. The grid shrinks to
            // BACKGROUND_SCALE behind the viewer, animated or set at once.
            galleryContext.currentViewerFragment.animateIn(image, imageCellView, !animate);
            if (galleryContext.currentAlbumFragment != null && GalleryPickerUtils.instance().getHardAnimationsEnabled())
            {
                if (animate)
                    GalleryPickerUtils.instance().scale(galleryContext.currentAlbumFragment.getGridView(), BACKGROUND_SCALE, GalleryPickerUtils.getThumbnailAnimationDuration());
                else
                    forceSetScale(BACKGROUND_SCALE);
            }
        }
        if (!animate)
        {
            frameView.setVisibility(View.GONE);
            photoView.setVisibility(View.VISIBLE);
            // Without animation the viewer is shown at once and loads the current image and both
            // neighbors; at index 0 the array is {0, -1, 1}.
            this.galleryContext.currentViewerFragment.loadImages(new int[]{ galleryContext.currentImageIndex, galleryContext.currentImageIndex - 1, galleryContext.currentImageIndex + 1 });
        }
        if (!isCancelable)
            galleryContext.currentViewerFragment.setCloseEnabled(isCancelable);
        setIsShowingViewer(true);
        // In multi mode showCheck(false) makes the check visible and fades it in.
        if (!SelectionContext.getSingleMode())
            showCheck(false);
    }

    /**
     * Sets the grid scale instantly; scale properties are only set on SDK 11 and later.
     */
    @TargetApi(11)
    private void forceSetScale(float scale)
    {
        if (Build.VERSION.SDK_INT >= 11)
        {
            galleryContext.currentAlbumFragment.getGridView().setScaleX(scale);
            galleryContext.currentAlbumFragment.getGridView().setScaleY(scale);
        }
    }

    /**
     * Gives the viewer the screen rect of the current grid cell for its closing animation. Returns
     * false when the close must wait for a delayed retry; force sets the rect even with a null
     * view.
     */
    private boolean updateCurrentRect(boolean force)
    {
        boolean result = true;
        if (!galleryContext.currentViewerFragment.hasRect() || force)
        {
            View view = getCurrentImageView();
            if (view != null || force)
            {
                rectUpdates = -1;
                galleryContext.currentViewerFragment.setRect(galleryContext.currentImageIndex, view);
            }
            else
            {
                // When the cell is not found, the grid frame is made visible through the 0.999
                // path without touching the check alpha.
                imageViewerCallback.onBackgroundUpdate(0.999f);
                // The thumb is dropped and the close goes ahead when the grid reports it is
                // available or this is the 16th consecutive miss, since the counter starts at -1.
                if (galleryContext.currentAlbumFragment.checkAvailable() || ++rectUpdates >= 15)
                {
                    rectUpdates = -1;
                    galleryContext.currentViewerFragment.clearThumb();
                }
                else
                {
                    // Otherwise backToGrid is retried after 90 ms; since isGoingBackToGrid is
                    // still set then, the retry forces the rect with whatever view is found.
                    isGoingBackToGrid = true;
                    frameView.postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            if (isGoingBackToGrid)
                                backToGrid();
                        }
                    }, 90);
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Closes the viewer back to the grid once a rect is available; a pending retry first forces
     * the rect. On success the viewer is closed and the check faded out.
     */
    private void backToGrid()
    {
        if (isGoingBackToGrid)
        {
            isGoingBackToGrid = false;
            updateCurrentRect(true);
        }
        if (updateCurrentRect(false))
        {
            setIsShowingViewer(false);
            showCheck(true);
        }
    }

    /**
     * Returns from a grid to the albums list with animation and shows the camera action again.
     */
    private void backToAlbums()
    {
        setIsShowingAlbum(false);
        navigateToFragment(galleryContext.albumsFragment, frameView.getId(), true);
        headerView.showActionButton(272);
    }

    /**
     * Back handling, ignored while the viewer animates or input is blocked. An open crop frame
     * closes first, then the viewer returns to a grid, then a grid returns to albums, each only if
     * that level exists; otherwise the picker exits canceled.
     */
    private void goBack()
    {
        if ((galleryContext.currentViewerFragment == null || !galleryContext.currentViewerFragment.isAnimating()) && !isBlocked)
        {
            if (footerView.getIsExtraActionShowing())
                prepareCropper(false, true);
            else if (showingViewer && !noImagesGrid)
                backToGrid();
            else if (showingAlbum && !noAlbumsList)
                backToAlbums();
            else
                exit(true);
        }
    }

    /**
     * With no completion options the picker finishes at once with option -1 and no crop. Otherwise
     * the options are listed, titled 53 for more than one selected image and 52 otherwise.
     */
    private void showOptions()
    {
        CharSequence[] options = SelectionContext.getCompleteOptions();
        if (options == null || options.length == 0)
        {
            exit(false, -1, null);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(LangProvider.getLocalizedString(SelectionContext.getSelectedCount() > 1 ? 53 : 52));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // An option index at or past getCompleteOptionsSize, while a square is required
                // and the current image has no crop, opens the square cropper first; other choices
                // exit at once with that index.
                if (which >= SelectionContext.getCompleteOptionsSize() && (SelectionContext.getNeedSquare() && (!galleryContext.currentImage.getIsStyled() || !galleryContext.currentImage.getStyle().getIsCropped())))
                    getSquare(which);
                else
                    exit(false, which, null);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Holds the option chosen in showOptions while the square cropper is open; doneCropperCallback
     * passes it to exit.
     */
    private int chosenOption;

    private void getSquare(int option)
    {
        chosenOption = option;
        prepareCropper(true, false);
    }

    /**
     * Builds and sends the result. A cancel does nothing here, since exit(boolean) handles
     * cancellation. Result paths come from the selected images, or the current image when none are
     * selected; with neither, it returns without finishing.
     */
    private void exit(boolean canceled, int chosenOption, int[] coords)
    {
        if (canceled)
            return;
        if (clearThumbsOnExit)
        {
            Loggable.Info("Clearing thumbs on exit");
            StrictCache.instance().clear();
        }

        boolean isInEditMode = SelectionContext.getIsInEditMode();

        ArrayList<String> images = new ArrayList<>();
        ArrayList<String> passedItems = SelectionContext.getPassedItems();

        List<ImageEntry> selectedImages = SelectionContext.retrieveSelectedImages();
        if (selectedImages == null)
            return;

        List<String> cacheKeys = new ArrayList<>();

        for (ImageEntry item : selectedImages)
        {
            images.add(item.getResultPath());
            cacheKeys.add(item.getCacheKey(false));
        }
        if (images.size() == 0 && galleryContext.currentImage != null)
        {
            images.add(galleryContext.currentImage.getResultPath());
            cacheKeys.add(galleryContext.currentImage.getCacheKey(false));
        }
        if (images.size() == 0)
        {
            Loggable.Error("Wow! No URIs passed");
            return;
        }

        // Cached entries of everything except the returned images are removed.
        StrictCache.instance().clearExcept(cacheKeys);

        Intent intent = new Intent();

        if (isInEditMode)
        {
            List<ImageEntry> viewerImages = galleryContext.currentViewerFragment != null ? galleryContext.currentViewerFragment.getImages() : null;

            ArrayList<String> viewerStrings = new ArrayList<>();

            if (viewerImages != null)
            {
                for (ImageEntry image : viewerImages)
                    viewerStrings.add(image.getResultPath());

                ArrayList<Integer> removedIndexes = new ArrayList<>();
                // Walking from the end means removing an index never shifts the indices still to
                // be checked. The collected indices are reversed into ascending order: unchecked
                // images at 1 and 3 are gathered as [3, 1] and reported as [1, 3].
                for (int i = viewerImages.size() - 1; i >= 0; --i)
                {
                    ImageEntry image = viewerImages.get(i);
                    if (!image.getIsChecked())
                    {
                        removedIndexes.add(i);
                        if (passedItems != null && i >= 0 && i < passedItems.size())
                        {
                            passedItems.remove(i);
                            viewerStrings.remove(i);
                        }
                    }
                }
                Collections.reverse(removedIndexes);
                if (removedIndexes.size() > 0)
                    intent.putExtra("removed_indexes", removedIndexes);
            }
            if (passedItems != null && passedItems.size() > 0)
            {
                ArrayList<Integer> updatedIndexes = new ArrayList<>();
                ArrayList<String> updatedImages = new ArrayList<>();
                for (int i = 0; i < passedItems.size(); ++i)
                {
                    String path = passedItems.get(i);
                    // A passed path no longer found among the viewer's result paths is reported as
                    // edited, with its index and the new path at the same index.
                    if (!viewerStrings.contains(path))
                    {
                        updatedImages.add(viewerStrings.get(i));
                        updatedIndexes.add(i);
                    }
                }
                if (updatedIndexes.size() > 0)
                {
                    intent.putExtra("updated_indexes", updatedIndexes);
                    intent.putExtra("updated_images", updatedImages);
                }
            }
        }
        else
            intent.putExtra("images", images);

        // A negative option, as when no options were offered, adds no "chosen_option" extra.
        if (chosenOption >= 0)
            intent.putExtra("chosen_option", chosenOption);

        if (SelectionContext.getNeedSquare() && coords != null && coords.length >= 6)
        {
            int x1 = coords[0], x2 = coords[2], y1 = coords[1], y2 = coords[3], w = coords[4], h = coords[5];
            // Only a square crop with positive image size is reported. For x1 = 100, y1 = 50, x2 =
            // 700, y2 = 650 the side is 600, so crop_width is 600; unequal sides report cropped
            // false instead.
            if (x2 - x1 == y2 - y1 && w > 0 && h > 0)
            {
                intent.putExtra("cropped", true);
                intent.putExtra("crop_x", x1);
                intent.putExtra("crop_y", y1);
                intent.putExtra("crop_width", x2 - x1);
                intent.putExtra("crop_image_width", w);
                intent.putExtra("crop_image_height", h);
            }
            else
            {
                intent.putExtra("cropped", false);
                Loggable.Error("What the hell are you doing: x: " + (x2 - x1) + " y: " + (y2 - y1) + " w: " + w + " h: " + h);
            }
        }

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Entry point for finishing. Nothing happens while the ImageProcessor is rendering, so the
     * press is dropped. A cancel outside edit mode clears the cache, empties the selection and
     * returns RESULT_CANCELED; every other case, including a cancel in edit mode, goes through
     * showOptions.
     */
    private void exit(final boolean canceled)
    {
        if (ImageProcessor.instance().isRendering())
        {
            Loggable.Error("It's Rendering. Please, wait!!!");
            return;
        }
        ImageProcessor.instance().clearForOtherContext(true);
        if (canceled & !SelectionContext.getIsInEditMode())
        {
            StrictCache.instance().clear();
            SelectionContext.retrieveSelectedImages();
            setResult(RESULT_CANCELED);
            finish();
        }
        else
            showOptions();
    }

    /**
     * Opens the viewer on a new camera photo, but only when no grid is open or the open grid shows
     * the same bucket. Without a grid the album is opened first, without animation.
     */
    private void forceOpen(final AlbumEntry album, final ImageEntry image)
    {
        if (galleryContext.currentAlbumFragment == null || galleryContext.currentAlbumFragment.getBucketId() == album.getBucketId())
        {
            Runnable proc = new Runnable()
            {
                public void run()
                {
                    View view = getImageView(0);
                    galleryContext.currentImage = image;
                    galleryContext.currentImageIndex = 0;
                    // The photo is first in the album, so the viewer opens at index 0 without
                    // animation; filters are shown in the footer when supported.
                    GalleryPickerActivity.this.openImage(0, image, view, album.getImages(), false, true);
                    if (GalleryPickerUtils.getAreFiltersSupported())
                        footerView.showFilters();
                }
            };
            if (galleryContext.currentAlbumFragment == null)
                openAlbum(galleryContext.albumsFragment.getAlbumIndex(album), album, true);
            proc.run();
        }
    }

    /**
     * Shows the check immediately without any fade.
     */
    public void showCheck()
    {
        this.checkWrap.setVisibility(View.VISIBLE);
    }

    /**
     * animated true fades the check from its current alpha to 0 and hides it when done; false
     * makes it visible and fades it to 1. Below SDK 12 the start alpha is assumed, 1 for fading
     * out and 0 for fading in.
     */
    @TargetApi(12)
    public void showCheck(final boolean animated)
    {
        float target = 1;
        float current;
        if (!animated)
            this.checkWrap.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= 12)
            current = checkWrap.getAlpha();
        else
            current = animated ? 1 : 0;
        GalleryPickerUtils.instance().fade(this.checkWrap, current, animated ? 0 : target, GalleryPickerUtils.getThumbnailAnimationDuration(), new Runnable()
        {
            @Override
            public void run()
            {
                if (animated)
                    checkWrap.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The system back key follows the same path as the header back button, so it never finishes
     * the activity directly.
     */
    public void onBackPressed()
    {
        goBack();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // The grid keeps its scroll position and the viewer drops its cached rect before the
        // layout changes, since cell positions move.
        if (galleryContext.currentAlbumFragment != null)
            galleryContext.currentAlbumFragment.rememberPosition();
        if (galleryContext.currentViewerFragment != null)
            galleryContext.currentViewerFragment.clearRect();
        boolean differentOrientation = false;
        if (currentOrientation != newConfig.orientation)
        {
            differentOrientation = true;
            currentOrientation = newConfig.orientation;
        }
        super.onConfigurationChanged(newConfig);
        // Grid columns are recomputed only when the orientation really changed; footer button
        // widths are updated on every configuration change.
        if (differentOrientation && galleryContext.currentAlbumFragment != null)
            galleryContext.currentAlbumFragment.updateColumnsSize();
        if (footerView != null)
            footerView.updateButtonsMaxWidth();
    }
}

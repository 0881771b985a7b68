/*
 * Plain public fields with no logic of their own. Callers read and write them directly, so keeping
 * the indexes in step with the fragments is up to those callers. currentImageIndex starts at -1,
 * meaning no image is open.
 */
package com.syvitix.androidgvnu.mediapicker.entries;

import com.syvitix.androidgvnu.mediapicker.gallery.AlbumsListFragment;
import com.syvitix.androidgvnu.mediapicker.gallery.ImageViewerFragment;
import com.syvitix.androidgvnu.mediapicker.gallery.ImagesGridFragment;

/**
 * What the picker shows now: the album list, the open album's grid, the viewer and its image.
 */
public class GalleryContext {
    public ImageEntry currentImage;
    public int currentImageIndex = -1;
    public ImageViewerFragment currentViewerFragment;
    public ImagesGridFragment currentAlbumFragment;
    public AlbumsListFragment albumsFragment;
    public int currentCameraBucketId;
    public boolean currentCameraBucketFound;
    public int currentAlbumIndex;
}

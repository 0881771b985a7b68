package com.syvitix.androidgvnu.mediapicker.entries;

/**
 * Receives album picks and the bucket ids of camera albums.
 */
public interface AlbumsListCallback {
    public void onAlbumChosen(int index, AlbumEntry chosenEntry);
    public void onCameraAlbumFound(int bucketId);
    public void onVKCameraAlbumFound(int bucketId);
}

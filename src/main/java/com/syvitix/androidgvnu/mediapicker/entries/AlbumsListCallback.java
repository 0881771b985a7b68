package com.syvitix.androidgvnu.mediapicker.entries;

/**
 * Receives album picks and the list positions of camera albums.
 */
public interface AlbumsListCallback {
    public void onAlbumChosen(int index, AlbumEntry chosenEntry);
    public void onCameraAlbumFound(int index);
    public void onVKCameraAlbumFound(int index);
}

package com.syvitix.androidgvnu;

import com.syvitix.androidgvnu.api.VideoAlbum;

/**
 * An album of audio files: an id and a title, as a video album has.
 */
public class AudioPlaylist extends VideoAlbum {
}

package com.syvitix.androidgvnu.mediapicker.entries;

/**
 * Empty class with no fields or methods.
 */
public class Trash {

}

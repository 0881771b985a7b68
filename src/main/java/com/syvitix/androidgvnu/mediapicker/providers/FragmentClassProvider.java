package com.syvitix.androidgvnu.mediapicker.providers;

import android.support.v4.app.Fragment;

/**
 * The base of the picker's fragments.
 */
public class FragmentClassProvider extends Fragment {
}

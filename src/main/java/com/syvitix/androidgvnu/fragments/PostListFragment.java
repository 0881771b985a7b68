/*
 * Abstract SherlockFragment subclass that declares no members of its own.
 */
package com.syvitix.androidgvnu.fragments;

import com.actionbarsherlock.app.SherlockFragment;

public abstract class PostListFragment extends SherlockFragment {
}

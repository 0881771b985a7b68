/*
 * Builds the whole view tree in code when the fragment attaches and returns that same tree from
 * every onCreateView. The tree is a FrameLayout stacking the hidden list wrapper, a centered
 * spinner and a hidden inflated ErrorView. The list shows emptyView whenever it has no rows.
 * Subclasses choose the list through initListView and the empty message through getEmptyText, and
 * both are called during onAttach.
 */
package com.syvitix.androidgvnu.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.syvitix.androidgvnu.Global;
import com.syvitix.androidgvnu.R;
import com.syvitix.androidgvnu.ui.ErrorView;

/**
 * A screen that loads a list: contentView holds contentWrap (the list, with emptyView when it has
 * no rows), the progress spinner and the error view. They are made when the fragment attaches, so
 * a subclass's onAttach finds them after super.onAttach; the spinner shows until the subclass
 * shows the content.
 */
public class BaseListFragment extends SherlockFragment{
	protected FrameLayout contentView;
	protected View contentWrap;
	protected ListView list;
	protected TextView emptyView;
	protected View progress;
	protected ErrorView errorView;

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		contentView=new FrameLayout(activity);
		FrameLayout wrap=new FrameLayout(activity);
		// Runs after super.onAttach, so getActivity already returns the activity inside
		// initListView, before any onCreateView.
		list=initListView();
		wrap.addView(list);
		emptyView=new TextView(activity);
		emptyView.setTextAppearance(activity, R.style.EmptyTextView);
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setPadding(Global.scale(10), 0, Global.scale(10), 0);
		emptyView.setText(getEmptyText());
		wrap.addView(emptyView);
		list.setEmptyView(emptyView);
		wrap.setVisibility(View.GONE);
		contentWrap=wrap;
		contentView.addView(contentWrap);
		progress=new ProgressBar(activity);
		contentView.addView(progress, new FrameLayout.LayoutParams(Global.scale(40), Global.scale(40), Gravity.CENTER));
		errorView=(ErrorView)View.inflate(activity, R.layout.error, null);
		errorView.setVisibility(View.GONE);
		contentView.addView(errorView);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// The same contentView is returned each time the view is created, so it is detached from
		// its old parent first, since a View can't have two parents.
		if(contentView.getParent()!=null)
			((ViewGroup)contentView.getParent()).removeView(contentView);
		return contentView;
	}

	protected ListView initListView(){
		return new ListView(getActivity());
	}

	protected String getEmptyText(){
		return "";
	}
}

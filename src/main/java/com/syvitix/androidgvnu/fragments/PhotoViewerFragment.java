/*
 * Takes its state from the arguments on attach, then builds a ViewPager over its own growing photo
 * list. Each page loads its bitmap through ImageCache on a background thread and posts it back to
 * its ImageView. Reaching a page within three of the list's end calls loadMore, which fetches 25
 * photos from the current count and updates total. animateOut plays a 250 ms exit, shrinking into
 * the photo's thumbnail bounds when they are known and the orientation matches, and runs onDone
 * when it ends.
 */
package com.syvitix.androidgvnu.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.syvitix.androidgvnu.APIController;
import com.syvitix.androidgvnu.Global;
import com.syvitix.androidgvnu.ImageCache;
import com.syvitix.androidgvnu.NewsEntry;
import com.syvitix.androidgvnu.Photo;
import com.syvitix.androidgvnu.R;
import com.syvitix.androidgvnu.api.PhotosGetAll;

import java.util.ArrayList;
import java.util.Vector;

/**
 * The photo viewer, full screen on bg_color (black by default): the photos of "list" swiped
 * between, from "position" on, each loaded from its URL, "n of total" in the bar; the author of
 * "feed_entry" under it. The thumbnail of the tapped photo (sharedThumb) shows at once while its
 * photo loads. With "all_uid" the rest of that owner's "total" photos load (photos.getAll) as the
 * end of the list comes near. A document's image comes as "doc_url", with "doc_title". On the way
 * out the photo goes back into its thumbnail (viewBounds) if the screen is still in the
 * "orientation" it opened in, else it fades.
 */
public class PhotoViewerFragment extends SherlockFragment {
	/**
	 * onAttach takes this and sets it back to null, so each viewer gets only the thumbnail set
	 * just before it opened.
	 */
	public static Bitmap sharedThumb;

	private ArrayList<Photo> photos;
	private String docURL;
	/**
	 * start is the index first shown, the only page that gets the thumbnail.
	 */
	private int total, position, start;
	private boolean loadingMore;
	private Bitmap thumb;
	private FrameLayout contentView;
	private ViewPager pager;
	private PhotosAdapter adapter;

	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		Bundle args = getArguments();
		docURL = args.getString("doc_url");
		// its own list, which grows as more photos load
		photos = new ArrayList<Photo>();
		if (args.getParcelableArrayList("list") != null)
			photos.addAll(args.<Photo>getParcelableArrayList("list"));
		// For example, a list of 3 with total 0 gives total 3, so total is never below the list's
		// length.
		total = Math.max(args.getInt("total"), photos.size());
		position = start = args.getInt("position");
		thumb = sharedThumb;
		sharedThumb = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = new FrameLayout(getActivity());
		contentView.setBackgroundColor(getArguments().getInt("bg_color", 0xff000000));
		pager = new ViewPager(getActivity());
		pager.setAdapter(adapter = new PhotosAdapter());
		// Set before the listener is added, so the opening page fires no onPageSelected; the
		// checks below handle that first page.
		pager.setCurrentItem(position, false);
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int pos) {
				position = pos;
				updateTitle();
				// For example, with 20 photos loaded, reaching index 17 asks for more.
				if (pos >= photos.size() - 3)
					loadMore();
			}
		});
		contentView.addView(pager);
		updateTitle();
		if (position >= photos.size() - 3)
			loadMore();
		NewsEntry e = getArguments().getParcelable("feed_entry");
		if (e != null)
			getSherlockActivity().getSupportActionBar().setSubtitle(e.userName);
		return contentView;
	}

	private void updateTitle() {
		ActionBar ab = getSherlockActivity().getSupportActionBar();
		if (docURL != null)
			ab.setTitle(getArguments().getString("doc_title"));
		else
			ab.setTitle(getString(R.string.player_num, position + 1, total));
	}

	private void loadMore() {
		// No fetch while another is running, once every photo is here, or when no all_uid argument
		// was given.
		if (loadingMore || photos.size() >= total || !getArguments().containsKey("all_uid"))
			return;
		loadingMore = true;
		// The offset is the count already held, so the next batch starts right after it.
		new PhotosGetAll(getArguments().getInt("all_uid"), photos.size(), 25).setCallback(new PhotosGetAll.Callback() {
			@Override
			public void success(int count, Vector<Photo> more) {
				loadingMore = false;
				photos.addAll(more);
				// An empty batch ends paging by shrinking total to what is held; otherwise the
				// server's count becomes the total.
				total = more.isEmpty() ? photos.size() : count;
				// getCount reads photos directly, so the pager must be told that the list grew.
				adapter.notifyDataSetChanged();
				updateTitle();
			}

			@Override
			public void fail(int ecode, String emsg) {
				// Clearing the flag lets the next page change try again.
				loadingMore = false;
			}
		}).exec(contentView);
	}

	/**
	 * The viewer is about to close: the bar goes first.
	 */
	public void onPrepareDismiss() {
		getSherlockActivity().getSupportActionBar().hide();
	}

	public void animateOut(final Runnable onDone) {
		// With no view, or a view not yet laid out, there is nothing to animate, so onDone runs at
		// once.
		if (contentView == null || contentView.getWidth() == 0) {
			onDone.run();
			return;
		}
		// A document, or an index past the list, has no thumbnail to return to, so only the fade
		// plays.
		Photo p = docURL == null && position < photos.size() ? photos.get(position) : null;
		Animation anim = new AlphaAnimation(1, 0);
		if (p != null && p.viewBounds != null && getArguments().getInt("orientation") == getResources().getConfiguration().orientation) {
			int[] pos = new int[2];
			contentView.getLocationOnScreen(pos);
			AnimationSet set = new AnimationSet(true);
			// Scales from full size down to the thumbnail's size about the top-left corner, which
			// is why the translate below lines up the corners.
			set.addAnimation(new ScaleAnimation(1, p.viewBounds.width() / (float) contentView.getWidth(), 1, p.viewBounds.height() / (float) contentView.getHeight()));
			// Moves from the view's screen position to the thumbnail's, with viewClipTop added to
			// the top.
			set.addAnimation(new TranslateAnimation(0, p.viewBounds.left - pos[0], 0, p.viewBounds.top + p.viewClipTop - pos[1]));
			set.addAnimation(anim);
			anim = set;
		}
		anim.setDuration(250);
		// Keeps the last frame, so the view doesn't snap back before onDone runs.
		anim.setFillAfter(true);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				onDone.run();
			}
		});
		contentView.startAnimation(anim);
	}

	private class PhotosAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			// A document is a single page, whatever the list holds.
			return docURL != null ? 1 : photos.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			return view == o;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int pos) {
			FrameLayout page = new FrameLayout(getActivity());
			final ImageView image = new ImageView(getActivity());
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			page.addView(image);
			final ProgressBar progress = new ProgressBar(getActivity());
			page.addView(progress, new FrameLayout.LayoutParams(Global.scale(40), Global.scale(40), Gravity.CENTER));
			// A photo page uses the URL from getImage('x', 'm'), and a document's only page uses
			// doc_url.
			final String url = docURL != null ? docURL : photos.get(pos).getImage('x', 'm').url;
			// Only the start page shows the thumbnail, which stays until the full bitmap arrives.
			if (pos == start && thumb != null)
				image.setImageBitmap(thumb);
			APIController.runInBg(new Runnable() {
				@Override
				public void run() {
					// Fetched off the main thread; the post then updates the view back on the UI
					// thread.
					final Bitmap bmp = ImageCache.get(url);
					image.post(new Runnable() {
						@Override
						public void run() {
							progress.setVisibility(View.GONE);
							// A null bitmap only hides the spinner and leaves the thumbnail or a
							// blank view.
							if (bmp != null)
								image.setImageBitmap(bmp);
						}
					});
				}
			});
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int pos, Object o) {
			// Pages are removed outright and rebuilt on return, so a revisited photo goes through
			// ImageCache again.
			container.removeView((View) o);
		}
	}
}

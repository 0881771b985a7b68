/*
 * Builds a dark, full-screen list of media albums once and caches it. It loads the albums through
 * GalleryPickerUtils and reports taps and any camera albums found to an AlbumsListCallback. The
 * inner adapter owns the entry list, whose indexOf accepts either an AlbumEntry or an Integer
 * bucket id, and every lookup and update method here goes through that list. Before onCreateView
 * has run the adapter is null, so lookups return -1 or null and updates do nothing, while addAlbum
 * and getViewAt need it to exist. A null or empty load result replaces the list with an error
 * text; otherwise the entries are set and the list fades and scales in once.
 */
package com.syvitix.androidgvnu.mediapicker.gallery;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syvitix.androidgvnu.mediapicker.entries.ActionCallback;
import com.syvitix.androidgvnu.mediapicker.entries.AlbumEntry;
import com.syvitix.androidgvnu.mediapicker.entries.AlbumsListCallback;
import com.syvitix.androidgvnu.mediapicker.providers.ActivityClassProvider;
import com.syvitix.androidgvnu.mediapicker.providers.FragmentClassProvider;
import com.syvitix.androidgvnu.mediapicker.providers.LangProvider;
import com.syvitix.androidgvnu.mediapicker.ui.holders.AlbumViewHolder;
import com.syvitix.androidgvnu.mediapicker.utils.CameraUtils;
import com.syvitix.androidgvnu.mediapicker.utils.GalleryPickerUtils;
import com.syvitix.androidgvnu.mediapicker.utils.Loggable;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class AlbumsListFragment extends FragmentClassProvider {

	private FrameLayout contentView;

	private TextView errorText;

	private ListView albumsListView;

	private AlbumsListAdapter albumsListAdapter;

	private AlbumsListCallback callback;

	/**
	 * Serves both real taps and onItemClick(int). It reads only the position, so the null view
	 * arguments passed from there are never touched, and that position is used directly as an
	 * index into entries.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
			AlbumEntry albumEntry = albumsListAdapter.entries.get(i);
			if (AlbumsListFragment.this.callback != null) {
				AlbumsListFragment.this.callback.onAlbumChosen(i, albumEntry);
			}
		}
	};

	public void setCallback(AlbumsListCallback callback) {
		this.callback = callback;
	}

	/**
	 * Passing an int bucket id boxes it to Integer, so the entries' overridden indexOf matches on
	 * bucket id. An unknown id gives -1, getAlbumByIndex returns null, and nothing changes.
	 */
	public void updateAlbumSelectedCount(int bucketId, boolean increment) {
		if (albumsListAdapter != null) {
			int index = albumsListAdapter.entries.indexOf(bucketId);
			AlbumEntry albumEntry = getAlbumByIndex(index);
			if (albumEntry != null) {
				albumEntry.incrementSelectedCount(increment);
				updateList();
				// Also rebinds the visible row directly, so it shows the new count right away.
				updateItem(index, albumEntry);
			}
		}
	}

	/**
	 * Asks the first visible row to lay out again, and logs and swallows anything it throws.
	 * onCreateView calls it before detaching the cached view.
	 */
	public void updateSomethingNotNecessary() {
		try {
			if (albumsListView != null) {
				View view = albumsListView.getChildAt(0);
				if (view != null) {
					view.requestLayout();
				}
			}
		} catch (Throwable e) {
			Loggable.Error("Something wrong, but who cares", e);
		}
	}

	public void updateItem(int index, AlbumEntry albumEntry) {
		if (albumsListView != null) {
			// Child views exist only for visible rows, so the adapter index is shifted by the
			// first visible position: index 7 with first visible 5 gives child 2. Off-screen rows
			// give null and are skipped.
			View view = albumsListView.getChildAt(index - albumsListView.getFirstVisiblePosition());
			if (view != null && view != null && view.getTag() != null && view.getTag() instanceof AlbumViewHolder) {
				AlbumViewHolder viewHolder = (AlbumViewHolder) view.getTag();
				viewHolder.update(ActivityClassProvider.getStaticLocalContext(), 0, albumEntry);
			}
		}
	}

	public void updateList() {
		if (albumsListAdapter != null) {
			albumsListAdapter.notifyDataSetChanged();
			// An empty adapter leaves the visibility as it is, so an error text shown by the load
			// callback stays in place.
			if (albumsListAdapter.getCount() > 0) {
				errorText.setVisibility(View.GONE);
				albumsListView.setVisibility(View.VISIBLE);
			}
		}
	}

	public int getAlbumIndex(AlbumEntry album) {
		// Returns -1 before the adapter exists or when no entry matches.
		return albumsListAdapter == null ? -1 : albumsListAdapter.entries.indexOf(album.getBucketId());
	}

	public AlbumEntry getAlbumByBucketId(int bucketId) {
		return albumsListAdapter == null ? null :
				getAlbumByIndex(albumsListAdapter.entries.indexOf(bucketId));
	}

	public AlbumEntry getAlbumByIndex(int index) {
		// The bounds check turns the -1 from a failed lookup into null.
		return albumsListAdapter != null && index >= 0 && index < albumsListAdapter.entries.size() ?
				albumsListAdapter.entries.get(index) : null;
	}

	public void addAlbum(AlbumEntry albumEntry) {
		// Inserting at the head shifts every existing entry's index up by one.
		albumsListAdapter.entries.add(0, albumEntry);
		updateList();
	}

	public void onItemClick(int position) {
		onItemClickListener.onItemClick(null, null, position, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (contentView != null) {              // reuse the view built earlier
			// A view can have only one parent, so the cached view is detached from its old
			// container before it is returned for the new one.
			if (contentView.getParent() != null) {
				updateSomethingNotNecessary();
				((ViewGroup) contentView.getParent()).removeView(contentView);
			}
			return contentView;
		}

		contentView = new FrameLayout(GalleryPickerUtils.sharedInstance);
		contentView.setBackgroundColor(0xff1a1a1a);
		GalleryPickerUtils.setViewNotFocusable(contentView);

		// The top padding is 48dp plus half the list padding, and the bottom gets the other half.
		// With a list padding of 20 this adds 10 to each.
		int topPadding = ActivityClassProvider.dp(48) + ((int)(GalleryPickerUtils.sharedInstance.getListPadding()/2f));
		int bottomPadding = (int)(GalleryPickerUtils.sharedInstance.getListPadding()/2f);

		errorText = new TextView(GalleryPickerUtils.sharedInstance);
		errorText.setVisibility(View.GONE);
		errorText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		errorText.setTypeface(Typeface.DEFAULT);
		errorText.setTextColor(0xfff2f2f2);
		errorText.setPadding(0, ActivityClassProvider.dp(48), 0, ActivityClassProvider.dp(48));
		errorText.setGravity(Gravity.CENTER);
		errorText.setBackgroundColor(0xff1a1a1a);

		albumsListView = new ListView(GalleryPickerUtils.sharedInstance);
		albumsListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		albumsListView.setPadding(0, topPadding, 0, bottomPadding);
		GalleryPickerUtils.setViewNotFocusable(albumsListView);

		// Rows can scroll into the padded area instead of being clipped at its edge.
		albumsListView.setClipToPadding(false);
		albumsListView.setCacheColorHint(0xff1a1a1a);
		albumsListView.setBackgroundColor(0xff1a1a1a);
		albumsListView.setDivider(new ColorDrawable(0xff1a1a1a));
		albumsListView.setDividerHeight(0);
		albumsListView.setSelector(new ColorDrawable(0));
		albumsListView.setOnItemClickListener(onItemClickListener);

		// The adapter is created only here, which is why the other methods null-check it.
		albumsListView.setAdapter(albumsListAdapter = new AlbumsListAdapter());

		// The first callback receives the album list. The second receives an array of two bucket
		// ids.
		GalleryPickerUtils.instance().invokeGetAlbums(GalleryPickerUtils.sharedInstance.getContentResolver(), new ActionCallback<List<AlbumEntry>>() {
			@Override
			public void run(List<AlbumEntry> result) {
				// A null result takes the updateError(true) path with a retry button. An empty
				// list shows the first message with no retry.
				if (result == null || result.size() == 0) {
					albumsListView.setVisibility(View.GONE);
					errorText.setVisibility(View.VISIBLE);
					updateError(result == null);
					if (result == null) {
						GalleryPickerUtils.sharedInstance.showRetryButton(false);
					}
				} else {
					albumsListAdapter.setEntries(result);
				}
			}
		}, new ActionCallback<Integer[]>() {
			@Override
			public void run(Integer[] result) {
				if (callback != null) {
					// A null or -1 slot means that album was not found; slot 0 and slot 1 feed the
					// two callback methods.
					if (result[0] != null && result[0] != -1) {
						callback.onCameraAlbumFound(result[0]);
					}
					if (result[1] != null && result[1] != -1) {
						callback.onVKCameraAlbumFound(result[1]);
					}
				}
			}
		});

		if (albumsListAdapter != null) {
			// Hides and shrinks the list until setEntries plays the entry animation.
			albumsListAdapter.prepareListViewAnimation();
		}
		contentView.addView(albumsListView);
		contentView.addView(errorText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		return contentView;
	}

	private void updateError(boolean unknown) {
		if (!unknown) {
			errorText.setText(LangProvider.getLocalizedString(32));
		} else {
			try {
				if (!CameraUtils.isExternalStorageMounted(true)) {
					errorText.setText(LangProvider.getLocalizedString(33));
					return;
				}
			} catch (Throwable e) {
				Loggable.Error("Error reading environment state", e);
			}
			errorText.setText(LangProvider.getLocalizedString(34));
		}
	}

	public class AlbumsListAdapter extends BaseAdapter {

		private boolean needAnimation = false;

		/**
		 * For an Integer argument, each entry's bucket id is compared and previousIndex, taken
		 * after next(), gives the first match. Any other argument uses ArrayList's equals-based
		 * search.
		 */
		private List<AlbumEntry> entries = new ArrayList<AlbumEntry>() {
			@Override
			public int indexOf(Object object) {
				if (object instanceof Integer) {
					Integer bucketIdDesired = (Integer) object;
					ListIterator<AlbumEntry> iterator = listIterator();
					while (iterator.hasNext()) {
						AlbumEntry entry = iterator.next();
						if (entry.getBucketId() == bucketIdDesired) {
							return iterator.previousIndex();
						}
					}
					return -1;
				} else {
					return super.indexOf(object);
				}
			}
		};

		public void setEntries(List<AlbumEntry> entries) {
			// Copies into the existing list rather than replacing it, so the list keeps its
			// bucket-id indexOf.
			this.entries.clear();
			this.entries.addAll(entries);
			notifyDataSetChanged();
			// The animation plays only on the first setEntries after prepareListViewAnimation,
			// because animateListView clears the flag.
			if (needAnimation) {
				animateListView();
			}
		}

		@TargetApi(14)
		private void animateListView() {
			needAnimation = false;
			if (contentView == null || albumsListView == null) {
				return;
			}
			// The list is animated to full opacity and scale over 340 ms, posted 10 ms later. On
			// end all three values are set again, but on cancel only alpha is.
			if (Build.VERSION.SDK_INT >= 16) {
				contentView.postDelayed(new Runnable() {
					@Override
					public void run() {
						albumsListView.animate().alpha(1).scaleX(1).scaleY(1).setListener(new Animator.AnimatorListener() {
							@Override
							public void onAnimationStart(Animator animator) {

							}

							@Override
							public void onAnimationRepeat(Animator animator) {

							}

							@Override
							public void onAnimationEnd(Animator animator) {
								albumsListView.setAlpha(1);
								albumsListView.setScaleX(1);
								albumsListView.setScaleY(1);
							}

							@Override
							public void onAnimationCancel(Animator animator) {
								albumsListView.setAlpha(1);
							}
						}).setDuration(340);
					}
				}, 10);
			}
		}

		public void prepareListViewAnimation() {
			// Below API 16 the list is never hidden, which matches animateListView doing nothing
			// there.
			if (albumsListView == null || Build.VERSION.SDK_INT < 16) {
				return;
			}
			needAnimation = true;
			albumsListView.setAlpha(0);
			albumsListView.setScaleX(0.9f);
			albumsListView.setScaleY(0.9f);
		}

		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public Object getItem(int i) {
			// getItem and getItemId carry no data, so the click listener reads entries directly.
			return null;
		}

		@Override
		public boolean isEnabled(int i) {
			return true;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(final int i, View view, ViewGroup viewGroup) {

			// Reuses the holder stored in the recycled view's tag, and creates one when there is
			// no view or no tag.
			AlbumViewHolder viewHolder = view == null || view.getTag() == null ?
					new AlbumViewHolder() : (AlbumViewHolder) view.getTag();

			return viewHolder.getView(GalleryPickerUtils.sharedInstance, view, i, entries.get(i));
		}
	}

	public View getViewAt(int index) {
		// Uses the same visible-position offset as updateItem and returns null for off-screen
		// rows.
		return albumsListView.getChildAt(index - albumsListView.getFirstVisiblePosition());
	}

}

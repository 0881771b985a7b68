/*
 * Registers itself as the list's scroll listener and forwards every event to an optional second
 * listener. Each load takes a snapshot of the visible rows' URLs and fetches them through
 * ImageCache on a background task. The volatile generation counter lets a newer load, or
 * deactivate, stop an older one between images. atEnd makes onScrolledToLastItem fire once per
 * arrival at the end, not on every scroll event.
 */
package com.syvitix.androidgvnu.ui;

import android.graphics.Bitmap;
import android.widget.AbsListView;
import android.widget.ListView;

import com.syvitix.androidgvnu.APIController;
import com.syvitix.androidgvnu.ImageCache;

/**
 * Loads the images of a list's visible rows, as its adapter names them, and tells the listener
 * about scrolling: started, stopped, and the last row come into view (also without a scroll, when
 * the rows are few or the data changed).
 */
public class ListImageLoaderWrapper implements AbsListView.OnScrollListener {
	public interface Listener {
		void onScrolledToLastItem();

		void onScrollStarted();

		void onScrollStopped();
	}

	private ListImageLoaderAdapter adapter;
	private AbsListView list;
	private Listener listener;
	private AbsListView.OnScrollListener scrollListener;
	/**
	 * active gates loading; atEnd holds the last end check, so the listener fires only on the
	 * change into the end.
	 */
	private boolean active = true, atEnd = false;
	/**
	 * loadedFirst and loadedLast are the visible range of the last load; onScroll doesn't reload
	 * while it is unchanged.
	 */
	private int scrollState = SCROLL_STATE_IDLE, loadedFirst = -1, loadedLast = -1;
	/**
	 * Counts the loads started; a load stops once a newer one starts.
	 */
	private volatile int generation;

	public ListImageLoaderWrapper(ListImageLoaderAdapter adapter, AbsListView list, Listener listener) {
		this.adapter = adapter;
		this.list = list;
		this.listener = listener;
		list.setOnScrollListener(this);
	}

	public void setOnScrollListener(AbsListView.OnScrollListener l) {
		scrollListener = l;
	}

	public boolean isAlreadyLoaded(String url) {
		return ImageCache.getFromTop(url) != null;
	}

	public Bitmap get(String url) {
		return ImageCache.getFromTop(url);
	}

	public void activate() {
		active = true;
		updateImages();
	}

	public void deactivate() {
		active = false;
		// A new generation stops any running load at its next image.
		generation++;
	}

	public void callScrolledToLastItem() {
		if (listener != null)
			listener.onScrolledToLastItem();
	}

	/**
	 * Called after the data changed: loads the visible rows' images and checks for the last row.
	 */
	public void updateImages() {
		// Clearing atEnd lets the listener fire again if the end is still in view after the
		// change.
		atEnd = false;
		checkEnd(list.getFirstVisiblePosition(), list.getLastVisiblePosition() - list.getFirstVisiblePosition() + 1, list.getCount());
		loadVisible();
	}

	private void checkEnd(int first, int visible, int total) {
		int footers = list instanceof ListView ? ((ListView) list).getFooterViewsCount() : 0;
		// Footers don't count as rows: with 20 rows and 1 footer, total is 21, and first 15 with 6
		// visible gives 21 >= 20, so the end is reached.
		boolean end = first + visible >= total - footers, wasAtEnd = atEnd;
		// set first: the listener may add rows, and check again, meanwhile
		atEnd = end;
		if (end && !wasAtEnd)
			callScrolledToLastItem();
	}

	private void loadVisible() {
		if (!active)
			return;
		// Taken on the calling thread before the task starts, so any later load makes this gen
		// stale.
		final int gen = ++generation;
		int headers = list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0;
		loadedFirst = list.getFirstVisiblePosition();
		loadedLast = list.getLastVisiblePosition();
		// List positions count headers and adapter items don't: with 1 header and positions 0..5
		// visible, items 0..4 load. The upper clamp drops footer positions.
		final int from = Math.max(0, loadedFirst - headers), to = Math.min(adapter.getItemCount() - 1, loadedLast - headers);
		// The URLs are copied here, so the task works from this snapshot and never asks the
		// adapter for URLs.
		final String[][] urls = new String[Math.max(0, to - from + 1)][];
		for (int item = from; item <= to; item++) {
			urls[item - from] = new String[adapter.getImageCountForItem(item)];
			for (int i = 0; i < urls[item - from].length; i++)
				urls[item - from][i] = adapter.getImageURL(item, i);
		}
		APIController.runInBg(new Runnable() {
			@Override
			public void run() {
				for (int item = 0; item < urls.length; item++) {
					for (int i = 0; i < urls[item].length; i++) {
						if (gen != generation)
							return;
						String url = urls[item][i];
						if (url == null || url.length() == 0)
							continue;
						Bitmap bmp = ImageCache.get(url);
						// Checked again after the fetch, which can be slow, so a stale load
						// delivers nothing.
						if (bmp != null && gen == generation)
							adapter.imageLoaded(from + item, i, bmp);
					}
				}
			}
		});
	}

	@Override
	public void onScroll(AbsListView view, int first, int visible, int total) {
		if (scrollListener != null)
			scrollListener.onScroll(view, first, visible, total);
		checkEnd(first, visible, total);
		// No loads during a fling; the change to idle in onScrollStateChanged loads whatever is
		// visible then.
		if (scrollState != SCROLL_STATE_FLING && (first != loadedFirst || first + visible - 1 != loadedLast))
			loadVisible();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int state) {
		if (scrollListener != null)
			scrollListener.onScrollStateChanged(view, state);
		// Started and stopped fire only on the change away from and back to idle; going from touch
		// scroll to fling fires neither.
		if (listener != null && state != SCROLL_STATE_IDLE && scrollState == SCROLL_STATE_IDLE)
			listener.onScrollStarted();
		if (listener != null && state == SCROLL_STATE_IDLE && scrollState != SCROLL_STATE_IDLE)
			listener.onScrollStopped();
		scrollState = state;
		if (state == SCROLL_STATE_IDLE)
			loadVisible();
	}
}

/*
 * Flattens sections into one row index for the image loader. resolve walks the sections, counting
 * a title row for each section whose header is visible. getItemCount sums the same rows, so both
 * agree on numbering.
 */
package com.syvitix.androidgvnu;

import com.syvitix.androidgvnu.ui.ListImageLoaderAdapter;

/**
 * ListImageLoaderAdapter for a list of MultiSectionAdapter's shape: the rows count the visible
 * section title rows, which have no images.
 */
public abstract class MultiSectionImageLoaderAdapter extends ListImageLoaderAdapter {
	public abstract int getSectionCount();

	public abstract int getItemCount(int section);

	public abstract boolean isSectionHeaderVisible(int section);

	public abstract int getImageCountForItem(int section, int item);

	public abstract String getImageURL(int section, int item, int image);

	/**
	 * {section, item} for a row, as MultiSectionAdapter.resolveIndex; item -1 for a title row.
	 */
	private int[] resolve(int pos) {
		// Example: section 0 has a visible header and 2 items, and section 1 has no header and 3
		// items. Row 0 gives {0,-1}. Row 2 gives {0,1}. Row 3 passes the header and the 2 items of
		// section 0, leaving 0, and gives {1,0}.
		for (int s = 0; s < getSectionCount(); s++) {
			if (isSectionHeaderVisible(s)) {
				if (pos == 0)
					return new int[] {s, -1};
				pos--;
			}
			if (pos < getItemCount(s))
				return new int[] {s, pos};
			pos -= getItemCount(s);
		}
		// A row past the last section gives null.
		return null;
	}

	@Override
	public int getItemCount() {
		int n = 0;
		for (int s = 0; s < getSectionCount(); s++)
			n += getItemCount(s) + (isSectionHeaderVisible(s) ? 1 : 0);
		return n;
	}

	@Override
	public int getImageCountForItem(int item) {
		int[] r = resolve(item);
		// Title rows and rows beyond the end report no images, so the loader does not ask for
		// their URLs.
		return r == null || r[1] == -1 ? 0 : getImageCountForItem(r[0], r[1]);
	}

	@Override
	public String getImageURL(int item, int image) {
		int[] r = resolve(item);
		return getImageURL(r[0], r[1], image);
	}
}

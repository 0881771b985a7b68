package com.syvitix.androidgvnu.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvitix.androidgvnu.R;

/**
 * A list adapter made of sections: each section is a title row, shown when
 * isSectionHeaderVisible, and then its items. Row view types: 0 items, 1 titles, 2 and up the
 * subclass's extra types.
 */
public abstract class MultiSectionAdapter extends BaseAdapter {
	public abstract int getSectionCount();

	public abstract int getItemCount(int section);

	public abstract long getItemId(int section, int item);

	public abstract View getView(int section, int item, View convertView);

	public abstract String getSectionTitle(int section);

	public abstract boolean isSectionHeaderVisible(int section);

	public Object getItem(int section, int item) {
		return null;
	}

	public int getExtraViewTypeCount() {
		return 0;
	}

	public int getItemViewType(int section, int item) {
		return 0;
	}

	/**
	 * The layout of the title rows; its root is a TextView.
	 */
	public int getHeaderLayoutResource() {
		return R.layout.list_section_header;
	}

	/**
	 * {section, item} for a row; item is -1 for a section's title row, and null past the end.
	 */
	public int[] resolveIndex(int pos) {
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
		return null;
	}

	public int getSectionForPosition(int pos) {
		int[] r = resolveIndex(pos);
		return r == null ? Math.max(0, getSectionCount() - 1) : r[0];
	}

	@Override
	public int getCount() {
		int n = 0;
		for (int s = 0; s < getSectionCount(); s++)
			n += getItemCount(s) + (isSectionHeaderVisible(s) ? 1 : 0);
		return n;
	}

	@Override
	public Object getItem(int pos) {
		int[] r = resolveIndex(pos);
		return r == null || r[1] == -1 ? null : getItem(r[0], r[1]);
	}

	@Override
	public long getItemId(int pos) {
		int[] r = resolveIndex(pos);
		return r == null || r[1] == -1 ? 0 : getItemId(r[0], r[1]);
	}

	@Override
	public int getViewTypeCount() {
		return 2 + getExtraViewTypeCount();
	}

	@Override
	public int getItemViewType(int pos) {
		int[] r = resolveIndex(pos);
		return r[1] == -1 ? 1 : getItemViewType(r[0], r[1]);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int pos) {
		return getItemViewType(pos) != 1;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		int[] r = resolveIndex(pos);
		if (r[1] != -1)
			return getView(r[0], r[1], convertView);
		TextView title = (TextView) (convertView != null ? convertView : View.inflate(parent.getContext(), getHeaderLayoutResource(), null));
		title.setText(getSectionTitle(r[0]));
		return title;
	}
}

/*
 * Flattens the subclass's sections into a row table built by index and cached in rows. Every
 * position-based BaseAdapter method looks up its row there and passes to the section-based
 * abstract methods. The table is rebuilt only on notifyDataSetChanged and
 * notifyDataSetInvalidated, so subclasses must call one after their sections change for getCount
 * to follow. Title rows are inflated here and are disabled.
 */
package com.syvitix.androidgvnu.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import com.syvitix.androidgvnu.R;

/**
 * A list adapter made of sections: each section is a title row, shown when
 * isSectionHeaderVisible, and then its items. Row view types: 0 items, 1 titles, 2 and up the
 * subclass's extra types.
 */
public abstract class MultiSectionAdapter extends BaseAdapter {
	/** {section, item} of each row as of the last notify: the list's count changes only when it is told. */
	private int[][] rows;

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
		if (rows == null)
			rows = index();
		// Past the table the answer is null, which getItem and getItemId turn into null and 0.
		return pos < rows.length ? rows[pos] : null;
	}

	private int[][] index() {
		ArrayList<int[]> r = new ArrayList<int[]>();
		// Two sections of 2 and 1 items, both titles shown, give {0,-1},{0,0},{0,1},{1,-1},{1,0}:
		// five rows.
		for (int s = 0; s < getSectionCount(); s++) {
			if (isSectionHeaderVisible(s))
				r.add(new int[] {s, -1});
			for (int i = 0; i < getItemCount(s); i++)
				r.add(new int[] {s, i});
		}
		return r.toArray(new int[0][]);
	}

	@Override
	public void notifyDataSetChanged() {
		// Rebuilt before notifying, so the list's next getCount and getView see the new table.
		rows = index();
		super.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetInvalidated() {
		rows = index();
		super.notifyDataSetInvalidated();
	}

	public int getSectionForPosition(int pos) {
		int[] r = resolveIndex(pos);
		// Past the end it answers the last section, or 0 when there are none.
		return r == null ? Math.max(0, getSectionCount() - 1) : r[0];
	}

	@Override
	public int getCount() {
		if (rows == null)
			rows = index();
		return rows.length;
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
		// The two fixed types put the subclass's extra types at 2 and up; every type returned must
		// stay below this count.
		return 2 + getExtraViewTypeCount();
	}

	@Override
	public int getItemViewType(int pos) {
		int[] r = resolveIndex(pos);
		return r[1] == -1 ? 1 : getItemViewType(r[0], r[1]);
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Title rows are disabled, so not every row is enabled; isEnabled tells them apart by view
		// type 1.
		return false;
	}

	@Override
	public boolean isEnabled(int pos) {
		// An item whose subclass type is 1 would be treated as a title and disabled.
		return getItemViewType(pos) != 1;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		int[] r = resolveIndex(pos);
		if (r[1] != -1)
			return getView(r[0], r[1], convertView);
		// The list recycles views by view type, so a convertView here comes from an earlier title
		// row.
		TextView title = (TextView) (convertView != null ? convertView : View.inflate(parent.getContext(), getHeaderLayoutResource(), null));
		title.setText(getSectionTitle(r[0]));
		return title;
	}
}

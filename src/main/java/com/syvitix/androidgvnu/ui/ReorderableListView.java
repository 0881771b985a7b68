/*
 * Reorders rows in place through the adapter during a drag. A long press sets dragPos and
 * startPos, and from then on the list intercepts every touch. onTouchEvent walks the dragged row
 * toward the row under the finger with adjacent swaps, then clears dragPos on release. The adapter
 * must implement DraggableChecker for a drag to start, and Swappable and BaseAdapter for rows to
 * move.
 */
package com.syvitix.androidgvnu.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * A ListView whose rows move by dragging: a long press picks up a row that the adapter lets go
 * (DraggableChecker), each row the finger passes over swaps places with it (Swappable), and
 * lifting the finger drops it; a row put back where it was is no move. The adapter is set without
 * header or footer rows.
 */
public class ReorderableListView extends ListView {
	public interface DragListener {
		public void onDragStart(long id);
		public void onDragDrop(long id);
	}

	public interface Swappable {
		public void swapItems(int first, int second);
	}

	public interface DraggableChecker {
		public boolean canDragItem(int position);
		public boolean canDragToPosition(int position);
	}

	private DragListener dragListener;
	/** The dragged row's position, -1 when nothing is dragged. */
	private int dragPos = -1, startPos;
	/**
	 * The adapter id of the dragged row, reported to the listener at the start and at the drop.
	 */
	private long dragId;

	public ReorderableListView(Context context) {
		super(context);
		setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
				if (!(getAdapter() instanceof DraggableChecker) || !((DraggableChecker) getAdapter()).canDragItem(pos))
					return false;
				dragPos = startPos = pos;
				dragId = id;
				if (dragListener != null)
					dragListener.onDragStart(id);
				return true;
			}
		});
	}

	public void setDragListener(DragListener l) {
		dragListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While a row is dragged, every event goes to onTouchEvent instead of to the rows or the
		// list's own handling.
		return dragPos != -1 || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragPos == -1)
			return super.onTouchEvent(ev);
		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				int pos = pointToPosition((int) ev.getX(), (int) ev.getY());
				if (pos != INVALID_POSITION && pos != dragPos && ((DraggableChecker) getAdapter()).canDragToPosition(pos)) {
					// one row at a time, so each row passed over moves by one
					int step = pos > dragPos ? 1 : -1;
					// Example: dragPos 2 with the finger over row 5 swaps 2-3, 3-4 and 4-5,
					// leaving dragPos at 5, with a single notifyDataSetChanged after.
					for (; dragPos != pos; dragPos += step)
						((Swappable) getAdapter()).swapItems(dragPos, dragPos + step);
					((BaseAdapter) getAdapter()).notifyDataSetChanged();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// A row dragged from 2 to 5 and back to 2 ends at startPos, so no drop is
				// reported.
				if (dragListener != null && dragPos != startPos)
					dragListener.onDragDrop(dragId);
				dragPos = -1;
				break;
		}
		return true;
	}
}

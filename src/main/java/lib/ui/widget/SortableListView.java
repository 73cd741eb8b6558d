/*
 * Extends a list so rows can be reordered by pressing a handle view inside a row and dragging.
 * onInterceptTouchEvent picks the row whose handle was hit. onTouchEvent and updateDrag then move
 * the drag target as the finger moves. The adapter, which must be a SortableAdapter, is told each
 * new target position and when the drag starts and ends. Holding the finger near the top or bottom
 * edge starts a timed loop through scrollHandler and handleMessage that scrolls the list and
 * re-runs updateDrag.
 */
package lib.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.locale.LocaleManager;
import lib.util.DragHandler;

public class SortableListView extends ListView implements DragHandler.HandlerCallback {
	/**
	 * List position the dragged row currently targets; set to -1 once a drag ends.
	 */
	private int dragPosition;
	private Rect hitRect = new Rect();
	private Rect childHitRect = new Rect();

	private boolean attached;
	private boolean dragging;
	private int downX;
	private int downY;
	/**
	 * Height in pixels of the top and bottom bands that trigger auto-scroll; set in setAdapter.
	 */
	private int edgeSize;
	/**
	 * Pixels to scroll per tick: +scrollStep near the bottom, -scrollStep near the top, and 0 when
	 * the touch is elsewhere.
	 */
	private int scrollOffset = 0;
	private int scrollStep = 0;

	private DragHandler scrollHandler = new DragHandler(this);

	public SortableListView(Context context) {
		super(context);
	}

	@Override
	public void handleMessage(DragHandler h, Message msg) {
		// request scroll
		if (h == scrollHandler && attached && dragging && scrollOffset != 0) {
			// check correct pos
			int pos = pointToPosition(0, edgeSize);
			if (pos == -1) {
				pos = pointToPosition(0, edgeSize + getDividerHeight());
				if (pos == -1) {
					scrollOffset = 0;
					return; // try next call
				}
			}
			View v = getChildAt(pos - getFirstVisiblePosition());
			if (v != null) {
				// Placing the row's top scrollOffset higher scrolls the content by that amount,
				// e.g. top 10 with offset 32 gives -22. updateDrag with the last touch point then
				// retargets the drag and, if the finger is still at the edge, queues the next
				// tick.
				setSelectionFromTop(pos, v.getTop() - scrollOffset);
				updateDrag(downX, downY);
			}
			// else try next call
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Other adapters are rejected with a RuntimeException, since every touch method casts
		// getAdapter() to SortableAdapter.
		if (!(adapter instanceof SortableAdapter)) {
			throw new RuntimeException("SortableAdapter is required");
		}
		super.setAdapter(adapter);
		dragHandleId = ((SortableAdapter) adapter).getHandleId();
		// The band is half of 48dp and the step a third, e.g. if 48dp is 96px then edgeSize is
		// 48px and scrollStep 32px.
		edgeSize = LocaleManager.dpToPx(getContext(), 48) / 2;
		scrollStep = LocaleManager.dpToPx(getContext(), 48) / 3;
	}

	private int dragHandleId;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		SortableAdapter adapter = (SortableAdapter) getAdapter();
		if ((adapter == null) || !adapter.isDragEnabled()) {
			return super.onInterceptTouchEvent(e);
		}

		int position = -1;

		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			final int x = (int) e.getX();
			final int y = (int) e.getY();
			for (int i = getChildCount() - 1; i >= 0; i--) {
				View child = getChildAt(i);
				child.getHitRect(hitRect);
				if (hitRect.contains(x, y)) {
					View handle = child.findViewById(dragHandleId);
					if (handle != null) {
						handle.getHitRect(childHitRect);
						// The handle's bounds are relative to its parent. Adding each ancestor's
						// left and top, up to and including the row, converts them to list
						// coordinates for comparison with the touch point.
						for (ViewParent parent = handle.getParent(); parent != null
								&& parent instanceof View; parent = parent
								.getParent()) {
							((View) parent).getHitRect(hitRect);
							childHitRect.offset(hitRect.left, hitRect.top);
							if (parent == child) {
								break;
							}
						}
						if (childHitRect.contains(x, y)) {
							// Only a touch inside the handle starts a drag; a touch elsewhere in
							// the row leaves position at -1.
							position = getFirstVisiblePosition() + i;
						}
					}
					break;
				}
			}

			dragging = false;
			scrollOffset = 0;

			if ((position != -1) && (adapter.isDraggable(position))) {
				dragging = true;
				dragPosition = position;
				adapter.setDragPosition(dragPosition);
				adapter.onDragStart();
				invalidateViews();
				return false;
			}
		}
		return super.onInterceptTouchEvent(e);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		final int x = (int) e.getX();
		final int y = (int) e.getY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// The latest touch point is kept so the scroll loop can re-run updateDrag while the
			// finger holds still.
			downX = x;
			downY = y;
			updateDrag(x, y);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				dragging = false;
				dragPosition = -1;
				scrollOffset = 0;

				SortableAdapter adapter = (SortableAdapter) getAdapter();
				if (adapter != null) {
					adapter.onDragEnd();
					// onDragEnd is called before the adapter is given -1 as the drag position.
					adapter.setDragPosition(dragPosition);
				}
				invalidateViews();
				return true;
			}
		}
		return super.onTouchEvent(e);
	}

	private void updateDrag(int x, int y) {
		if (dragging) {
			SortableAdapter adapter = (SortableAdapter) getAdapter();
			if (adapter != null) {

				// Clamping y into the inner band means a touch beyond the edge still hits a row
				// and lands exactly on the band boundary. For example, with height 1000 and
				// edgeSize 48, y 990 becomes 952, which triggers a downward scroll.
				y = Math.max(edgeSize, Math.min(y, getHeight() - edgeSize));
				int newPos = pointToPosition(x, y);

				// The target moves only to a different draggable row that the adapter accepts
				// through canMove; otherwise dragPosition stays unchanged.
				if ((newPos != -1) && (adapter.isDraggable(newPos))
						&& (newPos != dragPosition)
						&& (adapter.canMove(dragPosition, newPos))) {

					dragPosition = newPos;
					adapter.setDragPosition(dragPosition);
					invalidateViews();

				}
				if (y >= getHeight() - edgeSize) {
					scrollOffset = scrollStep;
					// A tick is queued only when none is pending, so repeated moves don't stack
					// messages; the first tick runs 100 ms later.
					if (!scrollHandler.hasMessages(0)) {
						scrollHandler.sendEmptyMessageDelayed(0, 100);
					}
				} else if (y <= edgeSize) {
					scrollOffset = -scrollStep;
					if (!scrollHandler.hasMessages(0)) {
						scrollHandler.sendEmptyMessageDelayed(0, 100);
					}
				} else {
					scrollOffset = 0;
				}
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// handleMessage checks this, so queued ticks do nothing after the view leaves its window.
		attached = true;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		attached = false;
	}
}

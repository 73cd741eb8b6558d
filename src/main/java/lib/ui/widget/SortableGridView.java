/*
 * Grid view that reorders items by dragging a handle. A down event on an item's handle starts a
 * drag in onInterceptTouchEvent; the handle's view id comes from the adapter. onTouchEvent then
 * moves the adapter's drag position to an allowed item under the pointer, and ends the drag on up
 * or cancel. Near the top or bottom edge, moveDrag sets scrollDelta and queues DragHandler
 * messages. handleMessage then scrolls and calls moveDrag again, which repeats while the pointer
 * stays in the edge zone.
 */
package lib.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.GridView;
import android.widget.ListAdapter;

import app.locale.LocaleManager;
import lib.util.DragHandler;

public class SortableGridView extends GridView implements DragHandler.HandlerCallback {

	private DragHandler handler;
	private int handleId;

	private Rect hitRect = new Rect();
	private Rect handleRect = new Rect();

	private boolean attached;

	private boolean dragging;
	private int dragPosition;
	private int lastX;
	private int lastY;

	private int scrollZone;
	private int scrollDelta = 0;
	private int scrollStep = 0;

	public SortableGridView(Context context) {
		super(context);

		handler = new DragHandler(this);
	}

	@Override
	public void handleMessage(DragHandler sender, Message msg) {
		// Messages are ignored after detach, or once dragging or edge scrolling has stopped.
		if (sender == handler && attached && dragging && scrollDelta != 0) {

			// scrolling

			int pos = pointToPosition(0, scrollZone);
			// When no item sits at the top of the scroll zone, scrolling stops and no further
			// message is queued.
			if (pos != INVALID_POSITION) {
				View c = getChildAt(pos - getFirstVisiblePosition());
				if (c != null) {
					smoothScrollBy(scrollDelta, 90);
					moveDrag(lastX, lastY);
				}
			} else {
				scrollDelta = 0;
			}
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (!(adapter instanceof SortableAdapter)) {
			throw new RuntimeException("SortableAdapter is required");
		}

		super.setAdapter(adapter);

		handleId = ((SortableAdapter) adapter).getHandleId();

		// Example: if dpToPx gives 96 for 48, the edge zone is 48 pixels and each scroll step is
		// 32.
		scrollZone = LocaleManager.dpToPx(getContext(), 48) / 2;
		scrollStep = LocaleManager.dpToPx(getContext(), 48) / 3;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {

		SortableAdapter adapter = (SortableAdapter) getAdapter();

		if (adapter == null || !adapter.isDragEnabled()) {
			return super.onInterceptTouchEvent(event);
		}

		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			// find hit item
			int x = (int) event.getX();
			int y = (int) event.getY();

			int p = -1;

			// Children are checked from last to first. i plus the first visible position gives the
			// adapter position.
			for (int i = getChildCount() - 1; i >= 0; i--) {

				View v = getChildAt(i);
				v.getHitRect(hitRect);

				if (hitRect.contains(x, y)) {

					// find handle

					View handle = v.findViewById(handleId);
					if (handle == null) {
						break;
					}

					handle.getHitRect(handleRect);

					// A hit rect is relative to the view's parent. The handle's rect is therefore
					// shifted by each ancestor's left and top, up to and including the item view,
					// which puts it in grid coordinates.
					ViewParent vp = handle.getParent();
					while (vp != null) {

						if (!(vp instanceof View)) {
							break;
						}

						View vpv = (View) vp;

						vpv.getHitRect(hitRect);
						handleRect.offset(hitRect.left, hitRect.top);

						if (vp == v) {
							break;
						}

						vp = vp.getParent();
					}

					if (handleRect.contains(x, y)) {
						p = getFirstVisiblePosition() + i;
					}
					break;
				}
			}


			// test position

			dragging = false;
			scrollDelta = 0;

			if (p != -1 && adapter.isDraggable(p)) {
				// start dragging
				dragging = true;
				dragPosition = p;
				adapter.setDragPosition(dragPosition);
				adapter.onDragStart();
				invalidateViews();
				// Returning false leaves the down event to the children, while the drag state is
				// already set for onTouchEvent.
				return false;
			}
		}

		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// moving
		int x = (int) event.getX();
		int y = (int) event.getY();

		switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				lastX = x;
				lastY = y;
				moveDrag(x, y);
				break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				if (dragging) {

					// end drag
					dragging = false;
					// onDragEnd runs before the adapter's position is reset to -1, so it can still
					// read the final target.
					dragPosition = -1;
					scrollDelta = 0;

					SortableAdapter adapter = (SortableAdapter) getAdapter();
					if (adapter != null) {
						adapter.onDragEnd();
						adapter.setDragPosition(dragPosition);
					}

					invalidateViews();

					return true;
				}
				break;
		}

		return super.onTouchEvent(event);
	}

	private void moveDrag(int x, int y) {
		if (dragging) {

			SortableAdapter adapter = (SortableAdapter) getAdapter();
			if (adapter != null) {

				// Clamping keeps the hit test inside the grid and counts any pointer beyond an
				// edge as inside that edge's zone. Example with height 800 and zone 48: y 790
				// becomes 752 and scrolls down, and y 20 becomes 48 and scrolls up.
				y = Math.max(scrollZone, Math.min(y, getHeight() - scrollZone));

				int p = pointToPosition(x, y);
				// canMove receives the current target rather than the starting item, because
				// dragPosition changes with every accepted move.
				if (p != INVALID_POSITION && adapter.isDraggable(p)
						&& p != dragPosition
						&& adapter.canMove(dragPosition, p)) {
					dragPosition = p;
					adapter.setDragPosition(dragPosition);
					invalidateViews();
				}

				if (y >= getHeight() - scrollZone) {
					scrollDelta = scrollStep;
					// A move while in the zone posts a delayed message only if none is queued, so
					// at most one is pending.
					if (!handler.hasMessages(0)) {
						handler.sendEmptyMessageDelayed(0, 100);
					}

				} else if (y <= scrollZone) {
					scrollDelta = -scrollStep;
					if (!handler.hasMessages(0)) {
						handler.sendEmptyMessageDelayed(0, 100);
					}

				} else {
					scrollDelta = 0;
				}
			}
		}
	}


	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		attached = false;
	}
}

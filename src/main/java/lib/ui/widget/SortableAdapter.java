package lib.ui.widget;

/**
 * dragPosition -1 means no drag is in progress.
 */
public abstract class SortableAdapter extends RecyclingAdapter {

	private int dragPosition = -1;
	private boolean dragEnabled = true;

	/**
	 * Returns handle view id. This view must be owned by list item view.
	 */
	public abstract int getHandleId();

	/**
	 * true if this item can be dragged.
	 */
	public abstract boolean isDraggable(int position);

	/**
	 * true if this item can be moved at dragPosition.
	 */
	public abstract boolean canMove(int draggedPosition, int dragPosition);

	/**
	 * This method is called when dragging is started.
	 */
	public void onDragStart() {
	}

	/**
	 * This method is called when dragging is finished.
	 */
	public void onDragEnd() {
	}

	/**
	 * Position the dragged item is currently over; -1 when idle.
	 */
	public final int getDragPosition() {
		return dragPosition;
	}

	public final void setDragPosition(int dragPosition) {
		this.dragPosition = dragPosition;
	}

	public final boolean isDragEnabled() {
		return dragEnabled;
	}

	public final void setDragEnabled(boolean dragEnabled) {
		this.dragEnabled = dragEnabled;
	}

}

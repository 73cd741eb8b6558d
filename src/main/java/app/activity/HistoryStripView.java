/*
 * Shows up to ten history strings in one strip drawn by a TextStrip painter, which is given the
 * view's current size on every draw. The view keeps its own list of strings and hands it to the
 * painter after each change, then requests a redraw.
 */
package app.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import java.util.ArrayList;

import lib.shape.TextStrip;
import lib.ui.widget.WidgetUtils;
import app.locale.LocaleManager;

class HistoryStripView extends View {
	private final TextStrip painter;
	/**
	 * Own list of the strings; setItems, addItem and removeLast edit it and then pass it to the
	 * painter.
	 */
	private final ArrayList<String> items = new ArrayList<>();
	private final int padding;

	public HistoryStripView(Context context) {
		super(context);
		painter = new TextStrip(context);
		painter.resetLockRatio(true);
		painter.setDirty(true);
		padding = LocaleManager.dpToPx(context, 4);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float wid = getWidth();
		float hai = getHeight();
		// Leaves padding (4 dp) above and below the strip, so the strip follows any size change on
		// the next draw.
		painter.setBounds(0, padding, wid, hai - padding);
		painter.drawWithTransform(canvas);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		WidgetUtils.useSoftwareLayerIfAccelerated(this);
	}

	public ArrayList<String> getItems() {
		return painter.getStrings();
	}

	/** Sets list of strings related to history items */
	public void setItems(ArrayList<String> items) {
		// Copies the caller's entries into this list, so later changes to the caller's list are
		// not shown until setItems is called again.
		this.items.clear();
		this.items.addAll(items);
		painter.setStrings(this.items);
		postInvalidate();
	}

	public int getCount() {
		return items.size();
	}

	/** Adds an item unless 10 are already shown */
	public boolean addItem(String item) {
		// Returns false and changes nothing once the list holds 10 items.
		if(items.size() < 10) {
			items.add(item);
			painter.setStrings(items);
			postInvalidate();
			return true;
		}
		return false;
	}

	public void removeLast() {
		// On an empty list nothing is removed, but the painter is still given the list and a
		// redraw is requested.
		if(items.size() > 0)
			items.remove(items.size() - 1);
		painter.setStrings(items);
		postInvalidate();
	}

	public int getScrollPosition() {
		return painter.getAlpha();
	}

	void setScrollPosition(int index) {
		painter.setAlpha(index);
		postInvalidate();
	}

	public int getSelectedPosition() {
		return painter.getSpacing();
	}

	public void setSpacing(int index) {
		painter.setSpacing(index);
		postInvalidate();
	}
}

/*
 * A side panel that lists the layers of a LayerStack in a sortable list, with a header text above
 * and a row of two buttons below. The menu button only forwards the tap to the PanelListener; the
 * multi-select button toggles the layer adapter's selection mode and shows that mode in its
 * selected state. setVisible sets the LayerStack's adapter on the list when the panel is shown and
 * an empty adapter when it is hidden. As a result, the toggle and enableMultiSelect act only while
 * layers are listed.
 */
package app.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.iuarshi.android.photo.editor.R;

import lib.shape.LayerListAdapter;
import lib.shape.LayerStack;
import lib.ui.widget.SortableAdapter;
import lib.ui.widget.SortableListView;
import lib.ui.widget.WidgetUtils;
import app.locale.LocaleManager;

public class LayersPanel extends LinearLayout {
	private LayerStack layers;
	private ListView list;
	private ImageButton menuButton;
	private ImageButton multiSelectButton;
	/**
	 * Zero-row adapter with no draggable rows, set on the list while the panel is hidden.
	 */
	private SortableAdapter emptyAdapter;
	private PanelListener listener;

	public LayersPanel(Context context, LayerStack layers, PanelListener listener) {
		super(context);

		this.layers = layers;
		this.listener = listener;

		setOrientation(LinearLayout.VERTICAL);

		final int margin = LocaleManager.dpToPx(context, 12);

		TextView headerText = new TextView(context);
		headerText.setGravity(Gravity.CENTER_HORIZONTAL);
		// The header text size in pixels equals the 12 dp margin.
		WidgetUtils.setTextSizePx(headerText, margin);
		headerText.setText(LocaleManager.getString2(context, 95));
		addView(headerText);

		SortableListView listView = new SortableListView(context);
		WidgetUtils.setBackgroundCompat(listView, LocaleManager.getAssetDrawable(context, null));
		// An empty StateListDrawable selector and a transparent divider of zero height leave the
		// look of each row to the adapter's views.
		listView.setSelector(new StateListDrawable());
		listView.setDivider(new ColorDrawable(LocaleManager.getColor(context, android.R.color.transparent)));
		listView.setDividerHeight(0);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Weight 1 lets the list take the height left over after the header and the button row.
		params.weight = 1;
		addView(listView, params);
		list = listView;

		LinearLayout base = new LinearLayout(context);
		base.setOrientation(LinearLayout.HORIZONTAL);
		base.setPadding(0, LocaleManager.dpToPx(context, 4), 0, 0);
		addView(base);

		// Both buttons share these params with weight 1, so each takes half of the row's width.
		params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.weight = 1;

		menuButton = new ImageButton(context);
		menuButton.setImageDrawable(LocaleManager.getTintedIcon(context, R.drawable.ic_menu));
		menuButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LayersPanel.this.listener.onMenuClick(LayersPanel.this);
			}});
		base.addView(menuButton, params);

		multiSelectButton = new ImageButton(context);
		multiSelectButton.setImageDrawable(LocaleManager.getDrawable(context, R.drawable.ic_multiselection));
		multiSelectButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// While the empty adapter is set (panel hidden), a tap does nothing.
				if(list.getAdapter() instanceof LayerListAdapter) {
					LayerListAdapter a = (LayerListAdapter) list.getAdapter();
					a.setSelectionMode(!a.isSelectionMode());
					multiSelectButton.setSelected(a.isSelectionMode());
			}}});
		base.addView(multiSelectButton, params);

		emptyAdapter = new SortableAdapter() {
			@Override
			public int getCount() {
				return 0;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return convertView!=null? convertView : new TextView(parent.getContext());
			}

			@Override
			public int getHandleId() {
				return 0;
			}

			@Override
			public boolean isDraggable(int position) {
				return false;
			}

			@Override
			public boolean canMove(int from, int to) {
				return false;
			}
		};
	}

	public int getRecommendedWidth() {
		int wid = layers.getAdapter().getRowHeight(getContext());
		return wid;
	}

	/** Shows the panel with the current layers, or hides it */
	public void setVisible(boolean visible) {
		if(visible) {
			setVisibility(VISIBLE);
			final LayerListAdapter a = layers.getAdapter();
			// The adapter's selection mode is refreshed before the button state is copied from it,
			// so the button matches the mode each time the panel is shown.
			a.refreshSelectionMode();
			multiSelectButton.setSelected(a.isSelectionMode());
			list.setAdapter(a);

			final int selected = a.findSelectedIndex();
			// Row 0 is already at the top, so scrolling is needed only for a later selection; a
			// negative index from findSelectedIndex also skips it.
			if(selected > 0) {
				// runs when the View hierarchy is ready
				list.post(new Runnable() {
					@Override
					public void run() {
						// Runs from list.post so the visible positions are read after the list has
						// laid out its rows. Example: rows 0 to 9 visible gives displayed 9 and
						// offset 4, so selected row 12 is scrolled to start at row 8. The Math.max
						// calls keep every value at or above 0.
						int displayed = list.getLastVisiblePosition()-list.getFirstVisiblePosition();
						int offset = Math.max((Math.max(displayed, 0)) / 2, 0); // put the selected layer close to middle
						list.setSelection(Math.max(selected-offset, 0));
					}
				});
			}
		} else {
			setVisibility(GONE);
			// Removing the layer adapter while hidden also makes the multi-select toggle and
			// enableMultiSelect do nothing.
			list.setAdapter(emptyAdapter);
		}
	}

	/** Enables multi-selection mode */
	public void enableMultiSelect() {
		// Turns on selection mode only when more than one layer is selected and the list currently
		// has the layer adapter; it never turns the mode off.
		if(layers.getSelectedCount() > 1) {
			if(list.getAdapter() instanceof LayerListAdapter) {
				((LayerListAdapter) list.getAdapter()).setSelectionMode(true);
				multiSelectButton.setSelected(true);
			}
		}
	}

	/**
	 * Implemented by the panel's owner to handle taps on the menu button.
	 */
	public static interface PanelListener {
		public void onMenuClick(LayersPanel panel);
	}
}

/*
 * Shows a grid of saved colors, read from and written back to the app database as one
 * comma-separated string. Tapping a swatch dispatches its color, or removes it in delete mode; the
 * button under the grid switches delete mode. addColor puts a color at the front and refuses new
 * colors once 50 are stored. Writes are batched: every third change saves, and flushPresets saves
 * whatever is still pending.
 */
package lib.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import app.activity.BaseActivity;
import app.database.AppDatabase;
import lib.util.text.MessageBuilder;
import app.locale.LocaleManager;

import com.iuarshi.android.photo.editor.R;

import java.util.LinkedList;
import java.util.List;

class PresetPanel extends ActionItem {

	/**
	 * Holds the colors in display order and counts unsaved edits; preset is the database record,
	 * null until one is found or first saved.
	 */
	private static class PresetAdapter extends SortableAdapter {
		private final List<Integer> colors = new LinkedList<Integer>();
		private boolean deleteMode;
		AppDatabase.Preset preset;
		private int pendingChanges;

		public PresetAdapter() {
			// Only the first record named PRESET in the ColorPicker group is loaded; with none,
			// the list starts empty and a record is created on first save.
			for (AppDatabase.Preset p : AppDatabase.getInstance().getPresets("ColorPicker")) {
				if (p.name.equals("PRESET")) {
					preset = p;
					String[] tmp = preset.getString("colors", "").split(",");
					for (String str : tmp) {
						try {
							// Entries that fail to parse are printed and skipped, so one bad entry
							// does not lose the rest.
							this.colors.add(Integer.parseInt(str));
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}
					break;
				}
			}
		}

		public void savePreset() {
			if (pendingChanges > 0) {
				StringBuilder builder = new StringBuilder();
				for (Integer i : colors) {
					// Each value gets a trailing comma, e.g. "1,2,"; split drops the trailing
					// empty piece when the string is read back.
					builder.append(i + ",");
				}
				// Inserts a new record the first time, then updates the same record afterwards.
				if (preset == null) {
					preset = new AppDatabase.Preset();
					preset.name = "PRESET";
					preset.putString("colors", builder.toString());
					AppDatabase.getInstance().insertPreset("ColorPicker", preset);
				} else {
					preset.putString("colors", builder.toString());
					AppDatabase.getInstance().updatePreset(preset);
				}
				pendingChanges = 0;
			}
		}

		/**
		 * Saves on the third pending change, so at most two edits wait for flushPresets.
		 */
		private void markChanged() {
			pendingChanges++;
			if (pendingChanges >= 3) {
				savePreset();
			}
		}

		/**
		 * An existing color moves to the front instead of being added twice, e.g. adding B to [A,
		 * B, C] gives [B, A, C]; only a new color is refused when 50 are held.
		 */
		public boolean addColor(int color) {
			int count = colors.size();
			for (int i = 0; i < count; i++) {
				int c = colors.get(i);
				if (c == color) {
					colors.remove(i);
					colors.add(0, color);
					notifyDataSetChanged();
					markChanged();
					return true;
				}
			}
			if (colors.size() < 50) {
				colors.add(0, color);
				notifyDataSetChanged();
				markChanged();
				return true;
			}
			return false;
		}

		public void removeColor(int colorIndex) {
			colors.remove(colorIndex);
			notifyDataSetChanged();
			markChanged();
		}

		public boolean isDeleteMode() {
			return deleteMode;
		}

		public void setDeleteMode(boolean deleteMode) {
			if (deleteMode != this.deleteMode) {
				this.deleteMode = deleteMode;
				notifyDataSetChanged();
			}
		}

		public boolean toggleDeleteMode() {
			this.deleteMode = !this.deleteMode;
			notifyDataSetChanged();
			return this.deleteMode;
		}

		@Override
		public int getCount() {
			return colors.size();
		}

		@Override
		public Object getItem(int position) {
			return colors.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as id, so ids follow positions, not colors.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled view when given one; the cast relies on every view from this
			// adapter being an LColorCodeView.
			LColorCodeView colorView = (LColorCodeView) convertView;
			if (colorView == null) {
				Context context = parent.getContext();
				colorView = new LColorCodeView(context);
				colorView.setText("");
				colorView.setMinimumHeight(LocaleManager.dpToPx(context, 48));
			}
			// populate the view with data
			colorView.setColor((Integer) getItem(position));
			// Each bound view gets the current mode, so a mode change shows on all swatches after
			// notifyDataSetChanged.
			colorView.setDeleteMode(deleteMode);
			return colorView;
		}

		@Override
		public int getHandleId() {
			return 0;
		}

		@Override
		public boolean isDraggable(int position) {
			return false;
		}

		/**
		 * Moves the item at position1 to position2 by shifting the items between by one place,
		 * e.g. 1 to 3 in [A, B, C, D] gives [A, C, D, B]; equal positions change nothing and
		 * return false.
		 */
		@Override
		public boolean canMove(int position1, int position2) {
			boolean handled = false;
			if (position1 > position2) {
				Integer tmp = colors.get(position1);
				for (int i = position1; i > position2; i--) {
					colors.set(i, colors.get(i - 1));
				}
				colors.set(position2, tmp);
				handled = true;
			} else if (position1 < position2) {
				Integer tmp = colors.get(position1);
				for (int i = position1; i < position2; i++) {
					colors.set(i, colors.get(i + 1));
				}
				colors.set(position2, tmp);
				handled = true;
			}
			return handled;
		}
	};

	private ImageButton deleteButton;
	private SortableGridView gridView;
	private PresetAdapter adapter;

	public PresetPanel(Context context) {
		super(context);
		this.setOrientation(LinearLayout.VERTICAL);

		// create the grid view
		gridView = new SortableGridView(context);
		gridView.setColumnWidth(LocaleManager.dpToPx(context, 64));
		// Auto-fit with stretched 64 dp columns fills the width with as many whole columns as fit.
		gridView.setNumColumns(GridView.AUTO_FIT);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gridView.setHorizontalSpacing(0);
		gridView.setVerticalSpacing(0);
		// An empty state list gives the grid no selection highlight.
		gridView.setSelector(new StateListDrawable());
		gridView.setCacheColorHint(0);
		WidgetUtils.setFastScrollEnabledCompat(gridView, true);
		adapter = new PresetAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (adapter.isDeleteMode()) {
					adapter.removeColor(position);
				} else {
					int color = (Integer) adapter.getItem(position);
					dispatch(color);
				}
			}
		});
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		lp.weight = 1;
		this.addView(gridView, lp);

		deleteButton = new ImageButton(context);
		deleteButton.setImageDrawable(LocaleManager.getTintedIcon(context, R.drawable.ic_delete));
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button's selected state mirrors the new delete mode.
				v.setSelected(adapter.toggleDeleteMode());
			}
		});
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.RIGHT;
		lp.topMargin = LocaleManager.dpToPx(context, 4);
		this.addView(deleteButton, lp);
	}

	/**
	 * Adds the specified color to the list of preset colors. If the color already exists it is moved to the top.
	 * 
	 * @param color
	 *            the color to add
	 * @return <code>true</code> if the color was added, <code>false</code> if the list is full
	 */
	public boolean addColor(int color) {
		// Leaves delete mode first so the next tap on a swatch selects rather than deletes.
		exitDeleteMode();
		final Context context = getContext();
		if (!adapter.addColor(color)) {
			// The alert text is localized string 590 with the 50-color limit filled in; the cast
			// assumes the panel's context is a BaseActivity.
			MessageBuilder mb = new MessageBuilder(LocaleManager.getString2(context, 590));
			mb.put("max", "50");
			((BaseActivity) context).showAlert(mb.build(), null, null);
			return false;
		} else {
			// Posting defers the scroll until the grid has handled the data change, then shows the
			// new first item.
			gridView.post(new Runnable() {

				@Override
				public void run() {
					gridView.setSelection(0);
				}
			});
		}
		return true;
	}

	public void flushPresets() {
		// Writes pending changes even when fewer than three are queued.
		adapter.savePreset();
	}

	public void exitDeleteMode() {
		adapter.setDeleteMode(false);
		deleteButton.setSelected(false);
	}

	@Override
	public String getTitle() {
		return "Preset";
	}

	@Override
	public Drawable getIcon() {
		return null;
	}

	/**
	 * The preset grid keeps no current color, so reset and setLevel have nothing to sync.
	 */
	@Override
	public void reset() {
	}

	@Override
	public void setLevel(int level) {
	}

	@Override
	public String getSubtitle() {
		return "Preset";
	}
}

/*
 * Shows a popup of saved image sizes, stored as "Size.Image" presets in the app database. The user
 * can pick a size to pass to a callback, delete saved sizes, or save the current size. show builds
 * the views and wires their listeners to a SizeAdapter, which loads up to 30 presets with positive
 * sizes when it is constructed, keeps them sorted by width then height, and writes every add and
 * delete straight to the database. The delete button's selected state is the delete mode that the
 * grid's click listener reads, so the same tap either removes or selects an entry.
 */
package app.activity.image;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.activity.BaseActivity;
import app.database.AppDatabase;
import app.locale.LocaleManager;

import com.iuarshi.android.photo.editor.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import lib.util.text.MessageBuilder;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.SortableAdapter;
import lib.ui.widget.SortableGridView;
import lib.ui.widget.WidgetUtils;

public class PresetDialog2 {
	
	public interface PresetCallback {
		/**
		 * Called with the chosen width and height after the popup has already been dismissed.
		 */
		void onSizeSelected(int newW, int newH);
	}
	
	/**
	 * newW and newH are the current size offered for saving, and the add button is hidden if
	 * either is zero or negative. callback must not be null, because a grid tap calls it without a
	 * check.
	 */
	public static void show(final Context context, final int newW, final int newH, final PresetCallback callback) {
		final PopupBuilder popup = new PopupBuilder(context);
		popup.setButtonText(2, LocaleManager.getString2(context, 46));
		
		LinearLayout mainLayout = new LinearLayout(context);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		
		// caption
		LinearLayout captionLayout = new LinearLayout(context);
		captionLayout.setOrientation(LinearLayout.HORIZONTAL);
		mainLayout.addView(captionLayout);
		
		TextView txtView = new TextView(context);
		txtView.setGravity(Gravity.CENTER);
		txtView.setSingleLine(true);
		txtView.setEllipsize(TruncateAt.END);
		txtView.setTypeface(Typeface.DEFAULT_BOLD);
		txtView.setText(LocaleManager.getString2(context, 579));
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp2.weight = 1f;
		lp2.gravity = Gravity.CENTER_VERTICAL;
		captionLayout.addView(txtView, lp2);
		
		// Its selected state is the only record of delete mode; the click listener below toggles
		// it.
		final ImageButton delBtn = new ImageButton(context);
		delBtn.setImageDrawable(LocaleManager.getTintedIcon(context, R.drawable.ic_delete));
		captionLayout.addView(delBtn);
		
		// splitter
		ImageView spl = new ImageView(context);
		spl.setBackgroundColor(LocaleManager.getColor(context, R.color.accent));
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LocaleManager.dpToPx(context, 1));
		lp1.topMargin = LocaleManager.dpToPx(context, 4);
		mainLayout.addView(spl, lp1);
		
		// The constructor reads the presets from the database on this thread, so the list is
		// filled before the grid or the add-button check uses it.
		final SizeAdapter sizeAdapter = new SizeAdapter();
		
		SortableGridView sizeListView = new SortableGridView(context);
		sizeListView.setColumnWidth(LocaleManager.dpToPx(context, 120));
		sizeListView.setNumColumns(SortableGridView.AUTO_FIT);
		sizeListView.setStretchMode(SortableGridView.STRETCH_COLUMN_WIDTH);
		sizeListView.setHorizontalSpacing(0);
		sizeListView.setVerticalSpacing(0);
		// An empty StateListDrawable replaces the grid's default selector highlight, so each
		// item's own background is all that is drawn.
		sizeListView.setSelector(new StateListDrawable());
		sizeListView.setCacheColorHint(0);
		WidgetUtils.setFastScrollEnabledCompat(sizeListView, true);
		sizeListView.setAdapter(sizeAdapter);
		
		lp2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp2.weight = 1f;
		mainLayout.addView(sizeListView, lp2);
		
		sizeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// In delete mode a tap removes the entry from both the list and the database and
				// keeps the popup open. Otherwise the popup is dismissed first and then the chosen
				// size is passed on.
				if(delBtn.isSelected()) {
					sizeAdapter.removeAt(position);
				} else {
					popup.dismiss2();
					SizeAdapter.SizeEntry e = (SizeAdapter.SizeEntry) sizeAdapter.getItem(position);
					callback.onSizeSelected(e.width, e.height);
				}
			}
		});
		
		delBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delBtn.setSelected(!delBtn.isSelected());
			}
		});
		
		// add button
		LinearLayout addButtonLayout = new LinearLayout(context);
		addButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
		addButtonLayout.setGravity(Gravity.RIGHT);
		mainLayout.addView(addButtonLayout);
		
		int btnMinW = LocaleManager.dpToPx(context, 48);
		
		// The button is offered only for a positive size that is not already listed; for example,
		// 800x600 with 800x600 already saved shows no button.
		if((newW > 0 && newH > 0) && sizeAdapter.indexOf(newW, newH) < 0) {
			final Button addBtn = new Button(context);
			addBtn.setText("+ " + newW+ "x" + newH);
			addBtn.setMinimumWidth(btnMinW);
			addButtonLayout.addView(addBtn);
			
			addBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// addUnique checks for duplicates again, and the button is hidden only when a
					// row was actually stored. A failed insert or reaching the 30-entry limit
					// leaves it visible.
					if(sizeAdapter.addUnique(context, newW, newH)) {
						addBtn.setVisibility(View.GONE);
					}
				}
			});
		}
		
		popup.setCustomView(mainLayout);
		popup.setButtonListener(new PopupBuilder.ButtonListener() {
			@Override
			public void onButtonClick(PopupBuilder builder, int buttonId) {
				builder.dismiss2();
			}
		});
		popup.setDismissListener(new PopupBuilder.DismissListener() {
			@Override
			public void onDismiss2(PopupBuilder builder) {
				sizeAdapter.recycle();
			}
		});
		popup.setPercentSize(90, 90);
		popup.show();
	}
	
	/**
	 * Holds the in-memory copy of the presets. List order is display order, so grid positions are
	 * indexes into sizes.
	 */
	private static class SizeAdapter extends SortableAdapter {
		
		/**
		 * rowId ties an entry to its database row so that removeAt can delete that row.
		 */
		public static class SizeEntry implements Comparable {
			public long rowId;
			public int width;
			public int height;
			
			public SizeEntry(long rowId, int width, int height) {
				super();
				this.rowId = rowId;
				this.width = width;
				this.height = height;
			}
			
			/**
			 * Orders by width, then height: 640x480 sorts before 640x720, which sorts before
			 * 800x100. It returns 0 only when both width and height are equal, and rowId plays no
			 * part.
			 */
			public int compareSize(SizeEntry obj) {
				if(width < obj.width) {
					return -1;
				} else if(width > obj.width) {
					return 1;
				} else if(height < obj.height) {
					return -1;
				} else if(height > obj.height) {
					return 1;
				}
				return 0;
			}
			
			@Override
			public int compareTo(Object obj) {
				// The cast is unchecked, so sorting a list that holds anything other than
				// SizeEntry throws ClassCastException.
				return compareSize((SizeEntry) obj);
			}
		}
		
		private static class ItemHolder {
			public TextView label;
		}
		
		private ArrayList<SizeEntry> sizes;
		
		public SizeAdapter() {
			super();
			sizes = new ArrayList<SizeEntry>();
			
			AppDatabase db = AppDatabase.getInstance();
			sizes.clear();
			// Presets with a non-positive w or h are skipped and do not count toward the cap of
			// 30. The cap is applied in database order, before sorting.
			int maxNum = 30;
			int count = 0;
			for(AppDatabase.Preset item : db.getPresets("Size.Image")) {
				int w = item.getInt("w", 0);
				int h = item.getInt("h", 0);
				if(w > 0 && h > 0 && count < maxNum) {
					sizes.add(new SizeEntry(item.rowId, w, h));
					count++;
				}
			}
			// Sorting after loading makes the display order independent of the order the database
			// returns.
			Collections.sort(sizes);
		}
		
		@Override
		public int getHandleId() {
			return 0;
		}
		
		/**
		 * Dragging is turned off throughout (no handle, no draggable rows, no moves), so the
		 * sortable grid behaves like a plain grid.
		 */
		@Override
		public boolean isDraggable(int position) {
			return false;
		}
		
		@Override
		public boolean canMove(int dragPos, int dropPos) {
			return false;
		}
		
		@Override
		public int getCount() {
			return sizes.size();
		}
		
		@Override
		public Object getItem(int pos) {
			return sizes.get(pos);
		}
		
		@Override
		public long getItemId(int pos) {
			// Ids are positions, so an entry's id changes when an earlier entry is removed.
			return pos;
		}
		
		/**
		 * Linear scan that returns the index of the first exact width and height match, or -1.
		 */
		public int indexOf(int w, int h) {
			int i, n = sizes.size();
			SizeEntry e;
			for(i=0; i<n; i++) {
				e = sizes.get(i);
				if(e.width == w && e.height == h) {
					return i;
				}
			}
			return -1;
		}
		
		/**
		 * context must be a BaseActivity, or the cast for the alert throws. The limit of 30 is the
		 * same as the cap used when loading.
		 */
		public boolean canAdd(Context context) {
			int maxCount = 30;
			if(sizes.size() >= maxCount) {
				MessageBuilder mb = new MessageBuilder(LocaleManager.getString2(context, 587));
				mb.put("max", Integer.toString(maxCount));
				((BaseActivity) context).showAlert(mb.build(), null, null);
				return false;
			}
			return true;
		}
		
		public boolean addSize(Context context, int w, int h) {
			if(!canAdd(context)) {
				return false;
			}
			
			AppDatabase.Preset item = new AppDatabase.Preset();
			// The name is the current time in milliseconds; loading reads back only w and h.
			item.name = "" + (new Date()).getTime();
			item.putInt("w", w);
			item.putInt("h", h);
			AppDatabase db = AppDatabase.getInstance();
			long rowId = db.insertPreset("Size.Image", item);
			// A negative row id means the insert failed, and the list is left unchanged so it
			// never holds an entry without a row.
			if(rowId >= 0) {
				sizes.add(new SizeEntry(rowId, w, h));
				// Sorting again puts the new entry in its width-then-height place rather than at
				// the end.
				Collections.sort(sizes);
				notifyDataSetChanged();
				return true;
			}
			return false;
		}
		
		/**
		 * Same scan as indexOf. A duplicate returns false without touching the database or showing
		 * the limit alert.
		 */
		public boolean addUnique(Context context, int w, int h) {
			int i, n = sizes.size();
			SizeEntry e;
			for(i=0; i<n; i++) {
				e = sizes.get(i);
				if(e.width == w && e.height == h) {
					return false;
				}
			}
			return addSize(context, w, h);
		}
		
		public void removeAt(int pos) {
			// pos must be a valid index. The entry leaves the list before the database delete, and
			// the result of the delete is not checked.
			SizeEntry e = sizes.remove(pos);
			AppDatabase db = AppDatabase.getInstance();
			db.deletePreset(e.rowId);
			notifyDataSetChanged();
		}
		
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			Context context = parent.getContext();
			ItemHolder itemHolder;
			
			// Row views are built once and then reused; the ItemHolder tag holds the label so it
			// does not have to be looked up again.
			if(convertView == null) {
				LinearLayout layout = new LinearLayout(context);
				convertView = layout;
				layout.setOrientation(LinearLayout.HORIZONTAL);
				layout.setGravity(Gravity.CENTER_VERTICAL);
				int pad = LocaleManager.dpToPx(context, 4);
				layout.setPadding(pad, 0, pad, 0);
				layout.setBackgroundResource(R.drawable.widget_item_bg);
				
				TextView label = new TextView(context);
				label.setMinimumHeight(LocaleManager.dpToPx(context, 48));
				label.setGravity(Gravity.CENTER);
				LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				lp1.weight = 1f;
				layout.addView(label, lp1);
				
				itemHolder = new ItemHolder();
				itemHolder.label = label;
				convertView.setTag(itemHolder);
			} else {
				itemHolder = (ItemHolder) convertView.getTag();
			}
			
			SizeEntry e = sizes.get(pos);
			// Shows, for example, 1920 x 1080.
			itemHolder.label.setText(e.width + " x " + e.height);
			return convertView;
		}
		
	}
}

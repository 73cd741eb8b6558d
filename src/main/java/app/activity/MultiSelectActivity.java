/*
 * Hosts a grid of image files that the user can add, check, reorder and remove, with a button bar
 * and a banner beneath it. onCreate builds the grid, then the button bar, then the banner. Files
 * reach the grid from two places: the file browser's result under request code 90, and an
 * ACTION_SEND_MULTIPLE launch intent that is read once, on resume. Both go through
 * SelectionAdapter.addUris, which turns URIs into absolute paths and skips duplicates unless
 * replace mode is on. The adapter owns the item list, each item's checked flag and an opaque data
 * object, which an optional ItemStyler renders as a corner label. Subclasses supply the abstract
 * hooks and read results through protected accessors, which return empty values once onDestroy has
 * cleared the adapter.
 */
package app.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iuarshi.android.photo.editor.R;

import app.ads.AdBannerView;
import app.activity.image.MediaStoreLoader;
import app.locale.LocaleManager;
import lib.log.Logger;
import lib.util.text.MessageBuilder;
import lib.storage.FileUtils;
import lib.storage.ScreenUtils;
import lib.ui.widget.LCheckableRelativeLayout;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.SortableAdapter;
import lib.ui.widget.SortableGridView;
import lib.ui.widget.WidgetUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class MultiSelectActivity extends BaseActivity {
	private GridView gridView;
	private LinearLayout buttonBar;
	private ImageButton addButton;
	private ImageButton removeButton;
	private ImageButton selectAllButton;
	private AdBannerView adBanner;
	/**
	 * Set to null in onDestroy, which is why most accessors below test it before use.
	 */
	private SelectionAdapter adapter;
	/**
	 * Set on the first parseIntent run, so the launch intent's URIs are added at most once per
	 * activity instance.
	 */
	private boolean intentParsed = false;

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The column width is a third of the screen width, capped at 160dp. For example, 360dp
		// gives 360/3.2 = 112.5, cast to 112dp; 600dp gives 187.5, so the cap of 160 wins.
		int itemWidth = LocaleManager.dpToPx(this, (int) Math.min(ScreenUtils.getScreenSizeDp(this) / 3.2f, 160));
		ColorStateList tintColor = LocaleManager.getIconTintColor(this);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout baseLayout = (LinearLayout) inflater.inflate(R.layout.base_layout, null);
		setContentView(baseLayout);

		// grid view
		LinearLayout.LayoutParams gvlp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		gvlp.weight = 1;
		gridView = new SortableGridView(this);
		gridView.setColumnWidth(itemWidth);
		gridView.setNumColumns(GridView.AUTO_FIT);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gridView.setHorizontalSpacing(0);
		gridView.setVerticalSpacing(0);
		gridView.setSelector(new StateListDrawable());
		gridView.setCacheColorHint(Color.TRANSPARENT);
		WidgetUtils.setFastScrollEnabledCompat(gridView, true);
		ItemStyler adapterStyler = null;
		// refreshScreenLayout runs before the button bar exists, so createTextButton and
		// createImageButton cannot be called from it. The styler it returns, or null, is handed to
		// the adapter and cannot be changed later.
		ItemStyler rslStyler = refreshScreenLayout();
		if (rslStyler != null) {
			adapterStyler = rslStyler;
		}
		// The column width is passed as itemHeight, so it serves as both the cell height and the
		// thumbnail load size.
		adapter = new SelectionAdapter(this, itemWidth, adapterStyler);
		gridView.setAdapter(adapter);
		// The adapter is its own click listener, so each tap flips that item's checked flag.
		gridView.setOnItemClickListener(adapter);
		baseLayout.addView(gridView, gvlp);

		// include button bar
		buttonBar = new LinearLayout(this);
		buttonBar.setOrientation(LinearLayout.HORIZONTAL);
		baseLayout.addView(buttonBar);

		// add button
		Drawable plusDrawable = LocaleManager.getTintedDrawable(this,
				R.drawable.ic_plus, tintColor);
		addButton = createImageButton(plusDrawable);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openFilePicker();
			}
		});

		// remove button
		Drawable minusDrawable = LocaleManager.getTintedDrawable(this,
				R.drawable.ic_minus, tintColor);
		removeButton = createImageButton(minusDrawable);
		removeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeSelected();
			}
		});

		// select all button
		Drawable selectMultiDrawable = LocaleManager.getTintedDrawable(this,
				R.drawable.ic_select_multi, tintColor);
		selectAllButton = createImageButton(selectMultiDrawable);
		selectAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSelectAll();
			}
		});

		// update state
		show();
		updateButtons();

		// ad banner
		adBanner = new AdBannerView(this, 1);
		LinearLayout.LayoutParams ablp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		baseLayout.addView(adBanner, ablp);
	}

	/**
	 * Drag handles are shown only while drag is enabled; getView reads isDragEnabled each time it
	 * binds a cell.
	 */
	public void setMultiMode(boolean multiMode) {
		adapter.setDragEnabled(multiMode);
	}

	protected ItemStyler refreshScreenLayout() {
		return null;
	}

	/**
	 * Not null-guarded, so this is valid only between onCreate and onDestroy.
	 */
	protected final int getItemCount() {
		return adapter.getCount();
	}

	protected void removePaths(ArrayList<String> paths) {
		// Takes the given paths off the grid. It is a no-op once onDestroy has cleared the adapter.
		if (adapter != null) {
			adapter.removePaths(paths);
			updateButtons();
		}
	}

	protected void setReplaceMode(boolean replaceMode) {
		if (adapter != null) {
			adapter.setReplaceMode(replaceMode);
		}
	}

	protected boolean hasCheckedItems() {
		return (adapter != null ? adapter.hasCheckedItem() : false);
	}

	protected ArrayList<String> getPaths() {
		return (adapter != null ? adapter.getPaths() : new ArrayList<String>());
	}

	protected ArrayList<Object> getItemData() {
		return (adapter != null ? adapter.getItemData() : new ArrayList<Object>());
	}

	protected Object getFirstCheckedData() {
		return (adapter != null ? adapter.getFirstCheckedData() : null);
	}

	/**
	 * With checkedOnly true, only checked items get the new data; otherwise every item does.
	 * Nothing is redrawn here, so call refreshGrid afterwards to update the labels.
	 */
	protected void setItemData(boolean checkedOnly, Object data) {
		if (adapter != null) {
			adapter.setItemData(checkedOnly, data);
		}
	}

	/**
	 * invalidateViews re-runs getView for the visible cells, picking up changed checked flags or
	 * data without a data-set change.
	 */
	protected void refreshGrid() {
		gridView.invalidateViews();
	}

	/**
	 * Each new button is appended to the right end of the bar with weight 1, so all buttons share
	 * the width equally. buttonBar must already exist, which holds only after onCreate has built
	 * it.
	 */
	protected Button createTextButton(String text) {
		final Button button = new Button(this);
		button.setText(text);
		button.setSingleLine(true);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		lp.weight = 1;
		buttonBar.addView(button, lp);

		return button;
	}

	protected ImageButton createImageButton(Drawable imageDrawable) {
		final ImageButton button = new ImageButton(this);
		button.setImageDrawable(imageDrawable);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		lp.weight = 1;
		buttonBar.addView(button, lp);

		return button;
	}

	/**
	 * Request code 90 must match the check in onActivityResult, or the picked files are forwarded
	 * to onOtherActivityResult instead of being added.
	 */
	private void openFilePicker() {
		Intent intent = new Intent(this, FileBrowserActivity.class);
		intent.setAction("com.iuarshi.android.photo.editor.action.GET_CONTENT_MULTIPLE");
		intent.setType("image/*");
		intent.putExtra("Config", applyOrientationLock());
		startActivityWithFallback(null, intent, 90, 0);
	}

	private void removeSelected() {
		adapter.removeCheckedItems();
		updateButtons();
	}

	/**
	 * Remove and select-all are enabled only while the grid has items; the add button is never
	 * disabled here. After this, the isApiLevel17 hook is called.
	 */
	private void updateButtons() {
		boolean enabled = (adapter.getCount() > 0);
		removeButton.setEnabled(enabled);
		selectAllButton.setEnabled(enabled);
		isApiLevel17();
	}

	/**
	 * toggleAllChecked changes only the flags on the items, so invalidateViews is needed to redraw
	 * the check states.
	 */
	private void toggleSelectAll() {
		adapter.toggleAllChecked();
		gridView.invalidateViews();
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 90) {
			// Results from the file browser
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				// Results with no extras or no EXTRA_STREAM list add nothing and leave the buttons
				// as they are.
				if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
					ArrayList<Uri> uriList = extras.getParcelableArrayList(Intent.EXTRA_STREAM);
					adapter.addUris(this, uriList);
					updateButtons();
				}
			}
		} else {
			onOtherActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Only ACTION_SEND_MULTIPLE intents, matched without regard to case, contribute URIs. The flag
	 * is set before any reading, so a failed or empty intent is not retried.
	 */
	private void parseIntent() {
		if (!intentParsed) {
			// Parse the received intent
			intentParsed = true;
			Intent intent = getIntent();
			String action = intent.getAction();
			Logger.log(getClass(), "parseIntent: action=" + action);
			if (action != null && Intent.ACTION_SEND_MULTIPLE.equalsIgnoreCase(action)) {
				Bundle extras = intent.getExtras();
				if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
					ArrayList<Uri> uriList = extras.getParcelableArrayList(Intent.EXTRA_STREAM);
					adapter.addUris(this, uriList);
					updateButtons();
				}
			}
		}
	}

	@Override
	protected final void onResume() {
		super.onResume();
		applyFullscreen(AppSettings.isStatusBarShown());
		// If arePermissionsReady is false, parseIntent is skipped and intentParsed stays false, so
		// the intent is read on a later resume.
		if (arePermissionsReady()) {
			parseIntent();
		}
		hide();
		adBanner.updateAdState();
	}

	@Override
	protected final void onPause() {
		// The requestStoragePermissions hook and the banner pause both run before super.onPause.
		requestStoragePermissions();
		adBanner.onPause();
		super.onPause();
	}

	@Override
	protected final void onDestroy() {
		showPermissionDeniedDialog();
		// After this, adapter is null, so the guarded accessors return empty lists, false or null.
		if (adapter != null) {
			adapter.recycle();
			adapter = null;
		}
		adBanner.release();
		super.onDestroy();
	}

	//
	// item data / styling
	//
	private static class SelectableItem {
		public final String path;
		public final String fileName;
		/**
		 * Mirrors the cell's checked state. onItemClick writes it and getView reapplies it, so the
		 * state survives when a recycled view is bound to another position.
		 */
		public boolean checked;
		/**
		 * Opaque value that starts as the styler's getDefaultData or null and is replaced by
		 * setItemData. Only ItemStyler reads its meaning.
		 */
		public Object data;

		public SelectableItem(String path, String fileName, Object data) {
			this.path = path;
			this.fileName = fileName;
			this.checked = false;
			this.data = data;
		}
	}

	private static class SelectionAdapter extends SortableAdapter
			implements AdapterView.OnItemClickListener {
		private final ArrayList<SelectableItem> items = new ArrayList<SelectableItem>();
		private final MediaStoreLoader thumbLoader;
		private final ItemStyler styler;
		private final ColorStateList textColors;
		private final int itemHeight;
		/**
		 * When true, addUris appends every valid path, repeats included, and keeps the existing
		 * items. When false, a path already in the grid or repeated within the batch is added
		 * once.
		 */
		private boolean replaceMode = false;

		public SelectionAdapter(Context ctx, int itemHeight, ItemStyler styler) {
			thumbLoader = new MediaStoreLoader(ctx, itemHeight, itemHeight);
			thumbLoader.setPlaceholderColor(0);
			this.itemHeight = itemHeight;
			this.styler = styler;
			this.textColors = LocaleManager.getThemeColorStateList(ctx, R.attr.myListTextColor);
		}

		public void setReplaceMode(boolean replace) {
			replaceMode = replace;
		}

		/**
		 * A null uriList does nothing and shows no popup. Paths are collected first, then
		 * filtered, then appended, so the batch order is kept.
		 */
		public void addUris(Context ctx, ArrayList<Uri> uriList) {
			int insertedCount = 0;
			int invalidCount = 0;
			if (uriList != null) {
				ArrayList<String> paths = new ArrayList<String>();
				HashMap<String, Boolean> pathSet = new HashMap<String, Boolean>();
				for (Uri uri : uriList) {
					// A null URI or a URI with no scheme is skipped silently and does not count as
					// invalid.
					String scheme = (uri != null ? uri.getScheme() : null);
					if (scheme != null) {
						// convert the URI to file path
						String path;
						if (scheme.equals(ContentResolver.SCHEME_FILE)) {
							path = uri.getPath();
						} else {
							path = FileUtils.getPathSafely(ctx, uri);
							// Non-file URIs are resolved by FileUtils.getPathSafely. A null
							// result, or one that is not an absolute path starting with "/",
							// counts as invalid.
							if (path == null || !path.startsWith("/")) {
								path = null;
								++invalidCount;
							}
						}
						if (path != null) {
							paths.add(path);
							pathSet.put(path, true);
						}
					}
				}
				if (replaceMode) {
					// add all valid paths
					for (String path : paths) {
						SelectableItem item = new SelectableItem(
								path, new File(path).getName(),
								(styler != null ? styler.getDefaultData() : null));
						items.add(item);
						++insertedCount;
					}
				} else {
					// remove the ones existing in the list
					for (SelectableItem item : items) {
						// pathSet now holds only paths not yet in the grid.
						pathSet.remove(item.path);
					}
					// only add new unique items
					for (String path : paths) {
						// remove returns non-null only the first time a path is seen, which drops
						// repeats within the batch. Example: the grid holds /a.jpg and the batch
						// is [/a.jpg, /b.jpg, /b.jpg]; /a.jpg was already removed, /b.jpg is
						// added, and the second /b.jpg finds nothing, so one item is inserted.
						if (pathSet.remove(path) != null) {
							SelectableItem item = new SelectableItem(
									path, new File(path).getName(),
									(styler != null ? styler.getDefaultData() : null));
							items.add(item);
							++insertedCount;
						}
					}
				}

				// The grid is notified only when something was added, so a batch of duplicates
				// causes no redraw.
				if (insertedCount > 0) {
					notifyDataSetChanged();
				}

				if (invalidCount > 0) {
					PopupBuilder builder = new PopupBuilder(ctx);
					builder.setButtonText(0, LocaleManager.getString2(ctx, 43));
					MessageBuilder msgBuilder = new MessageBuilder(
							LocaleManager.getString2(ctx, 227));
					// The count replaces the "n" placeholder in the message template. For example,
					// two unresolvable URIs give n = 2.
					msgBuilder.put("n", "" + invalidCount);
					builder.setTitleAndMessage(null, msgBuilder.build());
					builder.setButtonListener(new PopupBuilder.ButtonListener() {
						@Override
						public void onButtonClick(PopupBuilder popup, int button_index) {
							popup.dismiss2();
						}
					});
					builder.show();
				}
			}
		}

		public void removeCheckedItems() {
			final int n = items.size();
			int removedCount = 0;
			// Walking backwards keeps the indices that are still unvisited valid after each remove
			// shifts the list.
			for (int pos = n - 1; pos >= 0; --pos) {
				if (items.get(pos).checked) {
					items.remove(pos);
					++removedCount;
				}
			}
			if (removedCount > 0) {
				notifyDataSetChanged();
			}
		}

		/**
		 * The given paths are copied into a set first, so each grid item costs one lookup. Every
		 * grid item with a matching path is removed, including repeated entries.
		 */
		public void removePaths(ArrayList<String> paths) {
			int removedCount = 0;
			HashMap<String, Boolean> uniquePathSet = new HashMap<String, Boolean>();
			for (String path : paths) {
				uniquePathSet.put(path, true);
			}
			final int n = items.size();
			for (int pos = n - 1; pos >= 0; --pos) {
				if (uniquePathSet.containsKey(items.get(pos).path)) {
					items.remove(pos);
					++removedCount;
				}
			}
			if (removedCount > 0) {
				notifyDataSetChanged();
			}
		}

		public boolean hasCheckedItem() {
			boolean foundChecked = false;
			for (SelectableItem item : items) {
				if (item.checked) {
					foundChecked = true;
					break;
				}
			}
			return foundChecked;
		}

		public ArrayList<String> getPaths() {
			ArrayList<String> paths = new ArrayList<String>();
			for (SelectableItem item : items) {
				paths.add(item.path);
			}
			return paths;
		}

		public ArrayList<Object> getItemData() {
			ArrayList<Object> datalist = new ArrayList<Object>();
			for (SelectableItem item : items) {
				datalist.add(item.data);
			}
			return datalist;
		}

		public Object getFirstCheckedData() {
			Object data = null;
			for (SelectableItem item : items) {
				if (item.checked) {
					data = item.data;
					break;
				}
			}
			return data;
		}

		public void setItemData(boolean checkedOnly, Object data) {
			if (checkedOnly) {
				for (SelectableItem item : items) {
					if (item.checked) {
						item.data = data;
					}
				}
			} else {
				for (SelectableItem item : items) {
					item.data = data;
				}
			}
		}

		/**
		 * If any item is checked, all become unchecked; otherwise all become checked. An empty
		 * list stays empty. No notify is sent, so the caller must redraw.
		 */
		public void toggleAllChecked() {
			boolean targetChecked = false;
			for (SelectableItem item : items) {
				if (item.checked) {
					targetChecked = true;
					break;
				}
			}
			targetChecked = !targetChecked;
			for (SelectableItem item : items) {
				item.checked = targetChecked;
			}
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they change whenever items are moved or removed.
			return position;
		}

		@Override
		public View getView(int position, View existingView, ViewGroup parent) {
			// create a new view?
			View view;
			ViewHolder holder;
			Context ctx = parent.getContext();
			// A new cell is built only when there is no view to recycle. Its children are stored
			// in a ViewHolder tag, so reused cells skip the lookups.
			if (existingView == null) {
				// create the checkable item
				LCheckableRelativeLayout divView = new LCheckableRelativeLayout(ctx);
				view = divView;
				// The same value is given to nameView's id below, linking the checkable layout to
				// its CheckedTextView.
				divView.setCheckableId(12345);
				view.setBackgroundResource(R.drawable.widget_item_bg);
				final int p1 = LocaleManager.dpToPx(ctx, 2);

				// item content holder
				LinearLayout innerLayout = new LinearLayout(ctx);
				innerLayout.setOrientation(LinearLayout.VERTICAL);
				AbsListView.LayoutParams palp = new AbsListView.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, itemHeight);
				innerLayout.setLayoutParams(palp);
				innerLayout.setPadding(p1, p1, p1, p1);
				innerLayout.setGravity(Gravity.CENTER);
				divView.addView(innerLayout);

				// thumbnail image
				ImageView thumbView = new ImageView(ctx);
				thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				LinearLayout.LayoutParams tvlp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				tvlp.weight = 1;
				innerLayout.addView(thumbView, tvlp);
				trackView(thumbView);

				// image file name
				CheckedTextView nameView = new CheckedTextView(ctx);
				nameView.setId(12345);
				nameView.setSingleLine(true);
				nameView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
				nameView.setGravity(Gravity.CENTER_HORIZONTAL);
				nameView.setClickable(false);
				nameView.setFocusable(false);
				nameView.setTextColor(textColors);
				// The name text takes its checked and pressed state from the parent cell, so
				// textColors can reflect selection.
				nameView.setDuplicateParentStateEnabled(true);
				innerLayout.addView(nameView);

				// move handle
				ImageView moveHandle = new ImageView(ctx);
				// getHandleId gives the move handle its id.
				moveHandle.setId(getHandleId());
				moveHandle.setImageDrawable(LocaleManager.getTintedIcon(ctx, R.drawable.ic_move_handle));
				moveHandle.setScaleType(ImageView.ScaleType.CENTER);
				final int moveHandleHeight = LocaleManager.dpToPx(ctx, 42);
				RelativeLayout.LayoutParams mhlp = new RelativeLayout.LayoutParams(
						moveHandleHeight, moveHandleHeight);
				mhlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				mhlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				divView.addView(moveHandle, mhlp);

				// item label / data
				TextView labelView = new TextView(ctx);
				labelView.setGravity(Gravity.CENTER_VERTICAL);
				final int lp = LocaleManager.dpToPx(ctx, 2);
				labelView.setPadding(lp, lp, lp, lp);

				RelativeLayout.LayoutParams lvlp = new RelativeLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				lvlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				lvlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				lvlp.topMargin = p1;
				lvlp.leftMargin = p1;
				divView.addView(labelView, lvlp);

				// save view holder
				holder = new ViewHolder();
				holder.container = innerLayout;
				holder.thumbnail = thumbView;
				holder.nameView = nameView;
				holder.moveHandle = moveHandle;
				holder.badge = labelView;
				view.setTag(holder);
			} else {
				// reuse the existing view
				view = existingView;
				holder = (ViewHolder) view.getTag();
			}

			// load item thumbnail
			LCheckableRelativeLayout divView = (LCheckableRelativeLayout) view;
			SelectableItem item = (SelectableItem) getItem(position);
			divView.setChecked(item.checked);
			thumbLoader.display(item.path, holder.thumbnail);
			holder.nameView.setText(item.fileName);

			// update move handle visibility
			if (isDragEnabled()) {
				holder.moveHandle.setVisibility(View.VISIBLE);

				// highlight the dragging position
				if (position == getDragPosition()) {
					int color = LocaleManager.getColor(ctx, R.color.common_dnd_bg);
					holder.moveHandle.setBackgroundColor(color);
					holder.container.setBackgroundColor(color);
				} else {
					int color = LocaleManager.getColor(ctx, R.color.common_dnd_handle_bg);
					holder.moveHandle.setBackgroundColor(color);
					// Clearing the background resets a recycled cell that was last drawn as the
					// drag position.
					holder.container.setBackgroundColor(0);
				}
			} else {
				holder.moveHandle.setVisibility(View.GONE);
			}

			// show the item label /data
			if (styler != null) {
				Object itemData = item.data;
				String label = styler.getLabel(itemData);
				if (label != null && label.length() > 0) {
					holder.badge.setText(label);
					holder.badge.setTextColor(styler.getTextColor(itemData));
					holder.badge.setBackgroundColor(styler.getBackgroundColor(itemData));
					holder.badge.setVisibility(View.VISIBLE);
				} else {
					holder.badge.setVisibility(View.GONE);
				}
			} else {
				holder.badge.setVisibility(View.GONE);
			}

			return view;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The view is toggled first, then its new state is copied into the item, so the model
			// matches what is drawn.
			LCheckableRelativeLayout divView = (LCheckableRelativeLayout) view;
			divView.toggle();
			((SelectableItem) getItem(position)).checked = divView.isChecked();
		}

		@Override
		protected void onRelease() {
			thumbLoader.clearCache();
		}

		@Override
		public boolean isDraggable(int position) {
			return true;
		}

		@Override
		public boolean canMove(int fromPosition, int toPosition) {
			// Moves the item to toPosition and shifts the items in between by one. Example: moving
			// from 4 to 1 turns [A,B,C,D,E] into [A,E,B,C,D]. Equal positions change nothing and
			// return false.
			boolean moved = true;
			if (fromPosition > toPosition) {
				// moved upward
				SelectableItem temp = items.get(fromPosition);
				for (int i = fromPosition; i > toPosition; --i) {
					items.set(i, items.get(i - 1));
				}
				items.set(toPosition, temp);
			} else if (fromPosition < toPosition) {
				// moved downward
				SelectableItem temp = items.get(fromPosition);
				for (int i = fromPosition; i < toPosition; ++i) {
					items.set(i, items.get(i + 1));
				}
				items.set(toPosition, temp);
			} else {
				moved = false;
			}
			return moved;
		}

		@Override
		public int getHandleId() {
			// getView assigns this id to the move handle view.
			return 10000;
		}

		private static class ViewHolder {
			public LinearLayout container;
			public ImageView thumbnail;
			public CheckedTextView nameView;
			public ImageView moveHandle;
			public TextView badge;
		}
	}

	/**
	 * Subclasses override only what they need. With the defaults, getLabel returns null, so no
	 * badge is shown and items start with null data.
	 */
	public abstract class ItemStyler {
		public int getTextColor(Object data) {
			return Color.BLACK;
		}

		public int getBackgroundColor(Object data) {
			// ARGB with alpha 0xAA, a semi-transparent white behind the badge text.
			return 0xAAFFFFFF;
		}

		public String getLabel(Object data) {
			return null;
		}

		public Object getDefaultData() {
			return null;
		}
	}

	//
	// navigation drawer
	//
	@Override
	public List<ItemInfo> getMenuItems() {
		return NavMenu.buildMenuItems((Context) this);
	}

	@Override
	public boolean handleCustomMenuItem(int id) {
		return NavMenu.handleMenuItem(this, id);
	}

	//
	// abstract methods
	//
	protected abstract void requestStoragePermissions();
	protected abstract void show();
	protected abstract void hide();
	protected abstract String applyOrientationLock();
	protected abstract void isApiLevel17();
	protected abstract void showPermissionDeniedDialog();
	/**
	 * Receives every activity result whose request code is not 90.
	 */
	protected abstract void onOtherActivityResult(int requestCode, int resultCode, Intent data);
}

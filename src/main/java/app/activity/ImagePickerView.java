/*
 * Shows the device's MediaStore images in a grid: first one cell per album, then, after a tap,
 * that album's images with a back cell in front. loadFolders runs queryFolders in the background,
 * and queryFolders rebuilds the parallel folders and folderImages lists from a single sorted
 * query. When the progress task is dismissed, the root or the listener's chosen album is handed to
 * the adapter. Taps open an album, pick an image or go back. Each change of shown album or sort
 * order, and each picked image, is reported to the PickerListener, and its exceptions are printed
 * and swallowed.
 */
package app.activity;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iuarshi.android.photo.editor.R;

import java.util.ArrayList;

import app.activity.image.MediaStoreLoader;
import app.locale.LocaleManager;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.PopupBuilder.ButtonListener;
import lib.ui.widget.PopupBuilder.ItemSelectListener;
import lib.ui.widget.ProgressTask;
import lib.ui.widget.RecyclingAdapter;
import lib.ui.widget.WidgetUtils;
import lib.storage.FileUtils;
import lib.storage.ScreenUtils;

/**
 * Grid of the images in the MediaStore, grouped into folders.
 * Folders are opened inline.
 */
public class ImagePickerView extends LinearLayout {

	/**
	 * Callbacks through which the host supplies the sort order and the album to reopen, and
	 * receives picks and album changes.
	 */
	public static interface PickerListener {

		/** Return current sort mode ("name:asc" / "time:desc" etc.). */
		public String getSortOrder();

		/** Called when a new sort mode is chosen. */
		public void onSortOrderChanged(String order);

		/** Called with the picked image. */
		public void onImagePicked(Uri uri, String preferredName);

		/** Called with the shown folder and its image count; name is null at the root. */
		public void onFolderSelected(String name, int count);

		/** Called when a folder is opened; name is "" for the root. */
		public void onFolderOpened(String name);

		/** Returns the name of the folder to open after loading, or an empty one for the root. */
		public String getSelectedFolder();

	}

	/**
	 * One grid cell: an album (isFolder, with the path of its first image used as thumbnail and
	 * the number of its images), an image (mediaId and path), or the back cell (isBack) that
	 * starts each album's list.
	 */
	private static class ImageItem {
		public final String mediaId;
		public final String path;
		public final String name;
		public final boolean isFolder;
		public final boolean isBack;
		/**
		 * The only mutable field; queryFolders increments it for each image added to the album.
		 */
		public int count;

		public ImageItem(String mediaId, String path, String name, boolean isFolder, boolean isBack) {
			this.mediaId = mediaId;
			this.path = path;
			this.name = name;
			this.isFolder = isFolder;
			this.isBack = isBack;
			this.count = 0;
		}

	}

	private final GridView grid;
	private final int thumbSize;
	/**
	 * Parallel lists: folders.get(i) is the album cell and folderImages.get(i) is its contents, so
	 * a tapped root position indexes both.
	 */
	private final ArrayList<ImageItem> folders = new ArrayList<ImageItem>();
	private final ArrayList<ArrayList<ImageItem>> folderImages = new ArrayList<ArrayList<ImageItem>>();
	private ImageListAdapter adapter;
	private PickerListener listener;
	/**
	 * Stops loadFolders from querying again; reset and a new sort order clear it.
	 */
	private boolean loaded = false;
	/**
	 * Last sort key read from the listener or chosen in the menu; an unknown or empty key sorts by
	 * modification time, newest first.
	 */
	private String sortOrder = "";
	/** Primary content is root list of folders (true) or list of images of a single folder (false). */
	private boolean atRoot = true;

	/**
	 * First visible root position, saved when an album is opened and restored by goBack.
	 */
	private int scrollPosition = 0;

	public ImagePickerView(Context context) {
		super(context);

		// Cell edge is the screen size in dp divided by 3.2 and capped at 160 dp, then converted
		// to pixels; for example, a 400 dp screen gives 125 dp.
		thumbSize = LocaleManager.dpToPx(context, (int)Math.min((ScreenUtils.getScreenSizeDp(context) / 3.20F), 160));

		this.setOrientation(LinearLayout.VERTICAL);
		this.setGravity(Gravity.CENTER_HORIZONTAL);

		grid = new GridView(context);
		grid.setColumnWidth(thumbSize);
		grid.setNumColumns(GridView.AUTO_FIT);
		grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		grid.setHorizontalSpacing(0);
		grid.setVerticalSpacing(0);
		grid.setSelector(new StateListDrawable());
		grid.setCacheColorHint(0);
		grid.setMinimumHeight(thumbSize * 3);
		WidgetUtils.setFastScrollEnabledCompat(grid, true);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final Adapter adapter = (Adapter)parent.getAdapter();
				ImageItem item = (ImageItem)adapter.getItem(position);
				if(item != null) {
					if(item.isFolder) {
						// position indexes folderImages directly because album cells appear only
						// at the root, in the same order as folders.
						scrollPosition = grid.getFirstVisiblePosition();
						atRoot = false;
						ImagePickerView.this.adapter.setItems(folderImages.get(position));
						// Posted so the scroll to the top happens after the grid has taken the new
						// items.
						grid.post(new Runnable() {

							@Override
							public void run() {
								grid.setSelection(0);
							}
						});
						notifyFolderSelected(item.name, item.count);
						notifyFolderOpened(item.name);
					} else {
						pickImage(item);
					}
				}
			}
		});
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		param.weight = 1;
		addView(grid, param);

		adapter = new ImageListAdapter(context, thumbSize);
		grid.setAdapter(adapter);
	}

	public void setOnEventListener(PickerListener listener) {
		this.listener = listener;
	}

	private void pickImage(ImageItem item) {
		// Nothing happens without a listener, and that includes the back cell.
		if(listener != null) {
			if(item.isBack) {
				goBack();
			} else {
				try {
					// The image URI is built from its MediaStore _ID; item.path goes to the
					// listener as the preferred name.
					Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, item.mediaId);
					listener.onImagePicked(uri, item.path);
				} catch(Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reports the shown folder and its image count to the listener.
	 */
	private void notifyFolderSelected(String folder, int count) {
		if(listener != null) {
			try {
				listener.onFolderSelected(folder, count);
			} catch(Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the index in folders whose name equals the listener's selected album. It returns -1,
	 * which means the root, when there is no listener, the call fails, the name is empty or
	 * nothing matches.
	 */
	private int indexOfSelectedFolder() {
		if(listener == null)
			return -1;
		String selected = null;
		try {
			selected = listener.getSelectedFolder();
		} catch(Throwable e) {
			e.printStackTrace();
			return -1;
		}
		if(selected == null || selected.length() <= 0)
			return -1;

		for(int i = 0; i < folders.size(); i++) {
			if(folders.get(i).name.equals(selected))
				return i;
		}
		return -1;
	}

	/**
	 * Reports the opened folder to the listener; the name is empty at the root.
	 */
	private void notifyFolderOpened(String name) {
		if(listener != null) {
			try {
				listener.onFolderOpened(name);
			} catch(Throwable e) {
				e.printStackTrace();
			}
		}
	}

	public void reset() {
		loaded = false;
	}

	/**
	 * Queries once until reset or a sort change clears loaded; the query runs off the UI thread,
	 * and the grid is updated only in the dismiss listener, after the query ends.
	 */
	public void loadFolders() {
		if(!loaded) {
			loaded = true;

			ProgressTask progress = new ProgressTask(getContext());
			progress.setDismissListener(new ProgressTask.OnTaskDismissListener() {

				@Override
				public void onDismissed(ProgressTask task) {
					// The listener's album is looked up only now, against the freshly built
					// folders list.
					int selected = indexOfSelectedFolder();
					if(selected < 0) {
						atRoot = true;
						scrollPosition = 0;
						adapter.setItems(folders);
						notifyFolderSelected(null, 0);
					} else {
						// Open the folder named by the listener.
						atRoot = false;
						scrollPosition = 0;
						adapter.setItems(folderImages.get(selected));
						ImageItem folder = folders.get(selected);
						notifyFolderSelected(folder.name, folder.count);
					}
				}
			});
			progress.runInBackground(new Runnable() {

				@Override
				public void run() {
					queryFolders();
				}
			});
		}
	}

	/** @return true if a folder was open and the root is shown again. */
	public boolean goBack() {
		// At the root there is nothing to go back to, so false lets the caller handle the back
		// action itself.
		if(!atRoot) {
			atRoot = true;
			adapter.setItems(folders);
			// Restoring the saved root scroll is posted so it applies after the adapter swap is
			// laid out.
			grid.post(new Runnable() {

				@Override
				public void run() {
					grid.setSelection(scrollPosition);
					scrollPosition = 0;
				}
			});
			notifyFolderSelected(null, 0);
			notifyFolderOpened("");
			return true;
		}
		return false;
	}

	void release() {
		if(adapter != null) {
			adapter.recycle();
			adapter = null;
		}
	}

	/**
	 * Synchronized so two background loads cannot clear and fill the shared lists at the same
	 * time.
	 */
	private synchronized void queryFolders() {
		// //////////////////////////////////////////////////////////// // //
		//                     Query Images From MediaStore              // //
		// //////////////////////////////////////////////////////////// // //
		if(listener != null) {
			try {
				// If the listener throws, the previous sortOrder is kept.
				sortOrder = listener.getSortOrder();
			} catch(Throwable e) {
				e.printStackTrace();
			}
		}
		String sortField;
		if("name:asc".equals(sortOrder))
			sortField = MediaStore.Images.Media.DISPLAY_NAME + " ASC";
		else if("name:desc".equals(sortOrder))
			sortField = MediaStore.Images.Media.DISPLAY_NAME + " DESC";
		else if("time:asc".equals(sortOrder))
			sortField = MediaStore.Images.ImageColumns.DATE_MODIFIED + " ASC";
		else if("time:desc".equals(sortOrder))
			sortField = MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC";
		else if("time-taken:asc".equals(sortOrder))
			// Without a date taken, the modification time (in ms) is used.
			sortField = "CASE WHEN IFNULL(datetaken,0) <= 0 THEN " + MediaStore.Images.ImageColumns.DATE_MODIFIED + "*1000 ELSE datetaken END ASC";
		else if("time-taken:desc".equals(sortOrder))
			sortField = "CASE WHEN IFNULL(datetaken,0) <= 0 THEN " + MediaStore.Images.ImageColumns.DATE_MODIFIED + "*1000 ELSE datetaken END DESC";
		else if("size:asc".equals(sortOrder))
			sortField = MediaStore.Images.Media.SIZE + " ASC";
		else if("size:desc".equals(sortOrder))
			sortField = MediaStore.Images.Media.SIZE + " DESC";
		else
			sortField = MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC";

		// The adapter holds its own array copy, so clearing here does not change what the grid
		// shows until setItems runs again.
		folders.clear();
		folderImages.clear();
		Cursor cursor = null;
		try {
			String[] projection = new String[] {
				BaseColumns._ID,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
				MediaStore.Images.Media.DATA,
			};
			// Sort by folder primary (folder list is alphabetical),
			// then by the user's chosen order inside each folder.
			String orderBy = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " ASC," + sortField;
			// No selection is given, so every external image is returned, ordered by album name
			// first so that each album's rows arrive together.
			cursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, orderBy);
			if(cursor != null) {
				int idColumn = cursor.getColumnIndexOrThrow(BaseColumns._ID);
				int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				int albumColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
				ImageItem folder = null;
				ArrayList<ImageItem> imageList = null;
				int unnamedCount = 0;
				while(cursor.moveToNext()) {
					String mediaId = cursor.getString(idColumn);
					String path = cursor.getString(dataColumn);
					if(path == null)
						continue;
					String album = cursor.getString(albumColumn);
					// Each image with no album name gets its own numbered name, so it becomes a
					// separate album holding one image.
					if(album == null) {
						unnamedCount += 1;
						album = "??? #" + unnamedCount;
					}
					// A new album starts whenever the name differs from the previous row's; this
					// grouping relies on the album-first ordering above.
					if(folder == null || !folder.name.equals(album)) {
						// Detected a new folder.
						folder = new ImageItem("", path, album, true, false);
						imageList = new ArrayList<ImageItem>();
						// Each album list begins with the back cell at position 0.
						imageList.add(new ImageItem("", "", "", false, true));
						folders.add(folder);
						folderImages.add(imageList);
					}
					imageList.add(new ImageItem(mediaId, path, "", false, false));
					folder.count += 1;
				}
			}
		} catch(Exception e) {
			// On failure, the lists keep whatever was gathered before the error.
			e.printStackTrace();
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
	}

	public void showSortMenu() {
		Context context = getContext();
		final String[] keys = new String[] { "name:asc", "name:desc", "time:asc", "time:desc", "time-taken:asc", "time-taken:desc", "size:asc", "size:desc", };
		String[] names = new String[] {
			LocaleManager.getString2(context, 194),
			LocaleManager.getString2(context, 195),
			LocaleManager.getString2(context, 196),
			LocaleManager.getString2(context, 197),
			LocaleManager.getString2(context, 198),
			LocaleManager.getString2(context, 199),
			LocaleManager.getString2(context, 200),
			LocaleManager.getString2(context, 201),
		};
		// Falls back to index 3, the same time:desc ordering that queryFolders uses for an unknown
		// key.
		int current = 3; // default: time:desc
		for(int i = 0; i < keys.length; i++) {
			if(keys[i].equals(sortOrder)) {
				current = i;
			}
		}
		PopupBuilder dlg = new PopupBuilder(context);
		dlg.setTitleAndMessage(LocaleManager.getString2(context, 193), null);
		dlg.setButtonText(2, LocaleManager.getString2(context, 46));
		dlg.setItems(names);
		dlg.setSelectedItem(current);
		// The only button just closes the menu.
		dlg.setButtonListener(new ButtonListener() {

			@Override
			public void onButtonClick(PopupBuilder dialog, int which) {
				dialog.dismiss2();
			}
		});
		dlg.setItemListener(new ItemSelectListener() {

			@Override
			public void onItemSelected(PopupBuilder dialog, int which) {
				dialog.dismiss2();
				String newOrder = keys[which];
				// Choosing the current order again does nothing; a new order is stored, reported
				// and triggers a fresh query.
				if(!newOrder.equals(sortOrder)) {
					sortOrder = newOrder;
					if(listener != null) {
						try {
							listener.onSortOrderChanged(sortOrder);
						} catch(Throwable e) {
							e.printStackTrace();
						}
					}
					// loaded must be cleared first, or loadFolders would skip the query.
					loaded = false;
					loadFolders();
				}
			}
		});
		dlg.show();
	}

	private static class ImageListAdapter extends RecyclingAdapter {

		private ImageItem[] items;
		private final MediaStoreLoader loader;
		private int thumbSize;

		public ImageListAdapter(Context context, int thumbSize) {
			loader = new MediaStoreLoader(context, thumbSize, thumbSize);
			// Cells show a transparent placeholder until their thumbnail is loaded.
			loader.setPlaceholderColor(0);
			this.thumbSize = thumbSize;
			this.items = new ImageItem[0];
		}

		/**
		 * Copies the list into an array, so later changes to the list are not seen until this is
		 * called again; null shows an empty grid.
		 */
		public void setItems(ArrayList<ImageItem> items) {
			if(items != null) {
				this.items = items.toArray(new ImageItem[items.size()]);
			} else {
				this.items = new ImageItem[0];
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Object getItem(int pos) {
			// Positions past the end yield null, which getView draws as an empty cell.
			return pos < items.length ? items[pos] : null;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Context context = parent.getContext();
			final ViewHolder holder;
			// New cells are built in code: a thumbnail filling the cell above a one-line label,
			// with both views kept in a ViewHolder tag for reuse.
			if(convertView == null) {
				LinearLayout layout = new LinearLayout(context);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, thumbSize));
				layout.setBackgroundResource(R.drawable.widget_item_bg);
				layout.setPadding(2, 2, 2, 2);
				layout.setGravity(Gravity.CENTER);

				ImageView thumb = new ImageView(context);
				thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
				LinearLayout.LayoutParams imageLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				imageLayout.weight = 1;
				layout.addView(thumb, imageLayout);
				trackView(thumb);

				TextView label = new TextView(context);
				label.setSingleLine(true);
				label.setEllipsize(TextUtils.TruncateAt.MIDDLE);
				label.setGravity(Gravity.CENTER_HORIZONTAL);
				layout.addView(label);

				holder = new ViewHolder();
				holder.thumb = thumb;
				holder.label = label;
				convertView = layout;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			ImageItem item = (ImageItem)getItem(position);
			if(item == null) {
				loader.showDrawable(holder.thumb, null);
				holder.label.setText(" ");
			} else if(item.isBack) {
				holder.thumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				loader.showDrawable(holder.thumb, LocaleManager.getTintedIcon(context, R.drawable.ic_backward));
				holder.label.setText(" ");
			} else {
				// The scale type is set on each bind because a recycled cell may have shown the
				// back icon with CENTER_INSIDE.
				holder.thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
				loader.display(item.path, holder.thumb);
				// Albums show their name and image count; images show their file name without its
				// extension.
				if(item.isFolder) {
					holder.label.setText(item.name + "(" + item.count + ")");
				} else {
					String fileName = FileUtils.getFileName(item.path);
					holder.label.setText(FileUtils.removeExtension(fileName));
				}
			}
			return convertView;
		}

		@Override
		protected void onRelease() {
			// Drops the loader's cached thumbnails when the adapter is released.
			loader.clearCache();
		}

		private static class ViewHolder {

			public ImageView thumb;
			public TextView label;
		}
	}
}

package app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.iuarshi.android.photo.editor.R;

import java.util.ArrayList;
import java.util.List;

import app.locale.LocaleManager;

/**
 * The puzzle crop: an ImagePuzzleCropView showing the image it was sent (SEND or VIEW) under its
 * grid, whose mode is the title. Once an image is loaded, a tap on the title sets the grid and
 * the menu saves the cells.
 */
public class ToolPuzzleCropActivity extends BaseActivity {

	private ImagePuzzleCropView puzzleView;
	private boolean parsed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		puzzleView = new ImagePuzzleCropView(this);
		// One eighth of the cache size, e.g. 67,108,864 gives a limit of 8,388,608.
		puzzleView.setMaxPixels(DeviceInfo.getCacheSizeBytes(this) / 8);
		setContentView(puzzleView);
		setTitleText(puzzleView.getModeText());
		setActionEnabled(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The intent is read once. A resume before the permissions are ready leaves parsed false,
		// so a later resume tries again.
		if (!parsed && arePermissionsReady()) {
			parsed = true;
			Intent intent = getIntent();
			// SEND carries the image in EXTRA_STREAM and VIEW carries it in the data Uri. With no
			// Uri, nothing is loaded.
			Uri uri = Intent.ACTION_SEND.equals(intent.getAction())
					? (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM) : intent.getData();
			if (uri != null) {
				puzzleView.loadImageInBackground(uri);
			}
		}
	}

	@Override
	protected void onDestroy() {
		puzzleView.clearImage();
		super.onDestroy();
	}

	/**
	 * The title shows the grid; a tap on it, once an image is loaded, sets the grid.
	 */
	@Override
	protected void onTitleAction() {
		puzzleView.showSettingsDialog(new Runnable() {
			@Override
			public void run() {
				setTitleText(puzzleView.getModeText());
			}
		});
	}

	@Override
	public List<ItemInfo> getMenuItems() {
		List<ItemInfo> items = new ArrayList<ItemInfo>();
		items.add(new ItemInfo(2, R.drawable.ic_menu_save, LocaleManager.getString2(this, 329)));
		return items;
	}

	@Override
	public boolean handleCustomMenuItem(int id) {
		if (id == 2) {
			puzzleView.showSaveDialog();
		}
		// Returns true only for the save item, so other ids are left to the caller.
		return id == 2;
	}
}

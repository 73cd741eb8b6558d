package app.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iuarshi.android.photo.editor.R;

import java.util.List;

import app.analytics.RemoteConfig;
import app.application.ActivityTracker;
import app.backup.LBackupAgent;
import app.billing.PurchaseManager;
import app.locale.LocaleManager;
import lib.error.CodedException;
import lib.storage.ScreenUtils;
import lib.ui.widget.DismissManager;
import lib.ui.widget.DropDownPopup;
import lib.ui.widget.TitleBar;

/**
 * Base of every screen: a title bar (back, title or centre view, drawer menu) above a content
 * container, the alerts, activity results handed to callbacks, permissions and the status bar.
 */
public class BaseActivity extends AppCompatActivity {

	/**
	 * Receives the result of one startActivityForCallback call, once.
	 */
	public interface ResultCallback {
		void onResult(int resultCode, Intent data);
	}

	private final DismissManager lifecycleHelper = new DismissManager();
	private final SparseArray<ResultCallback> resultCallbacks = new SparseArray<ResultCallback>();
	/**
	 * Counts up from 0x7000 per instance. The support FragmentActivity only takes request codes
	 * that fit in 16 bits, which leaves 36864 calls (0x7000 to 0xFFFF).
	 */
	private int nextCallbackRequest = 0x7000;
	private TitleBar titleBar;
	private TextView titleView;
	private FrameLayout contentContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The first activity runs the app's one-time init (locale, database, crash handler ...).
		ActivityTracker.getInstance().onActivityCreated(this, false);
		// Set before buildFrame, so the title bar and title view are created with this theme.
		setTheme("light".equals(AppSettings.getTheme()) ? R.style.LTheme_Light : R.style.LTheme);
		buildFrame();
		// Hardware acceleration is used only when the screen, the device and the memory-based
		// setting all allow it.
		if (supportsHardwareAccel() && ScreenUtils.supportsHardwareAcceleration()
				&& AppSettings.isHardwareAccelerated(DeviceInfo.getMemoryClassMb(this))) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
	}

	@Override
	protected void onDestroy() {
		ActivityTracker.getInstance().onActivityDestroyed(this);
		// Closes what the helper holds before the activity is torn down.
		lifecycleHelper.dismissAll();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		lifecycleHelper.resume();
		RemoteConfig.fetchConfig();
	}

	@Override
	protected void onPause() {
		lifecycleHelper.pause();
		// Asks for a backup of what changed while the screen was in front.
		LBackupAgent.notifyDataChanged(this);
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		reloadSettings();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		logScreenMetrics();
	}

	// ////////////////////////////////////////////////////// Layout

	/**
	 * Builds the title bar and the content container; the screen's own view goes below the bar.
	 */
	private void buildFrame() {
		titleBar = new TitleBar(this);
		titleBar.getBackButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		titleView = new TextView(this);
		titleView.setSingleLine(true);
		titleView.setGravity(Gravity.CENTER_VERTICAL);
		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onTitleAction();
			}
		});
		titleBar.setCenterView(titleView);
		titleBar.getActionButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMenu(v);
			}
		});
		contentContainer = new FrameLayout(this);
	}

	@Override
	public void setContentView(View view) {
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		// Read only once, here. A screen whose menu list becomes non-null later keeps a disabled
		// menu button.
		titleBar.setActionButtonEnabled(getMenuItems() != null);
		root.addView(titleBar);
		// The screen's view fills the container, and the container takes all the height below the
		// title bar (height 0, weight 1).
		contentContainer.addView(view, new FrameLayout.LayoutParams(-1, -1));
		root.addView(contentContainer, new LinearLayout.LayoutParams(-1, 0, 1.0f));
		super.setContentView(root);
	}

	public void initLayout(boolean backEnabled) {
		titleBar.setBackButtonEnabled(backEnabled);
	}

	public FrameLayout getContentContainer() {
		return contentContainer;
	}

	public void setTitleText(String text) {
		titleView.setText(text);
		// Set again so the title text replaces a view placed by setTitleCenterView.
		titleBar.setCenterView(titleView);
	}

	public void setTitleCenterView(View view) {
		// A view can have only one parent, so it leaves its old one first.
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		titleBar.setCenterView(view);
	}

	/**
	 * Enables the screen's title action: a tap on the title runs onTitleAction.
	 */
	public void setActionEnabled(boolean enabled) {
		titleView.setEnabled(enabled);
	}

	protected void onTitleAction() {
	}

	public boolean isPortrait() {
		return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * False hides the status bar; true shows it again.
	 */
	public void applyFullscreen(boolean statusBarShown) {
		if (statusBarShown) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	public DismissManager getLifecycleHelper() {
		return lifecycleHelper;
	}

	/**
	 * Called before another activity finishes this one, so it can close what it holds.
	 */
	public void onPrepareDestroy() {
		lifecycleHelper.dismissAll();
	}

	// ////////////////////////////////////////////////////// Drawer menu

	/**
	 * The drawer's items (id, icon, label), or null for a screen without a menu.
	 */
	public List<ItemInfo> getMenuItems() {
		return null;
	}

	public boolean handleCustomMenuItem(int id) {
		return false;
	}

	private void showMenu(View anchor) {
		List<ItemInfo> items = getMenuItems();
		if (items == null) {
			return;
		}
		DropDownPopup.MenuItem2[] menu = new DropDownPopup.MenuItem2[items.size()];
		for (int i = 0; i < menu.length; i++) {
			// ItemInfo holds the item's id in width and its icon in height.
			menu[i] = new DropDownPopup.MenuItem2(items.get(i).width, items.get(i).label);
		}
		DropDownPopup popup = new DropDownPopup(this);
		// The popup is 200 dp wide; a picked id goes to handleCustomMenuItem.
		popup.showMenu(menu, LocaleManager.dpToPx(this, 200), new DropDownPopup.OnMenuItemClickListener() {
			@Override
			public void onItemClick(DropDownPopup dropDown, int id) {
				handleCustomMenuItem(id);
			}
		});
		popup.showAligned(anchor, 0, 0);
	}

	// ////////////////////////////////////////////////////// Hooks

	protected boolean requiresStoragePermission() {
		return true;
	}

	protected boolean supportsHardwareAccel() {
		return true;
	}

	/**
	 * Called when the screen's metrics change (rotation, window size).
	 */
	public void logScreenMetrics() {
	}

	/**
	 * Called when the screen comes back from another one, whose settings may have changed.
	 */
	public void reloadSettings() {
	}

	// ////////////////////////////////////////////////////// Alerts

	public void showAlert(String message, String subMessage, CodedException e) {
		BugReport.showErrorDialog(this, message, subMessage, e);
	}

	public void showAlertResId(int messageId, String subMessage, CodedException e) {
		showAlert(LocaleManager.getString(this, messageId), subMessage, e);
	}

	/**
	 * Can be called from any thread: the alert is shown on the UI thread.
	 */
	public void postAlert(final String message, final String subMessage, final CodedException e) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showAlert(message, subMessage, e);
			}
		});
	}

	public void postAlertResId(final int messageId, final String subMessage, final CodedException e) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showAlertResId(messageId, subMessage, e);
			}
		});
	}

	// ////////////////////////////////////////////////////// Activities

	/**
	 * Starts the intent for a result. Where no app takes it, a source key offers the image source
	 * chooser, else the error string (if any) is shown.
	 */
	public void startActivityWithFallback(String sourceKey, Intent intent, int requestCode, int errorResId) {
		// Unlike startActivityForCallback, the result comes back through onActivityResult with the
		// caller's request code.
		try {
			startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			if (sourceKey != null) {
				ImagePickerHelper.showSourceChooser(this, sourceKey);
			} else if (errorResId != 0) {
				showAlertResId(errorResId, null, null);
			}
		}
	}

	public void startActivityForCallback(Intent intent, ResultCallback callback, int errorResId) {
		// The code is used up even when the start fails.
		int requestCode = nextCallbackRequest++;
		resultCallbacks.put(requestCode, callback);
		try {
			startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			// Dropped so that no callback waits for a result that can't come.
			resultCallbacks.remove(requestCode);
			if (errorResId != 0) {
				showAlertResId(errorResId, null, null);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Codes not registered here are left to subclasses, which see every result after this
		// call.
		ResultCallback callback = resultCallbacks.get(requestCode);
		if (callback != null) {
			// Removed before the call, so the callback may start another request.
			resultCallbacks.remove(requestCode);
			callback.onResult(resultCode, data);
		}
	}

	/**
	 * True when the storage permission this screen needs is granted; else asks for it.
	 */
	public boolean arePermissionsReady() {
		// Below API 23 the permission is granted at install.
		if (!requiresStoragePermission() || Build.VERSION.SDK_INT < 23) {
			return true;
		}
		// From API 33 images need READ_MEDIA_IMAGES; before that, write access to external
		// storage.
		String permission = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES
				: Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		// Returns false while asking. The answer comes to onRequestPermissionsResult with request
		// code 1, and the caller must check again.
		requestPermissions(new String[] { permission }, 1);
		return false;
	}

	// ////////////////////////////////////////////////////// Billing

	public boolean isBillingEnabled() {
		return PurchaseManager.isBillingAvailable(this);
	}

	public void startPurchase(String productId) {
		PurchaseManager.startPurchase(this, productId);
	}
}

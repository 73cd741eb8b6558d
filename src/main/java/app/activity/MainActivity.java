/*
 * Builds the editor: an EditorLayout is set as the content, every page is added to it with Home
 * first, and the photo view gets its background and canvas options from AppSettings. The intent
 * that started or reused the activity is then routed to HomePage, which loads one image or
 * several. Resume, pause and destroy go to the layout after or before BaseActivity's own handling,
 * and configuration changes and activity results are passed on to it. The back key is swallowed
 * while the current page is busy; otherwise the activity finishes, possibly after an exit
 * interstitial closes.
 */
package app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import app.ads.ExitHelper;
import app.editor.CropView;
import lib.shape.GravityPicker;

/**
 * The launcher and the editor: an EditorLayout holding every editor page, HomePage first. It opens
 * what Android hands it (VIEW or SEND of one image, SEND_MULTIPLE of several) and passes its
 * lifecycle, back key, configuration changes and activity results on to the layout.
 */
public class MainActivity extends BaseActivity {

	private EditorLayout editorLayout;
	/**
	 * Kept apart from the other pages because openIntent hands images to it.
	 */
	private HomePage homePage;
	private ExitHelper exitHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		editorLayout = new EditorLayout(this);
		setContentView(editorLayout);
		// addPage returns the page it was given, so the cast gives back the HomePage made here.
		homePage = (HomePage) editorLayout.addPage(new HomePage(editorLayout));
		editorLayout.addPage(new ColorPanel(editorLayout));
		editorLayout.addPage(new ColorCurvePanel(editorLayout));
		editorLayout.addPage(new ColorLevelPanel(editorLayout));
		editorLayout.addPage(new FilterPanel2(editorLayout, "Filter.Effect"));
		editorLayout.addPage(new FilterPanel2(editorLayout, "Filter.Effect2"));
		editorLayout.addPage(new FilterPanel2(editorLayout, "Filter.Frame"));
		editorLayout.addPage(new CorrectionFilterTool(editorLayout));
		editorLayout.addPage(new DenoiseTool(editorLayout));
		editorLayout.addPage(new DrawingTool(editorLayout));
		editorLayout.addPage(new PixelTool(editorLayout));
		editorLayout.addPage(new CloneTool(editorLayout));
		editorLayout.addPage(new ObjectToolPanel(editorLayout));
		editorLayout.addPage(new RotationPanel(editorLayout));
		editorLayout.addPage(new StraightenPanel(editorLayout));
		editorLayout.addPage(new CropRatioTool(editorLayout));
		editorLayout.addPage(new FreeCropTool(editorLayout));
		editorLayout.addPage(new ResizeTool(editorLayout));
		editorLayout.addPage(new ResizePanel(editorLayout));
		editorLayout.setMaxMemorySize(DeviceInfo.getCacheSizeBytes(this));
		// The photo view's options as ZoomBar saved them.
		CropView photoView = editorLayout.getPhotoView();
		photoView.setBackgroundMode(AppSettings.getBackgroundMode());
		photoView.setBackgroundCheckerboardScale(AppSettings.getCheckerboardSize());
		photoView.setBackgroundCheckerboardColor(AppSettings.getCheckerboardColor());
		photoView.setBackgroundGridSize(AppSettings.getGridSize());
		photoView.setBackgroundGridColor(AppSettings.getGridColor());
		GravityPicker gridPosition = new GravityPicker(false);
		gridPosition.deserialize(AppSettings.getGridPosition());
		// The saved position string goes through GravityPicker to yield the grid's horizontal and
		// vertical offsets.
		photoView.setBackgroundGridPositionAt(gridPosition.getHorizontalOffset(), gridPosition.getVerticalOffset());
		photoView.setCanvasBackgroundColor(AppSettings.getCanvasBackgroundColor());
		photoView.setCanvasBitmapInterpolation(AppSettings.isBitmapInterpolated());
		editorLayout.showPage("Home");
		exitHelper = new ExitHelper(this);
		// Runs on every creation, so the intent's image is opened again after a recreation.
		openIntent(getIntent());
		// A saved state means the screen is being made anew, so the notice only shows on a fresh
		// start.
		if (savedInstanceState == null) {
			// The version notice after an update.
			new ReleaseNoticePopup(this).showNotice(true);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stored so that later getIntent calls return this intent and not the one that first
		// started the screen.
		setIntent(intent);
		openIntent(intent);
	}

	private void openIntent(Intent intent) {
		String action = intent.getAction();
		// Comparing against the constants also copes with an intent without an action, such as
		// none at all; any other action loads nothing.
		if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null) {
			homePage.loadImage(intent.getData(), false, true, null);
		} else if (Intent.ACTION_SEND.equals(action) && intent.getParcelableExtra(Intent.EXTRA_STREAM) != null) {
			homePage.loadImage((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM), false, true, null);
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
			ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			// The list is passed on as returned, even if the intent carried no stream extra.
			homePage.loadImages(uris, null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Settings' brightness switch: 100 is full brightness, -1 keeps the system's.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		int brightness = AppSettings.getBrightness();
		// A setting of 80, for example, gives 0.8f.
		params.screenBrightness = brightness < 0 ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : brightness / 100f;
		getWindow().setAttributes(params);
		editorLayout.resumeAll();
	}

	@Override
	protected void onPause() {
		// Pages are paused before BaseActivity's onPause.
		editorLayout.pauseAll();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		editorLayout.stopAll();
		super.onDestroy();
	}

	@Override
	public void logScreenMetrics() {
		super.logScreenMetrics();
		// BaseActivity calls this on each configuration change, so the layout is refreshed after a
		// rotation.
		editorLayout.refreshLayout();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result reaches the layout, including those BaseActivity has already handed to a
		// registered callback.
		editorLayout.dispatchActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// A busy page keeps the screen open and the back key does nothing.
		if (editorLayout.isCurrentBusy()) {
			return;
		}
		// An interstitial may show on the way out; the activity finishes when it closes.
		boolean shown = exitHelper.show(this, new ExitHelper.InterstitialCloseListener() {
			@Override
			public void onAdClosed() {
				finish();
			}
		});
		// No interstitial was shown, so nothing else will finish the activity.
		if (!shown) {
			finish();
		}
	}

	@Override
	public List<ItemInfo> getMenuItems() {
		return NavMenu.buildMenuItems(this);
	}

	@Override
	public boolean handleCustomMenuItem(int id) {
		return NavMenu.handleMenuItem(this, id);
	}
}

/*
 * Builds the photo editor screen and routes editor events to one active page at a time. The root
 * row holds a side column (content column plus ad banner) and a right column that starts hidden;
 * the crop view and a photo-bottom frame sit inside the middle frame. Pages are registered by
 * title, and zoom and interaction events from the zoom bar in the title area go only to the
 * current page. updateOrientation moves the middle frame and ad banner between columns when its
 * stacked or side-by-side choice changes. Lifecycle calls and activity results go to every page,
 * and each page's exceptions are swallowed so the others still run.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.iuarshi.android.photo.editor.R;

import app.ads.AdBannerView;
import app.editor.CropView;
import app.locale.LocaleManager;
import lib.error.CodedException;
import lib.storage.ScreenUtils;
import lib.ui.widget.WidgetUtils;

import java.util.HashMap;
import java.util.Map;

public final class EditorLayout extends LinearLayout {
	private ZoomBar actionView;
	private LinearLayout rootRow;
	private LinearLayout sideColumn;
	private LinearLayout rightColumn;
	private LinearLayout contentColumn;
	private FrameLayout middleLayout;
	private FrameLayout bottomLayout;
	private FrameLayout photoBottomLayout;
	private CropView photoView;
	private AdBannerView adView;
	private LinearLayout.LayoutParams sideParams;
	private LinearLayout.LayoutParams middleParams;
	private LinearLayout.LayoutParams bottomParams;
	private LinearLayout.LayoutParams adParams;
	/**
	 * Keyed by each page's title; showPage looks pages up here, and the lifecycle methods iterate
	 * over every entry.
	 */
	private HashMap<String, EditorModule> pages = new HashMap<String, EditorModule>();
	private EditorModule currentPage;
	private boolean stacked;

	public EditorLayout(Context context) {
		super(context);
		// Starts true because initLayout builds the stacked arrangement, so updateOrientation
		// moves views only when its choice differs from that.
		this.stacked = true;
		initLayout(context);
	}

	private void initLayout(Context context) {
		setOrientation(VERTICAL);
		WidgetUtils.setBackgroundCompat(this, LocaleManager.getAssetDrawable(context, "editor"));

		// -1 is MATCH_PARENT and -2 is WRAP_CONTENT. This one instance is passed to several
		// addView calls, so changing it later would change all of those children.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -1);
		layoutParams.weight = 1.0f;
		LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(-1, -2);

		actionView = new ZoomBar(context);
		// Zoom changes reach onScaleChanged and the end of an interaction reaches
		// onInteractionEnd; both forward only to currentPage and do nothing while it is null.
		actionView.setOnEventListener(new ZoomBar.ZoomListener() {
			@Override
			public void onZoomChanged(float scale) {
				EditorLayout.this.onScaleChanged(scale);
			}

			@Override
			public void onChanged() {
				EditorLayout.this.onInteractionEnd();
			}
		});
		((BaseActivity) context).setTitleCenterView(actionView);

		rootRow = new LinearLayout(context);
		rootRow.setOrientation(HORIZONTAL);
		addView(rootRow, layoutParams);

		// Kept as a field because updateOrientation switches it between a weighted full width and
		// a fixed pixel width.
		sideParams = new LinearLayout.LayoutParams(-1, -1);
		sideParams.weight = 1.0f;
		sideColumn = new LinearLayout(context);
		sideColumn.setOrientation(VERTICAL);
		rootRow.addView(sideColumn, sideParams);

		rightColumn = new LinearLayout(context);
		rightColumn.setOrientation(VERTICAL);
		rootRow.addView(rightColumn, layoutParams);
		// Stays hidden while stacked; the side-by-side layout makes it visible and moves the
		// middle frame into it.
		rightColumn.setVisibility(GONE);

		contentColumn = new LinearLayout(context);
		contentColumn.setOrientation(VERTICAL);
		sideColumn.addView(contentColumn, layoutParams);

		// Reused when updateOrientation re-adds the middle frame, so its weight of 1 survives the
		// move between columns.
		middleParams = new LinearLayout.LayoutParams(-1, -1);
		middleParams.weight = 1.0f;
		middleLayout = new FrameLayout(context);
		contentColumn.addView(middleLayout, middleParams);

		// In the stacked layout the bottom frame wraps its content under the weighted middle
		// frame; in the split layout it takes the whole column instead.
		bottomParams = new LinearLayout.LayoutParams(-1, -2);
		bottomParams.weight = 0.0f;
		bottomLayout = new FrameLayout(context);
		contentColumn.addView(bottomLayout, bottomParams);

		LinearLayout photoColumn = new LinearLayout(context);
		photoColumn.setOrientation(VERTICAL);
		middleLayout.addView(photoColumn, layoutParams);

		photoView = new CropView(context);
		photoColumn.addView(photoView, layoutParams);

		photoBottomLayout = new FrameLayout(context);
		photoColumn.addView(photoBottomLayout, wrapParams);

		adParams = new LinearLayout.LayoutParams(-1, -2);
		// Appended after contentColumn, so it sits at index 1; this matches the index the stacked
		// branch of updateOrientation uses.
		adView = new AdBannerView(context, 0);
		sideColumn.addView(adView, adParams);

		actionView.setPhotoView(photoView);
		// Run after every view exists, because it may detach and re-add the middle frame and the
		// ad banner.
		updateOrientation();
	}

	// 현재 페이지를 변경한다.
	public void showPage(String title) {
		// An unknown title, or the page already shown, is a no-op. currentPage is updated even
		// when hide or show throws.
		EditorModule page = pages.get(title);
		if (page == null || page == currentPage)
			return;
		if (currentPage != null) {
			try {
				currentPage.hide();
			} catch (Exception ignored) {
			}
		}
		try {
			page.show();
		} catch (Exception ignored) {
		}
		currentPage = page;
	}

	// 페이지를 추가한다.
	public EditorModule addPage(EditorModule page) {
		// HashMap.put replaces any earlier page with the same title. Registering a page does not
		// show it.
		String title = page.getPageTitle();
		pages.put(title, page);
		return page;
	}

	// 제목 컨트롤을 얻는다.
	public ZoomBar getActionView() {
		return actionView;
	}

	// 중간 컨트롤을 얻는다.
	public FrameLayout getMiddleLayout() {
		return middleLayout;
	}

	// 하단 컨트롤을 얻는다.
	public FrameLayout getBottomLayout() {
		return bottomLayout;
	}

	// 사진의 하단 컨트롤을 얻는다.
	public FrameLayout getPhotoBottomLayout() {
		return photoBottomLayout;
	}

	// 편집창을 얻는다.
	public CropView getPhotoView() {
		return photoView;
	}

	// 최대 메모리 크기를 지정한다.
	public void setMaxMemorySize(long memSize) {
		// Reserves the largest delay reported by any page. With memSize 100 and page delays 10 and
		// 30, the crop view gets 70. With no pages, or only non-positive delays, it gets all of
		// memSize.
		long delay, maxDelay = 0;
		for (Map.Entry<String, EditorModule> entry : pages.entrySet()) {
			delay = entry.getValue().getDelay();
			if (delay > maxDelay)
				maxDelay = delay;
		}
		photoView.setMaxMemorySize(memSize - maxDelay);
	}

	// 방향을 갱신한다.
	private boolean updateOrientation() {
		boolean layoutChanged = false;
		Context context = getContext();
		actionView.refresh();
		final boolean newStacked;
		// Multi-window mode and isTabletLayout both force stacking. Only a screen with layout size
		// at least 3 and size at least 800 dp gets the split layout.
		if (isMultiWindow())
			newStacked = true;
		else if (isTabletLayout())
			newStacked = true;
		// 충분히 큰 화면에서는 좌우로 나누어 배치한다.
		else if (ScreenUtils.getScreenLayoutSize(context) >= 3 && ScreenUtils.getScreenSizeDp(context) >= 800)
			newStacked = false;
		else
			newStacked = true;
		if (newStacked != stacked) {
			stacked = newStacked;

			// Stacked: the side column fills the row again, the middle frame goes back to index 0
			// above the bottom frame, and the ad returns below the content column with no bottom
			// margin.
			if (stacked) {
				sideParams.weight = 1.0f;
				sideParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
				sideColumn.setLayoutParams(sideParams);
				rightColumn.setVisibility(View.GONE);

				// A view can have only one parent, so it is detached before addView, which would
				// otherwise throw.
				WidgetUtils.detachFromParent(middleLayout);
				contentColumn.addView(middleLayout, 0, middleParams);

				bottomParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
				bottomParams.weight = 0.0f;
				bottomLayout.setLayoutParams(bottomParams);
				WidgetUtils.detachFromParent(adView);
				adParams.bottomMargin = 0;
				sideColumn.addView(adView, 1, adParams);
			} else {
				// Split: the side column gets a fixed width, the middle frame moves into the right
				// column, the bottom frame fills the side column, and the ad moves to the top with
				// a margin.
				int sideWidth = LocaleManager.getDimensionPx(context, R.dimen.tab_view_left_width);
				sideParams.weight = 0.0f;
				sideParams.width = sideWidth;
				sideColumn.setLayoutParams(sideParams);
				rightColumn.setVisibility(View.VISIBLE);

				WidgetUtils.detachFromParent(middleLayout);
				rightColumn.addView(middleLayout, middleParams);

				bottomParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
				bottomParams.weight = 1.0f;
				bottomLayout.setLayoutParams(bottomParams);
				int adMargin = LocaleManager.getDimensionPx(context, R.dimen.ad_padding_landscape);
				WidgetUtils.detachFromParent(adView);
				adParams.bottomMargin = adMargin;
				sideColumn.addView(adView, 0, adParams);
			}
			layoutChanged = true;
		}
		// True only when views were rearranged; refreshLayout ignores this value.
		return layoutChanged;
	}

	// 방향을 변경한다.
	public void refreshLayout() {
		// The current page's refresh runs after any rearrangement, so the page sees the new
		// frames.
		updateOrientation();
		if (currentPage != null)
			currentPage.refresh();
	}

	// 주어진 상태에서의 배치형식검사
	public boolean isTabletLayout() {
		// Returns the activity's portrait flag, which updateOrientation uses to keep the stacked
		// layout.
		return ((BaseActivity) photoView.getContext()).isPortrait();
	}

	// 다중창형식인가를 돌려준다.
	public boolean isMultiWindow() {
		// isInMultiWindowMode exists only from API 24, so older devices always count as
		// single-window.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			return ((BaseActivity) photoView.getContext()).isInMultiWindowMode();
		else
			return false;
	}

	// 주어진 상태에서의 배치형식검사
	public boolean isStacked() {
		return stacked;
	}

	// 주어진 Intent로 작업을 시작한다.
	public void startPageActivity(String title, Intent intent, int priority, int requestCode) {
		((BaseActivity) photoView.getContext()).startActivityWithFallback(title, intent, priority, requestCode);
	}

	// 작업결과를 처리한다.
	public void dispatchActivityResult(int resultCode, int responseCode, Intent intent) {
		// Every page receives every result and must check the request code itself. A throwing page
		// does not stop the rest.
		for (Map.Entry<String, EditorModule> entry : pages.entrySet()) {
			try {
				entry.getValue().onActivityResult(resultCode, responseCode, intent);
			} catch (Exception ignored) {
			}
		}
	}

	// 멈쳤던 작업을 재시작한다.
	public void resumeAll() {
		// Button visibility is refreshed before the pages resume, and the ad state is updated
		// after them.
		actionView.updateButtonVisibility();
		for (Map.Entry<String, EditorModule> entry : pages.entrySet()) {
			try {
				entry.getValue().onResume();
			} catch (Exception ignored) {
			}
		}
		adView.updateAdState();
    }

	// 화면이 보이지 않는 상태로 진입한다.
	public void pauseAll() {
		for (Map.Entry<String, EditorModule> entry : pages.entrySet()) {
			try {
				entry.getValue().onPause();
			} catch (Exception ignored) {
			}
		}
		adView.onPause();
    }

	// 편집창 객체를 닫는다.
	public void clearPhotoView() {
		photoView.release();
	}

	// 객체들을 닫는다.
	public void stopAll() {
		// The crop view is released before the pages are destroyed, and the ad banner last.
		photoView.release();
		for (Map.Entry<String, EditorModule> entry : pages.entrySet()) {
			try {
				entry.getValue().onDestroy();
			} catch (Exception ignored) {
			}
		}
		adView.release();
	}

	// Back Key가 눌리웠을때 즉시 되돌아가야 할 처리가 있는가를 돌려준다.
	public boolean isCurrentBusy() {
		// True only when a current page exists and its onBackPressed consumes the key.
		return currentPage != null && currentPage.onBackPressed();
	}

	// 배율이 변할때 실행한다.
	public void onScaleChanged(float scale) {
		if (currentPage != null)
			currentPage.onZoomChanged(scale);
	}

	// 이벤트를 현재 페이지에 전달한다.
	public void onInteractionEnd() {
		if (currentPage != null)
			currentPage.onClose();
	}

	// 알림창을 보여준다.
	public void startTask(final int titleResId, final String message, final CodedException exception) {
		((BaseActivity) photoView.getContext()).showAlertResId(titleResId, message, exception);
	}

	// 알림창을 보여준다.
	public void startNamedTask(final String title, final String message, final CodedException exception) {
		((BaseActivity) photoView.getContext()).showAlert(title, message, exception);
	}

	// 알림창을 보여준다.
	public void startBackgroundTask(final int titleResId, final String message, final CodedException exception) {
		((BaseActivity) photoView.getContext()).postAlertResId(titleResId, message, exception);
	}

	// 알림창을 보여준다.
	public void startBackgroundNamedTask(final String title, final String message, final CodedException exception) {
		((BaseActivity) photoView.getContext()).postAlert(title, message, exception);
    }
}

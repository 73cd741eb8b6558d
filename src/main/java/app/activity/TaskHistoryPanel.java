package app.activity;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.iuarshi.android.photo.editor.R;

import java.util.ArrayList;
import java.util.List;

import app.database.AppDatabase;
import app.locale.LocaleManager;
import lib.storage.ScreenUtils;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.WidgetUtils;

public class TaskHistoryPanel extends MediaPickerBase {
	public interface ResultCallback {
		void onResult(boolean accepted);
	}

	private ArrayList<View[]> rows = new ArrayList<>();
	private String taskKey;
	private AppDatabase.Preset preset;
	private TextView statusView;
	private OutputSettings history;

	public TaskHistoryPanel(BaseActivity activity) {
		super(activity);
	}

	@Override
	public void bindViews(View outerView, View innerView, View middleView) {
		// Each bindViews call appends one row; its position becomes the row index for
		// getItemView.
		rows.add(new View[] { outerView, innerView, middleView });
	}

	@Override
	public View getItemView(int row, int column) {
		// Out-of-range rows or columns give null instead of throwing.
		return (row < 0 || row >= rows.size() ||
				column < 0 || column >= 3 ? null : rows.get(row)[column]);
	}

	@Override
	public void loadItems(String status, boolean isError) {
		// Status updates before a status view exists are ignored.
		if (statusView != null) {
			// set the status text and color
			statusView.setText(status);
			statusView.setTextColor(LocaleManager.getThemeColor(getContext(),
					isError ? R.attr.myErrorTextColor : android.R.attr.textColorPrimary));
		}
	}

	@Override
	public void attachPanel(ImageResult result) {
	}

	@Override
	public void reload() {
	}

	public void clearRows() {
		rows.clear();
		statusView = null;

		// detach this temp panel from host item
		super.setHost(null);
	}

	/**
	 * Opens a dialog for the host task and reports whether it was accepted; the host must be set
	 * first, as the task's name and applyChoice are used.
	 */
	public void setListener(final ResultCallback listener) {
		final BaseActivity activity = getActivity();
		final BaseImageTask task = getHost();

		// create the dialog content views
		final int horzPadding = LocaleManager.dpToPx(activity, 8);
		final int vertPadding = LocaleManager.getDimensionPx(activity, R.dimen.widget_popup_padding);

		final ScrollView scrollView = new ScrollView(activity);
		scrollView.setPadding(horzPadding, vertPadding, horzPadding, 0);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.weight = 1;
		final TableLayout tableView = new TableLayout(activity);
		scrollView.addView(tableView, params);

		TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams();
		tableParams.bottomMargin = LocaleManager.dpToPx(activity, 8);

		// on smaller screens, fix the first column to a quarter of the screen width
		int width = ViewGroup.LayoutParams.WRAP_CONTENT;
		// Below size class 3 the label column is fixed to a quarter of the screen; e.g. 1080 px
		// wide gives 270 px.
		if (ScreenUtils.getScreenSizeClass((Context) activity) < 3) {
			width = (int)(ScreenUtils.getScreenWidth(activity) * 0.25);
		}

		TableRow.LayoutParams firstParams = new TableRow.LayoutParams(width,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		firstParams.column = 0;
		firstParams.rightMargin = LocaleManager.dpToPx(activity, 4);

		TableRow.LayoutParams secondParams = new TableRow.LayoutParams(1);
		secondParams.weight = 1;

		TableRow.LayoutParams thirdParams = new TableRow.LayoutParams(2);

		TableRow.LayoutParams rowParams = new TableRow.LayoutParams(1);
		rowParams.span = 2;
		rowParams.weight = 1;

		TableRow.LayoutParams maxParams = new TableRow.LayoutParams(0);
		maxParams.span = 3;
		maxParams.weight = 1;

		// move each row's views into the table
		int size = rows.size();
		for (int row = 0; row < size; row++) {
			TableRow tableRow = new TableRow(activity);
			tableRow.setGravity(Gravity.CENTER_VERTICAL);
			tableView.addView(tableRow, tableParams);

			View[] views = rows.get(row);
			if (views[0] != null) {
				// Views are detached first because a view can have only one parent and may still
				// sit in a previous dialog's table.
				WidgetUtils.detachFromParent(views[0]);
				tableRow.addView(views[0], firstParams);
			}
			if (views[1] != null) {
				WidgetUtils.detachFromParent(views[1]);
				tableRow.addView(views[1], secondParams);
			}
			if (views[2] != null) {
				WidgetUtils.detachFromParent(views[2]);
				tableRow.addView(views[2], thirdParams);
			}
		}

		// create the popup panel and set its contents
		final boolean[] result = {false};
		PopupBuilder popup = new PopupBuilder(activity);
		popup.setTitleAndMessage(task.getName(), null);
		popup.setButtonText(2,
				LocaleManager.getString2(activity, 62));
		popup.setButtonText(0,
				LocaleManager.getString2(activity, 43));
		popup.setButtonListener(new PopupBuilder.ButtonListener() {
			@Override
			public void onButtonClick(PopupBuilder popupBuilder, int which) {
				if (which == 0) {
					String error = task.applyChoice(TaskHistoryPanel.this);
					// An error keeps the dialog open so the user can correct the settings.
					if (error != null) {
						activity.showAlert(error, null, null);
					} else {
						result[0] = true;
						popupBuilder.dismiss2();
					}
				} else {
					popupBuilder.dismiss2();
				}
			}
		});
		popup.setDismissListener(new PopupBuilder.DismissListener() {
			@Override
			public void onDismiss2(PopupBuilder popupBuilder) {
				if (!result[0]) {
					// Even on cancel the current choice is applied so the history saved below
					// reflects the panel's state; its error is ignored.
					task.applyChoice(TaskHistoryPanel.this);
				}

				// save the task settings to history, then report the result
				MediaPickerBase.addToHistory(task, history, taskKey, preset);
				listener.onResult(result[0]);
			}
		});
		popup.setCustomView(scrollView);
		popup.setPaddingMode(0);
		popup.setPercentSize(100, 0);
		popup.show();
	}

	@Override
	public void setHost(BaseImageTask task) {
		super.setHost(task);
		rows.clear();

		// try to load any previous settings from database based on this item
		taskKey = "Batch.TaskHistory." + task.getRequestId();
		List<AppDatabase.Preset> presets = AppDatabase.getInstance().getPresets(taskKey);
		// Only the first stored preset is used; none yields a blank preset.
		preset = (presets.size() > 0 ? presets.get(0) : new AppDatabase.Preset());

		// create base history object and apply immediate settings from preset
		history = new OutputSettings(preset);
		// Init and readSettings must run before buildPanel so the built views show the loaded
		// values.
		task.init(this, getCacheSize());
		task.readSettings(preset);

		// build the task panel here and set to this as an outer pane for binding rows/items
		task.buildPanel(this, getActivity());
	}
}

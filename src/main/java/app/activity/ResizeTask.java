/*
 * Builds a batch step that chains an optional resize with further image steps the user picks, and
 * renders them one after another on one bitmap. The panel has a chain toggle and a column of rows.
 * Each row is tagged with a TaskHistoryPanel that hosts one chosen step, and a row is added only
 * when that step's dialog is accepted. applyChoice copies the toggle state and the row tags into
 * chainEnabled and subTasks, which checkPreconditions, process and onFinish then walk in row
 * order. process starts from the resize option's output or from the decoded source, passes each
 * step's output to the next, recycles each replaced bitmap and saves the last one to the result's
 * temp path.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iuarshi.android.photo.editor.R;

import java.util.ArrayList;

import app.database.AppDatabase;
import app.locale.LocaleManager;
import lib.error.CodedException;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import lib.image.filter.correction.CorrectionFilters;
import lib.image.filter.effect.EffectFilters;
import lib.image.filter.effect2.FilterFactory;
import lib.image.filter.preset.PresetFilters;
import lib.image.filter.transform.TransformFilters;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.WidgetUtils;

public class ResizeTask extends BaseImageTask {
	/**
	 * Steps read from the row tags by applyChoice, in row order; process runs them one after
	 * another and onFinish notifies each.
	 */
	private ArrayList<BaseImageTask> subTasks = new ArrayList<>();
	/**
	 * Panel whose dialog was opened last, so onActivityResult can pass picker results back to the
	 * step being edited.
	 */
	private TaskHistoryPanel activeTask;
	/**
	 * Hosts the ResizeOption built in the constructor. The chain toggle and the add button open
	 * its dialog, and process asks its host for the starting bitmap.
	 */
	private TaskHistoryPanel historyPanel;
	/**
	 * Copy of the add button's enabled state taken in applyChoice; true makes process start from
	 * the resize option instead of the decoded source.
	 */
	private boolean chainEnabled;

	/**
	 * Hosting the option runs its init, readSettings and buildPanel against historyPanel at once,
	 * with settings loaded under a key built from the option's request id.
	 */
	public ResizeTask(Context context, String requestId, String name) {
		super(context, requestId, name);

		ResizeOption option = new ResizeOption(context,
				"Resize", LocaleManager.getString2(context, 598));
		historyPanel = new TaskHistoryPanel((BaseActivity)context);
		historyPanel.setHost(option);
	}

	@Override
	public void readSettings(AppDatabase.Preset preset) {
		// no effect, nothing to record here
	}

	@Override
	public void writeSettings(AppDatabase.Preset preset) {
		// no effect, nothing to record here
	}

	/**
	 * Only the panel opened last gets the result, and any exception from forwarding is printed and
	 * not rethrown.
	 */
	@Override
	public void onActivityResult(MediaPickerBase picker, int requestCode, int resultCode, Intent data) {
		if (activeTask != null) {
			try {
				activeTask.forwardActivityResult(requestCode, resultCode, data);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * The container's tag is the plus ImageButton stored in buildPanel. With four rows it stays
	 * visible, a fifth row hides it, and removing one shows it again.
	 */
	private void updateAddVisibility(final LinearLayout container) {
		try {
			// hide the add button once five steps are listed
			View addButton = (View)container.getTag();
			addButton.setVisibility(container.getChildCount() < 5 ? View.VISIBLE : View.GONE);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Appends one row for an accepted step: a wide button that reopens the step's dialog and a
	 * minus button that drops it. The row's tag holds the panel, which applyChoice and onPrepare
	 * read back, so only rows still attached count.
	 */
	private void addHistoryRow(final LinearLayout container, final TaskHistoryPanel panel) {
		Context context = container.getContext();

		// create a container for this history row
		final LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setTag(panel);
		container.addView(row);
		updateAddVisibility(container);

		// create the task | history button
		Button taskButton = new Button(context);
		taskButton.setText(panel.getHost().getName());
		taskButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// setListener builds and shows the step's dialog from the views already bound to
				// the panel. Cancelling it drops the row the same way the minus button does, and
				// accepting keeps it.
				activeTask = panel;
				panel.setListener(new TaskHistoryPanel.ResultCallback() {
					@Override
					public void onResult(boolean accepted) {
						if (!accepted) {
							// dialog was cancelled, remove the row
							try {
								row.setTag(null);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							WidgetUtils.detachFromParent(row);
							updateAddVisibility(container);
						}
					}
				});
			}
		});
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		buttonParams.weight = 1;
		row.addView(taskButton, buttonParams);

		// create the remove button
		ImageButton removeButton = new ImageButton(context);
		removeButton.setImageDrawable(LocaleManager.getTintedIcon(context, R.drawable.ic_minus));
		removeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					row.setTag(null);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				WidgetUtils.detachFromParent(row);
				updateAddVisibility(container);
			}
		});
		row.addView(removeButton);
	}

	/**
	 * Offers eleven step types, and the chosen index picks the step class while its label becomes
	 * the step's name. For example, index 9 yields a RotateImageTask named with the tenth label.
	 */
	private void showFilterPicker(final MediaPickerBase picker, final Context context) {
		// get the container layout
		View itemView = picker.getItemView(0, 1);
		// Column 1 of row 0 is the outer layout bound in buildPanel, so id 2000 finds the row
		// container inside it.
		final LinearLayout container = itemView.findViewById(2000);

		// show the filter dropdown
		final PopupBuilder dropdown = new PopupBuilder(context);
		dropdown.setTitleAndMessage(LocaleManager.getString2(context, 207), null);
		dropdown.setButtonText(2,
				LocaleManager.getString2(context, 46));
		final String[] labels = new String[] {
				LocaleManager.getString2(context, 403),
				LocaleManager.getString2(context, 411),
				LocaleManager.getString2(context, 412),
				LocaleManager.getString2(context, 424),
				LocaleManager.getString2(context, 425),
				LocaleManager.getString2(context, 426),
				LocaleManager.getString2(context, 499),
				LocaleManager.getString2(context, 509),
				LocaleManager.getString2(context, 522),
				LocaleManager.getString2(context, 596),
				LocaleManager.getString2(context, 591)
		};
		dropdown.setItems(labels);
		dropdown.setItemListener(new PopupBuilder.ItemSelectListener() {
			@Override
			public void onItemSelected(PopupBuilder popupBuilder, int which) {
				popupBuilder.dismiss2();
				BaseImageTask task = null;
				if (which == 0) {
					task = new ColorTask(context, "Color", labels[which]);
				} else if (which == 1) {
					task = new CurveTask(context, "Filter.Color.Curve", labels[which]);
				} else if (which == 2) {
					task = new LevelTask(context, "Filter.Color.Level", labels[which]);
				} else if (which == 3) {
					task = new MultiFilterStep(context, "Filter.Effect", labels[which],
							EffectFilters.createAllFilters(context));
				} else if (which == 4) {
					task = new MultiFilterStep(context, "Filter.Effect2", labels[which],
							TransformFilters.create(context));
				} else if (which == 5) {
					task = new MultiFilterStep(context, "Filter.Frame", labels[which],
							FilterFactory.createFilters(context));
				} else if (which == 6) {
					task = new MultiFilterStep(context, "Filter.Correction", labels[which], CorrectionFilters.createQuickFilters(context));
				} else if (which == 7) {
					task = new SingleFilterStep(context, "Denoise", labels[which], PresetFilters.createDefaultFilters(context));
				} else if (which == 8) {
					task = new OverlayObject(context, "Object", labels[which]);
				} else if (which == 9) {
					task = new RotateImageTask(context, "Rotation", labels[which]);
				} else if (which == 10) {
					task = new CropStep(context, "Crop", labels[which]);
				}
				if (task != null) {
					final BaseImageTask task2 = task;
					// Each choice gets a new panel: setHost builds the step's views into it, and
					// setListener opens the dialog at once. Cancelling leaves no row behind.
					final TaskHistoryPanel panel = new TaskHistoryPanel((BaseActivity) context);
					panel.setHost(task2);
					activeTask = panel;
					panel.setListener(new TaskHistoryPanel.ResultCallback() {
						@Override
						public void onResult(boolean accepted) {
							if (accepted) {
								addHistoryRow(container, panel);
							}
						}
					});
				}
			}
		});
		// Button 2 is the only one set, so a click just closes the list without adding a step.
		dropdown.setButtonListener(new PopupBuilder.ButtonListener() {
			@Override
			public void onButtonClick(PopupBuilder popupBuilder, int which) {
				popupBuilder.dismiss2();
			}
		});
		dropdown.show();
	}

	/**
	 * Lays out a title row with the add button (id 1000) and a toggle, the row container (id 2000)
	 * and a plus button that opens the step list. showFilterPicker, applyChoice and onPrepare use
	 * these ids to find the views again.
	 */
	@Override
	public void buildPanel(final MediaPickerBase picker, final Context context) {
		final ColorStateList iconTint = LocaleManager.getIconTintColor(context);

		// create the task title
		TextView textTitle = new TextView(context);
		textTitle.setText(getName());

		// create the base resize frame
		LinearLayout layoutOuter = new LinearLayout(context);
		layoutOuter.setOrientation(LinearLayout.VERTICAL);

		LinearLayout layoutTitle = new LinearLayout(context);
		layoutTitle.setOrientation(LinearLayout.HORIZONTAL);
		layoutOuter.addView(layoutTitle);

		final Button addButton = new Button(context);
		addButton.setId(1000);
		// The add button's enabled state serves as the chain flag. It starts off and changes only
		// through the toggle or a cancelled resize dialog.
		addButton.setEnabled(false);
		addButton.setText(LocaleManager.getString2(context, 598));
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		buttonParams.weight = 1;
		layoutTitle.addView(addButton, buttonParams);

		final ImageButton toggleButton = new ImageButton(context);
		toggleButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_plus, iconTint));
		layoutTitle.addView(toggleButton);

		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Reopens the resize option's dialog while the chain is on; cancelling it turns
				// the chain off and sets the toggle icon back to plus.
				historyPanel.setListener(new TaskHistoryPanel.ResultCallback() {
					@Override
					public void onResult(boolean accepted) {
						if (!accepted) {
							addButton.setEnabled(false);
							toggleButton.setImageDrawable(
									LocaleManager.getTintedDrawable(context, R.drawable.ic_plus, iconTint));
						}
					}
				});
			}
		});

		toggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Turning the chain on needs an accepted resize dialog first, while turning it off
				// happens at once with no dialog.
				if (!addButton.isEnabled()) {
					historyPanel.setListener(new TaskHistoryPanel.ResultCallback() {
						@Override
						public void onResult(boolean accepted) {
							if (accepted) {
								addButton.setEnabled(true);
								toggleButton.setImageDrawable(
										LocaleManager.getTintedDrawable(context, R.drawable.ic_minus, iconTint));
							}
						}
					});
				} else {
					addButton.setEnabled(false);
					toggleButton.setImageDrawable(
							LocaleManager.getTintedDrawable(context, R.drawable.ic_plus, iconTint));
				}
			}
		});

		// create the vertical container for the subitem list
		LinearLayout container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setId(2000);
		layoutOuter.addView(container);

		// create the subitem add button
		ImageButton addItem = new ImageButton(context);
		addItem.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_plus, iconTint));
		addItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showFilterPicker(picker, context);
			}
		});
		layoutOuter.addView(addItem);
		// The plus button is stored as the container's tag so updateAddVisibility can reach it
		// from any row callback.
		container.setTag(addItem);

		// The title goes in column 0 and the whole layout in column 1, which is why lookups use
		// getItemView(0, 1).
		picker.bindViews(textTitle, layoutOuter, null);
	}

	/**
	 * Returns null on success or an error text. With an error text, TaskHistoryPanel keeps its
	 * dialog open and shows the text in an alert.
	 */
	@Override
	public String applyChoice(MediaPickerBase picker) {
		// get container layout
		View itemView = picker.getItemView(0, 1);
		LinearLayout container = itemView.findViewById(2000);

		// check if there is no item
		int itemCount = container.getChildCount();
		if (itemCount <= 0) {
			return getString(226);
		}

		// save resize chain status
		Button addButton = itemView.findViewById(1000);
		// Copied now because process takes no picker and reads only chainEnabled.
		chainEnabled = addButton.isEnabled();

		// get all subtasks
		subTasks.clear();
		for (int i = 0; i < itemCount; i++) {
			View view = container.getChildAt(i);
			// Each child is a row made by addHistoryRow, and its tag is that step's panel.
			TaskHistoryPanel panel = (TaskHistoryPanel)view.getTag();
			subTasks.add(panel.getHost());
		}

		return null;
	}

	/**
	 * Runs clearRows on each step's panel, which empties its bound rows and unhooks its host,
	 * while subTasks keeps the steps that applyChoice read.
	 */
	@Override
	public void onPrepare(MediaPickerBase picker) {
		View itemView = picker.getItemView(0, 1);
		LinearLayout container = itemView.findViewById(2000);

		int size = container.getChildCount();
		for (int i = 0; i < size; i++) {
			View view = container.getChildAt(i);
			TaskHistoryPanel panel = (TaskHistoryPanel)view.getTag();
			panel.clearRows();
		}
	}

	/**
	 * Returns the first step's message in row order, or null when no step reports one.
	 */
	@Override
	protected String checkPreconditions(MediaPickerBase picker) {
		// check if all sub tasks have no setting issues
		for (BaseImageTask task : subTasks) {
			String message = task.checkPreconditions(picker);
			if (message != null) {
				return message;
			}
		}
		return null;
	}

	@Override
	protected Bitmap transform(ImageResult result, Bitmap source) {
		// the task chain is rendered in process()
		return null;
	}

	/**
	 * A false return comes with an error message set, except when decoding the source fails, where
	 * this method sets none.
	 */
	@Override
	protected boolean process(ImageResult result) {
		Bitmap bitmapOut;

		// get the starting bitmap
		if (chainEnabled) {
			// The option gets this task's editor and produces the starting bitmap itself.
			ResizeOption option = (ResizeOption) historyPanel.getHost();
			option.setEditor(getEditor());
			bitmapOut = option.processImage(result); // resize option

			if (bitmapOut == null) {
				setErrorMessage(option.getErrorMessage());
				return false;
			}

			// update original image size
			result.originalWidth = bitmapOut.getWidth();
			result.originalHeight = bitmapOut.getHeight();

		} else {
			// Without the chain, the source is decoded and oriented within getMaxPixels.
			bitmapOut = decodeOriented(result, getMaxPixels());
			if (bitmapOut == null) {
				return false;
			}
		}
		result.width = bitmapOut.getWidth();
		result.height = bitmapOut.getHeight();

		// run all remaining tasks
		boolean success = true;
		// Each step's output becomes the next input. With steps S1 and S2 on bitmap A, S1 gives B
		// and A is recycled, then S2 gives C and B is recycled, then C is saved and recycled.
		for (BaseImageTask task : subTasks) {
			task.setEditor(getEditor());
			Bitmap bitmapIn = task.transform(result, bitmapOut);

			// recycle the previous bitmap
			BitmapUtils.recycleBitmap(bitmapOut);
			BitmapUtils.clearCache();

			if (bitmapIn == null) {
				setErrorMessage(task.getErrorMessage());
				success = false;
				break;
			}
			bitmapOut = bitmapIn;

			// update original image size
			result.originalWidth = bitmapOut.getWidth();
			result.originalHeight = bitmapOut.getHeight();
		}

		if (success) {
			// save it after last task
			try {
				// Saved in the result's output format and quality, and a CodedException turns into
				// a generic save error and a false return.
				LBitmapCodec.saveBitmap(bitmapOut, result.tempPath,
						result.settings.format, result.settings.quality, null);
			} catch (CodedException ex) {
				success = false;
				setErrorMessage(String.format("%s: #1", getString(220)));
			} finally {
				// recycle final bitmap
				BitmapUtils.recycleBitmap(bitmapOut);
				BitmapUtils.clearCache();
			}
		}

		return success;
	}

	/**
	 * Notifies each step read by the last applyChoice, in row order.
	 */
	@Override
	protected void onFinish() {
		for (BaseImageTask task : subTasks) {
			// signal the sub-tasks that we're finishing
			task.onFinish();
		}
	}
}

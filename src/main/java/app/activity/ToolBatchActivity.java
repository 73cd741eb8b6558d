package app.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

import app.locale.LocaleManager;

/**
 * The batch tool: the images in the grid go through a BatchPanel, either converted by a ResizeTask
 * (resize plus up to five steps), only converted to the output format by a NoOpStep, or renamed by a
 * RenameAction. Images done are taken off the grid.
 */
public class ToolBatchActivity extends MultiSelectActivity {

	private BatchPanel batchPanel;
	private Button resizeButton;
	private Button renameButton;
	private Button convertButton;

	@Override
	protected String applyOrientationLock() {
		return "Tool.Batch";
	}

	@Override
	protected void show() {
		// One panel serves all three buttons, and each click hands it a new task.
		batchPanel = new BatchPanel(this);
		batchPanel.setListener(new MediaPickerBase.SelectionCallback() {
			@Override
			public void onSelected(ArrayList<String> selected) {
				// The images that finished leave the grid.
				removePaths(selected);
			}
		});
		resizeButton = createTextButton(LocaleManager.getString2(this, 598));
		resizeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runTask(new ResizeTask(ToolBatchActivity.this, "Batch", LocaleManager.getString2(ToolBatchActivity.this, 598)));
			}
		});
		renameButton = createTextButton(LocaleManager.getString2(this, 70));
		renameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runTask(new RenameAction(ToolBatchActivity.this, "Rename", LocaleManager.getString2(ToolBatchActivity.this, 70)));
			}
		});
		convertButton = createTextButton(LocaleManager.getString2(this, 82));
		convertButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runTask(new NoOpStep(ToolBatchActivity.this, "NoOp", LocaleManager.getString2(ToolBatchActivity.this, 82)));
			}
		});
	}

	/**
	 * A task runs once, so each run gets a new one; the panel opens its options for the grid.
	 */
	private void runTask(BaseImageTask task) {
		batchPanel.setHost(task);
		// The panel gets every path on the grid, not a selection.
		batchPanel.onItemsSelected(getPaths());
	}

	@Override
	protected void hide() {
	}

	@Override
	protected void isApiLevel17() {
		// With an empty grid, none of the three tasks can be started.
		resizeButton.setEnabled(getItemCount() > 0);
		renameButton.setEnabled(getItemCount() > 0);
		convertButton.setEnabled(getItemCount() > 0);
	}

	@Override
	protected void requestStoragePermissions() {
	}

	@Override
	protected void showPermissionDeniedDialog() {
		// Runs in onDestroy.
		batchPanel.release();
	}

	@Override
	protected void onOtherActivityResult(int requestCode, int resultCode, Intent data) {
		// Results of activities the panel started are passed on so that it receives them.
		batchPanel.forwardActivityResult(requestCode, resultCode, data);
	}
}

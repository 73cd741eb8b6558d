/*
 * Shows a modal progress dialog and reports when it closes. Each call to show() creates a new
 * ProgressDialog. dismissDialog closes it, which fires the dismiss listener; that listener calls
 * the dismiss callback and unregisters from the DismissManager. cancel() and the manager's
 * dismiss() call the cancel callback before closing, while runWithProgress closes without it after
 * running a task on a new thread.
 */
package lib.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iuarshi.android.photo.editor.R;

public class ProgressHelper implements Dismissible {

	public static interface OnProgressDismissListener {
		public void onDismiss4(ProgressHelper sender);
	}

	public static interface OnProgressCancelListener {
		public void onCancel3(ProgressHelper sender);
	}

	private ProgressDialog dialog;

	private OnProgressCancelListener cancelCallback;
	private OnProgressDismissListener dismissCallback;

	private CharSequence message;
	private boolean cancelable = false;

	protected Context context;

	private DismissManager dismissManager;

	public ProgressHelper(Context context) {
		this.context = context;
	}

	public void setMessage(CharSequence message) {
		this.message = message;
	}

	public void setDismissCallback(OnProgressDismissListener callback) {
		dismissCallback = callback;
	}


	public void show() {
		dialog = new ProgressDialog(context);

		dialog.setMessageText(message);

		dialog.setCancelable(cancelable);

		// The cancel listener is installed only when cancelable is true.
		if (cancelable) {
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog1) {

					dismissDialog();

					if (cancelCallback != null) {
						try {
							cancelCallback.onCancel3(ProgressHelper.this);
						} catch (Exception ex) {
						}
					}
				}
			});
		}

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {
				if (dismissCallback != null) {
					try {
						dismissCallback.onDismiss4(ProgressHelper.this);
					} catch (Exception ex) {
					}
				}

				if (dismissManager != null) {
					dismissManager.unregister(ProgressHelper.this);
				}
			}
		});

		dialog.show();
		
		WidgetUtils.applyToActivityHost(context, this, false);
	}


	public void runWithProgress(final Runnable task) {
		if (task != null) {
			// The dialog is shown on the calling thread before the worker starts. Exceptions from
			// the task are printed, and the dialog is still closed afterwards.
			show();
			Thread t = new Thread() {
				@Override
				public void run() {
					try {
						task.run();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					dismissDialog();
				}
			};
			t.start();
		}
	}


	public void cancel() {
		if (cancelCallback != null) {
			try {
				cancelCallback.onCancel3(this);
			} catch (Exception ex) {
			}
		}
		dismissDialog();
	}

	private static class ProgressDialog extends Dialog {

		private TextView messageView;

		public ProgressDialog(Context context) {
			super(context, R.style.LTheme_Dialog);
			LayoutInflater inflater = (LayoutInflater) getContext()
			        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	 
			LinearLayout dialogView = (LinearLayout) inflater.inflate(
			        R.layout.widget_progress, null);
			
			messageView = (TextView) dialogView.findViewById(R.id.message);
			
	 
			setContentView(dialogView);
			
			WidgetUtils.syncFullscreenFlag(context, this);
		}
		
		/**
		 * A null message hides the text view instead of showing empty text.
		 */
		public void setMessageText(CharSequence text) {
			if (text != null) {
				messageView.setText(text);
			} else {
				messageView.setVisibility(View.GONE);
			}
		}
		
	}
	
	/**
	 * The field is cleared even if the dialog was no longer showing, so later calls do nothing
	 * until show() runs again.
	 */
	public void dismissDialog() {
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog = null;
		}
	}

	@Override
	public void setDismissManager(DismissManager manager) {
		dismissManager = manager;
	}

	/**
	 * Being modal, the dialog stays open through DismissManager.dismissNonModal, but dismissAll
	 * still closes it.
	 */
	@Override
	public boolean isModal() {
		return true;
	}

	@Override
	public void dismiss() {
		cancel();
	}
}

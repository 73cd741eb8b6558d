/*
 * Shows a modal loading dialog with a spinner, optionally while a Runnable runs on a new thread,
 * and closes it when that work ends. show passes the task to WidgetUtils.applyToActivityHost, and
 * the dialog's dismiss listener unregisters the task from the DismissManager it was given. dismiss
 * from the Dismissible interface maps to cancel, so an outside dismissal also notifies the cancel
 * listener before the dialog closes.
 */
package lib.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.iuarshi.android.photo.editor.R;

public class ProgressTask implements Dismissible {
    protected Context context;
    private LoadingDialog dialog;
    private boolean cancelable = false;
    private boolean touchOutside = true;
    private OnTaskCancelListener listener;
    private OnTaskDismissListener dismissListener;
    private DismissManager finishListener;

    public ProgressTask(Context context) {
        this.context = context;
    }

    public void setDismissListener(OnTaskDismissListener listener) {
        dismissListener = listener;
    }

    public void setTouchOutside(boolean enabled) {
        this.touchOutside = enabled;
    }

    /**
     * Each call creates a new dialog and replaces the stored one.
     */
    public void show() {
        dialog = new LoadingDialog(context, touchOutside);
        dialog.setTitle(null);
        dialog.setCancelable(cancelable);
        // Back-press cancel handling is installed only when cancelable; it closes the dialog
        // before notifying the listener.
        if (cancelable) {
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dismiss3();
                    if (listener != null) {
                        try {
                            listener.onCancelled(ProgressTask.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs for every way the dialog closes, including cancel and the end of background
                // work.
                if (dismissListener != null) {
                    try {
                        dismissListener.onDismissed(ProgressTask.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (finishListener != null) {
                    finishListener.unregister(ProgressTask.this);
                }
            }
        });
        dialog.show();
        WidgetUtils.applyToActivityHost(context, this, false);
    }

    /**
     * Null runnables are ignored and nothing is shown. show creates the dialog on the calling
     * thread, so call this from the UI thread; the work runs on a new thread, and that thread
     * calls dismiss3 once the work returns or throws.
     */
    public void runInBackground(final Runnable r) {
        if (r == null) {
            return;
        }
        show();
        new Thread() {
            @Override
            public void run() {
                try {
                    r.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached even when r throws, since the exception is caught above.
                dismiss3();
            }
        }.start();
    }

    /**
     * Notifies the cancel listener first, then closes the dialog.
     */
    public void cancel() {
        if (listener != null) {
            try {
                listener.onCancelled(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        dismiss3();
    }

    /**
     * Once the reference is cleared, later calls do nothing; dismissal errors are logged and the
     * reference is dropped anyway.
     */
    public void dismiss3() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            dialog = null;
        }
    }

    @Override
    public void setDismissManager(DismissManager manager) {
        finishListener = manager;
    }

    @Override
    public boolean isModal() {
        // Reported to the dismiss manager as modal.
        return true;
    }

    @Override
    public void dismiss() {
        // An outside dismissal is handled as a cancel.
        cancel();
    }

    public interface OnTaskCancelListener {
        public void onCancelled(ProgressTask task);
    }

    public interface OnTaskDismissListener {
        public void onDismissed(ProgressTask task);
    }

    private static class LoadingDialog extends Dialog {
        private ProgressBar progressBar;

        public LoadingDialog(Context context, boolean touchOutside) {
            super(context, R.style.LTheme_Dialog_Translucent);
            progressBar = new ProgressBar(context);
            setContentView(progressBar);

            WindowManager.LayoutParams params = getWindow().getAttributes();
            // A light 0.3 dim amount for the window behind.
            params.dimAmount = 0.3f;
            getWindow().setAttributes(params);
            if (!touchOutside) {
                // With touchOutside false the dim flag is cleared, so the window behind is not
                // dimmed at all.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
            WidgetUtils.syncFullscreenFlag(context, this);
        }
    }
}

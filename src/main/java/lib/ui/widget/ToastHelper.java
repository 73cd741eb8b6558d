/*
 * Shows centered toasts, short or long, from either a string or a string resource. When the stored
 * context is an Activity, the toast is posted to its UI thread. Otherwise it is built on the
 * calling thread, and any exception is printed instead of thrown.
 */
package lib.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import app.locale.LocaleManager;

public class ToastHelper {
	private Context context;

	public ToastHelper(Context context) {
		this.context = context;
	}

	private void showToast(final String message, final int duration) {
		Runnable runnableToast = new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(context, message, duration);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		};
		if (context instanceof Activity) {
			((Activity) context).runOnUiThread(runnableToast);
		} else {
			try {
				runnableToast.run();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void showShort(String message) {
		showToast(message, Toast.LENGTH_SHORT);
	}

	public void showLong(String message) {
		showToast(message, Toast.LENGTH_LONG);
	}

	/**
	 * Resource ids are resolved to text through LocaleManager before showing.
	 */
	public void showLong(int resStringId) {
		showLong(LocaleManager.getString(context, resStringId));
	}

	public void showMessage(String message) {
		showShort(message);
	}

	public void showShort(int resStringId) {
		showShort(LocaleManager.getString(context, resStringId));
	}
}

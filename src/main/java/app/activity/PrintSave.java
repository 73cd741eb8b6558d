/*
 * Sends the current bitmap to the system print framework through PrintHelper instead of writing a
 * file. onBeforeSave calls finishSave right after printBitmap returns.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.print.PrintHelper;

import com.iuarshi.android.photo.editor.R;

import lib.storage.FileUtils;

public class PrintSave extends ImageSaver {

	public PrintSave(Context context) {
		super(context, 336, R.drawable.save_print);
	}
	
	@Override
	public void onBeforeSave() {
		printBitmap();
		finishSave();
	}
	
	private void printBitmap() {
		Bitmap bitmap = getBitmap();
		if(bitmap != null) {
			String fit = (String) getExtras().get("Fit");
			// Only an extra exactly equal to "Fit" selects fit scaling; null or any other value
			// gives fill.
			int scaleMode = fit != null && fit.equals("Fit") ? PrintHelper.SCALE_MODE_FIT : PrintHelper.SCALE_MODE_FILL;
			
			// Get a print helper instance
			PrintHelper printHelper = new PrintHelper(getAppContext());
			
			// Set the desired scale mode
			printHelper.setScaleMode(scaleMode);
			
			String name = FileUtils.removeExtension(getSourceName());
			printHelper.printBitmap(name, bitmap);
		} else {
			// A null bitmap reports error 348 and nothing is printed; finishSave still runs
			// afterwards.
			sendErrorMessage(348, null);
		}
	}
}

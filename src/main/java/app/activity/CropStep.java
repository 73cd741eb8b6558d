/*
 * Crops each image to one rectangle given in pixels of the original image. buildPanel shows a
 * position row and a size row of numeric fields with view ids 1000 to 4000, and applyChoice reads
 * them back by those ids into the four crop fields. readSettings and writeSettings keep the same
 * four fields in a preset. process decodes the image, transform scales the rectangle to the
 * decoded size and copies that region into a new bitmap, and process then encodes it to the
 * result's temp path.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.database.AppDatabase;
import app.locale.LocaleManager;
import lib.error.CodedException;
import lib.error.OutOfMemoryException;
import lib.util.text.MessageBuilder;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import lib.ui.widget.WidgetUtils;

/**
 * SUPPORT: Crop
 */
public class CropStep extends BaseImageTask
{
	/**
	 * The crop rectangle is in original-image pixels; transform rescales it when the decoded
	 * bitmap is smaller.
	 */
	private int cropX = 0;
	private int cropY = 0;
	private int cropWidth = 0;
	private int cropHeight = 0;
	private Paint paint;

	public CropStep(Context context, String requestId, String name)
    {
		super(context, requestId, name);

		// This paint is reused by every transform call; bitmap filtering smooths sampling when the
		// source is drawn into the crop bitmap.
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(false);
		paint.setFilterBitmap(true);
    }

    @Override
   public void readSettings(AppDatabase.Preset settings){
	   cropX = settings.getInt("CropX", 0);
	   cropY = settings.getInt("CropY", 0);
	   // With no saved values the crop is a 100 by 100 square at the top-left corner.
	   cropWidth = settings.getInt("CropWidth", 100);
	   cropHeight = settings.getInt("CropHeight", 100);
    }

    @Override
    public void writeSettings(AppDatabase.Preset settings){
	   settings.putInt("CropX", cropX);
	   settings.putInt("CropY", cropY);
	   settings.putInt("CropWidth", cropWidth);
	   settings.putInt("CropHeight", cropHeight);
    }

    @Override
    public void buildPanel(MediaPickerBase page, Context context)
    {
		LinearLayout.LayoutParams weightLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		weightLp.weight = 1.0f;

		TextView label = new TextView(context);
		label.setText("X Y");

		LinearLayout positionLayout = new LinearLayout(context);
		positionLayout.setOrientation(LinearLayout.HORIZONTAL);

		EditText cropXEditText = WidgetUtils.newEditText(context);
		// applyChoice finds these fields by the ids 1000 to 4000, so the ids here must match its
		// lookups.
		cropXEditText.setId(1000);
		cropXEditText.setText("" + cropX);
		WidgetUtils.moveCursorToEndLater(cropXEditText);
		cropXEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		cropXEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
		positionLayout.addView(cropXEditText, weightLp);

		TextView crossLabel = new TextView(context);
		crossLabel.setText("X");
		positionLayout.addView(crossLabel);

		EditText cropYEditText = WidgetUtils.newEditText(context);
		cropYEditText.setId(2000);
		cropYEditText.setText("" + cropY);
		WidgetUtils.moveCursorToEndLater(cropYEditText);
		cropYEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		cropYEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
		positionLayout.addView(cropYEditText, weightLp);

		page.bindViews(label, positionLayout, null);

		label = new TextView(context);
		label.setText(LocaleManager.getString2(context, 127));

		LinearLayout sizeLayout = new LinearLayout(context);
		sizeLayout.setOrientation(LinearLayout.HORIZONTAL);

		EditText cropWidthEditText = WidgetUtils.newEditText(context);
		cropWidthEditText.setId(3000);
		cropWidthEditText.setText("" + cropWidth);
		WidgetUtils.moveCursorToEndLater(cropWidthEditText);
		cropWidthEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		cropWidthEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
		sizeLayout.addView(cropWidthEditText, weightLp);

		crossLabel = new TextView(context);
		crossLabel.setText("X");
		sizeLayout.addView(crossLabel);

		EditText cropHeightEditText = WidgetUtils.newEditText(context);
		cropHeightEditText.setId(4000);
		cropHeightEditText.setText("" + cropHeight);
		WidgetUtils.moveCursorToEndLater(cropHeightEditText);
		cropHeightEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		cropHeightEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
		sizeLayout.addView(cropHeightEditText, weightLp);

		page.bindViews(label, sizeLayout, null);
    }

    @Override
    public String applyChoice(MediaPickerBase page){
		// Row 0 is the position row bound first in buildPanel and row 1 is the size row; column 1
		// holds the layout with the fields.
		View pickerView = page.getItemView(0, 1);
		// Empty or unparseable text gives 0, which is accepted for the position but fails the size
		// check below.
		cropX = WidgetUtils.parseIntOrDefault((EditText) pickerView.findViewById(1000), 0);
		cropY = WidgetUtils.parseIntOrDefault((EditText) pickerView.findViewById(2000), 0);
		pickerView = page.getItemView(1, 1);
		cropWidth = WidgetUtils.parseIntOrDefault((EditText) pickerView.findViewById(3000), 0);
		cropHeight = WidgetUtils.parseIntOrDefault((EditText) pickerView.findViewById(4000), 0);

		// A null return accepts the input; otherwise string 221, with its name placeholder filled
		// by string 127, goes back as the message.
		if (cropWidth < 1 || cropHeight < 1)
		{
			MessageBuilder messageBuilder = new MessageBuilder(getString(221));
			messageBuilder.put("name", getString(127));
			return messageBuilder.build();
		}

		return null;
    }

    @Override
   protected Bitmap transform(ImageResult result, Bitmap baseBitmap)
    {
		int maxWidth = baseBitmap.getWidth();
		int maxHeight = baseBitmap.getHeight();
		int srcWidth = result.originalWidth;
		int srcHeight = result.originalHeight;
		int x = cropX;
		int y = cropY;
		int width = cropWidth;
		int height = cropHeight;
		// the decoded bitmap may be smaller than the original, so scale the crop rectangle
		if (srcWidth > maxWidth || srcHeight > maxHeight)
		{
			// Example: a 4000 by 3000 original decoded as 2000 by 1500 gives scale 0.5, so a crop
			// at 400,300 of size 1000 by 800 becomes 200,150 of size 500 by 400. The *= truncates
			// back to int, and Math.max keeps each side at least one pixel.
			float scale = maxWidth / (float) srcWidth;
			x *= scale;
			y *= maxHeight / (float) srcHeight;
			width = (int)Math.max(width * scale, 1d);
			height = (int)Math.max(height * scale, 1d);
		}

		Bitmap targetBitmap = null;
		try
		{
			// The target has the crop size and the source's config. An out-of-memory failure sets
			// string 25 and any other coded error sets string 39, and the null return makes
			// process fail.
			targetBitmap = BitmapUtils.createBitmap(width, height, baseBitmap.getConfig());
		}
		catch (CodedException e)
		{
			if (e instanceof OutOfMemoryException)
			{
				setErrorMessage(getString(25));
			}
			else
			{
				setErrorMessage(getString(39));
			}
			return null;
		}

		Canvas canvas = new Canvas(targetBitmap);
		// Drawing the source at -x,-y puts the crop origin at the target's top-left, and the
		// canvas clips everything outside the target.
		BitmapUtils.drawBitmapAt(canvas, baseBitmap, -x, -y, paint, false);
		BitmapUtils.releaseCanvas(canvas);

		result.width = targetBitmap.getWidth();
		result.height = targetBitmap.getHeight();

	    return targetBitmap;
    }

    @Override
    protected boolean process(ImageResult result)
    {
		// Decoding with orientation applied and capped at getMaxPixels can give a bitmap smaller
		// than the original, which is why transform rescales.
		Bitmap maxBitmap = decodeOriented(result, getMaxPixels());
		if (maxBitmap != null)
		{
			Bitmap targetBitmap = transform(result, maxBitmap);
			// The source is released before encoding, so only the cropped bitmap is held during
			// the save.
			BitmapUtils.recycleBitmap(maxBitmap);
			BitmapUtils.clearCache();

			if (targetBitmap != null)
			{
				try
				{
					LBitmapCodec.saveBitmap(targetBitmap, result.tempPath, result.settings.format, result.settings.quality, null);
				}
				catch (CodedException e)
				{
					setErrorMessage(getString(220) + ": #1");
					return false;
				}
				finally
				{
					// This runs after both a good save and a failed one, so the cropped bitmap is
					// released either way; true is returned only after a save.
					BitmapUtils.recycleBitmap(targetBitmap);
					BitmapUtils.clearCache();
				}
				return true;
			}
		}
	    return false;
    }
}

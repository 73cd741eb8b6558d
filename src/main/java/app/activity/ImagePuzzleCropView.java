/*
 * Shows a picture split into a grid of equal cells and writes each cell out as its own image file.
 * The grid is set either by column and row counts or by a fixed cell size in pixels; both settings
 * live in gridSizes, and gridMode picks which one applies. loadImageInBackground decodes the
 * picture into imageHolder and records sourcePath. onDraw and saveCells then work out the same
 * cell layout from that bitmap. showSettingsDialog and showSaveDialog read and store their values
 * in the AppDatabase config, so choices carry over between sessions.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.iuarshi.android.photo.editor.R;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import app.activity.image.FilenameTemplate;
import app.activity.image.FormatChooser;
import app.database.AppDatabase;
import app.locale.LocaleManager;
import lib.error.CodedException;
import lib.error.FileDecodeException;
import lib.error.FileMissingException;
import lib.error.OutOfMemoryException;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import lib.image.exif.ExifOrientation;
import lib.image.exif.ImageMetadata;
import lib.io.LIoUtil;
import lib.util.text.MessageBuilder;
import lib.storage.FileUtils;
import lib.storage.ScreenUtils;
import lib.ui.widget.LSlider;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.ProgressTask;
import lib.ui.widget.ToastHelper;
import lib.ui.widget.WidgetUtils;

/** View of splitting image into portions */
public class ImagePuzzleCropView extends View
{
	/**
	 * bitmapPaint draws the picture with filtering, gridPaint strokes the grid lines, and
	 * clipPaint uses SRC mode so each cell copy replaces every pixel of the reused cell bitmap
	 * instead of blending with the previous cell.
	 */
	private Paint bitmapPaint, gridPaint, clipPaint;
	/**
	 * Rebuilt from scratch on every draw, because the grid depends on both the view size and the
	 * image size.
	 */
	private Path gridPath = new Path();
	
	// 0=number of col&row mode  1=size(width&height) mode
	private int gridMode = 0; 
	
	// 0=set of colum & row count; 1=set of number of pixels
	private int[][] gridSizes = { {3, 3}, {100, 100} };
	
	/**
	 * Filled by loadImage and read only for the EXIF orientation applied after decoding.
	 */
	private final ImageMetadata imageInfo;
	
	/**
	 * Holds the decoded, orientation-corrected bitmap; drawing and saving do nothing useful until
	 * isAvailable() is true.
	 */
	private final BitmapHolder imageHolder;
	
	/**
	 * Display name of the loaded source; saveCells strips its extension to get the base text for
	 * cell file names.
	 */
	private String sourcePath;
	
	/**
	 * Two stroke passes over the same grid path: the Out pair is drawn first and the In pair on
	 * top.
	 */
	private final int colorIn, colorOut, strokeIn, strokeOut;
	
	/**
	 * Pixel budget used to pick the decode sample size in loadImage, so it must be set before an
	 * image is loaded.
	 */
	private long maxPixels;
	
	
	/** Constructor */
	public ImagePuzzleCropView(Context context)
	{
		// Reads colors, strokes and stored grid settings first, so a fresh view already reflects
		// the user's last choices.
		super(context);
		
		colorIn = LocaleManager.getColor(context, R.color.bound_in);
		colorOut = LocaleManager.getColor(context, R.color.bound_out);
		strokeIn = LocaleManager.getDensityBucket(context);
		strokeOut = LocaleManager.getDensityBucketAlt(context);
		
		Paint pBm = new Paint();
		pBm.setAntiAlias(true);
		pBm.setDither(false);
		pBm.setFilterBitmap(true);
		bitmapPaint = pBm;
		
		Paint pGr = new Paint();
		pGr.setAntiAlias(true);
		pGr.setDither(false);
		pGr.setFilterBitmap(true);
		pGr.setColor(0xFFFFFFFF);
		
		pGr.setStyle(Paint.Style.STROKE);
		pGr.setStrokeJoin(Paint.Join.ROUND);
		pGr.setStrokeCap(Paint.Cap.ROUND);
		pGr.setStrokeWidth(0);
		
		gridPaint = pGr;
		
		Paint pCl = new Paint();
		pCl.setAntiAlias(true);
		pCl.setDither(false);
		pCl.setFilterBitmap(true);
		pCl.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		clipPaint = pCl;
		
		imageInfo = new ImageMetadata();
		imageHolder = new BitmapHolder(context);
		
		// Any stored mode other than "CellSize", including a missing one, falls back to column/row
		// mode.
		String cfgMode = AppDatabase.getInstance().getConfig(
				"Tool.PuzzleCrop.Mode", "ColRow");
		
		if(cfgMode.equals("CellSize")) gridMode = 1;
		else gridMode = 0;
		
		// Stored as "cols,rows". With fewer than two tokens the defaults stay; a parse error after
		// the first value has been stored leaves that value in place.
		String[] tk = AppDatabase.getInstance().getConfig(
				"Tool.PuzzleCrop.ColRow", "").split(",");
		
		if(tk.length >= 2)
		{
			try
			{
				gridSizes[0][0] = Integer.parseInt(tk[0]);
				gridSizes[0][1] = Integer.parseInt(tk[1]);
			}
			catch(Exception ex) { ex.printStackTrace(); }
		}
		
		// Zero or negative counts would make the cell size meaningless, so both counts reset
		// together to 3x3 even if only one is bad.
		if((gridSizes[0][0] <= 0)||(gridSizes[0][1] <= 0))
		{
			gridSizes[0][0] = 3;
			gridSizes[0][1] = 3;
		}
		
		// Same "width,height" format and recovery as the column/row pair; non-positive sizes reset
		// both to 100x100.
		String[] tm = AppDatabase.getInstance().getConfig(
				"Tool.PuzzleCrop.CellSize", "").split(",");
		
		if(tm.length >= 2)
		{
			try
			{
				gridSizes[1][0] = Integer.parseInt(tm[0]);
				gridSizes[1][1] = Integer.parseInt(tm[1]);
			}
			catch(Exception ex) { ex.printStackTrace(); }
		}
		
		if((gridSizes[1][0] <= 0)||(gridSizes[1][1] <= 0))
		{
			gridSizes[1][0] = 100;
			gridSizes[1][1] = 100;
		}
	}
	
	/**
	 * Fits the image inside the view, draws it, and overlays the grid lines at the same scale and
	 * offset that saveCells uses for cropping.
	 */
	@Override
	protected synchronized void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		if(imageHolder.isAvailable())
		{
			int viewW = getWidth();
			int viewH = getHeight();
			int imgW = imageHolder.getWidth();
			int imgH = imageHolder.getHeight();
			
			// Uses the smaller ratio so the whole image fits. Example: a 1000x800 view with a
			// 2000x1000 image gives 0.5 and 0.8, so zoom is 0.5.
			float zoomX = (float)viewW / imgW;
			float zoomY = (float)viewH / imgH;
			float zoom = Math.min(zoomX, zoomY);
			
			// Small images are enlarged at most 2x instead of being stretched to fill the view.
			zoom = Math.min(zoom, 2);
			
			// The offsets are in image pixels because they are applied under canvas.scale. In the
			// example, deltaX = (1000/0.5 - 2000)/2 = 0 and deltaY = (800/0.5 - 1000)/2 = 300,
			// which centers the image vertically.
			int deltaX = (int)((viewW / zoom - imgW) / 2);
			int deltaY = (int)((viewH / zoom - imgH) / 2);
			
			int cellW, cellH;
			
			// Cell size mode: each cell is the requested size, clamped to the image. The lower
			// bound of 1 keeps the later divisions by cellW and cellH from dividing by zero.
			if(gridMode == 1)
			{
				cellW = Math.max(Math.min(gridSizes[1][0], imgW), 1);
				cellH = Math.max(Math.min(gridSizes[1][1], imgH), 1);
			}
			else
			{
				// Count mode: integer division gives the cell size. A 2000x1000 image split 3x3
				// gives 666x333 cells. If there are more columns than pixels, the result is 0,
				// which is raised to 1.
				cellW = Math.max(Math.min(imgW / gridSizes[0][0], imgW), 1);
				cellH = Math.max(Math.min(imgH / gridSizes[0][1], imgH), 1);
			}
			
			// Only whole cells are used, so numC*cellW can fall short of the width. For 666x333
			// cells that gives 1998x999 used pixels out of 2000x1000.
			int numC = imgW / cellW;
			int numR = imgH / cellH;
			
			int usedW = cellW * numC;
			int usedH = cellH * numR;
			
			// The zoom is confined to a save/restore pair so the grid below can scale its
			// coordinates by hand instead.
			canvas.save();
			canvas.scale(zoom, zoom, 0, 0);
			BitmapUtils.drawBitmapAt(canvas, imageHolder.getBitmap(),
					deltaX, deltaY, bitmapPaint, false);
			canvas.restore();
			
			// Centers the used area inside the image, as saveCells does with offsetW/offsetH. The
			// 2 leftover columns give a 1-pixel shift, converted to view pixels by zoom.
			canvas.translate(
					((imgW-usedW)/2+deltaX)*zoom,
					((imgH-usedH)/2+deltaY)*zoom);
			
			gridPath.reset();
			
			// numC+1 vertical lines, so the outer border of the used area is drawn as well as the
			// inner dividers.
			for(int j = 0; j <= numC; ++j)
			{
				gridPath.moveTo(j*cellW*zoom, 0);
				gridPath.lineTo(j*cellW*zoom, usedH*zoom);
			}
			
			for(int j = 0; j <= numR; ++j)
			{
				gridPath.moveTo(0, j*cellH*zoom);
				gridPath.lineTo(usedW*zoom, j*cellH*zoom);
			}
			
			// Draws the path twice so the second pass shows on top of the first and the lines stay
			// visible on both light and dark areas.
			gridPaint.setStrokeWidth(strokeOut);
			gridPaint.setColor(colorOut);
			canvas.drawPath(gridPath, gridPaint);
			
			gridPaint.setStrokeWidth(strokeIn);
			gridPaint.setColor(colorIn);
			canvas.drawPath(gridPath, gridPaint);
		}
	}
	
	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Applies the software layer each time the view is attached, so it holds on both the first
		// attach and any later re-attach.
		WidgetUtils.useSoftwareLayerIfAccelerated(this);
	}
	
	
	/** Clear current image */
	public void clearImage()
	{
		// Empties the holder; onDraw then draws nothing until another image is loaded.
		imageHolder.normalizeBitmap();
	}
	
	
	/** Set the maximum number of pixels used to load image */
	public void setMaxPixels(long pixels)
	{
		maxPixels = pixels;
	}
	
	
	/** Get the text of current grid mode */
	public String getModeText()
	{
		// Text for the active mode: "w x h" for cell size, "cols : rows" for counts, e.g. "3 : 3".
		if(gridMode == 1)
		{
			return (""+gridSizes[1][0]+" x "+gridSizes[1][1]);
		}
		else
		{
			return (""+gridSizes[0][0]+" : "+gridSizes[0][1]);
		}
	}
	
	
	/** Show settings dialog */
	public void showSettingsDialog(Runnable callback)
	{
		// Builds the grid settings popup. Only the confirm button (index 0) applies the values,
		// and each button closes the dialog.
		final Context context = getContext();
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		
		View viewMain = inflater.inflate(R.layout.tool_crop_puzzle, null);
		final RadioButton radioC11 = (RadioButton)viewMain.findViewById(R.id.colrow);
		radioC11.setText(LocaleManager.getString(context, 139)
				+" : "+LocaleManager.getString(context, 138));
		
		final RadioButton radioS11 = (RadioButton)viewMain.findViewById(R.id.cellsize);
		radioS11.setText(LocaleManager.getString(context, 234));
		
		final EditText editC11 = (EditText)viewMain.findViewById(R.id.col);
		final EditText editC12 = (EditText)viewMain.findViewById(R.id.row);
		final EditText editS11 = (EditText)viewMain.findViewById(R.id.width);
		final EditText editS12 = (EditText)viewMain.findViewById(R.id.height);
		
		// The two radios are kept mutually exclusive by hand: checking one unchecks the other, and
		// only the matching pair of fields stays editable. The chain stops because setChecked to
		// the current state does not fire the listener again.
		radioC11.setOnCheckedChangeListener(new CompoundButton.
				OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton btn, boolean checked)
			{
				radioS11.setChecked(!checked);
				
				editC11.setEnabled(checked);
				editC12.setEnabled(checked);
				editS11.setEnabled(!checked);
				editS12.setEnabled(!checked);
			}
		});
		
		radioS11.setOnCheckedChangeListener(new CompoundButton.
				OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton btn, boolean checked)
			{
				radioC11.setChecked(!checked);
				
				editC11.setEnabled(!checked);
				editC12.setEnabled(!checked);
				editS11.setEnabled(checked);
				editS12.setEnabled(checked);
			}
		});
		
		// Selecting the radio here fires its listener, which sets the enabled state of the edit
		// fields to match the current mode.
		if(gridMode == 0) radioC11.setChecked(true);
		else radioS11.setChecked(true);
		
		editC11.setText(""+gridSizes[0][0]);
		WidgetUtils.moveCursorToEndLater(editC11);
		editC12.setText(""+gridSizes[0][1]);
		WidgetUtils.moveCursorToEndLater(editC12);
		editS11.setText(""+gridSizes[1][0]);
		WidgetUtils.moveCursorToEndLater(editS11);
		editS12.setText(""+gridSizes[1][1]);
		WidgetUtils.moveCursorToEndLater(editS12);
		
		PopupBuilder popup = new PopupBuilder(context);
		popup.setButtonText(2, LocaleManager.getString(context, 46));
		popup.setButtonText(0, LocaleManager.getString(context, 48));
		
		popup.setButtonListener(new PopupBuilder.ButtonListener()
		{
			@Override
			public void onButtonClick(PopupBuilder dialog, int button)
			{
				if(button == 0)
				{
					// Empty or non-numeric text becomes 0 and is then clamped to 1, so no stored
					// value is ever below 1. Both pairs are stored, including the one for the
					// inactive mode.
					int colCount = WidgetUtils.parseIntOrDefault(editC11, 0);
					int rowCount = WidgetUtils.parseIntOrDefault(editC12, 0);
					int cellWidth = WidgetUtils.parseIntOrDefault(editS11, 0);
					int cellHeight = WidgetUtils.parseIntOrDefault(editS12, 0);
					
					gridSizes[0][0] = Math.max(colCount, 1);
					gridSizes[0][1] = Math.max(rowCount, 1);
					gridSizes[1][0] = Math.max(cellWidth, 1);
					gridSizes[1][1] = Math.max(cellHeight, 1);
					
					if(radioC11.isChecked()) gridMode = 0;
					else gridMode = 1;
					
					// A failing callback is only printed, so redraw and saving the settings still
					// happen.
					if(callback != null)
					{
						try { callback.run(); }
						catch(Exception ex) { ex.printStackTrace(); }
					}
					
					// Asks for a redraw on the next frame, which then uses the new gridMode and
					// gridSizes.
					postInvalidate();
					
					// Saved in the same formats the constructor parses back.
					AppDatabase.getInstance().setConfig("Tool.PuzzleCrop.Mode",
							(gridMode == 1)
							? "CellSize"
							: "ColRow" );
					
					AppDatabase.getInstance().setConfig("Tool.PuzzleCrop.ColRow",
							(""+gridSizes[0][0]+","+gridSizes[0][1]));
					
					AppDatabase.getInstance().setConfig("Tool.PuzzleCrop.CellSize",
							(""+gridSizes[1][0]+","+gridSizes[1][1]));
				}
				dialog.dismiss2();
			}
		});
		
		popup.setCustomView(viewMain);
		popup.show();
	}
	
	
	/** Load image */
	private void loadImage(Uri uri)
	{
		// Clears the old bitmap before decoding, so if any step fails and returns early, the view
		// is left with no image rather than the previous one.
		final Context context = getContext();
		imageHolder.normalizeBitmap();
		
		BitmapFactory.Options cacheOptions = BitmapUtils.newDecodeOptions(
				Bitmap.Config.ARGB_8888, true);
		
		Bitmap cacheBitmap = null;
		
		try
		{
			// The callback runs after the size-only decode, chooses a sample size that keeps the
			// result within maxPixels, and then allows the full decode.
			cacheBitmap = BitmapUtils.decodeUri(
					context, uri, cacheOptions, true, true,
					new BitmapUtils.OptionsCallback() {
						@Override
						public void onOptionsDecoded(BitmapFactory.Options options)
						{
							options.inSampleSize = BitmapUtils.calculateInSampleSize(
									options.outWidth, options.outHeight, maxPixels);
							options.inJustDecodeBounds = false;
						}
					} );
			
			imageInfo.load(context, uri);
		}
		catch(FileMissingException fme)
		{
			((BaseActivity)context).postAlertResId(22, null, null);
			return;
		}
		catch(FileDecodeException fde)
		{
			((BaseActivity)context).postAlertResId(23, null, null);
			return;
		}
		catch(OutOfMemoryException ome)
		{
			((BaseActivity)context).postAlertResId(25, null, ome);
			return;
		}
		catch(CodedException ce)
		{
			((BaseActivity)context).postAlertResId(39, null, ce);
			return;
		}
		
		// Turns the EXIF orientation value into a rotation and a mirror flag. When neither is set,
		// the decoded bitmap is used as it is.
		ExifOrientation.OrientationInfo orientation = ExifOrientation.
				fromExifValue(imageInfo.readOrientation());
		
		if((orientation.rotation != 0)||(orientation.mirrored))
		{
			Bitmap bitmap2;
			
			try
			{
				// Builds a new rotated bitmap; the finally block below recycles the unrotated one
				// whether rotation succeeds or fails.
				bitmap2 = BitmapUtils.rotateBitmap(cacheBitmap,
						orientation.rotation, orientation.mirrored);
			}
			catch(OutOfMemoryException ome)
			{
				((BaseActivity)context).postAlertResId(25, null, ome);
				return;
			}
			catch(CodedException ce)
			{
				((BaseActivity)context).postAlertResId(39, null, ce);
				return;
			}
			finally
			{
				BitmapUtils.recycleBitmap(cacheBitmap);
				BitmapUtils.clearCache();
			}
			
			cacheBitmap = bitmap2;
		}
		
		// Set only after a successful decode and rotation. sourcePath changes together with the
		// bitmap, so file names match the image being saved.
		imageHolder.setBitmap(cacheBitmap);
		sourcePath = FileUtils.getDisplayName(context, uri);
	}
	
	
	/** Load image in background */
	public void loadImageInBackground(final Uri uri)
	{
		// Runs loadImage off the UI thread. When the progress task is dismissed, the activity's
		// actions are enabled only if a bitmap ended up in the holder.
		final Context context = getContext();
		ProgressTask task = new ProgressTask(context);
		
		task.setDismissListener(new ProgressTask.OnTaskDismissListener()
		{
			@Override
			public void onDismissed(ProgressTask task2)
			{
				((BaseActivity)context).setActionEnabled(imageHolder.isAvailable());
			}
		});
		
		task.runInBackground(new Runnable() {
			@Override
			public void run()
			{
				try
				{
					// Errors not handled inside loadImage are printed; the redraw is skipped in
					// that case.
					loadImage(uri);
					postInvalidate();
				}
				catch(Exception ex) { ex.printStackTrace(); }
			}
		});
	}
	
	
	/** Notify the media store about a saved file */
	private void prepareOutput(String path, boolean overwrite)
	{
		// For a file that already existed, the stale thumbnail is deleted before the media scan,
		// so the gallery picks up the new content.
		if(path != null)
		{
			Context context = getContext();
			
			if(overwrite) FileUtils.deleteThumbnail(context, path);
			FileUtils.scanMediaFile(context, path, null);
		}
	}
	
	
	/** Get path of the temporary file used while saving */
	private String getSaveDirectory(Context context) throws CodedException
	{
		// Returns the path of a scratch file, not a directory. If app storage fails, it falls back
		// to internal storage, unless internal storage is already the one in use, in which case
		// the error is rethrown.
		String path;
		
		try
		{
			path = FileUtils.getAppStoragePath(context, "save", null) + "/image.dat";
		}
		catch(CodedException ce)
		{
			if(FileUtils.isUsingInternalStorage(context)) throw ce;
			path = FileUtils.getInternalFilePath(context, "save", null) + "/image.dat";
		}
		
		return path;
	}
	
	
	/** Save cell set */
	private void saveCells(String dir, String pattern, boolean overwrite,
			LBitmapCodec.ImageFormat format, int quality)
	{
		// Runs on a background thread from showSaveDialog. It crops the image into the same cell
		// layout onDraw shows and writes one file per cell, stopping everything at the first
		// failure.
		Context context = getContext();
		String tmpPath = null;
		
		// A content URI target cannot be written as a plain path, so each cell is first encoded to
		// a scratch file and then copied into a new document.
		if(StorageHelper.isContentUri(dir))
		{
			try
			{
				tmpPath = getSaveDirectory(context);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				
				((BaseActivity) context).postAlert(
						LocaleManager.getString(context, 220), null, null);
				
				return;
			}
		}
		
		// The template is resolved once, so all cells share one name stem and differ only by the
		// index added below.
		String[] tk = FileUtils.splitExtension(
				FileUtils.getFileName(sourcePath));
		
		String matchStr = tk[0];
		String template = pattern;
		
		FilenameTemplate ftpl = new FilenameTemplate(template);
		String filenamePattern = ftpl.resolve(matchStr, 0, 0, 0);
		
		int imgW = imageHolder.getWidth();
		int imgH = imageHolder.getHeight();
		
		int cellW, cellH;
		
		// Same cell-size rules as onDraw; both must stay in step, or the saved tiles would not
		// match the grid on screen.
		if(gridMode == 1)
		{
			cellW = Math.max(Math.min(gridSizes[1][0], imgW), 1);
			cellH = Math.max(Math.min(gridSizes[1][1], imgH), 1);
		}
		else
		{
			cellW = Math.max(Math.min(imgW / gridSizes[0][0], imgW), 1);
			cellH = Math.max(Math.min(imgH / gridSizes[0][1], imgH), 1);
		}
		
		int numC = imgW / cellW;
		int numR = imgH / cellH;
		
		// Centers the whole cells in the image, as the drawn grid does. A 1000x1000 image with
		// 300x400 cells gives 3x2 cells and offsets of 50 and 100.
		int offsetW = (imgW - cellW*numC) / 2;
		int offsetH = (imgH - cellH*numR) / 2;
		
		boolean breakAll = false;
		// Cells are numbered from 1, left to right and then top to bottom: a 3x2 grid produces
		// name_1 to name_6.
		int index = 1;
		
		Bitmap src = imageHolder.getBitmap();
		
		// Initialize destination bitmap
		Bitmap cellBitmap;
		
		try
		{
			// One cell bitmap is reused for every tile to avoid allocating a bitmap per cell.
			cellBitmap = BitmapUtils.createBitmap(cellW, cellH, Bitmap.Config.ARGB_8888);
		}
		catch(OutOfMemoryException ome)
		{
			((BaseActivity)context).postAlert(LocaleManager.getString(context, 25), null, ome);
			return;
		}
		catch(CodedException ce)
		{
			((BaseActivity)context).postAlert(LocaleManager.getString(context, 39), null, ce);
			return;
		}
		
		Rect rectRi = new Rect();
		Rect rectLeNew = new Rect(0, 0, cellW, cellH);
		Canvas canvas = new Canvas(cellBitmap);
		
		// breakAll ends the outer loop after an inner break, so one failure stops all remaining
		// rows.
		for(int j = 0; (j < numR)&&(!breakAll); ++j)
		{
			for(int i = 0; i < numC; ++i)
			{
				int x = i*cellW + offsetW;
				int y = j*cellH + offsetH;
				
				rectRi.set(x, y, x+cellW, y+cellH);
				// clipPaint's SRC mode copies the source rectangle exactly, alpha included,
				// replacing whatever the previous tile left behind.
				BitmapUtils.drawBitmapRect(canvas, src, rectRi, rectLeNew, clipPaint, false);
				
				String fileName2 = (filenamePattern+"_"+(index++)+LBitmapCodec.toExtension(format));
				String fileName = fileName2;
				
				if(tmpPath != null)
				{
					try
					{
						// The scratch file is overwritten for every cell and then copied into the
						// new child document.
						LBitmapCodec.saveBitmap(cellBitmap, tmpPath, format, quality, null);
					}
					catch(CodedException ce)
					{
						((BaseActivity)context).postAlert(
								LocaleManager.getString(context, 220)+" : "+fileName,
								ce.describe(context), null);
						
						breakAll = true;
						break;
					}
					
					// Content-URI saves always create a new child, so the overwrite flag has no
					// effect on this path.
					Uri uriChild = StorageHelper.createChildUri(
							getContext(), dir, LBitmapCodec.toMimeType(format), fileName);
					
					if(uriChild == null)
					{
						((BaseActivity)context).postAlert(
								LocaleManager.getString(context, 220)+" : "+fileName, null, null);
						
						breakAll = true;
						break;
					}
					
					OutputStream output = null;
					
					try
					{
						output = context.getContentResolver().openOutputStream(uriChild);
						LIoUtil.copyFile(tmpPath, output);
					}
					catch(Exception ex)
					{			
						ex.printStackTrace();
						
						((BaseActivity)context).postAlert(
								LocaleManager.getString(context, 220)+" : "+fileName, null, null);
						
						breakAll = true;
						break;
					}
					finally
					{
						// The stream is closed in both the success and error cases; a close error
						// is only printed.
						if(output != null)
						{
							try { output.close(); }
							catch(IOException ex) { ex.printStackTrace(); }
						}
					}
				}
				else
				{
					String path2 = dir+"/"+fileName;
					// An existing file is replaced only when overwrite is allowed; otherwise
					// saving stops at that cell, and tiles already written stay on disk.
					boolean isModified = (new File(path2).exists());
					
					if((overwrite)||(!isModified))
					{
						try
						{
							LBitmapCodec.saveBitmap(cellBitmap, path2, format, quality, null);
						}
						catch(CodedException ce)
						{
							((BaseActivity)context).postAlert(
									LocaleManager.getString(context, 220)+" : "+fileName,
									ce.describe(context), null);
							
							breakAll = true;
							break;
						}
						
						prepareOutput(path2, isModified);
					}
					else
					{
						((BaseActivity)context).postAlert(
								LocaleManager.getString(context, 219)+" : "+fileName, null, null);
						
						breakAll = true;
						break;
					}
				}
			}
		}
		
		// Release canvas and bitmap
		BitmapUtils.releaseCanvas(canvas);
		BitmapUtils.recycleBitmap(cellBitmap);
		BitmapUtils.clearCache();
		
		// The completion toast appears only when every cell was written.
		if(!breakAll) (new ToastHelper(getContext()))
				.showShort(347);
	}
	
	
	/** Show saving dialog */
	public void showSaveDialog()
	{
		// Builds the save popup from stored presets. Confirm checks the target, then saves the
		// cells in the background. The dismiss listener stores the current values on every close,
		// including cancel.
		final Context context = getContext();
		
		final String presetFilename = AppDatabase.getInstance().getConfig(
				"Tool.PuzzleCrop.Directory", FileUtils.getExternalPath("output"));
		
		final String presetFilePattern = AppDatabase.getInstance().
				getConfig("Tool.PuzzleCrop.Filename", "{#name#}");
		
		final boolean presetAllowOverwrite = AppDatabase.getInstance().
				getConfigBoolean("Tool.PuzzleCrop.Overwrite", false);
		
		String presetFormat = AppDatabase.getInstance().getConfig("Tool.PuzzleCrop.Format",
				LBitmapCodec.toDisplayName(LBitmapCodec.ImageFormat.JPEG));
		
		final LBitmapCodec.ImageFormat presetEncodeFormat =
				LBitmapCodec.fromDisplayName(presetFormat);
		
		final int presetEncodeQuality = AppDatabase.getInstance().
				getConfigInt("Tool.PuzzleCrop.Quality", 95);
		
		LinearLayout boxMain = new LinearLayout(context);
		LinearLayout.LayoutParams lpMm = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lpMm.weight = 1;
		
		TableLayout boxRows = new TableLayout(context);
		boxMain.addView(boxRows, lpMm);
		
		TableLayout.LayoutParams lpBm2 = new TableLayout.LayoutParams();
		lpBm2.bottomMargin = LocaleManager.dpToPx(context, 8);
		
		// On smaller screen size categories, the label column gets a fixed quarter of the screen
		// width so the controls line up; otherwise labels take their natural width.
		boolean isNormalScreen = (ScreenUtils.getSizeCategory(context) < 3);
		
		TableRow.LayoutParams lpTcRi = new TableRow.LayoutParams(
				isNormalScreen
				? (int)(ScreenUtils.getScreenWidth(context) * 0.25)
				: LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		
		lpTcRi.column = 0;
		lpTcRi.rightMargin = LocaleManager.dpToPx(context, 4);
		
		// Single argument is the column index
		TableRow.LayoutParams lpTcMm1 = new TableRow.LayoutParams(1);
		lpTcMm1.weight = 1;
		
		TableRow.LayoutParams lpTcWm1 = new TableRow.LayoutParams(2);
		
		TableRow.LayoutParams lpTcMm2C3 = new TableRow.LayoutParams(1);
		lpTcMm2C3.span = 2;
		lpTcMm2C3.weight = 1;
		
		TableRow.LayoutParams lpTcMm3C3Z0 = new TableRow.LayoutParams(0);
		lpTcMm3C3Z0.span = 3;
		lpTcMm3C3Z0.weight = 1;
		
		TableRow boxRow1 = new TableRow(context);
		boxRow1.setGravity(Gravity.CENTER_VERTICAL);
		boxRows.addView(boxRow1, lpBm2);
		
		TextView textDir = new TextView(context);
		textDir.setText(LocaleManager.getString(context, 210));
		boxRow1.addView(textDir, lpTcRi);
		
		// A one-element array, so the final-captured callbacks can replace the chosen directory.
		final String[] tkDir = { presetFilename };
		Button btnDir = new Button(context);
		btnDir.setSingleLine(false);
		boxRow1.addView(btnDir, lpTcMm1);
		
		TableRow boxRow2 = new TableRow(context);
		boxRow2.setGravity(Gravity.CENTER_VERTICAL);
		boxRows.addView(boxRow2, lpBm2);
		
		TextView textName = new TextView(context);
		textName.setText(LocaleManager.getString(context, 211));
		boxRow2.addView(textName, lpTcRi);
		
		final EditText editName = WidgetUtils.newEditText(context);
		editName.setText(presetFilePattern);
		WidgetUtils.moveCursorToEndLater(editName);
		
		editName.setInputType(InputType.TYPE_CLASS_TEXT);
		editName.setImeOptions(
				EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
		
		boxRow2.addView(editName, lpTcMm1);
		
		ImageButton btnName = new ImageButton(context);
		btnName.setImageDrawable(
				LocaleManager.getTintedIcon(context, R.drawable.ic_plus));
		
		btnName.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The template menu is offered without EXIF or number tokens; a chosen token is
				// appended to the end of the name field.
				FilenameTemplate.TemplateHost client =
						new FilenameTemplate.TemplateHost()
				{
					@Override
					public boolean supportsExif()
					{
						return false;
					}
					
					@Override
					public boolean supportsNumbers()
					{
						return false;
					}
					
					@Override
					public long getNumber()
					{
						return 0;
					}
					
					@Override
					public void insertNumber(long v)
					{
					}
					
					@Override
					public void insertToken(String token)
					{
						editName.append(token);
					}
				};
				
				FilenameTemplate.showInsertMenu((BaseActivity)context, client);
			}
		});
		boxRow2.addView(btnName, lpTcWm1);
		
		TableRow boxRow3 = new TableRow(context);
		boxRow3.setGravity(Gravity.CENTER_VERTICAL);
		boxRows.addView(boxRow3, lpBm2);
		
		final CheckBox boxOverwrite = WidgetUtils.newCheckBox(context);
		boxOverwrite.setText(LocaleManager.getString(context, 212));
		boxOverwrite.setChecked(presetAllowOverwrite);
		
		boxRow3.addView(boxOverwrite, lpTcMm2C3);
		
		TableRow boxRow4 = new TableRow(context);
		boxRow4.setGravity(Gravity.CENTER_VERTICAL);
		boxRows.addView(boxRow4, lpBm2);
		
		TextView textFormat = new TextView(context);
		textFormat.setText(LocaleManager.getString(context, 82));
		boxRow4.addView(textFormat, lpTcRi);
		
		final FormatChooser selectorFormat = new FormatChooser(context);
		boxRow4.addView(selectorFormat, lpTcMm2C3);
		
		TableRow boxRow5 = new TableRow(context);
		boxRow5.setGravity(Gravity.CENTER_VERTICAL);
		boxRows.addView(boxRow5, lpBm2);
		
		final TextView textQuality = new TextView(context);
		
		final MessageBuilder argQuality = new MessageBuilder(
				LocaleManager.getString(context, 81)+"\n({#quality#})");
		
		argQuality.setArgument("quality", ""+presetEncodeQuality);
		
		textQuality.setText(argQuality.build());
		boxRow5.addView(textQuality, lpTcRi);
		
		final LSlider vscrollQuality = new LSlider(context);
		// Quality ranges from 10 to 100, and the label is rebuilt on every change to show the
		// current value.
		vscrollQuality.setRange(10, 100);
		vscrollQuality.setProgress(presetEncodeQuality);
		vscrollQuality.setOnSliderChangeListener(new LSlider.SliderChangeListener()
		{
			@Override
			public void onProgressChanged2(LSlider s, int progress, boolean fromUser)
			{
				argQuality.setArgument("quality", ""+progress);
				textQuality.setText(argQuality.build());
			}
			
			@Override
			public void onStartTracking(LSlider s)
			{
			}
			
			@Override
			public void onStopTracking(LSlider s)
			{
			}
			
			@Override
			public String formatValue(int quality)
			{
				return null;
			}
		});
		
		boxRow5.addView(vscrollQuality, lpTcMm2C3);
		
		// Quality applies only to lossy formats
		selectorFormat.setOnFormatChangedListener(new FormatChooser.FormatListener()
		{
			@Override
			public void onFormatChanged(LBitmapCodec.ImageFormat format)
			{
				// Quality applies only to JPEG and WEBP. For other formats the controls are hidden
				// but still take up their space, so the layout does not shift.
				if((format != LBitmapCodec.ImageFormat.JPEG)
						&&(format != LBitmapCodec.ImageFormat.WEBP))
				{
					textQuality.setVisibility(View.INVISIBLE);
					vscrollQuality.setVisibility(View.INVISIBLE);
				}
				else
				{
					textQuality.setVisibility(View.VISIBLE);
					vscrollQuality.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// Set after the listener is attached, so the quality controls' visibility already matches
		// the preset format.
		selectorFormat.setFormat(presetEncodeFormat);
		
		btnDir.setText(StorageHelper.
				resolveTreeDocumentId(context, tkDir[0]));
		
		// The overwrite option is hidden for content URIs because saveCells always creates new
		// documents there.
		if(StorageHelper.isContentUri(tkDir[0]))
		{
			boxOverwrite.setVisibility(View.INVISIBLE);
		}
		else
		{
			boxOverwrite.setVisibility(View.VISIBLE);
		}
		
		btnDir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				StorageHelper.requestLocalOrTreePath((BaseActivity)context,
						tkDir[0], new StorageHelper.PathResultCallback() {
					@Override
					public void onPathResult(String path)
					{
						// Updates the shared path, the button text and the overwrite checkbox
						// visibility together, just as the dialog does at start.
						tkDir[0] = path;
						btnDir.setText(StorageHelper.
								resolveTreeDocumentId(context, tkDir[0]));
						
						if(StorageHelper.isContentUri(tkDir[0]))
						{
							boxOverwrite.setVisibility(View.INVISIBLE);
						}
						else
						{
							boxOverwrite.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		});
		
		PopupBuilder popup = new PopupBuilder(context);
		popup.setTitleAndMessage(LocaleManager.getString(context, 329), null);
		popup.setButtonText(2, LocaleManager.getString(context, 46));
		popup.setButtonText(0, LocaleManager.getString(context, 43));
		
		popup.setButtonListener(new PopupBuilder.ButtonListener()
		{
			@Override
			public void onButtonClick(PopupBuilder dialog, int button)
			{
				if(button == 0)
				{
					// Each failed check shows an alert and returns before dismiss2, so the dialog
					// stays open for correction.
					String path = tkDir[0];
					
					if(!StorageHelper.isSupportedPath(path))
					{
						((BaseActivity)context).showAlert(
								LocaleManager.getString(context, 214), null, null);
						
						return;
					}
					
					if(StorageHelper.isLocalPath(path))
					{
						// A failure carrying code 17 is accepted and the save goes on; any other
						// code stops it.
						try { LIoUtil.mkdirs(new File(path)); }
						catch(CodedException ce)
						{
							if(!ce.matchesCode(17))
							{
								((BaseActivity)context).showAlert(
										LocaleManager.getString(context, 216), ce.describe(context), ce);
								return;
							}
						}
					}
					else if(StorageHelper.isContentUri(path))
					{
						if(!StorageHelper.canWriteUri(context, path))
						{
							((BaseActivity)context).showAlert(
									LocaleManager.getString(context, 217), null, null);
							return;
						}
					}
					
					final String inputText = FileUtils.
							cleanFileName(editName.getText().toString());
					
					// The name is checked after cleaning, so input made only of removed characters
					// is rejected as empty.
					if(inputText.length() <= 0)
					{
						((BaseActivity)context).showAlert(
								LocaleManager.getString(context, 215), null, null);
						
						return;
					}
					
					final boolean allowOverwrite = boxOverwrite.isChecked();
					
					final LBitmapCodec.ImageFormat format = selectorFormat.getFormat();
					
					// Non-lossy formats are saved with quality fixed at 100, whatever the hidden
					// slider shows.
					final int quality = ((format != LBitmapCodec.ImageFormat.JPEG)
							&&(format != LBitmapCodec.ImageFormat.WEBP))
							? 100
							: vscrollQuality.getProgress() ;
					
					ProgressTask task = new ProgressTask(context);
					// Saving runs in the background, and the dialog closes right after it starts.
					task.runInBackground(new Runnable()
					{
						@Override
						public void run()
						{
							saveCells(path, inputText, allowOverwrite, format, quality);
						}
					});
				}
				dialog.dismiss2();
			}
		});
		
		popup.setDismissListener(new PopupBuilder.DismissListener()
		{
			@Override
			public void onDismiss2(PopupBuilder dialog)
			{
				// Runs on every dismissal, so even a cancelled dialog keeps the edited directory,
				// name, overwrite, format and quality for next time.
				AppDatabase.getInstance().setConfig("Tool.PuzzleCrop.Directory",
						tkDir[0].trim());
				
				AppDatabase.getInstance().setConfig("Tool.PuzzleCrop.Filename",
						editName.getText().toString().trim());
				
				AppDatabase.getInstance().setConfigBoolean("Tool.PuzzleCrop.Overwrite",
						boxOverwrite.isChecked());
				
				AppDatabase.getInstance().setConfig("Tool.PuzzleCrop.Format",
						LBitmapCodec.toDisplayName(selectorFormat.getFormat()));
				
				AppDatabase.getInstance().setConfigInt("Tool.PuzzleCrop.Quality",
						vscrollQuality.getProgress());
			}
		});
		
		popup.setCustomView(boxMain);
		// Makes the popup use the full available width, so long directory names and the
		// three-column table fit.
		popup.setPercentSize(100, 0);
		popup.show();
	}
}

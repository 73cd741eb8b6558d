/*
 * Rotates each image of a job by a fixed angle chosen in an option panel. buildPanel checks the
 * radio button for the saved angle, applyChoice turns the checked button back into that angle, and
 * the preset keeps it under RotateAngle. For each file, process decodes it upright via EXIF
 * orientation and transform draws it through a rotated canvas. The result is encoded to the temp
 * path, which the base task then moves to the target.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.database.AppDatabase.Preset;
import lib.error.CodedException;
import lib.error.OutOfMemoryException;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import lib.ui.widget.WidgetUtils;
import app.locale.LocaleManager;

public class RotateImageTask extends BaseImageTask {
  private Paint paint;
  /**
   * Rotation in degrees: -90, 90 or 180, or 0 for the EXIF choice, which leaves the image as
   * decodeOriented already turned it.
   */
  private int angle;

  public RotateImageTask(Context context, String requestId, String name) {
    super(context, requestId, name);

    paint = new Paint ();
    paint.setAntiAlias (true);
    paint.setDither (false);
    paint.setFilterBitmap (true);
  }

  @Override
  public void readSettings(Preset ps) {
    // Defaults to -90 when the preset has no RotateAngle.
    angle = ps.getInt ("RotateAngle", -90);
  }

  @Override
  public void writeSettings(Preset ps) {
    ps.putInt ("RotateAngle", angle);
  }

  @Override
  public void buildPanel(MediaPickerBase page, Context context) {
    TextView text1 = new TextView (context);
    text1.setText (getString (116));

    RadioGroup radioGroup = new RadioGroup (context);
    // The group id 999 and the button ids 1000 to 4000 are what applyChoice reads back; changing
    // one side alone breaks the mapping.
    radioGroup.setId (999);
    radioGroup.setOrientation (RadioGroup.VERTICAL);

    RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams (
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    );
    lp.weight = 1f;

    RadioButton radioLeft = WidgetUtils.newRadioButton (context);
    radioLeft.setId (1000);
    radioLeft.setText ("-90\u00B0 (" + LocaleManager.getString (context, 92) + ")");
    radioLeft.setGravity (Gravity.CENTER_VERTICAL|Gravity.LEFT);
    radioGroup.addView (radioLeft, lp);

    RadioButton radioRight = WidgetUtils.newRadioButton (context);
    radioRight.setId (2000);
    radioRight.setText ("+90\u00B0 (" + LocaleManager.getString (context, 94) + ")");
    radioRight.setGravity (Gravity.CENTER_VERTICAL|Gravity.LEFT);
    radioGroup.addView (radioRight, lp);

    RadioButton radio180 = WidgetUtils.newRadioButton (context);
    radio180.setId (3000);
    radio180.setText ("180\u00B0");
    radio180.setGravity (Gravity.CENTER_VERTICAL|Gravity.LEFT);
    radioGroup.addView (radio180, lp);

    RadioButton radioExif = WidgetUtils.newRadioButton (context);
    radioExif.setId (4000);
    radioExif.setText ("EXIF");
    radioExif.setGravity (Gravity.CENTER_VERTICAL|Gravity.LEFT);
    radioGroup.addView (radioExif, lp);

    // check the button of the saved angle
    if (angle == -90)
      radioGroup.check (1000);
    else if (angle == 90)
      radioGroup.check (2000);
    else if (angle == 180)
      radioGroup.check (3000);
    else if (angle == 0)
      radioGroup.check (4000);
    else {
      // A stored angle outside the four choices is reset to -90 and its button is checked.
      angle = -90;
      radioGroup.check (1000);
    }

    page.bindViews (text1, radioGroup, null);
  }

  @Override
  public String applyChoice(MediaPickerBase page) {
    RadioGroup radioGroup = (RadioGroup) page.getItemView (0, 1).findViewById (999);
    int id = radioGroup.getCheckedRadioButtonId ();

    if (id == 1000)
      angle = -90;
    else if (id == 2000)
      angle = 90;
    else if (id == 3000)
      angle = 180;
    else if (id == 4000)
      angle = 0;
    else {
      // With no checked button, getCheckedRadioButtonId returns -1 and lands here; returning null
      // below means the choice is accepted.
      angle = 0;
      return "ERROR";
    }

    return null;
  }

  @Override
  protected Bitmap transform(ImageResult result, Bitmap source) {
    result.width = source.getWidth();
    result.height = source.getHeight();

    int destWidth;
    int destHeight;

    // Quarter turns swap the sides, so a 400x300 source gets a 300x400 target; 180 and 0 keep the
    // size.
    if ((angle == -90) || (angle == 90)) {
      destWidth = result.height;
      destHeight = result.width;
    }
    else {
      destWidth = result.width;
      destHeight = result.height;
    }

    Bitmap target;
    try {
      target = BitmapUtils.createBitmap(destWidth, destHeight, source.getConfig());
    }
    catch (CodedException e) {
      if (e instanceof OutOfMemoryException) {
        setErrorMessage(getString (25));
      }
      else {
        setErrorMessage(getString (39));
      }
      return null;
    }

    Canvas canvas = new Canvas (target);
    // result.width and height still hold the source size here. For 400x300 at -90, translating by
    // (0, 400) after rotating maps a source point (x, y) to (y, 400 - x), filling the 300x400
    // target. At 90 it becomes (300 - y, x), and at 180 (400 - x, 300 - y); angle 0 draws
    // unchanged.
    if (angle == -90) {
      canvas.translate (0, result.width);
      canvas.rotate (angle, 0, 0);
    }
    else if (angle == 90) {
      canvas.translate (result.height, 0);
      canvas.rotate (angle, 0, 0);
    }
    else if (angle == 180) {
      canvas.translate (result.width, result.height);
      canvas.rotate (angle, 0, 0);
    }

    BitmapUtils.drawBitmapAt (canvas, source, 0, 0, paint,
        angle % 90 != 0);
    BitmapUtils.releaseCanvas (canvas);

    // Reset to the target's size, which the base task writes into the JPEG metadata.
    result.width = target.getWidth();
    result.height = target.getHeight();

    return target;
  }

  @Override
  protected boolean process(ImageResult result) {
    boolean ok = false;

    Bitmap decoded = decodeOriented (result, getMaxPixels());
    if (decoded != null) {
      Bitmap bitmap = transform (result, decoded);
      // The decoded source is freed right after the transform, so it is not held while the target
      // is encoded.
      BitmapUtils.recycleBitmap (decoded);
      BitmapUtils.clearCache ();

      if (bitmap != null) {
        try {
          // Writes to tempPath with the job's format and quality; on failure, the message set
          // below becomes the ERROR text the base task publishes.
          LBitmapCodec.saveBitmap (bitmap, result.tempPath, result.settings.format, result.settings.quality,
              null);
          ok = true;
        }
        catch (CodedException e) {
          setErrorMessage(getString (220) + ": #1");
        }
        finally {
          BitmapUtils.recycleBitmap (bitmap);
          BitmapUtils.clearCache ();
        }
      }
    }

    return ok;
  }

}

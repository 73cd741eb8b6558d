package app.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;

import app.activity.image.FilenameTemplate;
import app.database.AppDatabase.Preset;
import lib.error.CodedException;
import lib.error.FileDecodeException;
import lib.error.FileMissingException;
import lib.error.OutOfMemoryException;
import lib.util.text.MessageBuilder;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import lib.image.exif.ImageMetadata;
import lib.image.exif.ExifOrientation;
import lib.io.LIoUtil;
import lib.log.Logger;
import lib.storage.FileUtils;
import app.locale.LocaleManager;

/**
 * Base task for processing a list of image files in the background.
 * <p/>
 * isCancelled is checked after each image, so the task stops early when being cancelled.
 */
@SuppressWarnings("deprecation")
public abstract class BaseImageTask extends AsyncTask<Void, ImageResult, Void> {
  /**
   * Holds a batch job that decodes, processes and saves a list of images, or renames them when the
   * subclass is a RenameAction.
   */
  private final String requestId;
  private final String name;
  private final MessageBuilder info;
  private final NumberFormat sizeFormat;
  /**
   * Replaced per file by parse2 in runInBackground, so it always holds the metadata of the image
   * in progress.
   */
  private ImageMetadata editor = new ImageMetadata();

  private MediaPickerBase host;
  private long maxPixels;
  private String errorMessage;

  private ArrayList<String> filePaths;
  private FilenameTemplate fileNamer;
  private OutputSettings jobConfig;

  @Override
  protected Void doInBackground(Void... params) {
    return runInBackground(params);
  }

  @Override
  protected void onPostExecute(Void result) {
    handleResult(result);
  }

  @Override
  protected void onProgressUpdate(ImageResult... result) {
    handleProgress(result);
  }

  public BaseImageTask(Context context, String requestId, String name) {
    this.requestId = requestId;
    this.name = name;

    String s_value = LocaleManager.getString (context, 229);
    info = new MessageBuilder (s_value);

    sizeFormat = NumberFormat.getInstance (LocaleManager.getLocale(context));
    // One fractional digit, e.g. 12345678 pixels shows as 12.3 in the locale's format.
    sizeFormat.setMaximumFractionDigits(1);
  }

  public final String getRequestId() {
    return requestId;
  }

  public final String getName() {
    return name;
  }

  public final ImageMetadata getEditor() {
    return editor;
  }

  protected final void setEditor(ImageMetadata newEditor) {
    editor = newEditor;
  }

  public final void init(MediaPickerBase page, long maxPixels) {
    host = page;
    this.maxPixels = maxPixels;
    // init must run before startJob, since getString, scanMedia and copyToUri use the host set
    // here.
    errorMessage = "";
  }

  protected final long getMaxPixels() {
    return maxPixels;
  }

  /**
   * Get translated message string.
   *
   * @param id message ID
   * @return message string, or an empty string without a host page
   */
  protected final String getString(int id) {
    String text;

    if (host != null)
      text = LocaleManager.getString (host.getContext(), id);
    else
      text = "";

    return text;
  }

  /**
   * When any error happens in subclass's background task,
   * should use this method to describe the error.
   *
   * @param s error message
   */
  protected final void setErrorMessage(String s) {
    errorMessage = s;
  }

  /**
   * Returns the error message recorded in setErrorMessage() method.
   *
   * @return error message
   */
  protected final String getErrorMessage() {
    return errorMessage;
  }


  /**
   * Builds the option views and binds them to the page.
   *
   * @param page the editor page that holds the views
   */
  public abstract void buildPanel(MediaPickerBase page, Context context);

  /**
   * Apply the editing choice.
   * @param page Editor page which was built in the buildPanel() method.
   * @return null if the choice is accepted, or an error message
   */
  public abstract String applyChoice(MediaPickerBase page);

  /**
   * Reads the settings from the preset.
   *
   * @param ps Preset object of current setting
   */
  public abstract void readSettings(Preset ps);

  /**
   * Writes the settings to the preset.
   *
   * @param ps Preset object of current setting
   */
  public abstract void writeSettings(Preset ps);

  public void fillInfo(MediaPickerBase page) {
    info.add ("maxPixels", "" + formatSize (getMaxPixels()));
    page.loadItems (info.build (), true);
  }

  protected String formatSize(long pixelCount) {
    double megaPixels = pixelCount / 1E06;
    return sizeFormat.format (megaPixels);
  }

  /**
   * Check required conditions.
   * Subclasses should override this method to check those conditions.
   *
   * @param page the host editor page, used to get String resources.
   * @return null if ok, or correspondent message if not ok.
   */
  protected String checkPreconditions(MediaPickerBase page) {
    return null;
  }

  /**
   * Prepares before running the task.
   * Override this method to do some custom preparation.
   * <p/>
   * @param page current MediaPickerBase instance.
   */
  protected void onPrepare(MediaPickerBase page) {
  }

  public void onActivityResult(MediaPickerBase page, int requestCode, int resultCode, Intent data) {
  }

  protected void onFinish() {
  }

  /**
   * Initialize and run this task.
   *
   * @param list       list of source files
   * @param jobOptions save options
   */
  public final void startJob(ArrayList<String> list, OutputSettings jobOptions) {
    filePaths = list;
    jobConfig = jobOptions;
    // The namer is built before onPrepare so subclasses see the final job settings.
    fileNamer = new FilenameTemplate (jobConfig.fileName);

    onPrepare (host);

    execute ();
  }


  /** Here is the main content of this task. */
  protected abstract boolean process(ImageResult result);

  /** Applies this step to a decoded bitmap; returns the result, or null on failure. */
  protected abstract Bitmap transform(ImageResult result, Bitmap source);

  /**
   * Decodes the source image, sampled down to the given pixel count.
   *
   * @param maxPixels maximum pixel count
   * @return the decoded bitmap, or null if some error occurs
   */
  private Bitmap decodeBitmap(final ImageResult result, final long maxPixels) {
    Bitmap source = null;

    BitmapFactory.Options ops = BitmapUtils.newDecodeOptions (Bitmap.Config.ARGB_8888, true);
    try {
      source = BitmapUtils.decodeFile(result.sourcePath, ops, true, true,
          new BitmapUtils.OptionsCallback() {
            @Override
            public void onOptionsDecoded(BitmapFactory.Options ops) {
              result.originalWidth = ops.outWidth;
              result.originalHeight = ops.outHeight;
              // Runs after the bounds pass: keeps the full-size dimensions, then picks a sample
              // size that fits maxPixels and turns on real decoding.
              ops.inSampleSize = BitmapUtils.calculateInSampleSize(ops.outWidth, ops.outHeight, maxPixels);
              ops.inJustDecodeBounds = false;
            }
          });
    }
    catch (FileMissingException e) {
      setErrorMessage(getString(22));
    }
    catch (FileDecodeException e) {
      setErrorMessage(getString(23));
    }
    catch (OutOfMemoryException e) {
      setErrorMessage(getString(25));
    }
    catch (CodedException e) {
      // Other coded errors keep their own text, as no translated message exists for them.
      e.printStackTrace ();
      setErrorMessage(e.toString ());
    }

    return source;
  }

  /**
   * Accept orientation from EXIF, read the source and apply proper rotation for the decoded bitmap.
   *
   * @param result the object for holding temporary result; especially the result's originalWidth and originalHeight properties could be update by this method.
   * @param maxPixels maximum pixel count
   * @return the decoded bitmap; might be null if some error occurs
   */
  protected final Bitmap decodeOriented(final ImageResult result, final long maxPixels) {
    Bitmap bitmap;

    ExifOrientation.OrientationInfo orientation = ExifOrientation.fromExifValue (editor.readOrientation ());

    // Unrotated, unmirrored sources skip the extra bitmap copy.
    if ((orientation.rotation == 0) && (! orientation.mirrored)) {
      bitmap = decodeBitmap (result, maxPixels);
    }
    else {
      Bitmap source = decodeBitmap (result, maxPixels);

      if (source != null) {
        try {
          bitmap = BitmapUtils.rotateBitmap (source, orientation.rotation, orientation.mirrored);

          // Quarter turns swap the reported original size so it matches the upright bitmap.
          if ((orientation.rotation == 90) || (orientation.rotation == 270)) {
            int integer = result.originalWidth;
            result.originalWidth = result.originalHeight;
            result.originalHeight = integer;
          }
        }
        catch (CodedException e) {
          e.printStackTrace ();
          bitmap = null;
        }
        finally {
          // The source is always freed here, so callers must only use the returned bitmap.
          BitmapUtils.recycleBitmap (source);
          BitmapUtils.clearCache ();
        }
      }
      else {
        bitmap = null;
      }
    }

    return bitmap;
  }

  private void scanMedia(String path, boolean thumbOnly) {
    if ((host != null) && (path != null)) {
      Context context = host.getContext ();

      if (thumbOnly) {
        FileUtils.deleteThumbnail(context, path);
      }

      // thumbOnly first drops the old thumbnail, used when an existing target was overwritten.
      FileUtils.scanMediaFile(context, path, (FileUtils.ScanCallback) null);
    }
  }

  /**
   * Copies the processed file to a new document in the target directory.
   *
   * @param sourcePath the processed file path
   * @param directory  target directory
   * @param result     contains output name and other information
   * @param format     image format, which gives the MIME type
   * @return true if the copy succeeds
   */
  private boolean copyToUri(String sourcePath, String directory, ImageResult result, LBitmapCodec.ImageFormat format) {
    boolean ok = false;
    Context context = host.getContext ();

    String mime = LBitmapCodec.toMimeType (format);
    // A null URI means no document could be found or created in the directory.
    Uri targetUri = StorageHelper.createChildUri(context, directory, mime, result.outputName);

    if (targetUri == null) {
      setErrorMessage (getString (220) + ": create failed");
    }
    else {
      OutputStream os = null;

      try {
        os = context.getContentResolver().openOutputStream(targetUri);

        LIoUtil.copyFile (sourcePath, os);

        // The display name is read back from the URI because the provider may change the requested
        // name.
        result.outputName = FileUtils.getDisplayName(context, targetUri);
        ok = true;
      }
      catch (Exception e) {
        e.printStackTrace();
        setErrorMessage(getString (220) + ": write failed");
      }
      finally {
        if (os != null) {
          try {
            os.close();
          }
          catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }

    return ok;
  }

  /**
   * Runs {@link #process(ImageResult)} and moves the result from {@link ImageResult#tempPath} to the target.
   * <ul>
   *   <li>1. For JPEG output, write the metadata into a second temp file</li>
   *   <li>2. move or copy the temp file to the target position</li>
   * </ul>
   *
   * @return true if saving operation succeeds.
   */
  private boolean processImage(ImageResult result) {
    boolean ok = false;

    if (process (result)) {
      boolean destExists = false;

      // for JPEG file, set EXIF information
      if (result.settings.format == LBitmapCodec.ImageFormat.JPEG) {
        // exifChoice 4 is passed only when no metadata exists and the mode is not 0; any other
        // mode keeps the setting.
        int exifChoice = result.settings.mode;

        if (editor.hasAnyMetadata ()) {
          if (result.settings.mode == 1) {
            // nothing to apply
          }
          else {
            editor.getFields ().apply (result.settings.exifHelper);
          }
        }
        else { // no source metadata found
          if (result.settings.mode == 0) {
            editor.getFields ().apply (result.settings.exifHelper);
          }
          else {
            exifChoice = 4;
          }
        }

        String saveFile;
        if (jobConfig.exifEnabled) {
          // With URI output the second temp file lives in the exifOptions directory, not the
          // target directory.
          saveFile = jobConfig.exifOptions + "/image2.tmp";
        }
        else {
          saveFile = jobConfig.directory + "/" + ".photoeditor2.tmp";
        }

        // The saved metadata gets the processed size, not the source size.
        editor.setImageInfo (result.width, result.height, 1);
        editor.setDpi (result.settings.dpi);

        int n = editor.saveImage (result.tempPath, saveFile, exifChoice, result.settings.flags);

        // n < 0 drops the partial second file and n == 0 keeps the first temp file; both fall
        // through to the plain move below.
        if (n < 0) { // failed
          try {
            LIoUtil.delete (saveFile);
          } catch (CodedException e) {
            // ignored
          }
        }
        else if (n == 0) {
          // the temp file is moved below
        }
        else // saveFile replaces the temp file
        {
          try {
            LIoUtil.delete (result.tempPath);
          } catch (CodedException e) {
            // ignored
          }

          if (jobConfig.exifEnabled) {
            ok = copyToUri (saveFile, jobConfig.directory, result, jobConfig.format);

            try {
              LIoUtil.delete (saveFile);
            } catch (CodedException e) {
              // ignored
            }
          } else {
            File oldFile = new File(saveFile);
            File newFile = new File(result.targetPath);

            if (!oldFile.renameTo(newFile)) {
              try {
                LIoUtil.delete (saveFile);
              } catch (CodedException e) {
                // ignored
              }

              setErrorMessage(getString(220) + ": #2");
              destExists = false;
            } else {
              destExists = true;
            }

            ok = destExists;
          }

          // Returns early so the first temp file, already deleted, is not moved again below.
          return ok;
        }
      }

      // copy processed image from temp directory to target position
      if (jobConfig.exifEnabled) {
        // a file cannot be renamed to a URI, so its content is copied
        ok = copyToUri (result.tempPath, jobConfig.directory, result, jobConfig.format);

        try {
          LIoUtil.delete (result.tempPath);
        } catch (CodedException e) {
          // ignored
        }
      } else {
        File oldFile = new File(result.tempPath);
        File newFile = new File(result.targetPath);

        // renameTo fails across file systems or on an existing target; the temp file is then
        // deleted so no stale file is left behind.
        if (!oldFile.renameTo(newFile)) {
          try {
            LIoUtil.delete (result.tempPath);
          } catch (CodedException e) {
            // ignored
          }

          setErrorMessage(getString(220) + ": #2");
          ok = false;
        } else {
          ok = true;
        }
      }
    }

    return ok;
  }

  /**
   * Processes every file of the job; called from doInBackground().
   */
  protected final Void runInBackground(Void... params) {
    String s = checkPreconditions (host);
    if (s == null) {
      // for each image
      int n = filePaths.size ();

      for (int i = 0; i < n; ++i) {
        String path = filePaths.get (i);

        // read source EXIF
        editor.reset();
        InputStream is = null;
        try {
          is = new FileInputStream(path);
          // Metadata errors are only logged; the image is still processed without source metadata.
          editor.parse2(is);
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          if (is != null) {
            try {
              is.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }

        // Read before any rename so the name template gets the source's modification time.
        long lastModified = new File(path).lastModified();

        // rename file if required; do not compress image
        if (this instanceof RenameAction) {
          RenameAction renameAction = (RenameAction) this;
          String s_name = FileUtils.getFileName(path);
          String[] parts = FileUtils.splitExtension(s_name);
          s_name = renameAction.formatName(parts[0], editor.getDateTaken(), lastModified, parts[1]);

          ImageResult result = new ImageResult();
          result.sourcePath = path;
          // Renamed files stay in their source directory; only the name changes.
          result.targetPath = new File(path).getParent () + "/" + s_name;
          result.tempPath = "";
          result.displayName = parts[0] + parts[1];
          result.outputName = s_name;
          result.settings = jobConfig;

          result.width = 0;
          result.height = 0;
          // Percent done after this file, e.g. the 2nd of 3 files gives 66.
          result.progress = (i + 1) * 100 / n;

          Context context = host.getContext ();

          if (new File(result.targetPath).exists()) {
            result.success = false;
            result.message = getString(219);
          }
          else {
            if (context != null) {
              Uri resultUri = renameAction.renameFile(context, result, s_name);

              if (resultUri != null) { // OK
                Logger.debug(getClass(), "resultUri=" + resultUri);

                FileUtils.deleteImageFromMediaStore(context, result.sourcePath);
                scanMedia(FileUtils.getPathSafely(context, resultUri), false);

                result.success = true;
                result.message = "OK";
              } else { // ERROR
                result.success = false;
                result.message = "ERROR: " + getErrorMessage();
              }
            } else {
              result.success = false;
              result.message = "ERROR: Context is NULL";
            }
          }

          if (result.success) {
            // The serial advances only on success, so failed files leave no gaps in the numbering.
            renameAction.advanceSerial(); // update serial number
          }

          // publish result
          publishProgress(result);
        }
        else // image compression
        {
          // generate target file name without extension
          String s_name = FileUtils.getFileName(path);
          String[] parts = FileUtils.splitExtension(s_name);
          s_name =
              fileNamer.resolve(parts[0], editor.getDateTaken(), lastModified, jobConfig.serialNumber);
          // append extension
          s_name += LBitmapCodec.toExtension(jobConfig.format);

          ImageResult result = new ImageResult();
          result.sourcePath = path;

          if (jobConfig.exifEnabled) {
            // For URI output the name is resolved when copying, so no file path exists to check
            // for overwrite.
            result.targetPath = null;
            result.tempPath = jobConfig.exifOptions + "/image.tmp";
          } else {
            result.targetPath = jobConfig.directory + "/" + s_name;
            // A hidden temp file in the same directory lets the final step be a plain rename.
            result.tempPath = jobConfig.directory + "/" + ".photoeditor.tmp";
          }

          result.displayName = parts[0] + parts[1];
          result.outputName = s_name;
          result.settings = jobConfig;

          result.width = 0;
          result.height = 0;
          result.progress = (i + 1) * 100 / n;

          boolean destExists;
          if (result.targetPath != null) {
            destExists = new File(result.targetPath).exists();
          } else {
            destExists = false;
          }

          if (!jobConfig.overwrite && destExists) {
            result.success = false;
            result.message = getString(219);
          } else {
            boolean ok = processImage(result);

            if (ok) {
              scanMedia(result.targetPath, destExists);
              result.success = true;
              result.message = "OK";
            } else {
              result.success = false;
              result.message = "ERROR: " + getErrorMessage();
            }
          }

          // Only templates that use number tokens consume a serial number.
          if (result.success && fileNamer.getNumberTokens()) {
            ++jobConfig.serialNumber;
          }

          publishProgress(result);

        }

        // Checked after each file is published, so a started file always finishes.
        if (isCancelled ()) {
          break;
        }
      } // for i
    } // s == null
    else {
      // A failed precondition publishes a single finished result with the message instead of
      // processing files.
      ImageResult result = new ImageResult();
      result.finished = true;
      result.message = s;
      result.progress = 100;

      publishProgress(result);
    }

    return null;
  }

  /**
   * Passes the progress to the host page; called from onProgressUpdate().
   */
  protected final void handleProgress(ImageResult... result) {
    super.onProgressUpdate(result);

    if (host != null) {
      host.attachPanel(result[0]);
    }
  }

  /**
   * Finishes the task; called from onPostExecute().
   */
  protected final void handleResult(Void result) {
    super.onPostExecute(result);
    onFinish();

    if (host != null) {
      host.reload ();
      // Clearing host stops later progress or messages from reaching a page that has been
      // reloaded.
      host = null;
    }
  }

  @Override
  protected final void onCancelled() {
    super.onCancelled();
    onFinish();

    if (host != null) {
      host.reload ();
      host = null;
    }
  }

}

/*
 * Starts each tool screen from the intent another app or the app's own drawer would send, performs
 * its main action on small images generated in a temporary folder, and checks the files or state
 * left behind. start first checks that an intent with an action but no component reaches the
 * screen through the manifest's filters, then builds it with Robolectric. Background jobs are
 * awaited by polling: waitFor sleeps and runs the main looper until a condition holds. Dialogs are
 * driven through the latest one ShadowDialog reports. freshApp clears the static singletons before
 * each test so settings from one test cannot leak into the next.
 */
package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static app.activity.EditorTestBase.find;
import static app.activity.EditorTestBase.findText;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.iuarshi.android.photo.editor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.application.ActivityTracker;
import app.database.AppDatabase;
import app.locale.LocaleManager;
import lib.image.bitmap.BitmapHolder;
import lib.io.LIoUtilTest;
import lib.storage.FileUtils;
import lib.ui.widget.TitleBar;

/** Each screen started from the intent its host sends, then its main action on a file given to it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LIoUtilTest.PosixShadow.class)
public class ActivityHostsTest {
  /**
   * Each test gets its own root folder. jpeg writes its inputs there and several tests point tool
   * output folders into it, so file counts in it reflect only that test's work.
   */
  @Rule public TemporaryFolder dir = new TemporaryFolder();

  @Before
  public void freshApp() {
    // The database singleton outlives a test; each test's app has its own data folder.
    ReflectionHelpers.setStaticField(AppDatabase.class, "instance", null);
    AppDatabase.clearCache(true);
    // The activity tracker is a static singleton too, and is reset for the same reason as the
    // database.
    ReflectionHelpers.setStaticField(ActivityTracker.class, "instance", null);
    // With the permission granted, the screens' checks for reading images pass under Robolectric.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
  }

  @Test
  public void batchRenamesTheImagesItIsSentAndTakesThemOffTheGrid() throws Exception {
    File src = jpeg("a.jpg");
    ToolBatchActivity a = start(ToolBatchActivity.class, sendMultiple(src));
    // One file was sent, so exactly one path is listed.
    assertEquals(1, a.getPaths().size());

    // The task is opened by its displayed label, as a user would tap it.
    findText(a.getWindow().getDecorView(), LocaleManager.getString2(a, 70)).performClick();
    click(0); // the options
    click(0); // the confirmation
    // waitForJob returns the progress dialog's close button once it is enabled, which marks the
    // end of the job.
    View close = waitForJob();
    // The source name is gone and the folder still holds exactly one file, so the rename moved the
    // image rather than copying it beside the original.
    assertFalse(src.exists());
    assertEquals(1, dir.getRoot().list().length);
    close.performClick();
    // Running the looper lets the close click's posted work finish before checking that the
    // renamed image has left the list.
    idle();
    assertEquals(0, a.getPaths().size());
  }

  @Test
  public void batchConvertsTheImagesThroughTheStepsChosen() throws Exception {
    ToolBatchActivity a = start(ToolBatchActivity.class, sendMultiple(jpeg("b.jpg")));
    findText(a.getWindow().getDecorView(), LocaleManager.getString2(a, 598)).performClick();
    Dialog options = ShadowDialog.getLatestDialog();
    ((View) options.findViewById(2000).getTag()).performClick(); // adds a step
    ListView steps = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
    // Position and id 9 pick the rotation entry from the step list.
    steps.performItemClick(null, 9, 9); // rotation, by -90 unless set
    idle();
    click(0);
    options.findViewById(R.id.button1).performClick();
    click(0); // the confirmation
    waitForJob().performClick();
    idle();
    assertTrue(a.getPaths().isEmpty()); // each image finished without an error
    Bitmap out = BitmapFactory.decodeFile(FileUtils.getExternalPath("output") + "/b.jpg");
    // The source from jpeg is 40 x 30, and a quarter turn swaps the sides to 30 x 40, so these
    // sizes prove the rotation step ran.
    assertEquals(30, out.getWidth());
    assertEquals(40, out.getHeight());
  }

  @Test
  public void batchConvertsThePngItIsSentToJpeg() throws Exception {
    // jpeg writes a real PNG here because the name ends in .png.
    ToolBatchActivity a = start(ToolBatchActivity.class, sendMultiple(jpeg("c.png")));
    findText(a.getWindow().getDecorView(), LocaleManager.getString2(a, 82)).performClick();
    click(0); // the options, JPEG unless set
    click(0); // the confirmation
    waitForJob();
    BitmapFactory.Options out = new BitmapFactory.Options();
    // Passing the options object to decodeFile fills outMimeType, which proves the output bytes
    // are JPEG and not a renamed PNG. The width stays 40 because only the format changed.
    assertEquals(40, BitmapFactory.decodeFile(FileUtils.getExternalPath("output") + "/c.jpg", out).getWidth());
    assertEquals("image/jpeg", out.outMimeType);
  }

  @Test
  public void puzzleCropSavesTheCellsOfTheImageItIsSent() throws Exception {
    File src = jpeg("p.jpg");
    File out = dir.newFolder("out");
    AppDatabase.getInstance().setConfig("Tool.PuzzleCrop.Directory", out.getPath());
    // A 2 x 2 grid gives four cells.
    AppDatabase.getInstance().setConfig("Tool.PuzzleCrop.ColRow", "2,2");
    final ToolPuzzleCropActivity a = start(ToolPuzzleCropActivity.class,
        new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(src)));
    final View title = find(find(a.getWindow().getDecorView(), TitleBar.class), TextView.class);
    // The menu is used only after the title view becomes enabled.
    waitFor(() -> title.isEnabled());

    a.handleCustomMenuItem(2);
    click(0);
    // Four files in the output folder means one file for each cell of the 2 x 2 grid.
    waitFor(() -> out.list().length == 4);
  }

  @Test
  public void zipGifAndPdfToolsSaveTheImagesTheyAreSent() throws Exception {
    // The heads read are 2, 4 and 4 bytes: the well-known signatures of ZIP, GIF and PDF files.
    assertEquals("PK", save(ToolZipActivity.class, "Zip", "a.zip", 2));
    assertEquals("GIF8", save(ToolGifActivity.class, "Gif", "animation.gif", 4));
    assertEquals("%PDF", save(ToolPdfActivity.class, "Pdf", "a.pdf", 4));
  }

  @Test
  public void aFileSentTwiceInOnePickIsListedOnce() throws Exception {
    File x = jpeg("x.jpg");
    // Three URIs are sent but only two files. Two items listed means the repeated URI of x was
    // dropped while y.png, a different file, was kept.
    assertEquals(2, start(ToolZipActivity.class, sendMultiple(x, jpeg("y.png"), x)).getItemCount());
  }

  @Test
  public void fileBrowserHandsTheImagesPickedBackToTheTool() throws Exception {
    jpeg("f.jpg");
    // The browser opens in the temporary folder, which holds only f.jpg, so its grid should settle
    // at one entry.
    AppDatabase.getInstance().setConfig("FileBrowser.Tool.Zip.LastDir", dir.getRoot().getPath());
    ToolZipActivity tool = start(ToolZipActivity.class, new Intent());
    ((View) ReflectionHelpers.getField(tool, "addButton")).performClick();
    // The tool's request for a result is reused to start the browser, so the browser gets the
    // tool's own extras.
    Intent pick = shadowOf(tool).getNextStartedActivityForResult().intent;
    FileBrowserActivity a = start(FileBrowserActivity.class, pick);
    final AbsListView grid = find(a.getWindow().getDecorView(), AbsListView.class);
    waitFor(() -> grid.getAdapter().getCount() == 1);
    grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
    ((View) ReflectionHelpers.getField(a, "shareButton")).performClick();
    assertTrue(a.isFinishing());
    // The browser's result intent is handed back to the tool as the answer to its own request.
    shadowOf(tool).receiveResult(pick, Activity.RESULT_OK, shadowOf(a).getResultIntent());
    assertEquals(1, tool.getItemCount());
  }

  @Test
  public void drawerStartsSettingsAboutAndRestart() throws Exception {
    ToolZipActivity a = start(ToolZipActivity.class, new Intent());
    SettingsActivity settings = start(SettingsActivity.class, fromDrawer(a, 100));
    // The current value is read rather than assumed, so the test holds whichever way the setting
    // starts.
    boolean hidden = FileBrowserActivity.isShowHiddenFiles();
    ((View) ReflectionHelpers.getField(settings, "fileBrowserShowHiddenSwitch")).performClick();
    assertEquals(!hidden, FileBrowserActivity.isShowHiddenFiles());

    menu(a, 107).performClick(); // the about dialog
    findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), LocaleManager.getString2(a, 644)).performClick();
    AboutActivity about = start(AboutActivity.class, shadowOf(a).getNextStartedActivity());
    // The about screen loads the English changelog from the app's assets.
    assertEquals("file:///android_asset/changelog.en.html",
        shadowOf(find(about.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());

    RestartActivity restart = start(RestartActivity.class, fromDrawer(a, 105));
    // The restart screen finishes at once and starts MainActivity in its place.
    assertTrue(restart.isFinishing());
    assertEquals(MainActivity.class.getName(), shadowOf(restart).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void backupFromTheEditorsDrawerRestoresOnlyABackup() throws Exception {
    BackupActivity backup = start(BackupActivity.class, fromDrawer(start(MainActivity.class, new Intent()), 106));
    // This value is written before the save, so the backup file holds "saved".
    AppDatabase.getInstance().setConfig("Home.MenuOrder", "saved");
    File db = new File(dir.getRoot(), "backup.db");
    // The first ImageButton found is taken as the save button, which BackupActivity adds first.
    pickFor(backup, find(backup.getContentContainer(), ImageButton.class), db); // save
    // A non-empty file proves the database was copied to the picked location.
    assertTrue(db.length() > 0);
    AppDatabase.getInstance().setConfig("Home.MenuOrder", "changed");
    View restore = ((ViewGroup) backup.getContentContainer().getChildAt(0)).getChildAt(2);
    // A JPEG has none of the backup tables, so checkBackup throws before any row is deleted.
    pickFor(backup, restore, jpeg("not-a-backup.jpg"));
    assertTrue(ShadowDialog.getLatestDialog().isShowing()); // error #39
    assertEquals(null, shadowOf(backup).getNextStartedActivity());
    // The live row still holds "changed", so the failed restore replaced nothing.
    assertEquals("changed", AppDatabase.getInstance().getConfig("Home.MenuOrder", ""));
    AppDatabase.getInstance().setConfig("Home.MenuOrder", "still written");
    // A write after the failed restore still goes through and reads back.
    assertEquals("still written", AppDatabase.getInstance().getConfig("Home.MenuOrder", ""));
    pickFor(backup, restore, db);
    // Restoring the real backup brings back the value it held, and the screen then starts
    // RestartActivity.
    assertEquals("saved", AppDatabase.getInstance().getConfig("Home.MenuOrder", ""));
    assertEquals(RestartActivity.class.getName(), shadowOf(backup).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void backupPickedWhileTheScreenIsMadeAnewIsStillSaved() throws Exception {
    ActivityController<BackupActivity> backup = Robolectric.buildActivity(BackupActivity.class).setup();
    find(backup.get().getContentContainer(), ImageButton.class).performClick();
    // The request code is taken from the first instance, before the screen is recreated.
    int request = shadowOf(backup.get()).getNextStartedActivityForResult().requestCode;
    File db = new File(dir.getRoot(), "backup.db");
    // The result goes to the new instance under the old request code. It still saves because the
    // request codes are fixed constants rather than per-instance values.
    backup.recreate().get().onActivityResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(db)));
    assertTrue(db.length() > 0);
  }

  /** Clicks a button that asks for a document and answers with the file. */
  private static void pickFor(Activity a, View button, File file) {
    button.performClick();
    // The picker intent is read as a plain started activity and then answered through
    // receiveResult, as if the user had chosen the file.
    Intent pick = shadowOf(a).getNextStartedActivity();
    shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
  }

  @Test
  @Config(shadows = { LIoUtilTest.PosixShadow.class, OnePagePdf.class, BlankPage.class })
  public void pdfCaptureRendersThePdfItIsSent() throws Exception {
    // An empty file is enough because the PdfRenderer shadows never read it.
    File pdf = dir.newFile("a.pdf");
    final ToolPdfCaptureActivity a = start(ToolPdfCaptureActivity.class,
        new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf"));
    // pageBitmap becomes available once the blank page has been rendered.
    final BitmapHolder shown = ReflectionHelpers.getField(a, "pageBitmap");
    waitFor(() -> shown.isAvailable());
  }

  @Test
  public void videoCaptureOpensTheVideoItIsSent() throws Exception {
    Uri video = Uri.fromFile(dir.newFile("v.mp4"));
    ToolVideoCaptureActivity a = start(ToolVideoCaptureActivity.class,
        new Intent(Intent.ACTION_VIEW).setDataAndType(video, "video/mp4"));
    // The screen keeps exactly the URI it was sent.
    assertEquals(video, ReflectionHelpers.getField(a, "videoUri"));
  }

  @Test
  public void webCaptureLoadsTheAddressItIsSent() throws Exception {
    ToolWebCaptureActivity a = start(ToolWebCaptureActivity.class,
        new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "http://example.com/"));
    // The text extra is loaded as the web view's address unchanged.
    assertEquals("http://example.com/", shadowOf(find(a.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
  }

  // ---------------------------------------------------------------- helpers

  /** Robolectric has no PDF engine: every document is one blank 100 x 80 page. */
  @Implements(PdfRenderer.class)
  public static class OnePagePdf {
    /**
     * Robolectric injects the shadowed renderer here, so openPage can pass it on to the Page
     * constructor.
     */
    @RealObject PdfRenderer renderer;

    /**
     * The constructor does nothing, so the file descriptor is never read.
     */
    @Implementation protected void __constructor__(ParcelFileDescriptor in) {}

    @Implementation protected int getPageCount() {
      return 1;
    }

    @Implementation protected PdfRenderer.Page openPage(int index) {
      // The Page is built through its real constructor, which BlankPage turns into a no-op.
      return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
          ClassParameter.from(PdfRenderer.class, renderer), ClassParameter.from(int.class, index));
    }

    @Implementation protected void close() {}
  }

  @Implements(PdfRenderer.Page.class)
  public static class BlankPage {
    @Implementation protected void __constructor__(PdfRenderer renderer, int index) {}

    @Implementation protected int getWidth() {
      return 100;
    }

    @Implementation protected int getHeight() {
      return 80;
    }

    /**
     * Rendering leaves the bitmap untouched, so the page stays blank.
     */
    @Implementation protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) {}

    @Implementation protected void close() {}
  }

  /** Opens the drawer of the screen and picks the item with the given id; gives what it starts. */
  private static Intent fromDrawer(BaseActivity a, int id) {
    menu(a, id).performClick();
    return shadowOf(a).getNextStartedActivity();
  }

  private static View menu(BaseActivity a, int id) {
    // The title bar's action button opens the drawer as a popup window, whose content is searched
    // for the item's label.
    find(a.getWindow().getDecorView(), TitleBar.class).getActionButton().performClick();
    View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    for (ItemInfo item : a.getMenuItems()) {
      // The item's width field is what is compared with the id.
      if (item.width == id) {
        return findText(menu, item.label);
      }
    }
    // When no item matches, null is returned and the caller's click fails.
    return null;
  }

  /** Sends a JPEG to a multi-image tool, saves through its dialog and gives the output's head. */
  private String save(Class<? extends MultiSelectActivity> type, String key, String name, int head) throws Exception {
    File out = dir.newFolder(key);
    // The tool saves into a fresh folder named after the key, so the output file is easy to find.
    AppDatabase.getInstance().setConfig("Tool." + key + ".SavePath", out.getPath());
    MultiSelectActivity a = start(type, sendMultiple(jpeg(key + ".jpg")));
    assertEquals(1, a.getItemCount());
    ((View) ReflectionHelpers.getField(a, "saveButton")).performClick();
    // Confirms the save dialog.
    click(0);
    waitForJob();
    // ISO-8859-1 maps each byte to one character, so a head of n bytes gives an n-character
    // string.
    return new String(Files.readAllBytes(new File(out, name).toPath()), 0, head, "ISO-8859-1");
  }

  /** Waits until the progress dialog on top enables its close button. */
  private static View waitForJob() throws Exception {
    // The close button is taken from whichever dialog is on top when the wait begins.
    final View close = ShadowDialog.getLatestDialog().findViewById(R.id.button1);
    waitFor(() -> close.isEnabled());
    return close;
  }

  private File jpeg(String name) throws Exception {
    File file = new File(dir.getRoot(), name);
    // Each image is 40 x 30 in a single colour; several tests check output sizes against these
    // numbers.
    Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(0xFF336699);
    try (FileOutputStream out = new FileOutputStream(file)) {
      // The format follows the name: PNG for .png, otherwise JPEG at quality 90.
      bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
    }
    return file;
  }

  private static Intent sendMultiple(File... files) {
    ArrayList<Uri> uris = new ArrayList<>();
    for (File file : files) {
      uris.add(Uri.fromFile(file));
    }
    // The extras match the form Android uses when another app shares several images.
    return new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
  }

  /** Starts the screen; an intent sent from outside must reach it through the manifest's filters. */
  private static <T extends Activity> T start(Class<T> type, Intent intent) {
    // Only intents that carry an action but no component are checked, because those would be
    // resolved by the manifest's filters.
    if (intent.getComponent() == null && intent.getAction() != null) {
      boolean routed = false;
      for (ResolveInfo r : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0)) {
        // routed turns true if any matching activity is the requested class.
        routed |= r.activityInfo.name.equals(type.getName());
      }
      assertTrue(intent.toString(), routed);
    }
    // The class is then set explicitly so Robolectric builds exactly this screen.
    intent.setClass(RuntimeEnvironment.getApplication(), type);
    // setup runs the screen through create, start and resume.
    T activity = Robolectric.buildActivity(type, intent).setup().get();
    idle();
    return activity;
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until the background work makes the condition true. */
  private static void waitFor(Callable<Boolean> condition) throws Exception {
    // Up to 500 polls 20 ms apart gives about ten seconds before the final assertion reports a
    // timeout.
    for (int i = 0; i < 500 && !condition.call(); i++) {
      Thread.sleep(20);
      idle();
    }
    assertTrue(condition.call());
  }

  /** Presses button 0 (OK), 1 or 2 (Cancel) of the dialog on top. */
  private static void click(int which) {
    // Index 0 maps to button1, 1 to button2, 2 to button3.
    int[] ids = { R.id.button1, R.id.button2, R.id.button3 };
    ShadowDialog.getLatestDialog().findViewById(ids[which]).performClick();
    idle();
  }
}

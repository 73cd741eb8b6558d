package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.iuarshi.android.photo.editor.R;

import java.io.File;
import java.io.FileOutputStream;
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
import org.robolectric.shadows.ShadowDialog;

import app.database.AppDatabase;
import app.locale.LocaleManager;
import lib.io.LIoUtilTest;
import lib.ui.widget.TitleBar;

/** Each screen started from the intent its host sends, then its main action on a file given to it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LIoUtilTest.PosixShadow.class)
public class ActivityHostsTest {
  @Rule public TemporaryFolder dir = new TemporaryFolder();

  @Before
  public void grant() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
  }

  @Test
  public void batchRenamesTheImagesItIsSentAndTakesThemOffTheGrid() throws Exception {
    File src = jpeg("a.jpg");
    ToolBatchActivity a = start(ToolBatchActivity.class, sendMultiple(src));
    assertEquals(1, a.getPaths().size());

    find(a, LocaleManager.getString2(a, 70)).performClick();
    click(0); // the options
    click(0); // the confirmation
    final View close = ShadowDialog.getLatestDialog().findViewById(R.id.button1);
    waitFor(() -> close.isEnabled()); // the job has ended
    assertFalse(src.exists());
    assertEquals(1, dir.getRoot().list().length);
    close.performClick();
    idle();
    assertEquals(0, a.getPaths().size());
  }

  @Test
  public void puzzleCropSavesTheCellsOfTheImageItIsSent() throws Exception {
    File src = jpeg("p.jpg");
    File out = dir.newFolder("out");
    AppDatabase.getInstance().setConfig("Tool.PuzzleCrop.Directory", out.getPath());
    AppDatabase.getInstance().setConfig("Tool.PuzzleCrop.ColRow", "2,2");
    final ToolPuzzleCropActivity a = start(ToolPuzzleCropActivity.class,
        new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(src)));
    final View action = find(a.getWindow().getDecorView(), TitleBar.class).getActionButton();
    waitFor(() -> action.getVisibility() == View.VISIBLE);

    a.handleCustomMenuItem(2);
    click(0);
    waitFor(() -> out.list().length == 4);
  }

  // ---------------------------------------------------------------- helpers

  private File jpeg(String name) throws Exception {
    File file = new File(dir.getRoot(), name);
    Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(0xFF336699);
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    return file;
  }

  private static Intent sendMultiple(File... files) {
    ArrayList<Uri> uris = new ArrayList<>();
    for (File f : files) {
      uris.add(Uri.fromFile(f));
    }
    return new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
  }

  private static <T extends Activity> T start(Class<T> type, Intent intent) {
    intent.setClass(RuntimeEnvironment.getApplication(), type);
    T activity = Robolectric.buildActivity(type, intent).setup().get();
    idle();
    return activity;
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until the background work makes the condition true. */
  private static void waitFor(Callable<Boolean> condition) throws Exception {
    for (int i = 0; i < 500 && !condition.call(); i++) {
      Thread.sleep(20);
      idle();
    }
    assertTrue(condition.call());
  }

  /** Presses button 0 (OK), 1 or 2 (Cancel) of the dialog on top. */
  private static void click(int which) {
    int[] ids = { R.id.button1, R.id.button2, R.id.button3 };
    ShadowDialog.getLatestDialog().findViewById(ids[which]).performClick();
    idle();
  }

  private static View find(Activity a, String text) {
    return find(a.getWindow().getDecorView(), text);
  }

  private static View find(View view, String text) {
    if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
      return view;
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      View found = find(((ViewGroup) view).getChildAt(i), text);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  private static <T> T find(View view, Class<T> type) {
    if (type.isInstance(view)) {
      return type.cast(view);
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      T found = find(((ViewGroup) view).getChildAt(i), type);
      if (found != null) {
        return found;
      }
    }
    return null;
  }
}

package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.iuarshi.android.photo.editor.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.editor.CropView;
import lib.shape.EditableItem;
import lib.shape.MaskedImageView;
import lib.shape.TextItem;

/**
 * Tests of the drawing and object pages. Icon-only controls are reached through reflection on the
 * open page's fields.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawingPagesTest extends EditorTestBase {

	/** The open page's control held in the given field (icon-only buttons carry no text). */
	private Object control(String field) throws Exception {
		return field(find(activity.getWindow().getDecorView(), EditorLayout.class), "currentPage", field);
	}

	/**
	 * Follows the names one by one. getDeclaredField sees only the object's own class, not its
	 * superclasses.
	 */
	private static Object field(Object o, String... names) throws Exception {
		for (String name : names) {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			o = f.get(o);
		}
		return o;
	}

	/** Clicks the open page's control held in the given field, or in that slot of the array it holds. */
	private void tap(String field, int... slot) throws Exception {
		Object c = control(field);
		((View) (slot.length > 0 ? ((View[]) c)[slot[0]] : c)).performClick();
		settle();
	}

	/** A finger drawn over the photo view between two image points (the view maps touches to the image it fits inside a 2 px border). */
	private void drag(float x0, float y0, float x1, float y1) throws Exception {
		CropView v = photoView();
		// Without layout the scale and offsets below would be meaningless.
		assertTrue(v.getWidth() > 0);
		// The view fits the image to itself when it draws a frame.
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
		// Centres the scaled image inside the 2 px border. For a 300 x 200 view, a 64 x 48 image
		// and scale 4: cx = 20 and cy = 2.
		float s = v.getScale(), cx = (v.getWidth() - 4 - v.getBitmapWidth() * s) / 2, cy = (v.getHeight() - 4 - v.getBitmapHeight() * s) / 2;
		touch(cx + x0 * s, cy + y0 * s, cx + x1 * s, cy + y1 * s);
	}

	/** A finger drawn over the photo view between two view points. */
	private void touch(float x0, float y0, float x1, float y1) throws Exception {
		CropView v = photoView();
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 8; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 8, y0 + (y1 - y0) * i / 8, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
		settle();
	}

	/** Clicks the title bar's apply button and waits until the editor is back home. */
	private int pixel(int x, int y) {
		return photoView().getBitmap().getPixel(x, y);
	}

	@Test
	public void drawingStrokeEraserUndoRedoAndApply() throws Exception {
		open(64, 48);
		click("#514");
		assertEquals("Drawing", currentPage());
		// A stroke across the full width, then mode button 3 is dragged over its left part.
		drag(2, 24, 62, 24);
		assertEquals(1, photoView().getDrawingUndoCount());
		tap("modeButtons", 3);
		drag(2, 24, 20, 24);
		assertEquals(2, photoView().getDrawingUndoCount());
		tap("undoButton");
		// Undo and redo finish later, so their counts are awaited.
		waitFor(() -> photoView().getDrawingUndoCount() == 1);
		assertEquals(1, photoView().getDrawingRedoCount());
		tap("redoButton");
		waitFor(() -> photoView().getDrawingUndoCount() == 2);
		apply();
		// The stroke stays at x = 50, the photo's red comes back where mode 3 was dragged, and the
		// top is untouched.
		assertEquals(Color.WHITE, pixel(50, 24));
		assertTrue(Color.red(pixel(8, 24)) > 200 && Color.green(pixel(8, 24)) < 60);
		assertTrue(Color.blue(pixel(50, 4)) > 200);
		assertEquals(64, photoView().getBitmapWidth());
	}

	@Test
	public void pixelTapChoosesTheCellsAndABrushTouchPaintsOne() throws Exception {
		open(64, 48);
		click("#515");
		assertEquals("Pixel", currentPage());
		// A tap on the centre of pixel (40, 10) switches the view into pixel mode.
		drag(40.5f, 10.5f, 40.5f, 10.5f);
		assertEquals(1, photoView().getPixelMode());
		// One cell right of the view's centre, which now shows the tapped pixel.
		float cell = 16 * activity.getResources().getDisplayMetrics().density;
		// The middle of the cell one to the right of centre, which is pixel (41, 10).
		float x = photoView().getWidth() / 2 + cell * 1.5f, y = photoView().getHeight() / 2 + cell / 2;
		touch(x, y, x, y);
		apply();
		assertEquals(Color.WHITE, pixel(41, 10));
		assertTrue(Color.blue(pixel(40, 10)) > 200);
	}

	@Test
	public void cloneFromAMovedSourceUndoRedoAndApply() throws Exception {
		open(160, 120);
		click("#517");
		assertEquals("Clone", currentPage());
		// The source starts at the centre; its handle is dragged onto the red half.
		drag(80, 60, 30, 60);
		drag(120, 40, 120, 80);
		assertEquals(1, photoView().getCloneUndoCount());
		tap("undoButton");
		waitFor(() -> photoView().getCloneUndoCount() == 0);
		tap("redoButton");
		waitFor(() -> photoView().getCloneUndoCount() == 1);
		apply();
		assertTrue(Color.red(pixel(120, 60)) > 200 && Color.blue(pixel(120, 60)) < 60);
		assertTrue(Color.blue(pixel(150, 60)) > 200);
	}

	/** The newest dialog still showing, once it shows a control with the given text. */
	private View dialog(String text) throws Exception {
		// A one-element array because the lambda cannot assign a local variable.
		View[] found = new View[1];
		waitFor(() -> {
			List<Dialog> shown = ShadowDialog.getShownDialogs();
			int i = shown.size() - 1;
			// Scans from the newest dialog down, skipping those already dismissed. found is null
			// when none is showing.
			while (i >= 0 && !shown.get(i).isShowing()) {
				i--;
			}
			found[0] = i < 0 ? null : shown.get(i).getWindow().getDecorView();
			return found[0] != null && findText(found[0], text) != null;
		});
		return found[0];
	}

	private void ok(String button) throws Exception {
		findText(dialog(button), button).performClick();
		settle();
	}

	private int layers() {
		return photoView().getObjectManager().getLayerCount();
	}

	private int[] pixels() {
		Bitmap b = photoView().getBitmap();
		int[] p = new int[b.getWidth() * b.getHeight()];
		b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return p;
	}

	private void addText() throws Exception {
		tap("toolButtons", 0);
		((EditText) dialog("#48").findViewById(R.id.text)).setText("Hi");
		ok("#48");
	}

	/** Adds the second shape of the shape editor's list (ShapeFactory's shapes). */
	private void addShape() throws Exception {
		tap("toolButtons", 2);
		ViewGroup rows = (ViewGroup) ((ViewGroup) dialog("#48").findViewById(R.id.layout_shape)).getChildAt(0);
		((ViewGroup) rows.getChildAt(0)).getChildAt(1).performClick();
		ok("#48");
	}

	@Test
	public void objectsAddedSelectedCopiedDeletedAndRendered() throws Exception {
		open(160, 120);
		int[] before = pixels();
		click("#522");
		assertEquals("Object", currentPage());
		// The editor starts with one layer before anything is added.
		assertEquals(1, layers());
		addText();
		assertEquals(2, layers());
		addShape();
		assertEquals(3, layers());
		tap("toolButtons", 3);
		find(dialog("#48"), RecyclerView.class).getChildAt(0).performClick();
		ok("#48");
		assertEquals(4, layers());
		tap("toolButtons", 1);
		ok("#560");
		// The image tool asks for a picture through another activity. The answer is a 20 x 20
		// file.
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(writeImage(20, 20))));
		settle();
		ok("#48");
		assertEquals(5, layers());
		// A touch off every object clears the selection; one on them selects the top one, the image.
		drag(4, 4, 4, 4);
		assertEquals(0, photoView().getObjectManager().getSelectedCount());
		drag(80, 60, 80, 60);
		assertTrue(photoView().getSelectedObject() instanceof MaskedImageView);
		tap("menuButton");
		findText(shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView(), "#533").performClick();
		settle();
		// The menu entry adds a copy of the selected object as a new layer.
		assertEquals(6, layers());
		tap("deleteButton");
		ok("#62");
		assertEquals(5, layers());
		apply();
		int[] after = pixels();
		int changed = 0;
		for (int i = 0; i < after.length; i++) {
			changed += after[i] != before[i] ? 1 : 0;
		}
		// Over 500 pixels change while the corner pixel stays as it was.
		assertTrue(changed > 500 && after[0] == before[0]);
		assertEquals(160, photoView().getBitmapWidth());
	}

	/** Opens the layers popup, which lists every layer, and picks an entry of its menu (3 export all, 4 import). */
	private void layersMenu(int entry) throws Exception {
		tap("layersButton");
		LayersPanel panel = find(shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView(), LayersPanel.class);
		assertEquals(layers() + 1, ((ListView) field(panel, "list")).getAdapter().getCount());  // and a footer row
		((View) field(panel, "menuButton")).performClick();
		settle();
		ListView list = find(dialog("#46"), ListView.class);
		// The entry index serves as both the position and the id.
		list.performItemClick(list.getChildAt(entry), entry, entry);
		settle();
	}

	@Test
	public void layersSavedToAPelFileAndLoadedBack() throws Exception {
		open(160, 120);
		click("#522");
		addText();
		addShape();
		layersMenu(3);
		// The name is read from the field before the dialogs are confirmed.
		EditText name = find(dialog("#43"), EditText.class);
		ok("#43");
		ok("#43");
		// The relative name resolves against the working directory.
		String saved = new String(Files.readAllBytes(new File(name.getText() + ".pel").toPath()), "UTF-8");
		assertTrue(saved.contains("[text]") && saved.contains("[shape]"));
		// The import browser opens in the folder saved to; the file is picked from its list.
		layersMenu(4);
		ListView files = find(dialog("layers.pel"), ListView.class);
		View row = findText(files, "layers.pel");
		files.performItemClick(row, files.getPositionForView(row), 0);
		settle();
		ok("#43");
		List<EditableItem> loaded = photoView().getObjectManager().getLayers();
		// Three layers existed before the import and two were loaded, so loading appends to the
		// layers rather than replacing them.
		assertEquals(5, loaded.size());
		assertEquals("Hi", ((TextItem) loaded.get(3)).getText());
		assertEquals(loaded.get(2).getClass(), loaded.get(4).getClass());
	}
}

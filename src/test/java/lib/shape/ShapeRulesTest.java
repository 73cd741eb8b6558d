/*
 * Robolectric tests that save and reload a layer stack holding each kind of editable item, check
 * that brush strokes on a picture rescale when its image decodes at another size, load every shape
 * vector resource, and draw right-to-left text. Each test builds fresh stacks through stack(), so
 * the stack that saves and the one that loads share the same 200 by 100 canvas and listener. The
 * @Before step must run first because items made by the shape factory read localized strings.
 * Saved state is compared as a set of key=value pairs, so key order does not matter.
 */
package lib.shape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import com.iuarshi.android.photo.editor.R;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import app.locale.LocaleManager;
import lib.text.bidi.RtlConverter;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShapeRulesTest {
	/**
	 * Holds the PNG files that picture items point to; JUnit clears it after each test.
	 */
	@Rule public TemporaryFolder dir = new TemporaryFolder();
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void strings() {
		LocaleManager.init(ctx);  // ShapeText, made with the factory's list, reads a string
	}

	/**
	 * Called once for the stack that saves and again for the one that loads, so both start from
	 * identical settings.
	 */
	private LayerStack stack() {
		LayerStack stack = new LayerStack(ctx);
		stack.setCanvasSize(200, 100);
		stack.setStateListener(new TemplateVariables());
		return stack;
	}

	/** An item's saved state, less the keys a load sets anew (selection, template values). */
	private static Set<String> state(EditableItem item) {
		// A sorted set of the &-separated pairs makes two states equal whatever order the keys
		// were written in.
		Set<String> s = new TreeSet<>(Arrays.asList(item.createState().serialize().split("&")));
		s.removeIf(kv -> kv.startsWith("selected=") || kv.startsWith("textMap="));
		return s;
	}

	@Test
	public void layerFileLoadsBackEveryKindOfObject() throws Exception {
		LayerStack stack = stack();
		TextItem text = new TextItem(ctx);
		text.setText("Hi\nthere", null, -1, false);
		text.getTextColor().setColors(0xffff0000, 0xff0000ff);
		stack.addObject(text, new Rect(10, 10, 110, 60));
		ShapeView shape = ShapeFactory.getInstance(ctx).create(ctx, "Vector:symbol_001", null, true);
		shape.getFillColor().setColors(0xff00ff00, 0xff00ff00);
		shape.setStrokeThickness(7);
		stack.addObject(shape, new Rect(120, 10, 190, 90));
		Bitmap png = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		png.eraseColor(0xff336699);
		File file = dir.newFile("a.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			png.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		MaskedImageView picture = new MaskedImageView(ctx);
		picture.setImageUri(Uri.fromFile(file));
		picture.setCropMode(1);
		picture.setShape(ShapeFactory.getInstance(ctx).create(ctx, "Heart", null, true));
		Brush stroke = new Brush(ctx, 0xffffffff, 4, 100);
		stroke.setRecordPath(true);
		stroke.startStroke(1, 2, 3, 0xffffffff, 4, 100);
		stroke.lineTo(30, 15);
		picture.setBrushStrokes(new ArrayList<>(Arrays.asList(stroke)));
		stack.addObject(picture, new Rect(0, 0, 200, 100));
		ImageItem mask = new ImageItem(ctx);
		mask.setSource(shape.getContent());
		mask.setColor(0xff112233);
		stack.addObject(mask, new Rect(0, 0, 100, 100));
		TextStrip emoji = new TextStrip(ctx);
		emoji.setStrings(new ArrayList<>(Arrays.asList("\uD83D\uDE00", "\u2B50", "\uD83C\uDF88")));
		emoji.setSpacing(20);
		emoji.resetLockRatio(true);
		stack.addObject(emoji, new Rect(0, 0, 100, 100));

		StringBuilder pel = new StringBuilder();
		// Five items were added, and both save and load are expected to report all five.
		assertEquals(5, stack.save(ctx, false, pel));
		LayerStack loaded = stack();
		assertEquals(5, loaded.load(ctx, pel.toString()));
		// Items are compared by index, so this also checks that a load keeps the layer order.
		for (int i = 0; i < 5; i++) {
			EditableItem a = stack.getLayers().get(i), b = loaded.getLayers().get(i);
			assertEquals(a.getClass(), b.getClass());
			assertEquals(state(a), state(b));
			// a locked ratio gives the same height for a width (the size dialog and the handles)
			assertEquals(a.applyLockRatio(340, true), b.applyLockRatio(340, true), 0.01f);
		}
		assertEquals("Hi\nthere", ((TextItem) loaded.getLayers().get(0)).getText());
		// The reloaded picture decodes the 40 by 20 PNG written above, so its bitmap is 40 wide.
		assertEquals(40, ((MaskedImageView) loaded.getLayers().get(2)).getImageBitmap().getWidth());
		// A copy of the emoji strip is expected to give a height of 100 for a width of 340 under
		// its locked ratio.
		assertEquals(100, stack.addObjectCopy(ctx, emoji, new Rect(0, 0, 100, 100)).applyLockRatio(340, true), 0.01f);
	}

	/** A picture that decodes at half its saved size halves its strokes, their saved path and a lone dot. */
	@Test
	public void pictureLoadedAtAnotherSizeScalesItsStrokesAndWhatTheySave() throws Exception {
		File file = dir.newFile("a.png");
		// The picture first decodes at 40 by 20; that is the size its strokes are saved against.
		Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(file));
		MaskedImageView picture = new MaskedImageView(ctx);
		picture.setImageUri(Uri.fromFile(file));
		picture.setCropMode(1);
		Brush line = new Brush(ctx, 0xffffffff, 4, 100), dot = new Brush(ctx, 0xffffffff, 4, 100);
		line.setRecordPath(true);
		line.startStroke(1, 2, 4, 0xffffffff, 4, 100);
		line.lineTo(30, 16);
		dot.startStroke(1, 10, 12, 0xffffffff, 4, 100);
		dot.touchAt(10, 12);
		picture.setBrushStrokes(new ArrayList<>(Arrays.asList(line, dot)));
		LayerStack stack = stack();
		stack.addObject(picture, new Rect(0, 0, 200, 100));
		StringBuilder pel = new StringBuilder();
		stack.save(ctx, false, pel);
		// Overwrites the same file at half size after saving, so the load decodes 20 by 10 while
		// the saved strokes still refer to 40 by 20.
		Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(file));
		LayerStack loaded = stack();
		loaded.load(ctx, pel.toString());
		String strokes = ((MaskedImageView) loaded.getLayers().get(0)).createState().getString("brushStrokeList", "");
		// Worked halving: the line starts at (2,4) and goes to (30,16), a relative move of
		// (28,12), so the saved path must read M1.0,2.0 then l14.0,6.0. The dot at (10,12) becomes
		// 5.0,6.0.
		assertTrue(strokes, strokes.contains("M1.0,2.0l14.0,6.0") && strokes.contains("5.0,6.0"));
	}

	/** Every shape_* vector loads with a unique name, forwards and reversed, and the factory finds it by that name. */
	@Test
	public void everyVectorResourceLoadsAndIsFoundByItsName() throws Exception {
		Set<String> names = new HashSet<>();
		VectorLoader loader = new VectorLoader();
		// Reflection over the generated xml ids; only fields named shape_ are tested.
		for (Field f : R.xml.class.getFields()) {
			if (!f.getName().startsWith("shape_")) continue;
			int id = f.getInt(null);
			RectF forward = new RectF(), reversed = new RectF();
			Path path = new Path();
			// Loads the resource with the flag set (the reversed pass), then without it, and
			// requires the same bounds both ways.
			assertTrue(f.getName(), loader.load(ctx, id, true));
			loader.applyTo(path, 0, 0, 1, 1);
			path.computeBounds(reversed, true);
			assertTrue(f.getName(), loader.load(ctx, id, false));
			loader.applyTo(path, 0, 0, 1, 1);
			path.computeBounds(forward, true);
			// With the path mapped into a unit square, each shape must span more than half of it
			// in both directions.
			assertTrue(f.getName(), forward.width() > 0.5f && forward.height() > 0.5f);
			assertEquals(f.getName(), forward.toString(), reversed.toString());
			// add returns false on a repeated name, so two resources sharing a name fail here.
			assertTrue(names.add(loader.getName()));
			assertEquals("Vector:" + loader.getName(),
					ShapeFactory.getInstance(ctx).create(ctx, "Vector:" + loader.getName(), null, true).getShapeType());
		}
		// Counts distinct names, so this fails when a shape_ resource is added or removed.
		assertEquals(21, names.size());
	}

	/**
	 * Counts pixels whose alpha byte, the top 8 bits of the ARGB int, is non-zero, meaning
	 * something was drawn there.
	 */
	private static int inked(Bitmap b) {
		int n = 0;
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				n += (b.getPixel(x, y) >>> 24) != 0 ? 1 : 0;
		return n;
	}

	/** Right-to-left text: shaped, laid out in visual order, and drawn plain, outlined, warped both ways and vertical. */
	@Test
	public void rightToLeftTextShapesMeasuresAndDraws() throws Exception {
		String arabic = "\u0633\u0644\u0627\u0645", hebrew = "\u05E9\u05DC\u05D5\u05DD";
		String shaped = RtlConverter.convert(arabic);
		assertEquals(0xFEB3, shaped.charAt(0));  // seen in its initial form
		// A left-to-right prefix followed by Arabic: the visual order keeps "ab " first and puts
		// the shaped first letter of the Arabic word last.
		BidiLine line = new BidiLine("ab " + arabic);
		assertTrue(line.reordered);
		assertEquals("ab ", line.visualText.substring(0, 3));
		assertEquals(shaped.charAt(0), line.visualText.charAt(line.visualText.length() - 1));
		// The reversed text (warped text run backwards) is the visual segments in reverse, with or without a ligature.
		for (BidiLine l : new BidiLine[] {line, new BidiLine("ab " + hebrew)})
			assertEquals(new StringBuilder(l.visualText).reverse().toString(), l.getReversedText());

		TextItem text = new TextItem(ctx);
		text.setText(hebrew + " " + arabic, null, -1, false);
		text.setRect(0, 0, 200, 100);
		// Modes 0 to 4: plain, outlined, oval warp with tilt 1, oval warp with tilt 2 and
		// right-to-left direction, then vertical orientation. Modes 1 to 4 use a 32 outline.
		String[] warps = {"", "", "shape:Oval|tilt=1", "shape:Oval|tilt=2&textdir=rtl", ""};
		for (int mode = 0; mode < warps.length; mode++) {
			text.setOutlineSize(mode == 0 ? 0 : 32);
			text.getWarp().parse(warps[mode]);
			text.setOrientation(mode == 4 ? 1 : 0);
			Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
			text.drawText(new Canvas(b));
			// More than 50 inked pixels is taken as proof that the mode drew some text.
			assertTrue("mode " + mode, inked(b) > 50);
		}
	}
}

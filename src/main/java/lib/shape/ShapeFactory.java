/*
 * Per-Context factory that lazily builds and caches two catalogs of prototype shapes and a list of
 * warp presets. Each ShapeEntry holds one prototype ShapeView, and create and loadShapes clone
 * prototypes through ShapeEntry.create, which attaches the settings store and can load stored
 * defaults. Lookups search the tilt-shift entries first and the regular shapes second, and
 * loadShapes appends them in that same order. Warp presets are unit-square paths, each paired with
 * a counter path traced the opposite way round.
 */
package lib.shape;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.iuarshi.android.photo.editor.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

import app.locale.LocaleManager;

/**
 * Creates shapes and warp presets; one instance per context.
 */
public class ShapeFactory {
	private static final Object LOCK = new Object();
	/**
	 * Keys and values are both weak. An entry disappears once its Context is collected, and a
	 * factory nobody else references can be collected too, after which getInstance builds a fresh
	 * one with empty catalogs.
	 */
	private static final WeakHashMap<Context, WeakReference<ShapeFactory>>
			INSTANCES = new WeakHashMap<Context, WeakReference<ShapeFactory>>();
	/**
	 * Vector resources turned into warp presets by getWarpPresets, in this order.
	 */
	private static final int[] VECTOR_SHAPE_RES = {
		R.xml.shape_symbol_000,
		R.xml.shape_symbol_003,
		R.xml.shape_symbol_004,
		R.xml.shape_symbol_005,
		R.xml.shape_pebble_000,
		R.xml.shape_pebble_001,
		R.xml.shape_pebble_002,
		R.xml.shape_symbol_006,		
	};

	private final ArrayList<ShapeEntry> shapeEntries = new ArrayList<ShapeEntry>();
	private final ArrayList<ShapeEntry> tiltShiftEntries = new ArrayList<ShapeEntry>();
	private final ArrayList<WarpPreset> warpPresets = new ArrayList<WarpPreset>();

	/**
	 * The global LOCK guards the map; the catalogs are then filled under each instance's own
	 * monitor.
	 */
	public static ShapeFactory getInstance(Context context) {
		synchronized (LOCK) {
			WeakReference<ShapeFactory> ref = INSTANCES.get(context);
			ShapeFactory instance = ref != null ? ref.get() : null;
			if(instance == null) {
				instance = new ShapeFactory();
				INSTANCES.put(context, new WeakReference<ShapeFactory>(
						instance));
			}
			return instance;
		}
	}

	protected ShapeFactory() {
	}

	/**
	 * Filled only on the first call, with prototypes bound to that call's context. Later calls
	 * return the same live list, so changes to it alter the catalog.
	 */
	public synchronized ArrayList<ShapeEntry> getShapes(Context context) {
		if (shapeEntries.isEmpty()) {
			shapeEntries.add(new ShapeEntry(new LineShape(context)));
			shapeEntries.add(new ShapeEntry(new ArrowShape(context)));
			shapeEntries.add(new ShapeEntry(new CircleLayer(context)));
			shapeEntries.add(new ShapeEntry(new OvalShape(context)));
			shapeEntries.add(new ShapeEntry(new SemiCircleShape(context)));
			shapeEntries.add(new ShapeEntry(new TriangleShape(context)));
			shapeEntries.add(new ShapeEntry(new RoundedRectShape(context)));
			shapeEntries.add(new ShapeEntry(new PolygonShape(context)));
			shapeEntries.add(new ShapeEntry(new RectFreeShape(context)));
			shapeEntries.add(new ShapeEntry(new PolygonCurve(context)));
			shapeEntries.add(new ShapeEntry(new CurveShape(context)));
			shapeEntries.add(new ShapeEntry(new ShapeText(context)));
			shapeEntries.add(new ShapeEntry(new Star(context)));
			shapeEntries.add(new ShapeEntry(new HeartShape(context)));

			shapeEntries.add(new ShapeEntry(new VectorShape(context,
					R.xml.shape_symbol_000)));
			shapeEntries.add(new ShapeEntry(new VectorShape(context,
					R.xml.shape_symbol_001)));
			shapeEntries.add(new ShapeEntry(new VectorShape(context,
					R.xml.shape_symbol_002)));
			shapeEntries.add(new ShapeEntry(new VectorShape(context,
					R.xml.shape_symbol_003)));
			shapeEntries.add(new ShapeEntry(new VectorShape(context,
					R.xml.shape_symbol_004)));
			shapeEntries.add(new ShapeEntry(new VectorShape(context,
					R.xml.shape_symbol_005)));

			shapeEntries.add(new ShapeEntry(new VectorShape(context,
					R.xml.shape_bubble_000)));
			shapeEntries.add(new ShapeEntry(new VectorShape(context,
					R.xml.shape_bubble_001)));
			shapeEntries.add(new ShapeEntry(new VectorShape(context,
					R.xml.shape_bubble_002)));
			shapeEntries.add(new ShapeEntry(new VectorShape(context,
					R.xml.shape_bubble_003)));
			shapeEntries.add(new ShapeEntry(new VectorShape(context,
					R.xml.shape_bubble_004)));

			shapeEntries.add(new ShapeEntry(new VectorShape(context,
					R.xml.shape_pebble_000)));
			shapeEntries.add(new ShapeEntry(new VectorShape(context,
					R.xml.shape_pebble_001)));
			shapeEntries.add(new ShapeEntry(new VectorShape(context,
					R.xml.shape_pebble_002)));

			shapeEntries.add(new ShapeEntry(new VectorShape(context,
					R.xml.shape_symbol_006)));
			shapeEntries.add(new ShapeEntry(new VectorShape(context,
					R.xml.shape_symbol_007)));
			shapeEntries.add(new ShapeEntry(new VectorShape(context,
					R.xml.shape_symbol_008)));
			shapeEntries.add(new ShapeEntry(new VectorShape(context,
					R.xml.shape_symbol_009)));
			shapeEntries.add(new ShapeEntry(new VectorShape(context,
					R.xml.shape_flare_000)));
			shapeEntries.add(new ShapeEntry(new VectorShape(context,
					R.xml.shape_flare_001)));
			shapeEntries.add(new ShapeEntry(new VectorShape(context,
					R.xml.shape_flare_002)));
		}
		return shapeEntries;
	}

	public synchronized ArrayList<ShapeEntry> getTiltShiftShapes(Context context) {
		if (tiltShiftEntries.isEmpty()) {
			tiltShiftEntries.add(new ShapeEntry(new CircleTiltShiftEffect(context)));
			tiltShiftEntries.add(new ShapeEntry(new TiltShiftLine(context)));
			tiltShiftEntries.add(new ShapeEntry(new TiltShiftLineOne(context)));
		}
		return tiltShiftEntries;
	}

	/**
	 * Appends fresh instances, tilt-shift shapes first, and returns the index of the first regular
	 * shape; with an empty dest that index is 3. Each appended shape gets settings as its resize
	 * listener.
	 */
	public int loadShapes(Context context, ArrayList<ShapeView> dest, SettingsStore settings,
			boolean copy) {

		ArrayList<ShapeEntry> shapesList = getTiltShiftShapes(context);
		for (ShapeEntry entry : shapesList) {
			ShapeView shape = entry.create(context, settings, copy);
			dest.add(shape);
		}

		int offset = dest.size();

		shapesList = getShapes(context);
		for (ShapeEntry entry : shapesList) {
			ShapeView shape = entry.create(context, settings, copy);
			dest.add(shape);
		}

		return offset;
	}

	public static int getDefaultIndex() {
		return 6;
	}

	public static String serialize(ShapeView shape) {
		// The shape type name is the whole serialized form, and create rebuilds a shape from it.
		return shape != null ? shape.getShapeType() : null;
	}

	public static boolean isSameShape(ShapeView s1, ShapeView s2) {
		String type1 = serialize(s1);
		String type2 = serialize(s2);
		// Two nulls count as different shapes.
		return type1 != null && type2 != null && type1.equals(type2);
	}

	public ShapeView create(Context context, String name,
			SettingsStore settings, boolean copy) {

		ArrayList<ShapeEntry> shapesList = getTiltShiftShapes(context);
		for (ShapeEntry entry : shapesList) {
			if (entry.getName().equals(name)) {
				// Matches are always created with copy true, so they load stored defaults through
				// onDetached; the copy argument only picks the fallback below.
				return entry.create(context, settings, true);
			}
		}

		shapesList = getShapes(context);
		for (ShapeEntry entry : shapesList) {
			if (entry.getName().equals(name)) {
				return entry.create(context, settings, true);
			}
		}

		// With no match, it returns null when copy is set and otherwise an OvalShape with no
		// settings listener.
		return copy ? null : new OvalShape(context);
	}

	// Builds a regular n-gon and its reversed outline, fitted to the unit square.
	private void buildPolygonPaths(int n, Path main, Path outline) {
		float sx1, sy1;
		float sx2, sy2;
		float minX = 0, maxX = 0;
		float minY = 0, maxY = 0;
		// Odd n starts at -pi/2, which puts the first vertex at the top middle (0.5, 0); even n
		// starts at angle 0, on the right middle.
		float a = n % 2 == 0 ? 0 : (float) (-Math.PI / 2);

		for (int i = 0; i < n; i++) {
			sx1 = (float) (0.5f * Math.cos(a + 2 * Math.PI * i / n)) + 0.5f;
			sy1 = (float) (0.5f * Math.sin(a + 2 * Math.PI * i / n)) + 0.5f;

			// The outline visits the same vertices in reverse order, since a - 2*pi*i/n equals a +
			// 2*pi*(n-i)/n, so its bounds match the ones tracked for main.
			sx2 = 0.5f + (float) (0.5f * Math.cos(a - 2 * Math.PI * i / n));
			sy2 = 0.5f + (float) (0.5f * Math.sin(a - 2 * Math.PI * i / n));

			if (i == 0) {
				main.moveTo(sx1, sy1);
				outline.moveTo(sx2, sy2);

				minX = sx1;
				minY = sy1;
				maxX = sx1;
				maxY = sy1;
			} else {
				main.lineTo(sx1, sy1);
				outline.lineTo(sx2, sy2);

				if (sx1 < minX)
					minX = sx1;
				else if (sx1 > maxX)
					maxX = sx1;

				if (sy1 < minY)
					minY = sy1;
				else if (sy1 > maxY)
					maxY = sy1;
			}
		}

		main.close();
		outline.close();

		Matrix m = new Matrix();
		// Centres the vertex bounds on (0.5, 0.5) and then stretches them to fill the unit square.
		// For n = 5 the height is about 0.905 and the width about 0.951, which gives scales near
		// 1.105 and 1.051.
		m.postTranslate(0.5f - (maxX + minX) / 2.0f, 0.5f - (maxY + minY) / 2.0f);
		m.postScale(1.0f / (maxX - minX), 1.0f / (maxY - minY), 0.5f, 0.5f);

		main.transform(m);
		outline.transform(m);
	}

	public synchronized ArrayList<WarpPreset> getWarpPresets(Context context) {
		if (warpPresets.isEmpty()) {
			Path pathMain, pathOutline;

			Path oval = new Path();
			// The circle and rectangle get CW and CCW copies, while the triangle and heart reverse
			// their point order instead.
			oval.addCircle(0.5f, 0.5f, 0.5f, Path.Direction.CW);
			pathOutline = new Path();
			pathOutline.addCircle(0.5f, 0.5f, 0.5f, Path.Direction.CCW);
			warpPresets.add(new WarpPreset("Oval", oval, pathOutline));

			Path triangle = new Path();
			triangle.moveTo(0.5f, 0.0f);
			triangle.lineTo(1.0f, 1.0f);
			triangle.lineTo(0.0f, 1.0f);
			triangle.close();
			pathOutline = new Path();
			pathOutline.moveTo(0.5f, 0.0f);
			pathOutline.lineTo(0.0f, 1.0f);
			pathOutline.lineTo(1.0f, 1.0f);
			pathOutline.close();
			warpPresets.add(new WarpPreset("Triangle", triangle, pathOutline));

			Path rect = new Path();
			RectF r = new RectF(0f, 0f, 1f, 1f);
			rect.addRect(r, Path.Direction.CW);
			pathOutline = new Path();
			pathOutline.addRect(r, Path.Direction.CCW);
			warpPresets.add(new WarpPreset("Rect", rect, pathOutline));

			float w = 1.0f;
			float h = 1.0f;
			float left = 0;
			float top = 0;

			float x1, x2, x3, x4;
			float y1, y2, y3, y4;

			x1 = left + 0.5f * w;
			y1 = top + 0.3f * h;
			x2 = left + 0.1f * w;
			y2 = top + 0.0f * h;
			x3 = left + 0.0f * w;
			y3 = top + 0.6f * h;
			x4 = left + 0.5f * w;
			y4 = top + 0.9f * h;

			float xc1 = left + 1.0f * w;
			float yc1 = top + 0.6f * h;
			float xc2 = left + 1.0f * 0.9f;
			float yc2 = top + 0.0f * h;

			float yOffset = -1.0f * 0.0591f;
			float vScale = 1.4667f;
			float hScale = 1.4769f;

			Path pathHeart = new Path();
			pathHeart.moveTo(x1, y1);
			// Two cubics run from the notch at (0.5, 0.3) down the right lobe to the tip at (0.5,
			// 0.9) and back up the left; the outline takes the same points in reverse.
			pathHeart.cubicTo(xc2, yc2, xc1, yc1, x4, y4);
			pathHeart.cubicTo(x3, y3, x2, y2, x1, y1);
			pathHeart.close();

			pathOutline = new Path();
			pathOutline.moveTo(x1, y1);
			pathOutline.cubicTo(x2, y2, x3, y3, x4, y4);
			pathOutline.cubicTo(xc1, yc1, xc2, yc2, x1, y1);
			pathOutline.close();

			Matrix m = new Matrix();
			// The same shift, then the same scale about the centre of the unit square, is applied
			// to both paths.
			m.postTranslate(0, yOffset);
			m.postScale(hScale, vScale, 0.5f, 0.5f);
			pathHeart.transform(m);
			pathOutline.transform(m);

			warpPresets.add(new WarpPreset("Heart", pathHeart, pathOutline));

			RectF arcRect = new RectF();
			Path semiCircle = new Path();
			semiCircle.moveTo(0, 0);
			// An ellipse box from x = -1 to 1 centres it on the left edge, so its right half fills
			// the unit square. The outline goes down the flat edge first and then returns along
			// the arc backwards.
			arcRect.set(-1, 0, 1, 1);
			semiCircle.arcTo(arcRect, -90, 180);
			semiCircle.close();

			pathOutline = new Path();
			pathOutline.moveTo(0, 0);
			pathOutline.lineTo(0, 1);
			arcRect.set(-1, 0, 1, 1);
			pathOutline.arcTo(arcRect, 90, -180);
			pathOutline.close();
			warpPresets.add(new WarpPreset("SemiCircle", semiCircle,
					pathOutline));

			pathMain = new Path();
			pathOutline = new Path();
			buildPolygonPaths(5, pathMain, pathOutline);
			warpPresets.add(new WarpPreset("Polygon@5", pathMain, pathOutline));

			pathMain = new Path();
			pathOutline = new Path();
			buildPolygonPaths(6, pathMain, pathOutline);
			warpPresets.add(new WarpPreset("Polygon@6", pathMain, pathOutline));

			VectorLoader loader = new VectorLoader();
			for (int i : VECTOR_SHAPE_RES) {
				// The loader is reused, and each applyTo reflects the load just before it, so the
				// order load, applyTo, load, applyTo matters; the name is read after the second
				// load.
				loader.load(context, i, false);
				pathMain = new Path();
				loader.applyTo(pathMain, 0, 0, 1, 1);

				loader.load(context, i, true);
				pathOutline = new Path();
				loader.applyTo(pathOutline, 0, 0, 1, 1);
				warpPresets.add(new WarpPreset("Vector:" + loader.getName(),
						pathMain, pathOutline));
			}

		}

		return warpPresets;
	}

	public WarpPreset getWarpPreset(Context context, String name) {		
		// Lower-case aliases are mapped to preset names, and other names must match exactly. name
		// must not be null, since equals is called on it.
		if(name.equals("oval")) {
			name = "Oval";
		} else if (name.equals("triangle")) {
			name = "Triangle";
		} else if (name.equals("rectangle")) {
			name = "Rect";
		} else if (name.equals("heart")) {
			name = "Heart";
		}

		ArrayList<WarpPreset> presets = getWarpPresets(context);
		for(WarpPreset preset : presets) {
			if(preset.name.equals(name)) {
				return preset;
			}
		}
		// Unknown names fall back to the first preset, the oval.
		return presets.get(0);
	}

	public static class WarpPreset {
		public Path path, counterPath;
		public String name;

		public WarpPreset(String name, Path path, Path counterPath) {
			this.name = name;
			this.path = path;
			this.counterPath = counterPath;
		}
		
		public Drawable createDrawable(Context context) {			
			int m = LocaleManager.dpToPx(context, 1);
			int w = LocaleManager.dpToPx(context, 20);
			int h = w;

			Path scaledPath;
			Matrix matrix;

			matrix = new Matrix();
			// Scales the unit square to w - 2m and shifts it by m, leaving a 1dp margin. If dpToPx
			// gives 3 and 60, the path spans 3 to 57.
			matrix.postScale(w - m * 2, h - m * 2);
			matrix.postTranslate(m, m);

			scaledPath = new Path();
			// Transforming into a new Path leaves the shared preset path unchanged.
			path.transform(matrix, scaledPath);

			return new TintedPathDrawable(context, scaledPath, w, h);
		}
	}

	/**
	 * The prototype itself is never returned by these methods; callers get what createNew makes
	 * from it.
	 */
	public static class ShapeEntry {
		private final ShapeView shape;

		public ShapeEntry(ShapeView shape) {
			this.shape = shape;
		}

		public ShapeView create(Context context, SettingsStore settings,
				boolean copy) {
			ShapeView s = (ShapeView) shape.createNew(context);
			// The listener is set before onDetached because onDetached reads its stored values
			// through getResizeListener, as RoundedRectShape shows.
			s.setResizeListener(settings);
			if (copy) {
				s.onDetached();
			}
			return s;
		}

		public String getName() {
			return shape.getShapeType();
		}

		public Drawable getDrawable(Context context) {
			return shape.createPreview(context);
		}
	}
}

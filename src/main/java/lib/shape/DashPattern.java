/*
 * Turns a colon-separated dash:gap string into DashPathEffect intervals scaled by stroke width and
 * an interval percentage. It caches the last inputs, so repeated setPattern calls with equal
 * values keep the built arrays and effect. getEffect creates the effect lazily and returns null
 * while no valid pattern is set, and buildEffect applies the same rules once without caching.
 */
package lib.shape;

import android.graphics.DashPathEffect;

/**
 * Encapsulates caching of dash pattern parsing and DashPathEffect creation.
 */
public class DashPattern {
	private float				strokeWidth	= 0;
	private String				patternText	= "";
	private int					intervalPercent	= 0;

	private boolean				enabled		= false;
	private float[]				intervals;
	private DashPathEffect		effect;

	/**
	 * Dashes get value*scale plus value-1 extra thicknesses, and gaps get value*(scale+thickness)
	 * plus one thickness. E.g. with thickness 10 and scale 10, dash 2 gives 30 and gap 1 gives 30.
	 */
	private static float scaleInterval( float lineThickness, float scale, boolean isDash, float value ) {
		return isDash ? value * scale + (value - 1) * lineThickness : (scale + lineThickness) * value + lineThickness;
	}

	public void setPattern( float thickness, String pattern, int intervalPercent ) {
		pattern = pattern == null ? "" : pattern;
		if (thickness != strokeWidth || !patternText.equals( pattern ) || this.intervalPercent != intervalPercent) {
			strokeWidth = thickness;
			patternText = pattern;
			this.intervalPercent = intervalPercent;

			enabled = false;
			effect = null;
			if (!pattern.isEmpty()) {
				// The unit length is thickness times percent/100, at least 1; e.g. thickness 10 at
				// 100 percent gives 10.
				float scale = Math.max( strokeWidth * this.intervalPercent / 100f, 1f );
				String[] split = patternText.split( ":" );
				// An odd trailing value is dropped, so "3:1:2" uses only 3 and 1, and a single
				// value disables the pattern.
				int count = split.length / 2 * 2;
				if (count >= 2) {
					enabled = true;
					if (intervals == null || intervals.length != count) {
						intervals = new float[count];
					}
					for (int i = 0; i < count; i++) {
						try {
							float value = Float.parseFloat( split[i] );
							if (value < 1f) value = 1f;
							intervals[i] = scaleInterval( strokeWidth, scale, i % 2 == 0, value );
						} catch (Throwable ex) {
							// A parse failure disables the pattern but keeps the cached inputs, so
							// the same inputs are not parsed again.
							ex.printStackTrace();
							enabled = false;
							return;
						}
					}
				}
			}
		}
	}

	public float[] getIntervals() {
		return enabled ? intervals : null;
	}

	public DashPathEffect getEffect() {
		if (enabled) {
			if (effect == null) {
				effect = new DashPathEffect( intervals, 0 );
			}
			return effect;
		}
		return null;
	}

	/**
	 * Convenience helper that builds a DashPathEffect using the same scaling rules
	 * as DashPattern for a specific dash:space pattern string.
	 * The patternText should be in the format "dash:space:dash:space:...".
	 * Returns null if the pattern is null, cannot be parsed or has fewer than two intervals.
	 */
	public static DashPathEffect buildEffect( int strokeWidth, String patternText, int intervalPercent ) {
		if (patternText == null) return null;
		float scale = Math.max( strokeWidth * intervalPercent / 100f, 1f );
		String[] split = patternText.split( ":" );
		int count = split.length / 2 * 2;
		if (count < 2) return null;

		float[] intervals = new float[count];
		for (int i = 0; i < count; i++) {
			try {
				float value = Float.parseFloat( split[i] );
				if (value < 1f) value = 1f;
				intervals[i] = scaleInterval( strokeWidth, scale, i % 2 == 0, value );
			} catch (Throwable ex) {
				ex.printStackTrace();
				return null;
			}
		}
		return new DashPathEffect( intervals, 0 );
	}
}

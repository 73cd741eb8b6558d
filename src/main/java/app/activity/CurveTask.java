/*
 * Applies a preset's color curves to a bitmap through a histogram filter. Each call resets the
 * filter, gives it the source size, marks it changed and asks it to build a histogram, then sets
 * lookup tables from LevelCurveUtils.buildCurveLuts. With a null preset the filter never runs and
 * dst is left unchanged.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;

import app.database.AppDatabase.Preset;
import app.editor.LevelCurveUtils;
import lib.image.filter.BaseFilter;
import lib.image.filter.color.histogram.HistogramFilter;

public class CurveTask extends BitmapAction {
	private BaseFilter filter;

	public CurveTask(Context context, String requestId, String name) {
		super(context, requestId, name);
		filter = new HistogramFilter(context, "LColorCurveFilter", "Color Curve");
	}

	@Override
	protected String getFunctionName() {
		return "Filter.Color.Curve.Values";
	}

	@Override
	protected void applyEffect(Bitmap src, Bitmap dst, Preset p) {
		filter.reset();
		filter.notifyValueChanged(src.getWidth(), src.getHeight());
		filter.markChanged();

		filter.putTempValue("initHistogram", Boolean.TRUE);
		if (p != null) {
			filter.putTempValue("colorMap", LevelCurveUtils.buildCurveLuts(p));
			filter.apply(src, dst, false);
		}
	}
}

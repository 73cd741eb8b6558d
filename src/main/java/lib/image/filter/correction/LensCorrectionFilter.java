/*
 * Passes a signed strength and a fit-or-fill choice to the native lens correction, which writes
 * result from the source. Only a nonzero strength counts as a change; changing the scale mode
 * alone leaves hasChanges false.
 */
package lib.image.filter.correction;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.locale.LocaleManager;
import lib.image.filter.BaseFilter;
import lib.image.filter.ChoiceParameter;
import lib.image.filter.IntRangeParameter;
import lib.image.filter.jni.LNativeFilter;

class LensCorrectionFilter extends BaseFilter {

    public LensCorrectionFilter(Context context, String label, String info) {
        super(context, label, info);

        IntRangeParameter amount = new IntRangeParameter("Amount", LocaleManager.getString(context, 133), -200, 200, 0);
        amount.setScale(100);
        this.addParameter(amount);

        ChoiceParameter.ChoiceOption[] scaleMode = new ChoiceParameter.ChoiceOption[] {
            new ChoiceParameter.ChoiceOption("Fit", LocaleManager.getString(context, 113)),
            new ChoiceParameter.ChoiceOption("Fill", LocaleManager.getString(context, 114))
        };

        this.addParameter(new ChoiceParameter("ScaleMode", LocaleManager.getString(context, 112), scaleMode, 0));
    }

    @Override
    public boolean supportsPreview() {
        return true;
    }

    @Override
    public int getOrder() {
        return 385;
    }

    @Override
    public String getCategory() {
        // Uses the same category string as PerspectiveCorrectionFilter.
        return LocaleManager.getString(getContext(), 508);
    }

    @Override
    public boolean hasChanges() {
        IntRangeParameter amount = (IntRangeParameter)this.getParameter(0);
        return amount.getValue() != 0;
    }

    @Override
    public Rect apply(Bitmap bitmap, Bitmap result, boolean full) {
        IntRangeParameter amount = (IntRangeParameter)this.getParameter(0);
        ChoiceParameter scaleMode = (ChoiceParameter)this.getParameter(1);
        boolean drawBackground = isChanged();

        // The integer strength is divided by 100, so 150 becomes 1.5f and -200 becomes -2.0f.
        // Choice index 0 maps to 0.0f and any other index to 1.0f, and isChanged() is passed on as
        // drawBackground.
        LNativeFilter.applyLensCorrection(bitmap, result, amount.getValue() / 100.0f, scaleMode.getIndex() == 0 ? 0.0f : 1.0f, drawBackground);

        return null;
    }
}

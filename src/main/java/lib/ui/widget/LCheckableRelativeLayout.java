package lib.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * LCheckableRelativeLayout<br>
 * Checkable Reference
 */
public class LCheckableRelativeLayout extends RelativeLayout  implements Checkable {


    /**
     * Zero means no child has been chosen, so the layout reports unchecked and ignores set and
     * toggle calls.
     */
    private int checkableId = 0;

    public LCheckableRelativeLayout(Context context) {
        super(context);
    }

    public LCheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @return The current checked state of the view
     */
    @Override
    public boolean isChecked() {
        if(checkableId == 0)
            return false;
        // The child with this id must implement Checkable or the cast throws; a missing child
        // counts as unchecked.
        Checkable cb = (Checkable) findViewById(checkableId);
        return cb != null && cb.isChecked();
    }

    /**
     * Change the checked state of the view
     *
     * @param checked The new checked state
     */
    @Override
    public void setChecked(boolean checked) {
        if(checkableId != 0) {
            Checkable cb = (Checkable) findViewById(checkableId);
            if (cb != null)
                cb.setChecked(checked);
        }
    }

    /**
     * Change the checked state of the view to the inverse of its current state
     */
    @Override
    public void toggle() {
        if(checkableId != 0) {
            Checkable cb = (Checkable) findViewById(checkableId);
            if (cb != null)
                cb.toggle();
        }
    }

    /**
     * Pass the id of a descendant Checkable; passing zero turns checked-state forwarding off.
     */
    public void setCheckableId(int checkableId) {
        this.checkableId = checkableId;
    }
}

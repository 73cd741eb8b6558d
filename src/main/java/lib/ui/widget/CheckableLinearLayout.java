/*
 * Makes a row layout act as a checkable item by passing isChecked, setChecked and toggle on to one
 * descendant view chosen with setCheckableId. Until an id is set, or while no view with that id is
 * found, isChecked reports unchecked and the other two calls do nothing.
 */
package lib.ui.widget;

import android.content.Context;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class CheckableLinearLayout extends LinearLayout implements Checkable {
    /**
     * 0 is treated as unset by every Checkable method here.
     */
    private int checkableId = 0;

    public CheckableLinearLayout(Context ctx) {
        super(ctx);
    }

    @Override
    public boolean isChecked() {
        boolean result;
        if (checkableId == 0) {
            result = false;
        } else {
            Checkable child = (Checkable) findViewById(checkableId);
            if (child == null)
                result = false;
            else
                result = child.isChecked();
        }

        return result;
    }

    @Override
    public void setChecked(boolean checked) {
        if (checkableId != 0) {
            Checkable child = (Checkable) findViewById(checkableId);
            if (child != null)
                child.setChecked(checked);
        }
    }

    @Override
    public void toggle() {
        if (checkableId != 0) {
            Checkable child = (Checkable) findViewById(checkableId);
            if (child != null)
                child.toggle();
        }
    }

    public void setCheckableId(int id) {
        checkableId = id;
    }
}

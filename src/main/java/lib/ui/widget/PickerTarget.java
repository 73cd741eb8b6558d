/*
 * Receives a picked colour, with a separate refresh call.
 */
package lib.ui.widget;

public interface PickerTarget {

    void setPickerColor(int color);

    void refresh();
}

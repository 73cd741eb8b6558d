/*
 * Groups a bitmap, a container layout, a thumbnail view, a text label and a filter as public
 * mutable fields, with no behavior of their own.
 */
package app.activity;

import android.graphics.Bitmap;
import android.widget.LinearLayout;
import android.widget.TextView;

import lib.image.filter.BaseFilter;

public final class EditorHolder {
    public Bitmap bitmap;
    public LinearLayout layout;
    public FilterThumbView content;
    public TextView label;
    public BaseFilter filter;
}

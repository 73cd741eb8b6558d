/*
 * Shows four radio buttons for JPEG, PNG, GIF and WebP, two per row, and tracks which image format
 * is chosen. The buttons and their formats are kept in two parallel lists, so one index names
 * both, and selected holds that index. Clicks and setFormat both go through setChecked, which
 * updates every check mark and then tells the listener.
 */
package app.activity.image;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.ArrayList;

import lib.image.bitmap.LBitmapCodec;
import lib.ui.widget.WidgetUtils;

public class FormatChooser extends LinearLayout {
    // 图片格式选择改变监听器
    public interface FormatListener {
        void onFormatChanged(LBitmapCodec.ImageFormat format);
    }

    private ArrayList<RadioButton> buttons = new ArrayList<>();
    private ArrayList<LBitmapCodec.ImageFormat> formats = new ArrayList<>();
    private int selected = 0;
    private FormatListener listener;

    public FormatChooser(Context context) {
        super(context);
        setOrientation(VERTICAL);

        RadioButton rb = WidgetUtils.newRadioButton(context);
        rb.setText("JPEG");
        rb.setChecked(true);
        buttons.add(rb);
        formats.add(LBitmapCodec.ImageFormat.JPEG);

        rb = WidgetUtils.newRadioButton(context);
        rb.setText("PNG");
        buttons.add(rb);
        formats.add(LBitmapCodec.ImageFormat.PNG);

        rb = WidgetUtils.newRadioButton(context);
        rb.setText("GIF");
        buttons.add(rb);
        formats.add(LBitmapCodec.ImageFormat.GIF);

        rb = WidgetUtils.newRadioButton(context);
        rb.setText("WebP");
        buttons.add(rb);
        formats.add(LBitmapCodec.ImageFormat.WEBP);

        // One LayoutParams is shared by all buttons; weight 1 splits each row's width equally
        // between its two buttons.
        LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.weight = 1;

        LinearLayout row = null;
        int column = 0;
        for (RadioButton b : buttons) {
            // A new row starts before the first button and once two buttons fill the current one,
            // so buttons 0 and 1 share the first row and 2 and 3 the second.
            if (row == null || column >= 2) {
                column = 0;
                row = new LinearLayout(context);
                row.setOrientation(HORIZONTAL);
                addView(row);
            }

            row.addView(b, lp);

            b.setOnClickListener(clickListener);

            ++column;
        }
    }

    /**
     * The buttons sit in separate rows and not in one group, so exclusivity is kept here by
     * setting every button by hand. Choosing the current position returns early, so the listener
     * fires only on a real change. Listener errors are printed and do not undo the new selection.
     */
    private void setChecked(int position) {
        if (selected == position)
            return;

        selected = position;
        int size = buttons.size();
        for (int i = 0; i < size; i++) {
            RadioButton b = buttons.get(i);
            b.setChecked(i == selected);
        }

        if (listener != null) {
            try {
                listener.onFormatChanged(formats.get(selected));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public LBitmapCodec.ImageFormat getFormat() {
        return formats.get(selected);
    }

    /**
     * Matches by identity; a format not in the list, or null, selects JPEG at index 0.
     */
    public void setFormat(LBitmapCodec.ImageFormat format) {
        int size = formats.size();
        for (int i = 0; i < size; i++) {
            if (formats.get(i) == format) {
                setChecked(i);
                return;
            }
        }

        setChecked(0);
    }

    public void setOnFormatChangedListener(FormatListener listener) {
        this.listener = listener;
    }

    /**
     * Field initializers run before the constructor body, so this is set when the buttons get it;
     * the clicked view is looked up by identity to find its index.
     */
    private OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            int size = buttons.size();
            for (int i = 0; i < size; i++) {
                RadioButton rb = buttons.get(i);
                if (rb == v) {
                    setChecked(i);
                    break;
                }
            }
        }
    };

}

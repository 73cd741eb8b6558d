/*
 * Horizontal toolbar with a title and optional subtitle on the left and one action on the right,
 * built in code on a context wrapped with the app's toolbar theme. The action is drawn as a text
 * button on screens wider than 480dp and as an icon button otherwise, and both share one click
 * action and tooltip. Subclasses can hook in through onContextReady and override the size and
 * text-style methods that the constructor and refresh apply.
 */
package app.activity;

import android.content.Context;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iuarshi.android.photo.editor.R;

import java.util.Locale;

import lib.storage.ScreenUtils;
import lib.ui.widget.WidgetUtils;
import app.locale.LocaleManager;

public class ToolbarLayout extends LinearLayout {

    private final Context themedContext;
    private final LinearLayout titleContainer;
    private final TextView titleView;
    private final TextView subtitleView;
    /**
     * Kept as a field so setTitleText can change the subtitle's side margins later.
     */
    private final LayoutParams subtitleParams;
    private final Button rightButton;
    private final ImageButton rightImageButton;
    /**
     * tooltip and clickAction are shared by both right buttons; clickAction stays null until
     * setRightButton, which keeps both buttons hidden.
     */
    private String tooltip;
    private Runnable clickAction;

    public ToolbarLayout(Context context) {
        super(context);
        this.themedContext = new ContextThemeWrapper(
                context,
                LocaleManager.getThemeResourceId(context, R.attr.myToolbarTheme)
        );
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // -1 is MATCH_PARENT; with weight 1 the title area takes the width the right buttons
        // leave, and the same params object is reused for the title text inside it.
        LayoutParams matchOuter = new LayoutParams(-1, -1);
        matchOuter.weight = 1.0f;

        this.titleContainer = new LinearLayout(this.themedContext);
        this.titleContainer.setOrientation(HORIZONTAL);
        addView(this.titleContainer, matchOuter);

        this.titleView = new TextView(this.themedContext);
        this.titleView.setGravity(Gravity.CENTER_VERTICAL);
        this.titleView.setSingleLine(true);
        this.titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        this.titleContainer.addView(this.titleView, matchOuter);

        this.subtitleView = new TextView(this.themedContext);
        this.subtitleView.setGravity(Gravity.CENTER);
        this.subtitleView.setSingleLine(true);
        this.subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        this.subtitleView.setVisibility(GONE);

        // Wraps the subtitle's width (-2) at full height, so the title text takes the rest of the
        // row.
        this.subtitleParams = new LayoutParams(-2, -1);
        this.titleContainer.addView(this.subtitleView, this.subtitleParams);

        // Runs before the buttons are created, so an override can use the title views but must not
        // touch rightButton or rightImageButton, which are still null, nor rely on subclass
        // fields, which Java has not initialized yet.
        onContextReady(this.themedContext);

        LayoutParams buttonParams = new LayoutParams(-2, -1);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves both buttons and does nothing until an action is set.
                if (clickAction != null) {
                    clickAction.run();
                }
            }
        };

        this.rightButton = new Button(this.themedContext);
        this.rightButton.setOnClickListener(clickListener);
        this.rightButton.setBackgroundResource(R.drawable.widget_control_bg);
        addView(this.rightButton, buttonParams);
        this.rightButton.setVisibility(GONE);

        this.rightImageButton = new ImageButton(this.themedContext);
        this.rightImageButton.setOnClickListener(clickListener);
        this.rightImageButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The long press shows the same tooltip text that labels the wide text button.
                WidgetUtils.showTooltip(v, tooltip);
                return true;
            }
        });
        this.rightImageButton.setBackgroundResource(R.drawable.widget_control_bg);
        addView(this.rightImageButton, buttonParams);
        this.rightImageButton.setVisibility(GONE);

        updateButtonSizes();
        applyTextStyle();
    }

    protected Context getThemedContext() {
        return this.themedContext;
    }

    /**
     * Screens of 360dp or more count as wide and get a 56dp minimum button width instead of 48dp.
     */
    protected boolean isWideLayout() {
        return ScreenUtils.getScreenWidthDp(themedContext) >= 360;
    }

    protected int getMinButtonWidth() {
        return LocaleManager.dpToPx(getContext(), isWideLayout() ? 56 : 48);
    }

    protected int getButtonTextSize() {
        return LocaleManager.dpToPx(getContext(), 12);
    }

    protected void onContextReady(Context context) {
    }

    public void setRightButton(int iconRes, String tooltip, Runnable action) {
        this.tooltip = tooltip;
        this.clickAction = action;

        // A null tooltip gives an empty label; otherwise it is upper-cased with Locale.US, so
        // "Save" shows as "SAVE" whatever the device language.
        String label = tooltip != null ? tooltip.toUpperCase(Locale.US) : "";
        this.rightButton.setText(label);
        this.rightButton.setCompoundDrawablesWithIntrinsicBounds(
                LocaleManager.getTintedActionIcon(this.themedContext, iconRes),
                null, null, null
        );
        this.rightButton.setEnabled(true);

        this.rightImageButton.setImageDrawable(
                LocaleManager.getTintedActionIcon(this.themedContext, iconRes)
        );
        this.rightImageButton.setEnabled(true);

        updateButtonVisibility();
    }

    private void updateButtonVisibility() {
        int screenWidth = ScreenUtils.getScreenWidthDp(themedContext);
        // Only one right button is visible at a time: at 600dp the text button, at 400dp the icon
        // button, and neither while clickAction is null.
        if (screenWidth > 480) {
            this.rightButton.setVisibility(this.clickAction == null ? GONE : VISIBLE);
            this.rightImageButton.setVisibility(GONE);
        } else {
            this.rightButton.setVisibility(GONE);
            this.rightImageButton.setVisibility(this.clickAction == null ? GONE : VISIBLE);
        }
    }

    public void setRightButtonEnabled(boolean enabled) {
        this.rightButton.setEnabled(enabled);
        this.rightImageButton.setEnabled(enabled);
    }

    public boolean isRightButtonEnabled() {
        // Reads only the text button, which setRightButton and setRightButtonEnabled keep in step
        // with the icon button.
        return this.rightButton.isEnabled();
    }

    public void setTitleText(String text) {
        if (text == null || text.isEmpty()) {
            this.titleView.setText("");
            // With no title the subtitle's 4dp side margins are dropped so it is not offset from
            // empty space.
            this.subtitleParams.leftMargin = 0;
            this.subtitleParams.rightMargin = 0;
            this.subtitleView.setLayoutParams(this.subtitleParams);
        } else {
            this.titleView.setText(text);
            int padding = LocaleManager.dpToPx(getContext(), 4);
            this.subtitleParams.leftMargin = padding;
            this.subtitleParams.rightMargin = padding;
            this.subtitleView.setLayoutParams(this.subtitleParams);
        }
    }

    public void setTitleExtraText(String text) {
        // A null or empty subtitle hides the view so it takes no space.
        if (text == null || text.isEmpty()) {
            this.subtitleView.setText("");
            this.subtitleView.setVisibility(GONE);
        } else {
            this.subtitleView.setText(text);
            this.subtitleView.setVisibility(VISIBLE);
        }
    }

    public void setTitleTextVisible(boolean visible) {
        this.titleContainer.setVisibility(visible ? VISIBLE : GONE);
    }

    public final void refresh() {
        // Re-reads the screen width, so minimum sizes and which button shows follow a change in
        // width, then reapplies the text styles.
        updateButtonSizes();
        applyTextStyle();
    }

    protected void updateButtonSizes() {
        int minWidth = getMinButtonWidth();
        this.rightButton.setMinimumWidth(minWidth);
        this.rightImageButton.setMinimumWidth(minWidth);
        WidgetUtils.setTextSizePx(this.rightButton, getButtonTextSize());
        updateButtonVisibility();
    }

    protected void applyTextStyle() {
        // The AppCompat action bar text styles carry their own text size, so a subclass calling
        // setTextSizes should do so after this in its override.
        applyTextAppearance();
    }

    private void applyTextAppearance() {
        WidgetUtils.setTextAppearanceCompat(this.titleView, R.style.TextAppearance_AppCompat_Widget_ActionBar_Title);
        WidgetUtils.setTextAppearanceCompat(this.subtitleView, R.style.TextAppearance_AppCompat_Widget_ActionBar_Subtitle);
    }

    protected void setTextSizes(int titleSizeSp, int subtitleSizeSp) {
        // Both values are converted with dpToPx before being applied as pixel sizes.
        WidgetUtils.setTextSizePx(this.titleView, LocaleManager.dpToPx(getContext(), titleSizeSp));
        WidgetUtils.setTextSizePx(this.subtitleView, LocaleManager.dpToPx(getContext(), subtitleSizeSp));
    }
}

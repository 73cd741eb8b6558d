/*
 * Builds a fixed-height horizontal bar in code from a back button, a center container that takes
 * the remaining width, a right container and an action button, added in that order. Callers fill
 * the two containers with setCenterView and setRightView and hide the buttons with the enabled
 * setters. The getters expose the buttons to callers.
 */
package lib.ui.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import app.locale.LocaleManager;

import com.iuarshi.android.photo.editor.R;

public class TitleBar extends LinearLayout {

	private ImageButton backButton;
	private LinearLayout centerContainer;
	private LinearLayout rightContainer;
	private ImageButton actionButton;

	public TitleBar(Context context) {
		super(context);

		// full width; 56dp height
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LocaleManager.dpToPx(context, 56)));
		// center vertically
		setGravity(Gravity.CENTER_VERTICAL);

		// One params object, wrap width and full height, is shared by the back button, the right
		// container and the action button.
		LayoutParams vmwp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		// Back
		backButton = new ImageButton(context);
		backButton.setImageDrawable(LocaleManager.getDrawable(context, R.drawable.titlebar_ic_ab_back_material));
		backButton.setBackgroundResource(R.drawable.widget_control_bg);
		addView(backButton, vmwp);
		// Center
		centerContainer = new LinearLayout(context);
		LayoutParams wmwp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT);
		// Weight 1 lets the center container absorb whatever width the other views leave.
		wmwp.weight = 1;
		addView(centerContainer, wmwp);
		// rightContainer
		rightContainer = new LinearLayout(context);
		addView(rightContainer, vmwp);
		// Action
		actionButton = new ImageButton(context);
		actionButton.setImageDrawable(LocaleManager.getDrawable(context, R.drawable.titlebar_ic_menu_overflow_material));
		actionButton.setBackgroundResource(R.drawable.widget_control_bg);
		addView(actionButton, vmwp);
	}

	public ImageButton getBackButton() {
		return backButton;
	}

	public void setBackButtonEnabled(boolean b) {
		backButton.setVisibility(b ? View.VISIBLE : View.GONE);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) centerContainer.getLayoutParams();
		// With the back button gone, the center content gets an 8dp left margin instead of
		// starting at the bar's edge.
		lp.leftMargin = b ? 0 : LocaleManager.dpToPx(getContext(), 8);
		centerContainer.setLayoutParams(lp);
	}

	public void setCenterView(View v) {
		// Replaces any earlier view; passing null just empties the container.
		centerContainer.removeAllViews();
		if (v != null) {
			centerContainer.addView(v, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}

	public void setRightView(View v) {
		rightContainer.removeAllViews();
		if (v != null) {
			// The right view keeps its own width but fills the bar's height.
			rightContainer.addView(v, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}
	}

	public void setActionButtonEnabled(boolean b) {
		actionButton.setVisibility(b ? View.VISIBLE : View.GONE);
	}

	public View getActionButton() {
		return actionButton;
	}
}

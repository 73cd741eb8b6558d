/*
 * Builds the straighten page, whose slider, tenth-degree step buttons and horizontal and vertical
 * flip toggles all ask the photo view to change its rotation. The photo view reports back through
 * the four change events registered at the end of buildLayout. onChanged stores the angle and crop
 * rectangle and calls refreshRotation to resync the slider, crop size and right button.
 * onEditableChanged switches between two layouts: in landscape, step buttons sit beside the slider
 * and a corner button opens the flip popup; in portrait, a grid holds the step and flip buttons.
 * Event type 1 limits the photo view's straighten range to ±15 degrees, matching the slider.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.iuarshi.android.photo.editor.R;

import java.util.ArrayList;

import app.activity.image.CellGridLayout;
import app.editor.ChangeEvent;
import app.editor.CropView;
import app.locale.LocaleManager;
import lib.ui.widget.DropDownPopup;
import lib.ui.widget.LSlider;

public class StraightenPanel extends EditorModule implements CropView.Listener {
	private LinearLayout panelLayout;
	private LSlider angleSlider;

	private Button minusButton;
	private ImageButton plusButton;
	private Button plusFineButton;

	private CellGridLayout buttonPanel;
	private ImageButton flipHorizontalButton;
	private ImageButton flipVerticalButton;

	/**
	 * Last angle reported through an event of type 17, normalized; the step buttons compute their
	 * targets from it.
	 */
	private float currentAngle;

	private Rect cropBounds = new Rect();

	public StraightenPanel(EditorLayout activity) {
		super(activity);
		buildLayout(getContext2());
	}

	@Override
	public String getPageTitle() {
		return "Straighten";
	}

	@Override
	public int getPageMode() {
		return 128;
	}

	@Override
	public boolean isRootPage() {
		return (isCompareActive() == false);
	}

	/**
	 * Wraps into (-180, 180] the same way as RotationPanel: -0.3 is raised to 359.7, which is
	 * above 180 and so returns to -0.3.
	 */
	private float normalizeAngle(float angle) {
		if(angle < 0)
			angle = angle + ((Math.abs((int) (angle / 360.0f)) + 1) * 360);
		angle %= 360.0f;
		return (angle > 180.0f? angle - 360.0f: angle);
	}

	private void buildLayout(Context context) {
		setAction(R.drawable.ic_menu_apply, LocaleManager.getString(context, 48), new Runnable() {
			@Override
			public void run() {
				runEditAction(null);
			}
		});

		final int paddingBottom = LocaleManager.getDimensionPx(context, R.dimen.tab_bottom_row_padding_bottom);
		final ColorStateList tint = LocaleManager.getIconTintColor(context);

		RelativeLayout rotationLayout = new RelativeLayout(context);
		getMiddleLayout().addView(rotationLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		// Plus button, opens the flip popup
		this.plusButton = new ImageButton(context);
		this.plusButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_plus, tint));
		this.plusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyZoom();
			}
		});
		RelativeLayout.LayoutParams plusParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		plusParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		plusParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		plusParams.topMargin = paddingBottom;
		rotationLayout.addView(this.plusButton, plusParams);

		LinearLayout.LayoutParams matchParentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// Shared by the slider-row pair and the grid pair of step buttons, so both pairs step the
		// same 0.1 degree from currentAngle.
		View.OnClickListener minusListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getPhotoView().setRotationAngle(normalizeAngle(currentAngle - 0.1f));
			}
		};

		View.OnClickListener plusListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getPhotoView().setRotationAngle(normalizeAngle(currentAngle + 0.1f));
			}
		};

		this.panelLayout = new LinearLayout(context);
		this.panelLayout.setOrientation(LinearLayout.HORIZONTAL);
		this.panelLayout.setGravity(Gravity.CENTER_VERTICAL);
		getBottomLayout().addView(this.panelLayout, matchParentParams);

		// Minus button
		this.minusButton = new Button(context);
		this.minusButton.setText("-0.1°");
		this.minusButton.setOnClickListener(minusListener);
		this.panelLayout.addView(this.minusButton);

		this.angleSlider = new LSlider(context);
		// Progress is in tenths of a degree, so -150..150 covers -15.0..15.0 degrees, the range
		// that event type 1 sets on the photo view.
		this.angleSlider.setRange(-150, +150);
		this.angleSlider.setProgress(0);
		this.angleSlider.setOnSliderChangeListener(new LSlider.SliderChangeListener() {
			@Override
			public void onStartTracking(LSlider slider) {
			}

			@Override
			public void onProgressChanged2(LSlider slider, int progress, boolean byUser) {
				// Progress 37 becomes 3.7 degrees. Programmatic updates from refreshRotation are
				// ignored so that a truncated value is not sent back.
				if(byUser == true)
					getPhotoView().setRotationAngle(normalizeAngle((float) progress / 10.0f));
			}

			@Override
			public void onStopTracking(LSlider slider) {
			}

			@Override
			public String formatValue(int value) {
				return ((float) value / 10.0f) + "°";
			}
		});
		LinearLayout.LayoutParams sliderParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		sliderParams.weight = 1.0f;
		this.panelLayout.addView(this.angleSlider, sliderParams);

		// Plus button
		this.plusFineButton = new Button(context);
		this.plusFineButton.setText("+0.1°");
		this.plusFineButton.setOnClickListener(plusListener);
		this.panelLayout.addView(this.plusFineButton);

		// Portrait grid: a second pair of step buttons plus the two flip toggles. It is shown only
		// while the slider-row step buttons are hidden.
		ArrayList<View> buttons = new ArrayList<>();

		Button minusTenthButton = new Button(context);
		minusTenthButton.setText("-0.1°");
		minusTenthButton.setOnClickListener(minusListener);
		buttons.add(minusTenthButton);

		Button plusTenthButton = new Button(context);
		plusTenthButton.setText("+0.1°");
		plusTenthButton.setOnClickListener(plusListener);
		buttons.add(plusTenthButton);

		flipHorizontalButton = new ImageButton(context);
		flipHorizontalButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_fliph, tint));
		flipHorizontalButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getPhotoView().setRotationFlipX(getPhotoView().getRotationFlipX() == false);
				v.setSelected(getPhotoView().getRotationFlipX());
			}
		});
		buttons.add(flipHorizontalButton);

		flipVerticalButton = new ImageButton(context);
		flipVerticalButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_flipv, tint));
		flipVerticalButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getPhotoView().setRotationFlipY(getPhotoView().getRotationFlipY() == false);
				v.setSelected(getPhotoView().getRotationFlipY());
			}
		});
		buttons.add(flipVerticalButton);

		// The grid's content is fixed here; onEditableChanged only changes its visibility and
		// layout.
		this.buttonPanel = new CellGridLayout(context, buttons, 1, 2);
		getBottomLayout().addView(this.buttonPanel, matchParentParams);

		getPhotoView().addListener(getPageTitle(), getPageMode(), 1, this);
		getPhotoView().addListener(getPageTitle(), getPageMode(), 4, this);
		getPhotoView().addListener(getPageTitle(), getPageMode(), 17, this);
		getPhotoView().addListener(getPageTitle(), getPageMode(), 18, this);
	}

	/**
	 * Truncates currentAngle to tenths for the slider, so 3.47 becomes progress 34. The size
	 * passed to setCropMode is the crop bounds divided by the photo view's straighten scale, so
	 * 1000 x 800 at scale 1.25 becomes 800 x 640.
	 */
	private void refreshRotation(boolean hasChanges) {
		int width = this.cropBounds.width();
		int height = this.cropBounds.height();

		this.angleSlider.setProgress((int) (this.currentAngle * 10.0f));

		float scale = getPhotoView().getRotationStraightenScale();

		width = (int) ((float) width / scale);
		height = (int) ((float) height / scale);

		setCropMode(width, height, true);
		setRightButtonEnabled2(hasChanges);
	}

	@Override
	public void onEditableChanged(boolean landscape) {
		super.onEditableChanged(landscape);

		// Landscape shows the popup button and the step buttons beside the slider and hides the
		// grid; portrait does the reverse, so exactly one pair of step buttons is visible.
		if(landscape == true) {
			this.plusButton.setVisibility(View.VISIBLE);
			this.minusButton.setVisibility(View.VISIBLE);
			this.plusFineButton.setVisibility(View.VISIBLE);
			this.buttonPanel.setVisibility(View.GONE);
		} else {
			this.plusButton.setVisibility(View.GONE);
			this.minusButton.setVisibility(View.GONE);
			this.plusFineButton.setVisibility(View.GONE);
			this.buttonPanel.setVisibility(View.VISIBLE);
		}

		int paddingVertical = LocaleManager.getDimensionPx(getContext2(), R.dimen.tab_bottom_row_spacing_landscape);
		this.panelLayout.setPadding(0, (landscape == true? 0: paddingVertical), 0, (landscape == true? 0: paddingVertical));

		this.buttonPanel.layoutViews(landscape);
	}

	@Override
	public void onChanged(ChangeEvent ev) {
		super.onChanged(ev);
		switch(ev.type) {
			case 1:
				// Type 1 sets rotation mode 2 and a ±15 degree straighten range. It has no break,
				// so it falls through to type 4, which resets the angle and crop bounds.
				setButtonStates(false, false);
				setTitle(LocaleManager.getString(getContext2(), 597), getPhotoView().getImageInfo().getName());
				getPhotoView().setRotationStraightenRange(-15.0f, 15.0f);
				getPhotoView().setRotationMode(2);
			case 4:
				this.currentAngle = 0.0f;
				this.cropBounds.set(0, 0, ev.width, ev.height);
				refreshRotation(false);

				flipHorizontalButton.setSelected(getPhotoView().getRotationFlipX());
				flipVerticalButton.setSelected(getPhotoView().getRotationFlipY());
				break;
			case 17:
				this.currentAngle = normalizeAngle(ev.argFloat);
				// Any nonzero angle, either flip, or a nonzero argInt enables the right button.
				refreshRotation(this.currentAngle != 0.0f || getPhotoView().getRotationFlipX() == true || getPhotoView().getRotationFlipY() == true || ev.argInt != 0);
				break;
			case 18:
				this.cropBounds.set((Rect) ev.argObject);
				refreshRotation(this.currentAngle != 0.0f || getPhotoView().getRotationFlipX() == true || getPhotoView().getRotationFlipY() == true || ev.argInt != 0);
				break;
		}
	}

	/**
	 * Pops up two flip buttons centered on plusButton, which is visible only in landscape. Each
	 * click closes the popup, toggles the flip and updates the panel's own grid toggle. The
	 * panel's toggles are reached through StraightenPanel.this because these locals shadow those
	 * fields.
	 */
	private void applyZoom() {
		final Context context = getContext2();
		final DropDownPopup popup = new DropDownPopup(context);

		LinearLayout layoutFlip = new LinearLayout(context);
		layoutFlip.setOrientation(LinearLayout.HORIZONTAL);

		final int buttonMinWidth = LocaleManager.dpToPx(context, 80);
		final ColorStateList tint = LocaleManager.getIconTintColor(context);

		ImageButton flipHorizontalButton = new ImageButton(context);
		flipHorizontalButton.setMinimumWidth(buttonMinWidth);
		flipHorizontalButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_fliph, tint));
		flipHorizontalButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.hidePopup();
				getPhotoView().setRotationFlipX(getPhotoView().getRotationFlipX() == false);
				StraightenPanel.this.flipHorizontalButton.setSelected(getPhotoView().getRotationFlipX());
			}
		});
		layoutFlip.addView(flipHorizontalButton);
		// Preselects each popup button from the current flip so the popup opens showing the
		// present state.
		flipHorizontalButton.setSelected(getPhotoView().getRotationFlipX());

		ImageButton flipVerticalButton = new ImageButton(context);
		flipVerticalButton.setMinimumWidth(buttonMinWidth);
		flipVerticalButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_flipv, tint));
		flipVerticalButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.hidePopup();
				getPhotoView().setRotationFlipY(getPhotoView().getRotationFlipY() == false);
				StraightenPanel.this.flipVerticalButton.setSelected(getPhotoView().getRotationFlipY());
			}
		});
		layoutFlip.addView(flipVerticalButton);
		flipVerticalButton.setSelected(getPhotoView().getRotationFlipY());

		popup.setContentView(layoutFlip);
		popup.showCentered(this.plusButton);
	}
}

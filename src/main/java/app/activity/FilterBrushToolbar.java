/*
 * Builds a toolbar that switches a photo view's filter between three masking modes and edits the
 * settings for each. In mode 2 a shape picked from a ShapeFactory list is placed, in mode 3 the
 * user paints with move, brush, lasso and eraser tools, and mode 1 shows no extra controls. The
 * constructor creates every button, and updateModeUi shows the row of the shape container that
 * matches the photo view's current mode. onFilterChanged reads the filter's order bitmask to
 * decide which modes exist and loads saved sizes and hardness. All settings live in AppDatabase
 * under keys that start with keyPrefix, which loadFilterState sets, and applyWidthLayout moves the
 * brush tool buttons between a pop-out row and the main brush row depending on the width in dp.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.support.v4.widget.Space;
import android.support.v7.widget.GridLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.database.AppDatabase;
import com.iuarshi.android.photo.editor.R;
import lib.image.filter.BaseFilter;
import lib.shape.CircleLayer;
import lib.shape.EditableItem;
import lib.shape.ShapeFactory;
import lib.shape.ShapeView;
import lib.storage.ScreenUtils;
import lib.ui.widget.DropDownPopup;
import lib.ui.widget.Tooltip;
import lib.ui.widget.WidgetUtils;
import app.locale.LocaleManager;

import java.util.ArrayList;

public class FilterBrushToolbar extends GridLayout {
	private final EditorModule editor;
	/**
	 * Shapes offered in the picker; shapeIndex indexes this list, and the shape at that index is
	 * the one handed to the photo view in shape mode.
	 */
	private final ArrayList<ShapeView> shapes = new ArrayList<>();
	private int shapeIndex, groupIndex;
	/**
	 * Brush mode values sent to the photo view, paired by position with brushIcons and
	 * brushButtons; updateModeUi maps a mode back to its index, so all three orders must stay in
	 * step.
	 */
	private int[] brushModes = {4, 1, 2, 3};
	private int[] brushIcons = {R.drawable.ic_move, R.drawable.ic_brush, R.drawable.ic_lasso, R.drawable.ic_eraser};
	/**
	 * filterMode is the mode last chosen here (1, 2 or 3); filterFlags holds the current filter's
	 * order bitmask, where bits 1, 2 and 4 allow modes 1, 2 and 3 and bit 0x20 turns off hardness
	 * editing.
	 */
	private int filterMode = 1, filterFlags;
	private String keyPrefix = "";
	/**
	 * inverseVisible is kept so that onFilterChanged can reapply the inverse row's visibility each
	 * time the filter changes.
	 */
	private boolean hardnessEditable = true, inverseVisible = true;
	private LinearLayout brushLayout;
	private FrameLayout shapeContainer;
	/**
	 * Three rows stacked in shapeContainer: row 0 stays empty (mode 1), row 1 holds shape, align
	 * and style (mode 2), and row 2 holds the brush controls (mode 3).
	 */
	private LinearLayout[] rows = new LinearLayout[3];
	private LinearLayout inverseRow;
	private Button modeButton;
	private ImageButton shapeButton, alignButton, styleButton, undoButton, redoButton, brushToggleButton, brushSettingsButton, inverseButton;
	private ImageButton[] brushButtons = new ImageButton[brushModes.length];
	private LinearLayout.LayoutParams weightParams;
	/**
	 * Last width applied by applyWidthLayout, in dp; -1 marks that no width has been applied yet.
	 */
	private int lastWidthClass = -1;
	/**
	 * Layout params for the shape container in grid row 1, column 1, with column weight 4 below
	 * 600dp and 7 at 600dp or more.
	 */
	private GridLayout.LayoutParams narrowParams, wideParams;
	private Tooltip toast;
	
	/**
	 * Lays out the grid so that row 0 holds the pop-out brush row across columns 1 and 2, and row
	 * 1 holds the mode button (column 0), the shape container (column 1) and the inverse row
	 * (column 2). The toolbar ends hidden, and onFilterChanged makes it visible.
	 */
	public FilterBrushToolbar(final Context c, EditorModule editor) {
		super(c);
		this.editor = editor;
		
		// number of shapes in the first group, used to pad the picker rows
		groupIndex = ShapeFactory.getInstance(c).loadShapes(c, shapes, null, false);
		shapeIndex = ShapeFactory.getDefaultIndex();
		
		ObjectMenuController omc = new ObjectMenuController(c, this.editor.getPhotoView(), null);
		for (ShapeView s : shapes) {
			s.setTextListener(omc);
			if (s instanceof CircleLayer) {
				s.updateLockRatio(false);
			}
		}
		setPadding(0, 0, 0, LocaleManager.getDimensionPx(c, R.dimen.tab_bottom_row_padding_bottom));
		
		ColorStateList tint = LocaleManager.getIconTintColor(c);
		LinearLayout.LayoutParams layoutMatch = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		toast = new Tooltip(c);
		
		// One LayoutParams object is reused for every button in brushLayout and in rows 1 and 2;
		// width 0 with weight 1 gives each button an equal share.
		weightParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0F);
		
		// brush layout
		brushLayout = new LinearLayout(c);
		brushLayout.setOrientation(LinearLayout.HORIZONTAL);
		brushLayout.setGravity(Gravity.CENTER_VERTICAL);
		addView(brushLayout, new GridLayout.LayoutParams(GridLayout.spec(0), GridLayout.spec(1, 2, 1.0F)));
		// close
		ImageButton b = new ImageButton(c);
		b.setImageDrawable(LocaleManager.getTintedDrawable(c, R.drawable.ic_close, tint));
		b.setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				setBrushLayoutVisible(false);
			}
		});
		brushLayout.addView(b, weightParams);
		
		// mode
		modeButton = new Button(c);
		modeButton.setTypeface(Typeface.DEFAULT_BOLD);
		modeButton.setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				// Cycles to the next allowed mode in the order 1, 2, 3, wrapping around and
				// starting after the current mode. Example: with flags 6 and current mode 2, start
				// is 1 and ORDERS[2] is true, so the mode becomes 3; from mode 3, ORDERS[0] is
				// false and ORDERS[1] is true, so it goes back to 2. If no bit is set the current
				// mode's slot is kept, and any current mode other than 2 or 3 counts as 1.
				int curr = editor.getPhotoView().getFilterMode();
				int[] MODES = {1, 2, 3};
				boolean[] ORDERS = {(filterFlags & 1) != 0, (filterFlags & 2) != 0, (filterFlags & 4) != 0};
				int start = curr == 2? 1 : curr == 3? 2 : 0;
				filterMode = MODES[start];
				for (int i = 0; i < ORDERS.length; i++) {
					if (ORDERS[(start + i + 1) % ORDERS.length]) {
						filterMode = MODES[(start + i + 1) % ORDERS.length];
						break;
					}
				}
				editor.getPhotoView().setFilterMode(filterMode);
				// Entering shape mode installs the selected shape on the photo view without
				// clearing its flips; the other modes only need a redraw.
				if (filterMode == 2) {
					setFilterShapeObject(false);
				} else {
					editor.getPhotoView().postInvalidate();
				}
				updateModeUi();
				setBrushLayoutVisible(false);
				// A tooltip over the photo view names the new mode, using one localized string per
				// mode.
				String str = filterMode == 2? LocaleManager.getString2(c, 438) : filterMode == 3? LocaleManager.getString2(c, 439) : LocaleManager.getString2(c, 437);
				toast.show(str, editor.getPhotoView(), 34, 0, -LocaleManager.dpToPx(c, 16), 1000);
			}
		});
		GridLayout.LayoutParams modeParams = new GridLayout.LayoutParams(GridLayout.spec(1), GridLayout.spec(0, 1.0F));
		modeParams.setGravity(Gravity.FILL_VERTICAL);
		addView(modeButton, modeParams);
		
		// shape + align + style
		shapeContainer = new FrameLayout(c);
		narrowParams = new GridLayout.LayoutParams(GridLayout.spec(1), GridLayout.spec(1, 4.0F));
		narrowParams.setGravity(Gravity.FILL_VERTICAL);
		wideParams = new GridLayout.LayoutParams(GridLayout.spec(1), GridLayout.spec(1, 7.0F));
		wideParams.setGravity(Gravity.FILL_VERTICAL);
		addView(shapeContainer, narrowParams);
		// All three rows fill the same FrameLayout and so overlap; updateModeUi hides rows with
		// INVISIBLE rather than GONE, which keeps them in layout so the container keeps its size
		// across modes.
		for (int j = 0; j < rows.length; j++) {
			rows[j] = new LinearLayout(c);
			rows[j].setOrientation(LinearLayout.HORIZONTAL);
			shapeContainer.addView(rows[j], layoutMatch);
		}
		// inverse
		inverseRow = new LinearLayout(c);
		inverseRow.setOrientation(LinearLayout.HORIZONTAL);
		GridLayout.LayoutParams inverseParams = new GridLayout.LayoutParams(GridLayout.spec(1), GridLayout.spec(2, 1.0F));
		inverseParams.setGravity(Gravity.FILL_VERTICAL);
		addView(inverseRow, inverseParams);
		// invert
		inverseButton = new ImageButton(c);
		inverseButton.setImageDrawable(LocaleManager.getTintedDrawable(c, R.drawable.ic_invert, tint));
		inverseButton.setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				editor.getPhotoView().toggleFilterInverted();
				updateModeUi();
			}
		});
		inverseRow.addView(inverseButton, layoutMatch);
		// shapes
		shapeButton = new ImageButton(c);
		// The shape button always stays selected; its icon is the preview of the shape at
		// shapeIndex and is refreshed by updateShapeIcon.
		shapeButton.setSelected(true);
		shapeButton.setImageDrawable(LocaleManager.tintDrawable(shapes.get(shapeIndex).createPreview(c), tint));
		shapeButton.setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				showShapePicker();
			}
		});
		rows[1].addView(shapeButton, weightParams);
		// align
		alignButton = new ImageButton(c);
		alignButton.setImageDrawable(LocaleManager.getTintedDrawable(c, R.drawable.ic_menu, tint));
		alignButton.setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				showAlignMenu();
			}
		});
		rows[1].addView(alignButton, weightParams);
		// style
		styleButton = new ImageButton(c);
		styleButton.setImageDrawable(LocaleManager.getTintedDrawable(c, R.drawable.ic_style, tint));
		styleButton.setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				// Only the shape hardness is edited here, and the other two values are passed as
				// -1. The applied hardness goes to the photo view and is saved under keyPrefix +
				// ".ShapeHardness", which onFilterChanged reads back.
				final BrushDialog.BrushSettings bs = new BrushDialog.BrushSettings(-1, editor.getPhotoView().getFilterShapeHardness(), -1, 130);
				new BrushDialog(c, editor.getPhotoView().getScale(), new BrushDialog.BrushSettings[] {bs}, 0, new BrushDialog.OnApplyListener() {
					@Override
					public void onApply() {
						editor.getPhotoView().setFilterShapeHardness(bs.hardness);
						editor.getPhotoView().postInvalidate();
						AppDatabase.getInstance().setConfigInt(keyPrefix + ".ShapeHardness", bs.hardness);
					}
				});
			}
		});
		rows[1].addView(styleButton, weightParams);
		
		// brush toggle, brush, ... , undo, redo
		brushToggleButton = new ImageButton(c);
		brushToggleButton.setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				toggleBrushLayout();
			}
		});
		rows[2].addView(brushToggleButton, weightParams);
		// The tool buttons are not attached to any parent here; applyWidthLayout, called at the
		// end of the constructor, places them. Each click sets its brush mode and reruns
		// updateModeUi, so the selection and the toggle icon follow it.
		for (int i = 0; i < brushModes.length; i++) {
			ImageButton b1 = new ImageButton(c);
			b1.setImageDrawable(LocaleManager.getTintedDrawable(c, brushIcons[i], tint));
			final int index = i;
			b1.setOnClickListener(new View.OnClickListener () {
				@Override
				public void onClick(View v) {
					editor.getPhotoView().setFilterBrushMode(brushModes[index]);
					updateModeUi();
				}
			});
			brushButtons[i] = b1;
		}
		brushSettingsButton = new ImageButton(c);
		brushSettingsButton.setImageDrawable(LocaleManager.getTintedDrawable(c, R.drawable.ic_style, tint));
		brushSettingsButton.setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				// There is one settings page each for brush, lasso and eraser; lasso gets no size,
				// and when hardnessEditable is false each hardness is passed as -1. The dialog
				// opens on the page for the current brush mode: 2 opens lasso, 3 opens eraser, and
				// 1 or the move mode 4 open the brush page.
				final BrushDialog.BrushSettings bs1 = new BrushDialog.BrushSettings(editor.getPhotoView().getFilterBrushSize(), hardnessEditable? editor.getPhotoView().getFilterBrushHardness() : -1, -1, 122);
				final BrushDialog.BrushSettings bs2 = new BrushDialog.BrushSettings(-1, hardnessEditable? editor.getPhotoView().getFilterLassoHardness() : -1, -1, 123);
				final BrushDialog.BrushSettings bs3 = new BrushDialog.BrushSettings(editor.getPhotoView().getFilterEraserSize(), hardnessEditable? editor.getPhotoView().getFilterEraserHardness() : -1, -1, 124);
				int start = editor.getPhotoView().getFilterBrushMode();
				start = start == 2? 1 : start == 3? 2 : 0;
				new BrushDialog(c, editor.getPhotoView().getScale(), new BrushDialog.BrushSettings[] {bs1, bs2, bs3}, start, new BrushDialog.OnApplyListener() {
					@Override
					public void onApply() {
						// Sizes are always applied and saved, but hardness values only when the
						// filter allows editing, so under a 0x20 filter the stored hardness keys
						// are left untouched.
						editor.getPhotoView().setFilterBrushSize(bs1.size);
						AppDatabase.getInstance().setConfigInt(keyPrefix + ".BrushSize", bs1.size);
						editor.getPhotoView().setFilterEraserSize(bs3.size);
						AppDatabase.getInstance().setConfigInt(keyPrefix + ".EraserSize", bs3.size);
						
						if (hardnessEditable) {
							editor.getPhotoView().setFilterBrushHardness(bs1.hardness);
							AppDatabase.getInstance().setConfigInt(keyPrefix + ".BrushHardness", bs1.hardness);
							editor.getPhotoView().setFilterLassoHardness(bs2.hardness);
							AppDatabase.getInstance().setConfigInt(keyPrefix + ".LassoHardness", bs2.hardness);
							editor.getPhotoView().setFilterEraserHardness(bs3.hardness);
							AppDatabase.getInstance().setConfigInt(keyPrefix + ".EraserHardness", bs3.hardness);
						}
					}
				});
			}
		});
		rows[2].addView(brushSettingsButton, weightParams);
		undoButton = new ImageButton(c);
		undoButton.setImageDrawable(LocaleManager.getTintedDrawable(c, R.drawable.ic_undo, tint));
		undoButton.setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				// These handlers do not change the enabled state; it follows updateUndoRedo, which
				// runs from updateModeUi and refreshUi.
				editor.getPhotoView().undoFilterBrush();
			}
		});
		rows[2].addView(undoButton, weightParams);
		redoButton = new ImageButton(c);
		redoButton.setImageDrawable(LocaleManager.getTintedDrawable(c, R.drawable.ic_redo, tint));
		redoButton.setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				editor.getPhotoView().redoFilterBrush();
			}
		});
		rows[2].addView(redoButton, weightParams);
		
		// Starts with the pop-out row closed and the toolbar hidden; applyWidthLayout(0) takes the
		// narrow branch, so the brush tools first live in brushLayout behind the toggle button.
		setBrushLayoutVisible(false);
		setVisibility(View.GONE);
		applyWidthLayout(0);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Rechecks the layout only when the bounds change; applyWidthLayout also skips the work
		// when the dp width is unchanged.
		if (changed) {
			applyWidthLayout(right - left);
		}
	}
	
	private void applyWidthLayout(int viewWidth) {
		int widthDp = LocaleManager.pxToDp(getContext(), viewWidth);
		// Compares the exact dp width, not a size class, so any width change reapplies the layout,
		// even one that stays on the same side of 600dp.
		if (lastWidthClass != widthDp) {
			lastWidthClass = widthDp;
			// Narrow: the tools go into brushLayout at indexes 0 to 3, ahead of the close button,
			// and the toggle button opens that row. Wide: the toggle is hidden and the tools go
			// into rows[2] at indexes 1 to 4, after the toggle and before settings, undo and redo.
			// In both cases the pop-out row is closed afterwards.
			if (lastWidthClass < 600) {
				brushToggleButton.setVisibility(View.VISIBLE);
				shapeContainer.setLayoutParams(narrowParams);
				int j = 0;
				for (ImageButton b: brushButtons) {
					brushLayout.addView(WidgetUtils.detachFromParent(b), j++, weightParams);
				}
			} else {
				brushToggleButton.setVisibility(View.GONE);
				shapeContainer.setLayoutParams(wideParams);
				int j = 1;
				for (ImageButton b: brushButtons) {
					rows[2].addView(WidgetUtils.detachFromParent(b), j++, weightParams);
				}
			}
			setBrushLayoutVisible(false);
		}
	}
	
	private void setBrushLayoutVisible(boolean visible) {
		if (visible) {
			brushLayout.setVisibility(View.VISIBLE);
			brushLayout.postInvalidate();
		} else {
			brushLayout.setVisibility(View.GONE);
		}
	}
	
	private void toggleBrushLayout() {
		setBrushLayoutVisible(brushLayout.getVisibility() != View.VISIBLE);
	}
	
	private void showShapePicker() {
		final Context c = getContext();
		final DropDownPopup d = new DropDownPopup(c);
		LinearLayout l = new LinearLayout(c);
		l.setOrientation(LinearLayout.VERTICAL);
		// Picker cells are at least 70dp wide, or 80dp when the screen size class is 2 or more,
		// and shapes are laid out gs (four) to a row.
		int minWidth = LocaleManager.dpToPx(c, ScreenUtils.getSizeClass(c) < 2? 70 : 80);
		ColorStateList tint = LocaleManager.getIconTintColor(c);
		LinearLayout ll = null;
		final int gs = 4;
		int count = shapes.size();
		int cell = 0;
		for (int i = 0; i < count; i++) {
			// A new row starts when none exists yet or the previous one holds gs cells; cell also
			// counts padding spaces, so padding shifts all later shapes.
			if (ll == null || cell % gs == 0) {
				ll = new LinearLayout(c);
				ll.setOrientation(LinearLayout.HORIZONTAL);
				l.addView(ll);
			}
			ImageButton b1 = new ImageButton(c);
			b1.setImageDrawable(LocaleManager.tintDrawable(shapes.get(i).createPreview(c), tint));
			b1.setMinimumWidth(minWidth);
			b1.setSelected(shapeIndex == i);
			final int size = i;
			b1.setOnClickListener(new View.OnClickListener () {
				@Override
				public void onClick(View v) {
					d.hidePopup();
					// Picking the current shape only closes the popup; a new pick clears that
					// shape's flips and installs it on the photo view.
					if (shapeIndex != size) {
						shapeIndex = size;
						setFilterShapeObject(true);
					}
				}
			});
			ll.addView(b1);
			cell++;
			
			// fill the rest of the row after the first group
			if (cell == groupIndex) {
				for (; cell % gs != 0; cell++) {
					ll.addView(new Space(c));
				}
			}
		}
		ScrollView s = new ScrollView(c);
		s.setScrollbarFadingEnabled(false);
		s.addView(l);
		d.setContentView(s);
		d.showCentered(shapeButton);
	}
	
	private void showAlignMenu() {
		// The menu is offered only when the photo view holds a shape object for it to act on.
		if (editor.getPhotoView().getFilterShapeObject() == null) return;
		
		MenuPopupBuilder.showPopupMenu(getContext(), alignButton, new MenuPopupBuilder.MenuCallback() {
			@Override
			public EditableItem getTarget() {
				return editor.getPhotoView().getFilterShapeObject();
			}
			@Override
			public String getEdges() {
				return editor.getPhotoView().getFilterShapeAlignGuide();
			}
			@Override
			public void onEdgesChanged(String newEdges) {
				// Alignment guides are saved under keyPrefix, so loadFilterState restores them for
				// the same prefix.
				editor.getPhotoView().setFilterShapeAlignGuide(newEdges);
				AppDatabase.getInstance().setConfig(keyPrefix + ".AlignmentGuides", newEdges);
			}
			@Override
			public float getScale() {
				return editor.getPhotoView().getScale();
			}
			@Override
			public android.view.View getAnchorView() {
				return FilterBrushToolbar.this;
			}
			@Override
			public void onOptionSelected(EditableItem t, int optionId) {
				editor.getPhotoView().postInvalidate();
			}
		});
	}
	
	public void onReset() {
		
	}
	
	/**
	 * Resets every shape to an unrotated, unlocked, unflipped state. The
	 * selection goes back to index 0 until restoreShapeSelection is called.
	 */
	public void loadFilterState(int filterMode, String prefix) {
		this.filterMode = filterMode;
		keyPrefix = prefix;
		shapeIndex = 0;
		for (int j = 0; j < shapes.size(); j++) {
			ShapeView s = shapes.get(j);
			s.clearProperties();
			s.setAngle(0.0F);
			s.setLocked(false);
			s.setFlipContentX(false);
			s.setFlipContentY(false);
		}
		
		// Every config key in this class is built from keyPrefix, so it is set before the guides
		// are read; the other load and save methods depend on it too.
		editor.getPhotoView().setFilterShapeAlignGuide(AppDatabase.getInstance().getConfig(keyPrefix + ".AlignmentGuides", ""));
	}
	
	/**
	 * Selects the shape whose type saveShapeSelection stored under keyPrefix + ".ShapeLast"; if no
	 * shape has that type, the ShapeFactory default index is kept.
	 */
	public void restoreShapeSelection() {
		shapeIndex = ShapeFactory.getDefaultIndex();
		String shapeType = AppDatabase.getInstance().getConfig(keyPrefix + ".ShapeLast", "");
		for (int j = 0; j < shapes.size(); j++) {
			if (shapes.get(j).getShapeType().equals(shapeType)) {
				shapeIndex = j;
				break;
			}
		}
		updateShapeIcon();
	}
	
	public void saveShapeSelection() {
		// Stores the type name rather than the index, and restoreShapeSelection matches it by
		// name.
		String name = shapes.get(shapeIndex).getShapeType();
		AppDatabase.getInstance().setConfig(keyPrefix + ".ShapeLast", name);
	}
	
	/**
	 * Keeps the current filterMode when the filter's order allows it, and otherwise falls back to
	 * mode 2, then 3, then 1. Example: order 5 (bits 1 and 4) with filterMode 2 cannot keep mode
	 * 2, so 3 is returned. The fallback 1 is returned even when bit 1 is unset.
	 */
	public int resolveMode(BaseFilter f) {
		int order = f.getOrder();
		int canMode = (order & 2) != 0? 2 : (order & 4) != 0? 3 : 1;
		boolean canFilterMode = filterMode == 2? (order & 2) != 0 : filterMode == 3? (order & 4) != 0 : (order & 1) != 0;
		return canFilterMode? filterMode : canMode;
	}
	
	public void setInverseButtonVisible(boolean visible) {
		inverseVisible = visible;
		inverseRow.setVisibility(inverseVisible? View.VISIBLE : View.GONE);
	}
	
	/**
	 * True only in shape mode, with a ShapeView shape whose stroke thickness is 0 or less or whose
	 * fill is off, and with the shape hardness exactly 100.
	 */
	public boolean isFullHardnessDefault() {
		boolean isFullHardness = false;
		if (editor.getPhotoView().getFilterMode() == 2) {
			EditableItem o = editor.getPhotoView().getFilterShapeObject();
			if (o instanceof ShapeView) {
				ShapeView p = (ShapeView) o;
				isFullHardness = (p.getStrokeThickness() <= 0 || !p.isFillEnabled()) && editor.getPhotoView().getFilterShapeHardness() == 100;
			}
		}
		return isFullHardness;
	}
	
	/**
	 * Each button is enabled only when the photo view reports a positive undo or redo count.
	 */
	private void updateUndoRedo() {
		int count = editor.getPhotoView().getFilterBrushUndoCount();
		undoButton.setEnabled(count > 0);
		count = editor.getPhotoView().getFilterBrushRedoCount();
		redoButton.setEnabled(count > 0);
	}
	
	/**
	 * Called with true after a new shape pick so that its flips reset, and with false when shape
	 * mode is re-entered, which keeps them; it also refreshes the shape icon.
	 */
	private void setFilterShapeObject(boolean updateFlip) {
		ShapeView s = shapes.get(shapeIndex);
		if (updateFlip) {
			s.setFlipContentX(false);
			s.setFlipContentY(false);
		}
		editor.getPhotoView().setFilterShapeObject(s);
		
		updateShapeIcon();
	}
	
	private void updateShapeIcon() {
		Context c = getContext();
		shapeButton.setImageDrawable(LocaleManager.tintDrawable(shapes.get(shapeIndex).createPreview(c), LocaleManager.getIconTintColor(c)));
	}
	
	/**
	 * Works from the photo view's mode, not the filterMode field. In brush mode it maps the brush
	 * mode to a button index (4 to 0, 1 to 1, 2 to 2, 3 to 3, anything else to 0), selects that
	 * button, copies its icon onto the toggle and refreshes undo and redo. The inverse button is
	 * hidden in mode 1, and in every mode its selected state follows isFilterInverted.
	 */
	private void updateModeUi() {
		int mode = editor.getPhotoView().getFilterMode();
		if (mode == 2) {
			modeButton.setText("S");
			rows[0].setVisibility(View.INVISIBLE);
			rows[1].setVisibility(View.VISIBLE);
			rows[2].setVisibility(View.INVISIBLE);
			inverseButton.setVisibility(View.VISIBLE);
		} else
		if (mode == 3) {
			modeButton.setText("B");
			int brushMode = editor.getPhotoView().getFilterBrushMode();
			int index = brushMode == 4? 0 : brushMode == 1? 1 : brushMode == 2? 2 : brushMode == 3? 3 : 0;
			for (int j = 0; j < brushButtons.length; j++) {
				brushButtons[j].setSelected(j == index);
			}
			brushToggleButton.setImageDrawable(LocaleManager.getTintedIcon(getContext(), brushIcons[index]));
			updateUndoRedo();
			rows[0].setVisibility(View.INVISIBLE);
			rows[1].setVisibility(View.INVISIBLE);
			rows[2].setVisibility(View.VISIBLE);
			inverseButton.setVisibility(View.VISIBLE);
		} else {
			modeButton.setText("A");
			rows[0].setVisibility(View.VISIBLE);
			rows[1].setVisibility(View.INVISIBLE);
			rows[2].setVisibility(View.INVISIBLE);
			inverseButton.setVisibility(View.INVISIBLE);
		}
		inverseButton.setSelected(editor.getPhotoView().isFilterInverted());
	}
	
	public void onFilterChanged(BaseFilter f) {
		filterFlags = f.getOrder();
		
		// Counts the modes allowed by bits 1, 2 and 4, and the mode button shows only when more
		// than one is allowed. Example: flags 0x23 set bits 1 and 2, so count is 2, the mode
		// button shows, and bit 0x20 locks hardness.
		int count = (filterFlags & 1) != 0? 1 : 0;
		if ((filterFlags & 2) != 0) {
			count++;
		}
		if ((filterFlags & 4) != 0) {
			count++;
		}
		hardnessEditable = (filterFlags & 0x20) == 0;
		inverseRow.setVisibility(inverseVisible? View.VISIBLE : View.GONE);
		modeButton.setVisibility(count > 1? View.VISIBLE : View.GONE);
		// The toolbar appears only when shape (bit 2) or brush (bit 4) mode exists; a filter with
		// only bit 1 hides it and leaves the photo view's brush values unchanged.
		if ((filterFlags & 6) != 0) {
			setVisibility(View.VISIBLE);
			updateModeUi();
			// Each value is read from AppDatabase under keyPrefix, falling back on a value from
			// the filter, while eraser size and hardness fall back on the brush's values. When
			// hardness is locked, brush, lasso and eraser hardness are set to 100 and their stored
			// keys are not read; shape hardness is read in either case.
			int sh = AppDatabase.getInstance().getConfigInt(keyPrefix + ".ShapeHardness", f.getMaxProgress());
			int bs1 = AppDatabase.getInstance().getConfigInt(keyPrefix + ".BrushSize", f.getDefaultPadding());
			int bh1 = hardnessEditable? AppDatabase.getInstance().getConfigInt(keyPrefix + ".BrushHardness", f.getPreviewWidth()) : 100;
			int bh2 = hardnessEditable? AppDatabase.getInstance().getConfigInt(keyPrefix + ".LassoHardness", f.getPreviewHeight()) : 100;
			int es = AppDatabase.getInstance().getConfigInt(keyPrefix + ".EraserSize", bs1);
			int eh = hardnessEditable? AppDatabase.getInstance().getConfigInt(keyPrefix + ".EraserHardness", bh1) : 100;
			editor.getPhotoView().setFilterShapeHardness(sh);
			editor.getPhotoView().setFilterBrushSize(bs1);
			editor.getPhotoView().setFilterBrushHardness(bh1);
			editor.getPhotoView().setFilterLassoHardness(bh2);
			editor.getPhotoView().setFilterEraserSize(es);
			editor.getPhotoView().setFilterEraserHardness(eh);
			
		} else {
			setVisibility(View.GONE);
		}
		// In shape mode the selected shape is reinstalled on the photo view without clearing its
		// flips.
		if (editor.getPhotoView().getFilterMode() == 2) {
			setFilterShapeObject(false);
		}
		setBrushLayoutVisible(false);
		postInvalidate();
	}
	
	/**
	 * Refreshes only the undo and redo buttons, which their own click handlers do not update.
	 */
	public void refreshUi() {
		updateUndoRedo();
	}
}

/*
 * Builds a grid toolbar that drives a PhotoMaskView canvas through its modes, fill shapes, brush
 * tools and undo history, and stores the user's choices in AppDatabase under keys that start with
 * keyPrefix. The second grid row holds a mode button, a frame that stacks three button rows, and
 * an inverse button. refreshModeUi shows the one stacked row that matches canvas.getMode(), and it
 * must run after any change of mode, brush mode, inversion or path list. Depending on the width,
 * the four brush-mode buttons sit either in a pop-out first row or in the brush row. setBitmap or
 * setShapeObject must run before the restored shape and the saved brush values reach the canvas
 * and the shape button.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.widget.Space;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.activity.BrushDialog.BrushSettings;
import app.database.AppDatabase;
import app.editor.PhotoMaskView;
import com.iuarshi.android.photo.editor.R;
import lib.shape.Brush;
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

public class ShapeEditorBar extends android.support.v7.widget.GridLayout implements PhotoMaskView.OnHistoryChangeListener {
   private final PhotoMaskView canvas;
   private final String keyPrefix;
   /**
    * Short message shown over the canvas when the mode button switches modes.
    */
   private Tooltip toast;

   private LinearLayout inverseLayout;
   private ImageButton inverseButton;
   /**
    * Stacks rowLayouts on top of one another, so visibility alone decides which row shows.
    */
   private FrameLayout panelFrame;
   private LinearLayout.LayoutParams buttonParams;
   private Button modeButton;
   /**
    * Index 1 holds the shape controls and index 2 the brush controls; index 0 is the row shown for
    * any mode other than 2 and 3.
    */
   private LinearLayout[] rowLayouts = new LinearLayout[3];
   /**
    * Both param sets place the panel at row 1, column 1. The weight is 4 below 600dp of width and
    * 7 at or above it, where the brush-mode buttons join row 2.
    */
   private android.support.v7.widget.GridLayout.LayoutParams compactParams;
   private android.support.v7.widget.GridLayout.LayoutParams wideParams;
   /**
    * Pop-out row above the panel that holds the brush-mode buttons in the narrow layout.
    */
   private LinearLayout brushLayout;

   private int shapeIndex = 0;
   /**
    * Value returned by loadShapes; the shape picker starts a fresh row after this many shapes.
    */
   private int gridSize = 0;
   private final ArrayList<ShapeView> shapes = new ArrayList<>();
   private ImageButton shapeButton;
   private ObjectMenuController shapeHandler;
   private ImageButton guideButton;
   private ImageButton styleButton;
   private ImageButton undoButton;
   private ImageButton redoButton;

   // Brush modes and their icons: move, brush, lasso, eraser
   private int[] brushModes = { 4, 1, 2, 3 };
   private int[] brushIcons = { R.drawable.ic_move, R.drawable.ic_brush, R.drawable.ic_lasso, R.drawable.ic_eraser };
   private ImageButton brushIconButton;
   /**
    * Parallel to brushModes and brushIcons: button i sets brushModes[i].
    */
   private ImageButton[] brushButtons = new ImageButton[brushModes.length];
   private ImageButton brushSettingsButton;

   private boolean inverseVisible = true;
   /**
    * Last width in dp passed to updateLayoutForWidth; the starting value -1 makes the first call
    * lay out.
    */
   private int sizeClass = -1;

   public ShapeEditorBar(Context context, PhotoMaskView canvas, String prefix) {
      super(context);
      this.canvas = canvas;
      this.keyPrefix = prefix;

      // Init shape list
      ShapeFactory factory = ShapeFactory.getInstance(context);
      // The default index only serves until near the end of the constructor, where the last used
      // shape replaces it.
      gridSize = factory.loadShapes(context, shapes, null, true);
      shapeIndex = ShapeFactory.getDefaultIndex();
      shapeHandler = new ObjectMenuController(context, canvas, null);
      for (ShapeView shape : shapes) {
         shape.setTextListener(shapeHandler);
         // Circle layers have their lock ratio reset to false; setShapeObject does the same for
         // restored shapes.
         if (shape instanceof CircleLayer) {
            shape.resetLockRatio(false);
         }
      }

      // Init UI
      final ColorStateList btnBg = LocaleManager.getIconTintColor(context);
      LinearLayout.LayoutParams buttonVLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

      toast = new Tooltip(context);
      buttonParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
      brushLayout = new LinearLayout(context);
      brushLayout.setOrientation(LinearLayout.HORIZONTAL);
      brushLayout.setGravity(Gravity.CENTER_VERTICAL);
      // Row 0, spanning columns 1 and 2, sits above the panel and the inverse button.
      addView(brushLayout, new android.support.v7.widget.GridLayout.LayoutParams(android.support.v7.widget.GridLayout.spec(0), 
         android.support.v7.widget.GridLayout.spec(1, 2, 1.0f)));

      ImageButton hideBrushLayoutButton = new ImageButton(context);
      hideBrushLayoutButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_close, btnBg));
      hideBrushLayoutButton.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View view) {
            setBrushLayoutVisible(false);
         }
      });
      brushLayout.addView(hideBrushLayoutButton, buttonParams);

      modeButton = new Button(context);
      modeButton.setTypeface(Typeface.DEFAULT_BOLD);
      modeButton.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View view) {
            // Cycle through the modes 2 -> 3 -> 1 -> 2
            int mode = canvas.getMode();
            int newMode;
            if (mode == 2) {
               newMode = 3;
            } else if (mode == 3) {
               newMode = 1;
            } else {
               newMode = 2;
            }
            // Any mode other than 2 or 3 becomes 2. The brush pop-out is hidden after every mode
            // change.
            ShapeEditorBar.this.canvas.setMode(newMode);
            ShapeEditorBar.this.canvas.postInvalidate();
            refreshModeUi();
            ShapeEditorBar.this.setBrushLayoutVisible(false);

            // Show toast
            String toastText;
            if (newMode == 2) {
               toastText = LocaleManager.getString(context, 438);
            } else if (newMode == 3) {
               toastText = LocaleManager.getString(context, 439);
            } else {
               toastText = LocaleManager.getString(context, 437);
            }
            toast.show(toastText, canvas, 34, 
               0, -LocaleManager.dpToPx(context, 16), 1000);
         }
      });
      android.support.v7.widget.GridLayout.LayoutParams layoutParams = 
         new android.support.v7.widget.GridLayout.LayoutParams(android.support.v7.widget.GridLayout.spec(1), android.support.v7.widget.GridLayout.spec(0, 1.0f));
      layoutParams.setGravity(Gravity.FILL_VERTICAL);
      addView(modeButton, layoutParams);

      panelFrame = new FrameLayout(context);
      // Only the weight differs between these two param sets; updateLayoutForWidth swaps them on
      // the panel.
      compactParams = new android.support.v7.widget.GridLayout.LayoutParams(android.support.v7.widget.GridLayout.spec(1), android.support.v7.widget.GridLayout.spec(1, 4.0f));
      compactParams.setGravity(Gravity.FILL_VERTICAL);
      wideParams = new android.support.v7.widget.GridLayout.LayoutParams(android.support.v7.widget.GridLayout.spec(1), android.support.v7.widget.GridLayout.spec(1, 7.0f));
      wideParams.setGravity(Gravity.FILL_VERTICAL);
      addView(panelFrame, compactParams);

      for (int i = 0; i < rowLayouts.length; i ++) {
         rowLayouts[i] = new LinearLayout(context);
         rowLayouts[i].setOrientation(LinearLayout.HORIZONTAL);
         // All three rows share the frame and the same full-size params, so they overlap.
         panelFrame.addView(rowLayouts[i], buttonVLayoutParams);
      }

      // Inverse button
      inverseLayout = new LinearLayout(context);
      inverseLayout.setOrientation(LinearLayout.HORIZONTAL);
      layoutParams = new android.support.v7.widget.GridLayout.LayoutParams(android.support.v7.widget.GridLayout.spec(1), android.support.v7.widget.GridLayout.spec(2, 1.0f));
      layoutParams.setGravity(Gravity.FILL_VERTICAL);
      addView(inverseLayout, layoutParams);

      inverseButton = new ImageButton(context);
      inverseButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_invert, btnBg));
      inverseButton.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View view) {
            ShapeEditorBar.this.canvas.toggleInverted();
            refreshModeUi();
         }
      });
      inverseLayout.addView(inverseButton, buttonVLayoutParams);

      // Row-1: fill shape
      // - select fill shape
      shapeButton = new ImageButton(context);
      shapeButton.setSelected(true);
      shapeButton.setImageDrawable(LocaleManager.tintDrawable(shapes.get(shapeIndex).createPreview(context), btnBg));
      shapeButton.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View view) {
            showShapePicker();
         }
      });
      rowLayouts[1].addView(shapeButton, buttonParams);
      // - align guides
      guideButton = new ImageButton(context);
      guideButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_menu, btnBg));
      guideButton.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View view) {
            showAlignmentGuides();
         }
      });
      rowLayouts[1].addView(guideButton, buttonParams);
      // - shape hardness settings
      styleButton = new ImageButton(context);
      styleButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_style, btnBg));
      styleButton.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View view) {
            // Size is passed as -1, and onApply reads back only the hardness.
            final BrushSettings settings = new BrushSettings(-1, 
               canvas.getShapeHardness(), -1, 130);
            new BrushDialog(context, canvas.getScale(), new BrushSettings[] {settings}, 0, new BrushDialog.OnApplyListener() {
               @Override public void onApply() {
                  canvas.setShapeHardness(settings.hardness);
                  canvas.postInvalidate();
                  // Stored so that setBitmap can restore it, with 100 as the default.
                  AppDatabase.getInstance().setConfigInt(keyPrefix + ".ShapeHardness", settings.hardness);
               }
            });
         }
      });
      rowLayouts[1].addView(styleButton, buttonParams);

      // Row-2: brush options
      // - brush mode layout
      brushIconButton = new ImageButton(context);
      brushIconButton.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View v) {
            toggleBrushLayout();
         }
      });
      rowLayouts[2].addView(brushIconButton, buttonParams);

      // - brush modes
      for (int i = 0; i < brushModes.length; i ++) {
         ImageButton button = new ImageButton(context);
         button.setImageDrawable(LocaleManager.getTintedDrawable(context, brushIcons[i], btnBg));
         final int index = i;
         button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
               // Changes only the canvas brush mode; refreshModeUi then moves the selection
               // highlight and updates the brush icon.
               canvas.setBrushMode(brushModes[index]);
               refreshModeUi();
            }
         });
         brushButtons[i] = button;
      }

      brushSettingsButton = new ImageButton(context);
      brushSettingsButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_style, btnBg));
      brushSettingsButton.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View view) {
            final BrushSettings brushSettings = new BrushSettings(
               canvas.getBrushSize(), canvas.getBrushHardness(), -1, 122);
            final BrushSettings lassoSettings = new BrushSettings(
               -1, canvas.getLassoHardness(), -1, 123);
            final BrushSettings eraserSettings = new BrushSettings(
               canvas.getEraserSize(), canvas.getEraserHardness(), -1, 124);
            int brushMode = canvas.getBrushMode();
            // Opens the dialog on the tab for the current tool: lasso mode 2 selects 1, eraser
            // mode 3 selects 2, and move or brush selects 0.
            int selection = brushMode == 2 ? 1 : (brushMode == 3 ? 2 : 0);
            new BrushDialog(context, canvas.getScale(), new BrushSettings[] {brushSettings, lassoSettings, eraserSettings}, 
               selection, new BrushDialog.OnApplyListener() {
               @Override public void onApply() {
                  // Applies and stores the values of all three tools, not just the selected tab,
                  // so each canvas value stays in step with its stored key.
                  canvas.setBrushSize(brushSettings.size);
                  AppDatabase.getInstance().setConfigInt(keyPrefix + ".BrushSize", brushSettings.size);
                  canvas.setEraserSize(eraserSettings.size);
                  AppDatabase.getInstance().setConfigInt(keyPrefix + ".EraserSize", eraserSettings.size);

                  canvas.setBrushHardness(brushSettings.hardness);
                  AppDatabase.getInstance().setConfigInt(keyPrefix + ".BrushHardness", brushSettings.hardness);
                  canvas.setLassoHardness(lassoSettings.hardness);
                  AppDatabase.getInstance().setConfigInt(keyPrefix + ".LassoHardness", lassoSettings.hardness);
                  canvas.setEraserHardness(eraserSettings.hardness);
                  AppDatabase.getInstance().setConfigInt(keyPrefix + ".EraserHardness", eraserSettings.hardness);
               }
            });
         }
      });
      rowLayouts[2].addView(brushSettingsButton, buttonParams);

      // - brush undo/redo
      undoButton = new ImageButton(context);
      undoButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_undo, btnBg));
      undoButton.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View view) {
            ShapeEditorBar.this.canvas.undo();
         }
      });
      rowLayouts[2].addView(undoButton, buttonParams);
      redoButton = new ImageButton(context);
      redoButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_redo, btnBg));
      redoButton.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View view) {
            ShapeEditorBar.this.canvas.redo();
         }
      });
      rowLayouts[2].addView(redoButton, buttonParams);

      // Load last shape
      shapeIndex = getLastShapeIndex();

      // Reset UI
      setBrushLayoutVisible(false);
      // A width of 0 gives the compact layout until the first onLayout reports a real width.
      updateLayoutForWidth(0);
   }

   @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
      super.onLayout(changed, left, top, right, bottom);
      if (changed) {
         // Runs only when the bounds changed, and passes the new width in pixels.
         updateLayoutForWidth(right - left);
      }
   }

   // Switch icons between 2 rows / one-row
   public void updateLayoutForWidth(int width) {
      Context context = getContext();
      int widthDp = LocaleManager.pxToDp(context, width);

      // Compares exact dp widths, so any width change moves the buttons again, not only a crossing
      // of 600dp.
      if (sizeClass != widthDp) {
         sizeClass = widthDp;
         // Narrow: the brush-mode buttons go to the start of the pop-out, ahead of its close
         // button, and brushIconButton reveals them. Wide: they sit in row 2 at indices 1 to 4,
         // after the hidden brushIconButton and before the settings button.
         if (sizeClass < 600) {
            brushIconButton.setVisibility(View.VISIBLE);
            panelFrame.setLayoutParams(compactParams);
            int idx = 0;
            for (ImageButton button : brushButtons) {
               brushLayout.addView(WidgetUtils.detachFromParent(button), idx ++, buttonParams);
            }
         } else {
            brushIconButton.setVisibility(View.GONE);
            panelFrame.setLayoutParams(wideParams);
            int idx = 1;
            for (ImageButton button : brushButtons) {
               rowLayouts[2].addView(WidgetUtils.detachFromParent(button), idx ++, buttonParams);
            }
         }
         // After the buttons move, the pop-out starts hidden.
         setBrushLayoutVisible(false);
      }
   }

   private void setBrushLayoutVisible(boolean b) {
      // GONE lets the grid ignore the pop-out while it is hidden; showing it also posts a redraw.
      if (b) {
         brushLayout.setVisibility(View.VISIBLE);
         brushLayout.postInvalidate();
      } else {
         brushLayout.setVisibility(View.GONE);
      }
   }
   private void toggleBrushLayout() {
      // Called only from brushIconButton, which is GONE in the wide layout.
      setBrushLayoutVisible(brushLayout.getVisibility() != View.VISIBLE);
   }
   // Shows a popup to pick the fill shape
   private void showShapePicker() {
      final Context context = getContext();
      final DropDownPopup popup = new DropDownPopup(context);
      LinearLayout contentLayout = new LinearLayout(context);
      contentLayout.setOrientation(LinearLayout.VERTICAL);

      LinearLayout rowlayout = null;
      int col = 0;
      // Items are 70dp wide when the screen size class is below 2 and 80dp otherwise; each row
      // holds four items.
      int itemPxWidth = LocaleManager.dpToPx(context, ScreenUtils.getScreenSizeClass(context) < 2 ? 70 : 80);
      ColorStateList tintColor = LocaleManager.getIconTintColor(context);
      for (int i = 0, n = shapes.size(); i < n; i ++) {
         if (rowlayout == null || (col % 4) == 0) {
            rowlayout = new LinearLayout(context);
            rowlayout.setOrientation(LinearLayout.HORIZONTAL);
            contentLayout.addView(rowlayout);
         }
         ImageButton button = new ImageButton(context);
         button.setImageDrawable(LocaleManager.tintDrawable(shapes.get(i).createPreview(context), tintColor));
         button.setMinimumWidth(itemPxWidth);
         button.setSelected(shapeIndex == i);
         final int itemIndex = i;
         button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
               popup.hidePopup();
               // Tapping the current shape only closes the popup. A different choice is placed
               // from scratch and saved as the last shape.
               if (shapeIndex != itemIndex) {
                  shapeIndex = itemIndex;
                  applyShape(shapes.get(shapeIndex), true, true);
               }
            }
         });
         rowlayout.addView(button);

         col ++;
         // After the first gridSize shapes, Space views pad the row to a multiple of four so that
         // the remaining shapes start on a fresh row. Example: with gridSize 6, shapes 0 to 3 fill
         // the first row, shapes 4 and 5 plus two spaces fill the second, and shape 6 starts the
         // third.
         if (col == gridSize) {
            while ((col % 4) != 0) {
               rowlayout.addView(new Space(context));
               col ++;
            }
         }
      }

      // ScrollLayout
      ScrollView scrollLayout = new ScrollView(context);
      scrollLayout.setScrollbarFadingEnabled(false);
      scrollLayout.addView(contentLayout);
      popup.setContentView(scrollLayout);
      popup.showCentered(shapeButton);
   }

   private void showAlignmentGuides() {
      // With no shape on the canvas there is nothing to align, so no menu opens.
      if (canvas.getShapeObject() == null) {
         return;
      }
      final Context context = getContext();
      MenuPopupBuilder.MenuCallback menuCallback = new MenuPopupBuilder.MenuCallback() {
         @Override public EditableItem getTarget() { return canvas.getShapeObject(); }
         @Override public String getEdges() {
            return canvas.getShapeAlignGuide();
         }
         @Override public void onEdgesChanged(String edges) {
            canvas.setShapeAlignGuide(edges);
            // Stored here so that setBitmap can restore it, with an empty string as the default.
            AppDatabase.getInstance().setConfig(keyPrefix + ".AlignmentGuides", edges);
         }
         @Override public float getScale() { return canvas.getScale(); }

         @Override public View getAnchorView() { return ShapeEditorBar.this; }
         @Override public void onOptionSelected(EditableItem view, int attrId) {
            canvas.postInvalidate();
         }
      };
      MenuPopupBuilder.showPopupMenu(context, guideButton, menuCallback);
   }

   public void setInverseButtonVisible(boolean visible) {
      inverseVisible = visible;
      // Hides the whole inverse column; refreshModeUi separately sets the visibility of the button
      // inside it according to the mode.
      inverseLayout.setVisibility(inverseVisible ? View.VISIBLE : View.GONE);
   }

   private void updateUndoRedo() {
      int brushCount = canvas.getBrushUndoCount();
      // Each button is enabled only when the canvas reports at least one step to undo or redo.
      undoButton.setEnabled(brushCount > 0);

      brushCount = canvas.getBrushRedoCount();
      redoButton.setEnabled(brushCount > 0);
   }

   private void updateShapeButtonIcon() {
      Context context = getContext();
      shapeButton.setImageDrawable(LocaleManager.tintDrawable(shapes.get(shapeIndex).createPreview(context), 
         LocaleManager.getIconTintColor(context)));
   }

   // Update visible mode
   private void refreshModeUi() {
      int mode = canvas.getMode();
      // Mode 2 shows the shape controls and mode 3 the brush controls. Any other mode shows row 0
      // and makes the inverse button invisible while it keeps its space.
      if (mode == 2) {
         modeButton.setText("S");
         rowLayouts[0].setVisibility(View.INVISIBLE);
         rowLayouts[1].setVisibility(View.VISIBLE);
         rowLayouts[2].setVisibility(View.INVISIBLE);
         inverseButton.setVisibility(View.VISIBLE);
      } else if (mode == 3) {
         modeButton.setText("B");
         int iconIndex;
         int brushMode = canvas.getBrushMode();
         // Maps the brush mode to its position in brushModes; an unknown mode falls back to the
         // move icon at index 0.
         if (brushMode == 4) {
            iconIndex = 0;
         } else if (brushMode == 1) {
            iconIndex = 1;
         } else if (brushMode == 2) {
            iconIndex = 2;
         } else if (brushMode == 3) {
            iconIndex = 3;
         } else {
            iconIndex = 0;
         }
         for (int i = 0; i < brushButtons.length; i ++) {
            brushButtons[i].setSelected(i == iconIndex);
         }
         brushIconButton.setImageDrawable(LocaleManager.getTintedIcon(getContext(), brushIcons[iconIndex]));

         updateUndoRedo();
         rowLayouts[0].setVisibility(View.INVISIBLE);
         rowLayouts[1].setVisibility(View.INVISIBLE);
         rowLayouts[2].setVisibility(View.VISIBLE);
         inverseButton.setVisibility(View.VISIBLE);
      } else {
         modeButton.setText("A");
         rowLayouts[0].setVisibility(View.VISIBLE);
         rowLayouts[1].setVisibility(View.INVISIBLE);
         rowLayouts[2].setVisibility(View.INVISIBLE);
         inverseButton.setVisibility(View.INVISIBLE);
      }
      // The inverse button's selected state mirrors the canvas inversion in every mode.
      inverseButton.setSelected(canvas.getInverted());
   }

   public void clearShapeListeners() {
      for (ShapeView shape : shapes) {
         // Clears the listeners only on the shapes loaded into the list, not on a shape passed to
         // setShapeObject.
         shape.setTextListener((EditableItem.TextEditListener) null);
      }
   }

   @Override public void onHistoryChanged(int mode) {
      // The mode argument is unused; both buttons are refreshed from the canvas counts.
      updateUndoRedo();
   }

   // Setup with new bitmap, load saved settings
   public void setBitmap(Bitmap bitmap) {
      canvas.setBitmap(bitmap);

      // Places the current shape from scratch before the stored values below are loaded.
      applyShape(shapes.get(shapeIndex), true, false);
      refreshModeUi();

      // Brush settings
      int shapeHardness = AppDatabase.getInstance().getConfigInt(keyPrefix + ".ShapeHardness", 100);
      // Defaults are a hardness of 100 and a brush size of 30dp in pixels. If the eraser size or
      // hardness is not stored, it defaults to the brush's own value.
      int brushSize = AppDatabase.getInstance().getConfigInt(keyPrefix + ".BrushSize", LocaleManager.dpToPx(getContext(), 30));
      int brushHardness = AppDatabase.getInstance().getConfigInt(keyPrefix + ".BrushHardness", 100);
      int lassoHardness = AppDatabase.getInstance().getConfigInt(keyPrefix + ".LassoHardness", 100);
      int eraserSize = AppDatabase.getInstance().getConfigInt(keyPrefix + ".EraserSize", brushSize);
      int eraserHardness = AppDatabase.getInstance().getConfigInt(keyPrefix + ".EraserHardness", brushHardness);

      canvas.setShapeHardness(shapeHardness);
      canvas.setBrushSize(brushSize);
      canvas.setBrushHardness(brushHardness);
      canvas.setLassoHardness(lassoHardness);
      canvas.setEraserSize(eraserSize);
      canvas.setEraserHardness(eraserHardness);

      canvas.setShapeAlignGuide(AppDatabase.getInstance().getConfig(keyPrefix + ".AlignmentGuides", ""));
   }

   public int getMode() {
      return canvas.getMode();
   }
   /**
    * Refreshes the visible row along with the canvas mode, which a direct canvas.setMode call
    * would not.
    */
   public void setMode(int mode) {
      canvas.setMode(mode);
      refreshModeUi();
      canvas.postInvalidate();
   }
   public boolean getInverted() {
      return canvas.getInverted();
   }
   public void setInverted(boolean inverted) {
      canvas.setInverted(inverted);
      refreshModeUi();
   }

   public Rect getRect() {
      return canvas.getRect();
   }
   public void setRect(Rect trimRect) {
      canvas.setRect(trimRect);
      canvas.postInvalidate();
   }

   public ShapeView exportShape(boolean convertToImage) {
      ShapeView shape = canvas.getShapeObject();
      // Copies the canvas shape hardness onto the shape so the exported shape carries it;
      // convertToImage also removes its text listener.
      shape.setFillHardness(canvas.getShapeHardness());
      if (convertToImage) {
         shape.setTextListener((EditableItem.TextEditListener) null);
      }
      return shape;
   }

   // Apply shape to canvas
   private void applyShape(ShapeView shape, boolean resetUi, boolean markAsLast) {
      // Marking the shape dirty (not yet placed) lets the canvas place it again from scratch.
      // Restored shapes pass resetUi false and keep their placement.
      if (resetUi && shape != null) {
         shape.setDirty(true);
      }
      canvas.setShape(shape, resetUi);
      updateShapeButtonIcon();

      if (markAsLast && shape != null) {
         // Stores the shape type string, which getLastShapeIndex matches against the list.
         AppDatabase.getInstance().setConfig(keyPrefix + ".ShapeLast", shape.getShapeType());
      }
   }

   private int getLastShapeIndex() {
      // An empty or unknown stored type matches no shape, so the method returns the factory
      // default.
      String shapeId = AppDatabase.getInstance().getConfig(keyPrefix + ".ShapeLast", "");
      for (int i = 0; i < shapes.size(); i ++) {
         if (shapes.get(i).getShapeType().equals(shapeId)) {
            return i;
         }
      }
      return ShapeFactory.getDefaultIndex();
   }

   public void setShapeObject(ShapeView shape) {
      if (shape != null) {
         String shapeId = shape.getShapeType();
         // Falls back to the last used index when the given shape's type is not in the list, so
         // the shape button still shows a valid entry.
         shapeIndex = getLastShapeIndex();
         for (int i = 0, n = shapes.size(); i < n; i ++) {
            String idx = shapes.get(i).getShapeType();
            if (shapeId.equals(idx)) {
               shapeIndex = i;
               break;
            }
         }
         shape.setTextListener(shapeHandler);
         if (shape instanceof CircleLayer) {
            shape.resetLockRatio(false);
         }
         // Takes hardness from the shape itself. Passing resetUi false to applyShape keeps the
         // shape's placement and leaves the last-shape key unchanged.
         canvas.setShapeHardness(shape.getFillHardness());
         applyShape(shape, false, false);
      } else {
         shapeIndex = getLastShapeIndex();
         // With no shape given, the last used one is placed from scratch.
         applyShape(shapes.get(shapeIndex), true, false);
      }
      refreshModeUi();
      setBrushLayoutVisible(false);
      canvas.postInvalidate();
   }

   public ArrayList<Brush> getPathItemList() {
      return canvas.getPathItemList();
   }

   public void setPathItemList(ArrayList<Brush> pathItemList) {
      canvas.setPathItemList(pathItemList);
      // refreshModeUi updates the undo and redo buttons only when the mode is 3.
      refreshModeUi();
      canvas.postInvalidate();
   }
}

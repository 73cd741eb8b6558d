/*
 * Presents a page of correction filters as a grid of buttons and drives the photo view while one
 * filter is active. A button tap runs selectFilter, which resets the previous filter and sets the
 * photo view's filter and brush modes from bits of the new filter's getOrder value. It then
 * installs the filter's overlay control panel and calls applyFilter, which renders in the
 * background and refreshes the sliders and option bar once the task is dismissed. Photo-view
 * events registered in buildUi arrive in onChanged. Event type 1, and a back press on a
 * non-interactive filter, both return to filter 0, which has no button.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.iuarshi.android.photo.editor.R;

import app.activity.image.CellGridLayout;
import app.activity.image.DoNotShowAgainDialog;
import app.editor.ChangeEvent;
import app.locale.LocaleManager;
import lib.error.CodedException;
import lib.error.NativeException;
import lib.error.OutOfMemoryException;
import lib.image.filter.BaseFilter;
import lib.image.filter.correction.CorrectionFilters;
import lib.ui.widget.ProgressTask;
import lib.ui.widget.ToastHelper;
import lib.ui.widget.WidgetUtils;

public class CorrectionFilterTool extends EditorModule {

   private LinearLayout primaryContainer;
   private LinearLayout secondaryContainer;
   private LinearLayout gridContainer;
   private ImageFilterBar filterListView;
   private CellGridLayout buttonGrid;
   /**
    * One button per filter from index 1 on; button i-1 selects filters[i].
    */
   private Button[] presetButtons;

   private LinearLayout controlPanel;
   private BaseFilter[] filters;
   private FilterBrushToolbar intensityControl;
   private FilterTabBar sliderPanel;
   /**
    * Null before the first selection and again after event type 2; selectFilter, applyFilter
    * callers and the event handlers all read it.
    */
   private BaseFilter currentFilter;

   public CorrectionFilterTool(EditorLayout cxt) {
      super(cxt);

      buildUi(getContext2());
   }

   @Override
   public String getPageTitle() {
      // Also the prefix of the keys passed to the brush toolbar and DoNotShowAgainDialog, giving
      // keys such as Filter.Correction.<name>.
      return "Filter.Correction";
   }

   @Override
   public int getPageMode() {
      return 4;
   }

   @Override
   public boolean isRootPage() {
      return true;
   }

   private void buildUi(Context context) {
      setAction(R.drawable.ic_menu_apply, LocaleManager.getString2(context, 48), new Runnable() {
         @Override
         public void run() {
            runEditAction(null);
         }
      });

      LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

      // Filter option bar
      filterListView = new ImageFilterBar(context, new ImageFilterBar.FilterClickListener() {
         @Override
         public void onFilterClick(int index) {
            // The tapped option's value from currentFilter is handled as a bit set by
            // applyOptionFlags.
            applyOptionFlags(currentFilter.getOptionIconRes(index));
         }
      });
      getPhotoBottomLayout().addView(filterListView, cp);

      // Brush toolbar and filter settings
      controlPanel = new LinearLayout(context);
      controlPanel.setOrientation(LinearLayout.VERTICAL);
      getPhotoBottomLayout().addView(controlPanel, cp);

      intensityControl = new FilterBrushToolbar(context, this);
      intensityControl.setInverseButtonVisible(false);
      controlPanel.addView(intensityControl, cp);

      sliderPanel = new FilterTabBar(context, this, null, new FilterTabBar.Listener() {
         @Override
         public void onChanged() {
            // Slider changes re-render with showFirstTime false, so the grid, brush toolbar and
            // toast are left as they are and only the sliders and option bar refresh.
            applyFilter(currentFilter, false);
         }
      });
      controlPanel.addView(sliderPanel, cp);

      // Primary container: shown when editable is enabled
      primaryContainer = new LinearLayout(context);
      primaryContainer.setOrientation(LinearLayout.HORIZONTAL);
      primaryContainer.setVisibility(View.GONE);
      getBottomLayout().addView(primaryContainer, cp);

      // Secondary container: shown when editable is disabled
      secondaryContainer = new LinearLayout(context);
      secondaryContainer.setVisibility(View.GONE);
      getBottomLayout().addView(secondaryContainer, cp);

      gridContainer = new LinearLayout(context);
      gridContainer.setOrientation(LinearLayout.HORIZONTAL);
      primaryContainer.addView(gridContainer, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

      // Create filters (index 0 gets no button)
      filters = CorrectionFilters.createAllFilters(context);

      // Filter 0 gets no button, so the array is one shorter; createAllFilters must return at
      // least one filter or the size is negative and this throws.
      presetButtons = new Button[filters.length - 1];
      for (int i = 1; i < filters.length; i++) {
         Button button = new Button(context);
         button.setText(filters[i].getDescription());
         button.setSingleLine(true);
         button.setEllipsize(TextUtils.TruncateAt.END);
         button.setPadding(0, button.getPaddingTop(), 0, button.getPaddingBottom());
         // Copied into a final local so each listener keeps its own index rather than sharing the
         // loop variable.
         final int index = i;
         button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               selectFilter(index);
            }
         });
         presetButtons[i - 1] = button;
      }

      // The grid is not attached here; onEditableChanged places it in whichever container matches
      // the editable state.
      buttonGrid = new CellGridLayout(context, presetButtons, 2, 2);
      LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      gp.weight = 1.0f;
      buttonGrid.setLayoutParams(gp);

      // Event subscriptions
      getPhotoView().addListener(getPageTitle(), getPageMode(), 1, this);
      getPhotoView().addListener(getPageTitle(), getPageMode(), 2, this);
      getPhotoView().addListener(getPageTitle(), getPageMode(), 5, this);
      getPhotoView().addListener(getPageTitle(), getPageMode(), 7, this);
      getPhotoView().addListener(getPageTitle(), getPageMode(), 10, this);
      getPhotoView().addListener(getPageTitle(), getPageMode(), 12, this);
      getPhotoView().addListener(getPageTitle(), getPageMode(), 21, this);
   }

   private void applyFilter(final BaseFilter filter, final boolean showFirstTime) {
      ProgressTask executor = new ProgressTask(getContext2());
      executor.setDismissListener(new ProgressTask.OnTaskDismissListener() {
         @Override
         public void onDismissed(ProgressTask task) {
            // Runs after the background render; the sliders and option bar always refresh, while
            // the block below runs only for a newly selected filter.
            sliderPanel.showFilter(getPageTitle(), filter, showFirstTime);
            filterListView.setImageFilter(filter);

            if (showFirstTime) {
               // The preset grid stays visible only while the filter is interactive.
               gridContainer.setVisibility(filter.isInteractive() ? View.VISIBLE : View.GONE);
               gridContainer.postInvalidate();
               intensityControl.onFilterChanged(filter);

               String category = filter.getCategory();
               if (category != null) {
                  new ToastHelper(getContext2()).showMessage(category);
               }

               // For filters with bit 0x100 in getOrder, the scale is reset again 100 ms later,
               // after the render; selectFilter already reset it once before rendering.
               if ((filter.getOrder() & 0x100) != 0) {
                  getPhotoView().postDelayed(resetScale, 100);
               }
            }
         }
      });
      executor.runInBackground(new Runnable() {
         @Override
         public void run() {
            try {
               // setFilter runs off the UI thread; each failure type is passed to replaceOp with
               // its own code, 25, 26 or 39.
               getPhotoView().setFilter(filter);
            } catch (OutOfMemoryException e) {
               replaceOp(25, null, e);
            } catch (NativeException e) {
               replaceOp(26, null, e);
            } catch (CodedException e) {
               replaceOp(39, null, e);
            }
         }
      });
   }

   private Runnable resetScale = new Runnable() {

      @Override
      public void run() {
         getPhotoView().setScale(0.0f);
      }
   };

   /**
    * Bit 4 enables the overlay, otherwise bit 8 disables it, so 4 wins when both are set; bit 1
    * refreshes the option bar and bit 2 re-renders and enables the right button. For flags 6 the
    * overlay is enabled, the image re-renders and the button turns on.
    */
   private void applyOptionFlags(int flags) {
      if ((flags & 4) != 0) {
         getPhotoView().setOverlayObjectEnabled(true);
      } else if ((flags & 8) != 0) {
         getPhotoView().setOverlayObjectEnabled(false);
      }
      if ((flags & 1) != 0) {
         filterListView.setImageFilter(currentFilter);
      }
      if ((flags & 2) != 0) {
         applyFilter(currentFilter, false);
         setRightButtonEnabled2(true);
      }
   }

   private void selectFilter(int itemId) {
      BaseFilter filter = filters[itemId];
      // Selecting the filter that is already current does nothing, so repeated taps do not reset
      // it.
      if (filter != currentFilter) {
         if (currentFilter != null) {
            currentFilter.reset();
         }
         currentFilter = filter;
         // Bit 2 of getOrder gives filter mode 2 with the right button enabled at once, bit 4
         // gives mode 3, and any other filter gets mode 1. Bit 2 is checked first, so it wins when
         // both are set.
         if ((currentFilter.getOrder() & 2) != 0) {
            getPhotoView().setFilterMode(2);
            getPhotoView().setFilterBrushMode(1);
            intensityControl.loadFilterState(2, getPageTitle() + "." + currentFilter.getName());
            setRightButtonEnabled2(true);
         } else if ((currentFilter.getOrder() & 4) != 0) {
            getPhotoView().setFilterMode(3);
            getPhotoView().setFilterBrushMode(1);
            intensityControl.loadFilterState(3, getPageTitle() + "." + currentFilter.getName());
            setRightButtonEnabled2(false);
         } else {
            getPhotoView().setFilterMode(1);
            getPhotoView().setFilterBrushMode(1);
            intensityControl.loadFilterState(1, getPageTitle() + "." + currentFilter.getName());
            setRightButtonEnabled2(false);
         }
         // Bit 0x80 of getOrder sets the photo view's filter flag.
         getPhotoView().setFilterFlag((currentFilter.getOrder() & 0x80) != 0);
         if ((currentFilter.getOrder() & 0x100) != 0) {
            getPhotoView().setScale(0.0f);
         }
         getPhotoView().resetFilter();
         // Reset happens before notifyValueChanged, so sizing applies to clean state before the
         // control panel is built from it.
         currentFilter.reset();
         // Gives the freshly reset filter the bitmap size before its control panel is created and
         // installed as an enabled overlay.
         currentFilter.notifyValueChanged(getPhotoView().getBitmapWidth(), getPhotoView().getBitmapHeight());
         getPhotoView().setOverlayObject(currentFilter.createControlPanel(getContext2()));
         getPhotoView().setOverlayObjectEnabled(true);
         // showFirstTime true makes the dismiss step also update the grid, brush toolbar and toast
         // for the new filter.
         applyFilter(currentFilter, true);
      }
   }

   private void applyZoom() {
      // Only filters with bit 1 react, enabling the right button exactly when the filter reports
      // changes.
      if ((currentFilter.getOrder() & 1) != 0) {
         setRightButtonEnabled2(currentFilter.hasChanges());
      }
   }

   private void updateVisibilityFor(int value) {
      // For filters with bit 4, the right button follows the event value: 0 disables it and 3
      // enables it.
      if ((currentFilter.getOrder() & 4) != 0) {
         setRightButtonEnabled2(value > 0);
         intensityControl.refreshUi();
      }
   }

   @Override
   public void onEditableChanged(boolean enabled) {
      super.onEditableChanged(enabled);

      // The grid must leave its current parent before being added to another, since an Android
      // view can have only one parent.
      WidgetUtils.detachFromParent(buttonGrid);

      if (enabled) {
         primaryContainer.setVisibility(View.VISIBLE);
         secondaryContainer.setVisibility(View.GONE);
         gridContainer.addView(buttonGrid);
      } else {
         primaryContainer.setVisibility(View.GONE);
         secondaryContainer.setVisibility(View.VISIBLE);
         secondaryContainer.addView(buttonGrid);
      }
      buttonGrid.layoutViews(enabled);
   }

   @Override
   public void onChanged(ChangeEvent event) {
      super.onChanged(event);
      switch (event.type) {
         case 1:
            // Sets the buttons and title, hides the sliders and selects filter 0; selectFilter
            // skips this if filter 0 is already current.
            setButtonStates(true, true);
            setTitle(LocaleManager.getString2(getContext2(), 499), getPhotoView().getImageInfo().getName());
            sliderPanel.hideAll();
            selectFilter(0);
            break;

         case 2:
            // Clearing currentFilter lets the next type 1 event select filter 0 again.
            currentFilter = null;
            sliderPanel.hideAll();
            break;

         case 5:
            setZoom(event.argInt);
            break;

         case 7:
            applyZoom();
            break;

         case 10:
            updateVisibilityFor(event.argInt);
            break;

         case 12:
            // The current bitmap's size is passed to getCombinedValue, and the result is handled
            // as option flags.
            Bitmap bitmap = getPhotoView().getBitmap();
            applyOptionFlags(currentFilter.getCombinedValue(bitmap.getWidth(), bitmap.getHeight()));
            break;

         case 21:
            // Only filters that report requiresRecompute take the event's int[] as pending values
            // and re-render.
            if (currentFilter != null && currentFilter.requiresRecompute()) {
               currentFilter.setPendingValues((int[])event.argObject);
               applyFilter(currentFilter, false);
            }
            break;

         default:
            break;
      }
   }

   @Override
   public boolean onBackPressed() {
      // A non-interactive filter consumes the back press by returning to filter 0. When compare is
      // active, the switch waits for the DoNotShowAgainDialog callback; with no filter, or an
      // interactive one, the base class decides.
      if (currentFilter != null && !currentFilter.isInteractive()) {
         if (isCompareActive()) {
            DoNotShowAgainDialog.showMenu((BaseActivity)getContext2(), currentFilter.getDescription(), new Runnable() {
               @Override
               public void run() {
                  selectFilter(0);
               }
            }, getPageTitle() + "." + currentFilter.getName());
            return true;
         } else {
            selectFilter(0);
            return true;
         }
      } else {
         return super.onBackPressed();
      }
   }
}

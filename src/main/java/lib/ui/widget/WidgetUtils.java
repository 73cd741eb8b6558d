/*
 * Static helpers for building and adjusting Android views, dialogs and input fields across API
 * levels, plus a touch listener that repeats clicks while a view is held down. Several methods
 * read theme attributes and fall back to fixed dp sizes when the theme gives nothing usable. The
 * dialog helpers copy window flags from the host Activity, so they must run after the dialog has a
 * window. RepeatClickListener keeps its pressed view and pending task on a Handler, so one
 * instance should serve one gesture at a time.
 */
package lib.ui.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.activity.BaseActivity;
import lib.log.Logger;
import lib.storage.ScreenUtils;
import app.locale.LocaleManager;

import com.iuarshi.android.photo.editor.R;

/**
 * Utilities method according to widget
 */
public class WidgetUtils {

  /**
   * The size is taken as raw pixels, so no scaled-density conversion is applied.
   */
  public static void setTextSizePx(TextView tv, int size) {
    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
  }

  @SuppressWarnings("deprecation")
  public static void setTextAppearanceCompat(TextView tv, int resId) {
    // Before API 23 only the Context-taking overload exists.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      tv.setTextAppearance(tv.getContext(), resId);
    } else {
      tv.setTextAppearance(resId);
    }
  }

  @SuppressWarnings("deprecation")
  public static void setBackgroundCompat(View v, Drawable d) {
    // Below API 16 setBackground is absent, and the catch covers devices that report 16 or higher
    // but still lack the method.
    if (Build.VERSION.SDK_INT < 16) {
      v.setBackgroundDrawable(d);
    } else {
      try {
        v.setBackground(d);
      } catch (NoSuchMethodError err) {
        v.setBackgroundDrawable(d);
      }
    }
  }

  /**
   * <p>Set if there is need to display fast scroller.</p>
   *
   * @param listView The list view
   * @param enabled  True if there is a need for a fast scroller
   */
  public static void setFastScrollEnabledCompat(AbsListView listView, boolean enabled) {
    listView.setFastScrollEnabled(enabled);
  }

  /**
   * Forces software rendering only when the view is hardware accelerated; non-accelerated views
   * keep their current layer type.
   */
  public static void useSoftwareLayerIfAccelerated(View view) {
    boolean accel = view.isHardwareAccelerated();
    Logger.debug(view.getClass(), "onAttachedToWindow: isHardwareAccelerated=" + accel);
    if (accel) {
      view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
      Logger.debug(view.getClass(), "onAttachedToWindow: use LAYER_TYPE_SOFTWARE");
    }
  }

  /**
   * Get new instance of AppCompatButton
   */
  public static Button newButton(@NonNull Context c) {
    return new AppCompatButton(c);
  }

  /**
   * Get new instance of AppCompatCheckBox
   */
  public static CheckBox newCheckBox(@NonNull Context c) {
    return new AppCompatCheckBox(c);
  }

  /**
   * Get new instance of AppCompatRadioButton
   */
  public static RadioButton newRadioButton(@NonNull Context c) {
    return new AppCompatRadioButton(c);
  }

  /**
   * Get new instance of AppCompatEditText
   */
  public static EditText newEditText(@NonNull Context c) {
    return new AppCompatEditText(c);
  }

  /**
   * Reads dropdownListPreferredItemHeight from the context theme; a missing attribute, a
   * non-positive size or any exception falls back to 48dp.
   */
  public static int getDropdownItemHeight(@NonNull Context c) {
    int height = 0;
    try {
      TypedArray a = c.getTheme().obtainStyledAttributes(new int[]{R.attr.dropdownListPreferredItemHeight});
      height = a.getDimensionPixelSize(0, 0);
      a.recycle();
    } catch (Throwable e) {
      e.printStackTrace();
      height = 0;
    }
    if (height <= 0) {
      height = LocaleManager.dpToPx(c, 48);
    }
    return height;
  }

  /**
   * Reads minHeight from the LWidget_Button style and never returns less than 40dp; for example, a
   * style value of 72px on a density where 40dp is 80px yields 80.
   */
  public static int getMinButtonHeight(Context c) {
    int height = 0;
    try {
      TypedArray a = c.getTheme()
              .obtainStyledAttributes(R.style.LWidget_Button, new int[]{android.R.attr.minHeight});
      height = a.getDimensionPixelSize(0, 0);
      a.recycle();
    } catch (Throwable e) {
      e.printStackTrace();
      height = 0;
    }
    return Math.max(height, LocaleManager.dpToPx(c, 40));
  }

  /**
   * setScrollBarSize exists only from API 29, so older devices keep the default scroll bar width.
   */
  public static void setThinScrollBar(HorizontalScrollView scrollView) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      scrollView.setScrollBarSize(LocaleManager.dpToPx(scrollView.getContext(), 4));
    }
  }

  public static void setThinScrollBar(RecyclerView recyclerView) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      recyclerView.setScrollBarSize(LocaleManager.dpToPx(recyclerView.getContext(), 4));
    }
  }

  @SuppressLint("ClickableViewAccessibility")
  public static void preventScrollInterception(final EditText et, final ScrollView sv) {
    // Ignores the ScrollView argument and works through the EditText's parent chain, since
    // requestDisallowInterceptTouchEvent is passed up to every ancestor.
    et.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {
        // Every event re-asserts the request, so scrolling ancestors cannot steal a drag that
        // started inside the text field.
        view.getParent().requestDisallowInterceptTouchEvent(true);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
          case MotionEvent.ACTION_UP:
            view.getParent().requestDisallowInterceptTouchEvent(false);
            break;
        }
        // Returning false lets the EditText still handle the event for cursor placement and its
        // own scrolling.
        return false;
      }
    });
  }

  /**
   * Move cursor to end later
   */
  public static void moveCursorToEndLater(@NonNull final EditText et) {
    // Posting to the view's queue defers the move until pending work such as a setText has run, so
    // the length read is current.
    et.post(new Runnable() {
      @Override
      public void run() {
        moveCursorToEnd(et);
      }
    });
  }

  /**
   * Move cursor to end
   */
  public static void moveCursorToEnd(@NonNull EditText et) {
    et.setSelection(et.length());
  }

  /**
   * Only ever turns hardware acceleration on for the dialog; a non-Activity context or an
   * unaccelerated Activity leaves the dialog unchanged.
   */
  public static void copyActivityFlagToDialog(Context context, Dialog dialog) {
    if (context instanceof Activity) {
      Activity a = (Activity) context;
      int flags = a.getWindow().getAttributes().flags;
      if ((flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
              != 0) {
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
      }
    }
  }

  /**
   * When ScreenUtils.isFullscreenSyncEnabled(true) returns true, the dialog mirrors the Activity's
   * FLAG_FULLSCREEN; otherwise the dialog is always made fullscreen.
   */
  public static void syncFullscreenFlag(Context context, Dialog dialog) {
    boolean fullscreen = true;
    if (ScreenUtils.isFullscreenSyncEnabled(true)) {
      try {
        int flags = ((Activity) context).getWindow().getAttributes().flags;
        fullscreen = ((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
      } catch (Throwable e) {
        e.printStackTrace();
        fullscreen = false;
      }
      if (fullscreen) {
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      } else {
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      }
    } else {
      dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
  }

  public static boolean copyToClipboard(Context context, @NonNull String label, @NonNull String text) {
    ClipboardManager clipboard = (ClipboardManager)
            context.getSystemService(Context.CLIPBOARD_SERVICE);
    // Reports failure instead of throwing when the clipboard service is unavailable.
    if (clipboard == null) {
      return false;
    }
    ClipData clip = ClipData.newPlainText(label, text);
    clipboard.setPrimaryClip(clip);
    return true;
  }

  /**
   * Returns the same view so callers can detach and re-add in one expression; a parent that is not
   * a ViewGroup throws ClassCastException, which is caught and leaves the view attached.
   */
  public static View detachFromParent(View view) {
    try {
      ViewGroup parent = (ViewGroup) view.getParent();
      if (parent != null) {
        parent.removeView(view);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return view;
  }

  /**
   * Hide soft keyboard
   */
  public static void hideSoftKeyboard(EditText editText) {
    // Any failure, such as a missing service, is logged and the keyboard state is left as is.
    try {
      InputMethodManager imm = (InputMethodManager)
              editText.getContext()
                      .getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Try to get int value from edit text
   */
  public static int parseIntOrDefault(EditText et, int defValue) {
    // Text is trimmed before parsing, so "  42 " gives 42, while empty, non-numeric or
    // out-of-range text returns defValue.
    int num = defValue;
    try {
      num = Integer.parseInt(et.getText().toString().trim());
    } catch (Exception e) {
      e.printStackTrace();
    }
    return num;
  }

  /**
   * Try to get long value from edit text
   */
  public static long parseLongOrDefault(EditText et, long defValue) {
    long num = defValue;
    try {
      num = Long.parseLong(et.getText().toString().trim());
    } catch (Exception e) {
      e.printStackTrace();
    }
    return num;
  }

  /**
   * Try to get float value from edit text
   */
  public static float parseFloatOrDefault(EditText et, float defaultValue) {
    float num = defaultValue;
    try {
      num = Float.parseFloat(et.getText().toString().trim());
    } catch (Exception e) {
      e.printStackTrace();
    }
    return num;
  }

  /**
   * Registers the dismissible with the hosting BaseActivity's lifecycle helper; null arguments and
   * contexts that resolve to no BaseActivity are ignored.
   */
  public static void applyToActivityHost(Context context, Dismissible dismissible, boolean act) {
    if (context == null || dismissible == null) {
      return;
    }
    if (context instanceof BaseActivity) {
      ((BaseActivity) context).getLifecycleHelper().register(dismissible, act);
    } else if (context instanceof ContextThemeWrapper) {
      // Unwraps one ContextThemeWrapper level, which covers themed contexts built around an
      // Activity.
      Context from = ((ContextThemeWrapper) context).getBaseContext();
      if (from instanceof BaseActivity) {
        ((BaseActivity) from).getLifecycleHelper().register(dismissible, act);
      }
    }
  }

  /**
   * Shows the hint as a short toast placed next to the anchor view,
   * or at the bottom of the screen when the anchor is in the lower part.
   */
  public static void showTooltip(View anchor, String hint) {
    // pos receives the anchor's top-left corner on screen and rect the visible window frame, which
    // excludes system bars.
    if (anchor == null || hint == null || hint.isEmpty()) return;
    int[] pos = new int[2];
    Rect rect = new Rect();
    anchor.getLocationOnScreen(pos);
    anchor.getWindowVisibleDisplayFrame(rect);
    Context context = anchor.getContext();
    int anchorWidth = anchor.getWidth();
    int anchorHeight = anchor.getHeight();
    int anchorMidY = pos[1] + anchorHeight / 2;
    int midX = pos[0] + (anchorWidth / 2);
    // In LTR, midX becomes the distance from the right edge because Gravity.END measures x from
    // there; a screen 1080 wide with an anchor at x=100 and width 80 gives 1080 - 140 = 940.
    if (ViewCompat.getLayoutDirection(anchor) == ViewCompat.LAYOUT_DIRECTION_LTR) {
      midX = ScreenUtils.getScreenWidth(context) - midX;
    }
    Toast toast = Toast.makeText(context, hint, Toast.LENGTH_SHORT);
    // An anchor whose vertical center lies above the visible frame height gets the toast just
    // below it, offset by rect.top to account for the status bar.
    if (anchorMidY < rect.height()) {
      toast.setGravity(Gravity.TOP | Gravity.END, midX, pos[1] + anchorHeight - rect.top);
    } else {
      // Otherwise the toast is centered at the bottom, lifted by the anchor's height.
      toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, anchorHeight);
    }
    toast.show();
  }


  /**
   * Fires the click listener once on press, then repeatedly while the touch stays down, until the
   * gesture ends.
   */
  public static class RepeatClickListener implements View.OnTouchListener {

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the listener,
     * normally the main thread.
     */
    private Handler handler = new Handler();

    private int initialDelay;
    private final int repeatInterval;
    private View pressedView;

    private final View.OnClickListener clickListener;

    public RepeatClickListener(int initialDelay, int repeatInterval, View.OnClickListener clickListener) {
      if (clickListener == null)
        throw new IllegalArgumentException("null runnable");
      if (initialDelay < 0 || repeatInterval < 0)
        throw new IllegalArgumentException("negative interval");

      this.initialDelay = initialDelay;
      this.repeatInterval = repeatInterval;
      this.clickListener = clickListener;
    }

    private Runnable repeatTask = new Runnable() {
      public void run() {
        if (pressedView != null) {
          // Reposting before calling onClick keeps the schedule fixed from each run's start; with
          // a 400 ms delay and a 100 ms interval, clicks fire at 0, 400, 500, 600 ms and so on.
          handler.postDelayed(this, repeatInterval);
          clickListener.onClick(pressedView);
        }
      }
    };

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
      switch (motionEvent.getAction()) {
        case MotionEvent.ACTION_DOWN:
          // Clearing any pending task first stops a second ACTION_DOWN from starting a parallel
          // repeat chain.
          handler.removeCallbacks(repeatTask);
          handler.postDelayed(repeatTask, initialDelay);
          pressedView = view;
          pressedView.setPressed(true);

          // The first click fires immediately, so a quick tap produces exactly one click.
          clickListener.onClick(view);
          return true;

        // Clearing pressedView also stops a task that has already been dequeued, since repeatTask
        // checks it before reposting.
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          handler.removeCallbacks(repeatTask);
          if (pressedView != null) {
            pressedView.setPressed(false);
            pressedView = null;
          }
          return true;
      }

      // Unhandled actions such as ACTION_MOVE return false and do not stop the repeating.
      return false;
    }

  }

}

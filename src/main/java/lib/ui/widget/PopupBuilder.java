/*
 * Builds and shows a themed modal dialog with an optional title, message, help icon, up to three
 * buttons, and either a caller-supplied view or a single-choice list. The builder only records
 * settings until show(), which creates a private PopupDialog, copies every setting into it, shows
 * it and keeps it so later button and visibility changes reach the live window. Button clicks,
 * item picks, cancel and dismiss events flow back from the dialog through the builder's listener
 * fields. Window size is recalculated from the stored limits both when sizes are set and on each
 * isModal() call.
 */
package lib.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import app.locale.LocaleManager;
import lib.log.Logger;
import lib.storage.ScreenUtils;

import com.iuarshi.android.photo.editor.R;

/**
 * Button slots are indexed 0 to 2 throughout; any other index is silently ignored by the
 * per-button setters.
 */
public class PopupBuilder implements Dismissible {

	protected Context context = null;
	protected ButtonListener buttonListener = null;
	protected HelpListener helpListener = null;
	protected BackListener backListener = null;
	protected CancelListener cancelListener = null;
	protected DismissListener dismissListener = null;
	protected ItemSelectListener itemListener = null;
	protected CloseListener closeListener = null;
	protected CharSequence title = null;
	protected CharSequence message = null;
	/**
	 * Applied to the message text only, not to the title or the custom view.
	 */
	protected int gravity = 0;
	/**
	 * A null label hides that button slot entirely when the dialog is built; the visible and
	 * enabled flags only matter for slots with a label.
	 */
	protected String buttonLabels[] = null;
	protected boolean buttonVisible[] = null;
	protected boolean buttonEnabled[] = null;
	protected View customView = null;
	/**
	 * 0 removes the custom panel margins, 2 uses the large padding, and any other value uses the
	 * standard padding.
	 */
	protected int paddingMode = 1;
	/**
	 * Limits in dp; 0 means no limit, so the dialog wraps its content unless a percent size is
	 * set.
	 */
	protected int maxWidth = 0;
	protected int maxHeight = 0;
	/**
	 * 0 sizes the dialog from maxWidth, a negative value makes it fill the parent, and a positive
	 * value is a percentage of a bucketed screen width.
	 */
	protected int widthPercent = 0;
	protected int heightPercent = 0;
	protected boolean lightTheme = false;
	protected boolean cancelable = true;
	protected String items[] = null;
	protected boolean checkedItems[] = null;
	/**
	 * Index of the checked row in the choice list, or -1 for none; updated by each row click.
	 */
	protected int selectedItem = -1;
	protected int defaultButton = -1;
	/**
	 * Set only after a successful show(), and cleared by dismiss2(), so the live-update setters do
	 * nothing before showing or after dismissing.
	 */
	private PopupDialog dialog = null;
	private DismissManager dismissObserver = null;

	public interface ButtonListener {
		void onButtonClick(PopupBuilder b, int bi);
	}

	public interface HelpListener {
		void onHelp();
	}

	public interface BackListener {
		boolean onBackRequested();
	}

	public interface CancelListener {
		void onCancel2(PopupBuilder b);
	}

	public interface DismissListener {
		void onDismiss2(PopupBuilder b);
	}

	public interface ItemSelectListener {
		void onItemSelected(PopupBuilder b, int i);
	}

	public interface CloseListener {
		void onClose();
	}

	/**
	 * Buttons start without labels, so none appear until setButtonText gives them one; the theme
	 * follows the app's current light or dark setting.
	 */
	public PopupBuilder(Context context) {
		this.context = context;
		gravity = Gravity.LEFT;
		buttonLabels = new String[3];
		buttonVisible = new boolean[3];
		buttonEnabled = new boolean[3];
		for (int i = 0; i < 3; ++i) {
			buttonLabels [i] = null;
			buttonVisible [i] = true;
			buttonEnabled [i] = true;
		}
		lightTheme = LocaleManager.isLightTheme(this.context);
	}

	public PopupBuilder(Context context, boolean lightTheme) {
		this(context);
		this.lightTheme = lightTheme;
	}

	/**
	 * Gives callers a context with the same dialog theme the popup uses, so custom views inflated
	 * from it match the popup's styling.
	 */
	public Context createContext() {
		return (new ContextThemeWrapper(context, (lightTheme ? R.style.LTheme_Dialog_Light : R.style.LTheme_Dialog)));
	}

	public void setMaxSize(int maxWidth, int maxHeight) {
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
	}

	public void setPercentSize(int widthPercent, int heightPercent) {
		this.widthPercent = widthPercent;
		this.heightPercent = heightPercent;
	}

	public void setTitleAndMessage(CharSequence title, CharSequence message) {
		this.title = title;
		this.message = message;
	}

	public void setGravity(int gravity) {
		this.gravity = gravity;
	}

	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}

	public void setButtonText(int which, String title) {
		if (which < 0 || which > 2) return;
		buttonLabels [which] = title;
	}

	/**
	 * Updates the stored flag for the next show() and, when a dialog is already showing, the live
	 * button too.
	 */
	public void setButtonVisible(int which, boolean visible) {
		if (which < 0 || which > 2) return;
		buttonVisible [which] = visible;
		if (dialog != null) {
			dialog.setButtonVisible(which, visible);
		}
	}

	public void setButtonEnabled(int which, boolean enabled) {
		if (which < 0 || which > 2) return;
		buttonEnabled [which] = enabled;
		if (dialog != null) {
			dialog.setButtonEnabled(which, enabled);
		}
	}

	/**
	 * Every row starts enabled; the array is sized to the items, so a null items array throws
	 * here.
	 */
	public void setItems(String items[]) {
		this.items = items;
		this.checkedItems = new boolean[this.items.length];
		for (int i = 0; i < this.checkedItems.length; i++) {
			this.checkedItems[i] = true;
		}
	}

	/**
	 * The button that takes the focus when the popup shows, so the enter key presses it.
	 */
	public void setDefaultButton(int which) {
		defaultButton = which;
	}

	public void setSelectedItem(int index) {
		this.selectedItem = index;
	}

	public void setButtonListener(ButtonListener listener) {
		buttonListener = listener;
	}

	public void setHelpListener(HelpListener listener) {
		helpListener = listener;
	}

	public void setBackListener(BackListener listener) {
		backListener = listener;
	}

	public void setDismissListener(DismissListener listener) {
		dismissListener = listener;
	}

	public void setItemListener(ItemSelectListener listener) {
		itemListener = listener;
	}

	public void setCloseListener(CloseListener listener) {
		closeListener = listener;
	}

	public void setCustomView(View view) {
		customView = view;
	}

	public void setPaddingMode(int mode) {
		paddingMode = mode;
	}

	/**
	 * Each call builds a new PopupDialog from the current settings; the previous dialog reference
	 * is replaced only if this show succeeds.
	 */
	public void show() {
		PopupDialog dialog = new PopupDialog(context, lightTheme);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setMessageGravity(gravity);
		// A list with no labelled buttons would have no button to close it, so the third slot gets
		// a Cancel label; this writes into the builder's own arrays, so it stays set for later
		// calls.
		if (items != null && buttonLabels[0] == null && buttonLabels[1] == null && buttonLabels[2] == null) {
			buttonLabels[2] = "Cancel";
			buttonVisible[2] = true;
			buttonEnabled[2] = true;
		}
		dialog.setButtons(buttonLabels, buttonVisible, buttonEnabled, onButtonClickListener);
		// Runs before show(); with the default of -1 the call does nothing and the dialog keeps
		// its own default focus.
		dialog.focusButton(defaultButton);
		dialog.setHelpListener(helpListener);
		dialog.setBackListener(backListener);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(onCancelListener);
		dialog.setOnDismissListener(onDismissListener);
		if (items != null) {
			dialog.setCustomView(createChoiceList(context, items, checkedItems, selectedItem, onItemClickListener));
			dialog.setWidthRatio(0.80f);
			// List popups are capped at 420 dp wide, and with the 0.80 ratio set above a 400 dp
			// wide screen gives min(420, 320) = 320 dp.
			dialog.setSizes(420, maxHeight, widthPercent, heightPercent);
		} else {
			dialog.setCustomView(customView);
			dialog.setSizes(maxWidth, maxHeight, widthPercent, heightPercent);
		}
		dialog.applyPaddingMode(paddingMode);
		// If show() throws, the failure is only logged, the new dialog is dropped and this.dialog
		// keeps its earlier value.
		try {
			dialog.show();
		} catch (Throwable e) {
			e.printStackTrace();
			return;
		}
		this.dialog = dialog;
		WidgetUtils.applyToActivityHost(context, this, false);
	}

	/**
	 * Hiding keeps the dialog object, so it can be shown again with its state intact; each re-show
	 * repeats the host adjustment that show() makes.
	 */
	public void setVisible(boolean visible) {
		if (dialog != null) {
			if (visible) {
				dialog.show();
				WidgetUtils.applyToActivityHost(context, this, false);
			} else {
				dialog.hide();
			}
		}
	}

	/**
	 * Dialog.dismiss() fires the dismiss listener registered in show(), which notifies
	 * dismissListener and unregisters from the DismissManager; the reference is cleared even if
	 * dismiss throws.
	 */
	public void dismiss2() {
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			dialog = null;
		}
	}

	@Override
	public void setDismissManager(DismissManager observer) {
		dismissObserver = observer;
	}

	@Override
	public boolean isModal() {
		if (dialog != null) {
			dialog.refresh();
		}
		if (closeListener != null) {
			try {
				closeListener.onClose();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	@Override
	public void dismiss() {
		dismiss2();
	}

	/**
	 * The dialog does not close itself on a button press, so the ButtonListener must call
	 * dismiss() when a press should close the popup.
	 */
	private DialogInterface.OnClickListener onButtonClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (buttonListener != null) {
				buttonListener.onButtonClick(PopupBuilder.this, which);
			}
		}
	};

	private DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			if (cancelListener != null) {
				cancelListener.onCancel2(PopupBuilder.this);
			}
		}
	};

	/**
	 * A failing DismissListener is only logged, so the DismissManager is still unregistered
	 * afterwards.
	 */
	private DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			if (dismissListener != null) {
				try {
					dismissListener.onDismiss2(PopupBuilder.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (dismissObserver != null) {
				dismissObserver.unregister(PopupBuilder.this);
			}
		}
	};

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {

			// Recorded at once so the builder's state is current even before the listener runs.
			selectedItem = position;

            (new Handler()).post(new Runnable() {
				@Override
				public void run() {
					if (itemListener != null) {
						itemListener.onItemSelected(PopupBuilder.this, position);
					}
				}
			});
		}
	};

	/**
	 * Builds a single-choice list of radio rows; rows whose checkedItems entry is false are shown
	 * disabled and cannot be clicked.
	 */
	public static ListView createChoiceList(Context context, String items[], boolean checkedItems[], final int selected, AdapterView.OnItemClickListener clickListener) {
		final ListView listView = new ListView(context);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setItemsCanFocus(false);
		listView.setDrawSelectorOnTop(false);
		listView.setBackgroundColor(Color.TRANSPARENT);
		listView.setSelector(new StateListDrawable());
		listView.setDivider(new ColorDrawable(LocaleManager.getColor(context, android.R.color.transparent)));
		listView.setDividerHeight(0);
		listView.setCacheColorHint(0);
		listView.setHorizontalFadingEdgeEnabled(false);
		listView.setVerticalFadingEdgeEnabled(false);
		listView.setAdapter(new ChoiceAdapter(items, checkedItems));
		listView.setOnItemClickListener(clickListener);
		// A negative selected index leaves every row unchecked and skips the scroll.
		if (selected >= 0) {
		    listView.setItemChecked(selected, true);
		    // Visible positions are known only after the first layout, so the scroll is posted to
		    // run after it.
		    listView.post(new Runnable() {
		        @Override
		        public void run() {
			        // Scroll so that the selected item sits near the middle of the visible range
			        int span = Math.max((listView.getLastVisiblePosition() - listView.getFirstVisiblePosition()) / 2, 0);
			        // With rows 0 to 6 visible, span is 3, so selecting row 10 scrolls to row 7;
			        // selecting row 2 clamps the target to row 0.
			        listView.setSelection(Math.max(selected - span, 0));
		        }
		    });
		}
		listView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return listView;
	}

	/**
	 * Null items or flags become empty arrays, so a missing items array shows an empty list rather
	 * than failing.
	 */
	private static class ChoiceAdapter extends BaseAdapter {
		private final String items[];
		private final boolean enabled[];
		public ChoiceAdapter(String items[], boolean checkedItems[]) {
			this.items = (items != null ? items : new String[0]);
			this.enabled = (checkedItems != null ? checkedItems : new boolean[0]);
		}
		@Override
		public int getCount() {
			return items.length;
		}
		@Override
		public Object getItem(int position) {
			return items[position];
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public boolean isEnabled(int position) {
			// Positions past the end of the flags array count as enabled, so a flags array shorter
			// than the items leaves the extra rows clickable.
			return (position < 0 || position >= enabled.length || enabled[position]);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	        // Recycled rows are reused as they are; only the label and the enabled state are
	        // refreshed for the new position.
	        LCheckableRelativeLayout view = (LCheckableRelativeLayout)convertView;
	        if (view == null) {
	            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            view = (LCheckableRelativeLayout)inflater.inflate(R.layout.widget_popup_list_radio, null);
	            view.setCheckableId(R.id.radio);
	            view.setBackgroundResource(R.drawable.widget_item_bg);
	        }
	        RadioButton radio = (RadioButton)view.findViewById(R.id.radio);
	        radio.setText((String)getItem(position));
	        view.setEnabled(isEnabled(position));
	        return view;
		}
	}

	private static class PopupDialog extends Dialog {

		/**
		 * Maps button slots 0, 1 and 2 to the view ids in the dialog layout.
		 */
		private static int buttonIds[] = {R.id.button1, R.id.button2, R.id.button3};

		private LinearLayout contentView = null;
		private LinearLayout topPanel = null;
		private LinearLayout contentPanel = null;
		private LinearLayout bottomPanel = null;
		private TextView titleView = null;
		private TextView messageView = null;
		private FrameLayout customPanel = null;
		private BackListener backListener = null;

		public PopupDialog(Context context, boolean lightTheme) {
			super(context, lightTheme ? R.style.LTheme_Dialog_Light : R.style.LTheme_Dialog);
			// The panels are looked up once here, so the inflated layout must contain every id
			// used below.
			contentView = (LinearLayout)((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.widget_dialog, null);
			topPanel = (LinearLayout)contentView.findViewById(R.id.topPanel);
			contentPanel = (LinearLayout)contentView.findViewById(R.id.contentPanel);
			bottomPanel = (LinearLayout)contentView.findViewById(R.id.bottomPanel);
			titleView = (TextView)topPanel.findViewById(R.id.title);
			messageView = (TextView)contentPanel.findViewById(R.id.message);
			customPanel = (FrameLayout)contentPanel.findViewById(R.id.custom);
			setContentView(contentView);
			WidgetUtils.copyActivityFlagToDialog(context, this);
			WidgetUtils.syncFullscreenFlag(context, this);
			// Registered once per dialog so the middle-button width adjustment runs on every later
			// layout pass.
			addLayoutListener();
		}

		/**
		 * Resolves each dimension to wrap, fill or a dp size in three ways: with no percent set it
		 * uses the max size capped at a ratio of the screen, with a negative percent it fills, and
		 * otherwise it takes a percentage of a screen size clamped to 720 or 600 dp steps.
		 */
		private void applyWindowSize(Context context) {
			final int SCREEN_LAYOUT_MIN_SCREEN_WIDTH_600DP = 600;
			final int SCREEN_LAYOUT_MIN_SCREEN_WIDTH_720DP = 720;
			final int widthScreen = ScreenUtils.getScreenWidthDp(context);
			final int heightScreen = ScreenUtils.getScreenHeightDp(context);
			int widthDialog = 0;
			int heightDialog = 0;
			// widthDialog 0 = WRAP_CONTENT, positive=width limit in dp, negative=MATCH_PARENT
			if (widthPercent == 0) {
				// Limit the dialog width to around 96% of the screen.
				if (maxWidth > 0) {
					widthDialog = (int)Math.min(maxWidth, widthScreen * widthRatio);
				}
			} else if (widthPercent < 0) {
				widthDialog = -1;
			} else {
				// For example an 800 dp wide screen uses 720 dp, so with ratio 0.96 and 50 percent
				// the width is 720 * 0.96 * 50 / 100 = 345.6, truncated to 345 dp; percentages
				// above 100 count as 100.
				widthDialog = (int)(
					((widthScreen >= SCREEN_LAYOUT_MIN_SCREEN_WIDTH_720DP)
					? SCREEN_LAYOUT_MIN_SCREEN_WIDTH_720DP
					: ((widthScreen >= SCREEN_LAYOUT_MIN_SCREEN_WIDTH_600DP)
					? SCREEN_LAYOUT_MIN_SCREEN_WIDTH_600DP
					: widthScreen)
					) * widthRatio * Math.min(widthPercent, 100) / 100);
			}
			// heightDialog 0 = WRAP_CONTENT, positive=height limit in dp, negative=MATCH_PARENT
			if (heightPercent == 0) {
				// Limit the dialog height to around 96% of the screen.
				if (maxHeight > 0) {
					heightDialog = (int)Math.min(maxHeight, heightScreen * heightRatio);
				}
			} else if (heightPercent < 0) {
				heightDialog = -1;
			} else {
				// The height base uses the same 720 and 600 dp steps, so a 650 dp tall screen
				// gives 600 * 0.96 * heightPercent / 100.
				heightDialog = (int)(
					((heightScreen < SCREEN_LAYOUT_MIN_SCREEN_WIDTH_720DP)
					? (((heightScreen >= SCREEN_LAYOUT_MIN_SCREEN_WIDTH_600DP)
					? SCREEN_LAYOUT_MIN_SCREEN_WIDTH_600DP
					: heightScreen))
					: SCREEN_LAYOUT_MIN_SCREEN_WIDTH_720DP) * heightRatio * Math.min(heightPercent, 100) / 100);
			}
			Logger.log(PopupBuilder.class, "screenSize=" + widthScreen + "x" + heightScreen + ", dialogSize=" + widthDialog + "x" + heightDialog);
			Window window = getWindow();
			WindowManager.LayoutParams params = window.getAttributes();
			// Positive sizes are dp and are converted to pixels here; zero maps to WRAP_CONTENT
			// and negative to MATCH_PARENT.
			if (widthDialog < 0) {
				params.width = WindowManager.LayoutParams.MATCH_PARENT;
			} else if (widthDialog > 0) {
				params.width = LocaleManager.dpToPx(context, widthDialog);
			} else {
				params.width = WindowManager.LayoutParams.WRAP_CONTENT;
			}
			if (heightDialog < 0) {
				params.height = WindowManager.LayoutParams.MATCH_PARENT;
			} else if (heightDialog > 0) {
				params.height = LocaleManager.dpToPx(context, heightDialog);
			} else {
				params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			}
			window.setAttributes(params);
		}

		/**
		 * Default screen fraction used when capping and scaling sizes; setWidthRatio changes only
		 * the width, so the height always uses 0.96.
		 */
		private float widthRatio = 0.96f;
		private float heightRatio = 0.96f;
		private int maxWidth = 0;
		private int maxHeight = 0;
		private int widthPercent = 0;
		private int heightPercent = 0;

		public void setWidthRatio(float value) {
			widthRatio = value;
		}

		/**
		 * Applies the window size at once, and refresh() can apply it again later, for example
		 * after the screen size changes.
		 */
		public void setSizes(int maxWidth, int maxHeight, int widthPercent, int heightPercent) {
			this.maxWidth = maxWidth;
			this.maxHeight = maxHeight;
			this.widthPercent = widthPercent;
			this.heightPercent = heightPercent;
			applyWindowSize(getContext());
		}

		public void refresh() {
			applyWindowSize(getContext());
		}

		@Override
		public void setTitle(CharSequence title) {
			if (title != null) {
				topPanel.setVisibility(View.VISIBLE);
				titleView.setText(title);
			} else {
				topPanel.setVisibility(View.GONE);
			}
		}

		public void setMessage(CharSequence message) {
			if (message != null) {
				messageView.setVisibility(View.VISIBLE);
				messageView.setText(message);
			} else {
				messageView.setVisibility(View.GONE);
			}
		}

		public void setMessageGravity(int gravity) {
			messageView.setGravity(gravity);
		}

		/**
		 * Each labelled slot gets its own click handler carrying its index; every '&' is removed
		 * from the label text, and the whole button row hides when no slot has a label.
		 */
		public void setButtons(String labels[], boolean visible[], boolean enabled[], final DialogInterface.OnClickListener listener) {
			View button = null;
			int count = 0;
			for (int i = 0; i <= 2; ++i) {
				if ((button = bottomPanel.findViewById(buttonIds[i])) != null) {
					if (labels[i] != null) {
						((Button)button).setText(labels[i].replaceAll("&", ""));
						button.setVisibility(visible[i] ? View.VISIBLE : View.GONE);
						button.setEnabled(enabled[i]);
						final int which = i;
						button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								listener.onClick(PopupDialog.this, which);
							}
						});
						++count;
					} else {
						((Button)button).setText("");
						button.setVisibility(View.GONE);
					}
				}
			}
			bottomPanel.setVisibility((count > 0) ? View.VISIBLE : View.GONE);
		}

		private void addLayoutListener() {
			bottomPanel.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					// Skips layout passes where the panel still has no width.
					if ((right - left) > 0) {
						// When the buttons fill the panel, let the middle button take the remaining space
						int width = bottomPanel.getWidth() - bottomPanel.getPaddingLeft() - bottomPanel.getPaddingRight();
						int childCount = bottomPanel.getChildCount();
						int childRight = 0;
						for (int i = 0; i < childCount; ++i) {
							childRight += bottomPanel.getChildAt(i).getWidth();
						}
						if (childRight >= width) {
							View button = null;
							if ((button = bottomPanel.findViewById(buttonIds[1])) != null) {
								LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)button.getLayoutParams();
								// The weight is set only while it is still zero, so the layout
								// change this triggers does not adjust the button again on later
								// passes.
								if (layoutParams.weight == 0.0f) {
									layoutParams.weight = 1.0f;
									button.setLayoutParams(layoutParams);
									Logger.log(getClass(), "BUTTON_ACTION weight fixed");
								}
							}
						}
					}
				}
			});
		}

		public void setButtonVisible(int which, boolean visible) {
			if (which < 0 || which > 2) return;
			View button = bottomPanel.findViewById(buttonIds[which]);
			if (button != null) {
				button.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		}

		/**
		 * Only a button present in the layout can take focus; a hidden button may not accept it.
		 */
		public void focusButton(int which) {
			if (which < 0 || which > 2) return;
			View button = bottomPanel.findViewById(buttonIds[which]);
			if (button != null) {
				button.requestFocus();
			}
		}

		public void setButtonEnabled(int which, boolean enabled) {
			if (which < 0 || which > 2) return;
			View button = bottomPanel.findViewById(buttonIds[which]);
			if (button != null) {
				button.setEnabled(enabled);
			}
		}

		/**
		 * A null listener hides the help icon, so calling this again with null removes an earlier
		 * help action.
		 */
		public void setHelpListener(final HelpListener listener) {
			ImageView helpButton = (ImageView)topPanel.findViewById(R.id.help);
			if (helpButton != null) {
				if (listener != null) {
					helpButton.setVisibility(View.VISIBLE);
					helpButton.setImageDrawable(LocaleManager.getTintedIcon(getContext(), R.drawable.ic_help));
					helpButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							listener.onHelp();
						}
					});
				} else {
					helpButton.setVisibility(View.GONE);
				}
			}
		}

		/**
		 * The view is added each time this is called, so it is called once per dialog; null hides
		 * the empty panel so it takes no space.
		 */
		public void setCustomView(View view) {
			if (view != null) {
				customPanel.setVisibility(View.VISIBLE);
				customPanel.addView(view);
			} else {
				customPanel.setVisibility(View.GONE);
			}
		}

		/**
		 * Only the left, right and top margins change; the bottom margin keeps its layout value.
		 */
		public void applyPaddingMode(int paddingMode) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)customPanel.getLayoutParams();
			if (paddingMode == 0) {
				params.leftMargin = 0;
				params.rightMargin = 0;
				params.topMargin = 0;
			} else if (paddingMode == 2) {
				int p = LocaleManager.getDimensionPx(getContext(), R.dimen.widget_popup_padding_large);
				params.leftMargin = p;
				params.rightMargin = p;
				params.topMargin = p;
			} else {
				int p = LocaleManager.getDimensionPx(getContext(), R.dimen.widget_popup_padding);
				params.leftMargin = p;
				params.rightMargin = p;
				params.topMargin = p;
			}
			customPanel.setLayoutParams(params);
		}

		public void setBackListener(BackListener listener) {
			backListener = listener;
		}

		/**
		 * The back listener can consume the key by returning true; if it returns false or throws,
		 * the dialog falls back to the default back handling, which cancels it when it is
		 * cancelable.
		 */
		@Override
		public void onBackPressed() {
			if (backListener != null) {
				try {
					if (backListener.onBackRequested()) {
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			super.onBackPressed();
		}
	}
}

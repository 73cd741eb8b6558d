/*
 * Builds the emoji strip picker dialog and the small drop-down popups it opens. showEmojiPicker
 * edits a fresh TextStrip copy. The chosen emoji, opacity and spacing live in a HistoryStripView
 * until the confirm button copies them into that copy, which is then passed to onCreated or copied
 * into the existing mask for onUpdated. The private popups change the HistoryStripView or the
 * working copy live while they are open. Category scroll state, opacity, spacing and the
 * keep-aspect flag are saved to AppDatabase under shared emoji keys or keys prefixed with
 * prefName, so the next picker opens where the last one left off.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.widget.Space;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import app.database.AppDatabase;
import app.locale.LocaleManager;
import com.iuarshi.android.photo.editor.R;
import lib.shape.EmojiAdapter;
import lib.shape.TextStrip;
import lib.ui.widget.DropDownPopup;
import lib.ui.widget.LRangeButton;
import lib.ui.widget.LSlider;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.WidgetUtils;

import java.util.ArrayList;
import java.util.List;

public class PopupUtils {
    /**
     * onCreated receives the working strip for a new mask, and onUpdated receives the original
     * mask after it has been updated. Any other dialog button leads to onCancel. Exceptions thrown
     * by these callbacks are swallowed.
     */
    public interface ActionListener {
        void onCancel();

        void onCreated(TextStrip mask);

        void onUpdated(TextStrip mask);
    }

    /**
     * Opacity drop-down: a 0 to 255 slider that reads and writes the strip view's scroll position,
     * which is where showEmojiPicker keeps opacity. Changes apply live while the slider moves.
     */
    private static void showOpacityPopup(final Context context, final HistoryStripView strip, View parent, Button anchor) {
        DropDownPopup popup = new DropDownPopup(context);
        int p6 = LocaleManager.dpToPx(context, 6);
        int w120 = LocaleManager.dpToPx(context, 120);
        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setPadding(p6, p6, p6, p6);
        rootLayout.setGravity(Gravity.CENTER_VERTICAL);
        rootLayout.setOrientation(LinearLayout.HORIZONTAL);
        // The popup is made at least as wide as the picker, so the slider row spans the dialog.
        rootLayout.setMinimumWidth(parent.getWidth());
        LSlider alphaSlider = new LSlider(context);
        alphaSlider.setRange(0, 255);
        alphaSlider.setProgress(strip.getScrollPosition());
        alphaSlider.setOnSliderChangeListener(new LSlider.SliderChangeListener() {
            @Override
            public void onStartTracking(LSlider slider) {
            }

            @Override
            public void onProgressChanged2(LSlider slider, int progress, boolean fromUser) {
                strip.setScrollPosition(progress);
            }

            @Override
            public void onStopTracking(LSlider slider) {
            }

            @Override
            public String formatValue(int progress) {
                return null;
            }
        });

        LRangeButton alphaItem = new LRangeButton(alphaSlider, context);
        alphaItem.setText(LocaleManager.getString(context, 86));
        alphaItem.setMaxWidth(w120);
        // The label keeps its natural width with an 8dp gap after it, and the zero-width slider
        // with weight 1 takes the rest of the row.
        LinearLayout.LayoutParams lpa = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                             ViewGroup.LayoutParams.WRAP_CONTENT);
        lpa.rightMargin = LocaleManager.dpToPx(context, 8);
        rootLayout.addView(alphaItem, lpa);
        rootLayout.addView(alphaSlider, new LinearLayout.LayoutParams(0,
                                                                     ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        popup.setContentView(rootLayout);
        // The x offset moves the popup from the anchor's left edge to the parent's: with the
        // parent at x 40 and the anchor at 160, the offset is -120.
        int[] parentLocation = new int[2], location = new int[2];
        parent.getLocationOnScreen(parentLocation);
        anchor.getLocationOnScreen(location);
        popup.showAligned(anchor, parentLocation[0] - location[0], 0);
    }

    /**
     * Spacing drop-down: a 0 to 100 slider shown as a percentage, seeded from getSelectedPosition
     * and written with setSpacing. The confirm handler reads spacing back through the same
     * getSelectedPosition.
     */
    private static void showSpacingPopup(final Context context, final HistoryStripView strip, View parent, View anchor) {
        DropDownPopup popup = new DropDownPopup(context);
        int p6 = LocaleManager.dpToPx(context, 6);
        int w120 = LocaleManager.dpToPx(context, 120);
        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setPadding(p6, p6, p6, p6);
        rootLayout.setGravity(Gravity.CENTER_VERTICAL);
        rootLayout.setOrientation(LinearLayout.HORIZONTAL);
        rootLayout.setMinimumWidth(parent.getWidth());
        LSlider alphaSlider = new LSlider(context);
        alphaSlider.setRange(0, 100);
        alphaSlider.setProgress(strip.getSelectedPosition());
        alphaSlider.setOnSliderChangeListener(new LSlider.SliderChangeListener() {
            @Override
            public void onStartTracking(LSlider slider) {
            }

            @Override
            public void onProgressChanged2(LSlider slider, int progress, boolean fromUser) {
                strip.setSpacing(progress);
            }

            @Override
            public void onStopTracking(LSlider slider) {
            }

            @Override
            public String formatValue(int progress) {
                return progress + "%";
            }
        });

        LRangeButton alphaItem = new LRangeButton(alphaSlider, context);
        alphaItem.setText(LocaleManager.getString(context, 144));
        alphaItem.setMaxWidth(w120);
        LinearLayout.LayoutParams lpa = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                             ViewGroup.LayoutParams.WRAP_CONTENT);
        lpa.rightMargin = LocaleManager.dpToPx(context, 8);
        rootLayout.addView(alphaItem, lpa);
        rootLayout.addView(alphaSlider, new LinearLayout.LayoutParams(0,
                                                                     ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        popup.setContentView(rootLayout);
        int[] parentLocation = new int[2], location = new int[2];
        parent.getLocationOnScreen(parentLocation);
        anchor.getLocationOnScreen(location);
        popup.showAligned(anchor, parentLocation[0] - location[0], 0);
    }

    /**
     * Acts on the working TextStrip rather than on the strip view. The aspect-lock checkbox is
     * applied to the strip and saved only when this popup is dismissed, so toggling it has no
     * effect while the popup is open. The blend-mode button label is set once, when the popup is
     * built.
     */
    private static void showOptionPopup(final Context context, final String prefName, final TextStrip strip, View anchor) {
        DropDownPopup popup = new DropDownPopup(context);
        int padding = LocaleManager.dpToPx(context, 8);
        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setPadding(padding, padding, padding, 0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = padding;
        final CheckBox lockRatio = WidgetUtils.newCheckBox(context);
        lockRatio.setText(LocaleManager.getString(context, 145));
        lockRatio.setChecked(strip.isAspectFixed());
        rootLayout.addView(lockRatio, lp);
        final Button modeButton = new Button(context);
        modeButton.setText(strip.getBlendMode().getLabel(context));
        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                strip.getBlendMode().showPicker(context, modeButton, null, null);
            }
        });
        rootLayout.addView(modeButton, lp);
        popup.setDismissCallback(new DropDownPopup.OnDismissCallback() {
            @Override
            public void onDismiss3(DropDownPopup popup) {
                boolean lock = lockRatio.isChecked();
                strip.resetLockRatio(lock);
                AppDatabase.getInstance().setConfigBoolean(prefName + ".AddEmoji.KeepAspectRatio", lock);
            }
        });
        popup.setContentView(rootLayout);
        popup.showDropUpAt(anchor, 2, 12);
    }

    public static void showEmojiPicker(final Context context, final String prefName, final TextStrip mask, final ActionListener listener) {
        final PopupBuilder builder = new PopupBuilder(context);
        // strip is always a new copy, so cancelling leaves mask untouched; newMask decides at
        // confirm time which callback runs.
        final boolean newMask = mask == null;
        final TextStrip strip = new TextStrip(context);
        if (mask != null) {
            strip.copyFrom(mask);
        } else {
            // A new strip starts from the last values saved for this prefName, falling back to
            // TextStrip's own defaults.
            strip.setAlpha(AppDatabase.getInstance().getConfigInt(prefName + ".AddEmoji.Alpha", strip.getAlpha()));
            strip.setSpacing(AppDatabase.getInstance().getConfigInt(prefName + ".AddEmoji.Spacing", strip.getSpacing()));
            strip.resetLockRatio(AppDatabase.getInstance().getConfigBoolean(prefName + ".AddEmoji.KeepAspectRatio", strip.isAspectFixed()));
        }

        int padding = LocaleManager.dpToPx(context, 6);
        ColorStateList csl = LocaleManager.getIconTintColor(context);

        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout layout1 = new LinearLayout(context);
        layout1.setOrientation(LinearLayout.HORIZONTAL);
        layout1.setGravity(Gravity.CENTER_VERTICAL);
        rootLayout.addView(layout1);
        // The strip view holds the chosen emoji and is seeded from the working strip; opacity goes
        // into its scroll position.
        final HistoryStripView selectedStrip = new HistoryStripView(context);
        selectedStrip.setItems(strip.getStrings());
        selectedStrip.setScrollPosition(strip.getAlpha());
        selectedStrip.setSpacing(strip.getSpacing());
        WidgetUtils.setBackgroundCompat(selectedStrip, LocaleManager.getAssetDrawable(context,
                                                                                  null));
        layout1.addView(selectedStrip, new LinearLayout.LayoutParams(0, LocaleManager.dpToPx(context, 48), 1));
        ImageButton clearButton = new ImageButton(context);
        clearButton.setImageDrawable(LocaleManager.getTintedIcon(context, R.drawable.ic_backward));
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts as a backspace: it removes the last emoji, and confirm stays enabled only
                // while at least one emoji remains.
                selectedStrip.removeLast();
                builder.setButtonEnabled(0, selectedStrip.getCount() > 0);
            }
        });
        layout1.addView(clearButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

        LinearLayout layout2 = new LinearLayout(context);
        layout2.setOrientation(LinearLayout.VERTICAL);
        layout2.setPadding(0, padding, 0, padding);
        rootLayout.addView(layout2);
        final RecyclerView recyclerView = (RecyclerView) LayoutInflater.from(context)
                .inflate(R.layout.recycler_horizontal, null, false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setScrollbarFadingEnabled(false);
        WidgetUtils.setThinScrollBar(recyclerView);
        rootLayout.addView(recyclerView);
        // A horizontally scrolling grid with three rows of emoji.
        final GridLayoutManager layoutManager = new GridLayoutManager(context, 3, GridLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // recentList is loaded once and shared with the click handler, which passes it to
        // addHistoryEntry and rebuilds the adapter's recents from it.
        final List<AppDatabase.HistoryEntry> recentList = AppDatabase.getInstance().getHistory("Emoji.Recents");
        final List<String> list = new ArrayList<>();
        final EmojiAdapter adapter = new EmojiAdapter(new EmojiAdapter.OnEmojiClickListener() {
            @Override
            public void onEmojiClick(EmojiAdapter adapter, String emoji) {
                // Only an emoji the strip view accepts is recorded in the recents and re-enables
                // confirm; a rejected add changes nothing.
                if (selectedStrip.addItem(emoji)) {
                    AppDatabase.getInstance().addHistoryEntry("Emoji.Recents", recentList, emoji, 60);
                    list.clear();
                    for (AppDatabase.HistoryEntry entry : recentList) {
                        list.add(entry.data);
                    }
                    adapter.updateRecentEmojis(list);
                    builder.setButtonEnabled(0, selectedStrip.getCount() > 0);
                }
            }
        });
        list.clear();
        for (AppDatabase.HistoryEntry entry : recentList) {
            list.add(entry.data);
        }
        adapter.setRecentEmojis(list);
        // The saved adapter state is restored and its category position scrolled to before the
        // adapter is attached.
        adapter.restoreState(AppDatabase.getInstance().getConfig("Emoji.States", ""));
        layoutManager.scrollToPositionWithOffset(adapter.getCategoryPosition(), 0);
        recyclerView.setAdapter(adapter);
        EmojiAdapter.Category[] categories = adapter.getCategories();
        // Six or fewer categories share one row; more are split into rows of five. For example, 8
        // categories give rows of 5 and 3.
        final int columns = categories.length <= 6 ? categories.length : 5;
        LinearLayout tabLayout = null;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        int selectedIndex = adapter.getSelectedCategory();
        // Kept so that a tab click can deselect every other tab.
        final ImageButton[] buttonList = new ImageButton[categories.length];
        View.OnClickListener tabListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                if (tag instanceof Integer) {
                    // The first visible position is saved into the adapter before switching, so
                    // returning to a category restores its scroll; only Integer tags trigger the
                    // switch.
                    adapter.setCategoryPosition(layoutManager.findFirstVisibleItemPosition());
                    int pos = adapter.selectCategory((Integer) tag);
                    layoutManager.scrollToPositionWithOffset(pos, 0);
                }
                for (ImageButton button : buttonList) {
                    button.setSelected(v == button);
                }
            }
        };
        for (int i = 0; i < categories.length; i++) {
            if (i % columns == 0) {
                tabLayout = new LinearLayout(context);
                tabLayout.setOrientation(LinearLayout.HORIZONTAL);
                layout2.addView(tabLayout);
            }

            EmojiAdapter.Category category = categories[i];
            ImageButton tabButton = new ImageButton(context);
            tabButton.setTag(i);
            tabButton.setSelected(i == selectedIndex);
            tabButton.setImageDrawable(LocaleManager.getTintedDrawable(context, category.iconResId, csl));
            tabButton.setOnClickListener(tabListener);
            // The layout params are shared, and zero width with weight 1 splits each row equally
            // among its tabs.
            tabLayout.addView(tabButton, lp);
            buttonList[i] = tabButton;
        }

        // Pads a short last row with Spaces so its tabs keep the width of full rows: 8 categories
        // get 2 Spaces. The null check also covers zero categories, where columns is 0 and the
        // modulo would otherwise divide by zero.
        if (tabLayout != null && categories.length % columns != 0) {
            for (int i = categories.length % columns; i < columns; ++i) {
                Space space = new Space(context);
                tabLayout.addView(space, lp);
            }
        }

        LinearLayout layout3 = new LinearLayout(context);
        layout3.setOrientation(LinearLayout.HORIZONTAL);
        layout3.setPadding(0, padding, 0, 0);
        rootLayout.addView(layout3);
        // A final alias so the button listeners below can pass the picker root as the popup width
        // reference.
        final LinearLayout popupRoot = rootLayout;
        lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        Button alphaButton = WidgetUtils.newButton(context);
        alphaButton.setSingleLine(true);
        alphaButton.setEllipsize(TextUtils.TruncateAt.END);
        alphaButton.setText(LocaleManager.getString(context, 86));
        alphaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOpacityPopup(context, selectedStrip, popupRoot, (Button) v);
            }
        });
        layout3.addView(alphaButton, lp);
        Button spacingButton = WidgetUtils.newButton(context);
        spacingButton.setSingleLine(true);
        spacingButton.setEllipsize(TextUtils.TruncateAt.END);
        spacingButton.setText(LocaleManager.getString(context, 144));
        spacingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupUtils.showSpacingPopup(context, selectedStrip, popupRoot, v);
            }
        });
        layout3.addView(spacingButton, lp);
        ImageButton optionButton = new ImageButton(context);
        optionButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_option, csl));
        optionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionPopup(context, prefName, strip, v);
            }
        });
        // The opacity, spacing and option controls get equal weight across the bottom row.
        layout3.addView(optionButton, lp);
        builder.setButtonText(2, LocaleManager.getString(context, 46));
        // Button 0 is the confirm action; its enabled state follows whether the strip view has any
        // items.
        builder.setButtonText(0, LocaleManager.getString(context, 48));
        builder.setButtonListener(new PopupBuilder.ButtonListener() {
            @Override
            public void onButtonClick(PopupBuilder builder, int buttonType) {
                // The dialog is dismissed before the result is handled, in every branch.
                builder.dismiss2();
                switch (buttonType) {
                    case 0:
                        // Copies the edited emoji, opacity and spacing from the strip view into
                        // the working strip.
                        strip.setStrings(selectedStrip.getItems());
                        strip.setAlpha(selectedStrip.getScrollPosition());
                        strip.setSpacing(selectedStrip.getSelectedPosition());
                        if (newMask) {
                            if (listener != null) {
                                try {
                                    listener.onCreated(strip);
                                } catch (Exception e) {
                                }
                            }
                        } else {
                            // An existing mask is updated in place and finished before the
                            // listener sees it.
                            mask.copyFrom(strip);
                            mask.onFinish();
                            if (listener != null) {
                                try {
                                    listener.onUpdated(mask);
                                } catch (Exception e) {
                                }
                            }
                        }
                        break;
                    default:
                        // Every button other than confirm is treated as a cancel.
                        try {
                            listener.onCancel();
                        } catch (Exception e) {
                        }
                        break;
                }
            }
        });
        builder.setDismissListener(new PopupBuilder.DismissListener() {
            @Override
            public void onDismiss2(PopupBuilder builder) {
                // Runs on every close, cancel included, so scroll state, opacity and spacing are
                // remembered even when nothing is applied.
                adapter.setCategoryPosition(layoutManager.findFirstVisibleItemPosition());
                AppDatabase.getInstance().setConfig("Emoji.States", adapter.saveState());
                AppDatabase.getInstance().setConfigInt(prefName + ".AddEmoji.Alpha", selectedStrip.getScrollPosition());
                AppDatabase.getInstance().setConfigInt(prefName + ".AddEmoji.Spacing", selectedStrip.getSelectedPosition());
            }
        });
        // Sets the initial confirm state; for example, a new strip with no emoji starts with
        // confirm disabled.
        builder.setButtonEnabled(0, selectedStrip.getCount() > 0);
        builder.setCustomView(rootLayout);
        builder.setPercentSize(100, 0);
        builder.show();
    }
}

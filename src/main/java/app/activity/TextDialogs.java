/*
 * Shows three pickers for the text editor, each in a PopupBuilder with one close button, and
 * returns the choice through TextDialogListener. Special characters and history texts are read
 * from AppDatabase history lists whose category name is built from a caller key. A picked special
 * character is added to its history, so it comes first next time. Template tokens are written as
 * "{#token#}" and labelled with consecutive string ids.
 */
package app.activity;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import app.database.AppDatabase;
import app.locale.LocaleManager;
import lib.ui.widget.PopupBuilder;

/**
 * The text editor's pickers: special characters, template variables and the texts entered
 * before. A picked special character or variable is inserted at the selection
 * (selectionMode true); a text from the history replaces the whole text.
 */
public class TextDialogs {

    public interface TextDialogListener {
        /**
         * selectionMode true inserts the text at the selection; false replaces the whole text.
         */
        void onTextPicked(String text, boolean selectionMode);
    }

    /**
     * Walked by code point below, so a character outside the basic plane is never split in two.
     */
    private static final String SPECIAL_CHARS =
            "©®™°±×÷€£¥¢§¶•…←↑→↓↔★☆♥♦♣♠♪♫☀☁☂☎✓✗❤½¼¾²³µαβγπΩ∞≈≠≤≥«»“”‘’「」『』【】※";

    // The characters picked last come first; the rest follow in their fixed order.
    public static void showSpecialChars(Context context, final TextDialogListener listener, String key) {
        final String category = key + ".Text.SpecialChar";
        final List<AppDatabase.HistoryEntry> recent = AppDatabase.getInstance().getHistory(category);
        final ArrayList<String> chars = new ArrayList<String>();
        for (AppDatabase.HistoryEntry e : recent) {
            chars.add(e.data);
        }
        // Advances by whole code points, and characters already listed from the history are
        // skipped, so each appears once.
        for (int i = 0; i < SPECIAL_CHARS.length(); ) {
            int end = SPECIAL_CHARS.offsetByCodePoints(i, 1);
            String c = SPECIAL_CHARS.substring(i, end);
            if (!chars.contains(c)) {
                chars.add(c);
            }
            i = end;
        }

        final PopupBuilder popup = new PopupBuilder(context);
        GridView grid = new GridView(context);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(LocaleManager.dpToPx(context, 48));
        grid.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, chars));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                popup.dismiss2();
                String c = chars.get(position);
                // Records the pick in the category's history, passing the list read above and 10.
                AppDatabase.getInstance().addHistoryEntry(category, recent, c, 10);
                listener.onTextPicked(c, true);
            }
        });
        popup.setCustomView(grid);
        showWithClose(context, popup);
    }

    // The variables of TemplateVariables, which the text objects fill in when drawn.
    public static void showTemplates(Context context, final TextDialogListener listener) {
        final String[] tokens = {"name", "date", "time", "yyyy", "mm", "dd", "hh", "mi", "ss"};
        String[] items = new String[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            // Label ids run in token order from 265, so "yyyy" at i = 3 takes 268; the tokens and
            // the strings must stay in step.
            items[i] = "{#" + tokens[i] + "#} : " + LocaleManager.getString2(context, 265 + i);
        }
        PopupBuilder popup = new PopupBuilder(context);
        popup.setTitleAndMessage(LocaleManager.getString2(context, 264), null);
        popup.setItems(items);
        popup.setItemListener(new PopupBuilder.ItemSelectListener() {
            @Override
            public void onItemSelected(PopupBuilder dialog, int which) {
                dialog.dismiss2();
                listener.onTextPicked("{#" + tokens[which] + "#}", true);
            }
        });
        showWithClose(context, popup);
    }

    // The texts saved under key + ".Text.Text" when a text object is applied, newest first.
    public static void showHistory(Context context, final TextDialogListener listener, String key) {
        // An empty history gives an empty list with only the close button.
        List<AppDatabase.HistoryEntry> history = AppDatabase.getInstance().getHistory(key + ".Text.Text");
        final String[] texts = new String[history.size()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = history.get(i).data;
        }
        PopupBuilder popup = new PopupBuilder(context);
        popup.setItems(texts);
        popup.setItemListener(new PopupBuilder.ItemSelectListener() {
            @Override
            public void onItemSelected(PopupBuilder dialog, int which) {
                dialog.dismiss2();
                // false: the picked history text replaces the whole text.
                listener.onTextPicked(texts[which], false);
            }
        });
        showWithClose(context, popup);
    }

    private static void showWithClose(Context context, PopupBuilder popup) {
        // Button slot 2 is labelled with string 47 and only dismisses the popup.
        popup.setButtonText(2, LocaleManager.getString2(context, 47));
        popup.setButtonListener(new PopupBuilder.ButtonListener() {
            @Override
            public void onButtonClick(PopupBuilder dialog, int which) {
                dialog.dismiss2();
            }
        });
        popup.show();
    }
}

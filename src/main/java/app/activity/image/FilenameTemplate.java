/*
 * Builds file names from a template holding {#token#} placeholders and offers a popup for
 * inserting those tokens through a TemplateHost. The constructor wraps the template in a
 * MessageBuilder and notes whether a number token appears. resolve fills the name, current date
 * and time parts, the same parts from an EXIF or modification timestamp, and the number in four
 * zero-padded widths, then returns the built text. showInsertMenu lists only the tokens the host
 * supports and hands a clicked token to insertToken; when the popup is dismissed it passes the
 * typed start number to insertNumber.
 */
package app.activity.image;

import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.activity.BaseActivity;
import app.locale.LocaleManager;

import com.iuarshi.android.photo.editor.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import lib.util.text.MessageBuilder;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.WidgetUtils;

public class FilenameTemplate {

    /**
     * 评估模板。
     *
     * @param name       名称。
     * @param exifDLong  EXIF日期，返回-1用修改日期。
     * @param modifyLong 修改日期。
     * @param number     编号。
     */
    public String resolve(String name, long exifDLong, long modifyLong, long number) {
        // Every key is put again on the same MessageBuilder at each call, so one instance can be
        // resolved repeatedly, each call replacing the previous values.
        template.put("name", name);

        // All current-time tokens come from one Date, so the date, time and separate parts agree
        // with one another; "mm" is the month and "mi" the minutes.
        Date date = new Date();
        template.put("date", new SimpleDateFormat("yyyyMMdd", Locale.US).format(date));
        template.put("time", new SimpleDateFormat("HHmmss", Locale.US).format(date));
        template.put("yyyy", new SimpleDateFormat("yyyy", Locale.US).format(date));
        template.put("mm", new SimpleDateFormat("MM", Locale.US).format(date));
        template.put("dd", new SimpleDateFormat("dd", Locale.US).format(date));
        template.put("hh", new SimpleDateFormat("HH", Locale.US).format(date));
        template.put("mi", new SimpleDateFormat("mm", Locale.US).format(date));
        template.put("ss", new SimpleDateFormat("ss", Locale.US).format(date));

        // The EXIF time is used when positive, else the modification time. If neither is positive,
        // the exif tokens reuse the current Date from above.
        long ldate = exifDLong;
        if (ldate <= 0) {
            ldate = modifyLong;
        }
        if (ldate > 0) {
            date = new Date(ldate);
        }
        template.put("exif:date", new SimpleDateFormat("yyyyMMdd", Locale.US).format(date));
        template.put("exif:time", new SimpleDateFormat("HHmmss", Locale.US).format(date));
        template.put("exif:yyyy", new SimpleDateFormat("yyyy", Locale.US).format(date));
        template.put("exif:mm", new SimpleDateFormat("MM", Locale.US).format(date));
        template.put("exif:dd", new SimpleDateFormat("dd", Locale.US).format(date));
        template.put("exif:hh", new SimpleDateFormat("HH", Locale.US).format(date));
        template.put("exif:mi", new SimpleDateFormat("mm", Locale.US).format(date));
        template.put("exif:ss", new SimpleDateFormat("ss", Locale.US).format(date));

        // The padded forms add leading zeros up to a minimum width without truncating: 7 gives
        // "7", "07", "007" and "0007", while 12345 stays "12345" in all four.
        template.put("number1", number + "");
        template.put("number2", String.format(Locale.US, "%02d", number) + "");
        template.put("number3", String.format(Locale.US, "%03d", number) + "");
        template.put("number4", String.format(Locale.US, "%04d", number) + "");

        return template.build();
    }

    /**
     * 显示插入菜单。
     *
     * @param activity 当前活动。
     * @param host     模板主机。
     */
    public static void showInsertMenu(final BaseActivity activity, final TemplateHost host) {
        final PopupBuilder pb = new PopupBuilder(activity);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);

        // values holds the raw tokens and items the display text at the same index, so a clicked
        // list position maps straight back to its token.
        ArrayList<String> values = new ArrayList<String>();
        ArrayList<String> items = new ArrayList<String>();

        addItem(values, items, "{#name#}", LocaleManager.getString(activity, 265));
        addItem(values, items, "{#date#}", LocaleManager.getString(activity, 266));
        addItem(values, items, "{#time#}", LocaleManager.getString(activity, 267));
        addItem(values, items, "{#yyyy#}", LocaleManager.getString(activity, 268));
        addItem(values, items, "{#mm#}", LocaleManager.getString(activity, 269));
        addItem(values, items, "{#dd#}", LocaleManager.getString(activity, 270));
        addItem(values, items, "{#hh#}", LocaleManager.getString(activity, 271));
        addItem(values, items, "{#mi#}", LocaleManager.getString(activity, 272));
        addItem(values, items, "{#ss#}", LocaleManager.getString(activity, 273));

        // Exif and number tokens appear only when the host reports support for them.
        if (host.supportsExif()) {
            addItem(values, items, "{#exif:date#}", LocaleManager.getString(activity, 274));
            addItem(values, items, "{#exif:time#}", LocaleManager.getString(activity, 275));
            addItem(values, items, "{#exif:yyyy#}", LocaleManager.getString(activity, 276));
            addItem(values, items, "{#exif:mm#}", LocaleManager.getString(activity, 277));
            addItem(values, items, "{#exif:dd#}", LocaleManager.getString(activity, 278));
            addItem(values, items, "{#exif:hh#}", LocaleManager.getString(activity, 279));
            addItem(values, items, "{#exif:mi#}", LocaleManager.getString(activity, 280));
            addItem(values, items, "{#exif:ss#}", LocaleManager.getString(activity, 281));
        }

        if (host.supportsNumbers()) {
            addItem(values, items, "{#number1#}", LocaleManager.getString(activity, 283));
            addItem(values, items, "{#number2#}", LocaleManager.getString(activity, 284));
            addItem(values, items, "{#number3#}", LocaleManager.getString(activity, 285));
            addItem(values, items, "{#number4#}", LocaleManager.getString(activity, 286));
        }

        ListView listView = PopupBuilder.createChoiceList(activity, items.toArray(new String[items.size()]), null, -1, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup is closed before the token is inserted; exceptions from insertToken
                // are printed and ignored.
                pb.dismiss2();
                try {
                    host.insertToken(values.get(position));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1;
        layout.addView(listView, layoutParams);

        LinearLayout bottomLayout = new LinearLayout(activity);
        bottomLayout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(bottomLayout);

        int padding1 = LocaleManager.dpToPx(activity, 8);
        int padding2 = LocaleManager.dpToPx(activity, 16);
        ImageView line = new ImageView(activity);
        line.setBackgroundColor(LocaleManager.getColor(activity, R.color.common_mask_high));
        bottomLayout.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LocaleManager.dpToPx(activity, 1)));

        LinearLayout numberLayout = new LinearLayout(activity);
        numberLayout.setOrientation(LinearLayout.HORIZONTAL);
        numberLayout.setGravity(Gravity.CENTER_VERTICAL);
        numberLayout.setPadding(padding1, padding1, padding1, 0);
        // The start-number row is hidden when the host has no number support.
        numberLayout.setVisibility(host.supportsNumbers() ? LinearLayout.VISIBLE : LinearLayout.GONE);
        bottomLayout.addView(numberLayout);

        TextView editStart = new TextView(activity);
        editStart.setGravity(Gravity.CENTER_VERTICAL);
        editStart.setText(LocaleManager.getString(activity, 282));
        numberLayout.addView(editStart, layoutParams);

        // Starts from the host's current number and accepts digits only.
        final EditText startNumberView = WidgetUtils.newEditText(activity);
        startNumberView.setText("" + host.getNumber());
        WidgetUtils.moveCursorToEndLater(startNumberView);
        startNumberView.setInputType(InputType.TYPE_CLASS_NUMBER);
        numberLayout.addView(startNumberView, layoutParams);

        TextView msgView = new TextView(activity);
        msgView.setText(LocaleManager.getString(activity, 287));
        msgView.setPadding(padding1, padding1, padding1, 0);
        bottomLayout.addView(msgView);

        TextView exampleView = new TextView(activity);
        exampleView.setText("{#name[0,5]#} : " + LocaleManager.getString(activity, 288));
        exampleView.setPadding(padding2, 0, padding1, padding1);
        bottomLayout.addView(exampleView);

        pb.setTitleAndMessage(LocaleManager.getString(activity, 264), null);
        pb.setButtonText(0, LocaleManager.getString(activity, 47));
        pb.setButtonListener(new PopupBuilder.ButtonListener() {
            @Override
            public void onButtonClick(PopupBuilder dialog, int buttonId) {
                dialog.dismiss2();
            }
        });

        // On dismissal the typed start number is passed to the host, 0 when the field is empty or
        // unparsable. Exceptions from insertNumber are printed, not rethrown.
        pb.setDismissListener(new PopupBuilder.DismissListener() {
            @Override
            public void onDismiss2(PopupBuilder dialog) {
                if (host.supportsNumbers()) {
                    try {
                        host.insertNumber(WidgetUtils.parseLongOrDefault(startNumberView, 0));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        pb.setCustomView(layout);
        pb.show();
    }

    /**
     * Display text is "token : desc", or just the token when desc is null.
     */
    private static void addItem(ArrayList<String> values, ArrayList<String> items, String token, String desc) {
        values.add(token);
        items.add(desc != null ? token + " : " + desc : token);
    }

    private final MessageBuilder template;
    private final boolean numberTokens;

    public boolean getNumberTokens() {
        return numberTokens;
    }

    public FilenameTemplate(String template) {
        this.template = new MessageBuilder(template);
        // Only the four exact number tokens are detected, so getNumberTokens tells whether
        // resolve's number argument can appear in the output.
        if (template.contains("{#number1#}") || template.contains("{#number2#}") || template.contains("{#number3#}") || template.contains("{#number4#}")) {
            numberTokens = true;
        } else {
            numberTokens = false;
        }
    }

    /**
     * 模板主机。
     */
    static public interface TemplateHost {

        /**
         * @return true支持EXIF。
         */
        public boolean supportsExif();

        /**
         * @return true支持数字。
         */
        public boolean supportsNumbers();

        /**
         * 插入编号标志。
         *
         * @param v 编号。
         */
        public void insertNumber(long v);

        /**
         * 插入标志。
         *
         * @param token 标志。
         */
        public void insertToken(String token);

        /**
         * 获取当前编号。
         *
         * @return 当前编号。
         */
        public long getNumber();

    }

}

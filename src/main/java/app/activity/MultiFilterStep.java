/*
 * Lets the user pick one filter from a list and, when it has parameters, a saved preset of its
 * values, then applies that filter to each image. The constructor orders the filters by a saved
 * order and keeps all but the first. buildPanel binds a filter row and a preset row, and
 * selectFilter keeps both buttons in step with filterIndex. applyChoice checks that a preset was
 * picked when one is needed, transform copies the preset into the filter's parameters and runs it,
 * and process wraps that with decode and encode.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.database.AppDatabase;
import app.locale.LocaleManager;
import lib.error.CodedException;
import lib.error.OutOfMemoryException;
import lib.util.text.MessageBuilder;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import lib.image.filter.BaseFilter;
import lib.image.filter.Parameter;
import lib.ui.widget.PopupBuilder;

/**
 * SUPPORT: Multi filter, add one from the filter list
 */
public class MultiFilterStep extends BaseImageTask {
    /**
     * These are the filters offered in the dialog, in saved order; filterIndex points into this
     * list, not into the constructor's array.
     */
    private ArrayList<BaseFilter> filters = new ArrayList<BaseFilter>();
    private int filterIndex = 0;
    /**
     * This holds the preset picked in the option dialog, or null when none is chosen; it is reset
     * whenever another filter is selected.
     */
    private AppDatabase.Preset selectedOption = null;

    public MultiFilterStep(Context context, String requestId, String name, BaseFilter[] filters)
    {
        super(context, requestId, name);

        // reorder the filters by the saved filter order
        String filterOrder = AppDatabase.getInstance().getConfig(requestId + ".FilterOrder", "");
        // The order string comes from the app config under the request id plus ".FilterOrder",
        // with an empty default. orderedFilters has the input's length, so the list below ends up
        // one entry shorter.
        BaseFilter[] orderedFilters = new BaseFilter[filters.length];
        FilterOrderHelper.sortByOrderName(filterOrder, filters, orderedFilters);

        // the first ordered filter is skipped
        for (int index = 1 ; index < filters.length ; index++){
            this.filters.add(orderedFilters[index]);
        }
    }

    @Override
    public void readSettings(AppDatabase.Preset settings){
    }

    @Override
    public void writeSettings(AppDatabase.Preset settings){
    }

    /**
     * Switching filters drops the chosen preset, because presets are looked up per filter name.
     * Row 1's button shows only when the filter has parameters, and INVISIBLE keeps its space in
     * the layout. Its text goes back to string 223, the same string applyChoice returns when a
     * preset is still missing.
     */
    private void selectFilter(MediaPickerBase page, int index)
    {
        filterIndex = index;
        selectedOption = null;

        BaseFilter filter = filters.get(filterIndex);
        final boolean hasOption = filter.getParameterCount() > 0;

        Button button = (Button)page.getItemView(0, 1);
        button.setText(filter.getOneLineDescription());
        button = (Button)page.getItemView(1, 1);
        button.setVisibility(hasOption ? View.VISIBLE : View.INVISIBLE);
        button.setText(LocaleManager.getString2(page.getContext(), 223));
    }

    private void showFilterDialog(final MediaPickerBase page, final BaseActivity activity)
    {
        PopupBuilder dialogBuilder = new PopupBuilder(activity);
        dialogBuilder.setTitleAndMessage(getName(), null);
        dialogBuilder.setButtonText(2, LocaleManager.getString2(activity, 46));

        // Items follow the list order, so a tapped position is directly the new filterIndex, and
        // the current filter is preselected.
        final int count = filters.size();
        String[] items = new String[count];
        for (int index = 0; index < count; index++)
        {
            items[index] = filters.get(index).getOneLineDescription();
        }
        dialogBuilder.setItems(items);

        dialogBuilder.setSelectedItem(filterIndex);

        dialogBuilder.setItemListener(new PopupBuilder.ItemSelectListener()
        {
            @Override
            public void onItemSelected(PopupBuilder dialog, int index)
            {
                dialog.dismiss2();
                selectFilter(page, index);
            }
        });

        // Button 2 only closes the dialog, so the filter and preset stay unchanged.
        dialogBuilder.setButtonListener(new PopupBuilder.ButtonListener()
        {
            @Override
            public void onButtonClick(PopupBuilder dialog, int button)
            {
                dialog.dismiss2();
            }
        });

        dialogBuilder.show();
    }

    private void showOptionDialog(final MediaPickerBase page, final BaseActivity activity)
    {
        // Presets are stored per step and filter, under the request id and the filter's name
        // joined with a dot.
        String MainKey = getRequestId() + "." + filters.get(filterIndex).getName();

        final List<AppDatabase.Preset> presets = AppDatabase.getInstance().getPresets(MainKey);

        // With no presets, string 224 is shown with functionPath set to the step name and filter
        // description joined by a slash, and no dialog opens.
        if(presets.size() <= 0)
        {
            MessageBuilder messageBuilder = new MessageBuilder(LocaleManager.getString2(page.getContext(), 224));
            messageBuilder.put("functionPath", getName() + "/" + filters.get(filterIndex).getOneLineDescription());

            activity.showAlert(messageBuilder.build(), null, null);
            return;
        }


        PopupBuilder dialogBuilder = new PopupBuilder(activity);

        dialogBuilder.setTitleAndMessage(getString(579), null);
        dialogBuilder.setButtonText(2, LocaleManager.getString2(activity, 46));

        final int count = presets.size();
        String[] items = new String[count];
        for (int index = 0; index < count; index++)
        {
            items[index] = presets.get(index).name;
        }
        dialogBuilder.setItems(items);

        // The listener maps the tapped position back into the same final presets list the items
        // were built from.
        dialogBuilder.setItemListener(new PopupBuilder.ItemSelectListener()
        {
            @Override
            public void onItemSelected(PopupBuilder dialog, int index)
            {
                dialog.dismiss2();
                Button button = (Button) page.getItemView(1, 1);
                selectedOption = presets.get(index);
                button.setText(selectedOption.name);
            }
        });

        dialogBuilder.setButtonListener(new PopupBuilder.ButtonListener()
        {
            @Override
            public void onButtonClick(PopupBuilder dialog, int button)
            {
                dialog.dismiss2();
            }
        });

        dialogBuilder.show();
    }

    /**
     * context must be a BaseActivity, because both click handlers cast it. The filter row is bound
     * first and the preset row second, matching the row indexes that selectFilter and the dialogs
     * use.
     */
    @Override
    public void buildPanel(final MediaPickerBase page, final Context context)
    {
        TextView label = new TextView(context);
        label.setText(getName());

        Button button = new Button(context);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showFilterDialog(page, (BaseActivity) context);
            }
        });
        page.bindViews(label, button, null);

        label = new TextView(context);
        label.setText(getString(579));

        button = new Button(context);
        button.setText("");
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showOptionDialog(page, (BaseActivity) context);
            }
        });
        page.bindViews(label, button, null);

        // This call comes after both rows are bound because it reads both buttons; it fills their
        // text and clears any earlier preset.
        selectFilter(page, filterIndex);
    }

    @Override
    public String applyChoice(MediaPickerBase page)
    {
        BaseFilter filter = filters.get(filterIndex);
        int order = filter.getOrder();
        if ((order & (1 << 9)) != 0) {
            // with this flag set no preset has to be selected
            return null;
        }
        // A filter with no parameters passes without a preset; one with parameters needs a picked
        // preset, else string 223 is returned as the message.
        if (filter.getParameterCount() > 0 && selectedOption == null)
        {
            return LocaleManager.getString2(page.getContext(), 223);
        }

        return null;
    }

    @Override
    protected Bitmap transform(ImageResult result, Bitmap baseBitmap)
    {
        // output size matches the decoded bitmap
        result.width = baseBitmap.getWidth();
        result.height = baseBitmap.getHeight();

        Bitmap targetBitmap = null;
        try
        {
            targetBitmap = BitmapUtils.createBitmap(result.width, result.height, baseBitmap.getConfig());
        }
        catch (CodedException e)
        {
            if (e instanceof OutOfMemoryException)
            {
                setErrorMessage(getString(25));
            }
            else
            {
                setErrorMessage(getString(39));
            }
            return null;
        }

        BaseFilter filter = filters.get(filterIndex);
        // The filter is given the decoded size and marked changed before it runs.
        filter.notifyValueChanged(baseBitmap.getWidth(), baseBitmap.getHeight());
        filter.markChanged();
        // Each parameter takes its value from the preset through ParamSync; with no preset, the
        // parameters keep the values they already hold.
        if (selectedOption != null)
        {
            for (Parameter param : filter.getParameters())
            {
                ParamSync.applyParameter(selectedOption, param);
            }
        }
        filter.apply(baseBitmap, targetBitmap, false);
        return targetBitmap;
    }

    @Override
    protected boolean process(ImageResult result)
    {
        Bitmap maxBitmap = decodeOriented(result, getMaxPixels());
        if (maxBitmap != null)
        {
            Bitmap targetBitmap = transform(result, maxBitmap);
            // The source is released before encoding, and the finally below releases the filtered
            // bitmap whether or not the save succeeds.
            BitmapUtils.recycleBitmap(maxBitmap);
            BitmapUtils.clearCache();

            if (targetBitmap != null)
            {
                try
                {
                    LBitmapCodec.saveBitmap(targetBitmap, result.tempPath, result.settings.format, result.settings.quality, null);
                }
                catch (CodedException e)
                {
                    setErrorMessage(getString(220) + ": #1");
                    return false;
                }
                finally
                {
                    BitmapUtils.recycleBitmap(targetBitmap);
                    BitmapUtils.clearCache();
                }
                return true;
            }
        }
        return false;
    }
}

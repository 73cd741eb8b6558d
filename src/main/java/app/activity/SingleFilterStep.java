/*
 * Applies one fixed filter, the second entry of the given array, to each image, and lets the user
 * change only the choice held in its first parameter. buildPanel shows the filter's description
 * and a button for that choice. showOptionsDialog writes the picked index straight into the
 * parameter, so transform later runs the filter with it. process decodes the image, calls
 * transform and encodes the output, while readSettings and writeSettings store nothing.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.database.AppDatabase;
import app.locale.LocaleManager;
import lib.error.CodedException;
import lib.error.OutOfMemoryException;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import lib.image.filter.BaseFilter;
import lib.image.filter.ChoiceParameter;
import lib.ui.widget.PopupBuilder;

/**
 * SUPPORT: Single filter ( provide one from the filter list )
 */
public class SingleFilterStep extends BaseImageTask
{
    /**
     * The panel, the dialog and transform all use this one filter; its parameter 0 must be a
     * ChoiceParameter, because both buildPanel and the dialog cast it.
     */
    private BaseFilter filter;

    public SingleFilterStep(Context context, String requestId, String name, BaseFilter[] filters)
    {
        super(context, requestId, name);

        // filters[0] is skipped, the step always uses filters[1]
        this.filter = filters[1];
    }

    @Override
    public void readSettings(AppDatabase.Preset settings){
	}

    @Override
	public void writeSettings(AppDatabase.Preset settings){
	}

    private void showOptionsDialog(final MediaPickerBase page, final BaseActivity activity)
    {
        PopupBuilder dialogBuilder = new PopupBuilder(activity);
        dialogBuilder.setButtonText(2, LocaleManager.getString2(activity, 46));
        // Items follow the order of the options, so a tapped position is the option index itself,
        // and the current index is preselected.
        final ChoiceParameter choice = (ChoiceParameter)(filter.getParameter(0));
        ChoiceParameter.ChoiceOption[] options = choice.getOptions();
        String[] items = new String[options.length];
        int index = 0;
        for (ChoiceParameter.ChoiceOption option : options)
        {
            items[index++] = option.value;
        }
        dialogBuilder.setTitleAndMessage(choice.getDescription(), null);
        dialogBuilder.setItems(items);

        dialogBuilder.setSelectedItem(choice.getIndex());

        dialogBuilder.setItemListener(new PopupBuilder.ItemSelectListener()
        {
            @Override
            public void onItemSelected(PopupBuilder dialog, int index)
            {
                dialog.dismiss2();
                // Row 1, column 1 is the option button that buildPanel binds second.
                Button button = (Button) page.getItemView(1, 1);
                // The index is set on the parameter itself, so the choice lives in the filter
                // object, not in any preset.
                choice.setIndex(index);
                button.setText(choice.getSelectedOption().value);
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

    @Override
    public void buildPanel(final MediaPickerBase page, final Context context)
    {
        TextView label = new TextView(context);
        label.setText(getName());

        // This button has no click listener, because the filter is fixed for this step.
        Button functionButton = new Button(context);
        functionButton.setText(filter.getOneLineDescription());

        page.bindViews(label, functionButton, null);


        final ChoiceParameter choice = (ChoiceParameter)(filter.getParameter(0));
        label = new TextView(context);
        label.setText(choice.getDescription());

        final Button optionButton = new Button(context);
        optionButton.setText(choice.getSelectedOption().value);

        // The cast in this handler needs context to be a BaseActivity.
        optionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showOptionsDialog(page, (BaseActivity)context);
            }
        });

        page.bindViews(label, optionButton, null);
    }

    @Override
    public String applyChoice(MediaPickerBase page)
    {
        // Accepts any state of the panel, so there is no check to fail.
        return null;
    }

    @Override
    protected Bitmap transform(ImageResult result, Bitmap baseBitmap){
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

        // The filter is given the decoded size and marked changed. It then runs with its
        // parameters as they stand, including the choice made in the dialog.
        filter.notifyValueChanged(baseBitmap.getWidth(), baseBitmap.getHeight());
        filter.markChanged();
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
            // The source is released before encoding. The finally below releases the filtered
            // bitmap either way, and true is returned only after a successful save.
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

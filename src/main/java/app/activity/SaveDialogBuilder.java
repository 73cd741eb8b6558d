/*
 * Builds and shows a tabbed save popup with one page per output format (JPEG, PNG, GIF, WebP, PDF
 * and, from KitKat on, ETC). Each page builder makes its option widgets and hands a list of
 * savers, with per-saver enabled flags, to buildOptionGrid, which lays the buttons out three per
 * row and wires all of them to one callback that reads from and reports to the EditorHost. Pages
 * that have settings push a Runnable onto the shared tasks list instead of saving at once.
 * showSaveDialog clears that list, builds the pages, restores the last tab, and on dismiss stores
 * the chosen format and runs every queued task.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.widget.Space;
import android.support.v7.widget.GridLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.iuarshi.android.photo.editor.R;

import java.util.ArrayList;
import java.util.HashMap;

import app.activity.image.PageSizeView;
import app.activity.image.QualityRow;
import app.database.AppDatabase;
import app.editor.ImageSource;
import app.locale.LocaleManager;
import lib.image.bitmap.LBitmapCodec;
import lib.image.exif.ImageMetadata;
import lib.storage.ScreenUtils;
import lib.ui.widget.LSlider;
import lib.ui.widget.LTabBar;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.WidgetUtils;

/**
 * Builds and displays the multi-format "Save As" popup dialog.
 * <p>
 * Provides a tabbed interface with format-specific option panels (JPEG, PNG,
 * GIF, WebP, PDF, ETC/Print) and a grid of save-action buttons (save to
 * gallery, share, wallpaper, save-as, storage, overwrite, print).
 * </p>
 *
 * @see PhotoOptionViews
 */
public class SaveDialogBuilder
{
    /** Interface to the parent activity for data access. */
    public interface EditorHost
    {
        /** Returns whether the info notice is shown on the JPEG page. */
        boolean hasExif( );

        /** Returns the current image source document. */
        ImageSource getDocument( );

        /** Returns whether the image can be edited/saved. */
        boolean isEditable( );

        /** Returns the current file name. */
        String getFileName( );

        /** Returns the host state queried by the save callback. */
        boolean isDirty( );

        /** Returns the current bitmap. */
        Bitmap getBitmap( );

        /** Applies the given state after a save operation. */
        void applyState( PhotoInfo state );

        /** Sets the save path after saving. */
        void setSavePath( String path );

        /** Called after saving is complete. */
        void save( );
    }

    /** Per-format EXIF save settings combining mode and descriptive fields. */
    private static class ExifSettings extends PhotoOptionViews.MetadataOptions
    {
        /**
         * When true, saveSettings also writes the mode under its own key; buildJpegPage sets it
         * false for documents without metadata, so its fallback mode is never stored over the
         * user's choice.
         */
        public boolean saveExif;

        /** Creates and decodes settings from stored configuration. */
        public ExifSettings( )
        {
            // The defaults are set before decode, so any field that decode restores from the
            // stored options string wins over them.
            mode = 1;
            saveExif = true;
            decode( AppDatabase.getInstance( ).getConfig( "Home.Save.ExifOptions", "" ) );
        }

        /** Persists current settings to the database. */
        public void saveSettings( )
        {
            // The mode is kept under a key of its own, apart from the encoded options, and is
            // skipped when saveExif is false; the encoded options are written either way.
            if ( saveExif )
                AppDatabase.getInstance( ).setConfig( "Home.Save.ExifMode", ImageMetadata.modeToString( mode ) );
            AppDatabase.getInstance( ).setConfig( "Home.Save.ExifOptions", encode( ) );
        }
    }

    /** Host context for data access and callbacks. */
    private final EditorHost host;

    /** The Android context. */
    private final Context context;

    /** Post-dismiss tasks to save user preferences. */
    private final ArrayList<Runnable> tasks = new ArrayList<Runnable>( );

    /**
     * Creates a new save dialog builder.
     *
     * @param context the Android context
     * @param activity the parent editor host
     */
    public SaveDialogBuilder( Context context, EditorHost activity )
    {
        // Nothing is built here; pages, grids and tasks are created fresh on each showSaveDialog
        // call.
        this.context = context;
        this.host = activity;
    }

    /**
     * Builds a grid of save-action buttons for the given format.
     * Each button triggers the corresponding {@link ImageSaver} with the current
     * quality/mode settings, and an optional custom view can be attached beside it.
     *
     * @param savers the array of save implementations
     * @param enabled which savers are enabled/visible
     * @param addons optional custom views to attach next to each saver button
     * @param format the target image format
     * @param slider the quality slider (null if not applicable)
     * @param exif the metadata settings (null if not applicable)
     * @param extras additional options map
     * @param popup the dialog builder
     * @param padding the page padding in pixels
     * @return the grid view
     */
    private View buildOptionGrid( final ImageSaver[] savers, boolean[] enabled, View[] addons, final LBitmapCodec.ImageFormat format, final LSlider slider, final ExifSettings exif, final HashMap<String, Object> extras, final PopupBuilder popup, int padding )
    {
        // Cells are placed by explicit row and column specs computed in the loop below, not by
        // GridLayout's automatic placement.
        final GridLayout gridLayout = new GridLayout( context );

        // A button cell is itemWidth plus padding on both sides, 64 + 2 * 4 = 72dp wide; the addon
        // minimum width and the spacer width below both come from this.
        final int itemPadding = LocaleManager.dpToPx( context, 4 );
        final int itemWidth = LocaleManager.dpToPx( context, 64 );
        final int itemHeight = LocaleManager.dpToPx( context, 64 );

        // One callback instance is shared by every saver in this grid. Each method asks the host
        // at call time, so a saver sees the bitmap, document and file name as they are when it
        // runs, not when the grid was built.
        final ImageSaver.SaveCallback callback = new ImageSaver.SaveCallback( ) {
            @Override
            public Bitmap getBitmap( )
            {
                return host.getBitmap( );
            }

            @Override
            public ImageSource getOptions( )
            {
                return host.getDocument( );
            }

            @Override
            public String getOutputPath( )
            {
                return host.getFileName( );
            }

            @Override
            public void onMessage( String message )
            {
                host.setSavePath( message );
            }

            @Override
            public boolean isDirty( )
            {
                // The host's state, not any flag held by this dialog.
                return host.isDirty( );
            }

            @Override
            public void onSaveStart( )
            {
                // Starting a save closes the popup, which also fires the dismiss listener set in
                // showSaveDialog and so persists the tab and page settings.
                popup.dismiss2( );
            }

            @Override
            public void onSaveResult( PhotoInfo state )
            {
                // The host call is guarded so that a failure there still lets AppInfo.setIgnored(
                // true ) run.
                try
                {
                    host.applyState( state );
                }
                catch ( Exception e )
                {
                    e.printStackTrace( );
                }
                AppInfo.setIgnored( true );
            }

            @Override
            public void onSaveFinished( )
            {
                // Guarded for the same reason as onSaveResult: setIgnored( false ) must run even
                // when host.save fails, undoing the true set when the result arrived.
                try
                {
                    host.save( );
                }
                catch ( Exception e )
                {
                    e.printStackTrace( );
                }
                AppInfo.setIgnored( false );
            }
        };

        // column and row point at the next free cell; the grid is three cells wide, and a row ends
        // once column reaches 3.
        int column = 0;
        int row = 0;
        for ( int i = 0; i < savers.length; i++ )
        {
            // Disabled savers take no cell, so the buttons after them move left; indices into
            // savers, enabled and addons must stay aligned.
            if ( !enabled[i] )
                continue;

            View addon = ( addons != null ) ? addons[i] : null;
            // A saver with an addon needs three cells (its button plus a two-column addon), so if
            // the current row already holds something it starts on a fresh row.
            if ( ( addon != null ) && ( column > 0 ) )
            {
                row++;
                column = 0;
            }

            final ImageSaver item = savers[i];
            LinearLayout button = new LinearLayout( context );
            button.setOrientation( LinearLayout.VERTICAL );
            button.setGravity( Gravity.CENTER_HORIZONTAL );
            button.setPadding( itemPadding, itemPadding, itemPadding, itemPadding );
            button.setBackgroundResource( R.drawable.widget_item_bg );
            {
                ImageView image = new ImageView( context );
                image.setScaleType( ImageView.ScaleType.CENTER );
                image.setImageDrawable( LocaleManager.getDrawable( context, item.getRequestCode( ) ) );
                button.addView( image, new LinearLayout.LayoutParams( itemWidth, itemHeight ) );

                TextView text = new TextView( context );
                text.setGravity( Gravity.CENTER );
                WidgetUtils.setTextSizePx( text, LocaleManager.getDimensionPx( context, R.dimen.base_text_small_size ) );
                text.setText( item.getLabel( ) );
                button.addView( text, new LinearLayout.LayoutParams( itemWidth, LinearLayout.LayoutParams.WRAP_CONTENT ) );
            }

            // Only enabled savers get the callback, since disabled ones are skipped above.
            item.setCallback( callback );
            button.setOnClickListener( new View.OnClickListener( ) {
                @Override
                public void onClick( View view )
                {
                    // Pages without a slider (PNG, GIF, ETC) send quality 0.
                    int quality = ( slider != null ) ? slider.getProgress( ) : 0;

                    item.setExtras( extras );
                    // The settings are read at click time, so the current slider position and
                    // metadata choices are used. Without an ExifSettings (every page but JPEG) the
                    // defaults are mode 1, flags 0 and dpi 0.
                    item.setOutput( host.getDocument( ).getName( ), format, quality, ( exif != null ) ? exif.mode : 1, ( exif != null ) ? exif.flags : 0L, ( exif != null ) ? exif.dpi : 0 );
                    // onBeforeSave comes last, after extras and output settings are in place on
                    // the saver.
                    item.onBeforeSave( );
                }
            } );
            // Column weight 1f lets the three columns share any extra width evenly.
            gridLayout.addView( button, new GridLayout.LayoutParams( GridLayout.spec( row ), GridLayout.spec( column, 1f ) ) );
            column++;

            if ( addon != null )
            {
                // The addon spans the two columns after its button with weight 2f. Its minimum
                // width is two button cells, (2 * 4 + 64) * 2 = 144dp, so it cannot shrink below
                // the buttons it replaces.
                GridLayout.LayoutParams params = new GridLayout.LayoutParams( GridLayout.spec( row ), GridLayout.spec( column, 2, 2f ) );
                params.setGravity( Gravity.FILL_VERTICAL );
                addon.setMinimumWidth( ( 2 * itemPadding + itemWidth ) * 2 );
                gridLayout.addView( addon, params );
                column += 2;
            }

            // Wraps after the third cell. For example, a JPEG page with all six savers enabled
            // gives two full rows; with wallpaper and overwrite disabled, four buttons give three
            // on row 0 and one on row 1.
            if ( column >= 3 )
            {
                row++;
                column = 0;
            }
        }

        // Only a grid that never wrapped gets padded. A PNG page with storage and overwrite
        // disabled ends at row 0, column 2, so one Space fills column 2. A grid that filled
        // exactly three cells has already moved to row 1 and gets no padding, and neither does a
        // short last row after a wrap.
        if ( row == 0 )
        {
            // Pad a single short row so it keeps three columns
            while ( column < 3 )
            {
                Space space = new Space( context );
                // Same width as a button cell, so the empty columns keep the buttons at their
                // normal size.
                space.setMinimumWidth( itemWidth + ( itemPadding * 2 ) );
                gridLayout.addView( space, new GridLayout.LayoutParams( GridLayout.spec( row ), GridLayout.spec( column, 1f ) ) );
                column++;
            }
        }

        return gridLayout;
    }

    /**
     * Builds the JPEG save tab page with quality slider, EXIF options, and save buttons.
     *
     * @param popup the dialog builder
     * @param padding the page padding
     * @return the JPEG page view
     */
    private View buildJpegPage( PopupBuilder popup, int padding )
    {
        LinearLayout rootLayout = new LinearLayout( context );
        rootLayout.setOrientation( LinearLayout.VERTICAL );
        rootLayout.setPadding( padding, padding, padding, padding );
        final LinearLayout.LayoutParams layoutVertical = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
        final LinearLayout.LayoutParams layoutVerticalWeight = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f );
        {
            LinearLayout leftLayout = new LinearLayout( context );
            leftLayout.setOrientation( LinearLayout.VERTICAL );
            leftLayout.setPadding( 0, 0, 0, padding );
            rootLayout.addView( leftLayout, layoutVertical );
            {
                // 95 is used until a quality has been stored by this page's dismiss task.
                int quality = AppDatabase.getInstance( ).getConfigInt( "Home.Save.JpegQuality", 95 );

                final QualityRow row = new QualityRow( context );
                {
                    row.setQuality( quality );
                    row.setPadding( 0, 0, 0, padding );
                    leftLayout.addView( row, layoutVertical );
                }

                // This single instance is shared by the option row (which edits it), every grid
                // button (which reads mode, flags and dpi from it on click) and the dismiss task
                // (which persists it).
                final ExifSettings exif = new ExifSettings( );

                LinearLayout exifLayout = new LinearLayout( context );
                exifLayout.setOrientation( LinearLayout.HORIZONTAL );
                exifLayout.setGravity( Gravity.CENTER_VERTICAL );
                {
                    leftLayout.addView( exifLayout, layoutVertical );
                    // With metadata, the mode comes from the stored ExifMode string and the option
                    // row is built with 1. Without metadata, mode is fixed at 4, the row is built
                    // with 0, and saveExif is cleared so that fixed mode is not saved.
                    if ( host.getDocument( ).getMetadata( ).hasMetadata( ) )
                    {
                        exif.mode = ImageMetadata.modeFromString( AppDatabase.getInstance( ).getConfig( "Home.Save.ExifMode", "" ) );
                        exif.saveExif = true;

                        View optionLayout = PhotoOptionViews.createOptionRow( (BaseActivity)context, 1, host.getDocument( ).getMetadata( ).getFields( ), exif );
                        exifLayout.addView( optionLayout, layoutVerticalWeight );
                    }
                    else
                    {
                        exif.mode = 4;
                        exif.saveExif = false;

                        View optionLayout = PhotoOptionViews.createOptionRow( (BaseActivity)context, 0, host.getDocument( ).getMetadata( ).getFields( ), exif );
                        exifLayout.addView( optionLayout, layoutVerticalWeight );
                    }

                    // Runs only when the popup is dismissed, so it stores whatever quality and
                    // metadata settings the user left on the page, whether or not a save ran.
                    tasks.add( new Runnable( ) {
                        @Override
                        public void run( )
                        {
                            AppDatabase.getInstance( ).setConfigInt( "Home.Save.JpegQuality", row.getQuality( ) );
                            exif.saveSettings( );
                        }
                    } );
                }

                // The wallpaper button is enabled when com.b.a.a.a.a_2.a is false or
                // ScreenUtils.isSupported( false ) returns false.
                boolean wallpaper = !com.b.a.a.a.a_2.a || !ScreenUtils.isSupported( false );

                // Overwrite is offered only when the host is editable and the document's MIME type
                // maps to this page's format; the other pages repeat this check for their own
                // formats.
                boolean edit = host.isEditable( );
                if ( edit )
                {
                    if ( LBitmapCodec.fromMimeType( host.getDocument( ).getMimeType( ) ) != LBitmapCodec.ImageFormat.JPEG )
                        edit = false;
                }

                // The flags match the savers by position: wallpaper uses the check above, storage
                // needs KitKat or later, and overwrite uses edit. No addons or extras are passed.
                View optionGrid = buildOptionGrid( new ImageSaver[] { new SaveGalleryAction( context ), new SaveShare( context ), new SaveWallpaper( context ), new SaveAsAction( context ), new SaveStorage( context ), new OverwriteSave( context ) }, new boolean[] { true, true, wallpaper, true, Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT, edit }, null, LBitmapCodec.ImageFormat.JPEG, row.getSlider( ), exif, null, popup, padding );
                rootLayout.addView( optionGrid );

                // The bordered notice is added below the grid only when the host's hasExif returns
                // true.
                if ( host.hasExif( ) )
                {
                    LinearLayout infoLayout = new LinearLayout( context );
                    infoLayout.setOrientation( LinearLayout.HORIZONTAL );
                    infoLayout.setBackgroundResource( R.drawable.widget_border_bg );
                    infoLayout.setPadding( 0, padding / 2, 0, padding / 2 );
                    rootLayout.addView( infoLayout, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );
                    {
                        TextView infoText = new TextView( context );
                        infoText.setGravity( Gravity.CENTER_HORIZONTAL );
                        infoText.setText( LocaleManager.getString2( context, 342 ) );
                        infoLayout.addView( infoText, new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f ) );
                    }
                }
            }
        }

        // The page is wrapped in a ScrollView so it stays reachable on short screens inside the
        // size-limited popup.
        ScrollView scrollView = new ScrollView( context );
        scrollView.setScrollbarFadingEnabled( false );
        scrollView.addView( rootLayout );

        return scrollView;
    }

    /**
     * Builds the PNG save tab page with save buttons only.
     *
     * @param popup the dialog builder
     * @param padding the page padding
     * @return the PNG page view
     */
    private View buildPngPage( PopupBuilder popup, int padding )
    {
        // Overwrite is enabled only when the document's own format is PNG.
        boolean edit = host.isEditable( );
        if ( edit )
        {
            if ( LBitmapCodec.fromMimeType( host.getDocument( ).getMimeType( ) ) != LBitmapCodec.ImageFormat.PNG )
                edit = false;
        }

        // With no slider, metadata settings or extras, PNG saves get quality 0, mode 1, flags 0
        // and dpi 0 from buildOptionGrid. Padding goes on the grid itself, since there is no
        // wrapping layout here.
        View optionGrid = buildOptionGrid( new ImageSaver[] { new SaveShare( context ), new SaveAsAction( context ), new SaveStorage( context ), new OverwriteSave( context ) }, new boolean[] { true, true, Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT, edit }, null, LBitmapCodec.ImageFormat.PNG, null, null, null, popup, padding );
        optionGrid.setPadding( padding, padding, padding, padding );

        ScrollView scrollView = new ScrollView( context );
        scrollView.setScrollbarFadingEnabled( false );
        scrollView.addView( optionGrid );

        return scrollView;
    }

    /**
     * Builds the GIF save tab page with save buttons only.
     *
     * @param popup the dialog builder
     * @param padding the page padding
     * @return the GIF page view
     */
    private View buildGifPage( PopupBuilder popup, int padding )
    {
        // Overwrite is enabled only when the document's own format is GIF.
        boolean edit = host.isEditable( );
        if ( edit )
        {
            if ( LBitmapCodec.fromMimeType( host.getDocument( ).getMimeType( ) ) != LBitmapCodec.ImageFormat.GIF )
                edit = false;
        }

        // Same four savers and flags as the PNG page; no slider or metadata settings, so quality 0
        // is sent.
        View optionGrid = buildOptionGrid( new ImageSaver[] { new SaveShare( context ), new SaveAsAction( context ), new SaveStorage( context ), new OverwriteSave( context ) }, new boolean[] { true, true, Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT, edit }, null, LBitmapCodec.ImageFormat.GIF, null, null, null, popup, padding );
        optionGrid.setPadding( padding, padding, padding, padding );

        ScrollView scrollView = new ScrollView( context );
        scrollView.setScrollbarFadingEnabled( false );
        scrollView.addView( optionGrid );

        return scrollView;
    }

    /**
     * Builds the WebP save tab page with quality slider and save buttons.
     *
     * @param popup the dialog builder
     * @param padding the page padding
     * @return the WebP page view
     */
    private View buildWebpPage( PopupBuilder popup, int padding )
    {
        LinearLayout rootLayout = new LinearLayout( context );
        rootLayout.setOrientation( LinearLayout.VERTICAL );
        rootLayout.setPadding( padding, padding, padding, padding );
        final LinearLayout.LayoutParams layoutVertical = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
        {
            // The WebP quality is stored under its own key with a default of 100, apart from the
            // JPEG and PDF qualities.
            int quality = AppDatabase.getInstance( ).getConfigInt( "Home.Save.WebP.Quality", 100 );

            final QualityRow qualityRow = new QualityRow( context );
            {
                qualityRow.setQuality( quality );
                qualityRow.setPadding( 0, 0, 0, padding );
                rootLayout.addView( qualityRow, layoutVertical );
            }
            // Queued for dismiss like the JPEG task; only the quality is stored, since this page
            // has no other settings.
            tasks.add( new Runnable( ) {
                @Override
                public void run( )
                {
                    AppDatabase.getInstance( ).setConfigInt( "Home.Save.WebP.Quality", qualityRow.getQuality( ) );
                }
            } );

            boolean edit = host.isEditable( );
            if ( edit )
            {
                if ( LBitmapCodec.fromMimeType( host.getDocument( ).getMimeType( ) ) != LBitmapCodec.ImageFormat.WEBP )
                    edit = false;
            }

            // The slider is passed so each click reads the current WebP quality; there are no
            // metadata settings, so mode 1, flags 0 and dpi 0 are sent.
            View optionGrid = buildOptionGrid( new ImageSaver[] { new SaveShare( context ), new SaveAsAction( context ), new SaveStorage( context ), new OverwriteSave( context ) }, new boolean[] { true, true, Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT, edit }, null, LBitmapCodec.ImageFormat.WEBP, qualityRow.getSlider( ), null, null, popup, padding );
            rootLayout.addView( optionGrid, layoutVertical );
        }

        ScrollView scrollView = new ScrollView( context );
        scrollView.setScrollbarFadingEnabled( false );
        scrollView.addView( rootLayout );

        return scrollView;
    }

    /**
     * Builds the PDF save tab page with quality slider, page size options, and save buttons.
     *
     * @param popup the dialog builder
     * @param padding the page padding
     * @return the PDF page view
     */
    private View buildPdfPage( PopupBuilder popup, int padding )
    {
        LinearLayout rootLayout = new LinearLayout( context );
        rootLayout.setOrientation( LinearLayout.VERTICAL );
        rootLayout.setPadding( padding, padding, padding, padding );
        final LinearLayout.LayoutParams layoutVertical = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
        {
            // The PDF quality has its own key, defaulting to 95.
            int quality = AppDatabase.getInstance( ).getConfigInt( "Home.Save.PDF.Quality", 95 );

            final QualityRow qualityRow = new QualityRow( context );
            {
                qualityRow.setQuality( quality );
                qualityRow.setPadding( 0, 0, 0, padding );
                rootLayout.addView( qualityRow, layoutVertical );
            }

            // The same map instance goes to PageSizeView and, as extras, to the grid, so whatever
            // the view puts into it is handed to the saver through setExtras at click time.
            HashMap<String, Object> extras = new HashMap<String, Object>( );
            final PageSizeView pageSizeView = new PageSizeView( context, "Home.Save.PDF.", extras );
            rootLayout.addView( pageSizeView );
            // Stores the quality and lets the page size view save its own settings, both only when
            // the popup is dismissed.
            tasks.add( new Runnable( ) {
                @Override
                public void run( )
                {
                    AppDatabase.getInstance( ).setConfigInt( "Home.Save.PDF.Quality", qualityRow.getQuality( ) );
                    pageSizeView.saveSettings( );
                }
            } );

            boolean edit = host.isEditable( );
            if ( edit )
            {
                if ( LBitmapCodec.fromMimeType( host.getDocument( ).getMimeType( ) ) != LBitmapCodec.ImageFormat.PDF )
                    edit = false;
            }

            // Same KitKat gate used for the storage button on the other pages.
            boolean pdf = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

            View optionGrid = buildOptionGrid( new ImageSaver[] { new SaveShare( context ), new SaveAsAction( context ), new SaveStorage( context ), new OverwriteSave( context ) }, new boolean[] { true, true, pdf, edit }, null, LBitmapCodec.ImageFormat.PDF, qualityRow.getSlider( ), null, extras, popup, padding );
            rootLayout.addView( optionGrid, layoutVertical );
        }

        ScrollView scrollView = new ScrollView( context );
        scrollView.setScrollbarFadingEnabled( false );
        scrollView.addView( rootLayout );

        return scrollView;
    }

    /**
     * Builds the ETC/Print tab page with fit/fill mode toggle and print button.
     *
     * @param popup the dialog builder
     * @param padding the page padding
     * @return the ETC page view
     */
    private View buildEtcPage( PopupBuilder popup, int padding )
    {
        // Shared by the toggle button and the print saver's extras; its only key is "Fit", holding
        // "Fit" or "Fill".
        final HashMap<String, Object> options = new HashMap<String, Object>( );

        String fit = LocaleManager.getString2( context, 113 );
        String fill = LocaleManager.getString2( context, 114 );

        LinearLayout optionLayout = new LinearLayout( context );
        {
            optionLayout.setGravity( Gravity.CENTER_VERTICAL );
            optionLayout.setOrientation( LinearLayout.HORIZONTAL );

            final Button fitButton = new Button( context );
            {
                final String fitText = fit;
                final String fillText = fill;

                // Each click flips the value between "Fit" and "Fill", updating the map, the label
                // and the stored config at once rather than through a dismiss task.
                fitButton.setOnClickListener( new View.OnClickListener( ) {
                    @Override
                    public void onClick( View v )
                    {
                        if ( options.get( "Fit" ).equals( "Fit" ) )
                        {
                            options.put( "Fit", "Fill" );
                            fitButton.setText( fillText );
                            AppDatabase.getInstance( ).setConfig( "Home.Save.Print.Fit", "Fill" );
                        }
                        else
                        {
                            options.put( "Fit", "Fit" );
                            fitButton.setText( fitText );
                            AppDatabase.getInstance( ).setConfig( "Home.Save.Print.Fit", "Fit" );
                        }
                    }
                } );

                optionLayout.addView( fitButton, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );

                // Defaults to "Fill". A stored value other than "Fit" shows the fill label but
                // keeps the raw value in the map, and the next click then sets "Fit", since only
                // an exact "Fit" flips to "Fill".
                String fitOption = AppDatabase.getInstance( ).getConfig( "Home.Save.Print.Fit", "Fill" );
                options.put( "Fit", fitOption );
                fitButton.setText( fitOption.equals( "Fit" ) ? fitText : fillText );
            }
        }

        // Unlike the other pages, the output format is taken from the document's MIME type rather
        // than fixed.
        LBitmapCodec.ImageFormat format = LBitmapCodec.fromMimeType( host.getDocument( ).getMimeType( ) );

        // A single print saver with the toggle as its addon: the button takes column 0 and the
        // toggle columns 1 and 2, so the row fills at once and no spacers are added.
        View optionGrid = buildOptionGrid( new ImageSaver[] { new PrintSave( context ) }, new boolean[] { true }, new View[] { optionLayout }, format, null, null, options, popup, padding );
        optionGrid.setPadding( padding, padding, padding, padding );

        ScrollView scrollView = new ScrollView( context );
        scrollView.setScrollbarFadingEnabled( false );
        scrollView.addView( optionGrid );

        return scrollView;
    }

    /**
     * Displays the multi-format save dialog with tab bar and per-format pages.
     * The user must select a format tab and then tap a save action button.
     */
    public void showSaveDialog( )
    {
        // Each page builder appends to tasks, so leftovers from an earlier showing must go first
        // or their stale widgets would be saved again on this dismiss.
        tasks.clear( );

        int padding = LocaleManager.dpToPx( context, 8 );

        // Button 0 only dismisses; the persisting work happens in the dismiss listener, which also
        // runs when a save starts.
        PopupBuilder popup = new PopupBuilder( context );
        popup.setButtonText( 0, LocaleManager.getString2( context, 47 ) );
        popup.setButtonListener( new PopupBuilder.ButtonListener( ) {
            @Override
            public void onButtonClick( PopupBuilder popup, int button )
            {
                popup.dismiss2( );
            }
        } );

        LinearLayout rootLayout = new LinearLayout( context );
        rootLayout.setOrientation( LinearLayout.VERTICAL );

        FrameLayout formatPages = new FrameLayout( context );

        final ArrayList<String> formatList = new ArrayList<String>( );
        final ArrayList<View> viewList = new ArrayList<View>( );

        {
            // formatList and viewList are filled in the same order, so a tab index is also the
            // index of its page.
            formatList.add( "JPEG" );

            View jpegPage = buildJpegPage( popup, padding );
            // INVISIBLE rather than GONE keeps every page in the FrameLayout's measurement, so the
            // popup keeps the size of the largest page when tabs change.
            jpegPage.setVisibility( View.INVISIBLE );
            formatPages.addView( jpegPage );
            viewList.add( jpegPage );
        }
        {
            formatList.add( "PNG" );

            View pngPage = buildPngPage( popup, padding );
            pngPage.setVisibility( View.INVISIBLE );
            formatPages.addView( pngPage );
            viewList.add( pngPage );
        }
        {
            formatList.add( "GIF" );

            View gifPage = buildGifPage( popup, padding );
            gifPage.setVisibility( View.INVISIBLE );
            formatPages.addView( gifPage );
            viewList.add( gifPage );
        }
        {
            formatList.add( "WebP" );

            View webpPage = buildWebpPage( popup, padding );
            webpPage.setVisibility( View.INVISIBLE );
            formatPages.addView( webpPage );
            viewList.add( webpPage );
        }
        {
            formatList.add( "PDF" );

            View pdfPage = buildPdfPage( popup, padding );
            pdfPage.setVisibility( View.INVISIBLE );
            formatPages.addView( pdfPage );
            viewList.add( pdfPage );
        }
        // The ETC tab exists only on KitKat and later, so formatItems has five or six entries.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
        {
            formatList.add( "ETC" );

            View etcPage = buildEtcPage( popup, padding );
            etcPage.setVisibility( View.INVISIBLE );
            formatPages.addView( etcPage );
            viewList.add( etcPage );
        }

        final String[] formatItems = formatList.toArray( new String[formatList.size( )] );

        final LTabBar formatBar = new LTabBar( context );
        formatBar.setItems( formatItems, -1 );
        formatBar.setOnSelectListener( new LTabBar.OnSelectListener( ) {
            @Override
            public boolean onSelect( int index, String text )
            {
                // Shows the page at the selected index and hides every other one.
                for ( int i = 0; i < viewList.size( ); i++ )
                    viewList.get( i ).setVisibility( ( i == index ) ? View.VISIBLE : View.INVISIBLE );

                return true;
            }
        } );
        rootLayout.addView( formatBar );
        rootLayout.addView( formatPages );

        {
            // The last tab is found by name, not by index. A stored name not in the list, for
            // example "ETC" on a device below KitKat, leaves selected at 0, which is JPEG.
            String lastFormat = AppDatabase.getInstance( ).getConfig( "Home.Save.Format", formatItems[0] );
            int selected = 0;
            for ( int i = 0; i < formatItems.length; i++ )
            {
                if ( lastFormat.equals( formatItems[i] ) )
                {
                    selected = i;
                    break;
                }
            }
            formatBar.setSelectedItem( selected );
        }
        popup.setDismissListener( new PopupBuilder.DismissListener( ) {
            @Override
            public void onDismiss2( PopupBuilder popup )
            {
                // Math.max turns a selection of -1 into 0, so the first format is stored in that
                // case.
                AppDatabase.getInstance( ).setConfig( "Home.Save.Format", formatItems[Math.max( formatBar.getSelectedItem( ), 0 )] );

                // Each task has its own try so one failing task does not stop the others from
                // saving.
                for ( int i = 0; i < tasks.size( ); i++ )
                {
                    try
                    {
                        tasks.get( i ).run( );
                    }
                    catch ( Exception e )
                    {
                        e.printStackTrace( );
                    }
                }

                // Clearing after the run keeps a second dismiss event from saving the same
                // settings twice.
                tasks.clear( );
            }
        } );

        popup.setCustomView( rootLayout );
        popup.setPaddingMode( 0 );
        popup.setMaxSize( 420, 0 );
        popup.show( );
    }
}

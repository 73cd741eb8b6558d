package app.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.activity.image.DoNotShowAgainDialog;
import app.editor.ChangeEvent;
import app.editor.CropView;
import lib.error.CodedException;
import lib.error.NativeException;
import lib.error.OutOfMemoryException;
import lib.storage.ScreenUtils;
import lib.ui.widget.ProgressTask;

/**
 * Base class for all editor page modules. Each module owns three panels
 * (middle, photo bottom and bottom) in the {@link EditorLayout}, which are
 * shown by {@link #show()} and hidden by {@link #hide()}.
 * <p>
 * {@link #getPageTitle()} and {@link #getPageMode()} are passed to the
 * {@link CropView} when the module is shown.
 */
public abstract class EditorModule implements CropView.Listener
{
    /** Internal constants. */
    private static final int STATE_NONE = 0;
    /**
     * Outcome codes for runEditAction, written by the background work and read when the progress
     * task is dismissed.
     */
    private static final int STATE_EDIT = 1;
    private static final int STATE_OUTOFMEMORY = 2;
    private static final int STATE_NATIVEERROR = 3;
    private static final int STATE_ERROR = 4;

    /** The application context. */
    private Context context;

    /** The editor layout host. */
    private EditorLayout host;

    /** The panels this module can modify. */
    private LinearLayout middlePanel, bottomPanel, photoBottomPanel;

    /** Action, title and zoom state of this module. */
    private int actionId;
    private String actionText;
    private Runnable onActionClick;
    private String filePath;
    private String titleText;
    private int zoomLevel;
    private int pendingState = STATE_NONE;
    private CodedException pendingError = null;

    /**
     * Creates a new editor module attached to the given editor layout.
     * Initializes the three panel {@link LinearLayout} references by adding
     * them to the host's respective layout slots.
     *
     * @param host the editor layout host
     */
    public EditorModule( EditorLayout host )
    {
        // The panels are created and attached to the host right away, hidden, so every module owns
        // its slots from the start.
        this.context = host.getContext( );
        this.host = host;

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
        {
            middlePanel = new LinearLayout( context );
            middlePanel.setOrientation( LinearLayout.VERTICAL );
            middlePanel.setVisibility( View.GONE );
            this.host.getMiddleLayout( ).addView( middlePanel, layoutParams );

            photoBottomPanel = new LinearLayout( context );
            photoBottomPanel.setOrientation( LinearLayout.VERTICAL );
            photoBottomPanel.setVisibility( View.GONE );
            this.host.getPhotoBottomLayout( ).addView( photoBottomPanel, layoutParams );

            bottomPanel = new LinearLayout( context );
            bottomPanel.setOrientation( LinearLayout.VERTICAL );
            bottomPanel.setVisibility( View.GONE );
            this.host.getBottomLayout( ).addView( bottomPanel, layoutParams );
        }
    }

    // ======== MAIN ========
    /**
     * Shows this module. Makes the panels visible, passes the page title and
     * mode to the photo view, configures the action view with this module's
     * action parameters, and calls {@link #onShow()} and
     * {@link #onEditableChanged(boolean)}.
     */
    public final void show( )
    {
        middlePanel.setVisibility( View.VISIBLE );
        bottomPanel.setVisibility( View.VISIBLE );
        photoBottomPanel.setVisibility( View.VISIBLE );

        // The title and mode are pushed to the photo view before onShow so that subclasses see the
        // page already set up.
        host.getPhotoView( ).setImage( getPageTitle( ), getPageMode( ) );

        host.getActionView( ).setRightButton( actionId, actionText, onActionClick );

        // Subclass failures are logged so the module still finishes showing and receives its
        // editable state.
        try
        {
            onShow( );
        }
        catch ( Exception e )
        {
            e.printStackTrace( );
        }

        try
        {
            onEditableChanged( canEdit( ) );
        }
        catch ( Exception e )
        {
            e.printStackTrace( );
        }
    }

    /**
     * Hides this module. Calls {@link #onHide()} for subclass-specific cleanup,
     * then hides the panel containers.
     */
    public final void hide( )
    {
        // onHide runs while the panels are still visible; a failure is logged and the panels are
        // hidden regardless.
        try
        {
            onHide( );
        }
        catch ( Exception e )
        {
            e.printStackTrace( );
        }

        middlePanel.setVisibility( View.GONE );
        bottomPanel.setVisibility( View.GONE );
        photoBottomPanel.setVisibility( View.GONE );
    }

    // ======== METHODS ========
    /**
     * Returns the context for this module.
     *
     * @return the editor layout's context
     */
    public final Context getContext2( )
    {
        return context;
    }

    /**
     * Returns the photo view for this module to perform image editing.
     *
     * @return the {@link CropView}
     */
    public final CropView getPhotoView( )
    {
        return host.getPhotoView( );
    }

    /**
     * Sets the action passed to the action view when the module is shown.
     *
     * @param actionId the action id
     * @param actionText the action text
     * @param clickHandler the action click handler
     */
    public final void setAction( int actionId, String actionText, Runnable clickHandler )
    {
        this.actionId = actionId;
        this.actionText = actionText;
        this.onActionClick = clickHandler;
    }

    /**
     * Enables or disables the action view's right button.
     *
     * @param enabled whether to enable the button
     */
    public final void setRightButtonEnabled2( boolean enabled )
    {
        host.getActionView( ).setRightButtonEnabled( enabled );
    }

    /**
     * Returns whether the compare/preview mode is currently active.
     *
     * @return true if in compare mode
     */
    public final boolean isCompareActive( )
    {
        return host.getActionView( ).isRightButtonEnabled( );
    }

    /**
     * Sets the file path and the title shown on the action view.
     *
     * @param filePath the file path
     * @param title the page title
     */
    public final void setTitle( String filePath, String title )
    {
        this.filePath = filePath;
        this.titleText = title;

        applyTitle( );
    }

    /**
     * Sets the state of the undo and redo buttons on the action view.
     *
     * @param undoValue the undo state
     * @param redoValue the redo state
     */
    public final void setButtonStates( boolean undoValue, boolean redoValue )
    {
        host.getActionView( ).setControlsEnabled( undoValue, redoValue );
    }

    /**
     * Enables or disables scaling on the action view.
     *
     * @param enabled whether to enable scale
     */
    public final void setScaleEnabled2( boolean enabled )
    {
        host.getActionView( ).setScaleEnabled( enabled );
    }

    /**
     * Enables or disables the compare/preview mode.
     *
     * @param enabled whether to enable compare mode
     */
    public final void setCompareEnabled2( boolean enabled )
    {
        host.getActionView( ).setCompareEnabled( enabled );
    }

    /**
     * Sets the crop mode on the action view.
     *
     * @param mode the crop mode
     * @param opacity the mask opacity
     * @param invert whether to invert the mask
     */
    public final void setCropMode( int mode, int opacity, boolean invert )
    {
        host.getActionView( ).setImageSize( mode, opacity, invert );
    }

    /**
     * Sets the zoom level shown on the action view.
     *
     * @param zoom the zoom level
     */
    public final void setZoom( int zoom )
    {
        this.zoomLevel = zoom;

        applyZoom( );
    }

    /**
     * Returns the middle panel layout of this module.
     *
     * @return the {@link LinearLayout} for middle content
     */
    public final LinearLayout getMiddleLayout( )
    {
        return middlePanel;
    }

    /**
     * Returns the bottom panel layout of this module.
     *
     * @return the {@link LinearLayout} for bottom buttons
     */
    public final LinearLayout getBottomLayout( )
    {
        return bottomPanel;
    }

    /**
     * Returns the photo bottom panel layout of this module.
     *
     * @return the {@link LinearLayout} for bottom content
     */
    public final LinearLayout getPhotoBottomLayout( )
    {
        return photoBottomPanel;
    }

    /**
     * Navigates to the specified editor page.
     *
     * @param page the target page name
     */
    public final void navigate( String page )
    {
        host.showPage( page );
    }

    // ==== OPTIONS ====
    /**
     * Returns a delay in milliseconds; 0 by default.
     *
     * @return the delay in milliseconds
     */
    public long getDelay( )
    {
        return 0;
    }

    // ==== PANELS ====
    /**
     * Applies the zoom level to the action view.
     */
    private void applyZoom( )
    {
        host.getActionView( ).setZoomForDisplay( zoomLevel );
    }

    /**
     * Applies the title to the action view; the title is left empty on
     * narrow screens.
     */
    private void applyTitle( )
    {
        // Below 480 dp width the title is cleared to leave room; the stored title is kept and
        // reapplied on refresh.
        if ( ScreenUtils.getScreenWidthDp( context ) < 480 )
            host.getActionView( ).setTitleText( "" );
        else
            host.getActionView( ).setTitleText( titleText );
    }

    /**
     * Reapplies the title and zoom level and calls
     * {@link #onEditableChanged(boolean)}.
     */
    public final void refresh( )
    {
        applyTitle( );

        applyZoom( );

        try
        {
            onEditableChanged( canEdit( ) );
        }
        catch ( Exception e )
        {
            e.printStackTrace( );
        }
    }

    //  ==== STATE ====
    /**
     * Returns whether the current photo is editable, as reported by the
     * {@link EditorLayout}.
     *
     * @return whether this photo can be edited
     */
    public final boolean canEdit( )
    {
        return host.isStacked( );
    }

    /**
     * Called from {@link #show()} for subclass-specific initialization.
     */
    public void onShow( )
    {
        // Do nothing by default
    }

    /**
     * Called from {@link #hide()} for subclass-specific cleanup.
     */
    public void onHide( )
    {
        // Do nothing by default
    }

    /**
     * Called with the photo's editable status when the module is shown or
     * refreshed.
     *
     * @param editable whether the photo is now editable
     */
    public void onEditableChanged( boolean editable )
    {
        // Do nothing by default
    }

    /**
     * Starts a new activity through the {@link EditorLayout} for the given page.
     *
     * @param page the page name
     * @param intent the intent
     * @param requestCode the request code
     * @param options the options
     */
    public final void startActivityFor( String page, Intent intent, int requestCode, int options )
    {
        host.startPageActivity( page, intent, requestCode, options );
    }

    /**
     * Handles activity results.
     *
     * @param requestCode the request code
     * @param resultCode the result code
     * @param data the result data
     */
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Do nothing by default
    }

    /**
     * Called when the application is resumed.
     */
    public void onResume( )
    {
        // Do nothing by default
    }

    /**
     * Called when the application is paused.
     */
    public void onPause( )
    {
        // Do nothing by default
    }

    /**
     * Called when the application is closing.
     */
    public void onDestroy( )
    {
        // Do nothing by default
    }

    // ======== ACTIONS ========
    /**
     * Returns the title of the page to display.
     *
     * @return the page title
     */
    public abstract String getPageTitle( );

    /**
     * Returns the mode for displaying the page main image.
     *
     * @return the page editing mode
     */
    public abstract int getPageMode( );

    /**
     * Returns whether this module is a root module. A root module goes
     * straight back to the home page on back.
     *
     * @return whether this module is a root module
     */
    public abstract boolean isRootPage( );

    /**
     * Called when the zoom of the photo view changes.
     *
     * @param mag the new magnification
     */
    public void onZoomChanged( float mag )
    {
        // Do nothing
    }

    /**
     * Performs cleanup for this page, where possible.
     */
    public void onClose( )
    {
        // Do nothing by default
    }

    /**
     * Handles the back button. Root modules go to the home page directly,
     * others ask for confirmation first.
     *
     * @return always true
     */
    public boolean onBackPressed( )
    {
        if ( isRootPage( ) )
        {
            navigate( "Home" );
        }
        else
        {
            // Non-root pages confirm before leaving; navigation happens only if the dialog runs
            // the callback.
            DoNotShowAgainDialog.showMenu( (BaseActivity)getContext2( ), filePath, new Runnable( ) {
                @Override
                public void run( )
                {
                    navigate( "Home" );
                }
            }, getPageTitle( ) );
        }

        return true;
    }

    /**
     * Called when the image has changed in some way.
     *
     * @param type the type of event
     */
    @Override
    public void onChanged( ChangeEvent type )
    {
        // Do nothing by default
    }

    /**
     * Runs the given edit action in the background and, once done, either
     * returns to the home page or reports the error.
     *
     * @param name the action name
     */
    public void runEditAction( final String name )
    {
        ProgressTask task = new ProgressTask( getContext2( ) );
        task.setDismissListener( new ProgressTask.OnTaskDismissListener( ) {
            @Override
            public void onDismissed( ProgressTask task )
            {
                // This runs after the background work, so it reads the state that work left
                // behind; a commit that returned false leaves STATE_NONE and nothing happens.
                if ( pendingState == STATE_EDIT )
                    navigate( "Home" );
                else if ( pendingState == STATE_OUTOFMEMORY )
                    startOp( 25, null, pendingError );
                else if ( pendingState == STATE_NATIVEERROR )
                    startOp( 26, null, pendingError );
                else if ( pendingState == STATE_ERROR )
                {
                    // Codes 28, 30, 13 and 2 take dedicated tasks; any other coded error goes to
                    // task 39 along with the exception.
                    if ( pendingError.matchesCode( 28 ) )
                    {
                        startOp( 31, (String)null, null );
                    }
                    else if ( pendingError.matchesCode( 30 ) || pendingError.matchesCode( 13 ) || pendingError.matchesCode( 2 ) )
                    {
                        startOp( 32, pendingError.describe( getContext2( ) ), null );
                    }
                    else
                    {
                        startOp( 39, pendingError.describe( getContext2( ) ), pendingError );
                    }
                }
            }
        } );

        // The state is reset before each run so a result from an earlier action cannot leak into
        // this one.
        pendingState = STATE_NONE;
        pendingError = null;

        task.runInBackground( new Runnable( ) {
            @Override
            public void run( )
            {
                try
                {
                    // Only a true return counts as a completed edit; the subclass exceptions are
                    // caught before the general CodedException.
                    if ( getPhotoView( ).commit( name ) )
                        pendingState = STATE_EDIT;
                }
                catch ( OutOfMemoryException oe )
                {
                    pendingState = STATE_OUTOFMEMORY;
                    pendingError = oe;
                }
                catch ( NativeException ne )
                {
                    pendingState = STATE_NATIVEERROR;
                    pendingError = ne;
                }
                catch ( CodedException e )
                {
                    pendingState = STATE_ERROR;
                    pendingError = e;
                }
            }
        } );
    }

    /**
     * Asks the parent to run a task.
     *
     * @param id the task id
     * @param subtitle the subtitle
     * @param exception the exception
     */
    public final void startOp( int id, String subtitle, CodedException exception )
    {
        host.startTask( id, subtitle, exception );
    }

    /**
     * Asks the parent to run a named task.
     *
     * @param name the task name
     * @param subtitle the subtitle
     * @param exception the exception
     */
    public final void startOpByName( String name, String subtitle, CodedException exception )
    {
        host.startNamedTask( name, subtitle, exception );
    }

    /**
     * Asks the parent to run a background task.
     *
     * @param id the task id
     * @param subtitle the subtitle
     * @param exception the exception
     */
    public final void replaceOp( int id, String subtitle, CodedException exception )
    {
        host.startBackgroundTask( id, subtitle, exception );
    }

    /**
     * Asks the parent to run a named background task.
     *
     * @param name the task name
     * @param subtitle the subtitle
     * @param exception the exception
     */
    public final void replaceOpByName( String name, String subtitle, CodedException exception )
    {
        host.startBackgroundNamedTask( name, subtitle, exception );
    }
}

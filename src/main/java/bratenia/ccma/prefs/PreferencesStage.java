/*
 * Builds the preferences window: a header, a stack holding one settings panel per visible
 * PrefMode, and a bar with a status line and Apply, OK and Cancel buttons. The context's
 * PrefsModel holds the current mode and status. A listener on it shows only the panel whose type
 * matches the mode and rewrites the status line. The listener is added in the constructor and
 * removed in dispose, so dispose must run to detach the window from the model.
 */
package bratenia.ccma.prefs;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.common.AppResources;
import bratenia.ccma.graph.control.ModuleStage;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.widgets.ShortcutButton;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.widgets.StatusLabel;
import bratenia.ccma.ui.widgets.StatusLabel.StatusLevel;
import bratenia.ccma.prefs.model.PrefsModel;
import bratenia.ccma.prefs.model.PrefsModel.Key;
import bratenia.ccma.customizer2.PanelBase;
import bratenia.utils.Platform2;
import bratenia.utils.events.FxThreads;

import com.google.common.collect.Iterables;

import java.util.EnumSet;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public final class PreferencesStage extends ModuleStage
{
    //=========================================================================
    //  FIELDS
    //=========================================================================

    private final AppContext context;
    /**
     * EnumSet iterates in declaration order and GENERAL is always included, so this set is never
     * empty and its first element is GENERAL.
     */
    private final EnumSet<PrefMode> modes = collectVisibleModes();
    private final PreferencesHeader header;
    private final StackPane pageBox = new StackPane();
    private final StatusLabel statusBar = new StatusLabel();


    /**
     * Set once by addPrefsListener, which asserts it is still null.
     */
    private StateListener listener = null;

    //=========================================================================
    //  CONSTRUCTORS
    //=========================================================================

    public PreferencesStage( AppContext context )
    {
        super( ModuleId.PREFMAN, context.getPrefsModel(), "/graphics/icons/common/24x24/preferences.png" );

        this.context = context;

        // Built before buildLayout, which places the header at the top of the root pane.
        header = new PreferencesHeader( context, modes );

        buildLayout();
        setPrefKey( "prefman.window.geometry" );
        setKeepPlacement( true );
        setResizable( false );
        // Registers the prefs listener; removePrefsListener removes it.
        addPrefsListener();
    }

    //=========================================================================
    //  PUBLIC METHODS
    //=========================================================================

    @Override
    public void dispose()
    {
        // The listener is detached first, so model events during teardown no longer reach the
        // panels.
        removePrefsListener();
        header.dispose();
        // Only buildLayout adds children to pageBox, and each is a PanelBase, so the casts here
        // and in savePanels hold.
        for( Node node : pageBox.getChildren() )
        {
            ((PanelBase) node).dispose();
        }
        super.dispose();
    }


    /**
     * Calls save on every panel.
     */
    public void savePanels()
    {
        for( Node node : pageBox.getChildren() )
        {
            ((PanelBase) node).save();
        }
    }

    //=========================================================================
    //  PRIVATE METHODS
    //=========================================================================

    private void addPrefsListener()
    {
        assert listener == null;
        final PrefsModel prefs = context.getPrefsModel();
        listener = key ->
        {
            // Example: with debug mode off, DEBUG is not in modes, so a change to DEBUG is
            // replaced with GENERAL, the first visible mode.
            if( PrefsModel.Key.MODE.equals( key ) )
            {
                PrefMode mode = prefs.getMode();
                assert !modes.isEmpty();
                if( !modes.contains( mode ) )
                {
                    // The replacement is set on a later FX turn rather than inside this
                    // notification; it fires MODE again and then passes the check.
                    FxThreads.runLaterOnFx( () ->
                    {
                        prefs.setMode( Iterables.get( modes, 0 ) );
                    } );
                }
            }
            // Runs for every registered key, including a MODE change that is about to be replaced.
            updateStatus();
        };
        // Only these four keys trigger the listener.
        prefs.addListener( listener, Key.MODE, Key.CONDITION,
            Key.CHANGES_PENDING, Key.RESTART_REQUIRED );
    }


    private void removePrefsListener()
    {
        context.getPrefsModel().removeListener( listener );
    }


    private void buildLayout()
    {
        BorderPane root = new BorderPane();
        root.setStyle( "-fx-background-color: -fx-background;" );
        setContent( root );
        root.setTop( header );

        for( PrefMode mode : modes )
        {
            // One panel per visible mode, in mode order; all are stacked and updateStatus hides
            // every one but the current mode's.
            final PanelBase panel = PanelBase.create( context, mode );
            pageBox.getChildren().add( panel );
        }

        root.setCenter( pageBox );
        root.setBottom( buildButtonBar() );
        // Applies visibility and status now, because the listener is registered only after layout
        // and reacts only to later changes.
        updateStatus();

        sizeToScene();
    }


    private Node buildButtonBar()
    {
        HBox box = new HBox( UiScale.scale( 1 ) );
        Button ok = new ShortcutButton( context.getStrings().ok );
        ok.setDefaultButton( true );
        Button cancel = new ShortcutButton( context.getStrings().cancel );
        cancel.setCancelButton( true );
        cancel.requestFocus();
        Button apply = new ShortcutButton( context.getStrings().apply );
        // OK and Apply refuse while a page holds an invalid value.
        ok.setOnAction( e -> { if( context.getPrefsModel().isValid() ) { savePanels(); close(); } } );
        cancel.setOnAction( e -> close() );
        apply.setOnAction( e -> { if( context.getPrefsModel().isValid() ) savePanels(); } );

        Pane spacer = new Pane();
        spacer.setMaxWidth( Double.MAX_VALUE );
        HBox.setHgrow( spacer, Priority.ALWAYS );

        // On macOS, Cancel comes before OK at the right end; elsewhere OK comes first. The growing
        // spacer pushes both right and keeps Apply on the left.
        if( Platform2.isMacOs() )
        {
            box.getChildren().addAll( apply, spacer, cancel, ok );
        }
        else
        {
            box.getChildren().addAll( apply, spacer, ok, cancel );
        }

        VBox container = new VBox( UiScale.scale( 1.3 ) );
        container.getChildren().addAll( statusBar, box );
        container.setAlignment( Pos.BASELINE_RIGHT );
        container.setPadding( new Insets( 0, UiScale.scale( 1 ), UiScale.scale( 1 ), UiScale.scale( 1 ) ) );
        return container;
    }


    private void updateStatus()
    {
        PrefsModel prefs = context.getPrefsModel();
        PrefMode mode = prefs.getMode();

        for( Node node : pageBox.getChildren() )
        {
            final PanelBase panel = (PanelBase) node;
            // If the mode matches no panel, every panel is hidden.
            panel.setVisible( panel.getPanelType() == mode );
        }

        // A status set on the model takes precedence; otherwise pending changes show the restart
        // or apply message, and with nothing pending the line is cleared.
        if( prefs.getStatus() == null )
        {
            if( prefs.isChangesPending() )
            {
                if( prefs.isRestartRequired() )
                {
                    statusBar.setStatus( UiStrings.prefmanStageRestartRequiredStatus$, StatusLevel.OK );
                }
                else
                {
                    statusBar.setStatus( UiStrings.prefmanStageApplyChangesStatus$, StatusLevel.OK );
                }
            }
            else
            {
                statusBar.clear();
            }
        }
        else
        {
            statusBar.setStatus( prefs.getStatus() );
        }
    }


    //
    //  Builds the set of prefmodes for which modules are displayed.
    //  DEBUG is only included when running in debug mode.
    //
    private static EnumSet<PrefMode> collectVisibleModes()
    {
        EnumSet<PrefMode> all = EnumSet.allOf( PrefMode.class );
        EnumSet<PrefMode> result = EnumSet.noneOf( PrefMode.class );

        for( PrefMode mode : all )
        {
            boolean add = false;
            // A PrefMode constant with no case here keeps add false and is left out of the set.
            switch( mode )
            {
                case GENERAL :
                case PROFILER :
                case CUSTOMIZER :
                case SIMULATOR :
                case PROCESSOR :
                case LIBMAN :
                    add = true;
                    break;
                case DEBUG :
                    add = AppResources.isDebugMode();
                    break;
            }

            if( add )
            {
                result.add( mode );
            }
        }
        return result;
    }

}

/*
 * Common base for preference panels: a padded VBox that holds its context and panel mode, plus a
 * factory that builds the panel for a given PrefMode. Subclasses implement load() and save(); the
 * constructor queues load() on the FX thread, and dispose() is an empty hook that subclasses
 * override. Nested controls give subclasses a fixed-height colour item, a count combo offering 1
 * to 10 and a titled section.
 */
package bratenia.ccma.customizer2;

import bratenia.ccma.ui.colorpicker.ColorItemBase;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.widgets.GroupPane;
import bratenia.ccma.prefs.AppContext;
import bratenia.ccma.prefs.PrefMode;
import bratenia.utils.events.FxThreads;

import com.google.common.base.Preconditions;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.VBox;

/**
 * Base class for editing a Preferences Manager panel
 */
public abstract class PanelBase extends VBox
{
    private final AppContext    context;
    private final PrefMode      panelType;

    protected PanelBase( AppContext context, PrefMode panelType )
    {
        super( UiScale.scale( 1.0 ) );
        
        Preconditions.checkNotNull( context );
        Preconditions.checkNotNull( panelType );

        this.context = context;
        this.panelType = panelType;

        setPadding( new Insets( UiScale.scale( 1.0 ) ) );
        // Deferred because subclass field initialisers and constructor bodies run only after this
        // constructor returns. Calling load() directly here would find their controls still null.
        FxThreads.runLater( this::load );
    }

    public static PanelBase create( AppContext context, PrefMode prefMode )
    {
        PanelBase panel = null;
        // A null mode makes the switch throw NullPointerException. A mode without a case leaves
        // panel null and ends in IllegalStateException.
        switch( prefMode )
        {
        case GENERAL:
            panel = new GeneralPanel( context );
            break;
        case LIBMAN:
            panel = new LibraryPanel( context );
            break;
        case PROFILER:
            panel = new ProfilerSettingsPane( context );
            break;
        case PROCESSOR:
            panel = new ProcessorPreferencesPane( context );
            break;
        case CUSTOMIZER:
            panel = new CustomizerPanel( context );
            break;
        case DEBUG:
            panel = new DebugPanel( context );
            break;
        case SIMULATOR:
            panel = new SimulatorSettingsPanel( context );
            break;
        }

        if( panel != null )
            return panel;
        throw new IllegalStateException();
    }

    public final PrefMode getPanelType()
    {
        return panelType;
    }

    public void dispose()
    {
    }

    /**
     * Saves changes to the panel.
     */
    public abstract void save();

    protected final AppContext getContext()
    {
        return context;
    }

    protected abstract void load();

    // ******************************************************** Inner Classes
    class FixedHeightPane extends ColorItemBase
    {
        FixedHeightPane()
        {
            // The preferred height is 1.6667 scaled units, so every colour item gets the same
            // height.
            setPrefHeight( UiScale.scale( 1.6667 ) );
        }
    }

    class RecentFilesCombo extends ComboBox<Integer>
    {
        RecentFilesCombo()
        {
            // Items 1 to 10, with 5 preselected; five rows show before the list scrolls.
            for( int ii = 1; ii <= 10; ii++ )
                getItems().add( ii );
            setValue( 5 );
            setVisibleRowCount( 5 );
        }
    }

    class SectionPane extends GroupPane
    {
        SectionPane( String title, Node content )
        {
            super( title, content );
            // An unbounded maximum width lets the section stretch across its parent VBox.
            setMaxWidth( Double.MAX_VALUE );

            // Add extra left padding to the group content.
            Insets padding = currentPadding();
            setGroupPadding(
                new Insets(
                    padding.getTop(),
                    padding.getRight(),
                    padding.getBottom(),
                    padding.getLeft() + UiScale.scale( 1.0 ) ) );
        }
    }
}

/*
 * Shows the compound counts in a status bar and briefly reports compound loading. The constructor
 * puts the count label first in the bar and registers three kinds of listener. Compound-load
 * events show a message naming the compound, and the end of loading shows a finished message.
 * Metaprofile or spectrum changes rebuild the count text at once. Changes to the table's items,
 * its visible items or its selected indices only schedule a coalescing task, which then rebuilds
 * the text. The listener objects are kept in fields because dispose must remove exactly those
 * instances.
 */
package bratenia.ccma.profiler;

import bratenia.ccma.analysis.io.cnx.document.CnxDocumentBase;
import bratenia.ccma.common.model.compound.CompoundEntry;
import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.graph.view.GraphStatusBar;
import bratenia.ccma.table.ConfigurableTableView;
import bratenia.ccma.cache.CompoundCache;
import bratenia.ccma.cache.SelectionListener;
import bratenia.ccma.cache.SelectionObserver;
import bratenia.ccma.overlaylines.OverlayLines;
import bratenia.utils.events.CoalescingTask;

import javafx.beans.InvalidationListener;
import javafx.scene.control.Label;

/**
 * Displays the compound counts in the status bar.
 */
final class CompoundsStatusItem extends GraphStatusBar {
    private final ProfilerApplication profiler;
    private final Label statusLabel = new Label();

    /**
     * These stay null until addListeners runs in the constructor; removeListeners depends on them
     * being set.
     */
    private SelectionObserver loadListener;
    private StateListener metaProfileListener;
    private InvalidationListener selectionListener;

    /**
     * Initializes a new instance of this class.
     *
     * @param profiler
     *            The host application whose pane this status bar tracks; must
     *            not be {@code null}.
     */
    CompoundsStatusItem( final ProfilerApplication profiler ) {
        super( profiler );
        this.profiler = profiler;

        // The label starts out with the plural compounds message, formatted once, before any count
        // update has run.
        final String message = Messages.plural( Messages.statusBarCompoundsText$ );
        final String text = Messages.printf( message, 999 );
        setLabelText( statusLabel, text );

        // Index 0 puts the count label ahead of any items the base status bar already holds.
        getItems().add( 0, statusLabel );
        addListeners();
    }

    @Override
    public void dispose() {
        // Listeners are detached before the base dispose, so no event can reach a disposed bar.
        removeListeners();
        super.dispose();
    }

    private void addListeners() {
        // The anonymous listener below captures this cache to look up each loaded compound's
        // entry.
        final CompoundCache instance = profiler.getOverlayLines().getCompoundSelection();

        loadListener = new SelectionListener() {
            @Override
            public void onCompoundLoaded( final Compound compound, final boolean isExplicit ) {
                CompoundEntry compoundEntry = instance.getEntry( compound );
                // Compounds with no entry in the cache are loaded silently, with no status
                // message.
                if ( compoundEntry != null ) {
                    final String compoundName = compoundEntry.getName();
                    final String text = Messages.printf( Messages.statusBarAddedCompoundText$, compoundName );
                    showMessage( text );
                }
            }

            @Override
            public void onLoadFinished() {
                showMessage( Messages.statusBarFinishedLoadingText$ );
            }

        };
        instance.addListener(loadListener);
        // The event type is ignored; both subscribed kinds lead to the same full rebuild of the
        // text.
        metaProfileListener = (changeEventType) -> updateLocationLabel();
        profiler.getOverlayLines().addListener(metaProfileListener,
                CnxDocumentBase.ChangeKind.METAPROFILE, GraphState.GraphProperty.SPECTRUM);

        // Updates run through this task and not straight from the list listeners, so a burst of
        // list changes ends with a rebuild from the final counts.
        final CoalescingTask task = new CoalescingTask() {
            @Override
            public void run() {
                updateLocationLabel();
            }
        };
        final ConfigurableTableView table = profiler.getCompoundsPane();
        // One listener instance serves all three lists, so removeListeners can detach it from each
        // with the same reference.
        selectionListener = (change)-> task.schedule();
        table.getVisibleItems().addListener( selectionListener);
        table.getItems().addListener( selectionListener);
        table.getSelectionModel().getSelectedIndices().addListener( selectionListener);
    }

    private void removeListeners() {
        // Mirrors addListeners step by step; the same cache, overlay lines and table must be the
        // ones that received the listeners.
        profiler.getOverlayLines().getCompoundSelection().removeListener(loadListener);
        profiler.getOverlayLines().removeListener(metaProfileListener);
        final ConfigurableTableView table = profiler.getCompoundsPane();
        table.getVisibleItems().removeListener( selectionListener);
        table.getItems().removeListener( selectionListener);
        table.getSelectionModel().getSelectedIndices().removeListener( selectionListener);
    }

    /**
     * Updates the status label with the compound counts.
     */
    private void updateLocationLabel() {
        final OverlayLines state = profiler.getOverlayLines();
        // Without both a current spectrum and a channel map there is nothing to count, so the
        // label is blanked.
        if ( state.getCurrentSpectrum() == null || state.getChannelMap() == null ) {

            // If there is no current profile displayed, don't show a status.
            statusLabel.setText( "" );
            return;
        }

        final ConfigurableTableView table = profiler.getCompoundsPane();
        // The three counts are read from the table at the moment of the update, not tracked
        // incrementally.
        final int totalCount = table.getItems().size();
        final int filteredCount = table.getVisibleItems().size();
        final int selectedCount = table.getSelectionModel().getSelectedIndices().size();
        String text = new String();

        // Display the total compounds.
        final boolean isPlural = ( totalCount != 1 );
        // The singular form is used only for exactly one compound, so 1 reads singular while 0 or
        // 12 read plural.
        final String message = Messages.pluralize( Messages.statusBarCompoundsText$, isPlural );
        text = Messages.printf( message, totalCount );

        // Display the filtered compounds (if any filtered).
        if ( totalCount != filteredCount ) {
            // getVisibleItems holds every row and getItems only the shown ones, so hiddenCount is
            // positive whenever items are filtered out; with 10 rows and 7 shown it is 3.
            final int hiddenCount = filteredCount - totalCount;
            text = Messages.printf( Messages.statusBarHiddenCompoundsText$, text, hiddenCount );
        }

        // Display the selected compounds (if any selected).
        if ( selectedCount > 1 ) {
            // A single selected row is not reported; with 3 selected, the selected-count message
            // is wrapped around the text built so far.
            text = Messages.printf( Messages.statusBarSelectedCompoundsText$, text, selectedCount );
        }

        statusLabel.setText( text );
    }
}

/*
 * Manages the spectrum and sum lines in the legend's overlay group. Spectrum changes add or remove
 * those lines, and spectrum or metaprofile changes refresh their descriptions and colors. Changes
 * to the four line-color preferences reload the legend's color cycler and, except for the subline
 * key, refresh the descriptions. Color changes made in the legend are written back to the
 * preferences. Any change to the overlay group's contents re-sorts it as spectrum, sum, subline.
 * Model changes outside a batch refresh the sum line's compound count. Every listener is kept in a
 * field so that dispose can unregister it before the base dispose.
 */
package bratenia.ccma.profiler;

import bratenia.ccma.application.preferences.PreferenceListener;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.analysis.io.cnx.document.CnxDocumentBase;
import bratenia.ccma.core.model.fit.ChangeListener2;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.model.fit.ModelListener;
import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.legend.BaseGraphModel;
import bratenia.ccma.legend.ColorChangeAdapter;
import bratenia.ccma.legend.ColorChangeListener;
import bratenia.ccma.legend.ContentsListener;
import bratenia.ccma.legend.LegendModel;
import bratenia.ccma.app.sublinecache.ObservableDocument;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.h.legend.AbstractLegendPanel;
import bratenia.ccma.overlaylines.OverlayLines;
import bratenia.ccma.overlaylines.OverlayLines.LineId;

import java.util.Comparator;
import java.util.List;

import javafx.scene.paint.Color;

/**
 * Maintains the line overlay lines included with the active document.
 */
final class LineOverlayController extends AbstractLegendPanel
{


    /**
     * One comparator instance is reused for every re-sort of the overlay group.
     */
    private final LineOrder lineOrder = new LineOrder();

    private StateListener spectrumListener;
    private PreferenceListener prefsListener;
    private ColorChangeListener lineColorListener;
    private ContentsListener lineSortListener;
    private ChangeListener2 selectionListener;


    /**
     * Initializes a new instance of this class.
     *
     * @param application
     *            The application model; must not be {@code null}.
     */
    public LineOverlayController( final ProfilerApplication application )
    {
        // The three keys passed to the base class name the overlay color, subline visibility and
        // subline color preferences.
        super(application, "profiler.color.overlaylines", "profiler.show.subline", "profiler.color.subline");

        // The listeners are in place before the cycler colors are loaded from preferences.
        registerListeners();
        updateDescriptions();
    }

    @Override
    public void dispose()
    {
        unregisterListeners();
        super.dispose();
    }

    @Override
    protected void setActive(boolean enabled)
    {
        // Enabling assigns the spectrum and sum line ids to the overlay lines; disabling sets both
        // to null.
        if(enabled){
            getProfiler().getOverlayLines().setSpectrumLine(OverlayLines.LineId.SPEC_LINE_ID);
            getProfiler().getOverlayLines().setSumLine(OverlayLines.LineId.SUM_LINE_ID);
        } else {
            getProfiler().getOverlayLines().setSpectrumLine(null);
            getProfiler().getOverlayLines().setSumLine(null);
        }
    }

    @Override
    protected void setValue( final Object value ) {
        // Any call throws.
        throw new UnsupportedOperationException();
    }

    /**
     * Registers the listeners that keep the overlay lines up to date.
     */
    private void registerListeners() {

        final OverlayLines state = getProfiler().getOverlayLines();
        final LegendModel legend = state.getLegendModel();

        // Update the spectrum line in its initial state and when spectra added/removed.
        spectrumListener = (changed) -> {
            // Only a spectrum change adds or removes lines; a metaprofile change just refreshes
            // text, and the refresh runs after any rebuild so new lines get their descriptions.
            if ( changed == GraphState.GraphProperty.SPECTRUM ) {
                rebuildEntries();
            }
            refreshLegendDescriptions();
        };
        state.addListener( spectrumListener,
            GraphState.GraphProperty.SPECTRUM, CnxDocumentBase.ChangeKind.METAPROFILE );

        // Listener to update overlay line colors when changed in preferences settings
        prefsListener = (key) -> {
            // The subline color is not used by refreshLegendDescriptions, so that key only reloads
            // the cycler colors.
            if ( !key.equals( "profiler.color.subline" ) ) {
                refreshLegendDescriptions();
            }

            updateDescriptions();
        };
        Preferences.addListener( prefsListener,
                "profiler.color.selectline",
                "profiler.color.sumline",
                "profiler.color.subline",
                "profiler.color.spectrum" );

        // Listen for state changes of the overlay lines
        lineColorListener = new ColorChangeAdapter()
        {
            @Override
            public void onLineColorChanged( final Object lineId, final Object groupId, final Color newColor )
            {
                // Ids are compared by identity, and the stored color is read back from the legend
                // rather than taken from newColor.
                if ( lineId == OverlayLines.LineId.SUM_LINE_ID ) {
                    Preferences.putColor( "profiler.color.sumline", legend.getColor( OverlayLines.LineId.SUM_LINE_ID ) );
                }

                if ( lineId == OverlayLines.LineId.SPEC_LINE_ID ) {
                    Preferences.putColor( "profiler.color.spectrum", legend.getColor( OverlayLines.LineId.SPEC_LINE_ID ) );
                }
            }

            @Override
            public void onLineGroupChanged( final Object lineId, final Object groupId )
            {
                // Only changes to the overlay group trigger a refresh.
                if ( groupId == BaseGraphModel.OVERLAY_GROUP ) {
                    refreshLegendDescriptions();
                }
            }
        };
        // Only these two line ids send color events to this listener, so only their colors are
        // written to preferences.
        legend.addColorListener( LineId.SUM_LINE_ID, lineColorListener );
        legend.addColorListener( LineId.SPEC_LINE_ID, lineColorListener );

        // Reorder the overlay lines when they are modified
        lineSortListener = (changed) -> {
            // Every id in the overlay group must be one of the three that LineOrder ranks; any
            // other id makes the sort throw.
            if ( legend.hasGroup( BaseGraphModel.OVERLAY_GROUP ) ) {
                final List<Object> lineIds = legend.getLines( BaseGraphModel.OVERLAY_GROUP );
                lineIds.sort( lineOrder );
                legend.setLineOrder( BaseGraphModel.OVERLAY_GROUP, lineIds );
            }
        };
        legend.addContentsListener( BaseGraphModel.OVERLAY_GROUP, lineSortListener );

        // The flag is true for changes that are part of a batch; those are skipped, so a batch
        // refreshes only at its end.
        selectionListener = new ModelListener() {
            @Override
            public void onStateChanged( final boolean batch ) {
                if ( !batch ) {
                    refreshLegendDescriptions();
                }
            }

            @Override
            public void onEntryChanged( final Compound compound, final Concentration oldValue,
                    final Concentration newValue, final boolean batch ) {
                // Entry changes are handled like state changes: a batch refreshes once, at its end.
                onStateChanged( batch );
            }

            // Routed the same way as state changes, so the batch rule applies here too.
            @Override
            public void compoundChanged( final Compound compound, final boolean members, final boolean batch ) {
                // A compound joining or leaving the channel map changes the sum line's count.
                onStateChanged( batch );
            }
        };

        state.getLines().addListener( false, selectionListener  ) ;
    }

    private void unregisterListeners()
    {
        // Undoes each registration made in registerListeners, one call per listener field.
        getProfiler().getOverlayLines().removeListener(spectrumListener);
        Preferences.removeListener(prefsListener);
        getProfiler().getOverlayLines().getLegendModel().removeColorListener(lineColorListener);
        getProfiler().getOverlayLines().getLegendModel().removeContentsListener(lineSortListener);
        getProfiler().getOverlayLines().getLines().removeListener(selectionListener);

    }

    /**
     * Rebuilds the overlay line entries.
     */
    private void rebuildEntries() {
        final OverlayLines state = getProfiler().getOverlayLines();
        final LegendModel legend = state.getLegendModel();


        // Update the spectrum line state
        final boolean hasSpectrum = ( state.getCurrentSpectrum() != null );
        // Lines are added only when absent, so repeated spectrum events never create duplicates;
        // their initial visibility comes from the show preferences.
        if ( hasSpectrum ) {
            // Add spectrum and sum lines only if they don't currently exist.
            if ( !legend.containsLine( LineId.SPEC_LINE_ID ) ) {
                legend.addLine( LineId.SPEC_LINE_ID, BaseGraphModel.OVERLAY_GROUP,
                    Messages.legendSpectrumLineLabel$,
                    describeSpectrum(state.getCurrentSpectrum()),
                    Preferences.getColor( "profiler.color.spectrum" ),
                    Preferences.getBoolean( "profiler.show.specline" ) );

            }

            if ( !legend.containsLine( LineId.SUM_LINE_ID ) ) {
                // The sum line starts with an empty description, which refreshLegendDescriptions
                // later fills with the compound count.
                legend.addLine( LineId.SUM_LINE_ID, BaseGraphModel.OVERLAY_GROUP,
                    Messages.legendSumLineLabel$, "",
                    Preferences.getColor( "profiler.color.sumline" ),
                    Preferences.getBoolean( "profiler.show.sumline" ) );

            }

        } else {
            // Remove spectrum and sum lines when there is no spectrum.
            legend.removeLine( LineId.SPEC_LINE_ID );
            // Both lines are removed when the spectrum goes away.
            legend.removeLine( LineId.SUM_LINE_ID );
        }
    }

    /**
     * Updates the colors in which the overlay lines will be displayed.
     */
    private void updateDescriptions()
    {
        final OverlayLines state = getProfiler().getOverlayLines();
        final LegendModel legend = state.getLegendModel();

        // The colors are passed in a fixed order: select line, sum line, subline, spectrum.
        legend.getColorCycler().setColors( Preferences.getColor( "profiler.color.selectline" ),
                Preferences.getColor( "profiler.color.sumline" ),
                Preferences.getColor( "profiler.color.subline" ),
                Preferences.getColor( "profiler.color.spectrum" ) );
    }

    private void refreshLegendDescriptions() {
        final OverlayLines state = getProfiler().getOverlayLines();
        final LegendModel legend = state.getLegendModel();

        final ChannelMap channelMap = state.getChannelMap();


        if ( legend.containsLine( LineId.SUM_LINE_ID ) ) {
            // A null channel map counts as 0 compounds; 1 compound uses the singular message,
            // while 0 or 5 use the plural.
            final int count = channelMap == null ? 0 : channelMap.size();
            final String message = Messages.pluralize( Messages.legendSumLineDescriptionText$, count != 1 );
            final String description = Messages.printf( message, count );
            legend.setDescription( LineId.SUM_LINE_ID, description );
            // The line's color is reset from preferences each time, along with its description.
            legend.setColor( LineId.SUM_LINE_ID, Preferences.getColor( "profiler.color.sumline" ) );
        }

        if ( legend.containsLine( LineId.SPEC_LINE_ID ) ) {
            // The spectrum's description is rebuilt from the current spectrum on every refresh.
            legend.setDescription( LineId.SPEC_LINE_ID, describeSpectrum( state.getCurrentSpectrum() ) );
            legend.setColor( LineId.SPEC_LINE_ID, Preferences.getColor( "profiler.color.spectrum" ) );
        }
    }


    /*
     * Implements a comparator to sort the overlay lines of the legend.
     */
    private static class LineOrder implements Comparator<Object>
    {
        @Override
        public int compare( final Object lineId1, final Object lineId2 )
        {
            // Compares ranks as Integers, so a group listed as sum, subline, spectrum sorts to
            // spectrum, sum, subline.
            return rank( lineId1 ).compareTo( rank( lineId2 ) );
        }

        private Integer rank( final Object lineId )
        {
            if ( lineId == OverlayLines.LineId.SPEC_LINE_ID ) {
                return 0;
            }

            if ( lineId == OverlayLines.LineId.SUM_LINE_ID ) {
                return 1;
            }

            if ( lineId == ObservableDocument.SUB_LINE_ID ) {
                return 2;
            }

            // Any other id fails the sort instead of being given an arbitrary place in the order.
            throw new IllegalStateException();
        }
    }
}

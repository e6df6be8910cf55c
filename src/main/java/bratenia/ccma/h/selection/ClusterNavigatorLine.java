/*
 * Shows one entry per cluster of the single selected compound on the profiler graph, labels each
 * entry, and highlights the entries that the cluster state lists for that compound. The
 * constructor registers four listeners on the shared overlay-line state: general state changes,
 * compound selection, the fit model and the cluster state. Each of them only requests a refresh,
 * and dispose removes all four before the superclass is disposed. onRefresh rebuilds the entries
 * from the selected compound's details, and then getItemLabel and updateCell query the cluster
 * state for each item. The visibility filters cover two cases: the navigator is switched off, or
 * the channel map or the selected compound details are missing.
 */
package bratenia.ccma.h.selection;

import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.data.compound.ref.Cluster;
import bratenia.ccma.core.data.compound.ref.CompoundId;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.model.fit.ChangeListener2;
import bratenia.ccma.core.model.fit.ModelListener;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.spectrum.cluster.ClusterItemCell;
import bratenia.ccma.spectrum.cluster.ClusterPeak;
import bratenia.ccma.spectrum.cluster.ClusterSelectionPane;
import bratenia.ccma.analysis.io.cnx.document.CnxDocumentBase.ChangeKind;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.cache.PeakIndexListener;
import bratenia.ccma.cache.SelectionListener;
import bratenia.ccma.cache.SelectionObserver;
import bratenia.ccma.overlaylines.OverlayLines;
import bratenia.utils.ObjectUtils;

import com.google.common.collect.Sets;

import java.util.SortedSet;

import javafx.scene.paint.Color;

final class ClusterNavigatorLine extends ClusterSelectionPane {
    /** Highlight color of clusters that belong to the selected compound. */
    static final Color MATCH_COLOR = SELECTED_COLOR;

    /** The application instance. */
    private final ProfilerApplication host;

    /** Fired on metaprofile, spectrum, compound selection and navigator changes. */
    private StateListener metaprofileListener;
    /** Fired when the selection of a compound changes. */
    private SelectionObserver navigatorListener;
    /** Fired when the fit changes. */
    private ChangeListener2 compoundListener;
    /** Fired when the clusters change. */
    private PeakIndexListener lineListener;


    /**
     * Listeners are installed right after the superclass is built, so every later state change
     * reaches this pane; dispose must run to detach them from the shared overlay-line state.
     */
    public ClusterNavigatorLine(ProfilerApplication host) {
        super(host);
        this.host = host;

        installListeners();
    }

    private void installListeners() {
        // Any of the four listed change kinds triggers a refresh, without looking at the event
        // object.
        metaprofileListener = obj -> requestRefresh();
        OverlayLines lines = host.getOverlayLines();
        lines.addListener(metaprofileListener,
                    ChangeKind.METAPROFILE,
                    GraphState.GraphProperty.SPECTRUM,
                    OverlayLines.ChangeEvent.SELECTED_COMPOUNDS_PR,
                    OverlayLines.ChangeEvent.SHOW_NAVIGATOR_PR);

        navigatorListener = new SelectionListener() {
            @Override
            public void selectionChanged(CompoundId compound, boolean adjusting) {
                // Only selection changes of the compound currently held as the single compound
                // cause a refresh; equals is called on the reported compound, so it must be
                // non-null.
                if (compound.equals(lines.getSingleCompound())) {
                    requestRefresh();
                }
            }
        };
        lines.getCompoundSelection().addListener(navigatorListener);

        compoundListener = new ModelListener() {
            @Override
            public void modelChanged(boolean adjusting) {
                // Intermediate updates flagged as adjusting are skipped, so a refresh follows only
                // once the change settles.
                if (!adjusting) {
                    requestRefresh();
                }
            }

            @Override
            public void clusterChanged(Cluster cluster, bratenia.ccma.core.values.Cluster old, bratenia.ccma.core.values.Cluster value, boolean adjusting) {
                // A changed cluster follows the same rule: only the final, non-adjusting value
                // refreshes.
                if (!adjusting) {
                    requestRefresh();
                }
            }
        };
        lines.getLines().addListener(false, compoundListener);

        lineListener = new PeakIndexListener() {
            @Override
            public void clustersChanged() {
                // A change to the clusters of any compound refreshes the whole pane.
                requestRefresh();
            }

            @Override
            public void compoundClustersChanged(CompoundId compound) {
                CompoundId coordiante = lines.getSingleCompound();
                // A per-compound change refreshes only when it concerns the single selected
                // compound; with no single compound nothing happens.
                if ((coordiante != null) && ObjectUtils.equal(compound, coordiante)) {
                    requestRefresh();
                }
            }
        };

        lines.getClusterState().addListener(lineListener);
    }

    /**
     * Removes the same four listener objects that installListeners created, from the same sources,
     * so the fields must still hold them.
     */
    private void removeListeners() {
        OverlayLines state = host.getOverlayLines();
        state.removeListener(metaprofileListener);

        state.getCompoundSelection().removeListener(navigatorListener);
        state.getLines().removeListener(compoundListener);

        state.getClusterState().removeListener(lineListener);
    }

    @Override
    public void dispose() {
        // Listeners are detached before the superclass disposes, so a late state change cannot
        // request a refresh during or after that disposal.
        removeListeners();

        super.dispose();
    }

    @Override
    protected void updateVisibilityFilters() {
        super.updateVisibilityFilters();

        OverlayLines state = host.getOverlayLines();
        // The first filter applies while the navigator display is off; the second applies when
        // either the channel map or the selected compound details are missing.
        setFilter(!state.isShowNavigator(), "cluster-navigator-turned-off");
        setFilter(state.getChannelMap() == null || state.getSelectedCompoundDetails() == null, "no-single-selected-compound");
    }

    @Override
    protected String getItemLabel(ClusterPeak item, String clusterLabel) {
        String description;
        // A null item is labelled with the selected compound's name, or with null when no details
        // are available.
        if (item == null) {
            Compound details = host.getOverlayLines().getSelectedCompoundDetails();
            description = (details == null) ? null : details.getName();
        } else {
            // The preference picks the message form: with ids shown, the singular text is filled
            // with the numeric index, otherwise the plural text is filled with clusterLabel. For
            // example, a matched item with index 3 and ids shown is printed from the singular
            // matched text with 3.
            boolean useIds = Preferences.getBoolean("platform.clusterids.show");
            // The index is cast to Integer, so every item must carry an Integer index.
            int idx = (Integer) item.getIndex();
            boolean matched = isPeakInCompound(item);
            if (matched) {
                if (useIds) {
                    description = Messages.printf(Messages.singular(Messages.clusterNavMatchedText$), idx);
                } else {
                    description = Messages.printf(Messages.plural(Messages.clusterNavMatchedText$), clusterLabel);
                }
            } else if (useIds) {
                description = Messages.printf(Messages.singular(Messages.clusterNavNotMatchedText$), idx);
            } else {
                description = Messages.printf(Messages.plural(Messages.clusterNavNotMatchedText$), clusterLabel);
            }
        }

        return description;
    }

    @Override
    protected void onRefresh() {
        OverlayLines state = host.getOverlayLines();
        Compound details = state.getSelectedCompoundDetails();
        SpectralAxis conv = state.getSpectralAxis();
        ChannelMap channels = state.getChannelMap();
        // Entries are built only when details, spectral axis and channel map are all present;
        // otherwise updateItems receives null.
        SortedSet peaks = ( (details == null) || (conv == null) || (channels == null) )
                                            ? null
                                            : buildEntries(details);

        // Items are replaced before super.onRefresh runs, so the superclass refresh works on the
        // new entry set.
        updateItems(peaks);

        super.onRefresh();
    }

    @Override
    protected void updateCell(ClusterItemCell cell, ClusterPeak item) {
        super.updateCell(cell, item);

        boolean found = isPeakInCompound(item);
        // Matched cells get MATCH_COLOR; unmatched ones get null, so they carry no highlight
        // colour from this pane.
        cell.setHighlightColor(found ? MATCH_COLOR : null);
    }

    private boolean isPeakInCompound(ClusterPeak item) {
        OverlayLines state = host.getOverlayLines();
        CompoundId compound = state.getSingleCompound();
        // Callers run only while a single compound is selected, which the filters in updateVisibilityFilters
        // enforce.
        assert compound != null;
        int idx = ((Integer) item.getIndex()).intValue();

        // Matching goes by compound id and cluster index in the cluster state, not by the item
        // object itself.
        return (state.getClusterState().containsCluster(compound, idx));
    }

    /**
     * A compound with a cluster count of n yields n entries with indices 0 to n-1, so 3 clusters
     * give 0, 1 and 2, ordered by the tree set's natural ordering. Null details give an empty set.
     */
    private SortedSet buildEntries(Compound details) {
        SortedSet result = Sets.newTreeSet();
        if (details != null) {
            CompoundId compound = details.getCompound();
            int max = details.getClusterCount();
            for (int idx = 0; idx < max; idx++) {
                Cluster id = new Cluster(compound, idx);
                result.add(new LibraryListener(host, id));
            }
        }

        return result;
    }



}

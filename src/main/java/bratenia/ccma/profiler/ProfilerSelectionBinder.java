/*
 * Mirrors the overlay lines' cluster selection into the inherited bins property and writes bin
 * changes back as clusters of the selected compound. Overlay events call refreshSelection, which
 * puts the selected clusters' bin indices plus the hovered bin into binsProperty. A listener on
 * binsProperty maps the new indices back to clusters, keeping only bins that the selected
 * compound's details contain. The meta compound is looked up from the single selected compound
 * through the compound library: it is looked up again on selection and registry events and reset
 * to NONE on a spectrum change. The color property follows the legend's selection line.
 */
package bratenia.ccma.profiler;

import bratenia.ccma.graph.view.GraphState.GraphProperty;
import bratenia.ccma.legend.ColorChangeAdapter;
import bratenia.ccma.legend.ColorChangeListener;
import bratenia.ccma.legend.LegendModel;
import bratenia.ccma.legacyuuid.BaseCompound;
import bratenia.ccma.legacyuuid.CompoundLibrary;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.metacompound.ClusterListener;
import bratenia.ccma.core.model.metacompound.MetaCompound;
import bratenia.ccma.metacompound.MetaCompoundRegistry;
import bratenia.ccma.common.data.spectrum.AxisConfig;
import bratenia.ccma.core.data.compound.ref.Cluster;
import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.common.ui.binding.ClusterBinder;
import bratenia.ccma.overlaylines.OverlayLines;
import bratenia.ccma.overlaylines.OverlayLines.ChangeEvent;
import bratenia.ccma.overlaylines.OverlayLines.LineId;

import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.Sets;

import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.scene.paint.Color;

final class ProfilerSelectionBinder
    extends ClusterBinder
{
    //----------------------------------------------------------------------------------------------
    private final ProfilerApplication context;

    /**
     * The listeners are held so unbindListeners can remove the same instances.
     */
    private StateListener selectionListener;

    private ColorChangeListener spectrumListener;

    private ClusterListener clusterListener;

    private ChangeListener changeListener;

    //----------------------------------------------------------------------------------------------
    public ProfilerSelectionBinder(
        final ProfilerApplication context_)
    {
        // The superclass receives context_ before the null check.
        super(context_);

        Preconditions.checkNotNull(context_);
        context = context_;

        // Listeners are bound first, then the current bins and selection color are pushed, so the
        // binder reflects the state that exists before any event.
        bindListeners();
        refreshSelection();
        updateSelectionLine();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void dispose()
    {
        unbindListeners();
        super.dispose();
    }

    //----------------------------------------------------------------------------------------------
    private void bindListeners()
    {
        final OverlayLines overlayLines = context.getOverlayLines();
        selectionListener = earg -> {
            if (ChangeEvent.SELECTED_COMPOUNDS_PR.equals(earg))
            {
                // A compound selection change looks up the meta compound again; with no single
                // compound, findSpectrumIndex returns -1 and that id is passed to getById.
                setMetaCompound(
                    MetaCompoundRegistry.getById(
                        findSpectrumIndex(overlayLines.getSingleCompound())));

                refreshSelection();
            }
            else if (GraphProperty.SPECTRUM.equals(earg))
            {
                // A spectrum change drops the meta compound and rebuilds the bins.
                setMetaCompound(MetaCompound.NONE);
                refreshSelection();
            }
            else if (ChangeEvent.SELECTED_CLUSTERS_PR.equals(earg) ||
                     ChangeEvent.HOVERED_CLUSTER.equals(earg))
            {
                // Cluster selection or hover changes only rebuild the bins; the meta compound is
                // kept.
                refreshSelection();
            }
        };

        overlayLines.addListener(
            selectionListener,
            ChangeEvent.HOVERED_CLUSTER,
            ChangeEvent.SELECTED_COMPOUNDS_PR,
            ChangeEvent.SELECTED_CLUSTERS_PR,
            GraphProperty.SPECTRUM);

        //------------------------------------------

        changeListener = (observable, oldValue, newValue) -> {
            final AxisConfig details = overlayLines.getSelectedCompoundDetails();
            // The cast holds for values set by refreshSelection, which always stores a
            // Set<Integer>.
            @SuppressWarnings("unchecked")
            final Set<Integer> selectedClusters = (Set<Integer>)newValue;
            final Set<Cluster> newClusters = Sets.newTreeSet();

            // With no selected compound details, no bin becomes a cluster and an empty set is
            // written back.
            if (details != null)
            {
                for (final Integer binIndex : selectedClusters)
                {
                    // Bins the details lack are dropped; for example, bins {3, 40} with details
                    // containing only bin 3 give one Cluster(id, 3).
                    if (details.containsBin(binIndex))
                    {
                        newClusters.add(new Cluster(details.getId(), binIndex));
                    }
                }
            }

            // refreshSelection adds the hovered bin to the bins; unless the hovered cluster is
            // already selected it is removed here, so hovering alone does not select.
            final Cluster hovered = overlayLines.getHoveredCluster();
            if ((hovered != null) && !overlayLines.getSelectedClusters().contains(hovered))
            {
                newClusters.remove(hovered);
            }

            overlayLines.setSelectedClusters(newClusters);
        };

        binsProperty().addListener(changeListener);

        //------------------------------------------

        spectrumListener = new ColorChangeAdapter()
        {
            @Override
            public void lineChanged(Object source, Object change)
            {
                updateSelectionLine();
            }

            @Override
            public void colorChanged(Object source, Object change, Color newColor)
            {
                updateSelectionLine();
            }
        };

        // Listens only for the selection line, so changes to its line or color update the color
        // property.
        context.getOverlayLines().getLegendModel().addListener(LineId.SEL_LINE_ID, spectrumListener);

        //------------------------------------------

        clusterListener = (registry, event, id) -> {
            // Any registry event looks up the meta compound again from the current single selected
            // compound.
            setMetaCompound(MetaCompoundRegistry.getById(findSpectrumIndex(overlayLines.getSingleCompound())));
        };

        MetaCompoundRegistry.addListener(clusterListener);
    }

    //----------------------------------------------------------------------------------------------
    private void unbindListeners()
    {
        // Only the selection listener is null-checked and cleared; the other three are removed
        // unconditionally.
        if (selectionListener != null)
        {
            context.getOverlayLines().removeListener(selectionListener);
            selectionListener = null;
        }

        binsProperty().removeListener(changeListener);

        context.getOverlayLines().getLegendModel().removeListener(spectrumListener);
        MetaCompoundRegistry.removeListener(clusterListener);
    }

    //----------------------------------------------------------------------------------------------
    private void refreshSelection()
    {
        final OverlayLines overlayLines = context.getOverlayLines();
        // The TreeSet gives sorted, unique bin indices; clusters with bins 5, 5 and 2 yield {2,
        // 5}.
        final Set<Integer> newBinIndices = Sets.newTreeSet(
            Collections2.transform(
                overlayLines.getSelectedClusters(),
                Cluster::getBinIndex));

        // The hovered bin is included so it is displayed; the bins listener later keeps it out of
        // the selection.
        if (overlayLines.getHoveredCluster() != null)
        {
            final int binIndex = overlayLines.getHoveredCluster().getBinIndex();
            newBinIndices.add(binIndex);
        }

        binsProperty().set(newBinIndices);
    }

    //----------------------------------------------------------------------------------------------
    private void updateSelectionLine()
    {
        final LegendModel legendModel = context.getOverlayLines().getLegendModel();
        // Without a selection line in the legend the previous color is kept.
        if (legendModel.containsLine(LineId.SEL_LINE_ID))
        {
            colorProperty().set(legendModel.getColor(LineId.SEL_LINE_ID));
        }
    }

    //----------------------------------------------------------------------------------------------
    private long findSpectrumIndex(
        final Compound compound)
    {
        // -1 is returned for a null compound or when neither lookup finds a library entry.
        long result = -1L;
        final CompoundLibrary library = LibraryDatabase.getLibrary();

        if (compound != null)
        {
            BaseCompound metaCompound = null;

            // An exact library lookup comes first; only if it finds nothing is the compound
            // matched by name.
            if (library.containsCompound(compound))
            {
                metaCompound = library.getCompound(compound);
            }

            if (metaCompound == null)
            {
                final Compound compound2 = library.findCompound(compound.getName());
                if (compound2 != null)
                {
                    metaCompound = library.getCompound(compound2);
                }
            }

            if (metaCompound != null)
            {
                result = metaCompound.getMetaCompoundId();
            }
        }

        return result;
    }

    //----------------------------------------------------------------------------------------------
}

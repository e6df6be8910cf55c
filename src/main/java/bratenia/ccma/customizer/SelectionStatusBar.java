/*
 * Extends the graph status bar with a label at the front showing the current compound's cluster
 * and peak counts. The label is recomputed from the compound whenever the lines customizer reports
 * a compound change or the overlay reports a cluster or peak change, and dispose removes both
 * listeners.
 */
package bratenia.ccma.customizer;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.compound.event.CompoundListener;
import bratenia.ccma.core.data.compound.event.PeakDataAdapter;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.graph.view.GraphStatusBar;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;

import javafx.scene.control.Label;

final class SelectionStatusBar extends GraphStatusBar
{
    private final MainWindow customizer;
    private final Label statusLabel;
    private StateListener selectionListener;
    private CompoundListener countListener;

    /**************************************************************************
     *
     * Customizer window status bar with cluster and peak counts.
     *
     * @param customizer
     *************************************************************************/
    SelectionStatusBar(MainWindow customizer)
    {
        super(customizer);
        statusLabel = new Label();
        this.customizer = customizer;

        // The label starts with a plural peaks text before any count is known, and
        // updateCountLabel replaces it with setText on the first change.
        setLabelText(statusLabel, Messages.printf(Messages.plural(Messages.statusBarPeaksText$),
                                                  999));
        // Index 0 places the count label before the items the base status bar already holds.
        getItems().add(0, statusLabel);

        addListeners();
    }

    /**************************************************************************
     *
     * Stop listening for changes.
     *
     *
     *************************************************************************/
    @Override public void dispose()
    {
        removeListeners();
        super.dispose();
    }

    private void addListeners()
    {
        OverlayLinesCustomizer manager = customizer.getLinesCustomizer();

        // Can change when the compound changes.
        selectionListener = (change) -> updateCountLabel();
        manager.addListener(selectionListener, OverlayLinesCustomizer.ChangeType.COMPOUND);

        // Cluster and peak edits can change the counts without a compound change, so the overlay
        // listener covers them.
        countListener = new PeakDataAdapter()
        {
            @Override public void onClusterChanged(int clusterId, boolean forPeak)
            {
                updateCountLabel();
            }

            @Override public void onPeaksChanged(int firstPeak, int lastPeak, boolean forCluster)
            {
                updateCountLabel();
            }
        };
        manager.getOverlay().addListener(false, countListener);
    }

    private void removeListeners()
    {
        OverlayLinesCustomizer manager = customizer.getLinesCustomizer();
        // Removes the same two instances that addListeners registered.
        manager.removeListener(selectionListener);
        manager.getOverlay().removeListener(countListener);
    }

    /**************************************************************************
     *
     * Show the cluster and peak counts of the current compound, if any.
     *
     *
     *************************************************************************/
    private final void updateCountLabel()
    {
        Compound compound = customizer.getLinesCustomizer().getCompound();
        // A missing compound counts as zero clusters, and zero clusters clears the label, so the
        // peak count is shown only when at least one cluster exists.
        int numClusters = compound == null ? 0 :
                                             compound.getClusterCount();
        if (numClusters == 0) {
            statusLabel.setText("");
        }
        else {
            // Each part picks its singular or plural text by its own count, and the two are joined
            // with nothing added between them; for example, 1 cluster and 5 peaks gives the
            // singular cluster text for 1 followed by the plural peaks text for 5.
            String prefix = Messages.printf(Messages.pluralize(Messages.statusBarClustersText$, numClusters != 1),
                                            numClusters);
            int numPeaks = compound.getPeakCount();
            String suffix = Messages.printf(Messages.pluralize(Messages.statusBarPeaksText$, numPeaks != 1),
                                            numPeaks);
            String text = prefix + suffix;
            statusLabel.setText(text);
        }
    }
}

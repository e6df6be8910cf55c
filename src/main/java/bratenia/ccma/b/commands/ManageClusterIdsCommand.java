/*
 * Reorders the compound's cluster ids as an undoable task. The order is a list whose position is
 * the new id and whose element is the old id. It comes from ManageClusterIdsDialog on a first run
 * and from the constructor for undo and redo copies. run() wraps the work in beginChange/endChange
 * and queues reorderClusters() on the application thread. That method moves the cluster data,
 * clears the selection and reselects the same clusters and peaks under their new ids. copy()
 * inverts the order, so running the copy moves every cluster back.
 */
package bratenia.ccma.b.commands;

import bratenia.ccma.core.model.compound.ClusterData;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterIndex;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.dialog.clusterids.ManageClusterIdsDialog;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.utils.events.FxThreads;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.undo.UndoableEdit;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ManageClusterIdsCommand extends AbstractTask
{
    private final MainWindow document;

    /**
     * Raw list of Integer old ids indexed by new id, e.g. [2, 0, 1] makes old cluster 2 the new
     * cluster 0; null until the dialog supplies it.
     */
    private List clusterOrder = null;

    public ManageClusterIdsCommand(final MainWindow document)
    {
        this(document, null, false);
    }

    private ManageClusterIdsCommand(final MainWindow document, final List clusterOrder, final boolean redo)
    {
        super(false, true, redo);

        Preconditions.checkNotNull(document);

        setUndoName(Messages.manageClusterIDsUndoMenuName);
        setRedoName(Messages.manageClusterIDsRedoMenuName);

        this.document = document;
        this.clusterOrder = clusterOrder;
    }

    @Override
    public void run()
    {
        super.run();

        final OverlayLinesCustomizer over = this.document.getOverlayCustomizer();
        final Compound compound = over.getCompound();
        Preconditions.checkNotNull(compound);
        try
        {
            // Every beginChange is paired with endChange in the finally block, on undo and redo
            // as well as when the dialog runs.
            over.beginChange(this.getClass().getName());
            // A null order marks a first run, so the user picks it in the dialog; copies already
            // carry their order.
            if (this.clusterOrder == null)
            {
                final ManageClusterIdsDialog dialog = new ManageClusterIdsDialog(this.document.getOwner(), compound);
                dialog.show();

                if (dialog.isCancelled())
                {
                    setCancelled(true);
                }
                else
                {
                    this.clusterOrder = (List) dialog.getResult();
                }
            }

            if (!isSilent())
            {
                // apply the new order on the application thread
                FxThreads.runLater(() -> {
                    reorderClusters();

                    over.setDirty(true);

                    // update status
                    this.document.getStatusBar().showMessage(Messages.manageClusterIDsStatusBarText);

                });
            }
        }
        finally
        {
            over.endChange(this.getClass().getName());
        }
    }

    private void reorderClusters()
    {
        Preconditions.checkNotNull(this.clusterOrder);

        final OverlayLinesCustomizer over = this.document.getOverlayCustomizer();
        final Compound compound = over.getCompound();
        Preconditions.checkNotNull(compound);

        // collect the data of clusters that change their id

        final Map<Integer, ClusterData> newData = Maps.newHashMap();
        // All moved clusters' data is read before any is written, since writing one id first would
        // overwrite data still needed as the source of another; [2, 0, 1] collects 0 from 2, 1
        // from 0 and 2 from 1.
        for (int newId = 0; newId < this.clusterOrder.size(); ++newId)
        {
            final int oldId = (Integer) this.clusterOrder.get(newId);
            // Clusters that keep their id are left untouched.
            if (newId != oldId)
            {
                newData.put(newId, compound.getClusterData(oldId));
            }
        }

        // The selection is saved, then cleared before the data moves, and rebuilt below from the
        // saved sets.
        final Set<ClusterIndex> selectedPeaks = over.getSelectedPeaks();
        final Set<Integer> selectedClusters = over.getSelectedClusters();
        over.setSelectedPeaks((Set<ClusterIndex>) null);
        over.setSelectedClusters((Set<Integer>) null);

        for (final int id : newData.keySet())
        {
            // Each target id is emptied and then given the data collected for it.
            compound.removeCluster(id);
            compound.setClusterData(id, newData.get(id));
        }

        // move the selection to the changed cluster ids
        final Set<Integer> newClusters = Sets.newHashSet();
        final Set<ClusterIndex> newPeaks = Sets.newHashSet();
        for (final ClusterIndex id : selectedPeaks)
        {
            final int oldId = id.getCluster();
            // indexOf finds the peak's new cluster id, e.g. old 0 under [2, 0, 1] becomes 1; peaks
            // whose cluster did not move keep their own index object.
            final int newId = this.clusterOrder.indexOf(oldId);
            if (oldId != newId)
            {
                newPeaks.add(new ClusterIndex(newId, id.getPeak()));
            }
            else
            {
                newPeaks.add(id);
            }
        }
        for (final int id : selectedClusters)
        {
            newClusters.add(this.clusterOrder.indexOf(id));
        }
        // The compound tells its listeners of the new order a turn later, and the selection
        // follows once they have had it, so none of them moves the new selection again.
        FxThreads.runLater(() -> {
            over.setSelectedClusters(newClusters);
            over.setSelectedPeaks(newPeaks);
        });
    }

    @Override
    public UndoableEdit copy()
    {
        // Position i of the inverse holds the new id that old id i received, so [2, 0, 1] gives
        // [1, 2, 0], which maps every cluster back to where it started.
        final List reversed = new ArrayList(this.clusterOrder.size());
        for (int i = 0; i < this.clusterOrder.size(); ++i)
        {
            reversed.add(i, this.clusterOrder.indexOf(i));
        }
        return new ManageClusterIdsCommand(this.document, reversed, !isUndoing());
    }
}

package bratenia.ccma.autofit;

import bratenia.ccma.core.library.compound.key.CompoundKey;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.values.Cluster;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.overlaylines.OverlayLines;
import bratenia.utils.events.FxThreads;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.undo.UndoableEdit;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Undoable task that clears the fitted concentrations and clusters of the selected compounds.
 */
public final class ClearFitTask extends AbstractTask {

    private final ProfilerApplication sheet;

    /**
     * Values this run writes: cleared values on a forward run, and the saved previous values on a
     * reversed run.
     */
    private final Map cpdOriginals;
    private final Map lineOriginals;
    private final boolean wasSingle;

    /** The values replaced by run(), restored by the next task: */
    private final Map savedCpds = new HashMap();
    private final Map savedLines = new HashMap();


    /**
     * Creates a task that clears the fit of the current selection.
     *
     * @param sheet container, must exist.
     * @return the task.
     */
    public static ClearFitTask create(ProfilerApplication sheet) {
        final OverlayLines bean = sheet.getOverlayLines();
        final Set selection = bean.getSelectedCompounds();
        final ChannelMap cMap = bean.getChannelMap();

        final Map cpdVec = snapshotCpds(selection);
        final Map lineVec = snapshotLines(selection, cMap);
        // A selection of zero or one compound is treated as single, so the channel map is not
        // batched.
        final boolean single = selection.size() <= 1;
        ClearFitTask task = new ClearFitTask(sheet, cpdVec, lineVec, single, false);

        // Undo and redo menu labels:
        task.setUndoName(Messages.clearFitUndoMenuName$);
        task.setRedoName(Messages.clearFitRedoMenuName$);
        return task;
    }


    /**
     * Constructor; it just keeps the given maps.
     *
     * @param sheet to operate on.
     * @param cpdOriginals as a map from compound to the Concentration to write.
     * @param lineOriginals as a map from cluster key to the Cluster to write.
     * @param wasSingle if true, the channel map isn't put in batch mode.
     * @param quiet setting to pass to Task.
     */
    private ClearFitTask(ProfilerApplication sheet, Map cpdOriginals, Map lineOriginals,
            boolean wasSingle, boolean quiet) {

        super(true, true, quiet);
        Preconditions.checkNotNull(sheet);
        Preconditions.checkNotNull(cpdOriginals);
        Preconditions.checkNotNull(lineOriginals);

        this.sheet = sheet;
        this.cpdOriginals = cpdOriginals;
        this.lineOriginals = lineOriginals;
        this.wasSingle = wasSingle;
    }


    /*
     * Main entrypoint.
     */
    @Override
    public void run() {
        super.run();
        FxThreads.checkFxThread(true);
        OverlayLines bean = sheet.getOverlayLines();
        ChannelMap cMap= bean.getChannelMap();


        try {
            if (! wasSingle) {
                cMap.setBatchMode(getClass().getName(), true);
            }

            // Nothing to commit
            if (this.cpdOriginals.isEmpty() && this.lineOriginals.isEmpty()) {
                // Even when nothing is written, batch mode is still turned off in the finally
                // block.
                setNoOp(true);

            } else {
                // The replaced values are kept so getNextTask can build the task that writes them
                // back.
                this.savedCpds.putAll(swapCpds(this.cpdOriginals, cMap));
                this.savedLines.putAll(swapLines(this.lineOriginals, cMap));
            }

            if (! isNoOp()) {
                bean.setModified(true);
            }

        } finally {
            cMap.setBatchMode(getClass().getName(), false);
        }
    }

    /**
     * Returns a task that writes back the values replaced by this one.
     */
    @Override
    public UndoableEdit getNextTask() {

        // Undo is a clear task with the saved maps, so applying it restores the old values and
        // saves the cleared ones for redo.
        AbstractTask task = new ClearFitTask(sheet, savedCpds, savedLines, wasSingle, !isReversed());
        task.setUndoName(getUndoName());
        task.setRedoName(getRedoName());
        return task;
    }


    /*
     * Map every selected compound to a cleared concentration.
     */
    private static Map snapshotCpds(Set selection) {
        Preconditions.checkNotNull(selection);

        HashMap cMap = new HashMap();
        selection.forEach(cpd -> {cMap.put(cpd, Concentration.CLEARED);});

        return cMap;
    }


    /*
     * Map every cluster of the selected compounds to a cleared cluster.
     */
    private static Map snapshotLines(Set selection, ChannelMap cMap) {
        Preconditions.checkNotNull(selection);

        Map result = new HashMap();
        for (Object cpd : selection) {
            // Only clusters already present in the channel map are cleared; a compound with none
            // contributes no entries.
            Map lineMap = cMap.getClusters((CompoundKey) cpd);
            for (Object line : lineMap.keySet()) {
                result.put(line, Cluster.CLEARED);
            }
        }
        return result;
    }

    /**
     * Writes the given concentrations to the channel map.
     *
     * @param snapshotMap concentrations to write, by compound.
     * @param cMap to live-update.
     * @return A map of all previous values.
     */
    private static Map swapCpds(Map snapshotMap, ChannelMap cMap) {
        Map stagingMap = new HashMap();
        // The old value is read before the write, so the returned map can restore exactly what was
        // replaced.
        for (CompoundKey qCpd : (Set<CompoundKey>) snapshotMap.keySet()) {
            Concentration sconc = cMap.getConcentration(qCpd);
            stagingMap.put(qCpd, sconc);
            cMap.setConcentration(qCpd, ((Concentration) snapshotMap.get(qCpd)));
        }
        return stagingMap;
    }


    /**
     * Writes the given clusters to the channel map.
     *
     * @param snapshotMap clusters to write, by cluster key.
     * @param fit to live-update.
     * @return A map of all previous values.
     */
    private static Map swapLines(Map snapshotMap, ChannelMap fit) {
        Map stagingMap = new HashMap();
        for (bratenia.ccma.core.data.compound.ref.Cluster cluster : (Set<bratenia.ccma.core.data.compound.ref.Cluster>) snapshotMap.keySet()) {
            Cluster sconc = fit.getCluster(cluster);
            stagingMap.put(cluster, sconc);
            fit.setCluster(cluster, ((Cluster) snapshotMap.get(cluster)));
        }
        return stagingMap;
    }

    /**
     * Takes compounds and lines from the passed fit and clears them.
     *
     * @param fit
     * @param selection
     */
    public static void clearFit(ChannelMap fit, Set selection) {
        Preconditions.checkNotNull(fit);
        Preconditions.checkNotNull(selection);
        // This writes directly to the map with no undo, and the previous values are thrown away.
        swapCpds(snapshotCpds(selection), fit);
        swapLines(snapshotLines(selection, fit), fit);
    }

}

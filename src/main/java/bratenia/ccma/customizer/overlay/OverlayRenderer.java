/*
 * Watches the Compound Builder's state for a new compound, and the current compound for changes to
 * its peak data, and turns each change into cluster and peak events. It keeps a snapshot of each
 * peak's five expressions, grouped by cluster. When peak data changes, it takes a fresh snapshot
 * on the FX thread, finds where the old and new snapshots first differ, and reports added, removed
 * or modified clusters and peaks to those listeners that are PeakDataAdapters. A separate list of
 * listeners hears only firePeakDataChanged.
 */
package bratenia.ccma.customizer.overlay;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.data.compound.event.PeakDataAdapter;
import bratenia.ccma.core.model.compound.event.CompoundListener;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.graph.view.SpectrumSelectionObserver;
import bratenia.utils.events.FxThreads;
import bratenia.utils.expr.Expression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Follows the compound of the Compound Builder and tells the views which of its clusters and peaks
 * changed. It keeps the expressions of the peaks it last saw; on each change of the compound's peak data it
 * compares the two and delivers cluster and peak events to its listeners on the FX thread.
 */
public final class OverlayRenderer extends SpectrumSelectionObserver
{
    private final OverlayLinesCustomizer state;
    /**
     * Only the listeners here that are PeakDataAdapters receive events. Copy-on-write lists let
     * deliver and firePeakDataChanged iterate while listeners are being added or removed.
     */
    private final List<CompoundListener> listeners = new CopyOnWriteArrayList<>();
    private final List<CompoundListener> peakDataListeners = new CopyOnWriteArrayList<>();
    private final StateListener compoundTracker = what -> {
        if (what == OverlayLinesCustomizer.ChangeType.COMPOUND)
        {
            track();
        }
    };
    private final PeakDataAdapter peakTracker = new PeakDataAdapter()
    {
        @Override
        public void peakDataChanged()
        {
            // The comparison is moved onto the FX thread, so compound and seen are read and
            // replaced there rather than on the thread that fired.
            FxThreads.runOnFx(OverlayRenderer.this::compare);
        }
    };
    /**
     * The compound that peakTracker is attached to; null when there is none.
     */
    private Compound compound = null;
    /**
     * For each cluster and each peak, the value, weight, error, phase and ratio expressions last
     * seen. The whole list is replaced on each comparison and whenever a new compound is taken up.
     */
    private List<List<List<Expression>>> seen = new ArrayList<>();

    public OverlayRenderer(final OverlayLinesCustomizer state)
    {
        super(state);
        this.state = state;
        state.addStateListener(compoundTracker, OverlayLinesCustomizer.ChangeType.COMPOUND);
    }

    @Override
    public synchronized void dispose()
    {
        state.removeStateListener(compoundTracker);
        // Detaching removes peakTracker from the current compound, so it no longer triggers
        // comparisons.
        attach(null);
        listeners.clear();
        peakDataListeners.clear();
        super.dispose();
    }

    // ---- listeners -----------------------------------------------------------------------------

    public void addListener(final boolean passive, final CompoundListener listener)
    {
        // Null and duplicate listeners are ignored.
        if (listener != null && !listeners.contains(listener))
        {
            listeners.add(listener);
        }
    }

    public void addCompoundListener(final boolean passive, final CompoundListener listener)
    {
        addListener(passive, listener);
    }

    public void removeListener(final CompoundListener listener)
    {
        listeners.remove(listener);
    }

    public void removeCompoundListener(final CompoundListener listener)
    {
        removeListener(listener);
    }

    /** Adds a listener told, through {@link CompoundListener#peakDataChanged()}, of peak edits made here. */
    public void addPeakDataListener(final boolean passive, final CompoundListener listener)
    {
        // Null and duplicate listeners are ignored, as in addListener.
        if (listener != null && !peakDataListeners.contains(listener))
        {
            peakDataListeners.add(listener);
        }
    }

    public void removePeakDataListener(final CompoundListener listener)
    {
        peakDataListeners.remove(listener);
    }

    /** Tells the peak-data listeners that peaks were edited outside the compound's own setters. */
    public void firePeakDataChanged()
    {
        peakDataListeners.forEach(CompoundListener::peakDataChanged);
    }

    // ---- tracking ------------------------------------------------------------------------------

    private void track()
    {
        // queued: the compound's other listeners (the legend's lines among them) settle first
        FxThreads.runLater(() -> {
            final Compound current = state.getCompound();
            // This is an identity check: setting the same compound again causes no reattachment
            // and no events.
            if (current != compound)
            {
                attach(current);
                // The new compound's snapshot becomes the baseline, so listeners get a single
                // replaced event rather than per-cluster events, and later changes are compared
                // against this compound.
                seen = snapshot(current);
                deliver(PeakDataAdapter::fireCompoundReplaced);
            }
        });
    }

    private void attach(final Compound next)
    {
        if (compound != null)
        {
            // The old compound's listener is removed before switching, so at most one compound
            // reports to peakTracker at a time.
            compound.removeCompoundListener(peakTracker);
        }
        compound = next;
        if (compound != null)
        {
            compound.addCompoundListener(false, peakTracker);
        }
    }

    private static List<List<List<Expression>>> snapshot(final Compound compound)
    {
        final List<List<List<Expression>>> peaks = new ArrayList<>();
        if (compound != null)
        {
            // Holds the compound's monitor while reading counts and expressions, so they are all
            // read under a single lock.
            synchronized (compound)
            {
                for (int c = 0, n = compound.getClusterCount(); c < n; c++)
                {
                    final List<List<Expression>> cluster = new ArrayList<>();
                    for (int p = 0, m = compound.getPeakCount(c); p < m; p++)
                    {
                        // Arrays.asList gives a fixed list whose equals compares the five
                        // expressions in order; compare and comparePeaks test this equality.
                        cluster.add(Arrays.asList(compound.getValueExpression(c, p),
                            compound.getWeightExpression(c, p), compound.getErrorExpression(c, p),
                            compound.getPhaseExpression(c, p), compound.getRatioExpression(c, p)));
                    }
                    peaks.add(cluster);
                }
            }
        }
        return peaks;
    }

    /** Compares the compound with the copy last seen and delivers what changed. */
    private void compare()
    {
        final List<List<List<Expression>>> before = seen;
        // A null compound gives an empty snapshot, which is then reported as every cluster being
        // removed.
        final List<List<List<Expression>>> after = snapshot(compound);
        seen = after;
        // When the cluster counts differ, only additions or removals starting at the first
        // differing index are reported.
        final int common = firstDifference(before, after);
        if (before.size() < after.size())
        {
            // Added clusters are taken as one run starting at common: with 3 before, 5 after and
            // common 1, clusters 1 and 2 are reported added, each with the new count 5.
            for (int c = common; c < common + after.size() - before.size(); c++)
            {
                final int added = c;
                deliver(l -> l.fireClusterAdded(added, after.size()));
            }
        }
        else if (before.size() > after.size())
        {
            // Removals are reported from the highest index down: with 5 before, 3 after and common
            // 1, clusters 2 and then 1 are removed, each with the new count 3.
            for (int c = common + before.size() - after.size() - 1; c >= common; c--)
            {
                final int removed = c;
                deliver(l -> l.fireClusterRemoved(removed, after.size()));
            }
        }
        else
        {
            // When the counts are equal, each cluster is checked in place, and only the ones that
            // differ are compared peak by peak.
            for (int c = 0; c < after.size(); c++)
            {
                if (!before.get(c).equals(after.get(c)))
                {
                    comparePeaks(c, before.get(c), after.get(c));
                }
            }
        }
    }

    private void comparePeaks(final int cluster, final List<List<Expression>> before,
        final List<List<Expression>> after)
    {
        // Peaks are handled the same way as clusters: additions run upward from the first
        // difference, removals run downward, and with equal counts each changed position is
        // reported.
        final int common = firstDifference(before, after);
        if (before.size() < after.size())
        {
            for (int p = common; p < common + after.size() - before.size(); p++)
            {
                final int added = p;
                deliver(l -> l.firePeakAdded(cluster, added));
            }
        }
        else if (before.size() > after.size())
        {
            for (int p = common + before.size() - after.size() - 1; p >= common; p--)
            {
                final int removed = p;
                deliver(l -> l.firePeakRemoved(cluster, removed));
            }
        }
        else
        {
            for (int p = 0; p < after.size(); p++)
            {
                // A peak counts as modified when any of its five expressions differs.
                if (!Objects.equals(before.get(p), after.get(p)))
                {
                    final int changed = p;
                    deliver(l -> l.firePeakModified(cluster, changed));
                }
            }
        }
    }

    private static int firstDifference(final List<?> before, final List<?> after)
    {
        int i = 0;
        // The loop stops at the end of the shorter list, so an identical prefix of unequal lists
        // gives the shorter list's size.
        while (i < before.size() && i < after.size() && Objects.equals(before.get(i), after.get(i)))
        {
            i++;
        }
        return i;
    }

    private void deliver(final Consumer<PeakDataAdapter> event)
    {
        for (CompoundListener listener : listeners)
        {
            // Events need the fire methods of PeakDataAdapter, so listeners of any other
            // CompoundListener type are skipped.
            if (listener instanceof PeakDataAdapter)
            {
                event.accept((PeakDataAdapter) listener);
            }
        }
    }
}

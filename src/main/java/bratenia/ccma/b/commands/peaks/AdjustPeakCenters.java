package bratenia.ccma.b.commands.peaks;

import bratenia.ccma.core.units.Unit;
import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.chart.input.UndoableCommand;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterIndex;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.utils.undo.UndoableEdit;
import bratenia.utils.expr.Expression;
import bratenia.utils.events.FxThreads;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javafx.geometry.Point2D;

/**
 * Undoable command that changes the center PPM values of one or more peaks in a compound. One instance of this class
 * represents a single undoable change -- that is, a single "undoable action"
 */
public final class AdjustPeakCenters extends UndoableCommand
{
    /**
     * Document to process.
     */
    private final MainWindow document;

    /**
     * Map of new center values.
     */
    private final Map <ClusterIndex, Expression> requested;

    /**
     * Map of previous center values.
     */
    private final Map <ClusterIndex, Expression> previous = Maps.newHashMap();

    /**
     * Map of new bounds values below center.
     */
    private Map <Integer, Expression> belowLimit;

    /**
     * Map of previous bounds values below center.
     */
    private final Map <Integer, Expression> savedBelowLimit = Maps.newHashMap();

    /**
     * Map of new bounds values above center.
     */
    private Map <Integer, Expression> aboveLimit;

    /**
     * Map of previous bounds values above center.
     */
    private final Map <Integer, Expression> savedAboveLimit = Maps.newHashMap();
    /**
     * Passed on to the constructor's allowMerge parameter. canMergeWith refuses a merge when the
     * incoming command has this set, so true marks a command that starts a new undo step.
     */
    private final boolean allowMerge;
    /** The ppm a drag step moves the centers by, from where they are when it runs; NaN when the centers are given. */
    private double shift = Double.NaN;


    /**
     * Create an instance of this command with the given new center values.
     *
     * @param doc the document being adjusted
     * @param centers new center values (cannot be null or empty)
     */
    public static AdjustPeakCenters fromCenters(MainWindow doc, Map <ClusterIndex, ?> centers)
    {
        // A null or empty map is rejected here, so every command built by this factory changes at
        // least one center.
        Preconditions.checkNotNull(doc);
        Preconditions.checkNotNull(centers);
        Preconditions.checkArgument(!centers.isEmpty());

        Map <ClusterIndex, Expression> m = Maps.newHashMap();
        for (Map.Entry <ClusterIndex, ?> e : centers.entrySet())
        {
            ClusterIndex peakID = e.getKey();
            Object obj = e.getValue();
            Expression x;
            if (obj instanceof Expression)
            {
                x = (Expression) obj;
            }
            else if (obj instanceof Number)
            {
                // A plain number must pass CENTER_PRECISION validation. An Expression is taken as
                // it is and only gets rounded later in run().
                double center = ((Number) obj).doubleValue();
                if (!AppDefaults.CENTER_PRECISION.isValid(center))
                {
                    throw new IllegalArgumentException("bad center value");
                }
                x = Expression.fromValue(center);
            }
            else
            {
                throw new IllegalArgumentException();
            }
            m.put(peakID, x);
        }

        // The bounds maps are null, so run() computes them from peaks left outside their transform
        // range. Passing true keeps this command from being merged into an earlier one.
        return new AdjustPeakCenters(doc, m, null, null, true, false);
    }


    /**
     * Create an instance of this command from the start and end points of a mouse drag.
     *
     * @param doc the document being adjusted (if the drag started in spectral window, the doc is expected to have a
     * compound assigned)
     * @param peakIDs IDs of the peaks to change the centers for
     * @param startPt start (mouse down) point of drag
     * @param endPt end (mouse up) point of drag
     */
    public static AdjustPeakCenters fromDrag(MainWindow doc, Set <ClusterIndex> peakIDs, Point2D startPt, Point2D endPt,
        boolean allowMerge)
    {
        Preconditions.checkNotNull(doc);
        Preconditions.checkNotNull(peakIDs);

        OverlayLinesCustomizer oc = doc.getOverlayLinesCustomizer();
        SpectralAxis axis = oc.getAxis();
        Compound c = oc.getCompound();
        Preconditions.checkNotNull(c);

        // The drag is turned from screen points into a PPM delta through the current axis, so the
        // same pixel distance gives different PPM shifts at different zoom levels.
        double horizDeltaPts = horizontalDelta(startPt, endPt);
        double horizDeltaPPM = axis.convertAxisDelta(Unit.PTS, Unit.PPM, horizDeltaPts);

        Map <ClusterIndex, Expression> m = Maps.newHashMap();
        for (ClusterIndex peakID : peakIDs)
        {
            // The PPM delta is subtracted rather than added. For example, a center at 3.00 with a
            // delta of 0.05 becomes 2.95.
            double delta = c.getClusterCenterValue(peakID) - horizDeltaPPM;
            // The value is parsed from its decimal text instead of built with fromValue. Rounding
            // to the internal precision still happens in run().
            Expression x = Expression.parse(Double.toString(delta));
            m.put(peakID, x);
        }

        AdjustPeakCenters command = new AdjustPeakCenters(doc, m, null, null, allowMerge, false);
        command.shift = horizDeltaPPM;
        return command;
    }


    /**
     * Main ctor.
     *
     * @param doc the document being adjusted (if the drag started in spectral window, the doc is expected to have a
     * compound assigned)
     * @param newVals map of peak ID to new center value (as an Expression)
     * @param limitL map of peak ID to new below limit value
     * @param limitG map of peak ID to new above limit value
     * @param allowMerge true to keep this command from being merged into another
     * @param isSave indicates if this action can be saved -- true for state-saving ctor, false for normal editing
     */
    private AdjustPeakCenters(MainWindow doc, Map <ClusterIndex, Expression> newVals,
        Map <Integer, Expression> limitL, Map <Integer, Expression> limitG,
        boolean allowMerge, boolean isSave)
    {
        // A command with isSave true comes from copy() and replays saved state rather than a user
        // edit.
        super(true, true, isSave);
        Preconditions.checkNotNull(doc);
        Preconditions.checkNotNull(newVals);

        boolean plural = newVals.size() > 1;
        this.setUndoMenuName(Messages.pluralize(Messages.adjustPeakCentersUndoMenuName$, plural));
        this.setRedoMenuName(Messages.pluralize(Messages.adjustPeakCentersRedoMenuName$, plural));

        this.document = doc;
        // Every incoming map is copied, so later changes by the caller cannot reach this command.
        this.requested = new HashMap <>(newVals);
        this.belowLimit = (limitL == null) ? null : new HashMap <>(limitL);
        this.aboveLimit = (limitG == null) ? null : new HashMap <>(limitG);
        this.allowMerge = allowMerge;
    }


    /**
     * Merge the given action into this one. Note that after the merging, only this instance can be undone or redone.
     *
     * @param act to merge into this one
     * @return true if merged, false if not
     */
    @Override
    public boolean mergeWith(UndoableEdit act)
    {
        if (!canMergeWith(act))
        {
            return false;
        }

        // The cast holds because canMergeWith has already confirmed the type. Both commands must
        // target the same peak set.
        AdjustPeakCenters that = (AdjustPeakCenters) act;
        // This assumes both commands have run, since belowLimit and aboveLimit stay null until
        // run() fills them. For a peak in both, the bound from this command wins.
        for (Integer i : that.belowLimit.keySet())
        {
            if (!this.belowLimit.containsKey(i))
            {
                this.belowLimit.put(i, that.belowLimit.get(i));
                this.savedBelowLimit.put(i, that.savedBelowLimit.get(i));
            }
        }

        for (Integer i : that.aboveLimit.keySet())
        {
            if (!this.aboveLimit.containsKey(i))
            {
                this.aboveLimit.put(i, that.aboveLimit.get(i));
                this.savedAboveLimit.put(i, that.savedAboveLimit.get(i));
            }
        }
        return true;
    }

    public boolean canMergeWith(UndoableEdit act)
    {
        if(!(act instanceof AdjustPeakCenters)){ return false; }
        AdjustPeakCenters that = (AdjustPeakCenters) act;
        // A different key set counts as a replacement and always blocks the merge, even when the
        // flags would allow it.
        boolean replacement = !this.requested.keySet().equals(that.requested.keySet());
        return !that.allowMerge && !replacement;
    }
    
    /**
     * Copy the action so it may be re-executed.
     *
     * @return the action copy
     */
    @Override
    public UndoableEdit copy()
    {
        // The saved old values become the new command's requests, so executing the copy restores
        // what this run replaced. Its isSave flag is the inverse of isUndoing().
        return new AdjustPeakCenters(document, previous, savedBelowLimit, savedAboveLimit, allowMerge, !isUndoing());
    }


    /**
     * Execute the undoable action by taking the current center values from the document's compound and assigning
     * the stored new center values to the compound.
     */
    @Override
    public void run()
    {
        super.run();
        FxThreads.checkFxThread(true);

        OverlayLinesCustomizer oc = document.getOverlayLinesCustomizer();
        Compound market = oc.getCompound();
        assert (market != null);
        if (!Double.isNaN(shift)) // a drag step moves on from the steps run before it, queued after it when the mouse is quick
            requested.replaceAll((s, x) -> Expression.parse(Double.toString(market.getClusterCenterValue(s) - shift)));

        // roundCenters never returns null in the code shown, so the frozen branch below does not
        // fire through that path.
        Map <ClusterIndex, Expression> fixedRequests = roundCenters(requested);

        if (fixedRequests == null)
        {
            this.setNoOp(true);
        }

        if (!isNoOp())
        {
            // This flag stays true only when there were no requests, and then the command is
            // frozen.
            boolean lockers = true;
            for (ClusterIndex s : fixedRequests.keySet())
            {
                // cache the current center
                Expression oldVal = market.getClusterCenter(s);
                Expression newVal = fixedRequests.get(s);

                // Old values are saved before each write so copy() can rebuild an undo command
                // from them.
                previous.put(s, oldVal);

                // set the new value
                market.setClusterCenter(s, newVal);
                lockers = false;
            }
            if (lockers)
            {
                this.setNoOp(true);
            }
        }

        // Centers are written first, because findOutOfRange reads the updated centers when
        // choosing which bounds to stretch.
        if (!isNoOp())
        {
            if (belowLimit == null)
            {
                // The bounds are computed only on the first run and then kept, so a rerun or a
                // merge reuses the same bound targets.
                belowLimit = findOutOfRange(market, true);
            }
            for(Integer x : belowLimit.keySet())
            {
                // The old bound is saved before overwriting so the copy used for undo can put it
                // back.
                savedBelowLimit.put(x, market.getTransformLow(x.intValue()));
                market.setTransformLow(x.intValue(), belowLimit.get(x));
            }
            
            if (aboveLimit == null)
            {
                aboveLimit = findOutOfRange(market, false);
            }
            for(Integer x : aboveLimit.keySet())
            {
                savedAboveLimit.put(x, market.getTransformHigh(x.intValue()));
                market.setTransformHigh(x.intValue(), aboveLimit.get(x));
            }
            oc.setModified(true);
        }
    }


    /**
     * Round the center values to the resolution we use internally. Make sure to first check if the request is an
     * unknown, as rounding will make it known.
     *
     * @param centers center values for rounding
     * @return rounded center values in map form
     */
    private static Map <ClusterIndex, Expression> roundCenters(Map <ClusterIndex, Expression> centers)
    {
        Map <ClusterIndex, Expression> ret = new HashMap <>();
        for (ClusterIndex peakID : centers.keySet())
        {
            Expression val = centers.get(peakID);
            // An unknown Expression is passed through untouched, because rounding would read a
            // value and turn it into a known one.
            if (!val.isUnknown())
            {
                double d = val.getValue();
                ret.put(peakID, Expression.fromValue(AppDefaults.CENTER_PRECISION.round(d)));
            }
            else
            {
                ret.put(peakID, val);
            }
        }
        return ret;
    }

    /**
     * Find peaks whose center lies outside their transform range.
     *
     * @param compound to scan
     * @param scanBelow true to scan below center, otherwise above center
     * @return map from peak index to the center as an Expression
     */
    private static final Map <Integer, Expression> findOutOfRange(Compound compound, boolean scanBelow)
    {
        Preconditions.checkNotNull(compound);
        int peakCount = compound.getClusterCount();
        Map <Integer, Expression> replacements = Maps.newHashMap();
        for (int peakIndex = 0; peakIndex < peakCount; peakIndex++)
        {
            double c = compound.getPeakCenter(peakIndex);
            
            if (scanBelow)
            {
                // A peak whose center lies outside the range gets that bound moved to the center
                // exactly. For example, a center of 1.20 with a range of 1.25 to 1.40 sets the low
                // bound to 1.20.
                if (c < compound.getTransformRange(peakIndex).getMin())
                {
                    replacements.put(peakIndex, Expression.fromValue(c));
                }
            }
            else
            {
                if (c > compound.getTransformRange(peakIndex).getMax())
                {
                    replacements.put(peakIndex, Expression.fromValue(c));
                }
            }
        }
        return replacements;
    }

}

package bratenia.ccma.b.commands.peaks;

import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.chart.input.UndoableCommand;
import bratenia.ccma.common.PhaseUtils;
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

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javafx.geometry.Point2D;

/**
 * Undoable command that changes the widths of one or more peaks in a compound. One instance of this class represents a
 * single undoable change -- that is, a single "undoable action".
 */
public final class AdjustPeakWidths extends UndoableCommand
{
    /**
     * Document to adjust.
     */
    private final MainWindow document;

    /**
     * Map of new width values.
     */
    private final Map <ClusterIndex, Expression> requested;

    /**
     * The widths read just before each write in run(). copy() turns these into the requests of the
     * undo command.
     */
    private final Map <ClusterIndex, Expression> savedWidths;
    
    /**
     * Map of values derived from the new widths.
     */
    private final Map <ClusterIndex, Expression> requestedCenters;
    
    /**
     * The cluster shifts read just before each write in run(). They are restored together with the
     * widths.
     */
    private final Map <ClusterIndex, Expression> savedCenters;

    /**
     * Whether to not allow this change to be merged with other identical changes.
     */
    private final boolean mergeAllowed;


    /**
     * Create an instance of this command with the given new width values.
     *
     * @param doc the document being adjusted
     * @param widths new widths (cannot be null or empty)
     */
    public static AdjustPeakWidths fromWidths(MainWindow doc, Map <ClusterIndex, ?> widths)
    {
        Preconditions.checkNotNull(doc);
        Preconditions.checkNotNull(widths);
        Preconditions.checkArgument(!widths.isEmpty());
        OverlayLinesCustomizer oc = doc.getOverlayLinesCustomizer();
        Compound p = oc.getCompound();
        
        SpectralAxis axis = oc.getAxis();
        
        Preconditions.checkNotNull(axis);
        Preconditions.checkNotNull(p);

        Map <ClusterIndex, Expression> x = Maps.newHashMap();
        Map <ClusterIndex, Expression> centerChange = Maps.newHashMap();
        for (Map.Entry <ClusterIndex, ?> e : widths.entrySet())
        {
            ClusterIndex peakID = e.getKey();
            Object obj = e.getValue();
            Expression width = null;
            double doubleVal;
            if (obj instanceof Expression)
            {
                width = (Expression) obj;
                // -1 is a placeholder that is never used. An Expression width produces no center
                // change.
                doubleVal = -1;
            }
            else if (obj instanceof Number)
            {
                doubleVal = ((Number) obj).doubleValue();
                if (!AppDefaults.WIDTH_PRECISION.isValid(doubleVal))
                {
                    throw new IllegalArgumentException("bad width value");
                }
            }
            else
            {
                throw new IllegalArgumentException();
            }

            boolean hasDouble = (width == null);
            // Only numeric widths are converted to phase expressions. Each one also adds a
            // matching shift entry below, built from the cluster ratio.
            width = hasDouble ? PhaseUtils.phaseExpression(axis, doubleVal) : width;
            
            assert (x != null);
            x.put(peakID, width);
            
            if (hasDouble)
            {
                centerChange.put(peakID, PhaseUtils.phaseRatioExpression(axis, p.getClusterRatio(peakID), doubleVal));
            }
        }
        // Passing true as noMerge stops this command from merging into a previous one.
        return new AdjustPeakWidths(doc, x, centerChange, true, false);
    }

    /**
     * Create an instance of this command from the start and end points of a mouse drag.
     *
     * @param doc the document being adjusted (if the drag started in spectral window, the doc is expected to have a
     * compound assigned)
     * @param lastClusters map whose keys are the peaks to change the widths for
     * @param startPt start (mouse down) point of drag
     * @param endPt end (mouse up) point of drag
     */
    public static AdjustPeakWidths fromDrag(MainWindow doc, Map<ClusterIndex, ?> lastClusters, Point2D startPt, Point2D endPt, boolean left, boolean merging)
    {
        Preconditions.checkNotNull(doc);
        Preconditions.checkNotNull(lastClusters);
        Preconditions.checkNotNull(startPt);
        Preconditions.checkNotNull(endPt);

        SpectralAxis axis = doc.getOverlayLinesCustomizer().getAxis();
        Compound p = doc.getOverlayLinesCustomizer().getCompound();
        
        Preconditions.checkNotNull(axis);
        Preconditions.checkNotNull(p);

        // first find how much the user wants to stretch
        double deltaPts = stretchDelta(startPt, endPt, left);

        // scale the value based on the current spectrum width
        double deltaHz = axis.getHzWidth();
        // The stretch in points is divided by the spectrum width in Hz. For example, 5 points over
        // a 500 Hz spectrum adds 0.01 to the width value.
        double deltaPct = deltaPts / deltaHz;
        
        Map <ClusterIndex, Expression> x = Maps.newHashMap();
        Map <ClusterIndex, Expression> centerChange = Maps.newHashMap();
        for(ClusterIndex clusterIndex : lastClusters.keySet())
        {
            double offset = p.getClusterWidthValue(clusterIndex);
            double sum = offset + deltaPct;
            // The width is rounded here before the phase expression and the shift are derived, so
            // both rest on the same value.
            double solution = AppDefaults.WIDTH_PRECISION.round(sum);
            
            x.put(clusterIndex, PhaseUtils.phaseExpression(axis, solution));
            centerChange.put(clusterIndex, PhaseUtils.phaseRatioExpression(axis, p.getClusterRatio(clusterIndex), solution));
        }
        
        return new AdjustPeakWidths(doc, x, centerChange, merging, false);
    }


    /**
     * Main ctor.
     *
     * @param doc the document being adjusted
     * @param newVals map of peak ID to new value (as an Expression)
     * @param noMerge whether to not allow this change to be merged with other identical changes
     * @param isSave indicates if this action can be saved -- true for state-saving ctor, otherwise false for normal
     * editing
     */
    private AdjustPeakWidths(MainWindow doc, Map <ClusterIndex, Expression> newVals, Map <ClusterIndex, Expression> centerChanges, boolean noMerge, boolean isSave)
    {
        super(true, true, isSave);
        Preconditions.checkNotNull(doc);
        Preconditions.checkNotNull(newVals);

        boolean plural = newVals.size() > 1;
        this.setUndoMenuName(Messages.pluralize(Messages.adjustPeakWidthsUndoMenuName$, plural));
        this.setRedoMenuName(Messages.pluralize(Messages.adjustPeakWidthsRedoMenuName$, plural));

        this.document = doc;
        this.requested = new HashMap <>(newVals);
        this.savedWidths = Maps.newHashMap();
        
        // A null map becomes an empty immutable map, so run() can loop over it without a null
        // check.
        this.requestedCenters = (centerChanges == null) ? Collections.<ClusterIndex, Expression>emptyMap() : new HashMap <>(centerChanges);
        this.savedCenters = Maps.newHashMap();
        
        // Stored as given. canMergeWith refuses the merge when the incoming command has this flag
        // set.
        this.mergeAllowed = noMerge;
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

        AdjustPeakWidths that = (AdjustPeakWidths) act;
        // This command's saved values come first; the later one adds only the peaks this one did not save.
        that.savedWidths.forEach(this.savedWidths::putIfAbsent);
        that.savedCenters.forEach(this.savedCenters::putIfAbsent);
        return true;
    }
    
    public boolean canMergeWith(UndoableEdit act)
    {
        if (!(act instanceof AdjustPeakWidths))
        {
            return false;
        }

        AdjustPeakWidths that = (AdjustPeakWidths) act;

        boolean replacement = !this.requested.keySet().equals(that.requested.keySet());

        return !that.mergeAllowed && !replacement;
    }


    /**
     * Copy the action so it may be re-executed.
     *
     * @return the action copy
     */
    @Override
    public UndoableEdit copy()
    {
        return new AdjustPeakWidths(document, savedWidths, savedCenters, mergeAllowed, !isUndoing());
    }


    /**
     * Execute the undoable action by taking the current widths from the document's compound, caching them, and then
     * assigning the stored new width values to the compound.
     */
    @Override
    public void run()
    {
        super.run();
        FxThreads.checkFxThread(true);
        
        OverlayLinesCustomizer oc = document.getOverlayLinesCustomizer();
        Compound market = oc.getCompound();
        if (market == null)
        {
            throw new IllegalStateException("this shouldn't happen!");
        }
        
        for (ClusterIndex peakIndex : this.requested.keySet())
        {
            Expression oldValue = market.getClusterWidth(peakIndex);
            this.savedWidths.put(peakIndex, oldValue);
            
            Expression value = this.requested.get(peakIndex);
            if(!value.isUnknown())
            {
                double dValue = value.getValue();
                // The value is rewritten only when rounding actually changed it, so an Expression
                // that is already rounded keeps its original form.
                Double fixedValue = AppDefaults.WIDTH_PRECISION.round(dValue);
                if(fixedValue.doubleValue() != dValue)
                {
                    value = Expression.parse(Double.toString(fixedValue.doubleValue()));
                }
            }
            
            market.setClusterWidth(peakIndex, value);
        }
        
        // Shifts are applied after widths and saved separately, so undo restores both.
        for (ClusterIndex peakIndex : this.requestedCenters.keySet())
        {
            Expression oldValue = market.getAmplitude(peakIndex);
            this.savedCenters.put(peakIndex, oldValue);
            
            Expression value = this.requestedCenters.get(peakIndex);
            if(!value.isUnknown())
            {
                double dValue = value.getValue();
                Double fixedValue = AppDefaults.SHIFT_PRECISION.round(dValue);
                if(fixedValue.doubleValue() != dValue)
                {
                    value = Expression.parse(Double.toString(fixedValue.doubleValue()));
                }
            }
            
            market.setAmplitude(peakIndex, value);
        }
        
        oc.setModified(true);
    }
    
}

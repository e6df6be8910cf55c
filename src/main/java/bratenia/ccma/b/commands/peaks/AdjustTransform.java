package bratenia.ccma.b.commands.peaks;

import bratenia.ccma.core.units.Unit;
import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.undo.UndoableEdit;
import bratenia.utils.expr.Expression;
import bratenia.utils.events.FxThreads;
import bratenia.utils.range.Range;
import bratenia.utils.StringUtils2;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Command that changes the lower and/or upper transform bounds of one or more peaks.
 */
public final class AdjustTransform extends AbstractTask
{
    /**
     * This is the half-width used by toleranceRange to build the default transform range around a
     * center.
     */
    public static final double tolerance = AppDefaults.TRANSFORM_TOLERANCE;

    /**
     * Document that holds the affected compound.
     */
    private final MainWindow document;

    /**
     * Compound being adjusted.
     */
    private final Compound peakData;
    
    /**
     * Map of new lower transform bounds.
     */
    private final Map <Integer, Expression> newCenters = Maps.newHashMap();
    
    /**
     * Map of new upper transform bounds.
     */
    private final Map <Integer, Expression> newWidths = Maps.newHashMap();
    
    /**
     * The lower and upper bounds read just before each write in run(). copy() replays them to undo
     * the change.
     */
    private final Map <Integer, Expression> previousCenters = Maps.newHashMap();
    private final Map <Integer, Expression> previousWidths = Maps.newHashMap();

    /**
     * True if this adjustment must not be merged into another, otherwise false.
     */
    private final boolean mergeable;

    /**
     * Status bar message.
     */
    private String statusMsg;


    /**
     * Factory to create a command instance to modify the given peak.
     *
     * @param doc document that holds the affected compound
     * @param compound to modify
     * @param peakID ID of the peak being changed
     * @param deltaCenter new lower transform bound, or null for no change
     * @param deltaWidth new upper transform bound, or null for no change
     */
    public static AdjustTransform createForPeak(MainWindow doc, Compound compound, int peakID, Expression deltaCenter, Expression deltaWidth, boolean mergeable)
    {
        Preconditions.checkNotNull(doc);
        Preconditions.checkNotNull(compound);
        Preconditions.checkArgument(peakID >= 0);

        Map <Integer, Expression> centers = Maps.newHashMap();
        if (deltaCenter != null)
        {
            centers.put(peakID, deltaCenter);
        }
        Map <Integer, Expression> widths = Maps.newHashMap();
        if (deltaWidth != null)
        {
            widths.put(peakID, deltaWidth);
        }

        // The check compares object identity against the shared CLEAR markers, so only those exact
        // instances count as a reset.
        boolean isResetting = ((deltaCenter != null) && (deltaWidth != null) && (deltaCenter == Expression.CLEAR_LOW) &&
            (deltaWidth == Expression.CLEAR_HIGH));
        String singular = isResetting ? Messages.singular(Messages.adjustTransformClearStatusBarMsg$) :
            Messages.singular(Messages.adjustTransformAdjustStatusBarMsg$);
        
        AdjustTransform ret = new AdjustTransform(doc, compound, centers, widths, singular, mergeable, false);
        ret.setUndoMenuName(Messages.singular(Messages.adjustTransformWindowsUndoMenuName$));
        ret.setRedoMenuName(Messages.singular(Messages.adjustTransformWindowsRedoMenuName$));
        
        return ret;
    }

    /**
     * Factory to create an instance that shifts one bound of the selected peak's transform by the given amount.
     *
     * @param doc document that holds the affected compound
     * @param eps amount to shift, in points
     * @param isCenterExtending true to move the upper bound, false to move the lower bound
     */
    public static AdjustTransform createFromShift(MainWindow doc, double eps, boolean isCenterExtending,
        boolean mergeable)
    {
        Preconditions.checkNotNull(doc);

        OverlayLinesCustomizer oc = doc.getOverlayLinesCustomizer();
        Compound c = oc.getCompound();
        Preconditions.checkNotNull(c);

        int id = oc.getSingleClusterIndex();
        assert (id >= 0);

        SpectralAxis axis = oc.getAxis();
        // eps is negated before being converted to PPM.
        double ppmShift = axis.convertAxisDelta(Unit.PTS, Unit.PPM, -eps);

        Range r = c.getTransformRange(id);
        double centerPPM = c.getPeakCenter(id);

        Expression delCenter = null;
        Expression delWidth = null;
        if (isCenterExtending)
        {
            // The moved upper bound is kept at or above the peak center, and the lower bound at or
            // below it, so the range always contains the center.
            double p = Math.max(r.getMax() + ppmShift, centerPPM);
            delWidth = Expression.fromValue(p);
        }
        else
        {
            double p = Math.min(r.getMin() + ppmShift, centerPPM);
            delCenter = Expression.fromValue(p);
        }

        AdjustTransform ret = createForPeak(doc, c, id, delCenter, delWidth, mergeable);
        // A status message is shown for explicit edits but not for shift nudges.
        ret.statusMsg = null;
        return ret;
    }


    /**
     * Factory to clear the selected peaks' transforms entirely.
     *
     * @param doc to use
     * @return new adjustment
     */
    public static AdjustTransform createClearAll(MainWindow doc)
    {
        if (doc == null)
        {
            throw new IllegalArgumentException("received null argument");
        }

        OverlayLinesCustomizer oc = doc.getOverlayLinesCustomizer();
        Compound compound = oc.getCompound();
        Preconditions.checkNotNull(compound);

        // A TreeSet copy walks the peaks in ascending order.
        TreeSet <Integer> peaks = new TreeSet <>(oc.getSelectedLines());
        assert (peaks.size() > 0);

        Map <Integer, Expression> centers = Maps.newHashMap();
        Map <Integer, Expression> widths = Maps.newHashMap();
        for (Integer peakID : peaks)
        {
            centers.put(peakID, Expression.CLEAR_LOW);
            widths.put(peakID, Expression.CLEAR_HIGH);
        }

        AdjustTransform ret = new AdjustTransform(doc, compound, centers, widths, Messages.pluralize(
            Messages.adjustTransformClearStatusBarMsg$, peaks.size() != 1), true, false);
        ret.setUndoMenuName(Messages.clearTransformWindowsUndoMenuName$);
        ret.setRedoMenuName(Messages.clearTransformWindowsRedoMenuName$);

        return ret;
    }


    /**
     * Factory to restore all currently selected peaks' default transforms.
     *
     * @param doc to use
     * @return new adjustment
     */
    public static AdjustTransform createRestoreDefaults(MainWindow doc)
    {
        Preconditions.checkNotNull(doc);

        OverlayLinesCustomizer oc = doc.getOverlayLinesCustomizer();
        Compound compound = oc.getCompound();
        Preconditions.checkNotNull(compound);

        Map <Integer, Expression> centers = Maps.newHashMap();
        Map <Integer, Expression> widths = Maps.newHashMap();
        Set <Integer> peaks = oc.getSelectedLines();
        Range r;
        for (Integer peakID : peaks)
        {
            r = toleranceRange(compound.getPeakCenter(peakID.intValue()));
            // Bounds go through their string form. r.getMin() is boxed, since toString is called
            // on it.
            centers.put(peakID, Expression.parse(r.getMin().toString()));
            widths.put(peakID, Expression.parse(r.getMax().toString()));
        }

        AdjustTransform ret = new AdjustTransform(doc, compound, centers, widths, Messages.pluralize(
            Messages.adjustTransformAdjustStatusBarMsg$, peaks.size() != 1), true, false);
        ret.setUndoMenuName(Messages.plural(Messages.defaultTransformWindowsUndoMenuName$));
        ret.setRedoMenuName(Messages.plural(Messages.defaultTransformWindowsRedoMenuName$));

        return ret;
    }


    /**
     * This returns center plus or minus the tolerance. For example, a center of 2.0 with a
     * tolerance of 0.1 gives 1.9 to 2.1.
     */
    /** The default transform window of a cluster whose line spans the range: around its middle. */
    public static Range defaultRange(Range line)
    {
        return toleranceRange((line.getMin().doubleValue() + line.getMax().doubleValue()) / 2.0);
    }

    public static Range toleranceRange(double sigDigits)
    {
        double min = sigDigits - tolerance;
        double max = sigDigits + tolerance;

        return new Range(min, max);
    }


    /**
     * Main ctor.
     *
     * @param doc document that holds the affected compound
     * @param compound to adjust
     * @param centers map of peak ID to new lower transform bound
     * @param widths map of peak ID to new upper transform bound
     * @param statusMsg message to put in the status bar when this command is executed, or null for no status
     * @param mergeable true to keep this command from being merged into another
     * @param isSave indicates if this is a save-state command
     */
    private AdjustTransform(MainWindow doc, Compound compound, Map <Integer, Expression> centers,
        Map <Integer, Expression> widths, String statusMsg, boolean mergeable, boolean isSave)
    {
        super(true, true, isSave);
        Preconditions.checkNotNull(doc);
        Preconditions.checkNotNull(compound);
        Preconditions.checkNotNull(centers);
        Preconditions.checkNotNull(widths);

        // An empty message is stored as null, so run() sees only a null or a real message.
        this.statusMsg = StringUtils2.isEmpty(statusMsg) ? null : statusMsg;
        this.document = doc;
        this.peakData = compound;

        this.newCenters.putAll(centers);
        this.newWidths.putAll(widths);

        this.mergeable = mergeable;
    }


    /**
     * Run this action by assigning the stored change Expressions to the compound.
     */
    @Override
    public void run()
    {
        super.run();
        FxThreads.checkFxThread(true);

        boolean cantK = true;
        Expression oldVal;
        Expression newVal;

        // adjust the lower bounds
        for (Integer peakID : newCenters.keySet())
        {
            // cache the change
            previousCenters.put(peakID, oldVal = peakData.getTransformLow(peakID.intValue()));
            newVal = newCenters.get(peakID);
            // Unchanged bounds are still saved but not written. If nothing differs, the command
            // freezes.
            if(!oldVal.equals(newVal))
            {
                // adjust the lower bound
                peakData.setTransformLow(peakID.intValue(), newVal);
                cantK = false;
            }
        }

        // adjust the upper bounds
        for (Integer peakID : newWidths.keySet())
        {
            // cache the change
            previousWidths.put(peakID, oldVal = peakData.getTransformHigh(peakID.intValue()));
            newVal = newWidths.get(peakID);
            
            if(!oldVal.equals(newVal))
            {
                // adjust the upper bound
                peakData.setTransformHigh(peakID.intValue(), newVal);
                cantK = false;
            }
        }

        // indicate to the user that something happened (also, if this IS a save-state, don't do it!)
        if (!this.isUndoing() && !StringUtils2.isEmpty(statusMsg))
        {
            document.getStatusBar().showMessage(statusMsg);
        }

        this.setNoOp(cantK);
        if (!this.isNoOp())
        {
            document.getOverlayLinesCustomizer().setModified(true);
        }
    }


    /**
     * Merge the given action into this one. Note that after the merging, only this instance can be used to restore
     * state.
     *
     * @param act to merge with this one
     * @return true if merged, false if not
     */
    @Override
    public boolean mergeWith(UndoableEdit act)
    {
        if (!(act instanceof AdjustTransform))
        {
            return false;
        }

        AdjustTransform that = (AdjustTransform) act;

        // can only merge instances that are not mergeable
        if (!that.mergeable)
        {
            that.previousCenters.forEach(this.previousCenters::putIfAbsent); // this one's values come first
            that.previousWidths.forEach(this.previousWidths::putIfAbsent);

            return true;
        }

        return false;
    }


    @Override
    public UndoableEdit copy()
    {
        // The undo and redo menu names are copied because this constructor does not set them.
        AdjustTransform ret = new AdjustTransform(document, peakData, previousCenters, previousWidths, statusMsg,
            mergeable, !isUndoing());
        ret.setUndoMenuName(getUndoMenuName());
        ret.setRedoMenuName(getRedoMenuName());
        return ret;
    }

}

/*
 * Builds and runs undoable edits that set peak amplitudes and cluster widths on the overlay's
 * compound. The factory methods turn explicit values, a vertical shift of the selected peaks or a
 * drag between two points into two maps keyed by peak. newHeights holds the expressions written
 * through setAmplitude, and oldHeights holds those written through setClusterWidth; both are built
 * against the spectral axis. run() writes oldHeights first and then newHeights, recording every
 * expression it replaces, and copy() turns those recorded values into the opposite edit. mergeWith
 * folds the recorded values of another non-relative edit of the same peaks into this one.
 */
package bratenia.ccma.b.commands.peaks;

import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.chart.input.UndoableCommand;
import bratenia.ccma.workload.CompoundSelectionShape;
import bratenia.ccma.common.PhaseUtils;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterIndex;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.utils.events.FxThreads;
import bratenia.utils.expr.Expression;
import bratenia.utils.undo.UndoableEdit;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javafx.geometry.Point2D;

public final class AdjustPeakHeightsCommand extends UndoableCommand
{
    private final MainWindow document;

    /**
     * Expressions run() writes through setAmplitude.
     */
    private final Map<ClusterIndex, Expression> newHeights;
    /**
     * Amplitudes found before run() wrote newHeights; copy() passes them on as the reverse edit's
     * new heights.
     */
    private final Map<ClusterIndex, Expression> redoHeights;

    /**
     * Expressions run() writes through setClusterWidth; an empty map when none were given.
     */
    private final Map<ClusterIndex, Expression> oldHeights;
    /**
     * Widths found before run() wrote oldHeights; copy() passes them on as the reverse edit's old
     * heights.
     */
    private final Map<ClusterIndex, Expression> undoHeights;

    /**
     * Carried into copies and checked by canMerge on the edit being merged in.
     */
    private final boolean relative;

    /**
     * Each map value is either an Expression, used as given, or a Number, checked against width
     * precision and turned into a ratio expression against the peak's width. Only Number entries
     * also get an oldHeights entry, and any other value type throws IllegalArgumentException.
     */
    public static AdjustPeakHeightsCommand fromHeights(final MainWindow document, final Map<ClusterIndex, ?> heights)
    {
        Preconditions.checkNotNull(document);
        Preconditions.checkNotNull(heights);
        Preconditions.checkArgument(!heights.isEmpty());

        Preconditions.checkNotNull(document.getOverlayCustomizer().getCompound());

        final OverlayLinesCustomizer over = document.getOverlayCustomizer();
        final Compound compound = over.getCompound();
        final SpectralAxis axis = over.getSpectralAxis();
        final Map<ClusterIndex, Expression> newHeights = Maps.newHashMap();
        final Map<ClusterIndex, Expression> oldHeights = Maps.newHashMap();

        for (final Map.Entry<ClusterIndex, ?> entry : heights.entrySet())
        {
            final ClusterIndex peakId = entry.getKey();
            final Object valueOrExpression = entry.getValue();
            final boolean relative;
            Double value = null;
            Expression expr = null;

            if (valueOrExpression instanceof Expression)
            {
                relative = false;
                expr = (Expression) valueOrExpression;
            }
            else if (valueOrExpression instanceof Number)
            {
                relative = true;
                value = ((Number) valueOrExpression).doubleValue();
                if (!AppDefaults.widthPrecision.isValid(value))
                {
                    throw new IllegalArgumentException("bad amplitude value");
                }
            }
            else
            {
                throw new IllegalArgumentException();
            }

            // The peak's getWidth value is the frequency that both the ratio and the restore
            // expression are built from.
            final double peakFreq = compound.getWidth(peakId);

            newHeights.put(peakId, relative ? PhaseUtils.phaseRatioExpression(axis, value, peakFreq) : expr);
            if (relative)
            {
                oldHeights.put(peakId, PhaseUtils.phaseExpression(axis, peakFreq));
            }
        }

        return new AdjustPeakHeightsCommand(document, newHeights, oldHeights, true, false);
    } // fromHeights

    /**
     * Turns a shift of the selected peaks into a drag: the selection shape's position is the start
     * y and position plus shift is the end y, e.g. position 10 and shift 2.5 give 10 to 12.5; x is
     * NaN in both points.
     */
    public static AdjustPeakHeightsCommand fromShift(final MainWindow document, final PhaseUtils.PeakWeightMap weights,
            final double shift, final boolean relative)
    {
        final OverlayLinesCustomizer over = document.getOverlayCustomizer();
        final Compound compound = over.getCompound();
        final SpectralAxis axis = over.getSpectralAxis();
        final Set<ClusterIndex> peakIds = over.getSelectedPeaks();
        Preconditions.checkNotNull(compound);
        Preconditions.checkNotNull(axis);
        Preconditions.checkArgument(!peakIds.isEmpty());

        final CompoundSelectionShape shape = new CompoundSelectionShape(compound, axis, peakIds, false);

        final double currentBaseline = shape.getPosition();
        final double cursorPos = currentBaseline + shift;
        final Point2D start = new Point2D(Double.NaN, currentBaseline);
        final Point2D end = new Point2D(Double.NaN, cursorPos);

        return fromDrag(document, weights, start, end, relative);
    } // fromShift

    /** The command for a nudge: the name the keyboard shortcut uses for {@link #fromShift}. */
    public static AdjustPeakHeightsCommand fromWeights(final MainWindow document, final PhaseUtils.PeakWeightMap weights,
            final double shift, final boolean relative)
    {
        return fromShift(document, weights, shift, relative);
    }

    /** The command for a vertical drag by the given amount. */
    public static AdjustPeakHeightsCommand fromDrag(final MainWindow document, final PhaseUtils.PeakWeightMap weights,
            final double shift, final boolean relative)
    {
        return fromShift(document, weights, shift, relative);
    }

    /**
     * Scales each weighted peak so the selection's shape moves from start to end; if any weighted
     * peak fails allPeaksValid, an IllegalArgumentException is thrown before anything is built.
     */
    public static AdjustPeakHeightsCommand fromDrag(final MainWindow document, final PhaseUtils.PeakWeightMap weights,
            final Point2D start, final Point2D end, final boolean relative)
    {
        Preconditions.checkNotNull(document);
        Preconditions.checkNotNull(weights);
        Preconditions.checkArgument(!weights.isEmpty());

        final OverlayLinesCustomizer over = document.getOverlayCustomizer();
        final SpectralAxis axis = over.getSpectralAxis();
        final Compound compound = over.getCompound();

        Preconditions.checkNotNull(compound);
        Preconditions.checkNotNull(axis);

        if (!weights.allPeaksValid(compound))
        {
            throw new IllegalArgumentException("bad amp ratios");
        }

        final Map<ClusterIndex, Expression> newHeights = Maps.newHashMap();
        final Map<ClusterIndex, Expression> oldHeights = Maps.newHashMap();

        final CompoundSelectionShape shape = new CompoundSelectionShape(compound, weights.keySet(), document);

        if (shape.getPosition() <= 0)
        {
            // no positive position: measure on a copy that uses fixed test amplitudes

            final double testAreaScale = 5000.0;

            // create a dummy compound; we'll use all the existing settings except for the peak amplitude
            final Compound testCompound = new Compound(compound);

            // On the copy, every weighted peak gets amplitude 5000 times its weight, so the
            // measured scale applies to these test amplitudes rather than the real ones.
            for (final ClusterIndex peakId : weights.keySet())
            {
                final double amplitude = weights.get(peakId);
                final double height = testAreaScale * amplitude;
                final Expression expr = Expression.parse(String.valueOf(height));
                testCompound.setAmplitude(peakId, expr);
            }

            final CompoundSelectionShape testShape = new CompoundSelectionShape(testCompound, weights.keySet(), document);
            // Each new amplitude is the factor from computeScaleToEndHeight times the weight times
            // 5000, e.g. factor 1.5 and weight 0.2 give 1500 before rounding to width precision.
            final double scale = computeScaleToEndHeight(testShape, start, end);

            for (final ClusterIndex peakId : weights.keySet())
            {
                // The frequency is rounded to frequency precision before both expressions are
                // built from it.
                final double peakFreq = AppDefaults.frequencyPrecision.round(compound.getWidth(peakId));
                final double newArea = scale * weights.get(peakId) * testAreaScale;
                final double newAmplitude = AppDefaults.widthPrecision.round(newArea);

                final Expression newAmpExpr = PhaseUtils.phaseRatioExpression(axis, newAmplitude, peakFreq);
                final Expression heightExpr = PhaseUtils.phaseExpression(axis, peakFreq);

                newHeights.put(peakId, newAmpExpr);
                oldHeights.put(peakId, heightExpr);
            }
        }
        else
        {
            // With a positive position, the factor from computeScale multiplies each peak's
            // current height, e.g. factor 1.2 and height 50 give 60, which is then rounded to
            // width precision.
            final double centreHeight = computeScale(shape, start, end);
            for (final ClusterIndex peakId : weights.keySet())
            {
                final double peakFreq = AppDefaults.frequencyPrecision.round(compound.getWidth(peakId));
                final double totalHeight = compound.getHeight(peakId);
                final double newAmplitude = centreHeight * totalHeight;
                final double roundedAmplitude = AppDefaults.widthPrecision.round(newAmplitude);
                final Expression newAmpExpr = PhaseUtils.phaseRatioExpression(axis, roundedAmplitude, peakFreq);
                final Expression heightExpr = PhaseUtils.phaseExpression(axis, peakFreq);

                newHeights.put(peakId, newAmpExpr);
                oldHeights.put(peakId, heightExpr);
            }

        }
        return new AdjustPeakHeightsCommand(document, newHeights, oldHeights, relative, false);
    } // fromDrag

    private AdjustPeakHeightsCommand(final MainWindow document, final Map<ClusterIndex, Expression> newHeights,
            final Map<ClusterIndex, Expression> oldHeights, final boolean relative, final boolean redo)
    {
        super(true, true, redo);

        Preconditions.checkNotNull(document);
        Preconditions.checkNotNull(newHeights);

        // Menu names are pluralized when more than one peak is affected.
        final boolean multiple = newHeights.size() > 1;

        setUndoName(Messages.pluralize(Messages.adjustPeakHeightsUndoMenuName, multiple));
        setRedoName(Messages.pluralize(Messages.adjustPeakHeightsRedoMenuName, multiple));

        this.document = document;

        // The input maps are copied, so later changes by the caller do not reach this edit.
        this.newHeights = new HashMap<ClusterIndex, Expression>(newHeights);
        // values replaced by the new heights get filled in during run()
        this.redoHeights = Maps.newHashMap();

        // A null map is treated as no widths to set.
        if (oldHeights == null)
        {
            this.oldHeights = Collections.emptyMap();
        }
        else
        {
            this.oldHeights = new HashMap<ClusterIndex, Expression>(oldHeights);
        }

        // values replaced by the old heights get filled in during run()
        this.undoHeights = Maps.newHashMap();
        this.relative = relative;
    }

    @Override
    public boolean mergeWith(final UndoableEdit edit)
    {
        final boolean result;

        if (canMerge(edit))
        {
            final AdjustPeakHeightsCommand that = (AdjustPeakHeightsCommand) edit;

            // take over the values recorded by the merged later edit for peaks this one did not record
            that.redoHeights.forEach(this.redoHeights::putIfAbsent);
            that.undoHeights.forEach(this.undoHeights::putIfAbsent);

            result = true;
        }
        else
        {
            result = false;
        }

        return result;
    }

    public boolean canMerge(final UndoableEdit edit)
    {
        if (edit instanceof AdjustPeakHeightsCommand)
        {
            final AdjustPeakHeightsCommand that = (AdjustPeakHeightsCommand) edit;
            // Merging needs exactly the same set of peaks, compared as key sets.
            final boolean sameClusters = this.newHeights.keySet().equals(that.newHeights.keySet());

            // only a non-relative edit of the same peaks can be merged
            return (!that.relative && sameClusters);
        }
        else
        {
            return false;
        }
    }

    @Override
    public UndoableEdit copy()
    {
        // The reverse edit is built from what the last run() recorded; before any run both maps
        // are empty.
        return new AdjustPeakHeightsCommand(this.document, this.redoHeights, this.undoHeights, this.relative, !isUndoing());
    }

    @Override
    public void run()
    {
        super.run();
        FxThreads.setBusy(true);
        try
        {

        final OverlayLinesCustomizer over = this.document.getOverlayCustomizer();
        final Compound compound = over.getCompound();
        if (compound == null)
        {
            throw new IllegalStateException("this shouldn't happen!");
        }

        // Widths are handled before amplitudes, and each current width is stored in undoHeights
        // before it is overwritten.
        for (final ClusterIndex peakId : this.oldHeights.keySet())
        {
            final Expression currentExpr = compound.getClusterWidth(peakId);
            this.undoHeights.put(peakId, currentExpr);

            Expression restoredExpr = this.oldHeights.get(peakId);
            // Only constant expressions are rounded, to frequency precision, and they are reparsed
            // only when rounding changes the value; other expressions are written unchanged.
            if (restoredExpr.isConstant())
            {
                final double peakValue = restoredExpr.getValue();
                final Double roundedValue = AppDefaults.frequencyPrecision.round(peakValue);
                if (roundedValue != peakValue)
                {
                    restoredExpr = Expression.parse(roundedValue.toString());
                }
            }
            compound.setClusterWidth(peakId, restoredExpr);
        }
        for (final ClusterIndex peakId : this.newHeights.keySet())
        {
            // The current amplitude goes into redoHeights first, so copy() can restore it.
            final Expression currentExpr = compound.getAmplitude(peakId);
            this.redoHeights.put(peakId, currentExpr);

            Expression newExpr = this.newHeights.get(peakId);
            // Constant amplitudes are rounded to width precision in the same way.
            if (newExpr.isConstant())
            {
                final double peakValue = newExpr.getValue();
                final Double roundedValue = AppDefaults.widthPrecision.round(peakValue);
                if (roundedValue != peakValue)
                {
                    newExpr = Expression.parse(roundedValue.toString());
                }
            }
            compound.setAmplitude(peakId, newExpr);
        }

        // The dirty flag is set on every completed run, without checking isSilent().
        over.setDirty(true);
        }
        finally
        {
            // The busy state is cleared even when run() throws, as it does for a missing compound.
            FxThreads.setBusy(false);
        }
    } // run
}

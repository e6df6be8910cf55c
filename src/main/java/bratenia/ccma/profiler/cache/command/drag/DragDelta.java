package bratenia.ccma.profiler.cache.command.drag;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.data.compound.ref.CompoundId;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.workload.CompoundSelectionShape;
import bratenia.utils.events.FxThreads;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.undo.UndoableEdit;

import java.util.Map;
import java.util.WeakHashMap;

import javafx.geometry.Point2D;

/**
 * Scales the concentration of the selected compound while the user drags its line, regions or
 * height marker up or down. The compound's line is as high as its concentration, so the
 * concentration follows the height the line was grabbed at. Each edit is one step of the drag, from
 * the mouse's last point to where it is now; a drag of the line or marker sets the concentration for
 * the mouse's height, a drag of the regions adds up its steps. Like {@link SelectionDrag}, later moves
 * of a drag merge into the first.
 */
public final class DragDelta extends AbstractTask {
    /** The concentration, in mM, when the current drag of each Profiler started. */
    private static final Map<ProfilerApplication, Double> DRAG_ORIGINS = new WeakHashMap<>();
    /** The factor the steps of the current drag of each Profiler have scaled that concentration by. */
    private static final Map<ProfilerApplication, Double> DRAG_FACTORS = new WeakHashMap<>();
    /** The intensity per mM, at the point grabbed, of the compound's line or height marker in the current drag of each Profiler. */
    private static final Map<ProfilerApplication, Double> DRAG_HEIGHTS = new WeakHashMap<>();

    private final ProfilerApplication model;
    private final CompoundId compound;
    private final Concentration value;
    private final boolean latch;
    /** The concentration the last run replaced, which the reverse edit sets again. */
    private Concentration before = Concentration.UNKNOWN;

    private DragDelta(ProfilerApplication model, CompoundId compound, Concentration value, boolean latch, boolean quiet) {
        super(true, true, quiet);
        this.model = model;
        this.compound = compound;
        this.value = value;
        this.latch = latch;
        setUndoName(Messages.setConcentrationUndoMenuName$);
        setRedoName(Messages.setConcentrationRedoMenuName$);
    }

    /**
     * @param start where the mouse was at the drag's last step (where the line was grabbed, at the
     *            first), in spectrum points and intensity; x is NaN for the height marker, which stands
     *            at the line's highest peak
     * @param end where the mouse is now
     */
    public static DragDelta create(ProfilerApplication model, CompoundId compound, Point2D start, Point2D end,
            boolean latch) {
        ChannelMap map = model.getOverlayLines().getChannelMap();
        Concentration current = map == null ? Concentration.UNKNOWN : map.getConcentration(compound);
        if (latch || !DRAG_HEIGHTS.containsKey(model)) {
            // the height grabbed stands for the concentration; from 0, the compound's line at 1 mM there
            DRAG_HEIGHTS.put(model, start.getY() > 0.0 && current.getMillimolar() > 0.0
                    ? start.getY() / current.getMillimolar() : unitHeight(model, compound, start.getX()));
        }
        double height = DRAG_HEIGHTS.get(model);
        // the concentration follows where the mouse is now, not the product of the steps' ratios
        return new DragDelta(model, compound, height > 0.0 ? Concentration.of(Math.max(0.0, end.getY()) / height) : current,
                latch, false);
    }

    /** The height of the compound's line at 1 mM at point x, or at its highest peak for NaN, as its ghost line is drawn; 0 if it is not loaded. */
    private static double unitHeight(ProfilerApplication model, CompoundId compound, double x) {
        Compound source = model.getOverlayLines().getCompoundSelection().getCompound(compound);
        if (source == null)
            return 0.0;
        Compound copy = new Compound(source);
        copy.setConcentration(Concentration.of(1.0));
        CompoundSelectionShape line = new CompoundSelectionShape(copy, null, model);
        return Double.isNaN(x) ? line.getPosition() : line.evaluate(x);
    }

    /**
     * @param deltaY how far up the regions were dragged since the drag's last step, in intensity;
     *            a step across the whole visible height doubles the concentration
     */
    public static DragDelta create(ProfilerApplication model, CompoundId compound, double deltaY, boolean latch) {
        double height = model.getSpectrumView().getVisibleArea().getHeight();
        double factor = height > 0.0 ? Math.max(0.0, 1.0 + deltaY / height) : 1.0;
        return new DragDelta(model, compound, scaled(model, compound, factor, deltaY, latch), latch, false);
    }

    private static Concentration scaled(ProfilerApplication model, CompoundId compound, double factor, double deltaY, boolean latch) {
        ChannelMap map = model.getOverlayLines().getChannelMap();
        Double origin = DRAG_ORIGINS.get(model);
        if (latch || origin == null) {
            Concentration current = map == null ? Concentration.UNKNOWN : map.getConcentration(compound);
            origin = current.isUnknown() ? 0.0 : current.getMillimolar();
            DRAG_ORIGINS.put(model, origin);
            DRAG_FACTORS.put(model, origin > 0.0 ? 1.0 : 0.0);
        }
        if (origin > 0.0)
            return Concentration.of(origin * DRAG_FACTORS.merge(model, factor, (a, b) -> a * b));
        // 0 scales to 0: from 0 the steps raise the compound's highest point by their height
        double unit = unitHeight(model, compound, Double.NaN);
        return Concentration.of(unit > 0.0 ? Math.max(0.0, DRAG_FACTORS.merge(model, deltaY, Double::sum)) / unit : 0.0);
    }

    @Override
    public void run() {
        super.run();
        FxThreads.checkFxThread(true);
        ChannelMap map = model.getOverlayLines().getChannelMap();
        if (map == null) {
            setNoOp(true);
        } else {
            before = map.getConcentration(compound);
            map.setConcentration(compound, value);
            model.getOverlayLines().setModified(true);
        }
    }

    @Override
    public boolean canMerge(UndoableEdit later) {
        return later instanceof DragDelta && !((DragDelta) later).latch && ((DragDelta) later).model == model;
    }

    @Override
    public UndoableEdit getNextTask() {
        return new DragDelta(model, compound, before, true, !isReversed());
    }
}

package bratenia.ccma.profiler.cache.command.drag;

import bratenia.ccma.core.data.compound.ref.CompoundId;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.utils.events.FxThreads;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.undo.UndoableEdit;

import java.util.HashMap;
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
    /**
     * For each Profiler, the concentration per intensity of each compound whose line or height marker
     * it dragged, kept from the last drag that started above zero so that a drag from zero can raise it.
     */
    private static final Map<ProfilerApplication, Map<CompoundId, Double>> DRAG_SCALES = new WeakHashMap<>();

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
     *            first), in spectrum points and intensity
     * @param end where the mouse is now
     */
    public static DragDelta create(ProfilerApplication model, CompoundId compound, Point2D start, Point2D end,
            boolean latch) {
        Map<CompoundId, Double> scales = DRAG_SCALES.computeIfAbsent(model, m -> new HashMap<>());
        ChannelMap map = model.getState2().getChannelMap();
        Concentration current = map == null ? Concentration.UNKNOWN : map.getConcentration(compound);
        if ((latch || !scales.containsKey(compound)) && start.getY() > 0.0 && current.getMillimolar() > 0.0) {
            scales.put(compound, current.getMillimolar() / start.getY()); // the height grabbed stands for the concentration
        }
        Double scale = scales.get(compound);
        // the concentration follows where the mouse is now, not the product of the steps' ratios
        return new DragDelta(model, compound, scale == null ? current : Concentration.of(scale * Math.max(0.0, end.getY())),
                latch, false);
    }

    /**
     * @param deltaY how far up the regions were dragged since the drag's last step, in intensity;
     *            a step across the whole visible height doubles the concentration
     */
    public static DragDelta create(ProfilerApplication model, CompoundId compound, double deltaY, boolean latch) {
        double height = model.getSpectrumView().getVisibleArea().getHeight();
        double factor = height > 0.0 ? Math.max(0.0, 1.0 + deltaY / height) : 1.0;
        return new DragDelta(model, compound, scaled(model, compound, factor, latch), latch, false);
    }

    private static Concentration scaled(ProfilerApplication model, CompoundId compound, double factor, boolean latch) {
        ChannelMap map = model.getState2().getChannelMap();
        Double origin = DRAG_ORIGINS.get(model);
        if (latch || origin == null) {
            Concentration current = map == null ? Concentration.UNKNOWN : map.getConcentration(compound);
            origin = current.isUnknown() ? 0.0 : current.getMillimolar();
            DRAG_ORIGINS.put(model, origin);
            DRAG_FACTORS.put(model, 1.0);
        }
        return Concentration.of(origin * DRAG_FACTORS.merge(model, factor, (a, b) -> a * b));
    }

    @Override
    public void run() {
        super.run();
        FxThreads.checkFxThread(true);
        ChannelMap map = model.getState2().getChannelMap();
        if (map == null) {
            setNoOp(true);
        } else {
            before = map.getConcentration(compound);
            map.setConcentration(compound, value);
            model.getState2().setModified(true);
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

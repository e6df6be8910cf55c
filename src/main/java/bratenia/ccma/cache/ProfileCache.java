/*
 * Caches per-peak values, per-region segments and queued compound additions or removals, and
 * pushes them into a ConcentrationSolver that this class owns; the sets of bases the solver
 * returns are passed to registered listeners. Listeners attached to the overlay lines, its fit
 * model, its profiles and the library database fill these caches. Concentration and window changes
 * compute peak values or region segments, selection changes queue compounds, and batch
 * notifications raise or lower a depth counter. Most changes end in flushPending, which publishes
 * only when no batch is open. publishChanges moves the publishable entries out of the caches and
 * runs the solver updates either directly or on a background task, while an optional x-range
 * filter holds back results that fall outside it.
 */
package bratenia.ccma.cache;

import bratenia.ccma.analysis.io.cnx.document.CnxDocumentBase;
import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.workload.AcwrValue;
import bratenia.ccma.compound.AnalysisMethod;
import bratenia.ccma.compound.BaseSeries;
import bratenia.ccma.core.model.compound.CompoundProfile;
import bratenia.ccma.core.data.compound.ref.Cluster;
import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.core.model.compound.keys.PeakKey;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.core.model.fit.ChangeListener2;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.model.fit.ModelListener;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.legacyuuid.SetChangeTracker;
import bratenia.ccma.legacyuuid.SetManagerListener;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.h.selection.ProfilerView;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.overlaylines.OverlayLines;
import bratenia.utils.ObjectUtils;
import bratenia.utils.events.BackgroundTask2;
import bratenia.utils.events.FxThreads;
import bratenia.utils.range.Bounds2;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

public final class ProfileCache
{
    /**
     * Receivers of cache output. Add and remove them with addListener and removeListener.
     */
    public interface Listener
    {
        /**
         * Receives the combined set returned by the solver's update calls, or by setSpectralAxis
         * when a rebuild is forced.
         */
        void onBasesChanged (Set bases);
        /**
         * Receives the new filter only when it differs from the old one; null means the filter was
         * lifted.
         */
        void onFilterChanged (Range range);
    }

    //----------------------------------------------------------------------------------------------
    // Instance fields...

    private final ProfilerApplication context;
    /**
     * Owned solver that every published update goes to. The axis it holds is replaced on rebuild
     * and cleared on reset.
     */
    private final ConcentrationSolver store;

    /**
     * Peak values waiting to be published, keyed per compound, base and peak. A null value is kept
     * as an entry and, when no filter is set, is handed to the solver like any other entry.
     */
    private final Map<PeakKey, AcwrValue> results = Maps.newLinkedHashMap();
    /**
     * Region segments waiting to be published, one per compound and base; null marks a
     * zero-concentration base.
     */
    private final Map<Cluster, ConcentrationSolver.Segment> regionResults = Maps.newLinkedHashMap();
    /**
     * Compounds queued for the solver, with a profile to update or null to remove. Putting the
     * same compound again overwrites the earlier entry, so the last request wins.
     */
    private final Map<Compound, CompoundProfile> pending = Maps.newLinkedHashMap();

    /**
     * Non-null while a drag limits recomputation. Results outside it stay cached, and the range
     * must be a Bounds2 because buildUpdate casts it to one.
     */
    private Range filter = null;
    /**
     * Compounds whose peak values were built capped while the filter was set; they are requeued
     * when the filter is lifted.
     */
    private final Set<Compound> dirtyKeys = new HashSet<>();

    private final Set<Listener> listeners = new HashSet<>();

    /**
     * Count of open batches from the fit model and the library database. Publishing waits until it
     * returns to zero.
     */
    private int batchDepth = 0;

    //----------------------------------------------------------------------------------------------
    public ProfileCache (final ProfilerApplication context)
    {
        // A null context fails here, before any listener is registered.
        Preconditions.checkNotNull(context);
        this.context = context;

        // Register listeners on the FX thread...
        FxThreads.runOnFxThread(this::registerListeners);

        // The solver starts with the overlay lines' current axis.
        store = new ConcentrationSolver(this.context.getOverlayLines().getSpectralAxis(), true);
    }

    //----------------------------------------------------------------------------------------------
    // Team reset()...

    public void reset ()
    {
        // Unregister listeners...
        unregisterListeners();

        // Reset internal state...
        listeners.clear();
        // pending and batchDepth are left as they are.
        results.clear();
        regionResults.clear();
        dirtyKeys.clear();
        store.setSpectralAxis(null);
    }

    public void addListener (Listener listener)
    {
        // Null is ignored. A listener added twice is kept once because the set is a HashSet.
        if (listener != null)
            listeners.add(listener);
    }

    public void removeListener (Listener listener)
    {
        if (listener != null)
            listeners.remove(listener);
    }

    //----------------------------------------------------------------------------------------------
    // Team registerListeners()...

    private SetChangeTracker configListener = null;
    /**
     * Attaches the four listeners whose fields unregisterListeners later removes. The same
     * instances must be kept so that the removal matches them.
     */
    private void
    registerListeners ()
    {
        final OverlayLines graphState = context.getOverlayLines();

        // A metaprofile or spectrum change discards every cached result and requeues all compounds
        // before publishing.
        updateListener = state -> { rebuild(); flushPending(); };

        graphState.addListener(updateListener, CnxDocumentBase.ChangeKind.METAPROFILE, GraphState.GraphProperty.SPECTRUM);

        // Keeps the peak and region caches in step with the fit model; its batch callbacks share
        // batchDepth with the library listener.
        spectrumListener = new ModelListener()
        {
            @Override
            public void
            batchChanged (boolean batching)
            { adjustBatchDepth(batching); }

            @Override
            public void
            concentrationChanged (Compound compound, Concentration oldConc, Concentration newConc, boolean live)
            {
                // Compounds without a profile, or with a method other than peak or region based,
                // are ignored and trigger no flush.
                final CompoundProfile cmp = graphState.getProfiles().getProfile(compound);
                AnalysisMethod method = (null == cmp) ? null : cmp.getAnalysisMethod();

                if (AnalysisMethod.PEAK_BASED == method)
                {
                    final SpectralAxis axis = context.getOverlayLines().getSpectralAxis();
                    final ProfilerView colors = context.getProfilerView();
                    // Example: an SI width of 2.0 and a peak height of 0.5 give an amplitude of
                    // 1.0.
                    final double hzScale = axis.getSiWidth();

                    // Every peak of every base of the compound is recomputed, not only the ones
                    // that changed.
                    cmp.getBaseIndices().forEach(base -> cmp.getPeakIndices(base).forEach(peak ->
                    {
                        final PeakKey key = new PeakKey(compound, base, peak);

                        if (newConc.isZero())
                        {
                            // A zero concentration stores null for each peak rather than removing
                            // the key, so the solver still receives the peak.
                            putPeakResult(key, null);
                        }
                        else
                        {
                            double  amplitude = hzScale * cmp.getPeakHeight(base, peak);
                            // The centroid is kept in points so that it can be compared against
                            // the filter range, which is also in points.
                            double  centroid = axis.convertAxisUnit(Unit.PPM, Unit.PTS, cmp.getCentroid(
                                    base, peak));
                            double  width = axis.getHzWidth() * cmp.getPeakWidth(base, peak);
                            AcwrValue acwf = null;

                            // Without a filter the value is built tolerantly. With one, it is
                            // capped using the profiler view, and the compound is remembered so
                            // that setFilter can requeue it for an uncapped value.
                            if (null == filter)
                            {
                                acwf = AcwrValue.ofTolerant(amplitude, centroid, width);
                            }
                            else
                            {
                                acwf = AcwrValue.ofCapped(amplitude, centroid, width, colors);
                                dirtyKeys.add(compound);
                            }
                            // Values with a non-positive amplitude become null inside
                            // putPeakResult.
                            putPeakResult(key, acwf);
                        }
                    }));

                    flushPending();
                }
                else if (AnalysisMethod.REGION_BASED == method)
                {
                    final SpectralAxis axis = context.getOverlayLines().getSpectralAxis();

                    cmp.getBaseIndices().forEach(base ->
                    {
                        final Cluster cluster = new Cluster(compound, base);
                        if (newConc.isZero())
                        {
                            putRegionResult(cluster, null);
                        }
                        else
                        {
                            // Region-based profiles must be BaseSeries, otherwise this cast
                            // throws. The base's PPM range is converted to points.
                            final Range range = axis.convertAxisRange(Unit.PPM, Unit.PTS, ((BaseSeries) cmp).getRange(base, true));

                            putRegionResult(cluster, ConcentrationSolver.Segment.forRange(range));
                        }
                    });

                    flushPending();
                }
            }

            @Override
            public void
            clusterChanged (Cluster cluster, bratenia.ccma.core.values.Cluster oldWindow, bratenia.ccma.core.values.Cluster newWindow, boolean live)
            {
                final SpectralAxis axis = graphState.getSpectralAxis();
                final Compound compound = cluster.getCompound();
                // The concentration is read from the channels here, whereas concentrationChanged
                // receives it as an argument.
                final Concentration conc = graphState.getChannels().getConcentration(compound);
                final CompoundProfile cmp = graphState.getProfiles().getProfile(compound);
                final AnalysisMethod method = (null == cmp) ? null : cmp.getAnalysisMethod();

                // Window changes are ignored for compounds with a zero concentration. Peaks with a
                // non-positive computed amplitude are skipped rather than stored as null.
                if (AnalysisMethod.PEAK_BASED == method && ! conc.isZero())
                {
                    final int base = cluster.getBaseIndex();
                    final ProfilerView colors = context.getProfilerView();

                    cmp.getPeakIndices(base).forEach(peak ->
                    {
                        // Amplitude, centroid and width are derived exactly as in
                        // concentrationChanged.
                        double  hzScale = axis.getSiWidth();
                        double  amplitude = hzScale * cmp.getPeakHeight(base, peak);
                        double  centroid = axis.convertAxisUnit(Unit.PPM, Unit.PTS, cmp.getCentroid(
                                base, peak));
                        double  width = axis.getHzWidth() * cmp.getPeakWidth(base, peak);

                        if (0 < amplitude)
                        {
                            AcwrValue acwf = null;

                            if (null == filter)
                            {
                                acwf = AcwrValue.ofTolerant(amplitude, centroid, width);
                            }
                            else
                            {
                                acwf = AcwrValue.ofCapped(amplitude, centroid, width, colors);
                                dirtyKeys.add(compound);
                            }
                            // Built from the cluster, which carries both compound and base.
                            PeakKey key = new PeakKey(cluster, peak);
                            putPeakResult(key, acwf);
                        }
                    });
                }
                else if (AnalysisMethod.REGION_BASED == method && ! conc.isZero())
                {
                    final int base = cluster.getBaseIndex();
                    final Range range = axis.convertAxisRange(Unit.PPM, Unit.PTS, ((BaseSeries) cmp).getRange(base, true));

                    putRegionResult(cluster, ConcentrationSolver.Segment.forRange(range));
                }

                // Runs even when the method matched neither branch, so anything already queued is
                // still published.
                flushPending();
            }
        };

        graphState.getFitModel().addListener(false, spectrumListener);

        // Selecting a compound queues its profile, but only if it has a nonzero concentration.
        // Deselecting it queues a removal.
        selectionListener = new SelectionListener()
        {
            @Override
            public void
            selectionChanged (Compound compound, boolean state)
            {
                if (state)
                {
                    recordPending(compound);
                    flushPending();
                }
                else
                {
                    recordRemoval(compound);
                    flushPending();
                }
            }
        };

        graphState.getProfiles().addListener(selectionListener);

        // While the library database is updating, publishing is deferred through the same depth
        // counter as fit-model batches.
        configListener = new SetManagerListener()
        {
            @Override
            public void
            updatingChanged (boolean state)
            { adjustBatchDepth(state); }
        };

        LibraryDatabase.getInstance().addListener(configListener);
    }

    /**
     * Detaches exactly the instances stored by registerListeners.
     */
    private void
    unregisterListeners ()
    {
        final OverlayLines graphState = context.getOverlayLines();

        graphState.removeListener(updateListener);

        graphState.getFitModel().removeListener(spectrumListener);

        graphState.getProfiles().removeListener(selectionListener);

        LibraryDatabase.getInstance().removeListener(configListener);
    }

    private StateListener updateListener = null;

    //----------------------------------------------------------------------------------------------
    // Team rebuild()...

    private void
    rebuild ()
    {
        // Caches are emptied before requeueing so that stale keys for compounds that no longer
        // exist are dropped. Nothing is published here; the caller flushes.
        FxThreads.checkFxThread(true);

        final SpectralAxis axis = context.getOverlayLines().getSpectralAxis();
        final ChannelMap channels = context.getOverlayLines().getChannels();

        results.clear();
        regionResults.clear();
        dirtyKeys.clear();
        store.setSpectralAxis(axis);

        // recordPending filters out compounds with a zero concentration or no profile.
        if (null != channels && null != axis)
            channels.forEachConcentration((compound, conc) -> recordPending(compound));
    }

    //----------------------------------------------------------------------------------------------
    // Team Management of results...

    private void
    recordPending (Compound compound)
    {
        // Queues nothing unless both channels and an axis exist.
        final OverlayLines graphState = context.getOverlayLines();

        final ChannelMap channels = graphState.getChannels();
        final SpectralAxis axis = graphState.getSpectralAxis();

        if (null != channels && null != axis)
        {
            final CompoundProfile cmp = context.getOverlayLines().getProfiles().getProfile(compound);
            final Concentration conc = channels.getConcentration(compound);

            // Example: compound A queued, then deselected, then queued again leaves A mapped to
            // its profile, because the last put wins.
            if (null != cmp && ! conc.isZero())
                pending.put(compound, cmp);
        }
    }

    private void
    recordRemoval (Compound compound)
    {
        // A null compound is ignored, and a null value marks a removal.
        if (null != compound)
            pending.put(compound, null);
    }

    private void
    putPeakResult (PeakKey key, AcwrValue value)
    {
        FxThreads.checkFxThread(true);

        // Example: an amplitude of -0.2 or 0 is stored as null, so the peak reaches the solver as
        // cleared rather than with a negative height.
        if (null != value && 0 >= value.amplitude)
            value = null;

        results.put(key, value);
    }

    private void
    putRegionResult (Cluster cluster, ConcentrationSolver.Segment segment)
    {
        FxThreads.checkFxThread(true);

        regionResults.put(cluster, segment);
    }

    private void
    flushPending ()
    {
        // During a batch the caches keep growing. adjustBatchDepth calls this again when the depth
        // reaches zero.
        if ( ! isBatching())
            publishChanges();
    }

    //----------------------------------------------------------------------------------------------
    // Team Preparing & publishing...

    private void
    publishChanges ()
    {
        // Rebuild check first, so that stale multi-compound caches are replaced before the update
        // is built.
        FxThreads.checkFxThread(true);

        /* When the cached results cover more compounds than have concentrations, drop them and
         * rebuild everything from the spectrum. */

        if (needsRebuild())
        {
            final OverlayLines graphState = context.getOverlayLines();
            final ChannelMap channels = graphState.getChannels();
            final SpectralAxis axis = graphState.getSpectralAxis();

            results.clear();
            regionResults.clear();
            dirtyKeys.clear();

            // setSpectralAxis returns the affected bases, and these are announced at once.
            notifyChanged(store.setSpectralAxis(axis));

            /* Requeue every compound that has a concentration. */

            if (null != channels && null != axis)
                for (final Compound cmp : channels.getConcentrations().keySet())
                    recordPending(cmp);
        }

        // ** Peak results for a single compound are published directly; results spanning several
        //    compounds are generated in the background behind a delay dialog.
        boolean singleCompound = true;
        // Detects whether every cached peak key belongs to one compound; an empty cache counts as
        // single. Example: keys for A, A, B stop at B with false. Region results and pending
        // entries do not affect this choice.
        Compound first = null;

        for (PeakKey key : results.keySet())
        {
            if (null == first)
            {
                first = key.getCompound();
                continue;
            }
            if ( ! first.equals(key.getCompound()))
            {
                singleCompound = false;
                break;
            }
        }

        // Taken after the scan because buildUpdate empties the caches it reads.
        final Supplier<Set> generator = buildUpdate();

        if (null != generator)
        {
            if (singleCompound)
                notifyChanged(generator.get());
            else
            {
                // The supplier works only on maps that were copied and detached on this thread, so
                // later cache changes do not reach the background work.
                BackgroundTask2.run(() ->
                {
                    final GraphState graphState = context.getOverlayLines();
                    final ProfilerWindow window = context.getWindow();
                    final String key = ProfileCache.class.getName();
                    // Starts as EMPTY so that the finally block can close it even if beginBusy or
                    // create throws.
                    DelayedWindow dialog = DelayedWindow.EMPTY;

                    try
                    {
                        // The class name serves as the busy key so that the matching endBusy call
                        // releases the same entry.
                        graphState.beginBusy(key);
                        dialog = DelayedWindow.create(Messages.regenerateSumLineDelayDialogText$, window);

                        return generator.get();
                    }
                    finally
                    {
                        dialog.close();
                        graphState.endBusy(key);
                    }
                },
                (bases) -> notifyChanged(bases));
            }
        }
    }

    /**
     * Moves the publishable entries out of the caches and returns a supplier that applies them to
     * the solver, or null when all three caches are empty.
     */
    private Supplier<Set>
    buildUpdate ()
    {
        FxThreads.checkFxThread(true);
        if (results.isEmpty() && regionResults.isEmpty() && pending.isEmpty())
            return null;

        Map<PeakKey, AcwrValue>                    accepted;
        Map<Cluster, ConcentrationSolver.Segment>  segments;
        final LinkedList<CompoundProfile>          samples = new LinkedList<>();
        final Set<Compound>                        removals = new HashSet<>();

        if (null == filter)
        {
            // With no filter, every peak entry is taken, nulls included, and the cache is emptied.
            accepted = new HashMap<>(results);

            results.clear();
        }
        else
        {
            accepted = new HashMap<>();
            results.forEach((k, v) ->
            {
                // With a filter, only non-null values whose distribution lies inside the bounds
                // are taken. The rest, nulls included, stay cached until a later pass.
                if (null != v && null != v.distribution && v.distribution.isWithin((Bounds2) filter))
                    accepted.put(k, v);
            });
            results.keySet().removeAll(accepted.keySet());
        }

        if (null == filter)
        {
            segments = new HashMap<>(regionResults);
            regionResults.clear();
        }
        else
        {
            segments = new HashMap<>();
            regionResults.forEach((k, v) ->
            {
                // Region segments follow the same rule: each one must lie inside the filter to be
                // taken.
                if (null != v && v.isWithin(filter))
                    segments.put(k, v);
            });
            regionResults.keySet().removeAll(segments.keySet());
        }

        // Pending entries are never filtered. Null values become removals and profiles become
        // updates.
        pending.forEach((k, v) ->
        {
            if (null == v)
                removals.add(k);
            else
                samples.add(v);
        });
        pending.clear();
        // The solver calls run only when the supplier is invoked, in the order peaks, regions,
        // compound updates and removals. Bases returned by more than one call appear once in the
        // set.
        return () -> ImmutableSet.copyOf(Iterables.concat(
                store.updatePeaks(accepted),
                store.updateRegions(segments),
                store.updateCompounds(samples),
                store.removeCompounds(removals)));
    }

    /**
     * Reports whether the cached results name more distinct compounds than the channels hold.
     */
    private boolean
    needsRebuild ()
    {
        FxThreads.checkFxThread(true);

        final Set<Compound> keys = Sets.newHashSet();

        results.keySet().forEach(key -> keys.add(key.getCompound()));
        regionResults.keySet().forEach(cluster -> keys.add(cluster.getCompound()));

        final ChannelMap channels = context.getOverlayLines().getChannels();

        // Example: channels with 2 compounds and peak keys for A, B and C give 3 > 2, so a rebuild
        // is needed. Without channels, any peak result triggers it and region results are ignored.
        return (null == channels) ? 0 < results.size() : channels.getCompoundCount() < keys.size();
    }

    //----------------------------------------------------------------------------------------------
    // Team Batching...

    private void
    adjustBatchDepth (boolean state)
    {
        FxThreads.checkFxThread(true);

        // Begin and end calls must pair up. Two begins followed by one end leave the depth at 1,
        // so nothing is published yet.
        batchDepth += state ? 1 : -1;

        if (0 == batchDepth)
            flushPending();
    }

    private boolean
    isBatching ()
    { return 0 != batchDepth; }

    //----------------------------------------------------------------------------------------------
    // Team Notifying...

    private void
    notifyChanged (Set bases)
    {
        FxThreads.checkFxThread(true);

        // A null set is rejected with IllegalArgumentException before any listener is called.
        Preconditions.checkArgument(null != bases);

        // Listeners sit in a HashSet, so the order of calls is not fixed.
        for (Listener listener : listeners)
            listener.onBasesChanged(bases);
    }

    private void
    notifyFilterChanged (Range range)
    {
        FxThreads.checkFxThread(true);

        // A null range tells listeners that the filter has been lifted.
        for (Listener listener : listeners)
            listener.onFilterChanged(range);
    }

    //----------------------------------------------------------------------------------------------
    // Team Other...

    public ConcentrationSolver
    getStore ()
    { return store; }

    /** Same as {@link #getStore()}: the solver that holds the profile's sum line. */
    public ConcentrationSolver
    getSolver ()
    { return store; }

    /** Same as {@link #getStore()}: the solver that holds the profile's sum line. */
    public ConcentrationSolver
    getSumline ()
    { return store; }

    //----------------------------------------------------------------------------------------------
    // Team filtering...

    /**
     * Same as {@link #setFilter(Range)}: limits recomputation to the given x range (points) while
     * a drag is in progress; {@code null} lifts the limit.
     */
    public void
    setDragRange (Range dragRange)
    { setFilter(dragRange); }

    /**
     * Sets or lifts the x-range limit on what buildUpdate takes, and switches the solver's active
     * state to match.
     */
    public void
    setFilter (Range newFilter)
    {
        // The comparison accepts null on either side, so setting null twice in a row does nothing.
        boolean changed = ! ObjectUtils.equal(newFilter, filter);

        if (changed)
        {
            filter = newFilter;
            // The solver is active only while no filter is set.
            store.setActive(null == filter);

            // When the filter is lifted, the flush also publishes every result that was held back
            // for lying outside it, since buildUpdate now takes all cached entries.
            if (null == filter)
            {
                // Requeue compounds whose peak values were capped while the filter was active.
                dirtyKeys.forEach(compound -> recordPending(compound));
                dirtyKeys.clear();
                flushPending();
            }
        }

        // Listeners learn of the new filter after any requeued results have been flushed.
        if (changed)
            notifyFilterChanged(filter);
    }

    /**
     * Set in registerListeners and removed by unregisterListeners; null until registration has
     * run.
     */
    private ChangeListener2          spectrumListener;
    /**
     * The profiles listener that queues compounds on selection and removals on deselection.
     */
    private SelectionObserver        selectionListener;
}

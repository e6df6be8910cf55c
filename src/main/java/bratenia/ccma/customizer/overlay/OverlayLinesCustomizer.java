/*
 * Holds the state of the compound view drawn over the overlay lines and reports each change to
 * registered listeners under a ChangeType (or LineId) key. Setters move to the FX thread through
 * FxThreads and fire only when the new value differs from the stored one. The selection is checked
 * against the current compound, stored as immutable sorted sets, and cleared whenever the compound
 * is replaced. An inner CompoundListener reacts to the overlay's peak data events. An inner
 * SettingsListener loads view settings from Preferences at construction and writes each one back
 * when its state key fires.
 */
package bratenia.ccma.customizer.overlay;

import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.compound.ClusteredCompound;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterIndex;
import bratenia.ccma.core.data.compound.event.PeakDataAdapter;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.app.sublinecache.ObservableDocument;
import bratenia.ccma.sidebar.SidebarState;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.graph.view.SpectrumSelectionObserver;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.core.units.YScale;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.overlay.OverlayModel;
import bratenia.utils.range.Range;
import bratenia.utils.ObjectUtils;
import bratenia.utils.events.FxThreads;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedSet;

import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;

/**
 * Builds on the inherited ObservableDocument machinery (fireStateChanged, listeners, scales,
 * sidebars, overlays, dirty and read-only flags) and re-exposes much of it under the other names
 * listed near the end.
 */
public final class OverlayLinesCustomizer extends ObservableDocument
{
    // Enums

    public static enum ChangeType
    {
        /**
         * Fired by setCompound only after the selection has been emptied and the new compound
         * stored.
         */
        COMPOUND,
        /**
         * When one setSelection call changes both parts, this event fires before
         * SELECTED_PEAKS_CS.
         */
        SELECTED_CLUSTERS_CS,
        SELECTED_PEAKS_CS,
        ADDING_MODE_CS,
        SELECTION_MODE,
        /**
         * Also written to Preferences by SettingsListener whenever it fires.
         */
        SHOW_NAVIGATOR_CS,
        FORCE_COMP_DETAILS,
    }

    /** The change types under the name the graph's overlays listen by. */
    public interface Property
    {
        /**
         * These are the same enum instances as in ChangeType, so listening by Property.COMPOUND or
         * by ChangeType.COMPOUND is identical.
         */
        ChangeType COMPOUND = ChangeType.COMPOUND;
        ChangeType SELECTED_CLUSTERS_CS = ChangeType.SELECTED_CLUSTERS_CS;
        ChangeType SELECTED_PEAKS_CS = ChangeType.SELECTED_PEAKS_CS;
        ChangeType ADDING_MODE_CS = ChangeType.ADDING_MODE_CS;
        ChangeType SELECTION_MODE = ChangeType.SELECTION_MODE;
        ChangeType SHOW_NAVIGATOR_CS = ChangeType.SHOW_NAVIGATOR_CS;
        ChangeType FORCE_COMP_DETAILS = ChangeType.FORCE_COMP_DETAILS;
    }

    /** The line ids under the name the graph's nodes are identified by. */
    public interface NodeId
    {
        /**
         * COMP_LINE_ID also serves as the change key that setShowCompound fires.
         */
        LineId COMP_LINE_ID = LineId.COMP_LINE_ID;
        LineId SEL_LINE_ID = LineId.SEL_LINE_ID;
    }

    public static enum LineId
    {
        COMP_LINE_ID,
        SEL_LINE_ID,
    }

    /** The selection modes under the name the graph's selection line uses. */
    public interface SelectionMode2
    {
        SelectionMode PEAK = SelectionMode.PEAK;
        SelectionMode CLUSTER = SelectionMode.CLUSTER;
    }

    /**
     * Persisted by SettingsListener as the boolean "customizer.select.by.cluster", which is true
     * only for CLUSTER.
     */
    public static enum SelectionMode implements SelectionMode2
    {
        PEAK,
        CLUSTER,
    }

    // Types

    private final class CompoundListener extends PeakDataAdapter
    {
        /**
         * Registered on the overlay in attachListeners, and also triggered by refresh(true); it
         * passes the current compound's own peak data back through setPeakData and does nothing
         * when no compound is set.
         */
        @Override
        public void peakDataChanged()
        {
            Compound compound = getCompound();

            if (compound != null)
            {
                compound.setPeakData(compound.getPeakData());
            }
        }
    }

    // Data

    private static final Compound nullCompound;
    /**
     * Shared empty defaults; setSelection stores new copies rather than modifying these sets.
     */
    private static final ImmutableSortedSet defaultClusters;
    private static final ImmutableSortedSet defaultPeaks;
    static { nullCompound = null; defaultClusters = ImmutableSortedSet.of(); defaultPeaks = ImmutableSortedSet.of(); }

    private final OverlayRenderer overlay;
    /**
     * Null means no compound, in which case checkSelection accepts only an empty selection.
     */
    private Compound compound = nullCompound;
    /**
     * Integer cluster numbers, each accepted by the compound's containsCluster when it was stored.
     */
    private ImmutableSortedSet selectedClusters = defaultClusters;
    /**
     * ClusterIndex entries, each accepted by the compound's containsPeak when it was stored.
     */
    private ImmutableSortedSet selectedPeaks = defaultPeaks;
    /**
     * While true, setAddingMode has switched the inherited selection off.
     */
    private boolean addingMode = false;
    private SelectionMode selectionMode = SelectionMode.PEAK;
    private boolean showNavigator = true;
    private boolean forceCompDetails = false;
    private boolean showCompound = true;
    /**
     * Volatile because setClearOnLoad writes it directly on the calling thread, without the
     * FX-thread step the other setters use; the write is then visible to readers on other threads.
     */
    private volatile boolean clearOnLoad = false;
    private final SettingsListener settingsListener;
    /**
     * Created in the field initializer, so it exists before the constructor calls attachListeners.
     */
    private final CompoundListener compoundListener = new CompoundListener();

    // Lifecycle

    public OverlayLinesCustomizer()
    {
        super(false, "customizer.color.overlaylines");

        // Must exist before attachListeners, which registers compoundListener on it.
        overlay = new OverlayRenderer(this);
        // The graph's axes listen to the spectrum from their first layout on, before any compound.
        setSpectrum(SpectralAxis.createDefault(new Compound().getFrequency()));
        // The SettingsListener constructor calls the setters with the stored preferences, and
        // attachListeners runs only afterwards, so the listener that writes preferences back is
        // subscribed after those setters have been called.
        settingsListener = new SettingsListener();

        attachListeners();
    }

    @Override
    public void dispose()
    {
        // Clears the compound (and with it the selection) and leaves adding mode, which re-enables
        // selection, while the listeners are still attached; the overlay is disposed only after
        // compoundListener has been removed from it.
        setCompound(null);
        setAddingMode(false);
        detachListeners();
        overlay.dispose();
        super.dispose();
    }

    @Override
    public void reset()
    {
        // Clear the selection before resetting the compound.
        setSelectedPeaks(defaultPeaks);
        setSelectedClusters(defaultClusters);
        // Leaving adding mode turns the inherited selection back on.
        setAddingMode(false);

        setCompound(nullCompound);
        // Resets the forced composition details to their default, off.
        setForceCompDetails(false);

        super.reset();
    }

    // Private Operations

    private void attachListeners()
    {
        // Subscribes the preference writer first, then the overlay peak listener; detachListeners
        // undoes both in the same order.
        settingsListener.registerListeners();
        getOverlay().addPeakDataListener(false, compoundListener);
    }

    private void detachListeners()
    {
        settingsListener.unregisterListeners();
        getOverlay().removePeakDataListener(compoundListener);
    }

    // Hierarchy

    @Override
    public SpectrumSelectionObserver getSelObserver()
    {
        // Selection events from the graph are observed by the overlay renderer.
        return getOverlay();
    }

    // Operations

    public OverlayRenderer getOverlay()
    {
        return overlay;
    }

    public Compound getCompound()
    {
        return compound;
    }

    public void setCompound(final Compound newCompound)
    {
        // The FX-thread block re-applies the new compound's peak data before comparing, so this
        // also runs when the same compound is set again; on a real change the selection is emptied
        // while the old compound is still set, and only then is the compound swapped and COMPOUND
        // fired.
        FxThreads.runOnFxThread(() -> {

            if (newCompound != null)
            {
                newCompound.setPeakData(newCompound.getPeakData());
            }

            if (! ObjectUtils.equal(newCompound, compound))
            {
                // Null for both parts passes checkSelection whatever compound is set, because an
                // empty selection needs no compound.
                setSelection(null, null);

                compound = newCompound;

                fireStateChanged(ChangeType.COMPOUND);
            }
        });
    }

    public SortedSet<Integer> getSelectedClusters()
    {
        // Returns the stored immutable set itself, so callers can't change the selection through
        // it.
        return selectedClusters;
    }

    /**
     * A raw Set whose elements checkSelection casts to Integer cluster numbers.
     */
    public void setSelectedClusters(final Set newClusters)
    {
        setSelection(newClusters, selectedPeaks);
    }

    public SortedSet<ClusterIndex> getSelectedPeaks()
    {
        return selectedPeaks;
    }

    /**
     * A raw Set whose elements checkSelection casts to ClusterIndex.
     */
    public void setSelectedPeaks(final Set newPeaks)
    {
        setSelection(selectedClusters, newPeaks);
    }

    /** Same as {@link #setSelectedPeaks}: the peaks the selection is made of. */
    public void setPeakSubset(final Set newPeaks) { setSelectedPeaks(newPeaks); }

    /** Same as {@link #setSelectedClusters}. */
    public void setClusterSubset(final Set newClusters) { setSelectedClusters(newClusters); }

    /**
     * Replaces both parts of the selection in one FX-thread step that the caller waits for, with
     * null meaning empty; checkSelection runs before any field is assigned, so a rejected
     * selection leaves the old one in place.
     */
    public void setSelection(final Set newClusters, final Set newPeaks)
    {
        FxThreads.runAndWait(() -> {

            checkSelection(newClusters, newPeaks);

            // A null argument is compared as an empty set, so clearing an already-empty selection
            // is not a change and fires no event.
            boolean peaksChange = ! selectedPeaks.equals(newPeaks == null ? ImmutableSet.of() : newPeaks);

            if (peaksChange)
            {
                if (newPeaks == null)
                {
                    selectedPeaks = ImmutableSortedSet.of();
                }
                else
                {
                    // copyOf sorts by natural order into an immutable set, so later changes to the
                    // caller's set don't reach the stored one.
                    selectedPeaks = ImmutableSortedSet.copyOf(newPeaks);
                }
            }

            boolean clustersChange = ! selectedClusters.equals(newClusters == null ? ImmutableSet.of() : newClusters);

            if (clustersChange)
            {
                if (newClusters == null)
                {
                    selectedClusters = ImmutableSortedSet.of();
                }
                else
                {
                    selectedClusters = ImmutableSortedSet.copyOf(newClusters);
                }
            }

            // Both fields are assigned before either event fires, so a listener of either event
            // reads the complete new selection.
            if (clustersChange)
            {
                fireStateChanged(ChangeType.SELECTED_CLUSTERS_CS);
            }

            if (peaksChange)
            {
                fireStateChanged(ChangeType.SELECTED_PEAKS_CS);
            }
        });
    }

    /**
     * Without a compound, only an empty selection is accepted; with one, each cluster number must
     * pass containsCluster and each ClusterIndex must pass containsPeak, otherwise
     * IllegalStateException is thrown; selecting cluster 7 of a compound that lacks it, for
     * example, throws.
     */
    private void checkSelection(Set newClusters, Set newPeaks)
    {
        Set selectedClusters = null == newClusters ? ImmutableSet.of() : newClusters;
        Set selectedPeaks = null == newPeaks ? ImmutableSet.of() : newPeaks;

        // This is the current compound, not an incoming one; in setCompound the check runs while
        // the old compound is still set, and the empty selection it gets there passes.
        Compound compound = getCompound();

        if (compound == null && (! selectedPeaks.isEmpty() || ! selectedClusters.isEmpty()))
        {
            throw new IllegalStateException();
        }

        if (compound != null)
        {
            for (Integer cid : (Set<Integer>) selectedClusters)
            {
                if (! compound.containsCluster(cid.intValue()))
                {
                    throw new IllegalStateException();
                }
            }

            for (ClusterIndex ci : (Set<ClusterIndex>) selectedPeaks)
            {
                if (! compound.containsPeak(ci))
                {
                    throw new IllegalStateException();
                }
            }
        }
    }

    public boolean isAddingMode()
    {
        return addingMode;
    }

    public void setAddingMode(final boolean newAddingMode)
    {
        FxThreads.runOnFxThread(() -> {

            if (addingMode != newAddingMode)
            {
                addingMode = newAddingMode;

                // Selection is turned off while peaks are being added and back on when adding
                // ends, before listeners receive ADDING_MODE_CS.
                setSelectionEnabled(! addingMode);

                fireStateChanged(ChangeType.ADDING_MODE_CS);
            }
        });
    }

    public SelectionMode getSelectionMode()
    {
        return selectionMode;
    }

    public void setSelectionMode(final SelectionMode newSelectionMode)
    {
        // Null is rejected on the calling thread before the FX-thread step, so the caller receives
        // the NullPointerException.
        Preconditions.checkNotNull(newSelectionMode);

        FxThreads.runOnFxThread(() -> {

            if (selectionMode != newSelectionMode)
            {
                selectionMode = newSelectionMode;

                fireStateChanged(ChangeType.SELECTION_MODE);
            }
        });
    }

    /**
     * Whether the navigator should be visible.
     *
     * Shown by default.
     */
    public boolean isShowNavigator()
    {
        return showNavigator;
    }

    public void setShowNavigator(boolean newShowNavigator)
    {
        FxThreads.runOnFxThread(() -> {

            if (newShowNavigator != showNavigator)
            {
                showNavigator = newShowNavigator;

                fireStateChanged(ChangeType.SHOW_NAVIGATOR_CS);
            }
        });
    }

    /**
     * Returns the index of the single fully selected cluster when all of the following hold:
     *
     * - a compound is set
     *
     * - the selected peaks all belong to exactly one cluster
     *
     * - the number of selected peaks in that cluster is equal to that cluster size
     *
     * - the number of selected clusters is exactly one
     *
     * @return cluster index value if all of the conditions are true, otherwise -1
     */
    public int getSingleClusterIndex()
    {
        Compound compound = getCompound();

        int rval;

        if (compound == null)
        {
            rval = -1;
        }
        else
        {
            Set peaks = getSelectedPeaks();

            int cind = 0;

            int nsel = 0;

            int ci = -1;

            // cind counts the changes of cluster between consecutive peaks in iteration order, and
            // nsel counts the peaks seen; the loop stops once cind reaches 2, because the result
            // is then -1.
            Iterator it = peaks.iterator();

            while (it.hasNext() && cind <= 1)
            {
                ClusterIndex pci = (ClusterIndex) it.next();

                ++ nsel;

                if (ci != pci.getCluster())
                {
                    ci = pci.getCluster();

                    ++ cind;
                }
            }

            // Worked example: three selected peaks, all in cluster 2, give cind 1, nsel 3 and ci
            // 2; with one selected cluster and getClusterSize(2) returning 3, the result is 2,
            // while peaks in clusters 2 and 5 stop the loop with cind 2 and give -1. An empty peak
            // set leaves cind at 0, which also gives -1. The cast requires the compound to be a
            // ClusteredCompound.
            if (cind == 1 && getSelectedClusters().size() == 1 && nsel == ((ClusteredCompound) compound).getClusterSize(ci))
            {
                assert ci != -1;

                rval = ci;
            }
            else
            {
                rval = -1;
            }
        }

        return rval;
    }

    /**
     * Forces the composition details to show, regardless of how many clusters there are in the currently selected
     * compound.
     */
    public void setForceCompDetails(final boolean newForce)
    {
        FxThreads.runOnFxThread(() -> {

            if (forceCompDetails != newForce)
            {
                forceCompDetails = newForce;

                fireStateChanged(ChangeType.FORCE_COMP_DETAILS);
            }
        });
    }

    public boolean isForceCompDetails()
    {
        return forceCompDetails;
    }

    // Type(s)

    // The names other parts of the Compound Builder call these states by

    public boolean hasCompound() { return getCompound() != null; }

    /**
     * Tells every listener that anything may have changed; with {@code peaks}, the views of the
     * compound's clusters and peaks are brought up to date first.
     */
    public void refresh(final boolean peaks)
    {
        // With peaks set, firePeakDataChanged runs first so that compoundListener re-applies the
        // compound's peak data, and the inherited refresh() then notifies the listeners; both
        // steps run in this order inside one FX-thread block.
        FxThreads.runOnFxThread(() -> {
            if (peaks)
            {
                getOverlay().firePeakDataChanged();
            }
            refresh();
        });
    }

    /** Whether the next compound read replaces the whole state (overlays included), not only the compound. */
    public boolean isClearOnLoad() { return clearOnLoad; }

    public void setClearOnLoad(final boolean clear) { clearOnLoad = clear; }

    public Compound getSelectedCompound() { return getCompound(); }

    public boolean isAddingPeaks() { return isAddingMode(); }

    public boolean isClusterNavigatorSelected() { return isShowNavigator(); }

    /**
     * Returns -1 unless exactly one cluster is fully selected, as computed by
     * getSingleClusterIndex.
     */
    public int getSelectedClusterNumber() { return getSingleClusterIndex(); }

    public boolean isUnblocked() { return isInputEnabled(); }

    public boolean isModified() { return isDirty(); }

    public void setModified(final boolean modified) { setDirty(modified); }

    public boolean isEditingEnabled() { return isEditable(); }

    /**
     * Being editable is the inverse of the inherited read-only flag.
     */
    public void setEditable(final boolean editable) { setReadOnly(! editable); }

    public void begin(final String name) { beginOperation(name); }

    public void end(final String name) { endOperation(name); }

    /**
     * The keys are the change objects the listener is filtered on, such as ChangeType.COMPOUND or
     * LineId.COMP_LINE_ID.
     */
    public void addChangeListener(final StateListener listener, final Object... keys) { addListener(listener, keys); }

    public void removeChangeListener(final StateListener listener) { removeListener(listener); }

    public SpectralAxis getSpectrumAxis() { return getSpectralAxis(); }

    public OverlayModel getOverlayModel() { return getOverlays(); }

    /** The overlays the compound is built over; Generate Cluster and Optimize Peaks need exactly one. */
    public OverlayModel getSources() { return getOverlays(); }

    /** Whether the compound is shown over a synthetic spectrum only, without an overlay. */
    public boolean isStandalone() { return getOverlays().getCount() == 0; }

    /** The measured spectrum the peaks are fitted to: that of the overlay, or null without one. */
    public SpectralAxis getClinicalModule() { return isStandalone() ? null : getReferenceSpectrum(); }

    /** The spectrum that positions are converted with into the unit, or null without a spectrum. */
    public SpectralAxis getReference(final Unit unit) { return unit == null ? null : getReferenceSpectrum(); }

    /** The selected region in the unit, or null. */
    public Range getRange(final Unit unit) { return getRegionInUnits(unit); }

    /** The region of the spectrum in view, in the unit: the selected region, else the whole spectrum. */
    public Range getVisibleRange(final Unit unit)
    {
        // The selected region takes priority. Without one, the whole axis is converted from points
        // 0 and size-1, which are 0 and 1023 for a 1024-point axis, and min/max orders the two
        // values in case the unit runs opposite to the point index. The result is null only when
        // there is neither a region nor an axis.
        final Range region = getRegionInUnits(unit);
        final SpectralAxis axis = getSpectralAxis();
        if (region != null || axis == null)
        {
            return region;
        }
        final double first = axis.convert(Unit.PTS, unit, 0.0);
        final double last = axis.convert(Unit.PTS, unit, axis.getSize() - 1.0);
        return new Range(Math.min(first, last), Math.max(first, last));
    }

    /**
     * The clusters whose transform windows the window actions work on: the selected clusters and
     * those of the selected peaks.
     */
    @SuppressWarnings("unchecked")
    public Set<Integer> getSelectedLines()
    {
        // Builds a fresh TreeSet on each call from the selected clusters plus the cluster of each
        // selected peak; for example, cluster {1} with peaks in clusters 1 and 4 gives {1, 4}.
        final java.util.TreeSet<Integer> lines = new java.util.TreeSet<>(getSelectedClusters());
        for (Object peak : getSelectedPeaks())
        {
            lines.add(((ClusterIndex) peak).getCluster());
        }
        return lines;
    }

    public Set<Integer> getSelectedWindows() { return getSelectedLines(); }

    public boolean isShowCompound() { return showCompound; }

    public void setShowCompound(final boolean show)
    {
        FxThreads.runOnFxThread(() -> {
            if (show != showCompound)
            {
                showCompound = show;
                // Announced under the LineId key COMP_LINE_ID rather than a ChangeType, so a
                // listener must register for that key.
                fireStateChanged(LineId.COMP_LINE_ID);
            }
        });
    }

    /** The line the sub line is taken from (the compound line), or null for none. */
    public void setOverlayLine(final Object lineId) { setSubtractee(lineId); }

    /** The overlay subtracted from that line, or null for none. */
    public void setSubLineKey(final Object key) { setSubtractor(key); }

    /**
     * Its constructor copies each stored setting into the document, falling back to PPM and SI
     * when fromName returns null for the stored scale name. stateChanged writes the matching value
     * back whenever one of the keys registered in registerListeners fires.
     */
    private class SettingsListener implements StateListener
    {
        // Lifecycle

        public SettingsListener()
        {
            Unit xu = Unit.fromName(Preferences.getString("customizer.xscale"));
            if (xu == null)
            {
                xu = Unit.PPM;
            }
            setXScale(xu);

            YScale yu = YScale.fromName(Preferences.getString("customizer.yscale"));
            if (yu == null)
            {
                yu = YScale.SI;
            }
            setYScale(yu);

            setShowLeftSidebar(Preferences.getBoolean("customizer.show.sidebar.left"));
            setShowRightSidebar(Preferences.getBoolean("customizer.show.sidebar.right"));
            setShowOverview(Preferences.getBoolean("customizer.show.overview"));
            // The legend is always switched off here and has no stored preference.
            setShowLegend(false);
            setShowNavigator(Preferences.getBoolean("customizer.show.navigator"));
            setShowGridlines(Preferences.getBoolean("customizer.show.gridlines"));

            if (Preferences.getBoolean("customizer.select.by.cluster"))
            {
                setSelectionMode(SelectionMode.CLUSTER);
            }
            else
            {
                setSelectionMode(SelectionMode.PEAK);
            }
        }

        // Listeners

        public void registerListeners()
        {
            // Registered for exactly the keys that stateChanged has a branch for.
            OverlayLinesCustomizer.this.addStateListener(this,
                GraphState.GraphProperty.XSCALE,
                GraphState.GraphProperty.YSCALE,
                ChangeType.SHOW_NAVIGATOR_CS,
                ChangeType.SELECTION_MODE,
                SidebarState.Action.SHOW_LEFT_SIDEBAR,
                SidebarState.Action.SHOW_RIGHT_SIDEBAR,
                GraphState.GraphProperty.SHOW_OVERVIEW,
                GraphState.GraphProperty.SHOW_GRIDLINES
            );
        }

        public void unregisterListeners()
        {
            OverlayLinesCustomizer.this.removeStateListener(this);
        }

        // Overrides

        @Override
        public void stateChanged(Object what)
        {
            // Each branch re-reads the current value from the document rather than taking it from
            // the event, and a null scale isn't written, so the previous preference stays.
            if (GraphState.GraphProperty.XSCALE.equals(what))
            {
                Unit xu = getXScale();
                if (xu != null)
                {
                    Preferences.putString("customizer.xscale", xu.getName());
                }
            }
            else if (GraphState.GraphProperty.YSCALE.equals(what))
            {
                YScale yu = getYScale();
                if (yu != null)
                {
                    Preferences.putString("customizer.yscale", yu.getName());
                }
            }
            else if (ChangeType.SHOW_NAVIGATOR_CS.equals(what))
            {
                Preferences.putBoolean("customizer.show.navigator", isShowNavigator());
            }
            else if (ChangeType.SELECTION_MODE.equals(what))
            {
                Preferences.putBoolean("customizer.select.by.cluster", getSelectionMode() == SelectionMode.CLUSTER);
            }
            else if (SidebarState.Action.SHOW_LEFT_SIDEBAR.equals(what))
            {
                Preferences.putBoolean("customizer.show.sidebar.left", isShowLeftSidebar());
            }
            else if (SidebarState.Action.SHOW_RIGHT_SIDEBAR.equals(what))
            {
                Preferences.putBoolean("customizer.show.sidebar.right", isShowRightSidebar());
            }
            else if (GraphState.GraphProperty.SHOW_OVERVIEW.equals(what))
            {
                Preferences.putBoolean("customizer.show.overview", isShowOverview());
            }
            else if (GraphState.GraphProperty.SHOW_GRIDLINES.equals(what))
            {
                Preferences.putBoolean("customizer.show.gridlines", isShowGridlines());
            }
        }
    }
}

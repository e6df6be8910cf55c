package bratenia.ccma.profiler.compoundtable.table.model;

import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.compound.AnalysisMethod;
import bratenia.ccma.core.model.compound.CompoundSettings;
import bratenia.ccma.core.data.compound.ref.Cluster;
import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.core.model.fit.ChangeListener2;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.model.profile.CompoundAnnotations;
import bratenia.ccma.core.model.fit.ModelListener;
import bratenia.ccma.legacyuuid.BaseCompound;
import bratenia.ccma.legacyuuid.CompoundLibrary;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.metacompound.ClusterListener;
import bratenia.ccma.core.model.metacompound.MetaCompound;
import bratenia.ccma.metacompound.MetaCompoundRegistry;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.analysis.io.cnx.document.CnxDocumentBase;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.table.ConfigurableTableView;
import bratenia.ccma.core.ui.table.model.PrioritizedIndicator;
import bratenia.ccma.core.ui.table.model.base.BaseTableModel;
import bratenia.ccma.ui.widgets.StatusLabel.StatusLevel;
import bratenia.ccma.ui.widgets.StatusLabel.StatusMessage;
import bratenia.ccma.core.units.ConcUnit;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.ConcentrationResult;
import bratenia.ccma.core.units.Scale;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.common.SpectrumMath;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.cache.PeakIndexListener;
import bratenia.ccma.profiler.cache.LineController;
import bratenia.ccma.cache.SelectionListener;
import bratenia.ccma.cache.SelectionObserver;
import bratenia.ccma.profiler.compoundtable.columns.ColumnKey;
import bratenia.ccma.overlaylines.OverlayLines;
import bratenia.utils.ObjectUtils;
import bratenia.utils.events.FxThreads;
import bratenia.utils.log.Log;

import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Sets;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

import javafx.scene.control.TableColumn;
import javafx.scene.paint.Color;

/**
 * Model for the table in the compound table panel. Computes the various
 * column values for each row of the table.
 */
public final class CompoundTableModel extends BaseTableModel {
    // The application to obtain data from.
    private final ProfilerApplication dataHost;
    private StateListener profileListener;
    private ChangeListener2 peakListener;
    private SelectionObserver settingsListener;
    private PeakIndexListener compoundListener = null;
    private LineController.Listener stateListener = null;
    private ClusterListener visibilityListener;

    // "Loading..." indicator used to populate the warning column for a compound
    // that is in the process of being loaded.
    private static final PrioritizedIndicator loadingIndicator = new PrioritizedIndicator(null, 90, IconLoader.getIcon("/graphics/icons/common/comptable/14x14/loading.png"));
    // Constant "atomic warnings"
    private static final PrioritizedIndicator noMolWeightWarning = new PrioritizedIndicator(new StatusMessage(Messages.cmpTableNoMolWeightWarningText$, StatusLevel.WARN), 50, null);
    private static final PrioritizedIndicator badMagnetFreqWarning = new PrioritizedIndicator(new StatusMessage(Messages.cmpTableBadMagnetFreqWarningText$, StatusLevel.WARN), 60, null);
    private static final PrioritizedIndicator badCompoundPhWarning = new PrioritizedIndicator(new StatusMessage(Messages.cmpTableBadCompoundPhWarningText$, StatusLevel.WARN), 55, null);



    // ********************************************************
    // CONSTRUCTORS
    // ********************************************************

    /**
     * Constructor.
     *
     * @param dataHost The object from which all profiler-specific data is
     *                  derived.
     * @param view Table view the model belongs to.
     */
    public CompoundTableModel(ProfilerApplication dataHost, ConfigurableTableView view) {
        super(view);
        this.dataHost = dataHost;
        // Listener registration and the first full refresh both run on the FX thread, so that row
        // properties are only ever touched from that thread. The work may therefore happen after
        // the constructor returns.
        FxThreads.runOnFxThread(() -> {
            registerListeners();
            refreshAll();
        });
    }



    // ********************************************************
    // Resource management
    // ********************************************************

    /**
     * Unregisters the listeners that were set up for the model and releases it.
     */
    @Override
    public void dispose() {
        // Listeners are removed before the superclass releases the rows, so no callback can reach
        // a disposed row.
        unregisterListeners();
        super.dispose();
    }


    /**
     * Sets up listeners for the model.
     */
    private void registerListeners() {
        final OverlayLines overlayLines = dataHost.getOverlayLines();

        // State listeners
        profileListener = event -> {
            if (event.equals(CnxDocumentBase.ChangeKind.METAPROFILE)) {
                refreshAll();
            }
            else if (OverlayLines.ChangeEvent.CONC_UNIT.equals(event)) {
                for (final Compound compound : (Set<Compound>) getCompounds()) {
                    updateConcentration(compound);
                    updateMaximumConc(compound);
                    updateWarnings(compound);
                }
            }
            else if (GraphState.GraphProperty.SPECTRUM.equals(event)) {
                for (final Compound compound : (Set<Compound>) getCompounds()) {
                    updateWarnings(compound);    // warnings are checked against the current spectral axis
                }
            }
        };
        // The listener is only registered for these three kinds, which matches the three branches
        // handled above.
        overlayLines.addListener(profileListener, CnxDocumentBase.ChangeKind.METAPROFILE, OverlayLines.ChangeEvent.CONC_UNIT, GraphState.GraphProperty.SPECTRUM);

        peakListener = new ModelListener() {
            @Override
            public void clusterChanged(final Cluster cluster, final bratenia.ccma.core.values.Cluster oldCluster, final bratenia.ccma.core.values.Cluster newCluster, final boolean isLongTerm) {
                // Long-term notifications are ignored by every callback in this listener; only the
                // immediate ones update rows.
                if (!isLongTerm) {
                    final Compound compound = cluster.getCompound();
                    updateTransformed(compound);
                    updateAutofit(compound);
                }
            }

            @Override
            public void concentrationChanged(final Compound compound, final Concentration oldValue, final Concentration newValue, final boolean isLongTerm) {
                if (!isLongTerm) {
                    updateConcentration(compound);
                }
            }

            @Override
            public void annotationsChanged(final Compound compound, final CompoundAnnotations oldValue, final CompoundAnnotations newValue, final boolean isLongTerm) {
                if (!isLongTerm) {
                    // Each annotation field is compared separately, so only the columns that
                    // actually changed are refreshed.
                    if (!ObjectUtils.areEqual(oldValue.getColor(), newValue.getColor())) {
                        updateColor(compound);
                    }
                    if (oldValue.isPinned() != newValue.isPinned()) {
                        updatePinned(compound);
                    }
                    if (oldValue.isStarred() != newValue.isStarred()) {
                        updateStarred(compound);
                    }
                }
            }

            @Override
            public void compoundsChanged(final Set compoundIds, final boolean isLongTerm) {
                if (!isLongTerm) {
                    for (final UUID id : (Set<UUID>) compoundIds) {
                        // A compound id that the library cannot resolve is skipped.
                        final Compound compound = LibraryDatabase.getLibrary().getCompoundByUuid(id);
                        if (compound != null) {
                            updateWarnings(compound);
                        }
                    }
                }
            }

            @Override
            public void modelChanged(final boolean isLongTerm) {
                if (!isLongTerm) {
                    refreshAll();
                }
            }
        };
        dataHost.getOverlayLines().getLines().addListener(false, peakListener);


        settingsListener = new SelectionListener() {
            @Override
            public void settingsChanged(Compound compound, boolean later) {
                updateConcentration(compound);
                updateMaximumConc(compound);
                updateWarnings(compound);
                updateTransformed(compound);
            }
        };
        overlayLines.getCompoundSelection().addListener(settingsListener);

        stateListener = new LineController.Listener() {
            @Override
            public void areaChanged(final Compound compound) {
                updateArea(compound);
            }

            @Override
            public void areasChanged() {
                for (Compound compound : (Set<Compound>) getCompounds()) {
                    updateArea(compound);
                }
            }
        };
        dataHost.getCacheManager().addListener(stateListener);

        compoundListener = new PeakIndexListener() {
            @Override
            public void matchChanged(final Compound compound) {
                updateMatched(compound);
            }

            @Override
            public void matchesChanged() {
                for (Compound compound : (Set<Compound>) getCompounds()) {
                    updateMatched(compound);
                }
            }
        };
        overlayLines.getClusterState().addListener(compoundListener);

        // A meta compound that is added, removed or changes rank can change its scale, so every
        // row whose library compound maps to one of those ids gets its warnings refreshed.
        visibilityListener = (added, removed, rankChanged) -> {
            Collection<Long> metaCompoundIds = Collections2.transform(
                    Sets.union(Sets.union(added, removed), rankChanged),
                    mc -> ((MetaCompound) mc).getId());
            final CompoundLibrary library = LibraryDatabase.getLibrary();
            // Compounds without a library entry are filtered out before the meta compound id is
            // looked up.
            for (final Compound c : (Set<Compound>) (Set) Sets.filter(getCompounds(), (candidate) -> {
                final BaseCompound compound = library.getCompound((Compound) candidate);
                return compound != null && metaCompoundIds.contains(compound.getMetaCompoundId());
            })) {
                updateWarnings(c);
                // The values themselves only depend on the meta compound when the unit is mg/dL,
                // so they are recomputed only then.
                if (overlayLines.getConcUnit() == ConcUnit.MG_PER_DLITRE) {
                    updateConcentration(c);
                    updateMaximumConc(c);
                }
            }
        };
        MetaCompoundRegistry.addListener(visibilityListener);
    }


    /**
     * Removes the listeners set up in {@code registerListeners()} from the
     * objects being monitored.
     */
    private void unregisterListeners() {
        final OverlayLines overlayLines = dataHost.getOverlayLines();

        // Each listener is removed from the same object it was added to in registerListeners. A
        // listener left registered would keep updating this model after disposal.
        overlayLines.removeListener(profileListener);
        dataHost.getOverlayLines().getLines().removeListener(peakListener);
        overlayLines.getCompoundSelection().removeListener(settingsListener);
        dataHost.getCacheManager().removeListener(stateListener);
        overlayLines.getClusterState().removeListener(compoundListener);

        MetaCompoundRegistry.removeListener(visibilityListener);
    }

    /**
     * Establishes a table column value factory for the provided display column.
     * The factory will provide the value of the row property matching the
     * column's key.
     *
     * @param col Column to bind value factory for.
     * @return Whether the column was handled.
     */
    @Override
    public boolean bindColumn(final TableColumn col) {
        // Set up the cell value factory for the column. It will be bound to the property of the same
        // name as the key.
        final ColumnKey key = col.getUserData() instanceof ColumnKey ? (ColumnKey)col.getUserData() : null;
        if (key == null) {
            return super.bindColumn(col);
        }

        switch (key) {
            case CONCENTRATION:
                col.setCellValueFactory((dataFeatures) -> {
                    // Each cell resolves its row from the library compound's compound object, so
                    // the row holds the live property that the update methods write to.
                    return rowFor(((BaseCompound) ((TableColumn.CellDataFeatures) dataFeatures).getValue()).getCompound()).concentrationProperty();
                });
                break;
            case MAXIMUM_CONC:
                col.setCellValueFactory((dataFeatures) -> {
                    return rowFor(((BaseCompound) ((TableColumn.CellDataFeatures) dataFeatures).getValue()).getCompound()).maximumConcProperty();
                });
                break;
            case COLOR:
                col.setCellValueFactory((dataFeatures) -> {
                    return rowFor(((BaseCompound) ((TableColumn.CellDataFeatures) dataFeatures).getValue()).getCompound()).colorProperty();
                });
                break;
            case STARRED:
                col.setCellValueFactory((dataFeatures) -> {
                    return rowFor(((BaseCompound) ((TableColumn.CellDataFeatures) dataFeatures).getValue()).getCompound()).starredProperty();
                });
                break;
            case PINNED:
                col.setCellValueFactory((dataFeatures) -> {
                    return rowFor(((BaseCompound) ((TableColumn.CellDataFeatures) dataFeatures).getValue()).getCompound()).pinnedProperty();
                });
                break;
            case AREA:
                col.setCellValueFactory((dataFeatures) -> {
                    return rowFor(((BaseCompound) ((TableColumn.CellDataFeatures) dataFeatures).getValue()).getCompound()).areaProperty();
                });
                break;
            case AUTOFIT:
                col.setCellValueFactory((dataFeatures) -> {
                    return rowFor(((BaseCompound) ((TableColumn.CellDataFeatures) dataFeatures).getValue()).getCompound()).autofitProperty();
                });
                break;
            case MATCHED:
                col.setCellValueFactory((dataFeatures) -> {
                    return rowFor(((BaseCompound) ((TableColumn.CellDataFeatures) dataFeatures).getValue()).getCompound()).matchedProperty();
                });
                break;
            case TRANSFORMED:
                col.setCellValueFactory((dataFeatures) -> {
                    return rowFor(((BaseCompound) ((TableColumn.CellDataFeatures) dataFeatures).getValue()).getCompound()).transformedProperty();
                });
                break;
        }
        return true;
    }



    // ********************************************************
    // State delivery methods
    // ********************************************************

    /**
     * Triggers update to <code>CONCENTRATION</code> column based on the state of the global application resources at the
     * time it is called. It is generally not efficient to make multiple calls to this method in a loop; it would be
     * better to call {@code refreshAll()} instead.
     * @param compound Compound to update the row for.
     */
    protected final void updateConcentration(final Compound compound) {
        if (getCompounds().contains(compound)) {
            final CompoundTableRow row = rowFor(compound);
            // This fixed negative value is used in this class as the marker for a concentration
            // that cannot be shown. It is kept here when there is no channel map or when the
            // method is not peak based.
            double concentration = -1.213494232421553E07;
            final ChannelMap m = dataHost.getOverlayLines().getChannelMap();
            if (m != null) {
                final CompoundSettings storeCompound = dataHost.getOverlayLines().getCompoundSelection().getSettings(compound);
                // Settings stored in the compound selection take precedence; the channel map's
                // method is only the fallback when the compound has no stored settings.
                final AnalysisMethod method = storeCompound == null ? m.getAnalysisMethod(compound) : storeCompound.getAnalysisMethod();
                // Only compounds fitted with the peak-based method get a concentration here. Any
                // other analysis method leaves the marker value in place.
                if (method == AnalysisMethod.PEAK_BASED) {                        // Peak fit mode
                    concentration = computeValue(compound, m.getConcentration(compound));
                }
            }
            row.concentrationProperty().set(concentration);
        }
    }


    /**
     * Triggers update to
     * <code>MAXIMUM_CONC</code> column based on the state of
     * the global application resources at the
     * time it is called. It is generally not efficient to make multiple calls to this method in a loop; it would be
     * better to call {@code refreshAll()} instead.
     * @param compound Compound to update the row for.
     */
    protected final void updateMaximumConc(final Compound compound) {
        if (getCompounds().contains(compound)) {
            final CompoundTableRow row = rowFor(compound);
            double concentration = -1.213494232421553E07;
            // Unlike the concentration column, this value does not depend on a channel map or an
            // analysis method, so the initial marker is always overwritten.
            concentration = computeValue(compound, dataHost.getOverlayLines().getCompoundSelection().getMaximumConcentration(compound));
            row.maximumConcProperty().set(concentration);
        }
    }


    /**
     * Triggers update to <code>COLOR</code> column based on the state of the global application resources at the time it is called. It is generally not
     * efficient to make multiple calls to this method in a loop; it would be better to call {@code refreshAll()} instead. This method
     * has no effect if the the compound does not have a row in the model.
     * @param compound Compound to update the row for.
     */
    protected final void updateColor(final Compound compound) {
        if (getCompounds().contains(compound)) {
            final CompoundTableRow row = rowFor(compound);
            final ChannelMap map = dataHost.getOverlayLines().getChannelMap();
            // With no channel map, the colour is cleared to null.
            Color color = null; // No channel map available.
            if (map != null) {
                color = map.getAnnotations(compound).getColor();
            }
            row.colorProperty().set(color);
        }
    }


    /**
     * Triggers update to <code>AREA</code> column based on the state of the global application resources at the time it is called. It is generally not
     * efficient to make multiple calls to this method in a loop; it would be better to call {@code refreshAll()} instead. This method
     * has no effect if the the compound does not have a row in the model.
     * @param compound Compound to update the row for.
     */
    protected final void updateArea(final Compound compound) {
        if (getCompounds().contains(compound)) {
            final CompoundTableRow row = rowFor(compound);
            final ConcentrationResult concentrationResult = dataHost.getCacheManager().getArea(compound);
            row.areaProperty().set(concentrationResult);
        }
    }


    /**
     * Triggers update to <code>MATCHED</code> column based on the concentration in the global application resources at the time it is called. It is generally not
     * efficient to make multiple calls to this method in a loop; it would be better to call {@code refreshAll()} instead. This method
     * has no effect if the the compound does not have a row in the model.
     * @param compound Compound to update the row for.
     */
    protected final void updateMatched(final Compound compound) {
        if (getCompounds().contains(compound)) {
            final CompoundTableRow row = rowFor(compound);
            row.matchedProperty().set(dataHost.getOverlayLines().getClusterState().getMatch(compound));
        }
    }


    /**
     * Triggers update to <code>AUTOFIT</code> column based on the state of the global application resources at the time it is called. It is generally not
     * efficient to make multiple calls to this method in a loop; it would be better to call {@code refreshAll()} instead. This method
     * has no effect if the the compound does not have a row in the model.
     * @param compound Compound to update the row for.
     */
    protected final void updateAutofit(final Compound compound) {
        if (getCompounds().contains(compound)) {
            // Names of the compound's clusters that are flagged in the channel map.
            final Set<String> clusterNames = Sets.newTreeSet();

            final ChannelMap m = dataHost.getOverlayLines().getChannelMap();
            if (m != null) {
                // A tree set keeps the cluster names sorted and without duplicates. An immutable
                // copy is stored, so later changes to this local set cannot reach the row.
                for (final Cluster clusterId : (Set<Cluster>) m.getClusters(compound).keySet()) {
                    if (m.getClusterEntry(clusterId).isAutofit()) {
                        clusterNames.add(clusterId.getName());
                    }
                }
            }

            final CompoundTableRow row = rowFor(compound);
            row.autofitProperty().set(ImmutableSet.copyOf(clusterNames));
        }
    }


    /**
     * Triggers update to <code>TRANSFORMED</code> column based on the state of the global application resources at the time it is called. It is generally not
     * efficient to make multiple calls to this method in a loop; it would be better to call {@code refreshAll()} instead. This method
     * has no effect if the the compound does not have a row in the model.
     * @param compound Compound to update the row for.
     */
    protected final void updateTransformed(final Compound compound) {
        if (getCompounds().contains(compound)) {
            // A compound with no stored settings shows zero transforms.
            int nTransforms = 0;
            final CompoundSettings storeCompound = dataHost.getOverlayLines().getCompoundSelection().getSettings(compound);
            if (storeCompound != null) {
                nTransforms = storeCompound.getTransformCount();
            }
            final CompoundTableRow row = rowFor(compound);
            row.transformedProperty().set(nTransforms);

        }
    }


    /**
     * Triggers update to <code>PINNED</code> column based on the state of the global application resources at the time it is called. It is generally not
     * efficient to make multiple calls to this method in a loop; it would be better to call {@code refreshAll()} instead. This method
     * has no effect if the the compound does not have a row in the model.
     * @param compound Compound to update the row for.
     */
    protected final void updatePinned(final Compound compound) {
        if (getCompounds().contains(compound)) {
            final ChannelMap m = dataHost.getOverlayLines().getChannelMap();
            final CompoundTableRow row = rowFor(compound);
            // With no channel map, the compound shows as not pinned.
            row.pinnedProperty().set(m == null ? false : m.getAnnotations(compound).isPinned());
        }
    }


    /**
     * Triggers update to <code>STARRED</code> column based on the state of the global application resources at the time it is called. It is generally not
     * efficient to make multiple calls to this method in a loop; it would be better to call {@code refreshAll()} instead. This method
     * has no effect if the compound doesn't have a row in the model.
     * @param compound Compound to update the row for.
     */
    protected final void updateStarred(final Compound compound) {
        if (getCompounds().contains(compound)) {
            final ChannelMap m = dataHost.getOverlayLines().getChannelMap();
            final CompoundTableRow row = rowFor(compound);
            // With no channel map, the compound shows as not starred.
            row.starredProperty().set(m == null ? false : m.getAnnotations(compound).isStarred());
        }
    }


    /**
     * Triggers update to the {@code WARNING} column where appropriate bases on the state of the global
     * application resources at the time it is called. It is generally not efficient to make multiple calls
     * to this method in a loop; it would be better to call {@code refreshAll()} instead. This method
     * has no effect if the the compound does not have a row in the model.
     * @param compound Compound to update the WARNING column for.
     */
    @Override
    protected final void updateWarnings(final Compound compound) {
        // The superclass runs first, and this method then adds its own indicators on top of what
        // that call left on the row.
        super.updateWarnings(compound);
        if (getCompounds().contains(compound)) {
            final OverlayLines overlayLines = dataHost.getOverlayLines();
            final ChannelMap m = overlayLines.getChannelMap();
            final SpectralAxis axis = overlayLines.getSpectralAxis();
            final boolean isMatched = LibraryDatabase.getLibrary().containsCompound(compound);

            final BaseCompound c = isMatched ? LibraryDatabase.getLibrary().getCompound(compound) : null;
            // When the compound is not in the library, MetaCompound.EMPTY is used as a non-null
            // placeholder. Every later use of mc is guarded by c != null.
            final MetaCompound mc = c != null ? MetaCompoundRegistry.getById(c.getMetaCompoundId()) : MetaCompound.EMPTY;
            final SortedSet<PrioritizedIndicator> warnings = new TreeSet<>();
            // A compound that the library contains but that has no settings in the compound
            // selection yet is shown with the loading indicator (priority 90). This is the highest
            // priority of the indicators created in this class; the others are 70, 60, 55 and 50.
            if (overlayLines.getCompoundSelection().getSettings(compound) == null && isMatched) {
                warnings.add(loadingIndicator);
            }

            // The missing molecular-weight warning only applies when the unit is mg/dL, because
            // that is the only unit where computeValue needs the meta compound's scale.
            if ((c != null && mc.getScale().isUnknown() && overlayLines.getConcUnit() == ConcUnit.MG_PER_DLITRE)) {  // "no mol. weight data"
                warnings.add(noMolWeightWarning);
            }
            // The magnet-frequency and pH checks need both a spectral axis and a library compound.
            // With no spectrum loaded, neither warning is raised.
            if (axis != null && c != null) { // Only checked when a spectrum is loaded
                if (!SpectrumMath.isWithinTolerance(axis, c.getMagnetFrequency())) {
                    warnings.add(badMagnetFreqWarning);
                }
                if (!c.getPhRange().contains(axis.getSampleConditions().getPh())) {
                    warnings.add(badCompoundPhWarning);
                }
            }

            if (m != null) {
                // The lookup is by the compound's UUID. A non-null result means the channel map
                // holds a newer compound, and its timestamp is shown as an info indicator with
                // priority 70.
                final Compound updatedCompound = m.getUpdatedCompound(compound.getUuid());
                if (updatedCompound != null) {
                    warnings.add(new UpdatedCompoundWarning(updatedCompound));
                }
            }

            // The row's warning set is only replaced when this call found at least one warning;
            // otherwise whatever the superclass call left on the row stays as it is.
            if (!warnings.isEmpty()) {
                final CompoundTableRow row = rowFor(compound);
                // Merge with the warnings already on the row.
                final ImmutableSortedSet<PrioritizedIndicator> previousWarnings = row.warningsProperty().get();
                // Merging with the row's current set keeps indicators that the superclass call
                // already placed there. Both sets are ordered by the indicator's natural ordering,
                // so the union is copied into a new sorted set before it is stored.
                final ImmutableSortedSet finalWarnings = ImmutableSortedSet.copyOf(Sets.union(previousWarnings, warnings));
                row.warningsProperty().set(finalWarnings);
            }
        }
    }



    // ********************************************************
    // Row updates
    // ********************************************************

    /**
     * Triggers update to all values in the row based on the state of the global application resources at the time it is called. It is generally not efficient
     * to make multiple calls to this method in a loop; it would be better to call {@code refreshAll()} instead.
     * @param compound Compound to update the row for.
     */
    @Override
    protected final void refreshRow(final Compound compound) {
        // The superclass refresh runs first. This method then updates every column except
        // warnings, which are left to the superclass path.
        super.refreshRow(compound);
        updateConcentration(compound);
        updateMaximumConc(compound);
        updateColor(compound);
        updateArea(compound);
        updateMatched(compound);
        updateAutofit(compound);
        updateTransformed(compound);
        updatePinned(compound);
        updateStarred(compound);
    }



    // ********************************************************
    // Supporting utility methods
    // ********************************************************

    /**
     * Computes a double value based on the provided compound and concentration plus the global application
     * resources (primarily concentration units and library).
     * @param compound Compound to do the computation on.
     * @param concentration Concentration to do the computation on.
     * @return Computed value.
     */
    private double computeValue(final Compound compound, final Concentration concentration) {
        double value = 0.0;
        final ConcUnit unit = dataHost.getOverlayLines().getConcUnit();

        // The checks run in a fixed order: unknown gives the marker, zero gives exactly 0.0, and
        // only then is the unit applied. A zero concentration therefore reads 0.0 in every unit,
        // even mg/dL without a scale.
        if (concentration.isUnknown()) {
            value = -1.213494232421553E07;
        }
        else if (concentration.isZero()) {
            value = 0.0;
        }
        else {
            switch (unit) {
                case MMOL_PER_LITRE:
                    value = concentration.getMillimolar();
                    break;
                case MICROMOL_PER_LITRE:
                    value = concentration.getMicromolar();
                    break;
                case MG_PER_DLITRE:
                    final BaseCompound c = LibraryDatabase.getLibrary().getCompound(compound);
                    final Scale scale = c != null ? MetaCompoundRegistry.getById(c.getMetaCompoundId()).getScale() : Scale.UNKNOWN;
                    // Converting to mg/dL needs the meta compound's scale. Without it, whether
                    // from a missing library entry or an unknown scale, the marker value is
                    // returned, and updateWarnings adds the matching molecular-weight warning.
                    value = scale.isUnknown() ? -1.213494232421553E07 : concentration.getMilligramsPerDecilitre(scale);
                    break;
                // Any other unit leaves value at its initial 0.0.
                default:
                    break;
            }
        }
        return value;
    }


    /**
     * Retrieves (or initializes, if needed) the table row corresponding to the provided compound.
     * @param compound Compound to retrieve the row for
     * @return Specific row requested.
     */
    protected final CompoundTableRow rowFor(final Compound compound) {
        // All rows come from the superclass row store, which builds them through newRow. Because
        // newRow always returns a CompoundTableRow, this cast holds.
        return (CompoundTableRow)super.getRow(compound);
    }


    /**
     * Creates a new row for the provided compound.
     *
     * @param compound Compound for which a row needs to be established.
     * @return The new row for the compound.
     */
    protected final CompoundTableRow createRow(final Compound compound) {
        return new CompoundTableRow(compound);
    }


    /**
     * Creates a new row for the provided compound.
     * @param compound Compound to build the row for.
     * @return Row instance.
     */
    @Override
    protected BaseTableModel.Row newRow(final Compound compound) {
        return createRow(compound);
    }


    /**
     * Retrieves (or initializes, if necessary) the table row corresponding to the provided compound.
     * @param compound Compound to retrieve the row for
     * @return Specific row requested.
     */
    @Override
    protected BaseTableModel.Row getRow(final Compound compound) {
        return rowFor(compound);
    }




    /**
     * Informational indicator showing the time stamp of the compound returned
     * by the channel map for a row's compound.
     */
    private static final class UpdatedCompoundWarning extends PrioritizedIndicator {
        /**
         * This formatter is shared by every warning instance. SimpleDateFormat is not thread-safe,
         * so all formatting is assumed to run on one thread.
         */
        private static final DateFormat dateFormat;
        static {
            final String key = "platform.compoundtable.dateformat";
            final String format = Preferences.getString(key);
            DateFormat temp;
            // The sentinel preference value selects the built-in format. Any other value is tried
            // as a pattern, and the built-in format is used again if the pattern is rejected.
            if (!"** use hardcoded default **".equals(format)) {
                try {
                    temp = new SimpleDateFormat(format);
                }
                catch (final Throwable t) {
                    Log.print("Warning: bad date format: " + format);
                    temp = new SimpleDateFormat(CommonMessages.cmpTableDateFormat$);
                }
            }
            else {
                temp = new SimpleDateFormat(CommonMessages.cmpTableDateFormat$);
            }
            dateFormat = temp;
        }


        /**
         * Constructor.
         *
         */
        public UpdatedCompoundWarning(final Compound compound) {
            super(new StatusMessage(formatMessage(compound), StatusLevel.INFO), 70, null);
        }


        private static String formatMessage(final Compound compound) {
            return Messages.printf(Messages.cmpTableUpdatedCompoundWarningText$,
                                                  dateFormat.format(new Date(compound.getTimestamp())));
        }
    }
}

package bratenia.ccma.autofit;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.library.compound.key.CompoundKey;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.legacyuuid.BaseCompound;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.fit.steps.AutoFit;
import bratenia.ccma.core.values.Cluster;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.cache.CompoundCache;
import bratenia.ccma.cache.ConcentrationSolver;
import bratenia.utils.events.FxThreads;
import bratenia.utils.gauge.CancelToken;
import bratenia.utils.gauge.Gauge;
import bratenia.utils.gauge.ScaledGauge;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * Computes autofit results for a set of compounds and writes them to a ChannelMap.
 * Computing runs from a background thread; committing runs on FX.
 */
final class AutofitSolver {

    /**
     * Lock down the constructor.
     */
    private AutofitSolver() {
        throw new UnsupportedOperationException();
    }




    /* ************************************
     * PUBLIC ENTRYPOINTS
     *
     * computeMap populates a map, but does not interact with a ChannelMap.
     * ************************************ */

    static Map computeMap(Set selection, SpectralAxis axis,
                                            AutofitTask.AutofitOptions options) {

        Preconditions.checkNotNull(axis);
        Preconditions.checkNotNull(selection);
        Preconditions.checkArgument(!selection.isEmpty());
        if (options == null) {
            options = new AutofitTask.AutofitOptions();
        }

        final Map map = Maps.newHashMap();

        // Share of the progress given to loading compounds; smaller when a cache is available.
        double share = options.getCache()==null ? 0.75 : 0.05;
        final CancelToken cancelToken = options.getCancelToken();
        final Gauge gauge = options.getGauge();
        final Gauge progress = new ScaledGauge(gauge, share);

        final double[] t = axis.getPoints();
        // The fit works on a copy of the axis, and its points are cloned, so the baseline and
        // filter subtraction never change the caller's data.
        SpectralAxis specAxis = new SpectralAxis(axis);

        if (t == null) {
            specAxis.reset(false, true);
        } else {
            specAxis.setPoints(t.clone());
        }
        
        // Load the compounds of the selection:
        Set cpdSet = new HashSet<>();
        int i = 0;
        for (CompoundKey select : (Set<CompoundKey>) selection) {
            Compound cpd = lookupCpd(select, options);
            // Compounds that cannot be resolved are skipped silently, so the result may hold fewer
            // keys than the selection.
            if (cpd != null) {
                cpd.setAxis(specAxis);
                attachGroup(cpd, options);
                cpdSet.add(cpd);
            }

            // Report after this item so that we're at 100% when the cache is full:
            progress.setValue((double)++i / selection.size());
            if(cancelToken.isCancelled()) {
                // On cancel the loaded set is dropped so no fit runs on a partial selection.
                cpdSet.clear();
                break;
            }
        }

        subtractBaseline(specAxis, options);

        // Fit all loaded compounds together:
        if (! cancelToken.isCancelled()) {
            Map result = bratenia.ccma.fit.steps.AutofitSolver.autofitAll(cpdSet, specAxis,
                    new ScaledGauge(gauge, 1.0 - share), cancelToken);

            for (CompoundKey selCpd : (Set<CompoundKey>) result.keySet()) {
                AutoFit liveCpd = (AutoFit) result.get(selCpd);
                // Unfit compounds are left out of the map, so callers read an empty map as nothing
                // fitted.
                if (!liveCpd.isUnfit()) {
                    // Vector layout: slot 0 is the concentration, slot j+1 is cluster j; a null
                    // slot means that value is left unchanged on commit.
                    final Object[] writeVec = new Object[liveCpd.clusterCount() + 1];
                    writeVec[0] = (liveCpd.getConcentration() == null) ? null
                            : Concentration.of(liveCpd.getConcentration().getValue(), // copy
                            true);
                    for (int j = 0; j < liveCpd.clusterCount(); j++) {
                        final Cluster cls = liveCpd.getCluster(j);
                        writeVec[j + 1] = (cls == null) ? null
                                : Cluster.of(cls.getValue(), true);
                    }

                    if (writeVec != null) {
                        map.put(selCpd, writeVec);
                    }
                }

                // Log the fit details when only one compound is fitted:
                if (cpdSet.size() == 1) {
                    // Fit details are logged only for a single compound, to keep multi-compound
                    // runs from flooding the log.
                    Log.log(liveCpd.describe(true));
                }
            }
        }

        // (else return empty)
        if (cancelToken.isCancelled()) {
            // A cancel during the fit also discards the results, so cancelled runs always return
            // an empty map.
            map.clear();
        }

        return map;
    }


    /*
     * Writes the results to the channel map and returns the previous values, per compound.
     * Pre: Compound key list length matches value vec length.
     */
    static Map commitAll(Map vectorMap, ChannelMap cMap) {
        Preconditions.checkNotNull(cMap);
        Map map = Maps.newHashMap();

        if (vectorMap.size() > 1) {
            // With several compounds the map is batched so listeners see one update; batch mode is
            // turned off in the finally even if it was never turned on.
            cMap.setBatchMode(AutofitTask.class.getName(), true); //lock
        }
        try {
            for (Map.Entry entry : (Set<Map.Entry>) vectorMap.entrySet()) {
                if (entry != null) {
                    CompoundKey cpd = (CompoundKey) entry.getKey();
                    Object[] writeVec = (Object[]) entry.getValue();

                    writeVec = writeVec(writeVec, cpd, cMap);
                    assert writeVec != null && cpd != null;
                    // The stored vector holds the values before the write, which is what the undo
                    // task writes back.
                    map.put(cpd, writeVec); // previous values, for undo
                }
            }
        } finally {
            cMap.setBatchMode(AutofitTask.class.getName(), false);
        }

        return map;
    }

    /*
     * Pre: on FX.
     */
    private static Object[] writeVec(Object[] writeVec, CompoundKey cpd, ChannelMap cMap) {

        Preconditions.checkNotNull(cMap);
        Preconditions.checkNotNull(writeVec);
        Preconditions.checkNotNull(cpd);
        FxThreads.checkFxThread(true);

        BaseCompound baseCpd = LibraryDatabase.getBaseCatalog().find(cpd);
        assert baseCpd != null;
        Preconditions.checkArgument(writeVec.length >= 1);

        // Get the snapshot *BEFORE* any mutation:
        final Object[] backup;
        final int len = writeVec.length - 1;
        backup = new Object[len + 1];
        {
            backup[0] = cMap.getConcentration(cpd); // snapshot to undo
            for (int i = 0; i < len; i++) {
                bratenia.ccma.core.data.compound.ref.Cluster cls = new bratenia.ccma.core.data.compound.ref.Cluster(cpd, i);
                backup[i + 1] = cMap.getCluster(cls);
            }
        }

        {
            // Null slots are not written, but their old values are still in the backup, so an undo
            // writes them back unchanged.
            if (writeVec[0] != null) {
                cMap.setConcentration(cpd, ((Concentration) writeVec[0]));
            }

            for (int i = 0; i < len; i++) {
                if (writeVec[i + 1] != null) {
                    bratenia.ccma.core.data.compound.ref.Cluster cls = new bratenia.ccma.core.data.compound.ref.Cluster(cpd, i);
                    cMap.setCluster(cls, ((Cluster) writeVec[i + 1]));
                }
            }
        }

        return backup;
    }





    /* ************************************
     * PRIVATE METHODS
     *
     * These do the book-keeping on the data objects during an autofit.
     * ************************************ */




    /*
     * Resolve a CPD identity, by looking first in the cache,
     * then in the overrides, then in the library.  If it isn't present,
     * return null.
     *
     * A null identity will result in a null return.
     */
    private static Compound lookupCpd(CompoundKey select, AutofitTask.AutofitOptions options) {
        Compound cpdMSC = null;

        if (select != null) {
            LibraryDatabase library = LibraryDatabase.perform();
            final Map overrides = options.getOverrides();
            final CompoundCache cache = options.getCache();


            // The cache is checked first; its entry is copied because the fit sets an axis and
            // channel map on the compound.
            if (cpdMSC == null && cache != null) {
                cpdMSC = cache.getEntry(select);
                if (cpdMSC != null) {
                    //  Copy so the cached instance isn't modified:
                    cpdMSC = new Compound(cpdMSC);
                }
            }
            if (cpdMSC == null && overrides != null && overrides.containsKey(select)) {
                cpdMSC = (Compound) overrides.get(select);
            }
            if (cpdMSC == null && library.hasCompound(select)) {

                cpdMSC = library.loadCompound(select);
                if (cpdMSC != null && overrides != null) {
                    // Library loads are added to the overrides map, so later lookups in the same
                    // run reuse them instead of loading again.
                    overrides.put(select, cpdMSC);
                }
            }
        }

        return cpdMSC;
    }



    /**
     * This routine:
     *    1) subtracts the baseline array (if present).
     *    2) assembles CPD objects for the non-empty concentrations of the filter (if present),
     *       and subtracts their signal as well.
     *
     * @param specAxis to update
     * @param options for baseline and filter
     */
    private static void subtractBaseline(SpectralAxis specAxis, AutofitTask.AutofitOptions options) {
        final double[] pts = specAxis.getPoints();
        final double[] blns = options.getBaseline();

        if (blns != null) {
            assert pts.length == blns.length;
            for (int i = 0; i < pts.length; i++) {
                // The points array is from the copied axis, so this changes only the fit's own
                // data.
                pts[i] -= blns[i];
            }
        }

        ChannelMap lineMap = options.getFilter();
        if (lineMap != null) {
            final Set cpdSet = new HashSet<>();

            // Populate the baseline:
            lineMap.forEachConcentration((BiConsumer<CompoundKey, Concentration>) (cpd, conc) -> {
                // Only compounds with a non-empty concentration add signal; they are modelled with
                // the filter channel map so their fitted values are used.
                if (! lineMap.getConcentration(cpd).isEmpty()) {
                    Compound cpdMSC = lookupCpd(cpd, options);
                    if (cpdMSC != null) {
                        cpdMSC.setAxis(specAxis);
                        cpdMSC.setChannelMap(lineMap);
                        cpdSet.add(cpdMSC);
                    }
                }
            });

            // Subtract the signal of those compounds:
            ConcentrationSolver clearLnS = new ConcentrationSolver(specAxis, true);
            clearLnS.updateFromDetections(cpdSet);
            double[] otherLinesTotl = clearLnS.getTotals();

            for (int i = 0; i < pts.length; i++) {
                pts[i] -= otherLinesTotl[i];
            }
        }
    }



    /*
     * Attach the line filter to the compound.
     */
    private static void attachGroup(Compound cpd, AutofitTask.AutofitOptions options) {

        // The filter may be null; it's attached either way.
        final ChannelMap lineMap = options.getLineFilter();
        // Setting null here also clears any channel map the compound had from the cache copy.
        cpd.setChannelMap(lineMap);
    }
}

package bratenia.ccma.export.cache;

import static bratenia.ccma.profiler.Messages.*;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;

import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.compound.AnalysisMethod;
import bratenia.ccma.core.model.compound.CompoundModel;
import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.legacyuuid.BaseCompound;
import bratenia.ccma.legacyuuid.CompoundLibrary;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.metacompound.MetaCompoundRegistry;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.baseline.PeakFilter;
import bratenia.ccma.core.ui.text.format.ConcentrationFormat;
import bratenia.ccma.core.units.ConcUnit;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.ConcentrationResult;
import bratenia.ccma.core.units.Scale;
import bratenia.ccma.cache.ConcentrationSolver;
import bratenia.ccma.export.batch.BatchExportSettings;
import bratenia.ccma.export.batch.BatchExportSettings.ExportType;
import bratenia.ccma.export.batch.BatchExportSettings.SpectrumInfo;
import bratenia.utils.ColorUtil;
import bratenia.utils.TextUtils;
import bratenia.utils.events.BackgroundTask;
import bratenia.utils.events.FxThreads;
import bratenia.utils.files.FileUtils;
import bratenia.utils.range.Range;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javafx.scene.paint.Color;

/**
 * A class to represent a lookup table of profiler spectrum meta-data used for batch export.
 * <p>
 * The rows of the table are keyed by compound uuid.
 * <p>
 * Thread notes:
 * <p>
 * This class and its members is NOT thread safe and should be constructed off the UI thread.
 */
class ProfilerExportTable implements SpectrumData {

    //============================================ Static Fields ===========================================

    /**
     *  Text label corresponding to unknown data in a cell of the table. Note this is not the basic concept,
     *  of "unknown", but a label to be embedded in the string representing the unknown data.
     */
    protected static final String unknownText = Preferences.getString("profiler.batchexport.unknownstring");

    /**
     * Text representing a blank cell for undefined or unknown concentrations for a given profile.
     */
    private static final String concentrationPlaceholder = unknownText;

    /**
     * Text representing a blank cell for undefined or unknown areas for a given profile.
     */
    private static final String areaPlaceholder = unknownText;

    /**
     * Select color as a hex string
     */
    private static final String selectColor = ColorUtil.toHex(Preferences.getColor("profiler.color.selectline"));

    /**
     * Yes value
     */
    private static final String yesText = exportPDataYesValue$;

    /**
     * No value
     */
    private static final String noText = exportPDataNoValue$;

    /**
     * Label used when a compound is not transformed (name)
     */
    private static final String notTransformedText = cmpTableNotTransformedCellText$;

    /**
     * Number formatter for concentration exports
     */
    private static final ConcentrationFormat mmolFormatter = new ConcentrationFormat(ConcUnit.MMOL_PER_LITRE);

    /**
     * Number formatter for area exports
     */
    private static final ConcentrationFormat massFormatter = new ConcentrationFormat(ConcentrationResult.class);

    //========================================== Non-Static Fields =========================================

    private final Path path;
    /**
     * Selects which value is written into each row's text cell.
     */
    private final BatchExportSettings.ExportType columnKind;

    /**
     * Formatted spectrum information values.
     */
    private final Map<SpectrumInfo, String> formattedValues;

    /**
     * Cell text of the table rows, keyed by compound uuid.
     */
    private final Map<UUID, String> textValues;
    private final Map<UUID, String> colorValues;
    private final Map<UUID, Compound> compoundsByUuid;

    /**
     * Constructs a new set of cached export data from the given data sources.
     * @param exportPath the file path.
     * @param column kind specifies that data should be used to generate text to be used in a batch export
     *     spreadsheet.
     * @param spectrumAxis spectrum axis from which to derive single cell data. Must not be {@code null}.
     * @param filterConcentrations Filter concentrations based on analysis method
     * @param channelMap mp data containing compound and concentration information
     */
    public ProfilerExportTable(
        Path exportPath,
        ExportType column,
        boolean filterConcentrations,
        SpectralAxis spectrumAxis,
        ChannelMap channelMap
    ) {
        // Must run off the FX thread, because the constructor does library lookups and area
        // solving.
        FxThreads.assertFxThread(false);
        if (
                channelMap == null
                || spectrumAxis == null
                || column == null
                || exportPath == null
                || TextUtils.isBlank(FileUtils.getFileNameOrSelf(exportPath).toString())
           ) {
            throw new IllegalArgumentException();
        }

        path = exportPath;

        formattedValues = Maps.newHashMap();
        textValues = Maps.newHashMap();
        colorValues = Maps.newHashMap();
        compoundsByUuid = Maps.newHashMap();
        columnKind = column;
        // Frequency data is computed on demand before any cell that may need it.
        if (spectrumAxis.getFreqData() == null) {
            spectrumAxis.updateDataArrays(false, true);
        }
        // Cells are filled before the spectrum info. populateCells asserts that the maps start
        // empty.
        populateCells(spectrumAxis, channelMap, filterConcentrations);
        for (SpectrumInfo info : SpectrumInfo.values()) {
            String value = unknownText;
            switch (info) {
                case PH:
                    value = spectrumAxis.getPh().getLabel();
                    break;
                case MAGNET_FREQ:
                    value = AppDefaults.DecimalFormats.get().format(spectrumAxis.getMagnetFreq());
                    break;
                case CSI:
                    value = spectrumAxis.getCalibPeak().getName();
                    break;
                case TRANSIENTS:
                    int transients = spectrumAxis.getNumTransients();
                    // The value -5001 keeps the unknown text. Every other count is written as an
                    // integer.
                    value = transients != -5001 ? Integer.toString(transients) : value;
                    break;
                case PULSE_SEQ:
                    value = spectrumAxis.getPulseSequence();
                    break;
                case COMMENT:
                    value = spectrumAxis.getComment();
                    break;
            }
            formattedValues.put(info, value);
        }
    }

    //========================================== Public =====================================================

    public Path getPath() {
        return path;
    }

    /**
     * Return the equivalent formatted data value obtained from the spectrum. Table is expected to return a non-null
     * string for any argument.
     * @param info info item.
     * @return the value.
     */
    public String getValue(SpectrumInfo info) {
        String value = formattedValues.get(info);
        // Info items without a value fall back to the unknown text, so this method never returns
        // null.
        return value == null ? unknownText : value;
    }

    /**
     * Unique identifiers for all cell rows in table.
     * @return identifiers; unmodifiable.
     */
    public Set<UUID> getUuids() {
        return Collections.unmodifiableSet(textValues.keySet());
    }

    @Override
    public Set<UUID> getCompoundIds() {
        return getUuids();
    }

    @Override
    public Compound getCompound(UUID compoundId) {
        return findCompound(compoundId);
    }

    /**
     * Text of the cell for the given row.
     * @param uuid row identifier (should not be used for color)
     * @return text as string
     */
    public String getText(UUID uuid) {
        // A compound absent from the table gets the column's default cell, not null.
        String text = textValues.get(uuid);
        if (text == null) {
            switch (columnKind) {
                case CONCENTRATIONS_MM:
                case CONCENTRATIONS_UM:
                case CONCENTRATIONS_MGDL:
                    text = concentrationPlaceholder;
                    break;
                case AREAS:
                    text = areaPlaceholder;
                    break;
                case COLORS:
                    text = selectColor;
                    break;
                case MATCHED_CLUSTERS:
                    text = "0";
                    break;
                case PINNED_STATUS:
                case STARRED_STATUS:
                    text = noText;
                    break;
                case TRANSFORM_STATUS:
                    text = notTransformedText;
            }
        }

        assert text != null;
        return text;
    }

    /**
     * Color of the given row.
     * @param uuid identifier of the compound you would like the color of
     * @return a hex color
     */
    public String getColor(UUID uuid) {
        String color = colorValues.get(uuid);
        if (color == null) {
            color = selectColor;
        }

        return color;
    }

    //============================================ Helpers =================================================

    /**
     * Populates the cell representing concentrations, areas, or color data.
     * @param spectrumAxis spectrum from which to get metadata.
     * @param channelMap concentration data for the compounds contained in the spectrum
     * @param filterConcentrations Filter concentrations based on analysis method
     */
    private void populateCells(SpectralAxis spectrumAxis, ChannelMap channelMap, boolean filterConcentrations) {
        // Only valid on a fresh table. Calling it twice would trip the duplicate-key assertion
        // below.
        assert textValues.isEmpty()
            && compoundsByUuid.isEmpty()
            && columnKind != null;

        if (
                spectrumAxis == null
                || channelMap == null
           ) {
            throw new IllegalArgumentException();
        }

        // Concentration unit for the selected column.
        ConcentrationSolver solver = null;
        ConcUnit concUnit = null;
        // Only the concentration columns need a unit. All other kinds leave it null.
        switch (columnKind) {
            case CONCENTRATIONS_MM:
                concUnit = ConcUnit.MMOL_PER_LITRE;
                break;
            case CONCENTRATIONS_UM:
                concUnit = ConcUnit.MICROMOL_PER_LITRE;
                break;
            case CONCENTRATIONS_MGDL:
                concUnit = ConcUnit.MG_PER_DLITRE;
                break;
            case AREAS:
            case COLORS:
            case MATCHED_CLUSTERS:
                concUnit = null;
                break;
            case PINNED_STATUS:
            case STARRED_STATUS:
                concUnit = null;
                break;
            case TRANSFORM_STATUS:
                concUnit = null;
        }

        // Rows are keyed by UUID, so duplicates are removed first. The original map is still used
        // for per-compound values.
        final ChannelMap dedupedMp = dedupeCompounds(channelMap);

        for (Compound compound : dedupedMp.getCompounds()) {
            final UUID uuid = compound.getUuid();
            assert !textValues.containsKey(uuid);

            String text = null;
            switch (columnKind) {
                case CONCENTRATIONS_MM:
                case CONCENTRATIONS_UM:
                case CONCENTRATIONS_MGDL:
                    text = concentrationText(compound, channelMap, concUnit, filterConcentrations);
                    break;
                case AREAS:
                    // The solver is built lazily, once per table, and only for the AREAS column.
                    solver = solver == null ? (solver = new ConcentrationSolver(spectrumAxis, channelMap, true))
                        : solver;
                    text = areaText(compound, channelMap, solver, filterConcentrations);
                    break;
                case COLORS:
                    text = colorText(compound, channelMap);
                    break;
                case MATCHED_CLUSTERS:
                    text = peakCountText(compound, channelMap, spectrumAxis);
                    break;
                case PINNED_STATUS:
                    text = pinnedText(compound, channelMap);
                    break;
                case STARRED_STATUS:
                    text = starredText(compound,  channelMap);
                    break;
                case TRANSFORM_STATUS:
                    text = transformText(compound, channelMap, spectrumAxis);
                    break;
            }

            // Every column kind must produce text. A kind missing from the switch fails here.
            checkState(text != null);

            textValues.put(uuid, text);
            // A color is stored for every column kind, not only for COLORS.
            colorValues.put(uuid, colorText(compound, channelMap));
            compoundsByUuid.put(compound.getUuid(), compound);
        }
    }

    /**
     * Creates a string from a concentration on the given spectrum. No attempt is made to detect invalid object states.
     * @param compound the compound for which to generate a text string.
     * @param channelMap concentration data for the compounds contained in the spectrum
     * @param unit the desired unit or generates no unit if the compound has none.
     * @param filterConcentrations Filter concentrations based on analysis method
     * @return a non-blank but possibly empty string suitable for a generated excel cell.
     */
    private static String concentrationText(
        final Compound compound,
        ChannelMap channelMap,
        ConcUnit unit,
        boolean filterConcentrations
    ) {
        // The library lookup runs as a BackgroundTask and its result is awaited. A compound not in
        // the library yields null.
        final BaseCompound baseCompound = new BackgroundTask<BaseCompound>() {
            public BaseCompound lookup() {
                final CompoundLibrary lib = LibraryDatabase.getCompoundLibrary();

                if (lib.containsCompound(compound)) {
                    return lib.getCompound(compound);
                } else {
                    return null;
                }
            }
            @Override
            public BaseCompound compute() {
                return lookup();
            }
        }.execute();

        Scale scale;
        if (baseCompound == null) {
            // There is no library compound in this case
            scale = Scale.NONE;
        } else {
            // Get the scale from the metacompound
            scale = MetaCompoundRegistry.getById(baseCompound.getMetaCompoundId()).getScale();
        }

        // The library method takes precedence. The channel map supplies the method only for
        // compounds outside the library.
        AnalysisMethod method = baseCompound == null ? channelMap.getAnalysisMethod(compound) : baseCompound.getMethod();
        Concentration concentration = channelMap.getConcentration(compound);

        // Only peak-based compounds keep their concentration
        if (method != AnalysisMethod.PEAK_BASED) {
            concentration = Concentration.EMPTY;
        }

        // Conversion to mg/dL needs a scale, so an unset scale exports the unknown text.
        if (scale.isUnset() && unit == ConcUnit.MG_PER_DLITRE) {
            return unknownText;
        } else if (concentration.isMissing()) {
            return unknownText;
        } else if (concentration.isFiltered() && filterConcentrations) {
            return unknownText;
        } else {
            // The formatter is shared and static, so its unit is reset on every call.
            mmolFormatter.setUnit(unit);
            return mmolFormatter.format(concentration.getValue(unit, scale));
        }
    }

    /**
     * Creates a string of concentration area on the given spectrum. No attempt is made to detect invalid object
     * states.
     * @param compound the compound for which to generate a text string.
     * @param solver concentration solver used to get area
     * @param filterConcentrations Filter concentrations based on analysis method
     * @param channelMap concentration data for the compounds contained in the spectrum
     * @return a non-blank but possibly empty string suitable for a generated excel cell.
     */
    private static String areaText(
            Compound compound,
            ChannelMap channelMap,
            ConcentrationSolver solver,
            boolean filterConcentrations
    ) {
        checkArgument(compound != null);
        checkArgument(solver != null);
        checkArgument(channelMap != null);

        final BaseCompound baseCompound = new BackgroundTask<BaseCompound>() {
            public BaseCompound lookup() {
                final CompoundLibrary lib = LibraryDatabase.getCompoundLibrary();

                if (lib.containsCompound(compound)) {
                    return lib.getCompound(compound);
                } else {
                    return null;
                }
            }

            @Override
            public BaseCompound compute() {
                return lookup();
            }
        }.execute();

        ConcentrationResult areaResult;
        // Library no longer contains the compound
        if (baseCompound == null) {
            areaResult = ConcentrationResult.EMPTY;
            // Compound in "deactivated"
        } else if (!channelMap.isIncluded(compound)) {
            areaResult = ConcentrationResult.EMPTY;
        } else {
            // The area is integrated over the full spectral range.
            areaResult = solver.getConcentrationOf(Range.FULL, compound);
        }

        if (areaResult.isMissing()) {
            return unknownText;
        } else if (areaResult.isFiltered() && filterConcentrations) {
            return unknownText;
        } else {
            return massFormatter.format(areaResult.getValue());
        }
    }

    /**
     * Get the number of peaks a compound fits
     * @param compound to find peaks
     * @param channelMap to get filter status
     * @param spectrumAxis to get magnet freq for line width
     * @return number of peaks matched
     */
    private static String peakCountText(Compound compound, ChannelMap channelMap, SpectralAxis spectrumAxis) {
        String displayValue = unknownText;
        LibraryDatabase instance = LibraryDatabase.getInstance();
        // Compounds that are not in the library database keep the unknown text.
        CompoundModel model = instance.hasCompound(compound) ? instance.loadCompound(compound) : null;

        if (model != null) {
            AnalysisMethod method = model.getMethod();
            if (method == AnalysisMethod.PEAK_BASED) {
                model.attachSpectrum(spectrumAxis);
                model.attachChannels(channelMap);
                int peakCount = PeakFilter.findPeakIndices((bratenia.ccma.compound.Compound) model, spectrumAxis).size();
                displayValue = Integer.toString(peakCount);
            } else {
                // never used on PBA compounds
                displayValue = unknownText;
            }
        }
        assert displayValue != null;
        return displayValue;
    }

    /**
     * Get the transform status of a compound
     * @param compound to check
     * @param channelMap to get filter status
     * @return transform status text
     */
    private static String transformText(Compound compound, ChannelMap channelMap, SpectralAxis spectrumAxis) {
        String displayValue = unknownText;
        LibraryDatabase instance = LibraryDatabase.getInstance();
        CompoundModel model = instance.hasCompound(compound) ? instance.loadCompound(compound) : null;

        if (model != null) {
            model.attachSpectrum(spectrumAxis);
            model.attachChannels(channelMap);
            // Zero means not transformed, positive means in bounds and negative means out of
            // bounds.
            int direction = model.getTransformDirection();
            if (direction == 0) {
                displayValue = cmpTableNotTransformedCellText$;
            } else if (direction > 0) {
                displayValue = cmpTableTransformedInBoundsCellText$;
            } else if (direction < 0) {
                displayValue = cmpTableTransformedOutBoundsCellText$;
            }
        }
        assert displayValue != null;
        return displayValue;
    }

    /**
     * generate representative string for starred
     * @param compound to check if starred
     * @param channelMap to get status
     * @return string representation
     */
    private static String starredText(Compound compound, ChannelMap channelMap) {
        String textValue = noText;
        if (channelMap.getStatus(compound).isStarred()) {
            textValue = yesText;
        }
        return textValue;
    }

    /**
     * generate representative string for pinned
     * @param compound to check if pinned
     * @param channelMap to get status
     * @return string representation
     */
    private static String pinnedText(Compound compound, ChannelMap channelMap) {
        String textValue = noText;
        if (channelMap.getStatus(compound).isPinned()) {
            textValue = yesText;
        }
        return textValue;
    }

    /**
     * generate representative string for color
     * @param compound to get the color of
     * @param mp to get status
     * @return string representation
     */
    private static String colorText(Compound compound, ChannelMap mp) {
        // A compound with no color falls back to the select color.
        String textValue = selectColor;
        Color color = mp.getStatus(compound).getColor();
        if (color != null) {
            textValue = ColorUtil.toHex(color);
        }
        return textValue;
    }

    /**
     * Returns a copy of the given mp with duplicate compounds removed, choosing either the duplicate with the
     * greatest concentration or, on a tie, the one with the greatest compound key.
     */
    protected static ChannelMap dedupeCompounds(ChannelMap channelMap) {
        final Map<UUID, Compound> compoundsById = Maps.newHashMap();
        final Set<Compound> compoundsToBeRemoved = Sets.newHashSet();
        for (Compound compound : channelMap.getCompounds()) {
            final UUID compoundId = compound.getUuid();
            if (compoundsById.containsKey(compoundId)) {
                Compound origCompound = compoundsById.get(compoundId);
                Concentration newConcentration = channelMap.getConcentration(compound);
                double newValue = newConcentration.isMissing() ? -1 : newConcentration.getValue();
                Concentration keptConcentration = channelMap.getConcentration(origCompound);
                double keptValue = keptConcentration.isMissing() ? -1 : keptConcentration.getValue();
                if (newValue > keptValue) {
                    // Keep the new compound
                    compoundsToBeRemoved.add(origCompound);
                    compoundsById.put(compoundId, compound);
                } else if (keptValue > newValue) {
                    // Keep the existing compound
                    compoundsToBeRemoved.add(compound);
                } else {
                    // Concentrations equal; keep the compound with the greater compound key
                    long compoundKey = compound.getVersion();
                    long existingKey = origCompound.getVersion();
                    if (compoundKey > existingKey) {
                        // Keep the new compound
                        compoundsToBeRemoved.add(origCompound);
                        compoundsById.put(compoundId, compound);
                    } else if (existingKey > compoundKey) {
                        // Keep the existing compound
                        compoundsToBeRemoved.add(compound);
                    } else {
                        // Two entries with the same UUID and the same compound key cannot be
                        // ordered, so this is treated as corrupt input.
                        throw new RuntimeException("duplicate compoundkeys in mp??");
                    }
                }
            } else {
                compoundsById.put(compoundId, compound);
            }
        }
        // The input map is left untouched. Removals are applied to a copy.
        final ChannelMap copy = new ChannelMap(channelMap);
        for (Compound theCompound : compoundsToBeRemoved) {
            copy.removeCompound(theCompound);
        }
        return copy;
    }

    /**
     * Gets the compound associated with the given uuid used to construct this table, if possible.
     * @param compoundId the compound identifier.
     * @return the compound or {@code null} if none available.
     */
    protected Compound findCompound(UUID compoundId) {
        if (
            compoundId != null
            && compoundsByUuid.containsKey(compoundId)
        ) {
            return compoundsByUuid.get(compoundId);
        } else {
            return null;
        }
    }
}

/*
 * Holds the editable state of a spectrum-binning configuration: files, binning method, bin sizing
 * and range, compound set, excluded regions, target line, normalization, output directory and
 * custom bins. Each setter checks its argument on the calling thread, then hands the write to
 * FxThreads.runOnFxThread, where the field is replaced and one ConfigProperty change is fired only
 * if the new value differs. applySettings and buildSettings convert to and from BinningSettings,
 * and only the fields of the current method are carried across. getSummary renders the same state
 * as aligned text.
 */
package bratenia.ccma.binning.wizard;

import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.binning.file.BinningSettings;
import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.ui.step.BaseSettings;
import bratenia.ccma.binning2.Bin;
import bratenia.utils.ObjectUtils;
import bratenia.utils.events.BackgroundTask;
import bratenia.utils.events.FxThreads;
import bratenia.utils.range.Range;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Binning configuration, encapsulating all settings required to bin a spectrum.
 */
public final class BinningConfig extends BaseSettings {

    /**
     * Initial binning range, in ppm as getSummary labels it; with the default bin size of 0.04,
     * countBins gives 250 bins.
     */
    public static final Range defaultBinRange = new Range(0.0, 10.0);

    /**
     * Selects which fields applySettings copies, which BinningSettings factory buildSettings calls
     * and which lines getSummary prints.
     */
    public static enum BinningMethod {
        STANDARD, TARGETED, CUSTOM;
    }

    public static enum TargetLine {
        SPECTRUM(1000),
        SUBTRACTION(2000);

        /**
         * Stable numeric key written by toUidString and matched by fromUid, so it does not depend
         * on the constant's name or order.
         */
        private final int uid;

        private TargetLine(int uid) {
            this.uid = uid;
        }

        public String toUidString() {
            return Integer.toString(this.uid);
        }

        /**
         * Returns null in three cases: text that is not an integer (logged with its cause, uid
         * stays -1), a negative number (silently), or an unmatched non-negative number (logged).
         * For example "2000" gives SUBTRACTION, "3000" gives null with a warning, and "abc" gives
         * null.
         */
        public static TargetLine fromUid(String uidStr) {
            TargetLine result = null;

            int uid = -1;
            try {
                uid = Integer.parseInt(uidStr);
            } catch (NumberFormatException e) {
                Log.logWithCause("WARNING: unable to parse target line:", e);
            }

            // The -1 sentinel skips the search, so an unparseable string logs only the parse
            // warning.
            if (uid >= 0) {
                for (TargetLine type : TargetLine.values()) {
                    if (type.uid == uid) {
                        result = type;
                        break;
                    }
                }

                if (result == null) {
                    Log.log("WARNING: no parseable target line exists for uid: " + uid);
                }
            }

            return result;
        }
    }

    public static enum Normalization {
        STANDARDIZED_AREA(100),
        TOTAL_AREA(200);

        private final int uid;

        private Normalization(int id) {
            this.uid = id;
        }

        public String toUidString() {
            return Integer.toString(this.uid);
        }

        /**
         * Same rules as TargetLine.fromUid: "100" gives STANDARDIZED_AREA, "200" gives TOTAL_AREA,
         * and anything else gives null.
         */
        public static Normalization fromUid(String uidStr) {
            Normalization result = null;

            int uid = -1;
            try {
                uid = Integer.parseInt(uidStr);
            } catch (NumberFormatException e) {
                Log.logWithCause("WARNING: unable to parse normalization:", e);
            }

            if (uid >= 0) {
                for (Normalization type : Normalization.values()) {
                    if (type.uid == uid) {
                        result = type;
                        break;
                    }
                }

                if (result == null) {
                    Log.log("WARNING: no parseable normalization exists for uid: " + uid);
                }
            }

            return result;
        }
    }

    /**
     * List of property values that when changed can be distinctly observed.
     */
    public static enum ConfigProperty {
        /**
         * Each setter below fires exactly one of these constants, and only when its stored value
         * actually changes.
         */
        SOURCE_FILES,
        CNX_FILES,
        METHOD,
        TARGET_LINE,
        SIZE_BINS,
        IS_NUMBER_OF_BINS,
        BINNING_RANGE,
        COMPOUND_SET,
        DARK_REGIONS,
        NORMALIZATION,
        BIN_LABEL_TYPE,
        BIN_ORDER,
        OUTPUT_DIR,
        CUSTOM_BIN_FILE,
        CUSTOM_BINS,
        IMPORT_CONFIG;
    }

    //
    // Maximum range availale for Binning.
    //

    public static final Range maxBinRange = AppDefaults.fullRange;

    //
    // Actual state of the configuration (excluding Source Selection).
    //

    private Path[] sourceFiles = new Path[0];
    /**
     * Stored and returned by reference; setCnxFiles keeps the caller's set itself, not a copy.
     */
    private Set<Path> cnxFiles = Sets.newHashSet();
    private BinningMethod method = BinningMethod.STANDARD;
    private TargetLine targetLine = TargetLine.SPECTRUM;
    /**
     * Bin width in the same units as binningRange; countBins divides the range width by it.
     */
    private double sizeOfBins = 0.04d;
    private boolean isNumberOfBins = false;
    private Range binningRange = defaultBinRange;
    private UUID compoundSetId;
    /**
     * Default excluded regions are taken from ExcludeRegionsStep.
     */
    private Range[] darkRegions = ExcludeRegionsStep.defaultRegions;
    private Normalization normalization = Normalization.STANDARDIZED_AREA;
    private Path outputDir;
    private Path customBinFile = null;
    /**
     * Replaced only through setCustomBins, which stores an immutable copy.
     */
    private List<Bin> customBins = Collections.emptyList();
    private boolean importConfig = false;

    /**
     * Package-private, so instances are created within the wizard package.
     */
    BinningConfig() { }

    /**
     * Builds a throwaway instance only to read its field defaults, then routes each one through
     * its setter, so listeners see change events only for fields that differed from their
     * defaults.
     */
    public void reset() {
        BinningConfig copy = new BinningConfig();
        setSourceFiles(copy.sourceFiles);
        setCnxFiles(copy.cnxFiles);
        setMethod(copy.method);
        setTargetLine(copy.targetLine);
        setIsNumberOfBins(copy.isNumberOfBins);
        setSizeOfBins(copy.sizeOfBins);
        setBinningRange(copy.binningRange);
        setCompoundSetId(copy.compoundSetId);
        setDarkRegions(copy.darkRegions);
        setNormalization(copy.normalization);
        setOutputDir(copy.outputDir);
        setCustomBinFile(copy.customBinFile);
        setCustomBins(copy.customBins);
        copy.refresh();
        copy = null;
    }

    @Override
    public void refresh() {
        super.refresh();
    }

    @Override
    public String getSummary() {
        String config =
                  "         Output Dir:       " + getOutputDir()
                + "\n     # Binned Files:       " + getCnxFiles().size();

        //
        // Binning Type
        //

        config += "\n     Binning Method:       " + getMethod();
        // Each of the three methods prints its own lines; the final else branch handles CUSTOM.
        if (getMethod() == BinningMethod.TARGETED) {
            // The compound set is looked up by id through LibraryDatabase inside a BackgroundTask,
            // and the value returned by execute is used directly for its name.
            CompoundSet compoundSet = new BackgroundTask<CompoundSet>() {
                @Override
                public CompoundSet compute() {
                    return LibraryDatabase.getInstance().loadCompoundSet(getCompoundSetId());
                }
            }.execute();

            config += "\n       Compound Set:       " + compoundSet.getName();
        } else if (getMethod() == BinningMethod.STANDARD) {
            // The bin count is computed from the current range and size by countBins, not stored.
            config += "\n      Binning Range:       " + getBinningRange().getStart() + " - " + getBinningRange().getEnd() + " ppm"
                    + "\n       Size of Bins:       " + getSizeOfBins()
                    + "\n     Number of Bins:       " + countBins();
        } else {
            config += "\n   Custom Bins File:       " + getCustomBinFile()
                    + "\n   # of Custom Bins:       " + getCustomBins().size();
        }

        //
        // Exclude Regions
        //

        config += "\n   Excluded Regions:       ";
        // An empty array prints "none"; each region is otherwise followed by ", ", including the
        // last.
        if (getDarkRegions().length > 0) {
            for (Range range : getDarkRegions()) {
                config += range.getStart() + "-" + range.getEnd() + " ppm, ";
            }
        } else {
            config += "none";
        }

        //
        // Target Line
        //

        config += "\n        Target Line:       " + getTargetLine();

        //
        // Normalization
        //

        config += "\n      Normalization:       " + getNormalization();

        return config;
    }

    /// Convenience Functions ///

    /**
     * Apply the subset of values from the given settings.
     *
     * NOTE: this method currently assumes the method is already set correctly.
     */
    public void applySettings(BinningSettings settings) {
        setSourceFiles(settings.getSourceFiles());

        // Reads the method field as it stands; fields belonging to the other methods keep their
        // current values.
        switch (method) {
            case STANDARD:
                setSizeOfBins(settings.getSizeOfBins());
                setIsNumberOfBins(settings.getIsNumberOfBins());
                setBinningRange(settings.getBinningRange());
                break;
            case TARGETED:
                setCompoundSetId(settings.getCompoundSetId());
                break;
            case CUSTOM:
                setCustomBinFile(settings.getCustomBinFile());
                break;
        }

        // These three apply regardless of method, because every BinningSettings factory in
        // buildSettings takes them.
        setDarkRegions(settings.getDarkRegions());
        setTargetLine(settings.getTargetLine());
        setNormalization(settings.getNormalization());
    }

    public BinningSettings buildSettings() {
        BinningSettings settings = null;
        // Passes only the fields relevant to the current method; for example, STANDARD ignores
        // compoundSetId and customBinFile.
        switch (method) {
            case STANDARD:
                settings = BinningSettings.forStandard(sizeOfBins, isNumberOfBins, binningRange, darkRegions, targetLine, normalization);
                break;

            case TARGETED:
                settings = BinningSettings.forTargeted(compoundSetId, darkRegions, targetLine, normalization);
                break;

            case CUSTOM:
                settings = BinningSettings.forCustom(customBinFile, darkRegions, targetLine, normalization);
                break;
        }

        // Throws NullPointerException if no case assigned settings.
        Preconditions.checkNotNull(settings);
        return settings;
    }

    /// Getters/Setters ///

    Path[] getSourceFiles() {
        assert(sourceFiles != null);
        // Returns a copy, so callers cannot change the stored array.
        return sourceFiles.clone();
    }

    void setSourceFiles(Path[] sourceFiles) {
        // Null becomes an empty array. The clone is taken on the calling thread, so later changes
        // the caller makes to its array do not reach the deferred write.
        final Path[] newSourceFiles = (sourceFiles == null)
                ? new Path[0]
                : sourceFiles.clone();

        FxThreads.runOnFxThread(() -> {
            // Element-wise comparison, so a new array with the same paths fires no event.
            if (!Arrays.equals(newSourceFiles, this.sourceFiles)) {
                this.sourceFiles = newSourceFiles;
                firePropertyChanged(ConfigProperty.SOURCE_FILES);
            }
        });
    }

    public Set<Path> getCnxFiles() {
        return cnxFiles;
    }

    void setCnxFiles(Set<Path> cnxFiles) {
        // Null is rejected immediately on the calling thread, before anything is deferred; the
        // other non-null setters follow the same pattern.
        if (cnxFiles == null) throw new IllegalArgumentException();

        FxThreads.runOnFxThread(() -> {
            // Set equality ignores order, so the same paths in a different set instance fire no
            // event.
            if (!this.cnxFiles.equals(cnxFiles)) {
                this.cnxFiles = cnxFiles;
                firePropertyChanged(ConfigProperty.CNX_FILES);
            }
        });
    }

    public BinningMethod getMethod() {
        return method;
    }

    void setMethod(BinningMethod method) {
        if (method == null) throw new IllegalArgumentException();

        FxThreads.runOnFxThread(() -> {
            if (this.method != method) {
                this.method = method;
                firePropertyChanged(ConfigProperty.METHOD);
            }
        });
    }

    public TargetLine getTargetLine() {
        return targetLine;
    }

    void setTargetLine(TargetLine targetLine) {
        if (targetLine == null) throw new IllegalArgumentException();

        FxThreads.runOnFxThread(() -> {
            if (this.targetLine != targetLine) {
                this.targetLine = targetLine;
                firePropertyChanged(ConfigProperty.TARGET_LINE);
            }
        });
    }

    public Range[] getDarkRegions() {
        return darkRegions;
    }

    void setDarkRegions(Range[] darkRegions) {
        final Range[] newDarkRegions = (darkRegions == null)
                ? new Range[0]
                : darkRegions.clone();

        FxThreads.runOnFxThread(() -> {
            if (!Arrays.equals(this.darkRegions, newDarkRegions)) {
                this.darkRegions = newDarkRegions;
                firePropertyChanged(ConfigProperty.DARK_REGIONS);
            }
        });
    }

    public Normalization getNormalization() {
        return normalization;
    }

    void setNormalization(Normalization normalization) {
        if (normalization == null) throw new IllegalArgumentException();

        FxThreads.runOnFxThread(() -> {
            if (this.normalization != normalization) {
                this.normalization = normalization;
                firePropertyChanged(ConfigProperty.NORMALIZATION);
            }
        });
    }

    public Path getOutputDir() {
        return outputDir;
    }

    void setOutputDir(Path outputDir) {
        FxThreads.runOnFxThread(() -> {
            // Compared by reference, so a distinct but equal Path still replaces the field and
            // fires OUTPUT_DIR. Null is accepted and is the default.
            if (this.outputDir != outputDir) {
                this.outputDir = outputDir;
                firePropertyChanged(ConfigProperty.OUTPUT_DIR);
            }
        });
    }

    public UUID getCompoundSetId() {
        return compoundSetId;
    }

    void setCompoundSetId(UUID compoundSetId) {
        FxThreads.runOnFxThread(() -> {
           // No null check here, since the compound set id starts out null.
           if (!ObjectUtils.equal(this.compoundSetId, compoundSetId)) {
               this.compoundSetId = compoundSetId;
               firePropertyChanged(ConfigProperty.COMPOUND_SET);
           }
        });
    }

    public Range getBinningRange() {
        return binningRange;
    }

    void setBinningRange(Range binningRange) {
        if (binningRange == null) throw new IllegalArgumentException();

        FxThreads.runOnFxThread(() -> {
            // Compared with Range.equals, so an equal range built separately fires nothing.
            if (!this.binningRange.equals(binningRange)) {
                this.binningRange = binningRange;
                firePropertyChanged(ConfigProperty.BINNING_RANGE);
            }
        });
    }

    public double getSizeOfBins() {
        return sizeOfBins;
    }

    void setSizeOfBins(double sizeOfBins) {
        FxThreads.runOnFxThread(() -> {
            // Exact double comparison: any different value, however close, fires SIZE_BINS.
            if (this.sizeOfBins != sizeOfBins) {
                this.sizeOfBins = sizeOfBins;
                firePropertyChanged(ConfigProperty.SIZE_BINS);
            }
        });
    }

    int countBins() {
        // Going through Double.toString keeps the decimal value as written; for example, 0.04
        // stays exactly 0.04 rather than its binary approximation. A bin size of zero makes
        // divideAndRemainder throw ArithmeticException.
        BigDecimal x = new BigDecimal(Double.toString(sizeOfBins));
        BigDecimal countAndRemainder[] = binningRange.getWidthDecimal().divideAndRemainder(x);
        int count = countAndRemainder[0].intValue();
        BigDecimal p_i = countAndRemainder[1];
        double p = p_i.doubleValue();
        // A remainder of at least 0.0001 adds one partial bin: width 10 with size 0.03 gives 333
        // remainder 0.01, so the result is 334. Smaller remainders are treated as rounding and are
        // dropped.
        if (p >= 0.0001) {
            ++count;
        }

        return count;
    }

    public boolean isNumberOfBins() {
        return isNumberOfBins;
    }

    void setIsNumberOfBins(boolean isNumberOfBins) {
        FxThreads.runOnFxThread(() -> {
            if (this.isNumberOfBins != isNumberOfBins) {
                this.isNumberOfBins = isNumberOfBins;
                firePropertyChanged(ConfigProperty.IS_NUMBER_OF_BINS);
            }
        });
    }

    public Path getCustomBinFile() {
        return customBinFile;
    }

    void setCustomBinFile(Path path) {
        FxThreads.runOnFxThread(() -> {
            if (!ObjectUtils.equal(path, this.customBinFile)) {
                this.customBinFile = path;
                firePropertyChanged(ConfigProperty.CUSTOM_BIN_FILE);
            }
        });
    }

    public List<Bin> getCustomBins() {
        return customBins;
    }

    void setCustomBins(List<Bin> bins) {
        // Null is stored as an empty list, so customBins is never null.
        if (bins == null) {
            bins = Collections.emptyList();
        }

        // Snapshot taken on the calling thread; Guava's copyOf rejects null elements with
        // NullPointerException.
        final List<Bin> saved = ImmutableList.copyOf(bins);
        FxThreads.runOnFxThread(() -> {
            // Element-wise list equality, so the same bins in a new list fire no event.
            if (!ObjectUtils.equal(customBins, saved)) {
                customBins = saved;
                firePropertyChanged(ConfigProperty.CUSTOM_BINS);
            }
        });
    }

    boolean isImportConfig() {
        return importConfig;
    }

    /**
     * Not touched by reset, applySettings or buildSettings; it changes only through this setter.
     */
    void setImportConfig(boolean importConfig) {
        FxThreads.runOnFxThread(() -> {
            if (this.importConfig != importConfig) {
                this.importConfig = importConfig;
                firePropertyChanged(ConfigProperty.IMPORT_CONFIG);
            }
        });
    }

}

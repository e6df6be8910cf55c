/*
 * Holds one saved binning configuration that cannot be changed once made. Each static factory
 * fixes the method and fills only that method's parameters; the fields of the other methods stay
 * null, 0.0 or false. The private constructor requires a method, target line and normalization,
 * and copies the excluded regions so later changes by the caller do not reach the settings.
 * Several getters come in pairs under two names and return the same field.
 */
package bratenia.ccma.binning.file;

import bratenia.ccma.binning.wizard.BinningConfig.BinningMethod;
import bratenia.ccma.binning.wizard.BinningConfig.Normalization;
import bratenia.ccma.binning.wizard.BinningConfig.TargetLine;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The saved part of a binning configuration: the method with its own parameters, the excluded
 * regions, the target line and the normalization. Source files are not saved.
 */
public final class BinningSettings {
    private final BinningMethod method;
    /**
     * Checked positive for standard settings; targeted and custom settings hold 0.0.
     */
    private final double sizeOfBins;
    /**
     * Only standard settings can hold true; targeted and custom settings always hold false.
     */
    private final boolean numberOfBins;
    /**
     * Non-null only for standard settings; the other factories pass null.
     */
    private final Range binningRange;
    /**
     * Non-null only for targeted settings.
     */
    private final UUID compoundSetId;
    /**
     * Non-null only for custom settings.
     */
    private final Path customBinFile;
    /**
     * Never null: empty when no regions were given.
     */
    private final Range[] darkRegions;
    private final TargetLine targetLine;
    private final Normalization normalization;

    private BinningSettings(BinningMethod method, double sizeOfBins, boolean numberOfBins, Range binningRange,
            UUID compoundSetId, Path customBinFile, Range[] darkRegions, TargetLine targetLine,
            Normalization normalization) {
        Preconditions.checkNotNull(method);
        Preconditions.checkNotNull(targetLine);
        Preconditions.checkNotNull(normalization);
        this.method = method;
        this.sizeOfBins = sizeOfBins;
        this.numberOfBins = numberOfBins;
        this.binningRange = binningRange;
        this.compoundSetId = compoundSetId;
        this.customBinFile = customBinFile;
        // A null array becomes an empty one, so the region getters never return null.
        this.darkRegions = darkRegions == null ? new Range[0] : darkRegions.clone();
        this.targetLine = targetLine;
        this.normalization = normalization;
    }

    public static BinningSettings forStandard(double sizeOfBins, boolean numberOfBins, Range binningRange,
            Range[] darkRegions, TargetLine targetLine, Normalization normalization) {
        Preconditions.checkNotNull(binningRange);
        // NaN also fails: NaN > 0.0 is false, so a bin size of NaN or 0.0 throws
        // IllegalArgumentException.
        Preconditions.checkArgument(sizeOfBins > 0.0, "bin size must be positive");
        return new BinningSettings(BinningMethod.STANDARD, sizeOfBins, numberOfBins, binningRange, null, null,
                darkRegions, targetLine, normalization);
    }

    public static BinningSettings forTargeted(UUID compoundSetId, Range[] darkRegions, TargetLine targetLine,
            Normalization normalization) {
        Preconditions.checkNotNull(compoundSetId);
        return new BinningSettings(BinningMethod.TARGETED, 0.0, false, null, compoundSetId, null, darkRegions,
                targetLine, normalization);
    }

    public static BinningSettings forCustom(Path customBinFile, Range[] darkRegions, TargetLine targetLine,
            Normalization normalization) {
        Preconditions.checkNotNull(customBinFile);
        return new BinningSettings(BinningMethod.CUSTOM, 0.0, false, null, null, customBinFile, darkRegions,
                targetLine, normalization);
    }

    public BinningMethod getMethod() {
        return method;
    }

    /**
     * Source files are chosen for each run and never saved, so settings hold none.
     */
    public Path[] getSourceFiles() {
        return new Path[0];
    }

    public double getSizeOfBins() {
        return sizeOfBins;
    }

    /**
     * Boxes the same value as getSizeOfBins, so the result is never null.
     */
    public Double getBinSizePpm() {
        return sizeOfBins;
    }

    public boolean getIsNumberOfBins() {
        return numberOfBins;
    }

    public boolean isSpecifiedByNumberOfBins() {
        return numberOfBins;
    }

    public Range getBinningRange() {
        return binningRange;
    }

    public UUID getCompoundSetId() {
        return compoundSetId;
    }

    /**
     * Same field as getCompoundSetId.
     */
    public UUID getCompoundSetUuid() {
        return compoundSetId;
    }

    public Path getCustomBinFile() {
        return customBinFile;
    }

    /**
     * Same field as getCustomBinFile.
     */
    public Path getBinDefFile() {
        return customBinFile;
    }

    public Range[] getDarkRegions() {
        // Returns a copy, so callers cannot change the held regions through it.
        return darkRegions.clone();
    }

    public List<Range> getExcludeRanges() {
        // A fixed-size list over the held array; adding to it or removing from it throws.
        return Arrays.asList(darkRegions);
    }

    public TargetLine getTargetLine() {
        return targetLine;
    }

    public Normalization getNormalization() {
        return normalization;
    }
}

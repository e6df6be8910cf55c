/*
 * Collects binning values from XML text and turns them into BinningSettings. The three method
 * setters each overwrite the method, so the last one called wins, and build passes only that
 * method's values to its factory. Excluded regions add up across calls. Errors from parsing text
 * propagate to the caller of each setter. build returns null for incomplete or rejected settings,
 * logging the reason instead of throwing.
 */
package bratenia.ccma.binning.model;

import bratenia.ccma.binning.file.BinningSettings;
import bratenia.ccma.binning.wizard.BinningConfig.BinningMethod;
import bratenia.ccma.binning.wizard.BinningConfig.Normalization;
import bratenia.ccma.binning.wizard.BinningConfig.TargetLine;
import bratenia.utils.log.Log;
import bratenia.utils.range.Range;

import com.google.common.collect.Lists;

import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;

/**
 * Collects the values the binning configuration rules read from XML and builds the settings.
 * The digester calls its setters with the attribute and body texts.
 */
public class BinDefinitionBuilder {
    /**
     * Null until one of the method setters runs.
     */
    private BinningMethod method;
    private double sizeOfBins;
    private boolean numberOfBins;
    private Range binningRange;
    private UUID compoundSetId;
    private String customBinFile;
    /**
     * Never cleared, and duplicates are kept.
     */
    private final List<Range> excludeRegions = Lists.newArrayList();
    private TargetLine targetLine;
    private Normalization normalization;

    public void setStandardMethod(String binSizePpm, String lowerPpm, String upperPpm, Boolean byNumberOfBins) {
        method = BinningMethod.STANDARD;
        // Trimming accepts padded text: " 0.04 " parses to 0.04. Text that is not a number throws
        // NumberFormatException here.
        sizeOfBins = Double.parseDouble(binSizePpm.trim());
        binningRange = new Range(Double.parseDouble(lowerPpm.trim()), Double.parseDouble(upperPpm.trim()));
        // A null flag counts as false.
        numberOfBins = Boolean.TRUE.equals(byNumberOfBins);
    }

    public void setTargettedMethod(String compoundSetUuid) {
        method = BinningMethod.TARGETED;
        // Malformed text throws IllegalArgumentException here, not in build.
        compoundSetId = UUID.fromString(compoundSetUuid.trim());
    }

    public void setCustomMethod(String binDefFile) {
        method = BinningMethod.CUSTOM;
        // Kept as text and turned into a Path only in build, where a bad or null path is caught
        // and logged.
        customBinFile = binDefFile;
    }

    public void addExcludeRegion(String lowerPpm, String upperPpm) {
        excludeRegions.add(new Range(Double.parseDouble(lowerPpm.trim()), Double.parseDouble(upperPpm.trim())));
    }

    public void setTargetLine(String uid) {
        // Trimmed only when present; a null target line later makes build report the configuration
        // as incomplete.
        targetLine = TargetLine.fromUid(uid == null ? null : uid.trim());
    }

    public void setNormalization(String uid) {
        normalization = Normalization.fromUid(uid == null ? null : uid.trim());
    }

    /**
     * @return the settings read, or null when the method, target line or normalization is missing
     *         or a value cannot be used.
     */
    public BinningSettings build() {
        BinningSettings result = null;
        // Checked here so that missing values are logged as incomplete instead of failing the
        // non-null checks in the settings constructor.
        if (method == null || targetLine == null || normalization == null) {
            Log.log("WARNING: incomplete binning configuration");
        } else {
            Range[] regions = excludeRegions.toArray(new Range[0]);
            // For example, a standard bin size of 0 throws in forStandard, is logged below, and
            // leaves result null.
            try {
                switch (method) {
                    case STANDARD:
                        result = BinningSettings.forStandard(sizeOfBins, numberOfBins, binningRange, regions, targetLine,
                                normalization);
                        break;
                    case TARGETED:
                        result = BinningSettings.forTargeted(compoundSetId, regions, targetLine, normalization);
                        break;
                    case CUSTOM:
                        result = BinningSettings.forCustom(Paths.get(customBinFile), regions, targetLine, normalization);
                        break;
                }
            } catch (RuntimeException e) {
                Log.logWithCause("WARNING: invalid binning configuration", e);
            }
        }
        return result;
    }
}

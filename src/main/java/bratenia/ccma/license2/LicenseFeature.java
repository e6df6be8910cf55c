/*
 * Defines the licensable features, each with a numeric code and a display message, and maps each
 * license level to the set of features it grants. Callers turn a stored code string into a feature
 * with fromCode and test it against a level with isEnabledFor, which rebuilds that level's set
 * through featuresFor on every call. Codes are grouped by hundreds: base tools at 100–108, their
 * save variants at 201–204, and later additions from 300 upward.
 */
package bratenia.ccma.license2;

import bratenia.ccma.messages.CommonMessages;
import bratenia.utils.log.Log;

import java.util.EnumSet;

//==================================================================================================
public enum LicenseFeature
{
    /**
     * Of the base tools, PROFILER, CUSTOMIZER, SIMULATOR, LIBMAN and PROCESSOR are granted only at
     * level ONE, while DEBUG_ALLOWED, CMX_AUTHORING, LICMAN and BETA appear in every level's set.
     */
    DEBUG_ALLOWED(100, CommonMessages.licenseFeatureDebugMode$),
    PROFILER(101, CommonMessages.licenseFeatureProfiler$),
    CUSTOMIZER(102, CommonMessages.licenseFeatureCustomizer$),
    SIMULATOR(103, CommonMessages.licenseFeatureSimulator$),
    LIBMAN(104, CommonMessages.licenseFeatureLibMan$),
    PROCESSOR(105, CommonMessages.licenseFeatureProcessor$),
    CMX_AUTHORING(106, CommonMessages.licenseFeatureCMXAuthoring$),
    LICMAN(107, CommonMessages.licenseFeatureLicMan$),
    BETA(108, CommonMessages.licenseFeatureBeta$),

    /**
     * From level TWO upward the save variants take the place of the base tools, so no level grants
     * both a tool and its save variant.
     */
    PROFILER_SAVE(201, CommonMessages.licenseFeatureProfilerSave$),
    CUSTOMIZER_SAVE(202, CommonMessages.licenseFeatureCustomizerSave$),
    SIMULATOR_SAVE(203, CommonMessages.licenseFeatureSimulatorSave$),
    PROCESSOR_SAVE(204, CommonMessages.licenseFeatureProcessorSave$),

    INTERNAL_UPDATER(300, CommonMessages.licenseFeatureInternalUpdater$),

    /**
     * Codes are not consecutive (400 then 405, 450 then 455); fromCode matches the exact decimal
     * text, so values in the gaps simply never match.
     */
    PROCESSOR_BATCH_IMPORT(400, CommonMessages.licenseFeatureProcBatchImport$),
    PROCESSOR_BATCH_PROCESS(405, CommonMessages.licenseFeatureProcBatchProcess$),

    PROFILER_SPECTRAL_BINNING(450, CommonMessages.licenseFeatureProfSpecBinning$),
    PROFILER_BATCH_EDIT(455, CommonMessages.licenseFeatureProfBatchEdit$),

    PROFILER_EVAL_FITTING(500, CommonMessages.licenseFeatureProfEvalFitting$),

    PROFILER_DM_EXPORT(550, CommonMessages.licenseFeatureProfDMExport$),
    ;
    /**
     * Numeric code, exposed only as decimal text through getCode, which is also what fromCode
     * compares against.
     */
    private final int code;
    private final String description;
    //==============================================================================================
    private LicenseFeature(int code, String description)
    {
        this.code = code;
        this.description = description;
    }
    //==============================================================================================
    public String getCode()
    {
        // Plain decimal conversion, e.g. 105 becomes "105", with no padding or prefix.
        return Integer.toString(code);
    }
    //==============================================================================================
    public String getDescription()
    {
        return description;
    }
    //==============================================================================================
    public boolean isEnabledFor(LicenseLevel level)
    {
        // A new EnumSet is built for the level on each call and then tested for membership. For
        // example, PROCESSOR_BATCH_PROCESS.isEnabledFor(SEVEN) is false because that feature first
        // appears at EIGHT. A null level makes the switch in featuresFor throw
        // NullPointerException.
        return featuresFor(level).contains(this);
    }
    //==============================================================================================
    public static LicenseFeature fromCode(String featureString)
    {
        // Linear search that compares exact strings without trimming, so "405" yields
        // PROCESSOR_BATCH_PROCESS, while " 405" or "0405" yield null. A null argument also yields
        // null, because equals is called on each constant's code.
        LicenseFeature feature = null;
        for( LicenseFeature value : LicenseFeature.values() )
        {
            if( value.getCode().equals(featureString) )
            {
                feature = value;
                break;
            }
        }
        // Unmatched input is logged and returned as null, so callers must handle a null feature.
        if( feature == null ) Log.log("WARNING: unable to parse supplied string to a valid license feature: " + featureString);
        return feature;
    }
    //==============================================================================================
    public static EnumSet featuresFor(LicenseLevel level)
    {
        // A case matches each of the twelve levels, so any non-null level gets a non-null set. The
        // sets grow with the level, except that ONE holds the base tools instead of their save
        // variants.
        EnumSet features = null;
        switch(level)
        {
            // Only these top levels add PROFILER_DM_EXPORT on top of the NINE/TEN set.
            case ELEVEN:
            case TWELVE:
                features = EnumSet.of(
                    DEBUG_ALLOWED,
                    PROFILER_SAVE,
                    CUSTOMIZER_SAVE,
                    SIMULATOR_SAVE,
                    PROCESSOR_SAVE,
                    CMX_AUTHORING,
                    LICMAN,
                    BETA,
                    INTERNAL_UPDATER,
                    PROCESSOR_BATCH_IMPORT,
                    PROCESSOR_BATCH_PROCESS,
                    PROFILER_SPECTRAL_BINNING,
                    PROFILER_BATCH_EDIT,
                    PROFILER_EVAL_FITTING,
                    PROFILER_DM_EXPORT
                );
                break;
            // The EIGHT set plus PROFILER_EVAL_FITTING.
            case NINE:
            case TEN:
                features = EnumSet.of(
                        DEBUG_ALLOWED,
                        PROFILER_SAVE,
                        CUSTOMIZER_SAVE,
                        SIMULATOR_SAVE,
                        PROCESSOR_SAVE,
                        CMX_AUTHORING,
                        LICMAN,
                        BETA,
                        INTERNAL_UPDATER,
                        PROCESSOR_BATCH_IMPORT,
                        PROCESSOR_BATCH_PROCESS,
                        PROFILER_SPECTRAL_BINNING,
                        PROFILER_BATCH_EDIT,
                        PROFILER_EVAL_FITTING
                );
                break;
            // The FIVE–SEVEN set plus PROCESSOR_BATCH_PROCESS.
            case EIGHT:
                features = EnumSet.of(
                    DEBUG_ALLOWED,
                    PROFILER_SAVE,
                    CUSTOMIZER_SAVE,
                    SIMULATOR_SAVE,
                    PROCESSOR_SAVE,
                    CMX_AUTHORING,
                    LICMAN,
                    BETA,
                    INTERNAL_UPDATER,
                    PROCESSOR_BATCH_IMPORT,
                    PROCESSOR_BATCH_PROCESS,
                    PROFILER_SPECTRAL_BINNING,
                    PROFILER_BATCH_EDIT
                );
                break;
            // Adds batch import, spectral binning and batch edit to the FOUR set, but not batch
            // processing.
            case FIVE:
            case SIX:
            case SEVEN:
                features = EnumSet.of(
                    DEBUG_ALLOWED,
                    PROFILER_SAVE,
                    CUSTOMIZER_SAVE,
                    SIMULATOR_SAVE,
                    PROCESSOR_SAVE,
                    CMX_AUTHORING,
                    LICMAN,
                    BETA,
                    INTERNAL_UPDATER,
                    PROCESSOR_BATCH_IMPORT,
                    PROFILER_SPECTRAL_BINNING,
                    PROFILER_BATCH_EDIT
                );
                break;
            // The TWO/THREE set plus INTERNAL_UPDATER.
            case FOUR:
                features = EnumSet.of(
                    DEBUG_ALLOWED,
                    PROFILER_SAVE,
                    CUSTOMIZER_SAVE,
                    SIMULATOR_SAVE,
                    PROCESSOR_SAVE,
                    CMX_AUTHORING,
                    LICMAN,
                    BETA,
                    INTERNAL_UPDATER
                );
                break;
            case TWO:
            case THREE:
                features = EnumSet.of(
                    DEBUG_ALLOWED,
                    PROFILER_SAVE,
                    CUSTOMIZER_SAVE,
                    SIMULATOR_SAVE,
                    PROCESSOR_SAVE,
                    CMX_AUTHORING,
                    LICMAN,
                    BETA
                );
                break;
            // The only level with the unsaved base tools and LIBMAN; it has none of the save
            // variants.
            case ONE:
                features = EnumSet.of(
                    DEBUG_ALLOWED,
                    PROFILER,
                    CUSTOMIZER,
                    SIMULATOR,
                    LIBMAN,
                    PROCESSOR,
                    CMX_AUTHORING,
                    LICMAN,
                    BETA
                );
                break;
            default:
                break;
        }
        return features;
    }
}

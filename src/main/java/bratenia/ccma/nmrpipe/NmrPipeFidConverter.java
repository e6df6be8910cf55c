package bratenia.ccma.nmrpipe;

import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.baseline.BaselineCorrection;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.conversion.view.AbstractImportConverter;

import com.google.common.collect.ImmutableMap;

/**
 * Converter implementation for loading nmrPipe fid files.
 * <p/>
 * <p>
 * The components of conversion settings for nmrPipe fids are:
 * </p>
 * <ul>
 * <li>Concentration Standard Information</li>
 * <li>Concentration Method</li>
 * <li>pH</li>
 * <li>pH Uncertainty</li>
 * <li>Zero Fill Size</li>
 * <li>Automatic Phasing flag</li>
 * <li>Baseline Correction settings</li>
 * <li>Shim Correction</li>
 * <li>Line Broadening</li>
 * <li>Water Suppression flag</li>
 * </ul>
 * <p/>
 * Since nmrPipe files don't provide any metadata to define default values for ANY of those values above,
 * this converter uses application-wide default values.
 * <p/>
 */
class NmrPipeFidConverter extends AbstractImportConverter {
    /**
     * Single instance of this class.
     */
    private static NmrPipeFidConverter instance;

    /**
     * Constructor.
     */
    private NmrPipeFidConverter() {
    }

    /**
     * Returns a reference to the single instance of this class.
     *
     * @return a reference to the single instance of this class
     */
    static AbstractImportConverter getInstance() {
        // Lazy creation without synchronization; callers are expected to use this from one thread.
        if (instance == null)
            instance = new NmrPipeFidConverter();

        return instance;
    }

    @Override
    public ConversionSettings createSettings() {
        // Defaults come from application settings since the file carries none; the spline window
        // count is always supplied with the baseline type.
        ConversionSettings.BaselineType baselineType =
                ConversionSettings.BaselineType.fromKey(AppDefaults.DEFAULT_NMRPIPE_FID_BCTYPE);
        ConversionSettings.BaselineSettings baselineCorrection =
                new ConversionSettings.BaselineSettings(baselineType,
                        ImmutableMap.of("spline.num.bp.windows", BaselineCorrection.cmxSplineBpMid));
        // Defaults are automatic phasing on, shim correction -1.0, no line broadening and water
        // suppression off.
        ConversionSettings settings =
                new ConversionSettings(
                        getCsi(false),
                        getConcentration(false),
                        getPh(false),
                        getPhUncertainty(false),
                        AppDefaults.DEFAULT_NMRPIPE_FID_ZERO_FILL,
                        true,
                        baselineCorrection,
                        -1.0,
                        0.0,
                        false,
                        null);
        return settings;
    }

    @Override
    public ConversionSettings loadSettings() {
        ConversionSettings settings =
                new ConversionSettings(
                        getCsi(true),
                        getConcentration(true),
                        getPh(true),
                        getPhUncertainty(true),
                        Preferences.getInt("converter.import.nmrpipefid.zerofill"),
                        Preferences.getBoolean("converter.import.nmrpipefid.phasing.auto"),
                        loadProfile("converter.import.nmrpipefid.bctype", "converter.import.nmrpipefid.bcsettings"),
                        Preferences.getDouble("converter.import.nmrpipefid.shimcorrection"),
                        Preferences.getDouble("converter.import.nmrpipefid.linebroadening"),
                        Preferences.getBoolean("converter.import.nmrpipefid.watersuppression"),
                        null);
        return settings;
    }

    @Override
    public void saveSettings(ConversionSettings settings) {
        super.saveSettings(settings);

        Preferences.set("converter.import.nmrpipefid.zerofill", settings.getZeroFillTarget());
        Preferences.set("converter.import.nmrpipefid.watersuppression", settings.isDeleteWater());

        Preferences.set("converter.import.nmrpipefid.linebroadening", settings.getLineBroadening());

        Preferences.set("converter.import.nmrpipefid.bctype", settings.getBaselineCorrection().getType().getKey());
        // An empty settings string is not saved, leaving any earlier stored baseline settings in
        // place.
        String baselineSettings = BaselineCorrection.toParamString(settings.getBaselineCorrection().getOptions());
        if (!baselineSettings.isEmpty())
            Preferences.set("converter.import.nmrpipefid.bcsettings", baselineSettings);

        Preferences.set("converter.import.nmrpipefid.shimcorrection", settings.getShimWidth());
        Preferences.set("converter.import.nmrpipefid.phasing.auto", settings.isPhaseCorrection());
    }
}

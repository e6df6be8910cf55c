package bratenia.ccma.nmrpipe;

import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.baseline.BaselineCorrection;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.conversion.view.AbstractImportConverter;
import bratenia.ccma.conversion.view.ConversionOptionsView;

/**
 * Converter implementation for loading nmrPipe ft files.
 * <p/>
 * <p>
 * The components of conversion settings for nmrPipe ft files are:
 * </p>
 * <ul>
 * <li>Concentration Standard Information</li>
 * <li>Concentration Method</li>
 * <li>pH</li>
 * <li>pH Uncertainty</li>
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
class NmrPipeFtConverter extends AbstractImportConverter {
    /**
     * Single instance of this class.
     */
    private static NmrPipeFtConverter instance;

    /**
     * Constructor.
     */
    private NmrPipeFtConverter() {
    }

    /**
     * Returns a reference to the single instance of this class.
     *
     * @return a reference to the single instance of this class
     */
    static AbstractImportConverter getInstance() {
        if (instance == null)
            instance = new NmrPipeFtConverter();

        return instance;
    }

    @Override
    public ConversionSettings createSettings() {
        ConversionSettings.BaselineType baselineType =
                ConversionSettings.BaselineType.fromKey(AppDefaults.DEFAULT_NMRPIPE_FT_BCTYPE);
        ConversionSettings.BaselineSettings baselineCorrection =
                new ConversionSettings.BaselineSettings(baselineType);
        ConversionSettings settings =
                new ConversionSettings(
                        getCsi(false),
                        getConcentration(false),
                        getPh(false),
                        getPhUncertainty(false),
                        ConversionOptionsView.ZeroFillMode.AUTO.getSize(),
                        false,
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
                        ConversionOptionsView.ZeroFillMode.AUTO.getSize(),
                        Preferences.getBoolean("converter.import.nmrpipeft.phasing.auto"),
                        loadProfile("converter.import.nmrpipeft.bctype", "converter.import.nmrpipeft.bcsettings"),
                        Preferences.getDouble("converter.import.nmrpipeft.shimcorrection"),
                        Preferences.getDouble("converter.import.nmrpipeft.linebroadening"),
                        Preferences.getBoolean("converter.import.nmrpipeft.watersuppression"),
                        null);
        return settings;
    }

    @Override
    public void saveSettings(ConversionSettings settings) {
        super.saveSettings(settings);

        Preferences.set("converter.import.nmrpipeft.watersuppression", settings.isDeleteWater());

        Preferences.set("converter.import.nmrpipeft.linebroadening", settings.getLineBroadening());

        Preferences.set("converter.import.nmrpipeft.bctype", settings.getBaselineCorrection().getType().getKey());
        String baselineSettings = BaselineCorrection.toParamString(settings.getBaselineCorrection().getOptions());
        if (!baselineSettings.isEmpty())
            Preferences.set("converter.import.nmrpipeft.bcsettings", baselineSettings);

        Preferences.set("converter.import.nmrpipeft.shimcorrection", settings.getShimWidth());
        Preferences.set("converter.import.nmrpipeft.phasing.auto", settings.isPhaseCorrection());
    }
}

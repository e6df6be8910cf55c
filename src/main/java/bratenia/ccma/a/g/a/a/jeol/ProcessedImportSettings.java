/*
 * Builds the conversion settings for JEOL processed-data imports as fixed defaults, as values read
 * from the converter.import.jeolprocessed preference keys, or by saving edited settings back to
 * those keys. getInstance hands out one lazily created instance. Zero fill is never stored:
 * createSettings and loadSettings both use the size of ConversionOptionsView.ZeroFillMode.AUTO, so
 * saveSettings writes no zero fill key.
 */
package bratenia.ccma.a.g.a.a.jeol;

import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.conversion.view.AbstractImportConverter;
import bratenia.ccma.conversion.view.ConversionOptionsView;
import bratenia.ccma.baseline.BaselineCorrection;

class ProcessedImportSettings extends AbstractImportConverter
{
    private static ProcessedImportSettings s_me;

    private ProcessedImportSettings()
    {
    }

    static AbstractImportConverter getInstance()
    {
        if (s_me == null)
        {
            s_me = new ProcessedImportSettings();
        }

        return s_me;
    }

    @Override
    public ConversionSettings createSettings()
    {
        int phaseData = 0;
        double linewidth = 0.0D;
        // The default baseline is the type keyed by AppDefaults.DEFAULT_JEOL_PROC_BCTYPE with no
        // extra options.
        ConversionSettings.BaselineType bcType = ConversionSettings.BaselineType.fromKey(AppDefaults.DEFAULT_JEOL_PROC_BCTYPE);
        ConversionSettings.BaselineSettings bcParams = new ConversionSettings.BaselineSettings(bcType);
        double shimCorrection = -1.0D;
        int phasing = 0;
        // The arguments after the zero fill size turn automatic phasing off, set shim width to
        // -1.0 and line broadening to 0.0, and leave water deletion off.
        return new ConversionSettings(getCsi(false), getConcentration(false), getPh(false), getPhUncertainty(false),
                                                 ConversionOptionsView.ZeroFillMode.AUTO.getSize(), false, bcParams, -1.0D, 0.0D, false, null);
    }

    @Override
    public ConversionSettings loadSettings()
    {
        boolean deleteWater = (Preferences.getBoolean("converter.import.jeolprocessed.watersuppression"));
        double lineBroadening = Preferences.getDouble("converter.import.jeolprocessed.linebroadening");
        ConversionSettings.BaselineSettings bcParams = loadProfile("converter.import.jeolprocessed.bctype",
                "converter.import.jeolprocessed.bcsettings");
        double shimCorrection = Preferences.getDouble("converter.import.jeolprocessed.shimcorrection");
        // Auto-phasing is taken from preferences, so a stored true replaces the off value that
        // createSettings uses.
        boolean phaseData = Preferences.getBoolean("converter.import.jeolprocessed.phasing.auto");
        return new ConversionSettings(getCsi(true), getConcentration(true), getPh(true), getPhUncertainty(true),
            ConversionOptionsView.ZeroFillMode.AUTO.getSize(), phaseData, bcParams, shimCorrection, lineBroadening, deleteWater, null);
    }

    @Override
    public void saveSettings(ConversionSettings params)
    {
        super.saveSettings(params);

        Preferences.set("converter.import.jeolprocessed.watersuppression", params.isDeleteWater());
        Preferences.set("converter.import.jeolprocessed.linebroadening", params.getLineBroadening());
        Preferences.set("converter.import.jeolprocessed.bctype", params.getBaselineCorrection().getType().getKey());
        String baselineOptions = BaselineCorrection.toParamString(params.getBaselineCorrection().getOptions());
        // An empty option string is skipped, so the earlier bcsettings value is kept rather than
        // cleared.
        if (!baselineOptions.isEmpty())
        {
            Preferences.set("converter.import.jeolprocessed.bcsettings", baselineOptions);
        }
        Preferences.set("converter.import.jeolprocessed.shimcorrection", params.getShimWidth());
        Preferences.set("converter.import.jeolprocessed.phasing.auto", params.isPhaseCorrection());
    }

}

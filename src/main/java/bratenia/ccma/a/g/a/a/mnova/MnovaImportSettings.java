/*
 * Builds the conversion settings for Mnova imports as fixed defaults, as values read from the
 * converter.import.mnova preference keys, or by saving edited settings back to those keys.
 * getInstance hands out one lazily created instance. Zero fill is fixed at the size of
 * ConversionOptionsView.ZeroFillMode.AUTO in both createSettings and loadSettings, so no zero fill
 * key is kept.
 */
package bratenia.ccma.a.g.a.a.mnova;

import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.conversion.view.AbstractImportConverter;
import bratenia.ccma.conversion.view.ConversionOptionsView;
import bratenia.ccma.baseline.BaselineCorrection;

class MnovaImportSettings extends AbstractImportConverter
{
    private static MnovaImportSettings s_me;

    private MnovaImportSettings()
    {
        ;
    }

    static AbstractImportConverter getInstance()
    {
        if (s_me == null)
        {
            s_me = new MnovaImportSettings();
        }

        return s_me;
    }

    @Override
    public ConversionSettings createSettings()
    {
        int phaseData = 0;
        double linewidth = 0.0D;
        // The default baseline is the type keyed by AppDefaults.DEFAULT_MNOVA_BCTYPE with no extra
        // options, alongside automatic phasing off, shim width -1.0, line broadening 0.0 and water
        // deletion off.
        ConversionSettings.BaselineType bcType = ConversionSettings.BaselineType.fromKey(AppDefaults.DEFAULT_MNOVA_BCTYPE);
        ConversionSettings.BaselineSettings bcParams = new ConversionSettings.BaselineSettings(bcType);
        double shimCorrection = -1.0D;
        int phasing = 0;
        return new ConversionSettings(getCsi(false), getConcentration(false), getPh(false), getPhUncertainty(false),
                                                 ConversionOptionsView.ZeroFillMode.AUTO.getSize(), false, bcParams, -1.0D, 0.0D, false, null);
    }

    @Override
    public ConversionSettings loadSettings()
    {
        boolean deleteWater = (Preferences.getBoolean("converter.import.mnova.watersuppression"));
        double lineBroadening = Preferences.getDouble("converter.import.mnova.linebroadening");
        // The baseline type and its option string come from two separate keys through the
        // inherited loadProfile.
        ConversionSettings.BaselineSettings bcParams = loadProfile("converter.import.mnova.bctype", "converter.import.mnova.bcsettings");
        double shimCorrection = Preferences.getDouble("converter.import.mnova.shimcorrection");
        boolean phaseData = Preferences.getBoolean("converter.import.mnova.phasing.auto");
        return new ConversionSettings(getCsi(true), getConcentration(true), getPh(true), getPhUncertainty(true),
            ConversionOptionsView.ZeroFillMode.AUTO.getSize(), phaseData, bcParams, shimCorrection, lineBroadening, deleteWater, null);
    }

    @Override
    public void saveSettings(ConversionSettings params)
    {
        super.saveSettings(params);

        Preferences.set("converter.import.mnova.watersuppression", params.isDeleteWater());
        Preferences.set("converter.import.mnova.linebroadening", params.getLineBroadening());
        Preferences.set("converter.import.mnova.bctype", params.getBaselineCorrection().getType().getKey());
        String baselineOptions = BaselineCorrection.toParamString(params.getBaselineCorrection().getOptions());
        // An empty option string leaves the stored bcsettings value untouched.
        if (!baselineOptions.isEmpty())
        {
            Preferences.set("converter.import.mnova.bcsettings", baselineOptions);
        }
        Preferences.set("converter.import.mnova.shimcorrection", params.getShimWidth());
        Preferences.set("converter.import.mnova.phasing.auto", params.isPhaseCorrection());
    }

}

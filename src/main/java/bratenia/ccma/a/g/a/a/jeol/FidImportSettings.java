/*
 * Builds the conversion settings for JEOL FID imports in three ways: fixed defaults, values read
 * from the converter.import.jeolfid preference keys, and a save of edited settings back to those
 * same keys. getInstance hands out one lazily created instance. saveSettings writes each key that
 * loadSettings reads, zero fill included.
 */
package bratenia.ccma.a.g.a.a.jeol;

import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.conversion.view.AbstractImportConverter;
import bratenia.ccma.baseline.BaselineCorrection;

import com.google.common.collect.ImmutableMap;

class FidImportSettings extends AbstractImportConverter
{
    private static FidImportSettings s_me;

    private FidImportSettings()
    {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    static AbstractImportConverter getInstance()
    {
        if (s_me == null)
        {
            s_me = new FidImportSettings();
        }

        return s_me;
    }

    @Override
    public ConversionSettings createSettings()
    {
        // Builds defaults without reading preferences. The zero fill comes from
        // AppDefaults.DEFAULT_JEOL_FID_ZERO_FILL, and the baseline type is looked up by the key in
        // AppDefaults.DEFAULT_JEOL_FID_BCTYPE with one option, spline.num.bp.windows, set to
        // BaselineCorrection.cmxSplineBpMid.
        int zeroFill = AppDefaults.DEFAULT_JEOL_FID_ZERO_FILL;
        int phaseData = 0;
        double linewidth = 0.0D;
        ConversionSettings.BaselineType bcType = ConversionSettings.BaselineType.fromKey(AppDefaults.DEFAULT_JEOL_FID_BCTYPE);
        ConversionSettings.BaselineSettings bcParams = new ConversionSettings.BaselineSettings(bcType, ImmutableMap.of("spline.num.bp.windows", BaselineCorrection.cmxSplineBpMid));
        double shimCorrection = -1.0D;
        int phasing = 1;
        // By the argument order used in loadSettings, these defaults turn automatic phasing on,
        // set shim width to -1.0 and line broadening to 0.0, and leave water deletion off.
        return new ConversionSettings(getCsi(false), getConcentration(false), getPh(false), getPhUncertainty(false),
                                      zeroFill, true, bcParams, -1.0D, 0.0D, false, null);
    }

    @Override
    public ConversionSettings loadSettings()
    {
        int zeroFill = Preferences.getInt("converter.import.jeolfid.zerofill");
        boolean deleteWater = (Preferences.getBoolean("converter.import.jeolfid.watersuppression"));
        double lineBroadening = Preferences.getDouble("converter.import.jeolfid.linebroadening");
        ConversionSettings.BaselineSettings bcParams = loadProfile("converter.import.jeolfid.bctype", "converter.import.jeolfid.bcsettings");
        double shimCorrection = Preferences.getDouble("converter.import.jeolfid.shimcorrection");
        boolean phasing = Preferences.getBoolean("converter.import.jeolfid.phasing.auto");
        return new ConversionSettings(getCsi(true), getConcentration(true), getPh(true), getPhUncertainty(true),
                                                 zeroFill, phasing, bcParams, shimCorrection, lineBroadening, deleteWater, null);
    }

    @Override
    public void saveSettings(ConversionSettings params)
    {
        super.saveSettings(params);

        Preferences.set("converter.import.jeolfid.zerofill", params.getZeroFillTarget());
        Preferences.set("converter.import.jeolfid.watersuppression", params.isDeleteWater());
        Preferences.set("converter.import.jeolfid.linebroadening", params.getLineBroadening());
        Preferences.set("converter.import.jeolfid.bctype", params.getBaselineCorrection().getType().getKey());
        String baselineOptions = BaselineCorrection.toParamString(params.getBaselineCorrection().getOptions());
        // An empty option string is not written, so the previously stored bcsettings value stays
        // in place.
        if (!baselineOptions.isEmpty())
        {
            Preferences.set("converter.import.jeolfid.bcsettings", baselineOptions);
        }
        Preferences.set("converter.import.jeolfid.shimcorrection", params.getShimWidth());
        Preferences.set("converter.import.jeolfid.phasing.auto", params.isPhaseCorrection());
    }


}

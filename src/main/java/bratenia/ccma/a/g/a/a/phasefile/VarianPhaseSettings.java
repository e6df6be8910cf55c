/*
 * Supplies the import settings for Agilent phase files: defaults, values read from the
 * "converter.import.varianphasefile.*" preferences, and a path that writes a settings object back
 * into them. Zero fill is not a stored preference here: the defaults and the loaded settings both
 * use the AUTO zero-fill size, and saveSettings writes no zero-fill key. No extras map is passed,
 * so these settings carry no VNMR phasing flag. getInstance hands out one shared instance, created
 * lazily.
 */
package bratenia.ccma.a.g.a.a.phasefile;

import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.baseline.BaselineCorrection;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.conversion.view.AbstractImportConverter;
import bratenia.ccma.conversion.view.ConversionOptionsView;

class VarianPhaseSettings extends AbstractImportConverter
{
  private static VarianPhaseSettings instance;

  private VarianPhaseSettings()
  {
    // defeat instantiation
  }

  static AbstractImportConverter getInstance()
  {
    // Lazy creation on the first call; later calls return the same converter.
    if (instance == null)
    {
      instance = new VarianPhaseSettings();
    }
    return instance;
  }

  @Override
  public ConversionSettings createSettings()
  {
    final int zerofill = ConversionOptionsView.ZeroFillMode.AUTO.getSize();
    final boolean dowatersuppression = false;
    final double linebroadening = 0;
    final boolean doPhaseCorrection = false;
    final ConversionSettings.BaselineType bcType = ConversionSettings.BaselineType.fromKey(AppDefaults.DEFAULT_AGILENT_PF_BCTYPE);
    // The baseline settings take only the type, with no extra options, unlike the FID defaults.
    final ConversionSettings.BaselineSettings bcSettings = new ConversionSettings.BaselineSettings(bcType);
    final double shimCorrection = -1;

    // The trailing null is the extras map; nothing in this converter sets one.
    return new ConversionSettings(
        getCsi(false), getConcentration(false), getPh(false), getPhUncertainty(false),
        zerofill, doPhaseCorrection, bcSettings, shimCorrection, linebroadening, dowatersuppression, null);
  }

  @Override
  public ConversionSettings loadSettings()
  {
    final boolean dowatersuppression = Preferences.getBoolean("converter.import.varianphasefile.watersuppression");
    final double shimCorrection = Preferences.getDouble("converter.import.varianphasefile.shimcorrection");
    final double linebroadening = Preferences.getDouble("converter.import.varianphasefile.linebroadening");
    final ConversionSettings.BaselineSettings bcSettings = loadProfile("converter.import.varianphasefile.bctype",
        "converter.import.varianphasefile.bcsettings");
    boolean doPhaseCorrection = Preferences.getBoolean("converter.import.varianphasefile.phasing.auto");

    return new ConversionSettings(
        getCsi(true), getConcentration(true), getPh(true), getPhUncertainty(true),
        ConversionOptionsView.ZeroFillMode.AUTO.getSize(), doPhaseCorrection, bcSettings, shimCorrection, linebroadening, dowatersuppression, null);
  }

  @Override
  public void saveSettings(final ConversionSettings options)
  {
    super.saveSettings(options);
    Preferences.putBoolean("converter.import.varianphasefile.watersuppression", options.isDeleteWater());
    Preferences.putDouble("converter.import.varianphasefile.linebroadening", options.getLineBroadening());
    Preferences.putString("converter.import.varianphasefile.bctype", options.getBaselineCorrection().getType().getKey());
    final String bcSettings = BaselineCorrection.toParamString(options.getBaselineCorrection().getOptions());
    // Baseline options are written only when their parameter string is non-empty; otherwise the
    // earlier stored value stays.
    if (!bcSettings.isEmpty())
    {
      Preferences.putString("converter.import.varianphasefile.bcsettings", bcSettings);
    }
    Preferences.putDouble("converter.import.varianphasefile.shimcorrection", options.getShimWidth());
    // Auto phasing is stored as given, with no conflict check, since this format carries no VNMR
    // phasing flag to clash with.
    Preferences.putBoolean("converter.import.varianphasefile.phasing.auto", options.isPhaseCorrection());
  }
}

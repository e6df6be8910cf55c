/*
 * Supplies the import settings for Agilent FID files in three forms: built-in defaults, values
 * read back from the "converter.import.varianfid.*" preferences, and a save path that writes a
 * settings object into those same preferences. Whether stored VNMR phase values are imported
 * travels as the string extra "agilent.fid.data.import.phasing", next to the auto phase-correction
 * flag. Load and save both force the two flags to exclude each other, because
 * VarianFidReader.getEffects throws when both are on. getInstance hands out one shared instance.
 */
package bratenia.ccma.a.g.a.a.phasefile;

import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.baseline.BaselineCorrection;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.conversion.view.AbstractImportConverter;
import bratenia.utils.log.Log;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

final class AgilentFidSettings extends AbstractImportConverter
{
  private static AgilentFidSettings instance;

  private AgilentFidSettings()
  {
    // defeat instantiation
  }

  static AbstractImportConverter getInstance()
  {
    // Lazy creation: the first call builds the converter, and every later call returns that same
    // object.
    if (instance == null)
    {
      instance = new AgilentFidSettings();
    }
    return instance;
  }

  @Override
  public ConversionSettings createSettings()
  {
    final int zerofill = AppDefaults.DEFAULT_AGILENT_FID_ZERO_FILL;
    final boolean dowatersuppression = false;
    final double linebroadening = 0;
    final boolean doPhaseCorrection = false;
    final ConversionSettings.BaselineType bcType = ConversionSettings.BaselineType.fromKey(AppDefaults.DEFAULT_AGILENT_FID_BCTYPE);
    // The baseline profile carries a single option, the spline window count taken from
    // BaselineCorrection.cmxSplineBpMid.
    final ConversionSettings.BaselineSettings bcSettings = new ConversionSettings.BaselineSettings(bcType,
        ImmutableMap.of("spline.num.bp.windows", BaselineCorrection.cmxSplineBpMid));
    final double shimCorrection = -1;

    final Map<String, String> extras = Maps.newHashMap();
    // The defaults turn auto phasing off and VNMR phasing on, so they keep the rule that only one
    // of the two may be active.
    extras.put("agilent.fid.data.import.phasing", String.valueOf(true));

    return new ConversionSettings(
        getCsi(false), getConcentration(false), getPh(false), getPhUncertainty(false),
        zerofill, doPhaseCorrection, bcSettings, shimCorrection, linebroadening, dowatersuppression, extras);
  }

  @Override
  public ConversionSettings loadSettings()
  {
    final int zerofill = Preferences.getInt("converter.import.varianfid.zerofill");
    final boolean dowatersuppression = Preferences.getBoolean("converter.import.varianfid.watersuppression");
    final double shimCorrection = Preferences.getDouble("converter.import.varianfid.shimcorrection");
    final double linebroadening = Preferences.getDouble("converter.import.varianfid.linebroadening");
    final ConversionSettings.BaselineSettings bcSettings = loadProfile("converter.import.varianfid.bctype",
        "converter.import.varianfid.bcsettings");
    boolean doPhaseCorrection = Preferences.getBoolean("converter.import.varianfid.phasing.auto");
    boolean doVNMRPhasing = Preferences.getBoolean("converter.import.varianfid.phasing.vnmr");
    // Both flags on is not allowed, and VNMR phasing wins. For example, auto=true with vnmr=true
    // becomes auto=false with vnmr=true; any other pair passes unchanged.
    if (doPhaseCorrection && doVNMRPhasing)
    {
      Log.log("WARNING: found invalid phasing prefs.");
      doPhaseCorrection = false;
      doVNMRPhasing = true;
    }

    final Map<String, String> extras = Maps.newHashMap();
    extras.put("agilent.fid.data.import.phasing", String.valueOf(doVNMRPhasing));

    return new ConversionSettings(
        getCsi(true), getConcentration(true), getPh(true), getPhUncertainty(true),
        zerofill, doPhaseCorrection, bcSettings, shimCorrection, linebroadening, dowatersuppression, extras);
  }

  @Override
  public void saveSettings(final ConversionSettings options)
  {
    // The superclass call runs first and stores whatever it handles; the lines below add the
    // format-specific keys.
    super.saveSettings(options);
    Preferences.putInt("converter.import.varianfid.zerofill", options.getZeroFillTarget());
    Preferences.putBoolean("converter.import.varianfid.watersuppression", options.isDeleteWater());
    Preferences.putDouble("converter.import.varianfid.linebroadening", options.getLineBroadening());
    Preferences.putString("converter.import.varianfid.bctype", options.getBaselineCorrection().getType().getKey());
    final String bcSettings = BaselineCorrection.toParamString(options.getBaselineCorrection().getOptions());
    // An empty parameter string leaves the previously stored baseline options in place instead of
    // overwriting them.
    if (!bcSettings.isEmpty())
    {
      Preferences.putString("converter.import.varianfid.bcsettings", bcSettings);
    }
    Preferences.putDouble("converter.import.varianfid.shimcorrection", options.getShimWidth());

    boolean doPhaseCorrection = options.isPhaseCorrection();
    final String doVNMRPhasingStr = options.getExtras().get("agilent.fid.data.import.phasing");
    // A missing extra counts as false, so settings built without the phasing key save VNMR phasing
    // as off.
    boolean doVNMRPhasing = doVNMRPhasingStr == null ? false : Boolean.parseBoolean(doVNMRPhasingStr);
    // This is the same conflict rule as in loadSettings, applied before writing, so the stored
    // pair is never both true.
    if (doPhaseCorrection && doVNMRPhasing)
    {
      Log.log("WARNING: fixing invalid phasing prefs!");
      doPhaseCorrection = false;
      doVNMRPhasing = true;
    }
    Preferences.putBoolean("converter.import.varianfid.phasing.auto", doPhaseCorrection);
    Preferences.putBoolean("converter.import.varianfid.phasing.vnmr", doVNMRPhasing);
  }
}

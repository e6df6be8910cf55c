/*
 * Supplies conversion settings for the Bruker 1r importer through one lazily created shared
 * instance. createSettings builds fixed defaults without reading preferences, loadSettings
 * rebuilds settings from the "converter.import.bruker1r.*" preference keys, and saveSettings
 * writes those same keys back after the superclass stores its own values, so key names in load and
 * save must stay in step. Both builders pass ZeroFillMode.AUTO's size and a null override map.
 */
package bratenia.ccma.a.g.a.a.bruker1r;

import bratenia.ccma.conversion.view.AbstractImportConverter;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.baseline.BaselineCorrection;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.conversion.ConversionSettings.BaselineSettings;
import bratenia.ccma.conversion.ConversionSettings.BaselineType;
import bratenia.ccma.conversion.view.ConversionOptionsView.ZeroFillMode;

/**
 * The Bruker1rSettingsProvider class is used to manage converter settings for Bruker 1r files.
 *
 */
class Bruker1rSettingsProvider
    extends AbstractImportConverter
{
  /**
   * Obtain the singleton provider instance
   *
   * @return the provider
   */

  static Bruker1rSettingsProvider getInstance()
  {
    // Built on the first call; every later call returns that same object.
    if (instance == null) {
      instance = new Bruker1rSettingsProvider();
    }
    return instance;
  }

  /*
   * (non-Javadoc)
   *
   * @see bratenia.ccma.conversion.view.AbstractImportConverter#createSettings()
   */
  @Override
  public ConversionSettings createSettings()
  {
    // Defaults used here are no water deletion, zero line broadening, a shim width of -1.0 and, in
    // the call below, no phase correction.
    boolean deleteWater = false;
    double lineBwdenWidthHZ = 0.0;
    // The baseline type comes from the application default key, not from stored preferences.
    BaselineType baselineType = BaselineType.fromKey( AppDefaults.DEFAULT_BRUKER_1R_BCTYPE );
    BaselineSettings baselineSettings = new BaselineSettings( baselineType );
    double snrWidth = -1.0;
    int zeroFillSize = 0;
    java.util.Map ncOverride = null;

    // The shared getters take false here and true in loadSettings, which is the only difference in
    // how those four values are obtained.
    return new ConversionSettings( getCsi( false ), getConcentration( false ), getPh( false ), getPhUncertainty( false ), ZeroFillMode.AUTO
        .getSize(), false, baselineSettings, snrWidth, lineBwdenWidthHZ, deleteWater, ncOverride );
  }

  /*
   * (non-Javadoc)
   *
   * @see bratenia.ccma.conversion.view.AbstractImportConverter#loadSettings()
   */
  @Override
  public ConversionSettings loadSettings()
  {
    boolean deleteWater = Preferences.getBoolean( "converter.import.bruker1r.watersuppression" );
    double lineBwdenWidthHZ = Preferences.getDouble( "converter.import.bruker1r.linebroadening" );
    // Baseline type and its option string are read as a pair from two keys, the same two that
    // saveSettings writes.
    BaselineSettings baselineSettings = loadProfile( "converter.import.bruker1r.bctype",
        "converter.import.bruker1r.bcsettings" );
    double snrWidth = Preferences.getDouble( "converter.import.bruker1r.shimcorrection" );
    boolean phaseCorrect = Preferences.getBoolean( "converter.import.bruker1r.phasing.auto" );
    java.util.Map ncOverride = null;

    return new ConversionSettings( getCsi( true ), getConcentration( true ), getPh( true ), getPhUncertainty( true ), ZeroFillMode.AUTO
        .getSize(), phaseCorrect, baselineSettings, snrWidth, lineBwdenWidthHZ, deleteWater, ncOverride );
  }

  /*
   * (non-Javadoc)
   *
   * @see bratenia.ccma.conversion.view.AbstractImportConverter#saveSettings(bratenia.ccma.conversion.ConversionSettings)
   */
  @Override
  public void saveSettings(
      ConversionSettings settings )
  {
    // The superclass saves its part first, then the Bruker 1r specific keys follow.
    super.saveSettings( settings );

    Preferences.setBoolean( "converter.import.bruker1r.watersuppression", settings.isDeleteWater() );
    Preferences.setDouble( "converter.import.bruker1r.linebroadening", settings.getLineBroadening() );
    Preferences.setString( "converter.import.bruker1r.bctype", settings.getBaselineCorrection().getType().getKey() );
    String optionsStr = BaselineCorrection.toParamString( settings.getBaselineCorrection().getOptions() );
    // An empty option string is not written, so the bcsettings value stored earlier remains and is
    // later read back together with the newly saved type.
    if (!optionsStr.isEmpty()) {
      Preferences.setString( "converter.import.bruker1r.bcsettings", optionsStr );
    }
    Preferences.setDouble( "converter.import.bruker1r.shimcorrection", settings.getShimWidth() );
    Preferences.setBoolean( "converter.import.bruker1r.phasing.auto", settings.isPhaseCorrection() );
  }

  /**
   * Private so that getInstance is the only way to obtain a provider.
   */
  private Bruker1rSettingsProvider()
  {
  }

  // State
  private static Bruker1rSettingsProvider instance;
}

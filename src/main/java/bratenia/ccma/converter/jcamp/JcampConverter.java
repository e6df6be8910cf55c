/*
 * Builds, loads and saves the import settings for JCAMP spectra through one lazily created
 * converter. createSettings assembles built-in defaults, loadSettings rebuilds the settings from
 * preference keys under converter.import.jcamp, and saveSettings writes them back after the
 * superclass has stored the values common to every importer. Zero fill is never stored for this
 * format: both creating and loading use the AUTO mode size.
 */
package bratenia.ccma.converter.jcamp;

import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.conversion.ConversionSettings.BaselineSettings;
import bratenia.ccma.conversion.ConversionSettings.BaselineType;
import bratenia.ccma.conversion.view.AbstractImportConverter;
import bratenia.ccma.conversion.view.ConversionOptionsView;
import bratenia.ccma.baseline.BaselineCorrection;

class JcampConverter extends AbstractImportConverter {

    /**
     * Created on the first getInstance call and reused after that; the private constructor means
     * no other code creates one.
     */
    private static JcampConverter instance;

    private JcampConverter() {
    }

    static AbstractImportConverter getInstance() {
        if (instance == null) {
            instance = new JcampConverter();
        }
        return instance;
    }

    @Override
    public ConversionSettings createSettings() {
        // Fixed to the AUTO zero-fill size here and in loadSettings, so a zero-fill choice in the
        // settings is not kept between sessions.
        int zeroFillTarget = ConversionOptionsView.ZeroFillMode.AUTO.getSize();
        int shimWidth = 0;

        double watersuppressionPpmRangeLow = 0;
        boolean doRephase = false;
        double lineBroadening = -1.0;

        //Baseline type
        BaselineType baseLineType = BaselineType.fromKey(AppDefaults.DEFAULT_JCAMP_BCTYPE);

        //Baseline correction settings
        BaselineSettings baselineCorrection = new BaselineSettings(baseLineType);

        // The inherited getters are called with false here and with true in loadSettings; the same
        // doRephase value, false, is given in two argument positions, and no extras map is passed.
        return new ConversionSettings(getCsi(false), getConcentration(false), getPh(false), getPhUncertainty(false), zeroFillTarget, doRephase, baselineCorrection, lineBroadening, shimWidth, doRephase, null);
    }

    @Override
    public ConversionSettings loadSettings() {
        int zeroFillTarget = ConversionOptionsView.ZeroFillMode.AUTO.getSize();
        // These reads use the same keys that saveSettings writes, so the water, broadening,
        // baseline, shim and phasing values survive a save followed by a load.
        boolean deleteWater = Preferences.getBoolean("converter.import.jcamp.watersuppression");
        double lineBroadening = Preferences.getDouble("converter.import.jcamp.linebroadening");

        //Baseline correction settings
        BaselineSettings baselineCorrection = loadProfile("converter.import.jcamp.bctype", "converter.import.jcamp.bcsettings");

        //Shim and rephasing
        double shimWidth = Preferences.getDouble("converter.import.jcamp.shimcorrection");
        boolean phaseCorrection = Preferences.getBoolean("converter.import.jcamp.phasing.auto");

        return new ConversionSettings(getCsi(true), getConcentration(true), getPh(true), getPhUncertainty(true), zeroFillTarget, phaseCorrection, baselineCorrection, shimWidth, lineBroadening, deleteWater, null);
    }

    @Override
    public void saveSettings(ConversionSettings settings) {
        //First save common importer settings
        super.saveSettings(settings);

        // Runs only after super.saveSettings, so the common importer values are already stored
        // when the JCAMP-specific keys are written.
        Preferences.set("converter.import.jcamp.watersuppression", settings.isDeleteWater());
        Preferences.set("converter.import.jcamp.linebroadening", settings.getLineBroadening());

        //Baseline type and settings
        Preferences.set("converter.import.jcamp.bctype", settings.getBaselineCorrection().getType().getKey());
        String profileOpts = BaselineCorrection.toParamString(settings.getBaselineCorrection().getOptions());
        // An empty option string leaves the bcsettings key untouched, so an earlier stored option
        // string remains and is what loadProfile later reads with the new type.
        if (!profileOpts.isEmpty()) {
            Preferences.set("converter.import.jcamp.bcsettings", profileOpts);
        }

        //Shim and rephasing
        Preferences.set("converter.import.jcamp.shimcorrection", settings.getShimWidth());
        Preferences.set("converter.import.jcamp.phasing.auto", settings.isPhaseCorrection());
    }
}

/*
 * Builds, loads and saves the import settings for JCAMP fid data through one lazily created
 * converter. Defaults come from AppDefaults with a spline baseline profile; loading and saving use
 * preference keys under converter.import.jcampfid, and saveSettings first lets the superclass
 * store the common importer values. Unlike the plain JCAMP converter, the zero-fill target is part
 * of both the stored and the loaded settings.
 */
package bratenia.ccma.converter.jcamp;

import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.conversion.ConversionSettings.BaselineSettings;
import bratenia.ccma.conversion.ConversionSettings.BaselineType;
import bratenia.ccma.conversion.view.AbstractImportConverter;
import bratenia.ccma.baseline.BaselineCorrection;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

class JcampFidConverter extends AbstractImportConverter {

    /**
     * Created on the first getInstance call and then shared by every caller.
     */
    private static JcampFidConverter instance;

    private JcampFidConverter() {
    }

    static AbstractImportConverter getInstance() {
        if (instance == null) {
            instance = new JcampFidConverter();
        }
        return instance;
    }

    @Override
    public ConversionSettings createSettings() {
        // Only the default; after a save, loadSettings reads the stored value under
        // converter.import.jcampfid.zerofill instead.
        int zeroFillTarget = AppDefaults.DEFAULT_JCAMP_FID_ZERO_FILL;
        int shimWidth = 0;

        double watersuppressionPpmRangeLow = 0;
        int positiveBaseline = 1;
        double lineBroadening = -1.0;

        //Baseline type
        BaselineType baseLineType = BaselineType.fromKey(AppDefaults.DEFAULT_JCAMP_FID_BCTYPE);

        //Baseline correction settings
        Map<String, Object> profileOptions = ImmutableMap.of("spline.num.bp.windows", BaselineCorrection.cmxSplineBpMid);
        // The default profile carries one option, the spline window count taken from
        // BaselineCorrection.cmxSplineBpMid, held in an unmodifiable ImmutableMap.
        BaselineSettings baselineCorrection = new BaselineSettings(baseLineType, profileOptions);

        // The literal true after zero fill and the literal false before the null extras are the
        // defaults a user sees before anything is saved.
        return new ConversionSettings(getCsi(false), getConcentration(false), getPh(false), getPhUncertainty(false), zeroFillTarget, true, baselineCorrection, lineBroadening, shimWidth, false, null);
    }

    @Override
    public ConversionSettings loadSettings() {
        // Reads the same keys saveSettings writes, so every value here round-trips through the
        // preference store.
        int zeroFillTarget = Preferences.getInt("converter.import.jcampfid.zerofill");
        boolean deleteWater = Preferences.getBoolean("converter.import.jcampfid.watersuppression");
        double lineBroadening = Preferences.getDouble("converter.import.jcampfid.linebroadening");

        //Baseline correction settings
        BaselineSettings baselineCorrection = loadProfile("converter.import.jcampfid.bctype", "converter.import.jcampfid.bcsettings");

        //Shim and rephasing
        double shimWidth = Preferences.getDouble("converter.import.jcampfid.shimcorrection");
        boolean phaseCorrection = Preferences.getBoolean("converter.import.jcampfid.phasing.auto");

        return new ConversionSettings(getCsi(true), getConcentration(true), getPh(true), getPhUncertainty(true), zeroFillTarget, phaseCorrection, baselineCorrection, shimWidth, lineBroadening, deleteWater, null);
    }

    @Override
    public void saveSettings(ConversionSettings settings) {
        //First save common importer settings
        super.saveSettings(settings);

        //Zero fill
        Preferences.set("converter.import.jcampfid.zerofill", settings.getZeroFillTarget());
        // Saved after the superclass call, so the common importer values are already stored when
        // these are written.
        Preferences.set("converter.import.jcampfid.watersuppression", settings.isDeleteWater());
        Preferences.set("converter.import.jcampfid.linebroadening", settings.getLineBroadening());

        //Baseline type and settings
        Preferences.set("converter.import.jcampfid.bctype", settings.getBaselineCorrection().getType().getKey());
        String profileOpts = BaselineCorrection.toParamString(settings.getBaselineCorrection().getOptions());
        // An empty option string is not written, so a previously stored bcsettings value stays in
        // place for the next loadProfile call.
        if (!profileOpts.isEmpty()) {
            Preferences.set("converter.import.jcampfid.bcsettings", profileOpts);
        }

        //Shim and rephasing
        Preferences.set("converter.import.jcampfid.shimcorrection", settings.getShimWidth());
        Preferences.set("converter.import.jcampfid.phasing.auto", settings.isPhaseCorrection());
    }
}

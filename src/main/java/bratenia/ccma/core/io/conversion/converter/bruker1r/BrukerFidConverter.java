/*
 * Builds, loads and saves the import settings for Bruker fid files through one lazily created
 * converter. Defaults come from AppDefaults, stored values live under converter.import.brukerfid
 * keys, and saveSettings first lets the superclass write the values common to every importer.
 * Beside the usual zero fill, baseline, shim and phasing values, it carries a reverse flag as a
 * string in the extras map under "bruker.fid.data.import.reverse", which BrukerFidReader reads to
 * decide whether to add a ReverseSpectrum effect.
 */
package bratenia.ccma.core.io.conversion.converter.bruker1r;

import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.conversion.ConversionSettings.BaselineSettings;
import bratenia.ccma.conversion.ConversionSettings.BaselineType;
import bratenia.ccma.conversion.view.AbstractImportConverter;
import bratenia.ccma.baseline.BaselineCorrection;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Converter specific settings for Bruker fid files.
 */
class BrukerFidConverter extends AbstractImportConverter {

    /**
     * Created on the first getInstance call and shared by every caller afterwards.
     */
    private static BrukerFidConverter instance;

    private BrukerFidConverter() {
    }

    static BrukerFidConverter getInstance() {
        if (instance == null) {
            instance = new BrukerFidConverter();
        }
        return instance;
    }

    @Override
    public ConversionSettings createSettings() {
        // Only the default; loadSettings takes the zero-fill target stored by saveSettings
        // instead.
        int zeroFillTarget = AppDefaults.DEFAULT_BRUKER_FID_ZERO_FILL;
        int shimWidth = 0;

        double watersuppressionPpmRangeLow = 0;
        // Because doRephase is false, the constructor receives true for the flag after zero fill
        // and false for the one before extras.
        boolean doRephase = false;
        int positiveBaseline = 1;
        double lineBroadening = -1.0;

        //Baseline type
        BaselineType baseLineType = BaselineType.fromKey(AppDefaults.DEFAULT_BRUKER_FID_BCTYPE);

        //Baseline correction settings
        Map<String, Object> profileOptions = ImmutableMap.of("spline.num.bp.windows", BaselineCorrection.cmxSplineBpMid);
        // The default profile carries a single option, the spline window count from
        // BaselineCorrection.cmxSplineBpMid.
        BaselineSettings baselineCorrection = new BaselineSettings(baseLineType, profileOptions);
        Map<String, Object> extras = Maps.newHashMap();
        // Extras hold text: the reverse flag is stored as the string "false" and parsed again by
        // saveSettings and by the reader.
        extras.put("bruker.fid.data.import.reverse", String.valueOf(false));
        return new ConversionSettings(getCsi(false), getConcentration(false), getPh(false), getPhUncertainty(false), zeroFillTarget, !doRephase, baselineCorrection, lineBroadening, shimWidth, doRephase, extras);
    }

    @Override
    public ConversionSettings loadSettings() {
        // Reads the same keys saveSettings writes, so each of these values round-trips through the
        // preference store.
        int zeroFillTarget = Preferences.getInt("converter.import.brukerfid.zerofill");
        boolean deleteWater = Preferences.getBoolean("converter.import.brukerfid.watersuppression");
        double lineBroadening = Preferences.getDouble("converter.import.brukerfid.linebroadening");

        //Baseline correction settings
        BaselineSettings baselineCorrection = loadProfile("converter.import.brukerfid.bctype", "converter.import.brukerfid.bcsettings");

        //Shim and rephasing
        double shimWidth = Preferences.getDouble("converter.import.brukerfid.shimcorrection");
        boolean phaseCorrection = Preferences.getBoolean("converter.import.brukerfid.phasing.auto");

        Map<String, Object> extras = Maps.newHashMap();
        boolean reverse = Preferences.getBoolean("converter.import.brukerfid.reverse");
        // Converted to "true" or "false" so it matches the string form that createSettings uses
        // and that saveSettings and the reader parse.
        extras.put("bruker.fid.data.import.reverse", String.valueOf(reverse));

        return new ConversionSettings(getCsi(true), getConcentration(true), getPh(true), getPhUncertainty(true), zeroFillTarget, phaseCorrection, baselineCorrection, shimWidth, lineBroadening, deleteWater, extras);
    }

    @Override
    public void saveSettings(ConversionSettings settings) {
        //First save common importer settings
        super.saveSettings(settings);

        //Zero fill
        Preferences.set("converter.import.brukerfid.zerofill", settings.getZeroFillTarget());
        // Written after super.saveSettings, so the common importer values are stored before the
        // Bruker-specific ones.
        Preferences.set("converter.import.brukerfid.watersuppression", settings.isDeleteWater());
        Preferences.set("converter.import.brukerfid.linebroadening", settings.getLineBroadening());

        //Baseline type and settings
        Preferences.set("converter.import.brukerfid.bctype", settings.getBaselineCorrection().getType().getKey());
        String profileOpts = BaselineCorrection.toParamString(settings.getBaselineCorrection().getOptions());
        // An empty option string is skipped, leaving any earlier bcsettings value to be read by
        // the next loadProfile call.
        if (!profileOpts.isEmpty()) {
            Preferences.set("converter.import.brukerfid.bcsettings", profileOpts);
        }

        //Shim and rephasing
        Preferences.set("converter.import.brukerfid.shimcorrection", settings.getShimWidth());
        Preferences.set("converter.import.brukerfid.phasing.auto", settings.isPhaseCorrection());

        //Extras
        String reverse = settings.getExtras().get("bruker.fid.data.import.reverse");
        // A missing reverse entry saves false; otherwise the string is parsed, so any text other
        // than "true" in any letter case also saves false.
        Preferences.set("converter.import.brukerfid.reverse", reverse == null ? false : Boolean.parseBoolean(reverse));
    }
}

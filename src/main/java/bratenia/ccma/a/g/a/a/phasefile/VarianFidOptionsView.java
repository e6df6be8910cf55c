package bratenia.ccma.a.g.a.a.phasefile;

import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.conversion.ConverterMessages;
import bratenia.ccma.conversion.view.ConversionOptionsView;

import javafx.scene.control.CheckBox;

/**
 * Import options view for Agilent/Varian FID data, with the format's extra import flag.
 */
final class VarianFidOptionsView extends ConversionOptionsView {
    private final CheckBox extraCheckBox = new CheckBox(ConverterMessages.convViewProcparPhasingText$);

    VarianFidOptionsView() {
        super(AgilentFidSettings.getInstance());
        extraCheckBox.setOnAction(e -> updateStatus());
        initView();
    }

    @Override
    protected void buildFormatOptions() {
        addZeroFillRow();
        addAutoPhaseRow();
        addRow(extraCheckBox);
        addBaselineRow();
        addWaterDeleteRow();
        addLineBroadeningRow();
        addShimRow();
    }

    @Override
    protected void loadOptions(ConversionSettings options) {
        extraCheckBox.setSelected(Boolean.parseBoolean((String) options.getExtras().get("agilent.fid.data.import.phasing")));
        super.loadOptions(options);
    }

    @Override
    public ConversionSettings buildOptions() {
        final ConversionSettings options = super.buildOptions();
        return options == null ? null : options.withExtra("agilent.fid.data.import.phasing", String.valueOf(extraCheckBox.isSelected()));
    }
}

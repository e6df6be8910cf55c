package bratenia.ccma.core.io.conversion.converter.bruker1r;

import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.conversion.ConverterMessages;
import bratenia.ccma.conversion.view.ConversionOptionsView;

import javafx.scene.control.CheckBox;

/**
 * Import options view for Bruker FID data, with the format's extra import flag.
 */
final class BrukerFidOptionsView extends ConversionOptionsView {
    private final CheckBox extraCheckBox = new CheckBox(ConverterMessages.convViewReverseText$);

    BrukerFidOptionsView() {
        super(BrukerFidConverter.getInstance());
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
        extraCheckBox.setSelected(Boolean.parseBoolean((String) options.getExtras().get("bruker.fid.data.import.reverse")));
        super.loadOptions(options);
    }

    @Override
    public ConversionSettings buildOptions() {
        final ConversionSettings options = super.buildOptions();
        return options == null ? null : options.withExtra("bruker.fid.data.import.reverse", String.valueOf(extraCheckBox.isSelected()));
    }
}

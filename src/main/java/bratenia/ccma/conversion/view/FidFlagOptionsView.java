/*
 * Adds one format-specific check box to the shared FID options layout, just after the auto-phase
 * row. The subclass supplies the box's text and the extras key. The box's state goes to and from
 * the settings' extras as a "true" or "false" string under that key.
 */
package bratenia.ccma.conversion.view;

import bratenia.ccma.conversion.ConversionSettings;

import javafx.scene.control.CheckBox;

/**
 * Import options view for FID data whose format has one extra import flag, a check box stored
 * in the settings' extras under the format's key.
 */
public abstract class FidFlagOptionsView extends ConversionOptionsView {
    private final CheckBox extraCheckBox;
    private final String extraKey;

    protected FidFlagOptionsView(AbstractImportConverter presenter, String flagText, String extraKey) {
        super(presenter);
        this.extraCheckBox = new CheckBox(flagText);
        this.extraKey = extraKey;
        // Toggling the box refreshes the view's status, as the other option controls do.
        extraCheckBox.setOnAction(e -> updateStatus());
        // Called last, once the check box and key are both assigned.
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
        // parseBoolean gives false for a missing extra or any text other than "true" in any case,
        // so settings without the key leave the box unchecked.
        extraCheckBox.setSelected(Boolean.parseBoolean((String) options.getExtras().get(extraKey)));
        super.loadOptions(options);
    }

    @Override
    public ConversionSettings buildOptions() {
        final ConversionSettings options = super.buildOptions();
        // A null from the base view passes straight through; otherwise the flag is written under
        // the same key that loadOptions reads.
        return options == null ? null : options.withExtra(extraKey, String.valueOf(extraCheckBox.isSelected()));
    }
}

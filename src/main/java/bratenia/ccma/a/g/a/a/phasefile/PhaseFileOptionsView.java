/*
 * Builds the import options panel for Agilent/Varian phase files on top of the shared conversion
 * options view, backed by the phase-file settings singleton, with five format rows.
 */
package bratenia.ccma.a.g.a.a.phasefile;

import bratenia.ccma.conversion.view.ConversionOptionsView;

/**
 * Import options view for Agilent/Varian phase files.
 */
final class PhaseFileOptionsView extends ConversionOptionsView {
    PhaseFileOptionsView() {
        super(VarianPhaseSettings.getInstance());
        initView();
    }

    @Override
    protected void buildFormatOptions() {
        addAutoPhaseRow();
        addBaselineRow();
        addWaterDeleteRow();
        addLineBroadeningRow();
        addShimRow();
    }
}

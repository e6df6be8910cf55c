/*
 * Builds the import options panel for Mnova documents on top of the shared conversion options
 * view, backed by the Mnova import settings singleton, with five format rows.
 */
package bratenia.ccma.a.g.a.a.mnova;

import bratenia.ccma.conversion.view.ConversionOptionsView;

/**
 * Import options view for Mnova documents.
 */
final class MnovaOptionsView extends ConversionOptionsView {
    MnovaOptionsView() {
        super(MnovaImportSettings.getInstance());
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

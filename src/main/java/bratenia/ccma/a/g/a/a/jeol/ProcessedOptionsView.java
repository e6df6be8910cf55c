/*
 * Builds the import options panel for processed JEOL data on top of the shared conversion options
 * view, backed by the processed-import settings singleton, with five format rows.
 */
package bratenia.ccma.a.g.a.a.jeol;

import bratenia.ccma.conversion.view.ConversionOptionsView;

/**
 * Import options view for JEOL processed data.
 */
final class ProcessedOptionsView extends ConversionOptionsView {
    ProcessedOptionsView() {
        super(ProcessedImportSettings.getInstance());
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

/*
 * The options panel is tied to the instance FidImportSettings.getInstance returns, and it lists a
 * zero-fill row first, then auto phase, baseline, water deletion, line broadening and shim rows.
 */
package bratenia.ccma.a.g.a.a.jeol;

import bratenia.ccma.conversion.view.ConversionOptionsView;

/**
 * Import options view for JEOL FID data.
 */
final class FidOptionsView extends ConversionOptionsView {
    FidOptionsView() {
        super(FidImportSettings.getInstance());
        initView();
    }

    @Override
    protected void buildFormatOptions() {
        addZeroFillRow();
        addAutoPhaseRow();
        addBaselineRow();
        addWaterDeleteRow();
        addLineBroadeningRow();
        addShimRow();
    }
}

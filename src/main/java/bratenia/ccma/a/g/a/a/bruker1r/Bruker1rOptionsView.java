/*
 * The options panel is tied to the instance Bruker1rSettingsProvider.getInstance returns, and it
 * lists auto phase, baseline, water deletion, line broadening and shim rows in that order.
 */
package bratenia.ccma.a.g.a.a.bruker1r;

import bratenia.ccma.conversion.view.ConversionOptionsView;

/**
 * Import options view for Bruker processed 1r data.
 */
final class Bruker1rOptionsView extends ConversionOptionsView {
    Bruker1rOptionsView() {
        super(Bruker1rSettingsProvider.getInstance());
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

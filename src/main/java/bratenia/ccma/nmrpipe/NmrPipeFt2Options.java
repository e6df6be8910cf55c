/*
 * Import options for nmrPipe frequency-domain files, built on the instance
 * NmrPipeFtConverter.getInstance returns, with five processing rows.
 */
package bratenia.ccma.nmrpipe;

import bratenia.ccma.conversion.view.ConversionOptionsView;

/**
 * Import options view for nmrPipe frequency-domain files.
 */
final class NmrPipeFt2Options extends ConversionOptionsView {
    NmrPipeFt2Options() {
        super(NmrPipeFtConverter.getInstance());
        initView();
    }

    @Override
    protected void buildFormatOptions() {
        // There is no zero-fill row, unlike the FID options; the other five rows are the same.
        addAutoPhaseRow();
        addBaselineRow();
        addWaterDeleteRow();
        addLineBroadeningRow();
        addShimRow();
    }
}

/*
 * Import options for nmrPipe FID files, built on the instance NmrPipeFidConverter.getInstance
 * returns, with six processing rows.
 */
package bratenia.ccma.nmrpipe;

import bratenia.ccma.conversion.view.ConversionOptionsView;

/**
 * Import options view for nmrPipe FID files.
 */
final class NmrPipeFidOptions extends ConversionOptionsView {
    NmrPipeFidOptions() {
        super(NmrPipeFidConverter.getInstance());
        initView();
    }

    @Override
    protected void buildFormatOptions() {
        // Zero filling is offered only here, not in the frequency-domain options.
        addZeroFillRow();
        addAutoPhaseRow();
        addBaselineRow();
        addWaterDeleteRow();
        addLineBroadeningRow();
        addShimRow();
    }
}

/*
 * Sets up the JCAMP-DX FID import options view on the FID converter's shared instance and lists
 * the option rows it offers.
 */
package bratenia.ccma.converter.jcamp;

import bratenia.ccma.conversion.view.ConversionOptionsView;

/**
 * Import options view for JCAMP-DX FID files.
 */
final class JcampFidOptionsView extends ConversionOptionsView {
    JcampFidOptionsView() {
        super(JcampFidConverter.getInstance());
        initView();
    }

    @Override
    protected void buildFormatOptions() {
        // Only the FID view offers zero filling, since processed spectra keep their size.
        addZeroFillRow();
        addAutoPhaseRow();
        addBaselineRow();
        addWaterDeleteRow();
        addLineBroadeningRow();
        addShimRow();
    }
}

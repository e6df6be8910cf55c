/*
 * Sets up the JCAMP-DX spectrum import options view on the spectrum converter's shared instance
 * and lists its option rows.
 */
package bratenia.ccma.converter.jcamp;

import bratenia.ccma.conversion.view.ConversionOptionsView;

/**
 * Import options view for JCAMP-DX spectrum files.
 */
final class JcampSpectrumOptionsView extends ConversionOptionsView {
    JcampSpectrumOptionsView() {
        super(JcampConverter.getInstance());
        initView();
    }

    @Override
    protected void buildFormatOptions() {
        // There is no zero-fill row here, unlike the FID view, as processed spectra keep their
        // size.
        addAutoPhaseRow();
        addBaselineRow();
        addWaterDeleteRow();
        addLineBroadeningRow();
        addShimRow();
    }
}

package bratenia.ccma.a.g.a.a.phasefile;

import bratenia.ccma.conversion.ConverterMessages;
import bratenia.ccma.conversion.view.FidFlagOptionsView;

/**
 * Import options view for Agilent/Varian FID data, with the format's extra import flag.
 */
final class VarianFidOptionsView extends FidFlagOptionsView {
    VarianFidOptionsView() {
        super(AgilentFidSettings.getInstance(), ConverterMessages.convViewProcparPhasingText$, "agilent.fid.data.import.phasing");
    }
}

package bratenia.ccma.core.io.conversion.converter.bruker1r;

import bratenia.ccma.conversion.ConverterMessages;
import bratenia.ccma.conversion.view.FidFlagOptionsView;

/**
 * Import options view for Bruker FID data, with the format's extra import flag.
 */
final class BrukerFidOptionsView extends FidFlagOptionsView {
    BrukerFidOptionsView() {
        super(BrukerFidConverter.getInstance(), ConverterMessages.convViewReverseText$, "bruker.fid.data.import.reverse");
    }
}

package bratenia.ccma.processing;

import bratenia.ccma.chart.pathoverlay.SpectrumPathRenderer;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.item.SpectrumItem;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor;

/**
 * The line of the processor's spectrum, drawn in the colour of the spectrum's legend line.
 */
public final class ProcessorPathRenderer extends SpectrumPathRenderer implements SpectrumItem {

    public ProcessorPathRenderer(ProcessorController controller) {
        super(controller);
        setLineId(OverlayLinesProcessor.LineId.SPEC_LINE_ID);
    }
}

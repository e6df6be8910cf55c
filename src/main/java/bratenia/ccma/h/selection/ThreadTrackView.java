package bratenia.ccma.h.selection;

import bratenia.ccma.chart.pathoverlay.SpectrumPathRenderer;
import bratenia.ccma.overlaylines.OverlayLines.LineId;
import bratenia.ccma.profiler.ProfilerApplication;

/**
 * The spectrum line of the Profiler's graph, drawn in the colour and with the visibility the legend
 * gives the spectrum line.
 */
final class ThreadTrackView extends SpectrumPathRenderer {

    ThreadTrackView(ProfilerApplication host) {
        super(host);
        setLineId(LineId.SPEC_LINE_ID);
        setId("spectrum-line");
    }
}

package bratenia.ccma.g.f.markers;

import bratenia.ccma.core.units.PH;
import bratenia.ccma.processor.ProcessorController;

/**
 * What the pH indicator markers are drawn for: the processor they are drawn on and the pH, with
 * its uncertainty, whose indicator peak positions they show.
 */
public interface MarkerContext {

    /** The pH shown by the markers and the half width of the band around it. */
    interface Selection {
        PH getPh();

        double getUncertainty();
    }

    ProcessorController getHost();

    Selection getSelection();
}

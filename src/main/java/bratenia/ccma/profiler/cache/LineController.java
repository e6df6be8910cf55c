package bratenia.ccma.profiler.cache;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.core.units.ConcentrationResult;

/**
 * The areas under the fitted lines of the profiled compounds, and the events of the lines the
 * compound table and the info lines follow.
 */
public interface LineController {

    /** Told when the area of a compound, or of all compounds, changed. */
    interface Listener {
        void areaChanged(Compound compound);

        void areasChanged();
    }

    /** Told when a loaded compound changed or the compound selection changed. */
    interface SelectionListener {
        void compoundUpdated(Compound compound);

        void selectionUpdated();
    }

    /** The area of the compound's fitted line, as a concentration; missing when it has no line. */
    ConcentrationResult getArea(Compound compound);

    default ConcentrationResult getAreaResult(Compound compound) {
        return getArea(compound);
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void addSelectionListener(SelectionListener listener);

    void removeSelectionListener(SelectionListener listener);
}

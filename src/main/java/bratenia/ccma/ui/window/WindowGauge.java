package bratenia.ccma.ui.window;

import bratenia.utils.events.FxThreads;
import bratenia.utils.gauge.UnitGauge;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyDoubleWrapper;

/**
 * The progress of a task shown in a {@link DelayedWindow}: set from any thread, mirrored on the
 * FX thread into a property the window's progress bar shows.
 */
public final class WindowGauge extends UnitGauge {

    private final ReadOnlyDoubleWrapper progress = new ReadOnlyDoubleWrapper(this, "progress", 0);

    @Override
    public void setValue(double value) {
        super.setValue(value);
        double v = getValue();
        FxThreads.runOnFxThread(() -> progress.set(v));
    }

    public ReadOnlyDoubleProperty progressProperty() {
        return progress.getReadOnlyProperty();
    }
}

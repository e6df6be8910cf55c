package bratenia.ccma.ui.ccsi;

import bratenia.ccma.core.model.Calibration;
import bratenia.ccma.modulet.BroadeningView;
import bratenia.ccma.modulet.Modulet;

import javafx.scene.control.Button;

/**
 * The side panel of a calibration (CSI) tool: its inputs, the status line and the accept and
 * cancel buttons. A calibration is acceptable when it differs from the one the tool started with.
 */
public abstract class CalibrationTab extends BroadeningView<Calibration> {

    protected CalibrationTab(Modulet modulet) {
        super(modulet);
    }

    protected final Modulet getModule() {
        return getModulet();
    }

    protected final Button getAcceptButton() {
        return getApplyButton();
    }

    protected boolean isAcceptable(Calibration calibration) {
        return canApply(calibration);
    }
}

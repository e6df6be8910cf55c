/*
 * Status bar that prepends a label with the selected spin-system index and refreshes it on
 * simulation or spin-system selection changes.
 */
package bratenia.ccma.simulator;

import bratenia.ccma.graph.view.GraphStatusBar;
import bratenia.ccma.model.Simulation;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings.ChangeType;

import com.google.common.base.Preconditions;

import javafx.scene.control.Label;

final class SpinSystemStatusItem extends GraphStatusBar {

  private Label statusLabel = new Label();
  private final SimulatorTool simulatorContext;
  private StateListener stateListener;

  SpinSystemStatusItem(SimulatorTool simulatorTool) {
    super(simulatorTool);
    Preconditions.checkNotNull(simulatorTool);
    simulatorContext = simulatorTool;
    // The label width is fixed from the text formatted with 99, so it does not change size as the
    // index changes.
    sizeToText(statusLabel, Messages.printf(
        Messages.statusBarSpinSysText$,
        99));
    getStatusItems().add(0, statusLabel);
    addListeners();
  }

  @Override
  public void dispose() {
    removeListeners();
    super.dispose();
  }

  private void addListeners() {
    // Removes any earlier listener first, so repeated calls leave a single registration.
    removeListeners();

    stateListener = event -> updateLocationLabel();
    final OverlayLinesSettings store = simulatorContext.getStore();
    store.addStateListener(stateListener, ChangeType.SIMULATION, ChangeType.SELECTED_SPINSYS);
  }

  private void removeListeners() {
    simulatorContext.getStore().removeStateListener(stateListener);
  }

  private void updateLocationLabel() {
    final OverlayLinesSettings store = simulatorContext.getStore();
    final Simulation spinSystem = store.getSpinSystem();
    final int spinSys = store.getSelectedSpinSystem();

    // With no simulation, or an index of -1, the label is emptied.
    if (spinSystem == null || spinSys == -1) {
      statusLabel.setText("");
    }
    else {
      statusLabel.setText(Messages.printf(
          Messages.statusBarSpinSysText$,
          spinSys));
    }
  }

}

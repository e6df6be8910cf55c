/*
 * Follows the settings' spectrum selection and keeps one event dispatcher attached to whichever
 * simulation the settings hold, so listeners subscribed here keep hearing spin-system events after
 * the simulation is replaced. When the settings fire SIMULATION, acceptState moves the dispatcher
 * from the previous simulation to the new one. Adding or removing a listener updates both the
 * dispatcher and the current simulation.
 */
package bratenia.ccma.simulator.overlay;

import bratenia.ccma.graph.view.SpectrumSelectionObserver;
import bratenia.ccma.model.Simulation;
import bratenia.ccma.model.SpinSystemListener;
import bratenia.utils.events.EventBus;

public final class OverlayBinding extends SpectrumSelectionObserver {

  private final OverlayLinesSettings olSettings;
  private Simulation spinSystem;
  private final EventBus dispatcher = new EventBus();

  public OverlayBinding(OverlayLinesSettings settings) {
    super(settings);
    olSettings = settings;
    this.bindSpectrum(OverlayLinesSettings.ChangeType.SIMULATION);
  }

  @Override
  public synchronized void reset() {
    dispatcher.checkNoListeners();
    spinSystem = null;
    super.reset();
  }

  @Override
  protected boolean acceptState(Object state) {
    // The SIMULATION state is accepted whether or not the base class matches it, after the
    // dispatcher has been moved.
    boolean matched = super.acceptState(state);

    if (OverlayLinesSettings.ChangeType.SIMULATION.equals(state)) {
      this.rebindSpinSystem();
      matched = true;
    }

    return matched;
  }

  /**
   * Package-private form through which LineCache passes its head flag; public callers use the
   * one-argument form, which passes false.
   */
  void addSpinSystemListener(SpinSystemListener listener, boolean atHead) {
    dispatcher.subscribeWithFlag(atHead, listener);
    if (spinSystem != null) {
      spinSystem.addListener(listener, atHead);
    }
  }

  /** Same as addSpinSystemListener: the listener hears every simulation the settings hold. */
  public void addListener(SpinSystemListener listener) {
    this.addSpinSystemListener(listener);
  }

  public void removeListener(SpinSystemListener listener) {
    this.removeSpinSystemListener(listener);
  }

  public void addSpinSystemListener(SpinSystemListener listener) {
    this.addSpinSystemListener(listener, false);
  }

  public void removeSpinSystemListener(SpinSystemListener listener) {
    dispatcher.unsubscribe(listener);
    if (spinSystem != null) {
      spinSystem.removeListener(listener);
    }
  }

  // Moves the dispatcher from the previous simulation to the current one.
  private void rebindSpinSystem() {
    Simulation ss = olSettings.getSpinSystem();

    // Detaching before attaching stops events of the old simulation from reaching the listeners;
    // either side may be null, as when the first simulation is set or the last one dropped.
    if (spinSystem != null) {
      spinSystem.getEventSource().detach(this.dispatcher);
    }
    if (ss != null) {
      ss.getEventSource().attach(dispatcher);
    }
    spinSystem = ss;
  }
}

/*
 * Caches the computed lines of each spin system of the settings' current simulation over the
 * settings' spectral axis, computing each on first request and dropping it when it may be stale. A
 * state listener on the settings clears every line when the spectrum, the simulation or the magnet
 * frequency changes. A spin-system listener registered through the binding follows whichever
 * simulation the settings hold; it drops one system's line on changes within it, and all lines
 * when a system is added or removed. After each drop the registered SpinsysListeners hear which
 * line changed. Once clear() has run the cache no longer listens, and nothing here attaches it
 * again.
 */
package bratenia.ccma.simulator.overlay;

import bratenia.ccma.core.common.peaks.PeakSet;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.model.Simulation;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.model.SpinSystemListener;
import bratenia.utils.events.FxThreads;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class LineCache {

  private final OverlayLinesSettings settings;
  /**
   * One slot per spin system, indexed like the simulation's spin systems; an empty list means
   * every line is invalid and getLine resizes it.
   */
  private final List lines = Lists.newArrayList();
  /**
   * A hash set, so adding a listener twice keeps one entry, and the order in which listeners are
   * told is not fixed.
   */
  private final Set listeners = Sets.newHashSet();
  private final StateListener spinSystemListener = new StateListener();
  private final SpectrumChangeListener stateListener = new SpectrumChangeListener();

  public LineCache(OverlayLinesSettings olSettings) {
    if (olSettings == null) {
      throw new IllegalArgumentException();
    } else {
      this.settings = olSettings;
      this.attach();
    }
  }

  /**
   * Detaching first stops any later event from notifying listeners or touching the list after it
   * is emptied.
   */
  public void clear() {
    this.detach();
    this.listeners.clear();
    this.lines.clear();
  }

  private void attach() {
    // Each of these properties changes the axis or the simulation the lines were computed from, so
    // any of them drops all lines.
    this.settings.addStateListener(this.spinSystemListener, new Object[]{GraphState.GraphProperty.SPECTRUM, OverlayLinesSettings.ChangeType.SIMULATION, OverlayLinesSettings.ChangeType.SIM_MAGNET_FREQ});
    this.settings.getBinding().addSpinSystemListener(this.stateListener, true);
  }

  private void detach() {
    this.settings.removeStateListener(this.spinSystemListener);
    this.settings.getBinding().removeSpinSystemListener(this.stateListener);
  }

  public void addListener(SpinsysListener listener) {
    if (listener != null) {
      this.listeners.add(listener);
    }
  }

  public void removeListener(SpinsysListener listener) {
    if (listener != null) {
      this.listeners.remove(listener);
    }
  }

  /**
   * Despite the parameter's name the index selects a spin system, as the list has one slot per
   * system; an index outside 0 to count - 1 throws from the list. Without a simulation or an axis
   * an empty set is returned and nothing is cached. Example: with 3 spin systems and an empty
   * list, a call for 1 fills three null slots, computes system 1 and stores it, so the next call
   * for 1 returns the same set.
   */
  public PeakSet getLine(int spinDefId) {
    Simulation ss = this.settings.getSpinSystem();
    SpectralAxis axis = this.settings.getSpectralAxis();
    PeakSet line;
    if (ss == null || axis == null) {
      line = PeakSet.empty();
    } else {
      int spinDefs = ss.getSpinSystemCount();
      // The list is filled lazily with one null slot per spin system after each full invalidation,
      // or when the count changed before its event (delivered on a later pulse) cleared the list;
      // a null slot means the line has not been computed yet.
      if (this.lines.size() != spinDefs) {
        this.lines.clear();
        for (int i = 0; i < spinDefs; ++i) {
          this.lines.add((Object) null);
        }
      }

      assert this.lines.size() == spinDefs;

      PeakSet cached = (PeakSet) this.lines.get(spinDefId);
      if (cached == null) {
        cached = ss.computeLines(spinDefId, axis);
        this.lines.set(spinDefId, cached);
      }

      line = cached;
    }

    assert line != null;

    return line;
  }

  public int getSpinCount() {
    final Simulation simulation = this.settings.getSpinSystem();
    return simulation == null ? 0 : simulation.getSpinSystemCount();
  }

  /**
   * Counts every line of every spin system, computing each line not cached yet; for two systems
   * with 4 and 6 lines it returns 10, and 0 without a simulation.
   */
  public int countLines() {
    Simulation ss = this.settings.getSpinSystem();
    int count = 0;
    int spinDefs = ss == null ? 0 : ss.getSpinSystemCount();

    for (int i = 0; i < spinDefs; ++i) {
      PeakSet line = this.getLine(i);
      count += line.getLineCount(-1);
    }

    return count;
  }

  /** Same as countLines: the number of transitions, or lines, of all spin systems. */
  public int getTransitionCount() {
    return countLines();
  }

  /**
   * Listeners are told even when the line was not cached. While the list is empty all lines are
   * already invalid, so no slot is touched; otherwise the index must lie within the list.
   */
  private void invalidate(int spinDefId) {
    FxThreads.checkEventThread(true);
    if (!this.lines.isEmpty()) {
      this.lines.set(spinDefId, null);
    }

    Iterator it = this.listeners.iterator();

    while (it.hasNext()) {
      SpinsysListener listener = (SpinsysListener) it.next();
      listener.linesChanged(spinDefId);
    }

  }

  private void invalidateAll() {
    FxThreads.checkEventThread(true);
    // Clearing instead of nulling each slot lets getLine size the list to the current count, which
    // an added or removed system has just changed.
    this.lines.clear();
    Iterator it = this.listeners.iterator();

    while (it.hasNext()) {
      SpinsysListener listener = (SpinsysListener) it.next();
      listener.allLinesChanged();
    }

  }

  private class StateListener implements bratenia.ccma.core.model.state.StateListener {

    private StateListener() {
    }

    @Override
    public void stateChanged(Object action) {
      LineCache.this.invalidateAll();
    }
  }

  /**
   * Changes inside one spin system drop only that system's line; adding or removing a system
   * changes the number of slots, so both drop all.
   */
  private class SpectrumChangeListener implements SpinSystemListener {

    private SpectrumChangeListener() {
    }

    @Override
    public void spinDefShiftChanged(int spinsysId, int spinDefId) {
      LineCache.this.invalidate(spinsysId);
    }

    @Override
    public void splitAdded(int spinsysId, int spinDefId, int splitId) {
      LineCache.this.invalidate(spinsysId);
    }

    @Override
    public void splitChanged(int spinsysId, int spinDefId, int splitId) {
      LineCache.this.invalidate(spinsysId);
    }

    @Override
    public void splitRemoved(int spinsysId, int spinDefId, int splitId) {
      LineCache.this.invalidate(spinsysId);
    }

    @Override
    public void spinDefChanged(int spinsysId, int spinDefId) {
      LineCache.this.invalidate(spinsysId);
    }

    @Override
    public void spinSystemChanged(int spinsysId) {
      LineCache.this.invalidate(spinsysId);
    }

    @Override
    public void spinDefAdded(int spinsysId, int spinDefId) {
      LineCache.this.invalidate(spinsysId);
    }

    @Override
    public void spinDefRemoved(int spinsysId, int spinDefId) {
      LineCache.this.invalidate(spinsysId);
    }

    @Override
    public void spinSystemAdded(int spinsysId) {
      LineCache.this.invalidateAll();
    }

    @Override
    public void spinSystemRemoved(int spinsysId) {
      LineCache.this.invalidateAll();
    }

    @Override
    public void spinDefWidthChanged(int spinsysId, int spinDefId) {
      LineCache.this.invalidate(spinsysId);
    }

    @Override
    public void couplingAdded(int spinsysId, int spinDefId, int coupledSpinDefId) {
      LineCache.this.invalidate(spinsysId);
    }

    @Override
    public void couplingRemoved(int spinsysId, int spinDefId, int coupledSpinDefId) {
      LineCache.this.invalidate(spinsysId);
    }

    @Override
    public void couplingChanged(int spinsysId, int spinDefId, int coupledSpinDefId) {
      LineCache.this.invalidate(spinsysId);
    }
  }
}

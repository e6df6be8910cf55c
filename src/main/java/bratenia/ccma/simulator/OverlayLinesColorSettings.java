/*
 * Keeps the simulator's legend line group in step with the simulation state and the colour
 * preferences, and feeds the sub-line label its overlay. The constructor registers six listeners
 * on the store, its binding, the preferences, the legend and the overlays, then seeds the legend's
 * colour cycler from preferences. dispose removes those same listeners before the base class is
 * disposed. Simulation and selection events add or remove the simulation and selection lines, and
 * most events end in updateLineLabels, which rewrites descriptions and colours from preferences.
 * Colour edits made in the legend flow back into preferences, which in turn refresh the labels and
 * the cycler.
 */
package bratenia.ccma.simulator;

import bratenia.ccma.application.preferences.PreferenceListener;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.legend.BaseGraphModel;
import bratenia.ccma.legend.ColorChangeAdapter;
import bratenia.ccma.legend.ColorChangeListener;
import bratenia.ccma.legend.ContentsListener;
import bratenia.ccma.legend.LegendModel;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.overlay.Overlay;
import bratenia.ccma.overlay.OverlayContext;
import bratenia.ccma.overlay.OverlayListener;
import bratenia.ccma.app.sublinecache.ObservableDocument;
import bratenia.ccma.app.sublinecache.SubLineContext;
import bratenia.ccma.app.sublinecache.SubLineLabel;
import bratenia.ccma.model.Simulation;
import bratenia.ccma.model.SpinSystemAdapter;
import bratenia.ccma.model.SpinSystemListener;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings.ChangeType;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings.LineId;

import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;

import javafx.scene.paint.Color;

final class OverlayLinesColorSettings extends SubLineLabel {

  /**
   * Calls super.getContext rather than getContext, because the override at the end of this class
   * returns getSimulator and would recurse without end.
   */
  protected SimulatorTool getSimulator() {
    return (SimulatorTool) super.getContext();
  }

  /**
   * Shared by sortListener so the line group is always re-sorted with the same fixed rank order.
   */
  private final LineOrderComparator lineOrder = new LineOrderComparator();
  /**
   * Each listener is kept in a field so unbindListeners can remove the exact instance it
   * registered.
   */
  private StateListener simulationListener;
  private SpinSystemListener listChangeListener;
  private PreferenceListener preferenceListener;
  private ColorChangeListener lineColorListener;
  private ContentsListener sortListener;
  private OverlayListener overlayListener;

  public OverlayLinesColorSettings(final SimulatorTool simulatorContext) {
    super(simulatorContext, "simulator.color.overlaylines", "simulator.show.subline",
        "simulator.color.subline");
    // Listeners are registered first, then the colour cycler is seeded from the current
    // preferences.
    registerListeners();
    populateLineOptions();
  }

  @Override
  public void dispose() {
    // Listeners are detached before the base class is torn down.
    unbindListeners();
    super.dispose();
  }

  private void registerListeners() {
    final OverlayLinesSettings store = getSimulator().getStore();
    final LegendModel legend = store.getLegend();

    // With a spin system present, the simulation line is added with its stored colour and
    // visibility. The selection line is present only while at least one spin definition is
    // selected, and it is added with a null visibility argument. Without a spin system, both lines
    // are removed. The containsLine checks make each branch idempotent, so repeated events add no
    // duplicates.
    simulationListener = event -> {

      boolean isSpin = store.getSpinSystem() != null;
      if (isSpin) {
        if (!legend.containsLine(LineId.SIM_LINE_ID)) {
          legend.addLine(LineId.SIM_LINE_ID, BaseGraphModel.LINE_GROUP, Messages.legendSimLineLabel$,
              "",
              Preferences.getColor("simulator.color.simline"),
              Preferences.getBoolean("simulator.show.simline"));
        }
        // Example: selecting two spin definitions adds the selection line; reducing the selection
        // to zero removes it again.
        boolean isSelected = store.getSelectedSpinDefs().size() > 0;
        if (isSelected) {
          if (!legend.containsLine(LineId.SEL_LINE_ID)) {
            legend.addLine(LineId.SEL_LINE_ID, BaseGraphModel.LINE_GROUP, Messages.legendSelectionLineLabel$,
                "",
                Preferences.getColor("simulator.color.selectline"), null);
          }
        }
        else {
          if (legend.containsLine(LineId.SEL_LINE_ID)) {
            legend.removeLine(LineId.SEL_LINE_ID);
          }
        }
      }

      else {
        if (legend.containsLine(LineId.SIM_LINE_ID)) {
          legend.removeLine(LineId.SIM_LINE_ID);
        }
        if (legend.containsLine(LineId.SEL_LINE_ID)) {
          legend.removeLine(LineId.SEL_LINE_ID);
        }
      }

      // Runs in every branch, so descriptions and colours are refreshed even when no line was
      // added or removed.
      updateLineLabels();
    };

    // Only the selected-spin-definitions and simulation change types reach this listener.
    store.addStateListener(simulationListener, ChangeType.SELECTED_SPINDEFS, ChangeType.SIMULATION);

    listChangeListener = new SpinSystemAdapter() {
      @Override
      public void onSpinSystemsChanged(int start, int end) {
        // Any change in the bound spin systems, whatever its start and end range, only refreshes
        // the labels.
        updateLineLabels();
      }
    };

    store.getBinding().addSpinSystemListener(listChangeListener);

    // A change to the sub-line colour skips the label refresh, because updateLineLabels touches
    // only the simulation and selection lines. All three keys reseed the cycler.
    preferenceListener = key -> {
      if (!key.equals("simulator.color.subline")) {
        updateLineLabels();
      }
      populateLineOptions();
    };
    Preferences.addListener(preferenceListener, "simulator.color.simline", "simulator.color.selectline",
        "simulator.color.subline");

    // onLineChanged refreshes labels only for lines in the line group, compared by identity.
    // onColorChanged writes a legend colour edit of the simulation or selection line back to its
    // preference key. That preference change then reaches preferenceListener, which reapplies the
    // same colour.
    lineColorListener = new ColorChangeAdapter() {
      @Override
      public void onLineChanged(Object lineId, Object groupId) {
        if (groupId == BaseGraphModel.LINE_GROUP) {
          updateLineLabels();
        }
      }

      @Override
      public void onColorChanged(Object lineId, Object groupId, Color color) {
        if (lineId == LineId.SIM_LINE_ID) {
          Preferences.put("simulator.color.simline", legend.getLineColor(LineId.SIM_LINE_ID));
        }
        if (lineId == LineId.SEL_LINE_ID) {
          Preferences.put("simulator.color.selectline", legend.getLineColor(LineId.SEL_LINE_ID));
        }
      }
    };

    // Registered per line ID, so only the simulation and selection lines notify this listener.
    legend.addColorListener(LineId.SIM_LINE_ID, lineColorListener);
    legend.addColorListener(LineId.SEL_LINE_ID, lineColorListener);

    // After any contents change in the line group, the lines are re-sorted into simulation,
    // sub-line, selection order and written back. Any other line ID in the group makes the
    // comparator throw IllegalStateException.
    sortListener = event -> {
      if (legend.containsGroup(BaseGraphModel.LINE_GROUP)) {
        final List<Object> lines = legend.getGroupLines(BaseGraphModel.LINE_GROUP);
        lines.sort(lineOrder);
        legend.setGroupLines(BaseGraphModel.LINE_GROUP, lines);
      }
    };

    legend.addContentsListener(BaseGraphModel.LINE_GROUP, sortListener);

    // The overlay's legend line is added inside the import's update, whose legend events the sub
    // line label ignores, so the overlay to subtract from is taken from the overlays themselves.
    overlayListener = new OverlayListener() {
      @Override
      public void onOverlayLoaded(Overlay overlay, String name, SpectralAxis axis, Path path) {
        // Loading an overlay makes it the sub-line selection. Removing any overlay clears the
        // selection to null, whichever overlay was removed.
        setValue(overlay);
      }

      @Override
      public void onOverlayRemoved(Overlay overlay) {
        setValue(null);
      }
    };
    store.getOverlays().addListener(overlayListener);
  }

  private void unbindListeners() {
    getSimulator().getStore().removeStateListener(simulationListener);
    getSimulator().getStore().getBinding().removeSpinSystemListener(listChangeListener);
    Preferences.removeListener(preferenceListener);
    getSimulator().getStore().getLegend().removeColorListener(lineColorListener);
    getSimulator().getStore().getLegend().removeContentsListener(sortListener);
    getSimulator().getStore().getOverlays().removeListener(overlayListener);
  }

  /**
   * The cycler receives the colours in the order simulation, selection, sub-line.
   */
  private void populateLineOptions() {
    getSimulator().getStore().getLegend().getColorCycler().setColors(Preferences.getColor("simulator.color.simline"),
        Preferences.getColor("simulator.color.selectline"), Preferences.getColor("simulator.color.subline"));
  }

  /**
   * Each line present in the legend gets its description and colour recomputed; lines absent from
   * the legend are left alone.
   */
  private void updateLineLabels() {
    final OverlayLinesSettings store = getSimulator().getStore();
    final LegendModel legend = store.getLegend();
    final Simulation spinSystem = store.getSpinSystem();

    if (legend.containsLine(LineId.SIM_LINE_ID)) {
      legend.setDescription(LineId.SIM_LINE_ID, Messages.printf(Messages.legendSimLineDescriptionText$,
          spinSystem.getSpinCount(-1)));
      legend.setLineColor(LineId.SIM_LINE_ID, Preferences.getColor("simulator.color.simline"));
    }

    // Example: with selected definitions {3, 7}, the plural text is formatted with the count 2.
    // With only {5} selected, the singular text is formatted with the definition index 5.
    if (legend.containsLine(LineId.SEL_LINE_ID)) {
      final SortedSet<Integer> selectedLines = store.getSelectedSpinDefs();
      legend.setDescription(
          LineId.SEL_LINE_ID,
          Messages.printf(
              Messages.pluralize(Messages.legendSelectionLineDescriptionText$, selectedLines.size() > 1),
              selectedLines.size() > 1 ? selectedLines.size() : selectedLines.first()));
      legend.setLineColor(LineId.SEL_LINE_ID, Preferences.getColor("simulator.color.selectline"));
    }
  }

  @Override
  protected void setActive(boolean selected) {
    // Selecting the label makes the simulation line both the active line and the spectrum line;
    // deselecting sets both to null.
    Object id = selected ? LineId.SIM_LINE_ID : null;
    getSimulator().getStore().setActiveLineId(id);
    // The graph's spectrum layer draws the simulation too: it takes the Simulation entry's colour and hides with it
    getSimulator().getStore().setSpectrumLine(id);
  }

  @Override
  protected void setValue(Object value) {
    Object selection = value == null ? null : value;
    // The value, an overlay or null, becomes the store's sub-line selection.
    getSimulator().getStore().setSubLineSelection(selection);
  }

  /**
   * Orders legend lines: simulation line, sub-line, selection line.
   */
  private static class LineOrderComparator implements Comparator<Object> {

    @Override
    public int compare(Object o1, Object o2) {
      return toOrder(o1).compareTo(toOrder(o2));
    }

    /**
     * Ranks are 0, 1 and 2, matched by identity. Any other ID throws, so only these three lines
     * may be in the group whenever sorting runs.
     */
    private Integer toOrder(Object lineId) {
      if (lineId == LineId.SIM_LINE_ID) {
        return 0;
      }
      else if (lineId == ObservableDocument.SUB_LINE_ID) {
        return 1;
      }
      else if (lineId == LineId.SEL_LINE_ID) {
        return 2;
      }
      throw new IllegalStateException();
    }
  }

  /**
   * getContext and getModel both return the same SimulatorTool as getSimulator.
   */
  @Override
  protected SubLineContext getContext() {
    return getSimulator();
  }

  @Override
  protected OverlayContext getModel() {
    return getSimulator();
  }
}

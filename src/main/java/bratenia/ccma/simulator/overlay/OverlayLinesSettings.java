/*
 * Holds the simulator's document state: the current simulation, a selection nested as spin system,
 * then spin definitions, then splits and couplings of a single definition, view switches, the
 * magnet frequency, and the batch and error bookkeeping of editing commands. Each selection setter
 * clears the levels below it, checks every new element against the simulation and fires a
 * ChangeType, on which the binding moves its dispatcher, the line cache drops lines and the
 * persister stores preferences. Most setters do their work through FxThreads.runOnEventThread,
 * while argument checks that need no state throw on the caller's thread. SelectionValidator throws
 * when a structural change leaves a selected element behind, and SettingsPersister loads the view
 * switches from the preferences and writes each back when it changes.
 */
package bratenia.ccma.simulator.overlay;

import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.core.units.YScale;
import bratenia.ccma.app.sublinecache.ObservableDocument;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.engine.files.SpectrumFileList;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.overlay.OverlayModel;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.graph.view.SpectrumSelectionObserver;
import bratenia.ccma.model.Simulation;
import bratenia.ccma.model.SpinSystemAdapter;
import bratenia.ccma.base.model.split.Splitter;
import bratenia.ccma.core.data.spin.SpinModel;
import bratenia.ccma.editor.model.EditorModel;
import bratenia.ccma.jcoupling.data.SplitStore;
import bratenia.ccma.sidebar.SidebarState;
import bratenia.utils.events.FxThreads;
import bratenia.utils.range.Range;

import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public final class OverlayLinesSettings extends ObservableDocument implements EditorModel, SplitStore {

  /**
   * A null simulation means no document; getSpinSystem and hasDocument then report none.
   */
  private static final Simulation NULL_SPIN_SYSTEM = null;
  private static final SortedSet EMPTY_LINES = ImmutableSortedSet.of();
  private static final SortedSet EMPTY_SPLITS = ImmutableSortedSet.of();
  private static final SortedSet EMPTY_COUPLINGS = ImmutableSortedSet.of();

  private Simulation spinSystem = NULL_SPIN_SYSTEM;
  /**
   * -1 means no spin system is selected; any other value is an index the simulation had when it
   * was selected.
   */
  private int selectedSpinSystem = -1;
  /**
   * Indexes of definitions within the selected spin system; sorted, so first() is the lowest,
   * which the split and coupling checks read while exactly one is selected.
   */
  private final SortedSet selectedSpinDefs = new TreeSet(EMPTY_LINES);
  /**
   * Non-empty only while exactly one definition is selected, as setSelectedSplits enforces.
   */
  private final SortedSet selectedSplits = new TreeSet(EMPTY_SPLITS);
  /**
   * IndexPairs, each holding the single selected definition as one end.
   */
  private final SortedSet selectedCouplings = new TreeSet(EMPTY_COUPLINGS);
  private boolean addingMode = false;
  private boolean showNavigator = true;
  private boolean showCouplings = true;
  /**
   * Also the value reset restores; setMagnetFreq keeps it within the application's range.
   */
  private double magnetFreq = 800.0;

  private final OverlayBinding binding;
  private final LineCache lineCache;
  private final SettingsPersister settingsPersister;
  private final SelectionValidator spinSystemListener = new SelectionValidator();

  /**
   * The binding must exist before the line cache, whose constructor subscribes through
   * getBinding(), and the persister must exist before initListeners registers it.
   */
  public OverlayLinesSettings() {
    super(false, "simulator.color.overlaylines");
    binding = new OverlayBinding(this);
    lineCache = new LineCache(this);
    settingsPersister = new SettingsPersister();
    initListeners();
    // Without an overlay the graph shows the simulation over a default axis at the magnet frequency.
    setSpectrum(SpectralAxis.createDefault(magnetFreq));
  }

  /**
   * Unlike reset, the selections are emptied directly, so no change is fired; the listeners are
   * removed before the cache and the binding are cleared.
   */
  @Override
  public void clear() {
    selectedCouplings.clear();
    selectedSplits.clear();
    selectedSpinDefs.clear();
    removeListeners();
    lineCache.clear();
    binding.reset();
    super.clear();
  }

  /**
   * Goes through the setters, so listeners hear each change; the lower selection levels are
   * emptied before the simulation is dropped, and the magnet frequency returns to 800.
   */
  @Override
  public void reset() {

    this.setSelectedCouplings(new TreeSet(EMPTY_COUPLINGS));
    this.setSelectedSplits(new TreeSet(EMPTY_SPLITS));
    this.setSelectedSpinDefs(new TreeSet(EMPTY_LINES));
    this.setSpinSystem(NULL_SPIN_SYSTEM);
    this.setSelectedSpinSystem(-1);
    this.setMagnetFreq(800.0);

    super.reset();
  }

  private void initListeners() {
    this.settingsPersister.register();
    this.getBinding().addSpinSystemListener(this.spinSystemListener);
  }

  private void removeListeners() {
    this.settingsPersister.unregister();
    this.getBinding().removeSpinSystemListener(this.spinSystemListener);

  }

  public OverlayBinding getBinding() {
    return this.binding;
  }

  public LineCache getLineCache() {
    return lineCache;
  }

  public Simulation getSpinSystem() {
    return this.spinSystem;
  }

  /**
   * Passing the current instance again does nothing. The old selection is emptied before the
   * switch, and the new simulation is stored before a system is chosen, because that choice is
   * checked against it: system 0 when the new simulation has any, else -1. SIMULATION is fired
   * last.
   */
  public void setSpinSystem(final Simulation ss) {
    FxThreads.runOnEventThread(() -> {

      if (this.spinSystem != ss) {
        this.setSelectedCouplings((SortedSet.class.cast(null)));
        this.setSelectedSplits((Set) null);
        this.setSelectedSpinDefs((Set) null);
        this.spinSystem = ss;
        if (!(ss != null && ss.getSpinSystemCount() > 0)) {
          this.setSelectedSpinSystem(-1);
        } else {
          this.setSelectedSpinSystem(0);
        }

        this.fireStateChanged(ChangeType.SIMULATION);
      }
    });
  }

  public int getSelectedSpinSystem() {
    return selectedSpinSystem;
  }

  /**
   * Values below -1 throw at once; an index the simulation lacks throws inside the event-thread
   * task. Selecting the current index again keeps the lower levels; a new index empties them and
   * then selects every definition of the new system, e.g. {0, 1, 2} for one with three, while -1
   * leaves them empty.
   */
  public void setSelectedSpinSystem(final int ss) {

    if (ss < -1) {
      throw new IllegalArgumentException();
    } else {

      FxThreads.runOnEventThread(() -> {

        if (selectedSpinSystem != ss) {
          setSelectedSplits((Set) null);
          setSelectedCouplings((SortedSet.class.cast(null)));
          setSelectedSpinDefs((Set) null);
          // && binds tighter than ||, so -1 is accepted even without a simulation.
          boolean ok = spinSystem != null
                  && spinSystem.hasSpinSystem(ss)
                  || ss == -1;
          if (!ok) {
            throw new IllegalArgumentException();
          } else {
            selectedSpinSystem = ss;
            fireStateChanged(ChangeType.SELECTED_SPINSYS);
            Simulation simulation = getSpinSystem();
            if (selectedSpinSystem != -1 && simulation != null) {

              int spinDefs = simulation.getSpinDefCount(selectedSpinSystem);
              Set allSpinDefs = new TreeSet();
              for (int i = 0; i < spinDefs; ++i) {
                allSpinDefs.add(i);
              }

              setSelectedSpinDefs(allSpinDefs);
            }
          }
        }
      });
    }
  }

  /**
   * An immutable copy, so callers change the selection only through the setter.
   */
  public SortedSet<Integer> getSelectedSpinDefs() {
    return ImmutableSortedSet.copyOf(this.selectedSpinDefs);
  }

  /**
   * Null stands for the empty set. An equal set changes nothing and keeps splits and couplings;
   * any other set empties them first, since they belong to a single definition. An id the selected
   * system lacks throws while adding, with the ids before it already added and no event fired.
   */
  public void setSelectedSpinDefs(final Set spinDefs) {
    final Set newSpinDefs;
    if (spinDefs == null) {
      newSpinDefs = Collections.emptySet();
    } else {
      newSpinDefs = spinDefs;
    }

    FxThreads.runOnEventThread(() -> {

      if (!selectedSpinDefs.equals(newSpinDefs)) {
        setSelectedCouplings((SortedSet.class.cast(null)));
        setSelectedSplits((Set) null);
        selectedSpinDefs.clear();
        Iterator it = newSpinDefs.iterator();

        while (it.hasNext()) {
          Integer val = (Integer) it.next();
          boolean ok = spinSystem != null
                  && spinSystem.hasSpinDef(getSelectedSpinSystem(), val);
          if (!ok) {
            throw new IllegalArgumentException();
          } else {
            selectedSpinDefs.add(val);
          }
        }

        fireStateChanged(ChangeType.SELECTED_SPINDEFS);
      }
    });
  }

  /**
   * A negative id clears the selection; any other selects just that definition, e.g. 2 gives {2},
   * the only kind of selection under which splits and couplings can be chosen.
   */
  public void selectSpinDef(int spinDefId) {
    if (spinDefId < 0) {
      this.setSelectedSpinDefs((Set) null);
    } else {
      Set set = Sets.newTreeSet();
      set.add(spinDefId);
      this.setSelectedSpinDefs(set);
    }
  }

  public SortedSet getSelectedSplits() {
    return ImmutableSortedSet.copyOf(this.selectedSplits);
  }

  /**
   * With no definition or several selected, any non-empty set throws, and each split must exist on
   * the single selected definition; null or an empty set clears the selection.
   */
  public void setSelectedSplits(final Set splits) {
    final Set newSplits;
    if (splits == null) {
      newSplits = Collections.emptySet();
    } else {
      newSplits = splits;
    }

    FxThreads.runOnEventThread(() -> {
      if (!selectedSplits.equals(newSplits)) {
        selectedSplits.clear();
        Iterator it = newSplits.iterator();

        while (it.hasNext()) {
          Integer val = (Integer) it.next();
          boolean ok = spinSystem != null
                  && selectedSpinDefs.size() == 1
                  && spinSystem.hasSplit(selectedSpinSystem, (int) selectedSpinDefs.first(), val);
          if (!ok) {
            throw new IllegalArgumentException();
          } else {
            selectedSplits.add(val);
          }
        }

        fireStateChanged(ChangeType.SELECTED_SPLITS);
      }
    });
  }

  public SortedSet getSelectedCouplings() {
    return ImmutableSortedSet.copyOf(this.selectedCouplings);
  }

  /**
   * With definition 1 selected, {1, 3} is accepted when definition 3 exists in the selected
   * system, while {2, 3} throws for not containing 1.
   */
  public void setSelectedCouplings(final Set couplings) {
    final Set newCouplings;
    if (couplings == null) {
      newCouplings = Collections.emptySet();
    } else {
      newCouplings = couplings;
    }

    FxThreads.runOnEventThread(() -> {
      if (!selectedCouplings.equals(newCouplings)) {
        selectedCouplings.clear();
        Iterator it = newCouplings.iterator();

        while (it.hasNext()) {
          IndexPair val = (IndexPair) it.next();
          boolean ok = spinSystem != null
                  && selectedSpinDefs.size() == 1
                  && val.contains((int) selectedSpinDefs.first())
                  && val.isPresentIn(getSpinSystem(), getSelectedSpinSystem());
          if (!ok) {
            throw new IllegalArgumentException();
          } else {
            selectedCouplings.add(val);
          }
        }

        fireStateChanged(ChangeType.SELECTED_COUPLINGS);
      }
    });
  }

  public boolean isAddingMode() {
    return this.addingMode;
  }

  /**
   * While adding definitions the document is read only, through setEditable.
   */
  public void setAddingMode(boolean addingMode) {
    FxThreads.runOnEventThread(() -> {
      if (this.addingMode != addingMode) {
        this.addingMode = addingMode;
        setEditable(!this.addingMode);
        this.fireStateChanged(ChangeType.ADDING_MODE_SS);
      }
    });
  }

  public boolean isShowNavigator() {
    return showNavigator;
  }

  public void setShowNavigator(final boolean show) {
    FxThreads.runOnEventThread(() -> {
      if (showNavigator != show) {
        showNavigator = show;
        fireStateChanged(ChangeType.SHOW_NAVIGATOR_SS);
      }
    });
  }

  public boolean isShowCouplings() {
    return showCouplings;
  }

  public void setShowCouplings(final boolean show) {
    FxThreads.runOnEventThread(() -> {
      if (showCouplings != show) {
        showCouplings = show;
        fireStateChanged(ChangeType.SHOW_COUPLINGS);
      }
    });
  }

  public final double getMagnetFreq() {
    return magnetFreq;
  }

  /**
   * NaN and infinities are rejected before the range test, on the caller's thread; only the
   * assignment and the event run on the event thread, and an equal value fires nothing.
   */
  public final void setMagnetFreq(final double freq) {
    if (!Double.isNaN(freq) && !Double.isInfinite(freq)
            && AppDefaults.MAGNET_FREQUENCY_RANGE.contains(freq)) {
      FxThreads.runOnEventThread(() -> {
        if (magnetFreq != freq) {
          magnetFreq = freq;
          fireStateChanged(ChangeType.SIM_MAGNET_FREQ);
        }
      });
    } else {
      throw new IllegalArgumentException("invalid/out of range frequency");
    }

  }

  public static enum LineId {

    SIM_LINE_ID,
    SEL_LINE_ID;

    private LineId() {
    }
  }

  /**
   * Passed as the action of fireStateChanged; listeners pick the values they hear when they
   * subscribe, as LineCache does for SIMULATION and SIM_MAGNET_FREQ.
   */
  public static enum ChangeType {

    SIMULATION,
    SELECTED_SPINSYS,
    SELECTED_SPINDEFS,
    SELECTED_COUPLINGS,
    SELECTED_SPLITS,
    ADDING_MODE_SS,
    SHOW_NAVIGATOR_SS,
    SHOW_COUPLINGS,
    SHOW_DETAILS,
    SIM_MAGNET_FREQ;

    private ChangeType() {
    }
  }

  /**
   * Checks after each structural change of the simulation that the current
   * selection still refers to existing elements.
   */
  private class SelectionValidator extends SpinSystemAdapter {

    private SelectionValidator() {
    }

    @Override
    public void splitAdded(int spinsysId, int spinDefId, int splitId) {
      validate();
    }

    @Override
    public void splitRemoved(int spinsysId, int spinDefId, int splitId) {
      validate();
    }

    @Override
    public void spinDefAdded(int spinsysId, int spinDefId) {
      validate();
    }

    @Override
    public void spinDefRemoved(int spinsysId, int spinDefId) {
      validate();
    }

    @Override
    public void couplingAdded(int spinsysId, int spinDefId, int coupledSpinDefId) {
      validate();
    }

    @Override
    public void couplingRemoved(int spinsysId, int spinDefId, int coupledSpinDefId) {
      validate();
    }

    @Override
    public void spinSystemAdded(int spinsysId) {
      validate();
    }

    @Override
    public void spinSystemRemoved(int spinsysId) {
      validate();
    }

    /**
     * The checks are combined with &= so every one runs before a single failure is reported;
     * without a simulation nothing is checked. Only the structural events overridden above call
     * it.
     */
    private void validate() {
      boolean ok = true;
      Simulation simulation = getSpinSystem();
      if (simulation != null) {
        int spinSysId = getSelectedSpinSystem();
        if (spinSysId != -1) {
          ok &= simulation.hasSpinSystem(spinSysId);
        }

        Iterator it = getSelectedSpinDefs().iterator();
        while (it.hasNext()) {
          ok &= simulation.hasSpinDef(spinSysId, (Integer) it.next());
        }

        // splits are only selectable while exactly one spin def is selected
        it = getSelectedSplits().iterator();
        while (it.hasNext()) {
          ok &= simulation.hasSplit(spinSysId, (int) getSelectedSpinDefs().first(), (Integer) it.next());
        }

        it = getSelectedCouplings().iterator();
        while (it.hasNext()) {
          IndexPair pair = (IndexPair) it.next();
          ok &= pair.isPresentIn(simulation, spinSysId);
        }

      }

      if (!ok) {
        throw new IllegalStateException("selection sanity check");
      }
    }
  }

  /**
   * Loads the view settings from the preferences and stores them back when
   * they change.
   */
  private class SettingsPersister implements StateListener {

    /**
     * A scale that parses to null falls back to PPM or SI; labels always start hidden.
     */
    public SettingsPersister() {
      Unit xUnit = Unit.parse(Preferences.getString("simulator.xscale"));
      setXScale(xUnit == null ? Unit.PPM : xUnit);
      YScale yUnit = YScale.parse(Preferences.getString("simulator.yscale"));
      setYScale(yUnit == null ? YScale.SI : yUnit);
      setShowCouplings(Preferences.getBoolean("simulator.show.jeditor"));
      setShowNavigator(Preferences.getBoolean("simulator.show.navigator"));
      setShowLeftSidebar(Preferences.getBoolean("simulator.show.sidebar.left"));
      setShowRightSidebar(Preferences.getBoolean("simulator.show.sidebar.right"));
      setShowOverview(Preferences.getBoolean("simulator.show.overview"));
      setShowGridlines(Preferences.getBoolean("simulator.show.gridlines"));
      setShowLabels(false);
    }

    public void register() {
      addStateListener(this,
              GraphState.GraphProperty.XSCALE, GraphState.GraphProperty.YSCALE,
              ChangeType.SHOW_COUPLINGS, ChangeType.SHOW_NAVIGATOR_SS,
              SidebarState.Action.SHOW_LEFT_SIDEBAR,
              SidebarState.Action.SHOW_RIGHT_SIDEBAR,
              GraphState.GraphProperty.SHOW_OVERVIEW,
              GraphState.GraphProperty.SHOW_GRIDLINES
      );
    }

    public void unregister() {
      removeStateListener(this);
    }

    /**
     * Writes only the preference of the property that changed; a null scale is not stored.
     */
    @Override
    public void stateChanged(Object action) {
      if (GraphState.GraphProperty.XSCALE.equals(action)) {
        Unit unit = getXScale();
        if (unit != null) {
          Preferences.putString("simulator.xscale", unit.getKey());
        }
      } else if (GraphState.GraphProperty.YSCALE.equals(action)) {
        YScale unit = getYScale();
        if (unit != null) {
          Preferences.putString("simulator.yscale", unit.getKey());
        }
      } else if (ChangeType.SHOW_COUPLINGS.equals(action)) {
        Preferences.putBoolean("simulator.show.jeditor", isShowCouplings());
      } else if (ChangeType.SHOW_NAVIGATOR_SS.equals(action)) {
        Preferences.putBoolean("simulator.show.navigator", isShowNavigator());
      } else if (SidebarState.Action.SHOW_LEFT_SIDEBAR.equals(action)) {
        Preferences.putBoolean("simulator.show.sidebar.left", isShowLeftSidebar());
      } else if (SidebarState.Action.SHOW_RIGHT_SIDEBAR.equals(action)) {
        Preferences.putBoolean("simulator.show.sidebar.right", isShowRightSidebar());
      } else if (GraphState.GraphProperty.SHOW_OVERVIEW.equals(action)) {
        Preferences.putBoolean("simulator.show.overview", isShowOverview());
      } else if (GraphState.GraphProperty.SHOW_GRIDLINES.equals(action)) {
        Preferences.putBoolean("simulator.show.gridlines", isShowGridlines());
      }
    }
  }
  
  // ---- the store as the editing actions and the J-modifier dialog see it

  /** The protons (0 to count - 1) of the selected definition that the spin definition pane marks. */
  private final SortedSet<Integer> selectedSpinWith = new TreeSet<>();
  /** Ids of the side bar tabs whose fields hold errors. */
  private final Set<String> tabErrors = new TreeSet<>();

  /** The listeners of the simulation, kept across changes of simulation. */
  public OverlayBinding getSpinSystemModel() {
    return getBinding();
  }

  public SortedSet<Integer> getSelectedSpinWith() {
    return ImmutableSortedSet.copyOf(selectedSpinWith);
  }

  /**
   * Replaces the whole set, null clearing it; unlike the selection setters it runs on the caller's
   * thread and fires nothing.
   */
  public void setSelectedSpinWith(Set<Integer> spinWith) {
    selectedSpinWith.clear();
    if (spinWith != null) {
      selectedSpinWith.addAll(spinWith);
    }
  }

  /** Marks a side bar tab as holding errors, or not. */
  public void setTabError(boolean error, String tabId) {
    // A set, so marking a tab twice keeps one entry and unmarking an unmarked tab does nothing.
    if (error) {
      tabErrors.add(tabId);
    } else {
      tabErrors.remove(tabId);
    }
  }

  public boolean isTabError(String tabId) {
    return tabErrors.contains(tabId);
  }

  /** Depth of the batches of changes begun and not yet ended. */
  private int batchDepth;

  /** Called by a command after it changed the simulation; with modified, marks the document so. */
  public void notifyChanged(boolean modified) {
    // Only true marks the document; false leaves the dirty flag as it is.
    if (modified) {
      setModified(true);
    }
  }

  /**
   * Begins a batch of changes to the simulation, such as moving definitions between spin systems;
   * batches nest. The key names the batch in the error of an unbalanced end.
   */
  public synchronized void begin(String key) {
    // The key is read only by end's error message.
    batchDepth++;
  }

  /** Ends a batch; when the outermost ends, the listeners hear that the whole simulation changed. */
  public void end(String key) {
    final boolean outermost;
    synchronized (this) { // commands run on the module's thread and show their dialog between the two
      if (batchDepth <= 0) {
        throw new IllegalStateException("end(" + key + ") without begin");
      }
      // The depth is checked and decremented under the same lock as begin, so two threads ending
      // at once cannot both see the outermost end. Example: begin, begin, end, end fires only at
      // the second end; an end without a begin throws and leaves the depth at 0.
      outermost = --batchDepth == 0;
    }
    // The event is handed to FxThreads.runOnFx outside the lock, so listeners never run while
    // holding this monitor; SIMULATION makes the line cache drop every line and the binding
    // reattach its dispatcher.
    if (outermost) {
      FxThreads.runOnFx(() -> fireStateChanged(ChangeType.SIMULATION));
    }
  }

  /**
   * The EditorModel and SplitStore methods forward to the simulator's own accessors, so the same
   * checks, threads and events apply.
   */
  @Override
  public SpinModel getSpinModel() {
    return getSpinSystem();
  }

  @Override
  public int getSelectedSystem() {
    return getSelectedSpinSystem();
  }

  @Override
  public void setSelectedSystem(int system) {
    setSelectedSpinSystem(system);
  }

  @Override
  public SortedSet getSelectedDefinitions() {
    return getSelectedSpinDefs();
  }

  @Override
  public void setSelectedDefinitions(Set definitions) {
    setSelectedSpinDefs(definitions);
  }

  @Override
  public void setSelectedDefinition(int definition) {
    selectSpinDef(definition);
  }

  @Override
  public double getMagnetFrequency() {
    return getMagnetFreq();
  }

  @Override
  public void setMagnetFrequency(double frequency) {
    setMagnetFreq(frequency);
  }

  /** Marks the document as changed since it was saved, or not. */
  @Override
  public void setModified(boolean modified) {
    setDirty(modified);
  }

  public boolean isModified() {
    return isDirty();
  }

  /** True while the document has no file yet. */
  public boolean isUntitled() {
    return getFile() == null;
  }

  public boolean hasDocument() {
    return getSpinSystem() != null;
  }

  /** Tells the listener of changes to the given properties (change types or graph properties). */
  public void addPropertyListener(StateListener listener, Object... properties) {
    addStateListener(listener, properties);
  }

  public void removePropertyListener(StateListener listener) {
    removeStateListener(listener);
  }

  @Override
  public Splitter getSplitter() {
    // Each call builds a new Splitter over the simulation current at that moment.
    return new Splitter(getSpinSystem());
  }

  @Override
  public int getMaxSplits() {
    return getSelectedSpinSystem();
  }

  @Override
  public SpectrumSelectionObserver getSelectionObserver() {
    return this.getBinding();
  }

  private boolean showLabels;
  private boolean showDetails = true;
  private final SpectrumFileList spectrumFiles = new SpectrumFileList();

  @Override
  public SpectrumFileList getSpectrumFiles() {
    return spectrumFiles;
  }

  @Override
  public boolean isSimulationMode() {
    // The view counts as pure simulation while no spectrum file is loaded.
    return spectrumFiles.isEmpty();
  }

  /** While adding spin definitions the document is read only. */
  public void setEditable(boolean editable) {
    setReadOnly(!editable);
  }

  public boolean isShowLabels() {
    return showLabels;
  }

  /**
   * A plain field: setting it fires no event, and the persister neither stores nor restores it.
   */
  public void setShowLabels(boolean show) {
    showLabels = show;
  }

  /** Whether the graph shows its detail lines (spin system, definitions, area). */
  public boolean isShowDetails() {
    return showDetails;
  }

  /**
   * Fires SHOW_DETAILS on change; the persister does not store this switch.
   */
  public void setShowDetails(final boolean show) {
    FxThreads.runOnEventThread(() -> {
      if (showDetails != show) {
        showDetails = show;
        fireStateChanged(ChangeType.SHOW_DETAILS);
      }
    });
  }

  /** The simulation's line, subtracted from the chosen overlay line (null: none). */
  public void setActiveLineId(Object lineId) {
    setSubtractor(lineId);
  }

  /** The overlay line the simulation is subtracted from (null: none). */
  public void setSubLineSelection(Object lineKey) {
    setSubtractee(lineKey);
  }

  /** The difference lines shown: the sub line, while both of its operands are set. */
  public Set<Object> getSubtractionLines() {
    // Both operands set gives {SUB_LINE_ID}; if either is null the set is empty.
    return getSubtractee() != null && getSubtractor() != null
        ? Collections.singleton(SUB_LINE_ID) : Collections.emptySet();
  }

  /** The overlaid spectra; while there are any, the magnet frequency is theirs. */
  public OverlayModel getState() {
    return getOverlays();
  }

  public OverlayModel getOverlayModel() {
    return getOverlays();
  }

  /** The simulation's file, whose name the exports start from. */
  public DocumentState.DocumentFile getSource() {
    return getFile();
  }

  /** The region in view, in the unit: the selected region, else the whole spectrum. */
  public Range getVisibleRange(Unit unit) {
    // A selected region wins; with neither region nor axis the result is null. Otherwise the first
    // and last points, 0 and size - 1, are converted to the unit and ordered, because a conversion
    // may reverse them: 10.0 and -1.0 give the range -1.0 to 10.0.
    final Range region = getRegionInUnits(unit);
    final SpectralAxis axis = getSpectralAxis();
    if (region != null || axis == null) {
      return region;
    }
    final double first = axis.convert(Unit.PTS, unit, 0.0);
    final double last = axis.convert(Unit.PTS, unit, axis.getSize() - 1.0);
    return new Range(Math.min(first, last), Math.max(first, last));
  }
}

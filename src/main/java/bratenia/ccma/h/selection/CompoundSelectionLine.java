/*
 * Draws the line for the selected compound and turns drags on it into drag commands run through
 * the application. The constructor registers a model listener that refreshes the line, a canvas
 * click handler that clears the compound selection, and press and release filters; reset removes
 * exactly these again, so the two must stay in step. During a drag, computeExtra builds a
 * Selection on the first step and gets it back as extra on later steps. lastSelection holds that
 * Selection until the mouse is released, and getLastSelectedIndex reads it. For peak-based
 * compounds the press and release filters narrow the profile cache to the visible x range while
 * the press lasts.
 */
package bratenia.ccma.h.selection;

import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.chart.overlaybase.StyledShapeOverlay.Emphasis;
import bratenia.ccma.chart.overlaybase.StyledShapeOverlay.StyleFlag;
import bratenia.ccma.compound.AnalysisMethod;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.data.compound.ref.Cluster;
import bratenia.ccma.core.data.compound.ref.CompoundId;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.analysis.io.cnx.document.CnxDocumentBase.ChangeKind;
import bratenia.ccma.app.ui.fx.event.DialogEventFilter;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.profiler.CompoundsMenu;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.profiler.cache.command.drag.DragCommand;
import bratenia.ccma.profiler.cache.command.drag.DragDelta;
import bratenia.ccma.profiler.cache.command.drag.SelectionDrag;
import bratenia.ccma.overlaylines.OverlayLines;
import bratenia.ccma.overlaylines.OverlayLines.ChangeEvent;
import bratenia.ccma.overlaylines.OverlayLines.LineId;
import bratenia.utils.range.Range;

import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

class CompoundSelectionLine extends PeakCompareBaseView {
  
  /**
   * Set by computeExtra on every drag step and cleared by the release filter; null means no drag
   * is in progress, which makes getLastSelectedIndex return -1.
   */
  private Selection lastSelection = null;
  /**
   * The listener and handlers are kept in fields so removeHandlers can unregister the very same
   * instances, since a new lambda would not match the registered one.
   */
  private StateListener compoundListener;
  private DialogEventFilter clickHandler;
  private DialogEventFilter releaseFilter;
  private DialogEventFilter pressFilter;

  CompoundSelectionLine(ProfilerApplication model) {
    super(model, true);
    
    setEmphasis(Emphasis.MED_ALPHA);
    setFlags(StyleFlag.THICK);
    setLineId(LineId.SEL_LINE_ID);
    // CompoundSelectionRects and SumLineSelector find this overlay through a canvas lookup of this
    // id, so the id must not change.
    setId("compound-selection-line");

    CompoundsMenu menu = new CompoundsMenu(model);
    setContextMenu(menu);
    installListeners();
  }
  
  @Override
  public void reset() {
    // The menu is reset through getContextMenu before the menu is set to null, because once it is
    // cleared the menu can no longer be reached from here.
    removeHandlers();
    ((CompoundsMenu) getContextMenu()).reset();
    setContextMenu(null);
    super.reset();
  }

  private void installListeners() {
    OverlayLines lines = getModel();
    
    compoundListener = what -> refresh();
    lines.addListener(compoundListener, ChangeEvent.SELECTED_COMPOUNDS_PR, ChangeKind.METAPROFILE);
    
    clickHandler = (DialogEventFilter<MouseEvent>) (MouseEvent event) -> {
      // Only a click without movement since the press counts, so releasing at the end of a drag
      // does not clear the selection.
      if (event.isStillSincePress()) {
        // A primary click on empty canvas, with no widget under the pointer, clears the compound
        // selection.
        if ((event.getButton() == MouseButton.PRIMARY) && (getCanvas().widgetAt(event, false) == null)) {
          lines.setSelectedCompounds(null);
        }
      }
    };
    getCanvas().addEventHandler(MouseEvent.MOUSE_CLICKED, clickHandler);
    
    releaseFilter = (DialogEventFilter<MouseEvent>) (MouseEvent event) -> {
      lastSelection = null;
    };
    addEventFilter(MouseEvent.MOUSE_RELEASED, releaseFilter);
    
    // Registered for both press and release: a press on a peak-based compound sets the profile
    // cache filter to the zoom viewport's x span, and the release clears it; other methods leave
    // the filter untouched.
    pressFilter = (DialogEventFilter<MouseEvent>) (MouseEvent event) -> {
      Compound compId = lines.getSelectedCompoundDetails();
      if ((compId != null) && (compId.getMethod() == AnalysisMethod.PEAK_BASED)) {
        if (event.getEventType() == MouseEvent.MOUSE_PRESSED) {
          Rectangle2D r = getCanvas().getZoomViewport();
          Range range = new Range(r.getMinX(), r.getMaxX());
          getHost().getProfileCache().setFilter(range);
        } else {
          assert event.getEventType() == MouseEvent.MOUSE_RELEASED;
          getHost().getProfileCache().setFilter(null);
        }
      }
    };
    addEventFilter(MouseEvent.MOUSE_PRESSED, pressFilter);
    addEventFilter(MouseEvent.MOUSE_RELEASED, pressFilter);
  }
  
  private void removeHandlers() {
    OverlayLines lines = getModel();
    // Each registration made in installListeners is undone here, including pressFilter under both
    // event types.
    lines.removeListener(compoundListener);
    getCanvas().removeEventHandler(MouseEvent.MOUSE_CLICKED, clickHandler);
    removeEventFilter(MouseEvent.MOUSE_RELEASED, releaseFilter);
    removeEventFilter(MouseEvent.MOUSE_PRESSED, pressFilter);
    removeEventFilter(MouseEvent.MOUSE_RELEASED, pressFilter);
  }

  @Override
  protected CompoundId getCompoundId() {
    OverlayLines lines = getModel();
    return lines.getSingleCompound();
  }
  
  @Override
  protected Set getBackingSet() {
    return null;
  }

  @Override
  public Object computeExtra(Node shape, Point2D start, Point2D end, Object extra) {
    ProfilerApplication model = getHost();
    OverlayLines lines = getModel();
    SpectrumPlotCanvas canvas = getCanvas();
    SpectralAxis axis = lines.getSpectralAxis();
    CompoundId cid = lines.getSingleCompound();
    Compound meta = lines.getSelectedCompoundDetails();
    assert (axis != null) && (meta != null) && (cid != null);
    
    // A null extra marks the first step of a drag and sets latch; passing
    // CompoundSelectionLine.class also starts a new Selection below, but with latch false.
    boolean latch = extra == null;
    if (extra == CompoundSelectionLine.class) extra = null;
    
    // Both points are mapped to visible coordinates before the cluster lookup and before the drag
    // objects receive them.
    start = canvas.toVisiblePoint(start);
    end = canvas.toVisiblePoint(end);
    if (extra == null) {
      // The clusters to move are the selected ones plus the hovered one, in TreeSet order; if
      // there are none, the cluster nearest the press is moved alone.
      SortedSet<Cluster> comps = new TreeSet(lines.getSelectedClusters());
      Cluster hoverComp = lines.getHoveredCluster();
      if (hoverComp != null) {
        comps.add(hoverComp);
      }
      Cluster indComp = findSelectionAt(start.getX());
      // With no selected compound, or one with no values, there is nothing to drag, and returning
      // null ends the step without running a command.
      if (indComp == null) return null;
      if (comps.isEmpty()) comps.add(indComp);
      
      extra = new Selection(indComp, comps);
    }
    SortedSet<Cluster> comps = ((Selection) extra).getCompounds();
    assert !comps.isEmpty();

    // Both drags are bundled in one DragCommand and run through the application on every step,
    // each time with the cluster set fixed at the drag's first step.
    SelectionDrag sdrag = SelectionDrag.create(model, comps, start, end, latch);
    DragDelta ddrag = DragDelta.create(model, cid, start, end, latch);
    model.execute(new DragCommand(model, ddrag, sdrag));
    // Stored so getLastSelectedIndex can report the pressed cluster while the drag lasts;
    // returning extra hands the same Selection to the next step.
    lastSelection = (Selection) extra;
    return extra;
  }

  /**
   * Same as {@link #getLastSelectedIndex()}: the cluster the current drag began on, or -1.
   */
  int getCurrentCluster() {
    return getLastSelectedIndex();
  }

  protected int getLastSelectedIndex() {
    int id = -1;
    if (lastSelection != null) {
      id = lastSelection.region.getIndex();
    }
    return id;
  }
  
  private Cluster findSelectionAt(double px) {
    OverlayLines lines = getModel();
    SpectralAxis axis = lines.getSpectralAxis();
    Compound meta = lines.getSelectedCompoundDetails();
    if ((meta == null) || (meta.size() == 0)) return null;
    int np = meta.size();
    // The pixel x is converted from PTS to PPM to compare with the compound's values, and then the
    // nearest value wins, with ties keeping the lower index because the test is strict. For
    // example, with values 1.0, 2.0 and 3.0 and a position of 2.4 PPM, the deltas are 1.4, 0.4 and
    // 0.6, so index 1 is chosen.
    double where = axis.convertAxisUnit(Unit.PTS, Unit.PPM, px);
    
    double min = Double.POSITIVE_INFINITY;
    int sel = -1;
    for (int i = 0; i < np; i++) {
      double delta = Math.abs(meta.getValue(i) - where);
      if (delta < min) {
        min = delta;
        sel = i;
      }
    }
    return new Cluster(meta.getId(), sel);
  }
  
  // the cluster under the pointer when a drag started, and the clusters the drag moves
  private static final class Selection {
    private final Cluster region;
    /**
     * Ordered as the TreeSet built in computeExtra; every step of one drag reuses this same set.
     */
    private final SortedSet compounds;
    
    public Selection(Cluster region, SortedSet compounds) {
      this.region = region;
      this.compounds = compounds;
    }
    
    public SortedSet getCompounds() {
      return compounds;
    }
  }
}

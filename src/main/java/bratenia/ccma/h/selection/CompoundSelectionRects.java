/*
 * Draws the regions of the selected compound as dashed rectangles and turns drags on them into
 * drag commands. It depends on the selection line, which it finds on the canvas by id. It
 * refreshes whenever that line does, reads its regions from the line's ghost of the selected
 * compound, and re-checks its requirements when the line's visibility changes. A drag builds its
 * set of clusters on the first step, gets it back as extra on later steps, and moves those
 * clusters by a vertical offset.
 */
package bratenia.ccma.h.selection;

import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.a.c.c.overlay.SpectrumRegionRects;
import bratenia.ccma.chart.overlaybase.StyledShapeOverlay.Emphasis;
import bratenia.ccma.chart.overlaybase.StyledShapeOverlay.StyleFlag;
import bratenia.ccma.compound.AnalysisMethod;
import bratenia.ccma.compound.BaseSeries;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.data.compound.ref.Cluster;
import bratenia.ccma.core.data.compound.ref.CompoundId;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.profiler.cache.command.drag.DragCommand;
import bratenia.ccma.profiler.cache.command.drag.DragDelta;
import bratenia.ccma.profiler.cache.command.drag.SelectionDrag;
import bratenia.ccma.overlaylines.OverlayLines;
import bratenia.ccma.overlaylines.OverlayLines.LineId;
import bratenia.utils.range.Range;

import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.geometry.Point2D;
import javafx.scene.Node;

class CompoundSelectionRects extends SpectrumRegionRects {
  
  private final PeakCompareGhostView compoundLine;
  private InvalidationListener visibilityListener;

  public CompoundSelectionRects(ProfilerApplication model) {
    super(model, true);
    setEmphasis(Emphasis.LIGHT_ALPHA);
    setFlags(StyleFlag.DASHED);
    setLineId(LineId.SEL_LINE_ID);
    // The selection line must already be on the canvas when this overlay is built, since lookup
    // finds only attached nodes; otherwise the assert fails.
    compoundLine = (PeakCompareGhostView) getCanvas().lookup("#compound-selection-line");
    assert compoundLine != null;
    setId("compound-selection-rects");
    attachToLine();
  }
  
  @Override
  public void reset() {
    // Undoes attachToLine using the same listener instance, before the base reset runs.
    detachFromLine();
    super.reset();
  }

  /**
   * Refreshes with the line and re-evaluates its requirements whenever its visibility changes.
   */
  private void attachToLine() {
    addDependent(compoundLine);
    visibilityListener = (Observable observable) -> {
      updateRequirements();
    };
    compoundLine.visibleProperty().addListener(visibilityListener);
  }
  
  private void detachFromLine() {
    removeDependent(compoundLine);
    compoundLine.visibleProperty().removeListener(visibilityListener);
  }

  @Override
  protected void onRefresh() {
    OverlayLines lines = (OverlayLines) getLines();
    Compound comp = compoundLine.ghostFor(lines.getSelectedCompoundDetails());
    SpectralAxis xAxis = lines.getSpectralAxis();
    // When there is no compound or no axis, the empty list clears the rectangles instead of
    // leaving the old ones drawn.
    List<Range> points = Collections.emptyList();
    if ((comp != null) && (xAxis != null)) {
      // convert each region from PPM to axis coordinates (PTS)
      points = comp.indexStream()
        .mapToObj(Integer::valueOf)
        .map(idx -> {
          Range region = ((BaseSeries) comp).getRange(idx, true);
          // Each region is read in PPM, converted to PTS axis coordinates and then passed through
          // expand(-1, 1).
          return xAxis.convertRange(Unit.PPM, Unit.PTS, region).expand(-1, 1);
        }).collect(Collectors.toList());
    }
    // The new regions are stored before the base refresh so that it draws them.
    getRegionPoints().setAll(points);
    super.onRefresh();
  }
  
  @Override
  protected void updateRequirements() {
    super.updateRequirements();
    // Each reason string names the case in which its condition holds: here the selection line
    // being hidden, and below a compound that is missing or not region based. Because the
    // visibility listener calls this method, the check follows the line as it is shown or hidden.
    require(!compoundLine.isVisible(), "compoundline isn't visible");
    OverlayLines lines = (OverlayLines) getLines();
    Compound comp = compoundLine.ghostFor(lines.getSelectedCompoundDetails());
    require((comp != null) && (comp.getMethod() != AnalysisMethod.REGION_BASED), "sel-comp-isnt-regionbased");
  }

  @Override
  public Object applyDrag(Node shape, Point2D start, Point2D end, Object extra) {
    ProfilerApplication model = (ProfilerApplication) getApplication();
    OverlayLines lines = model.getOverlayLines();
    SpectrumPlotCanvas canvas = getCanvas();
    SpectralAxis axis = lines.getSpectralAxis();
    CompoundId cid = lines.getSingleCompound();
    Compound meta = compoundLine.ghostFor(lines.getSelectedCompoundDetails());
    assert (axis != null) && (meta != null) && (cid != null);
    
    // A null extra marks the first step of a drag; unlike the line, there is no class sentinel, so
    // latch is true exactly on that step.
    boolean latch = extra == null;
    
    start = canvas.toVisiblePoint(start);
    end = canvas.toVisiblePoint(end);
    // On the first step the clusters are the selected ones plus the hovered one; if there are
    // none, the region under the press is used alone, and if no region is there the step ends with
    // null.
    if (extra == null) {
      SortedSet<Cluster> comps = new TreeSet(lines.getSelectedClusters());
      Cluster hoverComp = lines.getHoveredCluster();
      if (hoverComp != null) {
        comps.add(hoverComp);
      }
      Cluster indComp = findSelectionAt(start);
      if (indComp == null) return null;
      if (comps.isEmpty()) comps.add(indComp);
      
      extra = comps;
    }
    SortedSet<Cluster> comps = (SortedSet) extra;
    assert !comps.isEmpty();

    SelectionDrag sdrag = SelectionDrag.create(model, comps, start, end, latch);
    // Unlike the line, only the vertical offset is passed to DragDelta: a press at y 120 dragged
    // to y 95 gives -25.
    double delta = end.getY() - start.getY();
    DragDelta ddrag = DragDelta.create(model, cid, delta, latch);
    model.execute(new DragCommand(model, ddrag, sdrag));
    return extra;
  }
  
  private Cluster findSelectionAt(Point2D px) {
    // start was converted to visible coordinates in applyDrag, so it is mapped back to full
    // coordinates before the region lookup; a negative index means no region is under the point.
    int ridx = regionIndexAt(getCanvas().toFullPoint(px));
    if (ridx < 0) return null;
    ProfilerApplication model = (ProfilerApplication) getApplication();
    OverlayLines lines = model.getOverlayLines();
    CompoundId meta = lines.getSingleCompound();
    if (meta == null) return null;
    return new Cluster(meta, ridx);
  }
}

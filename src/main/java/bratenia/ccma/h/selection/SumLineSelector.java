/*
 * Draws the sum line of all compounds from the profile cache totals and lets a primary press cycle
 * the compound selection among the compounds under it. Three listeners trigger a redraw: model
 * changes to the metaprofile or spectrum, filter or base changes in the profile cache, and
 * selection changes in the compound cache. reset removes these listeners along with the press
 * handler. After cycling, the press is passed on to the selection rects or the selection line,
 * depending on whether the newly selected compound is region based, so that overlay can take over
 * the press.
 */
package bratenia.ccma.h.selection;

import bratenia.ccma.graph.view.GraphState.GraphProperty;
import bratenia.ccma.chart.pathoverlay.ExtremaPathRenderer;
import bratenia.ccma.chart.overlaybase.StyledShapeOverlay.Emphasis;
import bratenia.ccma.workload.Curve;
import bratenia.ccma.workload.FrequencyTransform;
import bratenia.ccma.compound.AnalysisMethod;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.data.compound.ref.CompoundId;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.analysis.io.cnx.document.CnxDocumentBase.ChangeKind;
import bratenia.ccma.core.ui.widget.WidgetEvents;
import bratenia.ccma.widget.Widget;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.cache.CompoundCache;
import bratenia.ccma.cache.ProfileCache.Listener;
import bratenia.ccma.cache.SelectionListener;
import bratenia.ccma.cache.SelectionObserver;
import bratenia.ccma.overlaylines.OverlayLines;
import bratenia.ccma.overlaylines.OverlayLines.LineId;
import bratenia.utils.range.Range;

import java.util.Set;

import javafx.event.EventHandler;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/** Draws the sum line and hands presses on it over to compound selection. */
final class SumLineSelector extends ExtremaPathRenderer {
  
  private final ProfilerApplication application;
  /**
   * Reused by every getExtrema call: the same instance is filled from the totals and returned each
   * time.
   */
  private final FrequencyTransform sumRegion = new FrequencyTransform(null);
  private StateListener stateListener = null;
  private SelectionObserver metaListener;
  private Listener selectionListener = null;

  SumLineSelector(ProfilerApplication application) {
    super(application, true);
    this.application = application;
    setEmphasis(Emphasis.LIGHT_ALPHA);
    setLineId(LineId.SUM_LINE_ID);
    
    SumLinePopupMenu menu = new SumLinePopupMenu(application);
    setContextMenu(menu);
    attachListeners();
  }
  
  @Override
  public void reset() {
    detachListeners();
    setContextMenu(null);
    super.reset();
  }

  private void attachListeners() {
    OverlayLines lines = (OverlayLines) getLines();
    CompoundCache cache = lines.getCompoundSelection();
    
    stateListener = what -> refresh();
    lines.addListener(stateListener, ChangeKind.METAPROFILE, GraphProperty.SPECTRUM);
   
    selectionListener = new Listener() {
      @Override
      public void onFilterChanged(Range newFilter) {
        refresh();
      }

      @Override
      public void onBasesChanged(Set basSet) {
        refresh();
      }
    };
    application.getProfileCache().addListener(selectionListener);
    
    metaListener = new SelectionListener() {
      @Override
      public void onSelectionChanged(CompoundId sel, boolean added) {
        // Selection changes that arrive while the cache is loading do not redraw, whereas a
        // cleared selection always does.
        if (!cache.isLoading()) {
          refresh();
        }
      }
      
      @Override
      public void onSelectionCleared() {
        refresh();
      }
    };
    cache.addListener(metaListener);

    setOnMousePressed((EventHandler<MouseEvent>) (MouseEvent event) -> {
      if (event.getButton() == MouseButton.PRIMARY) {
        // The selection cycles only on presses for which isNearCurve is false and that have no
        // shift, shortcut or alt modifier.
        if (!isNearCurve(event.getX())) {
          if (!event.isShiftDown() && !event.isShortcutDown() && !event.isAltDown()) {
            SumLinePopupMenu.cycleSelection(application, event.getX());
            // The compound is read again after cycling, so the event goes to the overlay for the
            // newly selected compound; both overlays are found by id and must be on the canvas.
            Compound meta = lines.getSelectedCompoundDetails();
            if (meta != null) {
              if (meta.getMethod() == AnalysisMethod.REGION_BASED) {
                Widget sss = (Widget) getCanvas().lookup("#compound-selection-rects");
                assert sss != null;
                WidgetEvents.dispatch(event, this, sss);
              } else {
                Widget selLine = (Widget) getCanvas().lookup("#compound-selection-line");
                assert selLine != null;
                WidgetEvents.dispatch(event, this, selLine);
              }
            }
          }
        }
      }
    });
  }

  private void detachListeners() {
    OverlayLines lines = (OverlayLines) getLines();
    lines.removeListener(stateListener);

    application.getProfileCache().removeListener(selectionListener);
    lines.getCompoundSelection().removeListener(metaListener);

    setOnMousePressed(null);
  }

  @Override
  protected void updateRequirements() {
    super.updateRequirements();
    OverlayLines lines = (OverlayLines) getLines();
    // As in the rects overlay, the reason strings name the case in which each condition holds: no
    // metaprofile, or no spectral axis.
    require(lines.getMetaprofile() == null, "no-metaprofile");
    require(lines.getSpectralAxis() == null, "no-spectrum");
  }
  
  @Override
  public Curve getExtrema(Range unused) {
    // The range argument is ignored; the curve is rebuilt from all totals in the store on every
    // call.
    sumRegion.apply(application.getProfileCache().getStore().getTotals());
    return sumRegion;
  }

  /** Asks for a redraw on the next layout pass. */
  private final void refresh() {
    requestRefresh();
  }
}

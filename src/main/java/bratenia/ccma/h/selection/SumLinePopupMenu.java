package bratenia.ccma.h.selection;

import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.data.compound.ref.CompoundId;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.legacyuuid.CompoundLibrary;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.ui.menu.ContextMenuBase;
import bratenia.ccma.table.ConfigurableTableView;
import bratenia.ccma.table.view.ColumnTableBase;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.cache.CompoundCache;
import bratenia.ccma.cache.ConcentrationSolver;
import bratenia.ccma.compoundset.CompoundSetListView;
import bratenia.ccma.overlaylines.OverlayLines;
import bratenia.utils.ObjectUtils;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.CheckMenuItem;

/** Context menu listing the compounds that make up the sum line under the mouse. */
final class SumLinePopupMenu extends ContextMenuBase {
  private final ProfilerApplication model;

  /**
   * Creates the menu for the given application.
   *
   * @param model the application model
   */
  SumLinePopupMenu(ProfilerApplication model) {
    super();
    Preconditions.checkNotNull(model);
    this.model = model;
  }
  
  /**
   * Lists the compounds at the mouse x in sumLinesNear order and ticks the single selected one;
   * returns false when no compound is in the library, so no menu is shown.
   */
  @Override
  protected boolean populateMenu(Node anchor) {
    SortedMap<CompoundId, Double> map = sumLinesNear(model, model.getPlotCanvas().getMousePosition().getX());
    List<CheckMenuItem> popups = new LinkedList<>();
    CompoundId selComp = model.getOverlayLines().getSingleCompound();
    
    CompoundLibrary library = LibraryDatabase.getLibrary();
    for (CompoundId id : map.keySet()) {
      if (library.containsCompound(id)) {
        String name = library.getCompound(id).getName();
        double contrib = map.get(id);
        String theName = Messages.printf(Messages.sumlinePopupCompoundName$, name, contrib);
        CheckMenuItem item = new CheckMenuItem(theName);
        item.setOnAction((ActionEvent event) -> {
          selectCompound(id, model);
        });
        popups.add(item);
        if (ObjectUtils.equal(selComp, id)) {
          item.setSelected(true);
          item.setOnAction(null);
        }
      }
    }
    getItems().setAll(popups);
    return !getItems().isEmpty();
  }

  // returns the percentage share of each compound in the sum line near the given position
  private static SortedMap<CompoundId, Double> sumLinesNear(ProfilerApplication model, double px) {
    ChannelMap cidMap = model.getOverlayLines().getMetaprofile();
    CompoundCache cache = model.getOverlayLines().getCompoundSelection();
    SpectrumPlotCanvas canvas = model.getPlotCanvas();
    SpectralAxis xAxis = model.getOverlayLines().getSpectralAxis();
    ConcentrationSolver solver = model.getProfileCache().getStore();
    
    // Minimum amount a compound needs, equal to three units of the y scale divided by the axis
    // scale ratio.
    double minHeight = (3 * canvas.getYScale()) /  xAxis.getScaleRatio();
    double inValue = canvas.toVisible(px, true);

    // a one-point-wide window centred on the position
    Range range = new Range(inValue - 0.5, inValue + 0.5);
    
    Map<CompoundId, Double> mmap = Maps.newHashMap();
    if (cidMap != null) {
      // amounts of the cached compounds in the window, skipping those not above the minimum height
      Map<CompoundId, Double> hmap = Maps.newHashMap();
      cidMap.forEach((CompoundId cid, Concentration unused) -> {
        if (cache.getEntry(cid) != null) {
          double amt = solver.getConcentrationOf(range, cid).getAmount();
          // Compounds with an amount equal to or below the minimum get no share, so the shares add
          // to 100 over the remaining ones.
          if (amt > minHeight) {
            hmap.put(cid, amt);
          }
        }
      });
      if (!hmap.isEmpty()) {
        double total = hmap.values().stream()
          .mapToDouble(Double::doubleValue)
          .sum();
        // each amount as a percentage of the total
        for (CompoundId id : hmap.keySet()) {
          // For example, amounts 3 and 1 give 75 and 25.
          mmap.put(id, (hmap.get(id) * 100) / total);
        }
      }
    }

    // put the compounds in order by percentage desc, id asc
    SortedMap<CompoundId, Double> result = Maps.newTreeMap((CompoundId id1, CompoundId id2) -> {
      // Each key must already be in mmap, or unboxing its share throws.
      double k1 = mmap.get(id1);
      double k2 = mmap.get(id2);
      // Shares that round to the same whole percent fall back to id order, so 40.4 and 40.2 are
      // ordered by id.
      int diff = Long.compare(Math.round(k2), Math.round(k1));
      if (diff == 0) diff = id1.compareWith(id2);
      return diff;
    });
    result.putAll(mmap);
    return result;
  }

  /** perform the resulting compound selection. */
  private static void selectCompound(CompoundId cid, ProfilerApplication model) {
    ConfigurableTableView metaTable = model.getCompoundsPane();
    if (((ColumnTableBase) metaTable).indexOfCompound(cid) == -1) {
      // not in the table: activate the set of all compounds as well
      OverlayLines lines = model.getOverlayLines();
      CompoundSetListView views = model.getCompoundsSelector();
      Set csets = lines.getActiveCsets();
      csets.add(views.resolveSet(CompoundSetListView.ALL_SET_UUID));
      lines.setActiveCsets(csets);
    }
    if (((ColumnTableBase) metaTable).indexOfCompound(cid) == -1) {
      // still not in the table: clear the units pane's entries
      model.getCompoundTableController().clearFilter();
    }
    if (((ColumnTableBase) metaTable).indexOfCompound(cid) != -1) {
      model.getOverlayLines().setSelectedCompounds(ImmutableSet.of(cid));
    }
  }

  /** Selects the compound after the currently selected one among those under the sum line
   * at this X, or the first of them if none of them is selected.
   */
  static void cycleSelection(ProfilerApplication model, double px) {
    SortedMap<CompoundId, Double> map = sumLinesNear(model, px);
    List<CompoundId> comps = Lists.newArrayList(map.keySet());
    CompoundId comp = model.getOverlayLines().getSingleCompound();
    if (comps.size() > 0) {
      int idx = comps.indexOf(comp);
      if (idx == -1) idx = 0;
      else idx = (idx + 1) % comps.size();
      comp = comps.get(idx);
      selectCompound(comp, model);
    }
  }

}

/*
 * Task that switches the graph's select-region mode on the FX thread, reading the current and
 * enabled flags from the graph state.
 */
package bratenia.ccma.a.c.c.regionselect;

import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.graph.view.GraphView;
import bratenia.utils.events.FxThreads;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

public final class ClearRegionCommand extends AbstractTask {
  private final GraphView app;

  public ClearRegionCommand(GraphView app) {
    super(true, false);
    // Rejects a null view at construction, not at run time.
    Preconditions.checkNotNull(app);
    this.app = app;
  }

  @Override
  public void run() {
    super.run();
    FxThreads.checkFxThread(true);

    final GraphState model = app.getGraphModelProvider();

    // leaves select-region mode, or enters it when it is off and enabled
    model.setSelectRegionMode(!model.isSelectRegionMode() && model.isSelectRegionModeEnabled());
  }
}

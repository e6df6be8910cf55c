/*
 * Sets the graph state's x-axis unit when run, after FxThreads checks that the call is on the
 * JavaFX application thread; the constructor rejects a null state or unit via checkNotNull, so run
 * never sees either as null.
 */
package bratenia.ccma.a.c.c.chart;

import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.core.units.Unit;
import bratenia.utils.events.FxThreads;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

/**
 * Task that applies the given unit to the graph state.
 */
public final class MarkerUpdateTask extends AbstractTask
{
    private final GraphState graphState;
    protected final Unit unit;

    public MarkerUpdateTask(final GraphState graphState,
	                    final Unit unit)
    {
	super(true, false);
	Preconditions.checkNotNull(graphState);
	Preconditions.checkNotNull(unit);
	this.graphState = graphState;
	this.unit = unit;
    }

    @Override
    public void run()
    {
	super.run();
	FxThreads.checkFxThread(true);

	graphState.setXUnit(unit);
    }

}

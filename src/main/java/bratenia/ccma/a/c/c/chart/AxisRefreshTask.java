package bratenia.ccma.a.c.c.chart;

import bratenia.ccma.core.units.YScale;
import bratenia.ccma.graph.view.GraphState;
import bratenia.utils.events.FxThreads;

import com.google.common.base.Preconditions;

import bratenia.utils.task.AbstractTask;

/**
 * Task to set the Y Scale on the graph state.
 */
public final class AxisRefreshTask extends AbstractTask
  {
    //~ Instance fields --------------------------------------------------------

    /** The graph state to be updated by this task. */
    private final GraphState sink;

    /** The value to set in the graph state. */
    protected final YScale  value;

    //~ Constructors -----------------------------------------------------------

    /**
     * Constructs a new task with the given target graph state and value.
     */
    public AxisRefreshTask (GraphState sink,
                                  YScale    value)
      {
        // The two flags are passed straight through to the task base; their meaning is defined
        // there.
        super(true, false);

        // Validate all constructor input.
        Preconditions.checkNotNull(sink);
        // Both arguments are checked here so a null fails at construction rather than later when
        // the task runs.
        Preconditions.checkNotNull(value);

        // Initialize instance fields.
        this.sink = sink;
        this.value = value;
      } // end constructor

    //~ Methods ----------------------------------------------------------------

    /**
     * Runs the task and sets the Y scale on the graph state.
     */
    @Override
    public void run ()
      {
        // The base run happens first, so any bookkeeping it does precedes the state change; the
        // thread check below throws before the graph state is touched off the Application Thread.
        super.run();

        // Verify that the Y scale update is running on the Application Thread.
        FxThreads.checkFxThread(true);

        // Update the Y scale.
        sink.setYUnit(value);
      } // end method run
  } // end class AxisRefreshTask

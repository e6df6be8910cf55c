package bratenia.ccma.modulet;

import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.core.graph.state.DocumentAdapter;
import bratenia.ccma.core.graph.state.DocumentListener;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.zoom.ZoomRange;
import bratenia.ccma.zoom.ZoomController.ZoomMode;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor;
import bratenia.utils.ObjectUtils;
import bratenia.utils.StringUtils2;
import bratenia.utils.events.FxThreads;
import bratenia.utils.log.Log;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.undo.UndoableEdit;

import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Predicate;

import javafx.geometry.Rectangle2D;

/**
 * Base class for modulets that are installed on the processor's chart.
 *
 */
public abstract class Modulet<T>
{

    private final ProcessorController host;
    private final String              name;
    private boolean                   installed;
    private BroadeningView            selection;
    /**
     * Holds a private HashSet copy of the created items, so finish removes exactly what was added.
     */
    private Set                       addedItems;
    /**
     * Edit-manager state captured at install and restored on uninstall. Null means there is
     * nothing to restore.
     */
    private Object                    savedSnapshot;
    /**
     * An edit registered with the host on uninstall, then dropped.
     */
    private UndoableEdit              pendingUndo;

    private final Object              initialTarget;
    private Object                    currentTarget;

    private DocumentListener          listener;

    //----------------------------------------------------------------------------------------------

    /**
     * Constructor.
     *
     * @param host          the processor that will host this modulet
     * @param initialTarget the initial state that we modify
     * @param name          a short name that can be used in undo/redo menu labels
     */
    public Modulet(final ProcessorController host, final Object initialTarget, final String name)
    {
        Preconditions.checkNotNull(host);
        Preconditions.checkNotNull(initialTarget);
        Preconditions.checkArgument(!StringUtils2.isEmpty(name));

        this.host = host;

        this.initialTarget = initialTarget;
        this.currentTarget = initialTarget;
        this.name          = name;
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Clears the state that was set up during installation.
     */
    protected void resetState()
    {
        this.addedItems     = null;
        this.selection      = null;
        this.savedSnapshot  = null;
        this.pendingUndo    = null;
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Called to install the modulet.
     */
    public final void install()
    {
        FxThreads.assertFxThread(true);

        // A second install throws, even when the first one was cancelled because another modulet
        // was present.
        if (installed)
        {
            throw new IllegalStateException("Can't install this tab twice!");
        }

        // Set even on the cancelling path, so a later install still throws. finish never resets
        // this flag.
        installed = true;

        final OverlayLinesProcessor processor = host.getProcessorSettings();

        // Only one modulet may be active per processor. On this path none of the chart, listener
        // or onStart setup happens.
        if (processor.isModuletInstalled())
        {
            Log.log("Warning: cancelling " + getClass().getSimpleName() + " since a modulet is already installed.");
        }
        else
        {
            selection = createSelection();
            if (selection != null)
            {
                host.getDashboard().setContent(selection);
            }

            final SpectrumPlotCanvas chart = host.getProcessingPanel();

            this.addedItems = createItems();
            if (this.addedItems != null && this.addedItems.size() > 0)
            {
                // The created set is copied so that later changes to the subclass's set do not
                // affect removal.
                this.addedItems = new HashSet<>(addedItems);
                chart.getItems().addAll(this.addedItems);
            }

            final Predicate predicate = createFilter();
            if (predicate != null)
            {
                chart.setFilter(predicate);
            }

            // Snapshot is taken before onStart, so edits made while the modulet runs are undone by
            // uninstall.
            savedSnapshot = host.getEditManager().getState().snapshot();

            assert !processor.isModuletInstalled();
            // The installed flag is set through runOnFx; because install asserts the FX thread, it
            // takes effect here.
            processor.setModuletInstalled(true);
            processor.setBusy(true, getClass().getSimpleName());

            this.listener =
                new DocumentAdapter()
                {
                    @Override
                    public void onChange()
                    {
                        //  Document changed: take the ModuLet down.
                        Modulet.this.uninstall();
                    }

                    @Override
                    public void onFileChange(final DocumentState.DocumentFile file)
                    {
                        //  Document changed: take the ModuLet down.
                        Modulet.this.uninstall();
                    }
                };
            // Any document or file change uninstalls the modulet, so it never works on a replaced
            // document.
            host.addListener(listener);

            onStart();

            // Runs after onStart, so getZoomPoints can use state that onStart prepared.
            autoZoom();

            //  Set keyboard focus on the spectrum view.
            chart.requestFocus();
        }
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Called to uninstall the modulet.
     */
    public final void uninstall()
    {
        FxThreads.assertFxThread(true);

        // The finally block schedules the take-down even if the restore or the addEdit throws.
        try
        {
            //  Restore the edit state saved at installation.
            if (savedSnapshot != null)
            {
                // Restores first, then records the pending edit, so the recorded edit goes on top
                // of the restored state.
                host.getEditManager().getState().restore(savedSnapshot);
                savedSnapshot = null;
            }

            if (pendingUndo != null)
            {
                host.addEdit(pendingUndo);
                pendingUndo = null;
            }
        }
        finally
        {
            //  The actual take-down is run as a task.
            final AbstractTask o;
            o = new AbstractTask(true, false)
            {
                @Override
                public void run()
                {
                    Modulet.this.finish();
                }
            };
            // finish runs later as a host task, not inside this call. A listener that fires during
            // uninstall therefore does not tear itself down while still in use.
            host.runTask(o);
        }
    }

    //----------------------------------------------------------------------------------------------
    //  Private Methods
    //----------------------------------------------------------------------------------------------

    private void finish()
    {
        FxThreads.assertFxThread(true);
        // Throws if the modulet was never installed.
        Preconditions.checkArgument(installed);
        // No listener means the setup never ran or the take-down already ran.
        if (listener == null)
        {
            return;
        }

        try
        {
            host.removeListener(listener);
            listener = null;

            host.getDashboard().setContent(null);

            final SpectrumPlotCanvas chart = host.getProcessingPanel();
            if (addedItems != null)
            {
                chart.getItems().removeAll(addedItems);
                addedItems = null;
            }
            // The filter is always cleared, even if this modulet never set one.
            chart.setFilter((Predicate)null);

            final OverlayLinesProcessor processor = host.getProcessorSettings();
            // Only checked when assertions are enabled; it catches a finish that did not pair with
            // a successful install.
            assert processor.isModuletInstalled();
            processor.setModuletInstalled(false);
            processor.setBusy(false, getClass().getSimpleName());

            // onFinish runs before resetState, so subclasses can still read the saved state in it.
            onFinish();
        }
        finally
        {
            resetState();
        }

        // Runs only if the block above did not throw; an exception in it propagates after the
        // state is reset.
        host.getProcessingPanel().requestFocus();
    }

    //----------------------------------------------------------------------------------------------

    public final ProcessorController getHost()
    {
        return host;
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Returns the current target. This is initially the initial target, and it changes through
     * setTarget() (e.g., when the user performs an undo/redo).
     */
    @SuppressWarnings("unchecked")
    public final T getTarget()
    {
        assert currentTarget != null;
        return (T) currentTarget;
    }

    //----------------------------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    public final T getInitialTarget()
    {
        return (T) initialTarget;
    }

    /** Another name of {@link #getInitialTarget()}: the target the modulet was started with. */
    public final T getOriginal()
    {
        return getInitialTarget();
    }

    //----------------------------------------------------------------------------------------------

    public final void pushUndo(final Object target, final boolean forward)
    {
        Preconditions.checkNotNull(target);
        // Runs the change as an undoable edit, so the target switch can be undone and redone.
        host.runUndoable(new UndoAction(target, forward, false));
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Called to set the current target.
     */
    protected final void setTarget(final Object target)
    {
        Preconditions.checkNotNull(target);
        // The target is always swapped on the FX thread. onTargetChanged fires only when the new
        // target differs under equals.
        FxThreads.runOnFx
        (
            () ->
            {
                if (!ObjectUtils.equal(currentTarget, target))
                {
                    currentTarget = target;
                    onTargetChanged();
                }
            }
        );
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Called when the current target has changed.
     */
    protected void onTargetChanged()
    {
        //  Default implementation does nothing.
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Derived classes should override this method and return a non-<code>null</code> filter
     * if their selection should be hilited (the default implementation returns <code>null</code>).
     * @return a filter that will determine the selection, or <code>null</code>.
     */
    protected Predicate createFilter()
    {
        return null;
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Derived classes should override this method and return non-<code>null</code> items if
     * they want anything added to the main chart (the default implementation returns
     * <code>null</code>).
     */
    protected Set createItems()
    {
        return null;
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Derived classes should override this method and return a non-<code>null</code> broadening
     * selection region if their selection should be setup on the main spectrum (the default
     * implementation returns <code>null</code>).
     * @return a selection object, or <code>null</code>.
     */
    protected BroadeningView createSelection()
    {
        return null;
    }

    //----------------------------------------------------------------------------------------------

    /**
     * This method is called when the user presses a Done button in the tab. Derived classes
     * overriding this method should call <code>super.onAccepted()</code> <b>after</b>
     * doing their stuff.
     */
    protected void onAccepted(final String flag)
    {
        // An empty or null flag logs "Accepted modulet." and otherwise "Accepted modulet: " plus
        // the flag.
        final String suffix = StringUtils2.isEmpty(flag) ? "." : ": " + flag;
        Log.log("Accepted modulet" + suffix);
        Log.blankLine();
    }

    //----------------------------------------------------------------------------------------------

    /**
     * This method is called when the user presses a Cancel button in the tab or hits the Escape
     * key over the main plot. Derived classes overriding this method should call
     * super.onCancelled() <b>after</b> doing their stuff.
     */
    protected void onCancelled()
    {
        Log.log("Cancelled modulet.");
        Log.blankLine();
    }

    //----------------------------------------------------------------------------------------------

    /**
     * This method is called when the modulet is installed.
     */
    protected void onStart()
    {
    }

    //----------------------------------------------------------------------------------------------

    /**
     * This method is called when the modulet is taken down.
     */
    protected void onFinish()
    {
    }

    //----------------------------------------------------------------------------------------------

    protected void setUndoAction(final UndoableEdit undoAction)
    {
        pendingUndo = undoAction;
    }

    //----------------------------------------------------------------------------------------------

    protected final void autoZoom()
    {
        final SpectrumPlotCanvas chart = host.getProcessingPanel();
        boolean zoom = false;

        // Auto-zoom only runs when the preference is on and the chart is not already at full view.
        if (Preferences.getBoolean("processor.modulet.autozoom") && !chart.getZoomController().isFullView())
        {
            final Iterable points = getZoomPoints();
            final Iterator iter = points == null ? null : points.iterator();
            // Zooms only when there is at least one point and none of them lies strictly inside
            // the plot's x bounds. For example, with bounds 1 to 5, points 0 and 7 cause a zoom,
            // while points 0 and 3 do not. A point exactly on an edge counts as outside.
            while (iter != null && iter.hasNext())
            {
                final Double point = (Double)iter.next();
                final Rectangle2D bounds = chart.getPlotBounds();
                if (bounds.getMinX() < point && bounds.getMaxX() > point)
                {
                    //  Found a point that is inside the current plot window: no zoom.
                    zoom = false;
                    break;
                }
                zoom = true;
            }
        }

        if (zoom)
        {
            // The last argument is the installed flag.
            chart.getZoomController().applyZoom(ZoomRange.FULL, ZoomMode.SERIAL, installed);
        }
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Derived classes should override this method to return the points checked by the
     * auto-zoom; it zooms to full when none of them lies within the current plot window.
     */
    protected Iterable getZoomPoints()
    {
        return null;
    }

    //----------------------------------------------------------------------------------------------
    //  Private Classes
    //----------------------------------------------------------------------------------------------

    private class UndoAction extends AbstractTask
    {

        private Object target;
        private Object savedTarget;
        private final boolean forward;

        //------------------------------------------------------------------------------------------

        public UndoAction(final Object target,
                          final boolean forward,
                          final boolean isUndo)
        {
            super(true, true, isUndo);
            Preconditions.checkNotNull(target);
            this.target = target;
            this.forward = forward;
            this.setUndoName(ProcessorMessages.printf(ProcessorMessages.moduletUndoMenuName$, Modulet.this.name));
            this.setRedoName(ProcessorMessages.printf(ProcessorMessages.moduletRedoMenuName$, Modulet.this.name));
        }

        //------------------------------------------------------------------------------------------

        @Override
        public final void run()
        {
            super.run();
            // The target from before this step is saved so that createOpposite can undo back to
            // it.
            savedTarget = Modulet.this.getTarget();
            Preconditions.checkNotNull(savedTarget);
            FxThreads.assertFxThread(true);
            // Applying an edit that changes nothing marks it as a no-op.
            if (!ObjectUtils.equal(Modulet.this.currentTarget, target))
            {
                Modulet.this.setTarget(target);
            }
            else
            {
                setNoOp(true);
            }
        }

        //------------------------------------------------------------------------------------------

        @Override
        public boolean canMerge(final UndoableEdit other)
        {
            // Merges only with another UndoAction that is not forward.
            return other instanceof Modulet.UndoAction && !((Modulet.UndoAction) other).forward;
        }

        //------------------------------------------------------------------------------------------

        @Override
        public UndoableEdit createOpposite()
        {
            // The opposite action swaps back to the saved target, with the undo direction
            // reversed.
            return new UndoAction(savedTarget, forward, !isUndoing());
        }

    }

}

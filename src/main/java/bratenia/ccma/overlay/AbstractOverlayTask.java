/*
 * Base for background tasks that change the overlays of an OverlayContext. It provides FX-thread
 * helpers that lock the graph while overlays change and that save the zoom selection before the
 * work and restore it afterwards. A subclass calls saveSelection and lockOverlays(true) before it
 * changes overlays, and restoreSelection and lockOverlays(false) afterwards; restoreSelection does
 * nothing if no selection was saved.
 */
package bratenia.ccma.overlay;

import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.ccma.zoom.ZoomController;
import bratenia.ccma.zoom.ZoomRange;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.events.FxThreads;

import javax.annotation.Nonnull;

abstract class AbstractOverlayTask extends AbstractTask
{
    /**
     * The host whose state, document and graph control every helper uses.
     */
    private final OverlayContext host;

    /**
     * Zoom selection captured by saveSelection; null means nothing is pending to restore.
     */
    private Object savedSelection = null;

    public AbstractOverlayTask(@Nonnull final OverlayContext host)
    {
        super(false, false);

        // Fails fast with a NullPointerException instead of failing later in a helper.
        checkNotNull(host);

        this.host = host;
    }

    protected boolean allowsMultiple()
    {
        // Comes from the state's fixed multi-overlay flag, so it is the same for the whole run.
        return this.host.getState().isMultiAllowed();
    }

    /**
     * Lock graph while overlays are being added/removed.
     *
     * @param lock - {@code true} to lock, {@code false} to unlock.
     */
    protected void lockOverlays(final boolean lock)
    {
        // Blocks the calling thread until the FX thread has applied the lock, so no overlay change
        // starts while the graph is still unlocked.
        FxThreads.runAndWait(() -> this.host.getDocument().setLocked(lock, "changing-overlays"));
    }

    protected OverlayLineManager getDocument()
    {
        return this.host.getDocument();
    }

    protected OverlayContext getHost()
    {
        return this.host;
    }

    protected void saveSelection()
    {
        // Runs on the FX thread and waits, so the field is set before the task goes on.
        FxThreads.runAndWait(() -> this.savedSelection = getDocument().getZoomController().getSelection());
    }

    protected void restoreSelection()
    {
        // If nothing was saved, the current zoom is left untouched.
        if (this.savedSelection != null)
        {
            // Runs later rather than waiting, so the caller's cleanup in finally does not block on
            // the FX thread.
            FxThreads.runLater(() ->
            {
                final ZoomController zoom = getDocument().getZoomController();
                // Resets the zoom before the saved coordinates are applied, so the new overlay
                // ranges take effect.
                zoom.resetZoom();

                // Zoom out fully before restoring the saved selection
                zoom.applyZoom(ZoomRange.FULL, ZoomController.ZoomMode.NONE, false);

                zoom.zoomToCoordinates(this.savedSelection, ZoomController.ZoomMode.SINGLE, false);
                // Cleared so that a second call does nothing.
                this.savedSelection = null;

                // Redraws the overview to match the restored zoom.
                this.getHost().getGraphControl().refresh(true);
            });
        }
    }
}

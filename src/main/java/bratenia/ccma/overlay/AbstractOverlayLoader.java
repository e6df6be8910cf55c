/*
 * Keeps the overlays of a graph across a change of its file. Just before the file changes, it
 * snapshots the current overlays (paths, legend colors and stack amount) into an
 * AddOverlayTask.OverlayPlan, but only if the FileDocument retains overlays and at least one
 * exists. Just after the change, it queues an AddOverlayTask built from that snapshot on the host
 * and drops the snapshot. The two hooks must run as a before/after pair, because the snapshot
 * field carries state from one to the other.
 */
package bratenia.ccma.overlay;

import bratenia.ccma.application.document.model.Document;
import bratenia.ccma.application.documents.requests.DocumentBase;
import bratenia.ccma.application.command.document.FileDocument;
import bratenia.ccma.document.state.AutosaveModule;
import bratenia.ccma.graph.view.GraphDocumentView;

import java.nio.file.Path;

import javax.annotation.Nonnull;

public abstract class AbstractOverlayLoader extends GraphDocumentView
{
    /**
     * Snapshot taken in beforeFileChange and consumed in afterFileChange; it is null whenever no
     * restore is pending.
     */
    private AddOverlayTask.OverlayPlan plan;

    public AbstractOverlayLoader(@Nonnull final OverlayContext host,
        @Nonnull final FileDocument document)
    {
        super(host, document);
    }

    protected FileDocument getFileDocument()
    {
        // Narrows the base document to the FileDocument that the constructor was given.
        return (FileDocument) super.getDocument();
    }

    protected OverlayContext getHost()
    {
        // Narrows the autosave module to the OverlayContext host that the constructor passed to
        // the base class.
        return (OverlayContext) super.getAutosaveModule();
    }

    @Override
    protected void beforeFileChange(final Path file)
    {
        super.beforeFileChange(file);

        final OverlayState state = getHost().getState();
        // The snapshot constructor rejects an empty overlay model, so the count is checked before
        // it is called.
        final boolean existingOverlays = state.getOverlays().count() > 0;

        if (getFileDocument().retainsOverlays() && existingOverlays)
        {
            // Captures paths, colors and stack amount before the base change clears or replaces
            // them.
            this.plan = new AddOverlayTask.OverlayPlan(state);
        }
    }

    @Override
    protected void afterFileChange(final Path prev)
    {
        if (this.plan != null)
        {
            // The task is submitted rather than dispatched, so it runs after any work the file
            // change has already queued.
            final AddOverlayTask task = new AddOverlayTask(getHost(), this.plan);
            getHost().submit(task);
            // Cleared so that a later change without overlays does not replay an old snapshot.
            this.plan = null;
        }

        super.afterFileChange(prev);
    }

    @Override
    protected Document getDocument()
    {
        // The overrides below route the base class to the typed host and document, through the
        // casts above.
        return getFileDocument();
    }

    @Override
    protected AutosaveModule getAutosaveModule()
    {
        return getHost();
    }

    @Override
    protected DocumentBase getDocumentBase()
    {
        return getFileDocument();
    }
}

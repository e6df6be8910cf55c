package bratenia.ccma.customizer.selection.tasks.fileimport;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.io.xcpd.CompExporter;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.document.state.DocumentSaveTask;
import bratenia.ccma.document.state.DocumentState;
import bratenia.utils.events.FxThreads;

import java.nio.file.Path;

/**
 * Writes the Compound Builder's compound to its .xcpd file, or to another file that then becomes
 * the document's file, and marks the document saved. Without a target it saves only a modified
 * compound that has a file.
 */
public final class SaveDocumentTask extends DocumentSaveTask
{
    private final MainWindow window;
    private final Path target;

    public SaveDocumentTask(final MainWindow window)
    {
        this(window, null);
    }

    /**
     * @param target the file to save to instead of the document's own, or null
     */
    public SaveDocumentTask(final MainWindow window, final Path target)
    {
        super(window);
        this.window = window;
        this.target = target;
    }

    @Override
    protected boolean save()
    {
        final OverlayLinesCustomizer state = window.getCustomizer();
        final Compound compound = state.getCompound();
        final DocumentState.DocumentFile file = state.getFile();
        final Path path = target != null ? target : file == null ? null : file.getPath();
        if (compound == null || path == null)
        {
            return target == null;
        }
        if (target == null && !state.isDirty())
        {
            return true;
        }
        final Compound copy;
        synchronized (compound)
        {
            copy = new Compound(compound);
        }
        final boolean written = new CompExporter().exportTo(copy, path);
        if (written)
        {
            FxThreads.runOnFxThread(() -> {
                if (target != null)
                {
                    state.setFile(new DocumentState.DocumentFile(target, true)); // true: on disk, as the recent list reads it
                }
                state.setDirty(false);
            });
        }
        return written;
    }
}

package bratenia.ccma.document.state;

import bratenia.ccma.filechooser.FileChooserHelper;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.graph.control.ApplicationContext;
import bratenia.ccma.ui.alert.CannotSaveNotice;
import bratenia.utils.events.FxThreads;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

import javafx.stage.FileChooser;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Saves a module's document in its file type: to its own file, or (Save As, or when it has none)
 * to a file the user picks. When the module may not save, the can't-save notice shows instead.
 */
public abstract class DocumentSaveCommand<T> extends AbstractTask
{
    private final ApplicationContext module;
    private final boolean saveAs;
    private final FileType type;
    private final FileChooser.ExtensionFilter filter;
    private boolean saved = false;

    protected DocumentSaveCommand(final ApplicationContext module, final boolean saveAs, final FileType type,
        final FileChooser.ExtensionFilter filter)
    {
        super(false, false);
        this.module = Preconditions.checkNotNull(module);
        this.saveAs = saveAs;
        this.type = type;
        this.filter = filter;
    }

    /** Whether the module may save now. */
    protected abstract boolean isAllowed();

    /** The task that writes the document to the target, or to its own file for null. */
    protected abstract DocumentWriteTask<?, T> createWriter(Path target);

    /** The name offered for a document that has no file yet, without extension; null for none. */
    protected String getSuggestedName(final T document)
    {
        return null;
    }

    @Override
    public void run()
    {
        super.run();
        final DocumentWriteTask<?, T> own = createWriter(null);
        final T document = own.getContent();
        if (document == null)
        {
            setCancelled(true);
            return;
        }
        if (!isAllowed())
        {
            CannotSaveNotice.show(module, false);
            setCancelled(true);
            return;
        }
        final DocumentState.DocumentFile file = own.getState().getFile();
        Path target = null;
        if (saveAs || file == null || !file.isReadOnly()) // a file not on disk yet, as the welcome sample's
        {
            target = choosePath(document, file);
            if (target == null)
            {
                setCancelled(true);
                return;
            }
        }
        final DocumentWriteTask<?, T> task = target == null ? own : createWriter(target);
        task.run();
        saved = task.isSuccessful();
    }

    /** @return whether the document was written */
    public boolean isSaved()
    {
        return saved;
    }

    private Path choosePath(final T document, final DocumentState.DocumentFile file)
    {
        final AtomicReference<Path> chosen = new AtomicReference<>();
        FxThreads.runAndWait(() -> {
            final FileChooserHelper chooser = new FileChooserHelper(module.getUserDirectories());
            chooser.getExtensionFilters().add(filter);
            chooser.setSelectedFilter(filter);
            final String name = getSuggestedName(document);
            if (file != null)
            {
                chooser.setFile(file.getPath());
            }
            else if (name != null)
            {
                chooser.setFileName(name + type.getExtension());
            }
            chosen.set(chooser.chooseSaveFile(module.getStage()));
        });
        final Path path = chosen.get();
        return path == null || type.matches(path) ? path : path.resolveSibling(path.getFileName() + type.getExtension());
    }
}

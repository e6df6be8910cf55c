package bratenia.ccma.customizer.ui.commands.file;

import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.customizer.selection.tasks.fileimport.SaveDocumentTask;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.filechooser.FileChooserHelper;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.ui.alert.CannotSaveNotice;
import bratenia.utils.events.FxThreads;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Saves the compound as an .xcpd file: to its own file, or (Save As, or when it has none) to a
 * file the user picks. Saving needs an activated product; otherwise the can't-save notice shows.
 */
public final class CompoundFileSaveTask extends AbstractTask
{
    private final MainWindow window;
    private final boolean saveAs;
    private boolean saved = false;

    public CompoundFileSaveTask(final MainWindow window, final boolean saveAs)
    {
        super(false, false);
        this.window = Preconditions.checkNotNull(window);
        this.saveAs = saveAs;
    }

    @Override
    public void run()
    {
        super.run();
        final OverlayLinesCustomizer state = window.getCustomizer();
        final Compound compound = state.getCompound();
        if (compound == null)
        {
            setCancelled(true);
            return;
        }
        if (!AppContext.getInstance().isActivated())
        {
            CannotSaveNotice.show(window, false);
            setCancelled(true);
            return;
        }
        final DocumentState.DocumentFile file = state.getFile();
        Path target = null;
        if (saveAs || file == null || !file.isReadOnly()) // a file not on disk yet, as the welcome sample's
        {
            target = choosePath(compound, file);
            if (target == null)
            {
                setCancelled(true);
                return;
            }
        }
        final SaveDocumentTask task = new SaveDocumentTask(window, target);
        task.run();
        saved = task.isSuccessful();
    }

    /** @return whether the compound was written */
    public boolean isSaved()
    {
        return saved;
    }

    private Path choosePath(final Compound compound, final DocumentState.DocumentFile file)
    {
        final AtomicReference<Path> chosen = new AtomicReference<>();
        FxThreads.runAndWait(() -> {
            final FileChooserHelper chooser = new FileChooserHelper(window.getUserDirectories());
            chooser.getExtensionFilters().add(FileChooserHelper.xcpdFilter);
            chooser.setSelectedFilter(FileChooserHelper.xcpdFilter);
            if (file != null)
            {
                chooser.setFile(file.getPath());
            }
            else
            {
                chooser.setFileName(compound.getName() + FileType.XCPD.getExtension());
            }
            chosen.set(chooser.chooseSaveFile(window.getStage()));
        });
        final Path path = chosen.get();
        return path == null || FileType.XCPD.matches(path) ? path
            : path.resolveSibling(path.getFileName() + FileType.XCPD.getExtension());
    }
}

package bratenia.ccma.gui.commands.edit.fileimport;

import bratenia.ccma.application.command.args.CommandArguments;
import bratenia.ccma.application.documents.imports.ImportInfo;
import bratenia.ccma.application.documents.requests.DocumentBase;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.io.xcpd.CompExporter;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.ui.commands.file.CompoundFileSaveTask;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.document.state.DocumentCloseCommand;
import bratenia.ccma.document.state.DocumentOpenTask;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.filechooser.FileChooserHelper;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.ccma.zoom.ZoomController;
import bratenia.utils.events.FxThreads;
import bratenia.utils.log.Log;
import bratenia.utils.undo.UndoableEdit;

import com.google.common.base.Preconditions;

import java.nio.file.Path;

/**
 * Opens a compound (.xcpd) in the Compound Builder, or starts a new one. Without a file in the
 * request the user picks one. The steps are hooks that {@link CompoundFileImportTask} overrides to
 * import other formats: the chooser, the checks on the chosen path, the reading and what follows.
 */
public class FileImportTask extends DocumentOpenTask
{
    private final MainWindow window;
    private final ImportInfo importInfo;
    private final boolean blank;
    private Compound loaded = null;
    private DelayedWindow progress = DelayedWindow.EMPTY;

    public FileImportTask(final MainWindow window, final ImportInfo importInfo)
    {
        this(window, importInfo, false);
    }

    private FileImportTask(final MainWindow window, final ImportInfo importInfo, final boolean blank)
    {
        super(window, importInfo, FileChooserHelper.xcpdFilter);
        this.window = Preconditions.checkNotNull(window);
        this.importInfo = Preconditions.checkNotNull(importInfo);
        this.blank = blank;
    }

    /** The task that starts the module with a new, empty compound. */
    public static FileImportTask createDefault(final MainWindow window)
    {
        return new FileImportTask(window, new CommandArguments(), true);
    }

    /** The task that replaces the current compound with a new, empty one. */
    public static FileImportTask createNew(final MainWindow window)
    {
        return new FileImportTask(window, new CommandArguments(), true);
    }

    @Override
    protected MainWindow getDocument()
    {
        return window;
    }

    public ImportInfo getImportInfo()
    {
        return importInfo;
    }

    /** The file the compound came from, stored as the source of an imported compound. */
    protected Path getImportSource()
    {
        return importInfo.getPath();
    }

    @Override
    public void run()
    {
        if (!saveFirst())
        {
            setCancelled(true);
            return;
        }
        if (blank)
        {
            finish(null, new Compound());
            return;
        }
        Path path = importInfo.getPath();
        if (path == null)
        {
            path = choosePath();
            if (path == null)
            {
                setCancelled(true);
            }
        }
        if (isCancelled())
        {
            return;
        }
        onPathSelected(path);
        if (isCancelled())
        {
            return;
        }
        prepareImport(path);
        beforeOpen(path);
        final DelayedWindow progress = showProgress(getSimulatingLabel());
        Compound compound = null;
        try
        {
            compound = loadCompound(path);
        }
        catch (RuntimeException e)
        {
            Log.logWithCause("Reading " + path + " failed", e);
        }
        finally
        {
            progress.close();
        }
        if (! isCancelled())
        {
            loaded = compound;
            if (onImported(path))
            {
                afterOpen(path);
            }
        }
    }

    /**
     * Offers to save a modified compound before another replaces it, as Close does.
     *
     * @return false when the user cancels or the save fails
     */
    private boolean saveFirst()
    {
        if (!window.getCustomizer().isDirty() || window.getCustomizer().getCompound() == null)
        {
            return true;
        }
        return DocumentCloseCommand.offerSave(window.getDialogStage(), () -> {
            final CompoundFileSaveTask save = new CompoundFileSaveTask(window, false);
            save.run();
            return save.isSaved();
        });
    }

    private void finish(final Path path, final Compound compound)
    {
        final OverlayLinesCustomizer customizer = window.getCustomizer();
        FxThreads.runAndWait(() -> { // shown before afterOpen zooms
            if (blank || customizer.isClearOnLoad() || !importInfo.isPreserveOverlays())
            {
                customizer.reset();
            }
            customizer.setClearOnLoad(false);
            window.getActions().clearHistory();
            customizer.setCompound(compound);
            // An imported compound (the chosen path is a .cca or .xss file) has no .xcpd file of its
            // own yet, so saving asks for one and it stays modified. The reset clears the file a turn
            // later, so the file is set after that.
            FxThreads.runLater(() -> {
                final boolean imported = path != null && (FileType.CCA.matches(path) || FileType.XSS.matches(path));
                customizer.setFile(path == null || imported ? null
                    : new DocumentState.DocumentFile(path, true)); // on disk
                customizer.setDirty(imported);
                if (importInfo instanceof DocumentBase)
                    ((DocumentBase) importInfo).restoreInto(customizer); // a restored session's copy becomes its file's unsaved document
            });
        });
    }

    /** Called once a file is chosen; may cancel the task. */
    protected void onPathSelected(final Path path)
    {
        Preconditions.checkNotNull(path);
    }

    /** Called before the file is read. */
    protected void prepareImport(final Path path)
    {
        window.getCustomizer().setAddingMode(false);
    }

    /** The text of the progress window while the file is read, or null for none. */
    protected String getSimulatingLabel()
    {
        return null;
    }

    /** Shows a progress window with the text over the module's window; for null text, the one shown last (to close it). */
    protected DelayedWindow showProgress(final String text)
    {
        return text == null ? progress : (progress = DelayedWindow.create(text, window.getWindow()));
    }

    /** Reads the compound of the file; null if it cannot be read. */
    protected Compound loadCompound(final Path path)
    {
        return (Compound) new CompExporter().read(path);
    }

    /**
     * Shows the compound read from the file in the module.
     *
     * @return whether a compound was read
     */
    protected boolean onImported(final Path path)
    {
        if (loaded == null)
        {
            showCannotOpen(path);
            return false;
        }
        finish(path, loaded);
        return true;
    }

    /**
     * Shows the opened compound at the initial zoom of Preferences › Compound Builder (the full axis when it is off),
     * as SampleSimulation shows an opened simulation, unless the request keeps the zoom.
     */
    @Override
    protected void afterOpen(final Path path)
    {
        super.afterOpen(path);
        if (!importInfo.isPreserveZoom()) // two turns on: after finish's file is set and announced, which shows the full axis
            FxThreads.runLater(() -> FxThreads.runLater(() -> window.getCompoundLineRoot().getZoomModel().zoomToAxisRange(ZoomController.ZoomMode.SINGLE, true)));
    }

    @Override
    public UndoableEdit copy()
    {
        return new FileImportTask(window, importInfo, blank);
    }
}

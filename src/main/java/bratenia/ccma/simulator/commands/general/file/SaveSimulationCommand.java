package bratenia.ccma.simulator.commands.general.file;

import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.filechooser.FileChooserHelper;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.simulator.document.sample.io.SimulationSaveTask;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;
import bratenia.ccma.ui.alert.CannotSaveNotice;
import bratenia.utils.events.FxThreads;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Saves the simulation as an .xss file: to its own file, or (Save As, or when it has none) to a
 * file the user picks. Saving is allowed on the same condition as the tool's own save task;
 * otherwise the can't-save notice shows.
 */
public final class SaveSimulationCommand extends AbstractTask
{
    private final SimulatorTool simulator;
    private final boolean saveAs;
    private boolean saved = false;

    public SaveSimulationCommand(final SimulatorTool simulator, final boolean saveAs)
    {
        super(false, false);
        this.simulator = Preconditions.checkNotNull(simulator);
        this.saveAs = saveAs;
    }

    @Override
    public void run()
    {
        super.run();
        final OverlayLinesSettings state = simulator.getStore();
        if (state.getSpinSystem() == null)
        {
            setCancelled(true);
            return;
        }
        final boolean allowed = AppContext.getInstance().isRestrictedMode();
        if (!allowed)
        {
            FxThreads.runOnFxThread(() -> CannotSaveNotice.show(simulator, false));
            setCancelled(true);
            return;
        }
        final DocumentState.DocumentFile file = state.getFile();
        Path target = null;
        if (saveAs || file == null || !file.isReadOnly()) // a file not on disk yet, as the welcome sample's
        {
            target = choosePath(file);
            if (target == null)
            {
                setCancelled(true);
                return;
            }
        }
        final SimulationSaveTask task = new SimulationSaveTask(simulator, target);
        task.run();
        saved = task.isSuccessful();
    }

    /** @return whether the simulation was written */
    public boolean isSaved()
    {
        return saved;
    }

    private Path choosePath(final DocumentState.DocumentFile file)
    {
        final AtomicReference<Path> chosen = new AtomicReference<>();
        FxThreads.runAndWait(() -> {
            final FileChooserHelper chooser = new FileChooserHelper(simulator.getUserDirectories());
            chooser.getExtensionFilters().add(FileChooserHelper.xssFilter);
            chooser.setSelectedFilter(FileChooserHelper.xssFilter);
            if (file != null)
            {
                chooser.setFile(file.getPath());
            }
            chosen.set(chooser.chooseSaveFile(simulator.getWindow()));
        });
        final Path path = chosen.get();
        return path == null || FileType.XSS.matches(path) ? path
            : path.resolveSibling(path.getFileName() + FileType.XSS.getExtension());
    }
}
